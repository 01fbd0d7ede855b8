/*
 * Round-trips SM2 envelopes made by CNEnvelopedData with the fixed key pair from SM2TestData, and
 * checks what decrypt refuses. One test parses an envelope with FastPkcs7 and unwraps the session
 * key. It then rewrites the IV and ciphertext bytes in place at the parser's offsets, so decrypt
 * sees an IV the test chose.
 */
package org.fenvavia.jce;

import static org.fenvavia.SM2TestData.D;
import static org.fenvavia.SM2TestData.XY;
import static org.fenvavia.SM2TestData.certificate;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.quatetix.device.local.WrapCard;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.fenvavia.jce.exception.CertificateNotMatchException;
import org.fenvavia.jce.fastparser.EncryptedContentInfo;
import org.fenvavia.jce.fastparser.EnvelopedData;
import org.fenvavia.jce.fastparser.FastPkcs7;
import org.junit.Test;

public class CNEnvelopedDataTest {
    private final X509CertificateStructure cert = certificate(123456789, XY);

    @Test
    public void envelopeOpensWithTheRecipientsKey() throws Exception {
        // 5 bytes fit in one cipher block and 3000 span many; seeding Random with the length makes
        // each message repeatable.
        for (int length : new int[] { 5, 3000 }) {
            byte[] message = new byte[length];
            new Random(length).nextBytes(message);
            byte[] envelope = new CNEnvelopedData().encrypt(message, cert);
            assertArrayEquals(message, new CNEnvelopedData().decrypt(envelope, D, cert));
        }
    }

    /** An IV that starts 05 00 is still an IV, not a NULL parameter. */
    @Test
    public void ivThatStartsLikeNullIsUsed() throws Exception {
        byte[] envelope = new CNEnvelopedData().encrypt("m".getBytes(), cert);
        FastPkcs7 p7 = new FastPkcs7();
        p7.pkcs7Data(envelope);
        EnvelopedData ed = p7.getEnvelopedData();
        // The session key is recovered by SM2-decrypting the first recipient's encrypted key with
        // D.
        byte[] key = new WrapCard().sm2Decrypt(D, ed.getVRecipientInfo().get(0).getEncKey());
        // 8 bytes, to match the DESede block size; the leading 05 00 are the DER encoding of NULL.
        byte[] iv = { 5, 0, 1, 2, 3, 4, 5, 6 };
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
        EncryptedContentInfo eci = ed.getEncryptedContentInfoObject();
        System.arraycopy(iv, 0, envelope, eci.getIvParameter().offset, iv.length);
        // One plaintext byte pads to exactly 8 ciphertext bytes, the same length the envelope
        // holds for "m", so overwriting in place keeps every DER length valid.
        System.arraycopy(c.doFinal("n".getBytes()), 0, envelope, eci.getEncryptedContent().offset, 8);
        assertArrayEquals("n".getBytes(), new CNEnvelopedData().decrypt(envelope, D, cert));
    }

    @Test(expected = CertificateNotMatchException.class)
    public void certificateOfAnotherSerialNumberIsRefused() throws Exception {
        byte[] envelope = new CNEnvelopedData().encrypt("m".getBytes(), cert);
        // Same subject, key and issuer; only the serial number differs.
        new CNEnvelopedData().decrypt(envelope, D, certificate(42, XY));
    }

    @Test
    public void whatIsNoEnvelopeIsRefused() throws Exception {
        // A well-formed PKCS#7 data ContentInfo and bytes that are not DER at all must both fail
        // with a SecurityException.
        byte[] data = new DERSequence(new ASN1Encodable[] { PKCSObjectIdentifiers.data,
                new DERTaggedObject(true, 0, new DEROctetString("m".getBytes())) }).getDEREncoded();
        for (byte[] notEnveloped : new byte[][] { "garbage".getBytes(), data }) {
            try {
                new CNEnvelopedData().decrypt(notEnveloped, D, cert);
                // fail throws an AssertionError, which the catch below does not take, so the test
                // fails if decrypt returns normally.
                fail();
            } catch (SecurityException expected) {
            }
        }
    }

    @Test
    public void compereDNIgnoresSpacesAfterCommas() {
        assertTrue(CNEnvelopedData.compereDN("CN=a,O=b", "CN=a, O=b"));
        assertFalse(CNEnvelopedData.compereDN("CN=a,O=b", "CN=a, O=c"));
    }
}
