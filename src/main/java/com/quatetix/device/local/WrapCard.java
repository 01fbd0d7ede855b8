/*
 * Wraps an SM2/SM3 engine in byte-array and BouncyCastle ASN.1 helpers for signing, verifying,
 * encrypting, decrypting, generating key pairs and building Base64 PKCS#10 requests. Every engine
 * call returns a buffer whose first four bytes are a status read with MathUtil.byte2int. A nonzero
 * status makes the method return null or false; otherwise the payload after those four bytes is
 * used. Signatures pass through the engine as fixed 64-byte r||s and leave this class as a DER
 * SEQUENCE of two INTEGERs, with verification converting back. Public keys reach the engine as raw
 * 64-byte x||y, either stripped of the 0x04 point byte from a certificate or prefixed with it for
 * a request.
 */
package com.quatetix.device.local;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.fenvavia.jce.fastparser.DerUtil;
import org.fenvavia.jce.interfaces.SM2Interface;
import org.fenvavia.jce.valuebean.DeviceKeyPair;
import org.fenvavia.sm2soft.SM2JavaAlgorithm;
import org.bouncycastle.util.BigIntegers;
import org.fenvavia.util.FileUtil;
import org.fenvavia.util.MathUtil;
import org.bouncycastle.util.encoders.Base64;

/**
 * 本地算法实现的扩展接口封装
 * 
 */
public class WrapCard
{

    /**
     * Engine that does all SM2 and SM3 work; it is set once in the constructor and used by every
     * instance method.
     */
    private SM2Interface device = null;

    /**
     * Each instance takes its engine from SM2JavaAlgorithm.getInstance(). No other per-instance
     * state is kept, so the methods need no particular call order.
     */
    public WrapCard()
    {
        this.device = SM2JavaAlgorithm.getInstance();
    }

    /**
     * 获取 SM3WithSM2 签名
     * 
     * @param src
     *                原文
     * @param strucCert
     *                X509的证书
     * @param bPriKey
     *                私钥
     * @return byte[] DERSequence[INTEGER, INTEGER]
     * @throws IOException 
     */
    public byte[] sm3WithSM2Sign(byte[] src, X509CertificateStructure strucCert, byte[] bPriKey) throws IOException
    {
        //<publicKey>公钥数据（格式为：byte[0]=4，byte[1-32]=x坐标，byte[33-64]=y坐标</publicKey>
        SubjectPublicKeyInfo spki = strucCert.getSubjectPublicKeyInfo();
        // Hashes src with the fixed ID and the certificate's public key, signs that digest with
        // the raw private key, and DER-encodes r and s. A nonzero status from either engine call
        // yields null.
        byte []bPubKey = spki.getPublicKeyData().getBytes();
        byte []publicKey = new byte[64];
        // Drops the leading point-format byte and keeps the next 64 bytes, x then y. A bit string
        // shorter than 65 bytes makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(bPubKey, 1, publicKey, 0, publicKey.length);
        
        // The same 16-byte ID is used in both verify paths and in the P10 request. That is why a
        // digest made here matches the one vefiySM3WithSM2Sign recomputes.
        byte []id = "1234567812345678".getBytes();
        int rv = 0;
        byte []buffer = device.sm3Hash(src, id, publicKey);
        rv = MathUtil.byte2int(buffer, 0);
        byte []hash = null;
        if (rv != 0) {
            return null;
        }
        // The digest is everything after the status; a 36-byte buffer gives 32 bytes.
        hash = new byte[buffer.length - 4];
        System.arraycopy(buffer, 4, hash, 0, hash.length);        

        //External Sign
        int algId = Card.SM2_SM3;
        buffer = device.sm2ExternalSign(algId, hash, bPriKey);
        rv = MathUtil.byte2int(buffer, 0);
        if (rv != 0) {
            return null;       
        }
        // The signing result is read as the status, then 32 bytes of r at offset 4 and 32 bytes of
        // s at offset 36.
        byte []r = new byte[32];
        byte []s = new byte[32];
        System.arraycopy(buffer, 4, r, 0, 32);
        System.arraycopy(buffer, 4+32, s, 0, 32);
        
        // Signum 1 makes each half non-negative. DER INTEGER encoding then drops leading zero
        // bytes and adds a 0x00 sign byte when the top bit is set, so an r starting with 0x80
        // becomes a 33-byte INTEGER.
        DERInteger derR = new DERInteger(new BigInteger(1, r));
        DERInteger derS = new DERInteger(new BigInteger(1, s));

        ASN1EncodableVector v = new ASN1EncodableVector();        
        v.add(derR);
        v.add(derS);
                
        DERSequence seq = new DERSequence(v);       
        return writeDERObj2Bytes(seq);
    }

