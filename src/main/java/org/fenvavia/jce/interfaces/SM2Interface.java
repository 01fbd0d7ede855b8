package org.fenvavia.jce.interfaces;

/**
 * SM2/SM3 device. Every result starts with a 4-byte little-endian status, 0 on success, followed
 * by the payload.
 */
public interface SM2Interface {
    byte[] sm2GenKeyPair();

    byte[] sm2ExternalSign(int algId, byte[] sm3Hash, byte[] privateKey);

    byte[] sm2ExternalVerify(int algId, byte[] sm3HashData, byte[] signData, byte[] publicKey);

    byte[] sm3Hash(byte[] in, byte[] id, byte[] publicKey);

    byte[] sm2ExternalEncrypt(byte[] pKey, byte[] plaintext);

    byte[] sm2ExternalDecrypt(byte[] privateKey, byte[] ciphertext);
}
