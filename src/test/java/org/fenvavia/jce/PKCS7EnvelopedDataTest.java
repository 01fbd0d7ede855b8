/*
 * Checks PKCS7EnvelopedData against the JDK alone. Each envelope is parsed with the Bouncy Castle
 * CMS classes and opened by hand with the RSA private key and javax.crypto. A 1024-bit RSA key and
 * a self-signed version 1 certificate with serial 7 are made once for the class and shared by
 * every test.
 */
package org.fenvavia.jce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.fenvavia.jce.exception.AlgorithmNotFoundException;
import org.junit.BeforeClass;
import org.junit.Test;

public class PKCS7EnvelopedDataTest {
    private static final byte[] MESSAGE = "This is a Test".getBytes();

    /**
     * Set once by makeCertificate before any test runs.
     */
    private static KeyPair rsa;
    private static X509Certificate cert;

    @BeforeClass
    public static void makeCertificate() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        rsa = kpg.generateKeyPair();
        X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(7));
        gen.setIssuerDN(new X500Principal("CN=bob,C=CN"));
        gen.setSubjectDN(new X500Principal("CN=bob,C=CN"));
        gen.setNotBefore(new Date(0));
        gen.setNotAfter(new Date());
        gen.setPublicKey(rsa.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        cert = gen.generate(rsa.getPrivate());
    }

    /** Each code's envelope, opened with the JDK: RC4, DES, DESede, RC2 and AES in turn. */
    @Test
    public void envelopeOpensWithTheCertificatesKey() throws Exception {
        // oids and ciphers are paired by index.
        String[] oids = { "1.2.840.113549.3.4", "1.3.14.3.2.7", "1.2.840.113549.3.7",
                "1.2.840.113549.3.2", "2.16.840.1.101.3.4.1.2" };
        String[] ciphers = { "RC4", "DES", "DESede", "RC2", "AES" };
        for (int i = 0; i < oids.length; i++) {
            // Cipher codes are taken as consecutive from RC4, in the same order as the two arrays.
            byte[] envelope = new PKCS7EnvelopedData().encrypt(MESSAGE, cert, CNEnvelopedData.RC4 + i);

            ContentInfo info = ContentInfo.getInstance(ASN1Object.fromByteArray(envelope));
            // The PKCS#7 envelopedData content type.
            assertEquals("1.2.840.113549.1.7.3", info.getContentType().getId());
            EnvelopedData ed = EnvelopedData.getInstance(info.getContent());
            KeyTransRecipientInfo ri = KeyTransRecipientInfo.getInstance(
                    RecipientInfo.getInstance(ed.getRecipientInfos().getObjectAt(0)).getInfo());
            IssuerAndSerialNumber iasn = IssuerAndSerialNumber.getInstance(
                    ri.getRecipientIdentifier().getId());
            // The recipient is named by issuer and serial number, so the serial must be the 7
            // given in makeCertificate.
            assertEquals(BigInteger.valueOf(7), iasn.getSerialNumber().getValue());
            // The rsaEncryption identifier; the session key is expected to be wrapped with PKCS#1
            // v1.5 padding, as the cipher below assumes.
            assertEquals("1.2.840.113549.1.1.1", ri.getKeyEncryptionAlgorithm().getObjectId().getId());
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            byte[] key = rsaCipher.doFinal(ri.getEncryptedKey().getOctets());

            EncryptedContentInfo eci = ed.getEncryptedContentInfo();
            AlgorithmIdentifier alg = eci.getContentEncryptionAlgorithm();
            assertEquals(oids[i], alg.getObjectId().getId());
            DEREncodable params = alg.getParameters();
            Cipher c;
            // The shape of the parameters picks the cipher. A sequence holds RC2's version and IV,
            // an empty octet string means no IV, and any other octet string is a CBC IV. Any other
            // parameter type fails the cast with a ClassCastException.
            if (params instanceof ASN1Sequence) {
                // RC2CBCParameter: version 58 is 128 effective key bits
                ASN1Sequence rc2 = (ASN1Sequence) params;
                assertEquals("58", rc2.getObjectAt(0).toString());
                c = Cipher.getInstance("RC2/CBC/PKCS5Padding");
                // 128 effective key bits match version 58, and the IV is the sequence's second
                // element.
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(
                        128, ((ASN1OctetString) rc2.getObjectAt(1)).getOctets()));
            } else if (((ASN1OctetString) params).getOctets().length == 0) {
                // With no IV, the bare cipher name is used, with no mode or padding, as for the
                // stream cipher RC4.
                c = Cipher.getInstance(ciphers[i]);
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, ciphers[i]));
            } else {
                c = Cipher.getInstance(ciphers[i] + "/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, ciphers[i]),
                        new IvParameterSpec(((ASN1OctetString) params).getOctets()));
            }
            // doFinal strips the PKCS#5 padding, so the result must equal the message byte for
            // byte.
            assertArrayEquals(MESSAGE, c.doFinal(eci.getEncryptedContent().getOctets()));
        }
    }

    @Test(expected = AlgorithmNotFoundException.class)
    public void unknownCipherCodeThrows() throws Exception {
        // A code that encrypt does not know must throw AlgorithmNotFoundException rather than fall
        // back to some default cipher.
        new PKCS7EnvelopedData().encrypt(MESSAGE, cert, 99);
    }
}
