/*
 * Reads one RecipientInfo by position: version, issuer-and-serial SEQUENCE, key algorithm
 * SEQUENCE, then the encrypted key OCTET STRING. Only the second and the last of these are kept.
 */
package org.fenvavia.jce.fastparser;

/**
 * RecipientInfo ::= SEQUENCE { version INTEGER, issuerAndSerialNumber IssuerAndSerialNumber,
 * keyEncryptionAlgorithm AlgorithmIdentifier, encryptedKey OCTET STRING }
 */
public class RecipientInfo {
    private final Item issuerAndSerialNumber;
    private final byte[] encKey;

    RecipientInfo(byte[] data, Item seq) {
        Item version = DerUtil.readItem(data, seq.offset, DerUtil.INTEGER);
        issuerAndSerialNumber = DerUtil.readItem(data, version.end(), DerUtil.SEQUENCE);
        Item keyAlg = DerUtil.readItem(data, issuerAndSerialNumber.end(), DerUtil.SEQUENCE);
        Item key = DerUtil.readItem(data, keyAlg.end(), DerUtil.OCTET_STRING);
        // Copies the key out, so it stays valid whatever later happens to data.
        encKey = new byte[key.length];
        System.arraycopy(data, key.offset, encKey, 0, encKey.length);
    }

    public Item getIssuerAndSerialNumber() {
        return issuerAndSerialNumber;
    }

    public byte[] getEncKey() {
        return encKey;
    }
}
