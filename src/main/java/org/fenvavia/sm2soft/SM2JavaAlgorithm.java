/*
 * Answers the SM2 device calls in software. Each method delegates to one shared SM2Signer or to
 * SM3Digest and wraps the outcome with result, so callers must check the leading status before
 * reading the payload.
 */
package org.fenvavia.sm2soft;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.bouncycastle.util.BigIntegers;
import org.fenvavia.crypto.digests.sm3.SM3Digest;
import org.fenvavia.crypto.signers.SM2Signer;
import org.fenvavia.jce.interfaces.SM2Interface;

/**
 * 软件实现的 SM2 设备。每个结果为 4 字节小端状态（0 为成功）加数据。
 */
public class SM2JavaAlgorithm implements SM2Interface {
    private static final int SUCCESS = 0;
    private static final int FAILED = 1;

    private static final SM2JavaAlgorithm instance = new SM2JavaAlgorithm();

    private final SM2Signer signer = new SM2Signer();

    public static SM2Interface getInstance() {
        return instance;
    }

    /**
     * @return 状态 || x || y（字节 4-67）|| d（字节 68-99）
     */
    public byte[] sm2GenKeyPair() {
        // The signer returns d||x||y, which is reordered here: bytes 32 to 95 (x||y) go first and
        // bytes 0 to 31 (d) go last.
        byte[] key = signer.genKeyPair();// d||x||y
        byte[] out = new byte[96];
        System.arraycopy(key, 32, out, 0, 64);
        System.arraycopy(key, 0, out, 64, 32);
        return result(SUCCESS, out);
    }

    /**
     * @return 状态 || r || s
     */
    public byte[] sm2ExternalSign(int algId, byte[] sm3Hash, byte[] privateKey) {
        return result(SUCCESS, signer.sign(privateKey, sm3Hash));
    }

    /**
     * @return 状态：签名有效为 0，否则非 0
     */
    public byte[] sm2ExternalVerify(int algId, byte[] sm3HashData, byte[] signData,
            byte[] publicKey) {
        boolean valid = signer.verify(publicKey, sm3HashData, signData);
        return result(valid ? SUCCESS : FAILED);
    }

    /**
     * @return 状态 || SM3(Z || in)，Z = SM3(ENTL || ID || a || b || xG || yG || x || y)
     */
    public byte[] sm3Hash(byte[] in, byte[] id, byte[] publicKey) {
        // ENTL is the ID length in bits, written as two big-endian bytes; a 16-byte ID gives 128,
        // written as 0x00 0x80.
        int entl = id.length * 8;
        SM3Digest digest = new SM3Digest();
        digest.update(new byte[] { (byte) (entl >> 8), (byte) entl }, 0, 2);
        digest.update(id, 0, id.length);
        byte[][] curve = { BigIntegers.asUnsignedByteArray(SM2Signer.a),
                BigIntegers.asUnsignedByteArray(SM2Signer.b),
                BigIntegers.asUnsignedByteArray(SM2Signer.Gx),
                BigIntegers.asUnsignedByteArray(SM2Signer.Gy), publicKey };
        for (byte[] part : curve) {
            digest.update(part, 0, part.length);
        }
        byte[] z = new byte[32];
        digest.doFinal(z, 0);

        // doFinal has reset the digest, so the same object starts the second hash over Z followed
        // by the input.
        digest.update(z, 0, z.length);
        digest.update(in, 0, in.length);
        byte[] hash = new byte[32];
        digest.doFinal(hash, 0);
        return result(SUCCESS, hash);
    }

    /**
     * @return 状态 || C1 || C3 || C2
     */
    public byte[] sm2ExternalEncrypt(byte[] pKey, byte[] plaintext) {
        return result(SUCCESS, signer.encrypt(pKey, plaintext));
    }

    /**
     * @return 状态 || 明文；密文无效时状态非 0
     */
    public byte[] sm2ExternalDecrypt(byte[] privateKey, byte[] ciphertext) {
        try {
            return result(SUCCESS, signer.decrypt(privateKey, ciphertext));
        } catch (RuntimeException e) {
            // When a RuntimeException is thrown, the reply is the 4-byte status 1 with no payload.
            return result(FAILED);
        }
    }

    /**
     * Puts the status as a little-endian int before the data. SUCCESS with a 32-byte hash gives 36
     * bytes starting 00 00 00 00, and result(FAILED) alone gives 01 00 00 00.
     */
    private static byte[] result(int rv, byte... data) {
        return ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(rv)
                .put(data).array();
    }
}
