package org.fenvavia.util;

public class PrintUtil {
    /**
     * Prints the bytes as hex on standard output, 16 bytes a line.
     */
    public static void printWithHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(String.format("%02X", data[i] & 0xff));
            sb.append((i % 16 == 15 || i == data.length - 1) ? "\n" : " ");
        }
        System.out.print(sb);
    }
}
