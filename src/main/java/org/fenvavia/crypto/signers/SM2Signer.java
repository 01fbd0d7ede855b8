/*
 * Implements SM2 public-key encryption, decryption, key generation, signing and verification over
 * the fixed prime curve held in the static fields, with SM3 as both the integrity hash and the
 * block function of the key derivation. A static initializer builds the curve and base point G
 * once, and every instance method shares them without keeping any other state. Encryption derives
 * a shared point [k]P and passes its 32-byte coordinates to KDF, which masks the message, and to
 * hash, which produces C3. Decryption recomputes that point as [d]C1 and returns the plaintext
 * only after C3 matches. Keys, signatures and raw ciphertext use fixed 32-byte big-endian fields,
 * left-padded with zeros.
 */
package org.fenvavia.crypto.signers;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.fenvavia.crypto.digests.sm3.SM3Digest;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

public class SM2Signer {
    /*
     * SM2椭圆曲线公钥密码算法推荐曲线参数
     */
    // 有限域 素数域 p
    public static final BigInteger
            p = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16),
    // 椭圆曲线方程参数 a
    a = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16),
    // 椭圆曲线方程参数 b
    b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16),
    // 基点G的阶n
    n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16),
    // 基点G的x,y坐标
    Gx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16),
    Gy = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);

    public static final BigInteger ZERO = BigInteger.valueOf(0);
    public static final BigInteger ONE = BigInteger.valueOf(1);

    /**
     * G is built once from Gx and Gy in the static block, and every multiplication by the base
     * point in this class goes through it.
     */
    private static ECPoint G = null;// 基点G的对象
    // SM2椭圆曲线
    private static ECCurve sm2Curve = null;

    static {//初始化曲线和基点
        // The curve must exist before G, because G is created by the curve's own createPoint.
        sm2Curve = new ECCurve.Fp(p, a, b);
        /**
         * 获取到基点G对象
         * 参数：点x坐标，点y坐标，压缩模式
         */
        G = sm2Curve.createPoint(Gx, Gy, false);
    }

    /**
     * 创建一个椭圆曲线上的点
     *
     * @param x
     * @param y
     * @param withCompression 是否压缩点
     * @return
     */
    public ECPoint createPoint(BigInteger x, BigInteger y, boolean withCompression) {
        // Unlike createCurvePoint, this runs none of this class's range or curve-equation checks
        // before building the point.
        return sm2Curve.createPoint(x, y, withCompression);
    }

    /**
     * 解码椭圆曲线上的点，64字节时为未压缩的 x || y ，否则按曲线编码解码
     *
     * @param data
     * @return
     */
    public ECPoint decodePoint(byte[] data) {
        // Exactly 64 bytes are read as bare x||y with no format byte. Any other length goes to the
        // curve's decoder, which expects the standard encoding with a leading format byte, such as
        // 65 bytes starting with 04.
        if (data.length == 64) {//未压缩的 x||y 数据
            byte[] bX = new byte[32];
            byte[] bY = new byte[32];
            // 提取x,y坐标
            System.arraycopy(data, 0, bX, 0, 32);
            System.arraycopy(data, 32, bY, 0, 32);
            // Signum 1 makes the coordinate unsigned, so a first byte of 0x80 or more cannot yield
            // a negative value.
            BigInteger x = new BigInteger(1, bX);
            BigInteger y = new BigInteger(1, bY);
            return createPoint(x, y, false);
        } else {
            return sm2Curve.decodePoint(data);
        }
    }

    /**
     * 产生SM2密钥对
     *
     * @return 密钥对(32+32+32)：d||xQ||yQ，
     * 其中，d为私钥，xQ、yQ为公钥Q=[d]G的x、y坐标
     */
    public byte[] genKeyPair() {
        // n has 256 bits, so each candidate lies in [0, 2^256). The loop rejects 0 and anything at
        // or above n, leaving d in [1, n-1].
        int nBitLength = n.bitLength();
        //生成 0<d<n 的私钥
        BigInteger d;
        do {
            d = new BigInteger(nBitLength, new SecureRandom());
        } while (d.equals(ZERO) || (d.compareTo(n) >= 0));

        ECPoint Q = G.multiply(d);//计算出公钥Q=[d]G
        //32+32+32字节，32字节为256bit
        byte[] key = new byte[96];
        // asUnsignedByteArray drops leading zero bytes, so a field can be shorter than 32 bytes.
        // Example: a d whose top byte is zero gives 31 bytes, copied at offset 32 - 31 = 1, which
        // leaves key[0] as 0.
        byte[] bD = BigIntegers.asUnsignedByteArray(d);
        //坐标的无符号字节表示
        byte[] bX = BigIntegers.asUnsignedByteArray(Q.getX().toBigInteger());
        byte[] bY = BigIntegers.asUnsignedByteArray(Q.getY().toBigInteger());

        // 不足32字节时，向左补齐
        System.arraycopy(bD, 0, key, 32 - bD.length, bD.length);
        System.arraycopy(bX, 0, key, 64 - bX.length, bX.length);
        System.arraycopy(bY, 0, key, 96 - bY.length, bY.length);

        // The layout is d in bytes 0–31, x in 32–63 and y in 64–95. The last 64 bytes are in the
        // bare x||y form that decodePoint and verify accept as a public key.
        return key;
    }

    /**
     * SM2公钥加密，包含步骤：
     * A_1:生成随机数k;
     * A_2:计算椭圆曲线上点C1=[k]G
     * A_3:计算S=[h]P，h=#E(F_q)/n
     * A_4:计算[k]P=(x2,y2)
     * A_5:计算t=KDF(x2||y2, klen)，若t为0则返回A_1
     * A_6:C2=M^t，C3=HASH(x2||M||y2)
     *
     * @param bPubKey  对方（接收方）的公钥
     * @param bMessage 明文数据
     * @return 密文信息 C1||C3||C2，长度为96+|M|
     */
    public byte[] encrypt(byte[] bPubKey, byte[] bMessage) {
        BigInteger k = null;
        byte[] t = null;
        byte[] x2 = null;
        byte[] y2 = null;
        ECPoint C = null;
        do {
            //A_1
            int nBitLength = n.bitLength();
            // A fresh k is drawn on every pass, so a retry also recomputes C1 and the shared
            // point, not just t.
            k = new BigInteger(nBitLength, new SecureRandom());

            //A_2
            C = G.multiply(k);//计算得到C1=[k]G点

            //解码接收方公钥点P
            ECPoint Pb = decodePoint(bPubKey);//B的公钥
            // This divides the field prime by n. With the shown constants, p lies between n and
            // 2n, so the integer division yields 1 and S is P itself; the infinity check then
            // rejects only a public key that is the point at infinity.
            BigInteger h = ((ECCurve.Fp) sm2Curve).getQ().divide(n);//求h=#E(F_q)/n

            //A_3
            ECPoint S = Pb.multiply(h);
            if (S.isInfinity()) {
                throw new RuntimeException("计算椭圆曲线点S=[k]G结果为0");
            }
            //A_4
            ECPoint point = Pb.multiply(k);//计算得到[k]P
            // x2 and y2 are 32 bytes each, left-padded with zeros, as the standard encodes them.
            x2 = new X9IntegerConverter().integerToBytes(point.getX().toBigInteger(), 32);
            y2 = new X9IntegerConverter().integerToBytes(point.getY().toBigInteger(), 32);

            //A_5 由密钥派生函数计算t = KDF(x2||y2, klen)
            byte[] buf = new byte[x2.length + y2.length];
            System.arraycopy(x2, 0, buf, 0, x2.length);
            System.arraycopy(y2, 0, buf, x2.length, y2.length);
            // KDF rounds its length up to a multiple of 32, so t can be longer than the message.
            // The loop repeats only when every byte of t is zero. An empty message makes t a
            // zero-length array, which the BigInteger constructor rejects with
            // NumberFormatException.
            t = KDF(buf, bMessage.length);//由密钥派生函数计算得到t的值
        } while (new BigInteger(t).equals(ZERO));
        // A_6 C2 = M^t;
        byte[] C2 = XOR(bMessage, t);

        //A_6 C3 = HASH(x2||M||y2);
        byte[] input = new byte[x2.length + y2.length + bMessage.length];
        System.arraycopy(x2, 0, input, 0, x2.length);
        System.arraycopy(bMessage, 0, input, x2.length, bMessage.length);
        System.arraycopy(y2, 0, input, x2.length + bMessage.length, y2.length);
        // C3 ties the plaintext to the shared point; decryption recomputes it from its own [d]C1
        // and compares.
        byte[] C3 = hash(input);//由输入数据生成C3

        //C1=[k]G = （x,y)
        byte[] bX = BigIntegers.asUnsignedByteArray(C.getX().toBigInteger());
        // C1 is written as two bare 32-byte coordinates with no format byte, which is the layout
        // decrypt reads back.
        byte[] bY = BigIntegers.asUnsignedByteArray(C.getY().toBigInteger());

        //返回密文结构：C1（坐标X,Y）||C3||C2
        byte[] out = new byte[96 + bMessage.length];
        // Output is x of C1 in 0–31, y in 32–63, C3 in 64–95 (SM3 gives 32 bytes, so the offset is
        // 64) and C2 from 96. Example: a 10-byte message gives 106 bytes.
        System.arraycopy(bX, 0, out, 32 - bX.length, bX.length);
        System.arraycopy(bY, 0, out, 64 - bY.length, bY.length);
        System.arraycopy(C3, 0, out, 96 - C3.length, C3.length);
        System.arraycopy(C2, 0, out, 96, C2.length);

        return out;
    }

    /**
     * SM2加密，密文使用DER编码
     *
     * @param bPubKey  对方（接收方）的公钥
     * @param bMessage 明文数据
     * @return DER编码的密文序列：x, y, C3, C2
     */
    public byte[] encryptReDer(byte[] bPubKey, byte[] bMessage) {
        // Repeats encrypt's retry loop step for step; only the encoding of the result differs.
        BigInteger k = null;
        byte[] t = null;
        byte[] x2 = null;
        byte[] y2 = null;
        ECPoint C = null;
        do {
            int nBitLength = n.bitLength();// 获得n的二进制位数
            k = new BigInteger(nBitLength, new SecureRandom());// 获得一串大随机数

            C = G.multiply(k);// 计算得到C1=[k]G
            ECPoint Pb = decodePoint(bPubKey);// 获得公钥点对象
            BigInteger h = ((ECCurve.Fp) sm2Curve).getQ().divide(n);// 求h = #E(Fp)/n
            ECPoint S = Pb.multiply(h);// 计算得到S=[h]P'
            if (S.isInfinity()) {
                throw new RuntimeException("计算椭圆曲线点S=[k]G结果为0");
            }

            ECPoint point = Pb.multiply(k);// 计算得到[k]P' (x,y)
            x2 = new X9IntegerConverter().integerToBytes(point.getX().toBigInteger(), 32);// x坐标二进制数据x2
            y2 = new X9IntegerConverter().integerToBytes(point.getY().toBigInteger(), 32);// y坐标二进制数据y2

            byte[] buf = new byte[x2.length + y2.length];// x2||y2
            System.arraycopy(x2, 0, buf, 0, x2.length);
            System.arraycopy(y2, 0, buf, x2.length, y2.length);
            // 根据密钥派生函数计算x2||y2得到t
            t = KDF(buf, bMessage.length);
        } while (new BigInteger(t).equals(ZERO));// 如果t=0，重新生成k

        // 根据密钥派生函数结果得到C2，C2=M异或t
        byte[] C2 = XOR(bMessage, t);

        // C3计算HASH(x2||M||y2)
        byte[] input = new byte[x2.length + y2.length + bMessage.length];
        System.arraycopy(x2, 0, input, 0, x2.length);
        System.arraycopy(bMessage, 0, input, x2.length, bMessage.length);
        System.arraycopy(y2, 0, input, x2.length + bMessage.length, y2.length);
        byte[] C3 = hash(input);

        // 以DER序列编码密文：C1的x、y坐标，C3，C2
        ASN1EncodableVector enVector = new ASN1EncodableVector();
        // DERInteger stores each coordinate as a minimal signed integer, so its length varies: a
        // coordinate whose top bit is set gains a leading zero byte. Unlike the fixed 32-byte
        // fields of encrypt, nothing here is padded.
        DERObject x = new DERInteger(C.getX().toBigInteger());//C1点坐标
        DERObject y = new DERInteger(C.getY().toBigInteger());
        DEROctetString hashOctStr = new DEROctetString(C3);//C3：hash摘要
        DEROctetString enOctStr = new DEROctetString(C2);//C2：明文异或后的密文数据

        enVector.add(x);
        enVector.add(y);
        enVector.add(hashOctStr);
        enVector.add(enOctStr);

        DERSequence enSeq = new DERSequence(enVector);//加密序列
        // The element order x, y, C3, C2 is the order decryptUseDerData reads at indexes 0 to 3.
        return enSeq.getDEREncoded();
    }

    /**
     * SM2解密算法
     *
     * @param bPriKey 私钥
     * @param bCipher C1||C3||C2: 密文信息
     * @return byte[]
     */
    public byte[] decrypt(byte[] bPriKey, byte[] bCipher) {
        byte[] bX = new byte[32];
        byte[] bY = new byte[32];
        byte[] bHash = new byte[32];
        // The cipher must hold at least the 96-byte header; a shorter array makes this size
        // negative and raises NegativeArraySizeException.
        byte[] c = new byte[bCipher.length - 96];

        // 将密文中的C1坐标X,Y，C3,C2提取出来
        System.arraycopy(bCipher, 0, bX, 0, 32);
        System.arraycopy(bCipher, 32, bY, 0, 32);
        System.arraycopy(bCipher, 64, bHash, 0, 32);
        System.arraycopy(bCipher, 96, c, 0, c.length);

        // createCurvePoint rejects out-of-field or off-curve coordinates before they are
        // multiplied by the private key.
        ECPoint C1 = createCurvePoint(new BigInteger(1, bX), new BigInteger(1, bY));//C1点
        // The key is read as an unsigned big-endian integer, which matches the 32-byte d field
        // written by genKeyPair.
        BigInteger dB = new BigInteger(1, bPriKey);//私钥dB
        ECPoint point = C1.multiply(dB);//计算[dB]C1=(x2,y2)

        byte[] x2 = new X9IntegerConverter().integerToBytes(point.getX().toBigInteger(), 32);//得到点坐标
        byte[] y2 = new X9IntegerConverter().integerToBytes(point.getY().toBigInteger(), 32);

        byte[] buf = new byte[x2.length + y2.length];//x2||y2
        System.arraycopy(x2, 0, buf, 0, x2.length);
        System.arraycopy(y2, 0, buf, x2.length, y2.length);

        //明文： M = c2^t   t=KDF(x_2||y_2,klen)
        byte[] C2 = c;
        // klen is the C2 length, so this reproduces the encryptor's t whenever [d]C1 equals [k]P,
        // which holds because [d]([k]G) = [k]([d]G).
        byte[] t = KDF(buf, C2.length);//密钥派生函数计算t=KDF(x2||y2,klen)
        if (new BigInteger(t).equals(ZERO)) {
            throw new RuntimeException("计算t=KDF(x2||y2, klen)结果为0");
        }
        byte[] message = XOR(C2, t);//明文M

        //校验：u = HASH(x2||M||y2)，与C3比较
        byte[] input = new byte[x2.length + y2.length + message.length];
        System.arraycopy(x2, 0, input, 0, x2.length);
        System.arraycopy(message, 0, input, x2.length, message.length);
        System.arraycopy(y2, 0, input, x2.length + message.length, y2.length);

        byte[] u = hash(input);
        byte[] C3 = bHash;
        // Arrays.equals compares both length and content. On any mismatch the method throws, so
        // the XOR result is never returned unverified.
        if (Arrays.equals(u, C3)) {
            return message;
        } else {
            throw new RuntimeException("哈希结果不一致");
        }

    }

    /**
     * SM2解密算法
     * 解密DER编码的密文数据
     *
     * @param bPriKey 私钥
     * @param bCipher DER编码的密文序列：x, y, C3, C2
     * @return byte[]
     * @throws IOException
     */
    public byte[] decryptUseDerData(byte[] bPriKey, byte[] bCipher) throws IOException {
        // Only the first object in the stream is read. The casts below assume the element types
        // and order written by encryptReDer; a different layout raises ClassCastException or an
        // index error.
        ASN1InputStream in = new ASN1InputStream(bCipher);
        DERObject obj = in.readObject();
        ASN1Sequence enSeq = ASN1Sequence.getInstance(obj);

        DERObject bXObj = enSeq.getObjectAt(0).getDERObject();
        DERInteger x = (DERInteger) bXObj;
        // toByteArray may carry a leading sign byte of zero; the unsigned conversion in
        // createCurvePoint's argument removes it without changing the value.
        byte[] bX = x.getValue().toByteArray();

        DERObject bYObj = enSeq.getObjectAt(1).getDERObject();
        DERInteger y = (DERInteger) bYObj;
        byte[] bY = y.getValue().toByteArray();

        DERObject bHashObj = enSeq.getObjectAt(2).getDERObject();
        DEROctetString hashOctStr = (DEROctetString) bHashObj;
        byte[] bHash = hashOctStr.getOctets();

        DERObject cObj = enSeq.getObjectAt(3).getDERObject();
        DEROctetString cOctStr = (DEROctetString) cObj;
        byte[] c = cOctStr.getOctets();

        // The same curve check as in decrypt, applied to the coordinates taken from the DER
        // sequence.
        ECPoint C1 = createCurvePoint(new BigInteger(1, bX), new BigInteger(1, bY));
        BigInteger dB = new BigInteger(1, bPriKey);//私钥dB

        ECPoint point = C1.multiply(dB);

        /**
         * 取点坐标的无符号字节表示
         */
        byte[] x2 = new X9IntegerConverter().integerToBytes(point.getX().toBigInteger(), 32);
        byte[] y2 = new X9IntegerConverter().integerToBytes(point.getY().toBigInteger(), 32);
        byte[] buf = new byte[x2.length + y2.length];

        System.arraycopy(x2, 0, buf, 0, x2.length);//x2||y2
        System.arraycopy(y2, 0, buf, x2.length, y2.length);

        //解密算法，参考SM2规范 (解得)M=(C2)^t
        byte[] C2 = c;
        byte[] t = KDF(buf, C2.length);//密钥派生函数
        if (new BigInteger(t).equals(ZERO)) {
            throw new RuntimeException("计算t=KDF(x2||y2, klen)结果为0");
        }

        byte[] message = XOR(C2, t);//根据异或算法，计算解得M

        //解密算法，参考SM2规范  验证 C3 = HASH(x2||M||y2)
        byte[] input = new byte[x2.length + y2.length + message.length];
        System.arraycopy(x2, 0, input, 0, x2.length);
        System.arraycopy(message, 0, input, x2.length, message.length);
        System.arraycopy(y2, 0, input, x2.length + message.length, y2.length);

        byte[] u = hash(input);//根据SM3哈希函数
        byte[] C3 = bHash;
        if (Arrays.equals(u, C3)) {
            return message;
        } else {
            throw new RuntimeException("哈希结果不一致");
        }
    }

    /**
     * The range check runs first, so the equation is only evaluated for values already reduced
     * into [0, p).
     */
    private ECPoint createCurvePoint(BigInteger x, BigInteger y) {
        // 校验点坐标在有限域内且满足 y^2 = x^3 + ax + b (mod p)
        if (x.signum() < 0 || y.signum() < 0 || x.compareTo(p) >= 0 || y.compareTo(p) >= 0) {
            throw new RuntimeException("C1点不在SM2椭圆曲线上");
        }
        BigInteger lhs = y.multiply(y).mod(p);
        // Horner form: ((x·x + a)·x + b) mod p equals x^3 + ax + b mod p, and it is compared
        // against y^2 mod p.
        BigInteger rhs = x.multiply(x).add(a).multiply(x).add(b).mod(p);
        if (!lhs.equals(rhs)) {
            throw new RuntimeException("C1点不在SM2椭圆曲线上");
        }
        return createPoint(x, y, false);
    }

    /**
     * A new digest is made for each call, and the result is always 32 bytes, matching the fixed C3
     * field.
     */
    private byte[] hash(byte[] input) {
        // 根据SM3算法生成HASH(M)
        SM3Digest digest = new SM3Digest();
        //c3 = hash(x_2||M||y_2)
        digest.update(input, 0, input.length);
        byte[] sm3 = new byte[32];
        digest.doFinal(sm3, 0);//哈希摘要
        return sm3;
    }

    /**
     * The result has M's length. If t were shorter, it would be right-aligned in a zero-filled
     * buffer, so M's leading bytes would pass through unchanged. KDF in this class always returns
     * at least klen bytes, so the else branch applies and only t's first M.length bytes are used.
     */
    private byte[] XOR(byte[] M, byte[] t) {
        // 计算M异或t，结果长度与M相同
        byte[] C = new byte[M.length];
        byte[] tmp = new byte[M.length];
        if (M.length > t.length) {
            System.arraycopy(t, 0, tmp, tmp.length - t.length, t.length);
        } else {
            tmp = t;
        }
        for (int i = 0; i < C.length; i++) {
            C[i] = (byte) (M[i] ^ tmp[i]);
        }
        return C;
    }

    /**
     * The output is rounded up to whole 32-byte blocks. Example: klen 33 gives 33 % 32 = 1, so (1
     * + 1) · 32 = 64 bytes, or two blocks; klen 32 gives one block. Callers use only the prefix
     * they need.
     */
    private byte[] KDF(byte[] Z, int klen) {
        int blockSize = 32;//SM3摘要长度32字节为基本块
        //返回klen的最小32的整数倍
        int outLen = klen % blockSize == 0 ? klen : ((klen / blockSize) + 1) * blockSize;

        byte[] out = new byte[outLen];
        int i = 1;
        SM3Digest sm3 = null;
        byte[] hash = null;
        byte[] buf = null;
        int outOffset = 0;
        for (int ct = 0; ct < (outLen / blockSize); ct++) {
            sm3 = new SM3Digest();
            // The counter starts at 1 while the loop index ct starts at 0, so the first block
            // hashes Z||00 00 00 01.
            buf = byteArrayCat(Z, IntToByte(i));//Z||计数器
            sm3.update(buf, 0, buf.length);
            hash = new byte[32];
            sm3.doFinal(hash, 0);//计算生成hash(Z||计数器)
            System.arraycopy(hash, 0, out, outOffset, hash.length);
            outOffset += hash.length;
            i++;
        }
        return out;
    }


    private byte[] byteArrayCat(byte[] bArr1, byte[] bArr2) {
        //两个二进制数据首尾相接
        byte[] out = new byte[bArr1.length + bArr2.length];
        System.arraycopy(bArr1, 0, out, 0, bArr1.length);
        System.arraycopy(bArr2, 0, out, bArr1.length, bArr2.length);
        return out;
    }

    /**
     * The loop writes the lowest byte first, and goback then reverses it. Example: 258 = 0x102
     * gives 02 01 00 00, which becomes 00 00 01 02.
     */
    private byte[] IntToByte(int num) {//int转大端4字节
        //1=>00 00 00 01
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (0xff & (num >> i * 8));
        }
        bytes = goback(bytes);
        return bytes;
    }

    /**
     * Returns a new reversed array; the input array is left unchanged.
     */
    private byte[] goback(byte[] in) {//小端转大端
        byte[] out = new byte[in.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = in[out.length - 1 - i];
        }
        return out;
    }

    /**
     * SM2 数字签名方法
     * （1）e为哈希值对应的整数
     * （2）生成随机数k，k不为0
     * （3）(x1,y1)=[k]G
     * （4）r = (e + x1) mod n
     * （5）如果r == 0或r+k == n，返回（2）
     * （6）s = ((1+d)^(-1))(k-r*d) mod n，其中d为私钥，如果s == 0，返回（2）
     * （7）签名为 r||s（64字节）
     */

    public byte[] sign(byte[] bPriKey, byte[] bHash) {
        // bHash is used directly as e; this method does no hashing of its own and accepts only a
        // 32-byte value.
        if (bPriKey == null) {
            throw new RuntimeException("Private key is null");
        }
        if (bPriKey.length != 32) {
            throw new RuntimeException("Private Key length: " + bPriKey.length * 8 + "bits");
        }

        if (bHash == null) {
            throw new RuntimeException("Hash is null");
        }
        if (bHash.length != 32) {
            throw new RuntimeException("Hash length: " + bHash.length * 8 + "bits");
        }
        BigInteger e = new BigInteger(1, bHash);
        BigInteger r = null;
        BigInteger s = null;
        do {
            BigInteger k = null;
            int nBitLength = n.bitLength();// 获得n的二进制位数
            // A zero k jumps straight to the loop condition. There, k.equals(ZERO) short-circuits,
            // so a null r from a first pass is never dereferenced and k is drawn again.
            do {
                k = new BigInteger(nBitLength, new SecureRandom());
                //获得一串大随机数
                if (k.equals(ZERO)) {
                    continue;
                }
                // 计算k*G点（x1，y1）
                ECPoint p = G.multiply(k);
                // 计算r
                BigInteger x = p.getX().toBigInteger();
                // e + x1
                r = e.add(x).mod(n);
            } while (k.equals(ZERO) || r.equals(ZERO) || r.add(k).equals(n));//如果k = 0、k+r = n或r = 0,重新生成k
            //s = ((1 + d)^(-1))(k-r*d)
            BigInteger d = new BigInteger(1, bPriKey);// 私钥d
            // BigInteger.mod never returns a negative value, so a negative k - r·d still gives s
            // in [0, n). modInverse throws ArithmeticException when 1 + d has no inverse mod n;
            // for example, d = n - 1 makes 1 + d equal to n.
            s = ONE.add(d).modInverse(n)// (1+d)^(-1)
                    .multiply(// (1+d)^(-1)*(k-r*d)
                            k.subtract(// (k-r*d)
                                    d.multiply(r)// r*d
                            )
                    ).mod(n);//取模，保证值在域值以内
            // A zero s is not returned; the outer loop draws a new k and recomputes both r and s.
            if (!s.equals(ZERO)) {// s=0时重新计算k
                byte[] bR = BigIntegers.asUnsignedByteArray(r);
                byte[] bS = BigIntegers.asUnsignedByteArray(s);

                byte[] signature = new byte[64];

                // r and s are each left-padded into their own 32-byte half, giving the fixed r||s
                // layout that verify splits at byte 32.
                System.arraycopy(bR, 0, signature, 32 - bR.length, bR.length);
                System.arraycopy(bS, 0, signature, 64 - bS.length, bS.length);

                return signature;
            }
        } while (true);
    }

    /**
     * 使用公钥验证SM2数字签名
     *
     * @param bPubKey    公钥 x||y
     * @param bHash      哈希值
     * @param bSignature 签名 r||s
     * @return true：验证成功，false：验证失败
     */
    public boolean verify(byte[] bPubKey, byte[] bHash, byte[] bSignature) {
        // Bad argument sizes throw, whereas a malformed signature returns false. A signature
        // longer than 64 bytes is accepted, and only its first 64 bytes are read.
        if (bPubKey == null) {
            throw new RuntimeException("Public key is null");
        }
        if (bPubKey.length != 64) {
            throw new RuntimeException("Public Key length: " + bPubKey.length * 8 + "bits");
        }

        if (bHash == null) {
            throw new RuntimeException("Hash is null");
        }
        if (bHash.length != 32) {
            throw new RuntimeException("Invalid Hash length: " + bHash.length * 8 + "bits");
        }

        if (bSignature == null || bSignature.length < 64) {
            return false;
        }
        BigInteger e = new BigInteger(1, bHash);// e为哈希值对应的整数
        byte[] bR = new byte[32];
        byte[] bS = new byte[32];

        //从签名中提取出R（32）||S（32）
        System.arraycopy(bSignature, 0, bR, 0, 32);
        System.arraycopy(bSignature, 32, bS, 0, 32);

        BigInteger r = new BigInteger(1, bR);// 签名r值
        BigInteger s = new BigInteger(1, bS);// 签名s值

        byte[] bX = new byte[32];
        byte[] bY = new byte[32];
        //从公钥数据中提出xy坐标
        System.arraycopy(bPubKey, 0, bX, 0, 32);
        System.arraycopy(bPubKey, 32, bY, 0, 32);

        BigInteger x = new BigInteger(1, bX);//公钥x坐标
        BigInteger y = new BigInteger(1, bY);//公钥y坐标

        //验证1<=r<n 且 1<=s<n，任一个不满足的话返回false
        if (r.compareTo(ONE) < 0 || r.compareTo(n) >= 0) {
            return false;
        }
        if (s.compareTo(ONE) < 0 || s.compareTo(n) >= 0) {
            return false;
        }

        //t=(r+s) mod n ，如果t=0，验证不通过
        BigInteger t = r.add(s).mod(n);
        if (t.equals(ZERO)) {
            return false;
        }

        // The public key point is built from the raw x and y of the 64-byte key.
        ECPoint P = createPoint(x, y, false);//创建公钥点P
        // For a valid signature, [s]G + [t]P = [s + (r + s)·d]G = [s(1 + d) + r·d]G. Since s(1 +
        // d) = k - r·d, this equals [k]G, so x1 is the signer's x1.
        ECPoint T = G.multiply(s).add(P.multiply(t));//(x1,y1)=[s]G+[t]P
        // R=(e+x1) mod n，验证R == r是否成立，若成立则验证通过，否则失败
        BigInteger R = e.add(T.getX().toBigInteger()).mod(n);
        // Accepts only when (e + x1) mod n reproduces the r the signer computed from the same e
        // and x1.
        return R.equals(r);
    }
}
