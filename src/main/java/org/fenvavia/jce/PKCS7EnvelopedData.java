/*
 * Builds a DER ContentInfo of enveloped data for one recipient certificate. encrypt draws a fresh
 * content key and IV, encrypts the data with the chosen cipher and wraps the raw key bytes with
 * the certificate's RSA public key. It then nests the recipient info and the encrypted content
 * info inside the outer ContentInfo. The alg code picks key algorithm, key size and OID in one
 * switch, so a new cipher needs a case there and also in the IV and cipher branches below.
 */
package org.fenvavia.jce;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.fenvavia.asn1.DEROctetString_;
import org.fenvavia.jce.exception.AlgorithmNotFoundException;
import org.fenvavia.jce.fastparser.DerUtil;

/**
 * PKCS#7 数字信封 (1.2.840.113549.1.7.3)：内容密钥用证书的 RSA 公钥加密 (PKCS#1 v1.5)。
 */
public class PKCS7EnvelopedData {
    /** RC2 参数版本号，对应 128 位有效密钥长度 (RFC 2268) */
    private static final int RC2_128_VERSION = 58;

    /**
     * @param alg 内容加密算法：CNEnvelopedData.RC4, DES, DESEDE, RC2 或 AES
     * @return DER 编码的 ContentInfo
     */
    public byte[] encrypt(byte[] data, X509Certificate cert, int alg)
            throws AlgorithmNotFoundException, GeneralSecurityException, IOException {
        String keyAlg;
        String oid;
        // Stays at 128 for RC4, RC2 and AES; DES and DESede set their own sizes.
        int keySize = 128;
        switch (alg) {
        case CNEnvelopedData.RC4:
            keyAlg = "RC4";
            oid = "1.2.840.113549.3.4";
            break;
        case CNEnvelopedData.DES:
            keyAlg = "DES";
            oid = CNEnvelopedData.ID_DES;
            keySize = 56;
            break;
        case CNEnvelopedData.DESEDE:
            keyAlg = "DESede";
            oid = CNEnvelopedData.ID_DESEDE;
            keySize = 168;
            break;
        case CNEnvelopedData.RC2:
            keyAlg = "RC2";
            oid = PKCSObjectIdentifiers.RC2_CBC.getId();
            break;
        case CNEnvelopedData.AES:
            keyAlg = "AES";
            oid = "2.16.840.1.101.3.4.1.2";
            break;
        default:
            throw new AlgorithmNotFoundException("unknown content encryption algorithm: " + alg);
        }
        KeyGenerator kg = KeyGenerator.getInstance(keyAlg);
        kg.init(keySize);
        SecretKey key = kg.generateKey();

        // RC4 has no IV: its parameters are an empty OCTET STRING
        byte[] iv = new byte[alg == CNEnvelopedData.AES ? 16 : alg == CNEnvelopedData.RC4 ? 0 : 8];
        // Gives a fresh random IV on each call; for RC4 the array is empty, so nothing is filled.
        new SecureRandom().nextBytes(iv);
        DEREncodable params = new DEROctetString(iv);
        Cipher c;
        if (alg == CNEnvelopedData.RC4) {
            c = Cipher.getInstance(keyAlg);
            c.init(Cipher.ENCRYPT_MODE, key);
        } else if (alg == CNEnvelopedData.RC2) {
            c = Cipher.getInstance("RC2/CBC/PKCS5Padding");
            // The RC2 effective key bits come from keySize, which is 128 here and matches the
            // version number written into the parameters.
            c.init(Cipher.ENCRYPT_MODE, key, new RC2ParameterSpec(keySize, iv));
            params = new DERSequence(new ASN1Encodable[] { new DERInteger(RC2_128_VERSION),
                    new DEROctetString(iv) });
        } else {
            c = Cipher.getInstance(keyAlg + "/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        }
        byte[] encData = c.doFinal(data);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        // Wraps the key as its raw encoded bytes, 16 for a 128-bit key; PKCS#1 v1.5 padding limits
        // this input to the modulus size minus 11 bytes.
        byte[] encKey = rsa.doFinal(key.getEncoded());

        // Re-parses the issuer from the certificate's encoded X.500 name so that
        // IssuerAndSerialNumber matches the certificate's issuer encoding.
        X509Name issuer = new X509Name((ASN1Sequence) DerUtil.writeBytesToDERObj(
                cert.getIssuerX500Principal().getEncoded()));
        // Field order must follow the RecipientInfo definition, because readers such as the
        // fastparser RecipientInfo read these fields by position.
        DERSequence recipientInfo = new DERSequence(new ASN1Encodable[] { new DERInteger(0),
                new IssuerAndSerialNumber(issuer, cert.getSerialNumber()),
                new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                new DEROctetString(encKey) });
        // The encrypted bytes go under an IMPLICIT [0] tag, written as 0x80 by DEROctetString_,
        // which is the tag the fastparser EncryptedContentInfo expects.
        DERSequence encryptedContentInfo = new DERSequence(new ASN1Encodable[] {
                PKCSObjectIdentifiers.data,
                new AlgorithmIdentifier(new DERObjectIdentifier(oid), params),
                new DEROctetString_(encData) });
        DERSequence env = new DERSequence(new ASN1Encodable[] { new DERInteger(0),
                new DERSet(recipientInfo), encryptedContentInfo });
        // The outer [0] is EXPLICIT, which gives the 0xa0 tag that FastPkcs7 expects before the
        // EnvelopedData sequence.
        return new DERSequence(new ASN1Encodable[] { PKCSObjectIdentifiers.envelopedData,
                new DERTaggedObject(true, 0, env) }).getDEREncoded();
    }
}
