package org.fenvavia.util;

public class MathUtil {
    /**
     * Little-endian read of four bytes at offset: 01 02 00 00 gives 513, FF FF FF FF gives -1.
     */
    public static int byte2int(byte[] buffer, int offset) {
        int num = 0;
        for (int i = 0; i < 4; i++) {
            num |= (0xff & buffer[i + offset]) << (i * 8);
        }
        return num;
    }
}
