/*
 * Runs the card examples' main methods as tests. RSA key files are written first, CardTest's
 * printed output is captured and checked, and its signature is verified independently. The
 * MutilTest signing loop is then run on a thread until it counts a success.
 */
package com.quatetix.device;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The card examples, run on the card's stand-in (stubs/card) with their key files in the working
 * directory.
 */
public class CardExamplesTest {
    private static KeyPair rsa;

    @BeforeClass
    public static void writeKeyFiles() throws Exception {
        // CardTest works with key files in the working directory, so these files must exist before
        // any test runs.
        rsa = newKeyPair();
        Files.write(Paths.get("private_1024.dat"), rsa.getPrivate().getEncoded());
        Files.write(Paths.get("public_1024.dat"), rsa.getPublic().getEncoded());
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        return kpg.generateKeyPair();
    }

    private static String runCardTest() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so output stays intact even
        // when main fails.
        System.setOut(new PrintStream(buffer, true));
        try {
            CardTest.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void cardTestSignsAndVerifiesWithTheKeyFiles() throws Exception {
        String output = runCardTest();
        assertTrue(output, output.contains("external sign successful"));
        assertTrue(output, output.contains("verfiy successful"));
        assertTrue(output, output.contains("close device successful"));
        // The hex between the "sign value" and "public key" labels is the signature; whitespace is
        // stripped before decoding.
        String hex = output.substring(output.indexOf("sign value") + 10, output.indexOf("public key"));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(rsa.getPublic());
        verifier.update("1234".getBytes());
        assertTrue(verifier.verify(Hex.decode(hex.replaceAll("\\s", ""))));

        // Writing a fresh, unrelated public key makes verification fail; the finally block
        // restores the real key for the other tests.
        Files.write(Paths.get("public_1024.dat"), newKeyPair().getPublic().getEncoded());
        try {
            output = runCardTest();
        } finally {
            Files.write(Paths.get("public_1024.dat"), rsa.getPublic().getEncoded());
        }
        assertTrue(output, output.contains("verfiy failed"));
    }

    @Test
    public void mutilTestSigningLoopCountsSignatures() throws Exception {
        Thread loop = new Thread(new MutilTest.TestCard());
        loop.start();
        // Polls at most 100 times, every 100 ms, for about ten seconds in all, and stops early at
        // the first success.
        for (int i = 0; i < 100 && MutilTest.TestCard.okCount.get() == 0; i++) {
            Thread.sleep(100);
        }
        MutilTest.TestCard.running = false;
        loop.join();
        assertTrue(MutilTest.TestCard.okCount.get() > 0);
    }
}
