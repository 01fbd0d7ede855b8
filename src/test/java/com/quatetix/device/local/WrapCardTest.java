/*
 * Tests WrapCard's SM2 and SM3 operations against the key pair D and XY, including outputs
 * produced by openssl. It covers signing and verifying messages and precomputed digests,
 * encryption and decryption with tampered ciphertexts, key generation, a PKCS#10 request, and
 * SM2Signer's DER ciphertext form.
 */
package com.quatetix.device.local;

import static org.fenvavia.SM2TestData.D;
import static org.fenvavia.SM2TestData.ID;
import static org.fenvavia.SM2TestData.XY;
import static org.fenvavia.SM2TestData.certificate;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.fenvavia.crypto.signers.SM2Signer;
import org.fenvavia.jce.fastparser.DerUtil;
import org.fenvavia.jce.valuebean.DeviceKeyPair;
import org.junit.Test;

public class WrapCardTest {
    private static final byte[] MESSAGE = "message digest".getBytes();
    /** openssl pkeyutl -encrypt of MESSAGE to XY: C1, C3, C2; x2 of [d]C1 starts with a zero byte. */
    private static final String C1X = "9febbbfffd7174a09325f20ffae57165fe483c71c2e68610d342f895febd79c7",
            C1Y = "f5dd82dd3ccf8bc7bcb2db712f97af6b467c09321d86d5eba1225f377e530e38",
            C3 = "4e4d2be7ec838f4de5b9c0f01957ea08191e92267b9c4ae6ffb6a7485938e546",
            C2 = "8403e8f758bf8334a7db5da1c06e";

    private final WrapCard wc = new WrapCard();
    /**
     * Verification takes the public key from this certificate, which is built over XY.
     */
    private final X509CertificateStructure cert = certificate(1, XY);

    /** openssl dgst -sm3 -sign, with distid 1234567812345678, of MESSAGE with the key D. */
    @Test
    public void signatureMadeByOpensslVerifies() throws Exception {
        byte[] signature = Hex.decode("304402203e2e3e1ff7721bf196d925f769460da857489770841681517385"
                + "dc24d0b88a5e022010b4ab252ff026e170d43c44f0a2b5b0f5fe06d3f340c0d1e02224cf62336aca");
        assertTrue(wc.vefiySM3WithSM2Sign(MESSAGE, cert, signature));
    }

    @Test
    public void sm3WithSM2SignVerifiesOnlyForItsDataAndSignature() throws Exception {
        byte[] signature = wc.sm3WithSM2Sign(MESSAGE, cert, D);
        assertTrue(wc.vefiySM3WithSM2Sign(MESSAGE, cert, signature));
        // Changing one character of the message must make verification fail.
        assertFalse(wc.vefiySM3WithSM2Sign("message digesT".getBytes(), cert, signature));
        // Flipping the low bit of the last signature byte must also break verification.
        signature[signature.length - 1] ^= 1;
        assertFalse(wc.vefiySM3WithSM2Sign(MESSAGE, cert, signature));
    }

    @Test
    public void signatureOnDigestVerifiesOnlyForThatDigest() throws Exception {
        byte[] hash = wc.sm3(MESSAGE, XY, ID);
        byte[] signature = wc.sm2SignWithHashedData(hash, D);
        assertTrue(wc.vefiySm2SignWithHashedData(hash, cert, signature));
        // sm3 is the digest that sm3WithSM2 signs
        assertTrue(wc.vefiySM3WithSM2Sign(MESSAGE, cert, signature));
        // Altering one bit of the digest must make the same signature fail.
        hash[0] ^= 1;
        assertFalse(wc.vefiySm2SignWithHashedData(hash, cert, signature));
    }

    /** C1 || C3 || C2: a changed C1 is off the curve, a changed C2 fails the C3 check. */
    @Test
    public void sm2DecryptReturnsTheMessageAndNullForChangedCiphertext() {
        byte[] cipher = wc.sm2Encrypt(cert, MESSAGE);
        assertArrayEquals(MESSAGE, wc.sm2Decrypt(D, cipher));
        // The openssl ciphertext must also decrypt, which checks the layout against an independent
        // implementation.
        assertArrayEquals(MESSAGE, wc.sm2Decrypt(D, Hex.decode(C1X + C1Y + C3 + C2)));
        // Index 63 is the last byte of C1, whose two 32-byte coordinates fill bytes 0 to 63.
        cipher[63] ^= 1;
        assertNull(wc.sm2Decrypt(D, cipher));
        // Restored before the next change, so each null result has a single cause.
        cipher[63] ^= 1;
        cipher[cipher.length - 1] ^= 1;
        assertNull(wc.sm2Decrypt(D, cipher));
    }

    @Test
    public void generatedPrivateKeySignsWhatItsPublicKeyVerifies() throws Exception {
        // The generated public key feeds both the digest and certificate 2, so a mismatched half
        // of the pair would fail.
        DeviceKeyPair keyPair = wc.genSm2Keypair();
        byte[] hash = wc.sm3(MESSAGE, keyPair.getPublicKey(), ID);
        byte[] signature = wc.sm2SignWithHashedData(hash, keyPair.getPrivateKey());
        assertTrue(wc.vefiySm2SignWithHashedData(hash, certificate(2, keyPair.getPublicKey()),
                signature));
    }

    @Test
    public void p10RequestIsSignedWithSm3WithSm2() throws Exception {
        DeviceKeyPair keyPair = new DeviceKeyPair();
        keyPair.setPrivateKey(D);
        keyPair.setPublicKey(XY);
        // The request comes back Base64-encoded; it is decoded and parsed back to check its
        // subject, algorithm and signature.
        String p10 = wc.p10GeneratorString_SM2("C=CN,CN=demo", keyPair);

        CertificationRequest request = new CertificationRequest(
                (ASN1Sequence) DerUtil.writeBytesToDERObj(Base64.decode(p10)));
        assertEquals("C=CN,CN=demo", request.getCertificationRequestInfo().getSubject().toString());
        assertEquals("1.2.156.10197.1.501", request.getSignatureAlgorithm().getObjectId().getId());
        // The signature is checked over the re-encoded CertificationRequestInfo, which is the data
        // a P10 signature covers.
        byte[] info = WrapCard.writeDERObj2Bytes(request.getCertificationRequestInfo());
        assertTrue(wc.vefiySM3WithSM2Sign(info, cert, request.getSignature().getBytes()));
    }

    @Test
    public void derEncryptedMessageDecrypts() throws Exception {
        SM2Signer signer = new SM2Signer();
        // The output of encryptReDer must round-trip through decryptUseDerData.
        assertArrayEquals(MESSAGE, signer.decryptUseDerData(D, signer.encryptReDer(XY, MESSAGE)));
        // The openssl ciphertext is rewrapped as a DER SEQUENCE. The x and y INTEGERs are 33 bytes
        // each, with a leading 00 because their first byte is above 0x7f. The OCTET STRINGs are 32
        // and 14 bytes. So the sequence length is 35 + 35 + 34 + 16 = 120 = 0x78.
        assertArrayEquals(MESSAGE, signer.decryptUseDerData(D,
                Hex.decode("3078022100" + C1X + "022100" + C1Y + "0420" + C3 + "040e" + C2)));
    }
}
