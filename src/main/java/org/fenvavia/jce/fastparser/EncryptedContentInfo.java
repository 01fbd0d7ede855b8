package org.fenvavia.jce.fastparser;

/**
 * EncryptedContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER,
 * contentEncryptionAlgorithm AlgorithmIdentifier, encryptedContent [0] IMPLICIT OCTET STRING
 * OPTIONAL }
 */
public class EncryptedContentInfo {
    private Item ivParameter;
    private Item encryptedContent;

    EncryptedContentInfo(byte[] data, Item seq) {
        Item type = DerUtil.readItem(data, seq.offset, DerUtil.OBJECT_IDENTIFIER);
        Item alg = DerUtil.readItem(data, type.end(), DerUtil.SEQUENCE);
        Item algOid = DerUtil.readItem(data, alg.offset, DerUtil.OBJECT_IDENTIFIER);
        if (algOid.end() < alg.end()) {
            ivParameter = DerUtil.readItem(data, algOid.end(), DerUtil.ANY);
        }
        if (alg.end() < seq.end()) {
            encryptedContent = DerUtil.readItem(data, alg.end(), 0x80);
        }
    }

    /**
     * @return the algorithm's parameters, or null where it has none
     */
    public Item getIvParameter() {
        return ivParameter;
    }

    /**
     * @return the [0] encrypted content, or null where it is absent
     */
    public Item getEncryptedContent() {
        return encryptedContent;
    }
}
