/*
 * Checks SM3 digests against fixed hex vectors, all through one digest instance, so each doFinal
 * must leave the digest reset for the next message.
 */
package org.fenvavia.crypto.digests.sm3;

import static org.junit.Assert.assertEquals;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class SM3DigestTest {
    private final SM3Digest digest = new SM3Digest();

    private String sm3(String message) {
        byte[] in = message.getBytes();
        digest.update(in, 0, in.length);
        byte[] out = new byte[32];
        assertEquals(32, digest.doFinal(out, 0));
        return new String(Hex.encode(out));
    }

    /** The standard's two examples, and 60 bytes whose padding takes a second block. */
    @Test
    public void standardVectorsOnOneReusedDigest() {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                sm3("abc"));
        assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732",
                sm3("abcd".repeat(16)));
        // 60 bytes plus the 0x80 byte and the 8-byte length make 69, more than one 64-byte block,
        // so the padding spills into a second block.
        assertEquals("77008622f6a713b2f6728ba8234012e8d4c99c9d63fd4ac954a2ce6a3afe4bc6",
                sm3("a".repeat(60)));
    }
}