    /**
     * 获取 SM3 摘要
     * 
     * @param inData 输入数据
     * @param publicKey x,y坐标(64 byte)
     * @param id 用户ID
     * @return byte[] SM3 摘要(32 byte)
     * @throws IOException 
     */
    public byte[] sm3(byte[] inData, byte[] publicKey, byte[] id) throws IOException {

        // Returns the engine digest with the 4-byte status removed, or null on a nonzero status.
        // publicKey must be in the raw 64-byte x||y form that the other methods cut out of
        // certificates.
        int rv = 0;
        byte []buffer = null;
        buffer = device.sm3Hash(inData, id, publicKey);
        rv = MathUtil.byte2int(buffer, 0);
        byte []hash = null;
        if (rv != 0) {
            return null;
        }
        hash = new byte[buffer.length - 4];
        System.arraycopy(buffer, 4, hash, 0, hash.length);        
        
        return hash;
    }
    
    /**
     * 获取 SM2 签名
     * 
     * @param hashedData
     *                原文的 SM3 摘要
     * @param bPriKey
     *                私钥
     * @return byte[] DERSequence[INTEGER, INTEGER]
     * @throws IOException 
     */
    public byte[] sm2SignWithHashedData(byte[] hashedData, byte[] bPriKey) throws IOException
    {
        //External Sign
        int algId = Card.SM2_SM3;
        // Signs an already computed digest as given. The caller must therefore pass the ID- and
        // key-bound SM3 value, as sm3 returns it. The output encoding is the same as
        // sm3WithSM2Sign.
        byte []buffer = device.sm2ExternalSign(algId, hashedData, bPriKey);
        int rv = MathUtil.byte2int(buffer, 0);
        if (rv != 0) {
            return null;       
        }
        
        byte []r = new byte[32];
        byte []s = new byte[32];
        System.arraycopy(buffer, 4, r, 0, 32);
        System.arraycopy(buffer, 4+32, s, 0, 32);
        DERInteger derR = new DERInteger(new BigInteger(1, r));
        DERInteger derS = new DERInteger(new BigInteger(1, s));
        
        ASN1EncodableVector v = new ASN1EncodableVector();        
        v.add(derR);
        v.add(derS);
        DERSequence seq = new DERSequence(v);       
        return writeDERObj2Bytes(seq);
    }    
    
