package org.fenvavia.jce.fastparser;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;

/**
 * Reads DER values by offsets into the array that holds them.
 */
public class DerUtil {
    static final int INTEGER = 0x02;
    static final int OCTET_STRING = 0x04;
    static final int OBJECT_IDENTIFIER = 0x06;
    static final int SEQUENCE = 0x30;
    static final int SET = 0x31;
    static final int ANY = -1;

    /**
     * The value whose tag is at pos.
     *
     * @param tag the tag it must have, or ANY
     * @throws IllegalArgumentException where the tag differs or the value overruns the array
     */
    static Item readItem(byte[] data, int pos, int tag) {
        if (tag != ANY && (data[pos] & 0xff) != tag) {
            throw new IllegalArgumentException("tag 0x" + Integer.toHexString(data[pos] & 0xff)
                    + " at " + pos + ", expected 0x" + Integer.toHexString(tag));
        }
        int length = data[pos + 1] & 0xff;
        int offset = pos + 2;
        if (length > 0x80 && length <= 0x84) {
            int count = length & 0x7f;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[offset++] & 0xff);
            }
        } else if (length >= 0x80) {
            throw new IllegalArgumentException("unsupported length at " + pos);
        }
        if (length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException("length overruns the data at " + pos);
        }
        return new Item(offset, length);
    }

    /**
     * The whole encoding of the item, tag and length bytes included; empty where item is null.
     */
    public static byte[] getItemDataAndTag(byte[] data, Item item) {
        if (item == null) {
            return new byte[0];
        }
        // DER writes the shortest length: one byte below 0x80, else 0x8n and n bytes.
        int header = 2;
        for (int len = item.length; item.length >= 0x80 && len > 0; len >>>= 8) {
            header++;
        }
        byte[] out = new byte[header + item.length];
        System.arraycopy(data, item.offset - header, out, 0, out.length);
        return out;
    }

    public static DERObject writeBytesToDERObj(byte[] data) throws IOException {
        ASN1InputStream in = new ASN1InputStream(data);
        DERObject obj = in.readObject();
        in.close();
        return obj;
    }
}
