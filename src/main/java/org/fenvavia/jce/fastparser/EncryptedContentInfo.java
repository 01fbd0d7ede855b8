package org.fenvavia.jce.fastparser;

/**
 * EncryptedContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER,
 * contentEncryptionAlgorithm AlgorithmIdentifier, encryptedContent [0] IMPLICIT OCTET STRING
 * OPTIONAL }
 */
public class EncryptedContentInfo {
    private final Item contentEncryptionAlgorithm;
    private Item ivParameter;
    private Item encryptedContent;

    EncryptedContentInfo(byte[] data, Item seq) {
        Item type = DerUtil.readItem(data, seq.offset, DerUtil.OBJECT_IDENTIFIER);
        Item alg = DerUtil.readItem(data, type.offset + type.length, DerUtil.SEQUENCE);
        contentEncryptionAlgorithm = alg;
        Item algOid = DerUtil.readItem(data, alg.offset, DerUtil.OBJECT_IDENTIFIER);
        if (algOid.offset + algOid.length < alg.offset + alg.length) {
            ivParameter = DerUtil.readItem(data, algOid.offset + algOid.length, DerUtil.ANY);
        }
        if (alg.offset + alg.length < seq.offset + seq.length) {
            encryptedContent = DerUtil.readItem(data, alg.offset + alg.length, 0x80);
        }
    }

    public Item getContentEncryptionAlgorithm() {
        return contentEncryptionAlgorithm;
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