    /**
     * 外部验证签名(SM3WithSM2)
     * 
     * @param src
     *                原文
     * @param strcCert
     *                证书
     * @param signedData
     *                签名
     * @return boolean 验证结果
     * @throws IOException 
     */
    public boolean vefiySM3WithSM2Sign(byte[] src, X509CertificateStructure strcCert, byte[] signedData) throws IOException
    {

        //<publicKey>公钥数据（格式为：byte[0]=4，byte[1-32]=x坐标，byte[33-64]=y坐标</publicKey>
        SubjectPublicKeyInfo spki = strcCert.getSubjectPublicKeyInfo();
        // Recomputes the digest from src with the fixed ID and the certificate key, turns the DER
        // signature into 64-byte r||s, and asks the engine to verify. It returns false when
        // hashing fails or when verification returns a nonzero status; the verification status is
        // also printed.
        byte []bPubKey = spki.getPublicKeyData().getBytes();
        byte []publicKey = new byte[64];
        System.arraycopy(bPubKey, 1, publicKey, 0, publicKey.length);
        
        byte []id = "1234567812345678".getBytes();
        int rv = 0;
        byte []buffer = device.sm3Hash(src, id, publicKey);
        rv = MathUtil.byte2int(buffer, 0);
        byte []hash = null;
        if (rv != 0) {
            return false;
        }
        hash = new byte[buffer.length - 4];
        System.arraycopy(buffer, 4, hash, 0, hash.length);

        //External Verify
        int algId = Card.SM2_SM3;
        // signedData must decode to a SEQUENCE whose first two elements are INTEGERs. Any other
        // shape throws ClassCastException instead of returning false.
        ASN1Sequence seqSign = (ASN1Sequence) DerUtil.writeBytesToDERObj(signedData);
        DERInteger derR = (DERInteger) seqSign.getObjectAt(0);
        DERInteger derS = (DERInteger) seqSign.getObjectAt(1);
        // asUnsignedByteArray removes the sign byte DER may add, so a 33-byte INTEGER r comes back
        // as 32 bytes.
        byte []r = BigIntegers.asUnsignedByteArray(derR.getValue());
        byte []s = BigIntegers.asUnsignedByteArray(derS.getValue());
        byte []signature = new byte[64];
        // Each value is right-aligned in its 32-byte slot. A 31-byte r is copied at index 1,
        // leaving index 0 as zero, which restores the leading zero DER dropped. A value longer
        // than 32 bytes gives a negative offset and arraycopy throws.
        System.arraycopy(r, 0, signature, 32 - r.length, r.length);
        System.arraycopy(s, 0, signature, 64 - s.length, s.length);
 
        buffer = device.sm2ExternalVerify(algId, hash, signature, publicKey);
        
        rv = MathUtil.byte2int(buffer, 0);
        if (rv != 0) {
            System.err.println("external verify failed, rv[0x" +Integer.toHexString(rv) + "]");
            return false;       
        }
        
        return true;
    }

    /**
     * 外部验证签名(SM2)
     * 
     * @param hashedData
     *                原文的 SM3 摘要
     * @param strcCert
     *                证书
     * @param signedData
     *                签名
     * @return boolean 验证结果
     * @throws IOException 
     */
    public boolean vefiySm2SignWithHashedData(byte[] hashedData, X509CertificateStructure strcCert, byte[] signedData) throws IOException
    {

        //<publicKey>公钥数据（格式为：byte[0]=4，byte[1-32]=x坐标，byte[33-64]=y坐标</publicKey>
        SubjectPublicKeyInfo spki = strcCert.getSubjectPublicKeyInfo();
        // Same key extraction and signature conversion as vefiySM3WithSM2Sign, but without
        // hashing. hashedData must already be the ID- and key-bound SM3 digest.
        byte []bPubKey = spki.getPublicKeyData().getBytes();
        byte []publicKey = new byte[64];
        System.arraycopy(bPubKey, 1, publicKey, 0, publicKey.length);
        
        //External Verify
        int algId = Card.SM2_SM3;
        ASN1Sequence seqSign = (ASN1Sequence) DerUtil.writeBytesToDERObj(signedData);
        DERInteger derR = (DERInteger) seqSign.getObjectAt(0);
        DERInteger derS = (DERInteger) seqSign.getObjectAt(1);
        byte []r = BigIntegers.asUnsignedByteArray(derR.getValue());
        byte []s = BigIntegers.asUnsignedByteArray(derS.getValue());
        byte []signature = new byte[64];
        System.arraycopy(r, 0, signature, 32 - r.length, r.length);
        System.arraycopy(s, 0, signature, 64 - s.length, s.length);
 
        byte []buffer = device.sm2ExternalVerify(algId, hashedData, signature, publicKey);
        
        int rv = MathUtil.byte2int(buffer, 0);
        if (rv != 0) {
            System.err.println("external verify failed, rv[0x" +Integer.toHexString(rv) + "]");
            return false;       
        }
        
        return true;
    }

