/*
 * Hashes a byte stream into a 32-byte digest. update buffers input into the 64-byte block and
 * compresses each full block into the eight-word chaining state v. doFinal pads the tail, writes v
 * out big-endian and resets. One instance holds running state, so calls for different messages
 * must not interleave; after doFinal the object is ready for a new message.
 */
package org.fenvavia.crypto.digests.sm3;

/**
 * SM3 密码杂凑算法 (GB/T 32905)，摘要长度 32 字节。
 */
public class SM3Digest {
    private static final int[] IV = { 0x7380166f, 0x4914b2b9, 0x172442d7, 0xda8a0600,
            0xa96f30bc, 0x163138aa, 0xe38dee4d, 0xb0fb0e4e };

    /**
     * Chaining state: reset copies IV into it, and each processBlock XORs the round output back
     * in.
     */
    private final int[] v = new int[8];
    /**
     * Holds 68 expanded words because round j reads both w[j] and w[j + 4], up to j = 63.
     */
    private final int[] w = new int[68];
    private final byte[] block = new byte[64];
    /**
     * Counts the bytes buffered in block, which stays between 0 and 63 between calls because
     * update resets it on reaching 64.
     */
    private int blockOff;
    private long byteCount;

    public SM3Digest() {
        reset();
    }

    private void reset() {
        System.arraycopy(IV, 0, v, 0, 8);
        blockOff = 0;
        byteCount = 0;
    }

    public void update(byte[] in, int inOff, int len) {
        for (int i = 0; i < len; i++) {
            block[blockOff++] = in[inOff + i];
            if (blockOff == 64) {
                processBlock();
                blockOff = 0;
            }
        }
        byteCount += len;
    }

    /**
     * 填充后输出摘要，并复位
     *
     * @return 摘要长度 32
     */
    public int doFinal(byte[] out, int outOff) {
        // Taken before the padding goes through update, because that call adds the padding's own
        // length to byteCount.
        long bitLength = byteCount * 8;
        // 填充：1 个 0x80，补 0 至 56 mod 64，再加 64 位大端的消息比特长度
        int padLen = (blockOff < 56 ? 56 : 120) - blockOff;
        // With 3 buffered bytes, padLen is 53, so 3 + 53 + 8 = 64 fills one block; with 60
        // buffered bytes, padLen is 60, and 60 + 60 + 8 = 128 fills two blocks.
        byte[] pad = new byte[padLen + 8];
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            pad[padLen + i] = (byte) (bitLength >>> (56 - 8 * i));
        }
        update(pad, 0, pad.length);
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 4; j++) {
                out[outOff + 4 * i + j] = (byte) (v[i] >>> (24 - 8 * j));
            }
        }
        // Clears the state so the same object can hash the next message.
        reset();
        return 32;
    }

    private void processBlock() {
        // 消息扩展
        for (int j = 0; j < 16; j++) {
            w[j] = ((block[4 * j] & 0xff) << 24) | ((block[4 * j + 1] & 0xff) << 16)
                    | ((block[4 * j + 2] & 0xff) << 8) | (block[4 * j + 3] & 0xff);
        }
        for (int j = 16; j < 68; j++) {
            w[j] = p1(w[j - 16] ^ w[j - 9] ^ Integer.rotateLeft(w[j - 3], 15))
                    ^ Integer.rotateLeft(w[j - 13], 7) ^ w[j - 6];
        }
        // 压缩函数
        int a = v[0], b = v[1], c = v[2], d = v[3], e = v[4], f = v[5], g = v[6], h = v[7];
        for (int j = 0; j < 64; j++) {
            int t = j < 16 ? 0x79cc4519 : 0x7a879d8a;
            int a12 = Integer.rotateLeft(a, 12);
            int ss1 = Integer.rotateLeft(a12 + e + Integer.rotateLeft(t, j % 32), 7);
            int ss2 = ss1 ^ a12;
            int ff = j < 16 ? a ^ b ^ c : (a & b) | (a & c) | (b & c);
            int gg = j < 16 ? e ^ f ^ g : (e & f) | (~e & g);
            int tt1 = ff + d + ss2 + (w[j] ^ w[j + 4]);
            int tt2 = gg + h + ss1 + w[j];
            d = c;
            c = Integer.rotateLeft(b, 9);
            b = a;
            a = tt1;
            h = g;
            g = Integer.rotateLeft(f, 19);
            f = e;
            e = tt2 ^ Integer.rotateLeft(tt2, 9) ^ Integer.rotateLeft(tt2, 17);
        }
        v[0] ^= a; v[1] ^= b; v[2] ^= c; v[3] ^= d;
        v[4] ^= e; v[5] ^= f; v[6] ^= g; v[7] ^= h;
    }

    private static int p1(int x) {
        return x ^ Integer.rotateLeft(x, 15) ^ Integer.rotateLeft(x, 23);
    }
}
