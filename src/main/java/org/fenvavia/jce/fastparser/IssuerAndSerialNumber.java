/*
 * Holds an IssuerAndSerialNumber in two forms: the issuer Name as an offset Item into the array,
 * and the whole value as decoded by Bouncy Castle.
 */
package org.fenvavia.jce.fastparser;

import java.io.IOException;

/**
 * IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber INTEGER }
 */
public class IssuerAndSerialNumber {
    private final Item issuer;
    private final org.bouncycastle.asn1.cms.IssuerAndSerialNumber serialNumber;

    public IssuerAndSerialNumber(byte[] data, Item item) throws IOException {
        issuer = DerUtil.readItem(data, item.offset, DerUtil.SEQUENCE);
        // getItemDataAndTag also supplies the tag and length bytes, which the decoder needs in
        // order to see a complete SEQUENCE.
        serialNumber = org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(
                DerUtil.writeBytesToDERObj(DerUtil.getItemDataAndTag(data, item)));
    }

    public Item getIssuer() {
        return issuer;
    }

    /**
     * @return the decoded value, whose getSerialNumber() is the INTEGER
     */
    public org.bouncycastle.asn1.cms.IssuerAndSerialNumber getSerialNumber() {
        return serialNumber;
    }
}