    /**
     * 外部加密(SM2)
     * 
     * @param strcCert
     *                证书
     * @param bMessage
     *                原文
     * @return byte[] 密文
     */
    public byte[] sm2Encrypt(X509CertificateStructure strcCert, byte[] bMessage)
    {

        //<publicKey>公钥数据（格式为：byte[0]=4，byte[1-32]=x坐标，byte[33-64]=y坐标</publicKey>
        SubjectPublicKeyInfo spki = strcCert.getSubjectPublicKeyInfo();
        // Encrypts with the certificate's public key and returns the engine output minus its
        // status, or null on failure. The ciphertext layout is whatever the engine produces, and
        // sm2Decrypt passes it back unchanged.
        byte []bPubKey = spki.getPublicKeyData().getBytes();
        byte []publicKey = new byte[64];
        System.arraycopy(bPubKey, 1, publicKey, 0, publicKey.length);
        
        byte []buffer = device.sm2ExternalEncrypt(publicKey, bMessage);
        
        int rv = MathUtil.byte2int(buffer, 0);
        byte []enData = null;
        if (rv != 0) {
            return null;
        }
        enData = new byte[buffer.length - 4];
        System.arraycopy(buffer, 4, enData, 0, enData.length);
        
        return enData;
    }

    /**
     * 外部解密(SM2)
     * 
     * @param privateKey
     *                私钥
     * @param encryptedData
     *                密文
     * @return byte[] 原文
     */
    public byte[] sm2Decrypt(byte[] privateKey, byte[] encryptedData)
    {
        // Decrypts with a raw private key, strips the status the same way, and returns null on a
        // nonzero status.
        byte []buffer = device.sm2ExternalDecrypt(privateKey, encryptedData);
        int rv = MathUtil.byte2int(buffer, 0);
        byte []deData = null;
        if (rv != 0) {
            return null;
        }
        deData = new byte[buffer.length - 4];
        System.arraycopy(buffer, 4, deData, 0, deData.length);
        
        return deData;
    }

    /**
     * 生产SM2证书请求P10(Base64)
     * 
     * @param dn
     *                DN(使用国密标准的DN写法)
     * @param keyPair
     *                SM2密钥对
     * @return String 证书请求
     * @throws IOException 
     */
    public String p10GeneratorString_SM2(String dn, DeviceKeyPair keyPair) throws IOException {
        //keyPair 转码私有密钥,公有密钥
        byte[] privateKey = keyPair.getPrivateKey();
        // The key pair's public key must be raw x||y without the point byte, since one is
        // prepended below. A 64-byte key gives a 65-byte bPubKey.
        byte[] publicKey = keyPair.getPublicKey();
        
        // 未压缩点格式：0x04 || x || y
        byte []bPubKey = new byte[1 + publicKey.length];
        bPubKey[0] = 0x04;
        System.arraycopy(publicKey, 0, bPubKey, 1, publicKey.length);
        
        //构造 sm2p256v1
        AlgorithmIdentifier keyAlg = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                new DERObjectIdentifier("1.2.156.10197.1.301"));
        // The curve OID is carried as the parameter of the ecPublicKey algorithm identifier.
        SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(keyAlg, bPubKey);
        
        //构造dn
        X509Name subject = new X509Name(dn);
        // Attributes are passed as null.
        CertificationRequestInfo certReqInfo = new CertificationRequestInfo(subject, spki, null);

        //SM3计算摘要
        byte []bReqInfo = writeDERObj2Bytes(certReqInfo.getDERObject());
        byte []id = "1234567812345678".getBytes();
        int rv = 0;
        // The signed bytes are exactly the DER encoding of the request info, hashed with the fixed
        // ID and the raw 64-byte public key. A verifier must use the same ID to check the request.
        byte []buffer = device.sm3Hash(bReqInfo, id, publicKey);
        rv = MathUtil.byte2int(buffer, 0);
        byte []hash = null;
        if (rv != 0) {
            System.err.println("sm3 failed, rv[0x" +Integer.toHexString(rv) + "]");
            return null;
        }
        hash = new byte[buffer.length - 4];
        System.arraycopy(buffer, 4, hash, 0, hash.length);
        
