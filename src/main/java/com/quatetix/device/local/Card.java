package com.quatetix.device.local;

import org.fenvavia.jce.interfaces.RSAInterface;
import org.fenvavia.jce.interfaces.SM2Interface;

/**
 * 数字卡访问封装类。<br>
 * 原理：通过 {@link #getInstance()} 获取实例，调用 {@link #openDevice()} 打开硬件设备；<br>
 * 使用完成后必须 {@link #closeDevice()} 关闭设备。<br>
 * provider加载：取参数java.library.path加载provider<br>
 * <br><br>
 * RSA私钥签名:{@link #externalSign(int, byte[], byte[])} <br>
 * RSA公钥验签:{@link #externalVerify(int, byte[], byte[], byte[])} <br>
 * SM2生成一套公私钥对:{@link #sm2GenKeyPair()}<br>
 * SM2私钥签名:{@link #sm2ExternalSign(int, byte[], byte[])}<br>
 * SM2公钥验签:{@link #sm2ExternalVerify(int, byte[], byte[], byte[])}<br>
 * SM2公钥加密:{@link #sm2ExternalEncrypt(byte[], byte[])}<br>
 * SM2私钥解密:{@link #sm2ExternalDecrypt(byte[], byte[])}<br>
 * SM3摘要:{@link #sm3Hash(byte[], byte[], byte[])} <br>
 * 对称密钥加密:{@link #encrypt(int, boolean, byte[], byte[], byte[])}<br>
 * 对称密钥解密:{@link #decrypt(int, boolean, byte[], byte[], byte[])}<br>
 * 
 */
public class Card implements SM2Interface, RSAInterface {
    // 私有静态变量
    private static volatile Card card = null;

    // 常量
    public static final int RSA_SHA1 = 0x01;

    /**
     * 完整的SM2、SM3
     */
    public static final int SM2_SM3 = 0x0101;

    /**
     * 国密分组密码加密算法常量
     */
    public static final int SM1 = 0x1001;
    public static final int SM4 = 0x1002;
    public static final int SSF33 = 0x1003;
    public static final int DES3 = 0x1004;
    public static final int AES = 0x1005;

    /**
     * Returns 0 on success; callers treat any other value as an error code.
     */
    public native int openDevice();

    public native int closeDevice();

    /**
     * Callers read the first four bytes as a little-endian status and the rest as the signature.
     */
    public native byte[] externalSign(int algId, byte[] data, byte[] privateKey);

    public native byte[] externalVerify(int algId, byte[] data,
            byte[] signData, byte[] publicKey);

    public native byte[] sm2GenKeyPair();

    public native byte[] sm2ExternalSign(int algId, byte[] sm3Hash, byte[] privateKey);

    public native byte[] sm2ExternalVerify(int algId, byte[] sm3HashData,
            byte[] signData, byte[] publicKey);

    public native byte[] sm3Hash(byte[] in, byte[] id, byte[] publicKey);

    public native byte[] encrypt(int dwAlg, boolean useKeyNo, byte[] pKey, byte[] iv,
            byte[] plaintext);

    public native byte[] decrypt(int dwAlg, boolean useKeyNo, byte[] pKey, byte[] iv,
            byte[] ciphertext);

    public native byte[] sm2ExternalEncrypt(byte[] pKey, byte[] plaintext);

    public native byte[] sm2ExternalDecrypt(byte[] privateKey, byte[] ciphertext);

    /**
     * 获取唯一实例
     * 
     * @return Card
     */
    public static Card getInstance() {
        String providerName = "card";
        // The second null check inside the lock keeps two threads that both saw null from creating
        // two instances.
        if (card == null) {
            synchronized (Card.class) {
                if (card == null) {
                    Card instance = new Card();
                    try {
                        // Loads from java.library.path, e.g. libcard.so on Linux or card.dll on
                        // Windows; a missing library is only reported, and the next native call
                        // throws UnsatisfiedLinkError.
                        System.loadLibrary(providerName);
                    } catch (UnsatisfiedLinkError e) {
                        System.out.println("native lib  not found in java.library.path: "
                                + System.getProperty("java.library.path"));
                    }
                    int rv = instance.openDevice();
                    if (rv != 0) {
                        System.err.println("open device failed, rv[" + "0x" + Integer.toHexString(rv) + "]");
                        // Returns null when the device fails to open, so callers must check before
                        // use.
                        return null;
                    }
                    // Published only once open, so a failed open is tried again on the next call.
                    card = instance;
                }
            }
        }
        return card;
    }
}
