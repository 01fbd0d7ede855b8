/*
 * Parses a ContentInfo in place. pkcs7Data checks the outer SEQUENCE, the type OID and the [0]
 * wrapper, decodes the OID to text, and builds EnvelopedData only for the two enveloped-data OIDs.
 * Results are read afterwards through the getters.
 */
package org.fenvavia.jce.fastparser;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * ContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY }
 */
public class FastPkcs7 {
    private static final String SM2_ENVELOPED_DATA = "1.2.156.10197.6.1.4.2.3";
    private static final String ENVELOPED_DATA = "1.2.840.113549.1.7.3";

    private String contentType;
    private EnvelopedData envelopedData;

    /**
     * @return false where data is no ContentInfo
     */
    public boolean pkcs7Data(byte[] data) {
        // Cleared first so that no value from the previous call survives.
        contentType = null;
        envelopedData = null;
        try {
            Item info = DerUtil.readItem(data, 0, DerUtil.SEQUENCE);
            Item type = DerUtil.readItem(data, info.offset, DerUtil.OBJECT_IDENTIFIER);
            Item content = DerUtil.readItem(data, type.end(), 0xa0);
            contentType = ((DERObjectIdentifier) DerUtil.writeBytesToDERObj(
                    DerUtil.getItemDataAndTag(data, type))).getId();
            if (SM2_ENVELOPED_DATA.equals(contentType) || ENVELOPED_DATA.equals(contentType)) {
                envelopedData = new EnvelopedData(data,
                        DerUtil.readItem(data, content.offset, DerUtil.SEQUENCE));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * @return null where the content is not enveloped data
     */
    public EnvelopedData getEnvelopedData() {
        return envelopedData;
    }
}
