/*
 * Load-tests RSA-SHA1 signing on the card from many threads at once. main submits one Speed
 * reporter and 50 TestCard workers to a fixed pool of 50 threads, so Speed and 49 workers start
 * and the last worker waits until a pool thread frees up. The workers share the keys, the open
 * Card and the counters held in TestCard's static fields, and Speed reads okCount once a second to
 * print the signing rate. The pool threads are not daemons, so the process keeps running after
 * main returns.
 */
package com.quatetix.device;

import com.quatetix.device.local.Card;

import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.fenvavia.util.PrintUtil;

public class MutilTest {
    static int threads = 50;

    public static void main(String[] args) {
        ExecutorService executorService = Executors.newFixedThreadPool(threads);
        executorService.execute(new Speed());
        for (int i = 0; i < threads; i++) {
            executorService.execute(new TestCard());
        }
    }

    /**
     * Decodes the four-byte little-endian status at the front of a native reply, e.g. 05 00 00 00
     * gives 5.
     */
    public static int byte2int(byte[] buffer, int offset) {
        int num = 0;
        long temp;
        for (int i = 0; i < 4; i++) {
            temp = 0xff & buffer[i + offset];
            temp = temp << (i * 8);
            num += temp;
        }
        return num;
    }

    public static class TestCard implements Runnable {
        /**
         * Cleared by the static initializer when keys or the device are unavailable, which makes
         * every run loop exit at once.
         */
        public static boolean running = true;
        /**
         * Atomic because all workers increment it at the same time while Speed reads it.
         */
        public static AtomicInteger okCount = new AtomicInteger();
        public static AtomicInteger exCount = new AtomicInteger();
        public static int failCount = 0;
        static Card card = null;
        static byte[] hash = "12345678123456781234".getBytes();
        static byte[] buffer = null;
        static int algId = Card.RSA_SHA1;
        static int rv = -1;
        static byte[] privateKey = null;
        static byte[] publicKey = null;
        static {
            // Runs once, on first use of TestCard, before any worker loops; it loads both 1024-bit
            // key files and opens the shared device.
            int keysize = 1024;
            try {
                FileInputStream fis = new FileInputStream("private_" + keysize + ".dat");
                privateKey = new byte[fis.available()];
                fis.read(privateKey);
                fis.close();

                System.out.println("private key");
                PrintUtil.printWithHex(privateKey);
                fis = new FileInputStream("public_" + keysize + ".dat");
                publicKey = new byte[fis.available()];
                fis.read(publicKey);
                fis.close();

                System.out.println("public key");
                PrintUtil.printWithHex(publicKey);
            } catch (Exception e) {
                e.printStackTrace();
                // Without the keys every sign fails, so the tasks end at once.
                running = false;
            }

            int rv = -1;
            
            // 功能使用之前，必须打开设备
            card = Card.getInstance();
            if (card == null) {
                // getInstance has reported that the device did not open; the tasks end at once.
                running = false;
            } else {
                rv = card.openDevice();
                // An open failure is only printed and running stays true, so workers still call
                // externalSign and report its status.
                if (rv != 0) {
                    System.err.println("open device failed, rv[" + "0x" + Integer.toHexString(rv)
                            + "]");
                }
            }
        }

        public void run() {
            while (running) {
                try {
                    // hash is 20 bytes long, the size of a SHA-1 digest, and every thread signs
                    // the same data with the same key.
                    byte[] buffer = card.externalSign(algId, hash, privateKey);
                    int rv = byte2int(buffer, 0);
                    if (rv != 0) {
                        System.err.println("external sign failed, rv[" + "0x"
                                + Integer.toHexString(rv) + "]");
                        // A nonzero status ends only this worker; the others keep signing.
                        return;
                    } else {
                        okCount.incrementAndGet();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions are counted and the loop continues, so a failing call is retried
                    // right away.
                    exCount.incrementAndGet();
                }
            }
        }
    }
}