        //sm2签名
        int algId = Card.SM2_SM3;
        buffer = device.sm2ExternalSign(algId, hash, privateKey);
        rv = MathUtil.byte2int(buffer, 0);
        if (rv != 0) {
            System.err.println("external sign failed, rv[0x" +Integer.toHexString(rv) + "]");
            return null;       
        }
        // Splits r and s and encodes them exactly as sm3WithSM2Sign does, so request signatures
        // share that DER form.
        byte []r = new byte[32];
        byte []s = new byte[32];
        System.arraycopy(buffer, 4, r, 0, 32);
        System.arraycopy(buffer, 4+32, s, 0, 32);
        
        DERInteger derR = new DERInteger(new BigInteger(1, r));
        DERInteger derS = new DERInteger(new BigInteger(1, s));

        ASN1EncodableVector v = new ASN1EncodableVector();        
        v.add(derR);
        v.add(derS);
        
        DERSequence seq = new DERSequence(v);       
        byte[] derSign = writeDERObj2Bytes(seq);

        //sm3-with-sm2
        AlgorithmIdentifier signAlg = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.156.10197.1.501"));
        // The DER signature sequence is wrapped in a BIT STRING, and the signature algorithm
        // identifier carries no parameters.
        CertificationRequest certReq = new CertificationRequest(certReqInfo, signAlg, new DERBitString(derSign));

        //base64
        byte[] bP10 = writeDERObj2Bytes(certReq.getDERObject());
        // Base64 output is ASCII, so the default charset used by new String does not change the
        // text.
        return new String(Base64.encode(bP10));
    }

    /**
     * 生成SM2密钥
     * 
     * @return DeviceKeyPair
     */
    public DeviceKeyPair genSm2Keypair()
    {
        // Engine output is a 4-byte status, a 64-byte x||y public key, then a 32-byte private key.
        // The public key is stored without the point byte, which is the form
        // p10GeneratorString_SM2 expects. The method returns null on a nonzero status.
        DeviceKeyPair keyPair = new DeviceKeyPair();
        byte []publicKey = new byte[64];
        byte []privateKey = new byte[32];
        byte[] buffer = device.sm2GenKeyPair();

        int rv = MathUtil.byte2int(buffer, 0);
        if (rv != 0) {
            System.err.println("sm2GenKeyPair failed, rv[0x" +Integer.toHexString(rv) + "]");
            return null;
        }
        System.arraycopy(buffer, 4, publicKey, 0, 64);
        System.arraycopy(buffer, 4+64, privateKey, 0, 32);
        
        keyPair.setPrivateKey(privateKey);
        keyPair.setPublicKey(publicKey);

        return keyPair;
    }

    /**
     * write DERObj to bytes
     * @throws IOException 
     */
    public static byte[] writeDERObj2Bytes(DEREncodable obj) throws IOException
    {
        // Encodes obj in DER into an in-memory buffer. Closing a ByteArrayOutputStream has no
        // effect, so the bytes taken before the close are complete.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DEROutputStream dos = new DEROutputStream(bos);
        dos.writeObject(obj);
        byte[] bDerObj = bos.toByteArray();
        bos.close();

        return bDerObj;
    }


    public static void main(String arg[]) {
        try {
            // Reads raw key bytes from two files, builds a request for a fixed DN and prints the
            // Base64 text. Exceptions are printed, not rethrown. The files must hold keys in
            // genSm2Keypair's raw form: a 64-byte public key and a 32-byte private key.
            WrapCard wc = new WrapCard();

            FileUtil fileU = new FileUtil(); 
            byte []publicKey = fileU.readFile("c:/publicKey");
            byte []privateKey = fileU.readFile("c:/privateKey");
           
            DeviceKeyPair keyPair = new DeviceKeyPair();
            keyPair.setPrivateKey(privateKey);
            keyPair.setPublicKey(publicKey);

            String p10 = wc.p10GeneratorString_SM2("c=cn,cn=demo", keyPair);
            System.out.println(p10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
 
}
