/*
 * Reads the EnvelopedData sequence by offsets. The version integer is skipped, each SEQUENCE in
 * the recipient SET becomes a RecipientInfo, and the SEQUENCE right after the set becomes the
 * EncryptedContentInfo.
 */
package org.fenvavia.jce.fastparser;

import java.util.ArrayList;

/**
 * EnvelopedData ::= SEQUENCE { version INTEGER, recipientInfos SET OF RecipientInfo,
 * encryptedContentInfo EncryptedContentInfo }
 */
public class EnvelopedData {
    private final ArrayList<RecipientInfo> recipientInfos = new ArrayList<RecipientInfo>();
    private final EncryptedContentInfo encryptedContentInfo;

    EnvelopedData(byte[] data, Item seq) {
        Item version = DerUtil.readItem(data, seq.offset, DerUtil.INTEGER);
        Item set = DerUtil.readItem(data, version.end(), DerUtil.SET);
        int end = set.end();
        // The loop steps from item to item by each end(); a malformed length makes readItem throw
        // instead of letting the loop run on.
        for (int pos = set.offset; pos < end;) {
            Item ri = DerUtil.readItem(data, pos, DerUtil.SEQUENCE);
            recipientInfos.add(new RecipientInfo(data, ri));
            pos = ri.end();
        }
        encryptedContentInfo = new EncryptedContentInfo(data,
                DerUtil.readItem(data, end, DerUtil.SEQUENCE));
    }

    public ArrayList<RecipientInfo> getVRecipientInfo() {
        return recipientInfos;
    }

    public EncryptedContentInfo getEncryptedContentInfoObject() {
        return encryptedContentInfo;
    }
}
