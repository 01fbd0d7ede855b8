/*
 * Fixed SM2 key material and a builder of bare X.509 certificates for SM2 public keys, shared by
 * the envelope tests through static imports. D is the private scalar and XY the matching public
 * point. certificate wraps any 64-byte x||y point with a chosen serial number, so a test can make
 * a matching certificate and one that differs only in its serial.
 */
package org.fenvavia;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.encoders.Hex;

/**
 * An SM2 key pair that openssl made, and certificates for SM2 public keys.
 */
public class SM2TestData {
    /**
     * 32 bytes, the private key that opens envelopes made for XY.
     */
    public static final byte[] D = Hex.decode(
            "5d4b44a31502e387720d82b988a9ba1a0928d3f4cb259a08c07a9f9456bbe1e7");
    /**
     * 64 bytes: the x coordinate, then the y coordinate, 32 bytes each, with no point-format
     * prefix.
     */
    public static final byte[] XY = Hex.decode(
            "0d2884153439a270801709dd32806a2bf6cdb42945da2a0fea5eee01912a99de"
            + "384a8220c86c5196d6a62d77a6edce8f1d718f559f9219fd94131cf7a040546e");
    public static final byte[] ID = "1234567812345678".getBytes();

    /**
     * A certificate of publicKey (x||y) issued by C=CN,O=Test,CN=alice. Nothing in the tests
     * checks a certificate's own signature, so it carries an empty one.
     */
    public static X509CertificateStructure certificate(long serial, byte[] publicKey) {
        AlgorithmIdentifier sm3WithSm2 = new AlgorithmIdentifier(
                new DERObjectIdentifier("1.2.156.10197.1.501"));
        X509Name name = new X509Name("C=CN,O=Test,CN=alice");
        // Uncompressed point encoding is a 0x04 prefix byte and then x||y, 65 bytes in all; a
        // publicKey shorter than 64 bytes makes arraycopy throw.
        byte[] point = new byte[65];
        point[0] = 4;
        System.arraycopy(publicKey, 0, point, 1, 64);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new DERInteger(BigInteger.valueOf(serial)));
        tbs.setSignature(sm3WithSm2);
        tbs.setIssuer(name);
        tbs.setSubject(name);
        // Validity runs from the epoch to the moment certificate is called.
        tbs.setStartDate(new Time(new Date(0)));
        tbs.setEndDate(new Time(new Date()));
        tbs.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo(new AlgorithmIdentifier(
                X9ObjectIdentifiers.id_ecPublicKey, new DERObjectIdentifier("1.2.156.10197.1.301")),
                point));
        // The same algorithm identifier goes in the to-be-signed part and in the outer structure,
        // because X.509 requires the two to match.
        return new X509CertificateStructure(new DERSequence(new ASN1Encodable[] {
                tbs.generateTBSCertificate(), sm3WithSm2, new DERBitString(new byte[0]) }));
    }
}
