package card;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.quatetix.device.local.Card;

/**
 * Stand-in for the crypto card: the work that the JNI library "card" (card.c beside this file)
 * hands on for RSA and the block ciphers, done through the JDK. Every result is a 4-byte
 * little-endian status, 0 on success, then the payload. It keeps no keys: useKeyNo, SM1, SSF33
 * and SM4 answer a nonzero status.
 */
public class CardStandIn {
    private static final int SUCCESS = 0;
    private static final int FAILED = 1;

    /**
     * @return status, then the SHA1withRSA signature; privateKey is PKCS#8 DER
     */
    public static byte[] externalSign(int algId, byte[] data, byte[] privateKey) {
        try {
            Signature signer = rsaSha1(algId);
            signer.initSign(KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
            signer.update(data);
            return result(SUCCESS, signer.sign());
        } catch (GeneralSecurityException e) {
            return result(FAILED);
        }
    }

    /**
     * @return status, then one byte: 0 where the signature matches, 1 where not; publicKey is
     *         X.509 SubjectPublicKeyInfo DER
     */
    public static byte[] externalVerify(int algId, byte[] data, byte[] signature,
            byte[] publicKey) {
        try {
            Signature verifier = rsaSha1(algId);
            verifier.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(publicKey)));
            verifier.update(data);
            boolean valid;
            try {
                valid = verifier.verify(signature);
            } catch (SignatureException e) {
                valid = false;
            }
            return result(SUCCESS, (byte) (valid ? 0 : 1));
        } catch (GeneralSecurityException e) {
            return result(FAILED);
        }
    }

    public static byte[] encrypt(int alg, boolean useKeyNo, byte[] key, byte[] iv, byte[] data) {
        return cipher(Cipher.ENCRYPT_MODE, alg, useKeyNo, key, iv, data);
    }

    public static byte[] decrypt(int alg, boolean useKeyNo, byte[] key, byte[] iv, byte[] data) {
        return cipher(Cipher.DECRYPT_MODE, alg, useKeyNo, key, iv, data);
    }

    private static Signature rsaSha1(int algId) throws GeneralSecurityException {
        if (algId != Card.RSA_SHA1) {
            throw new GeneralSecurityException("algId 0x" + Integer.toHexString(algId));
        }
        return Signature.getInstance("SHA1withRSA");
    }

    /** DES3 and AES in CBC mode with PKCS#5 padding. */
    private static byte[] cipher(int mode, int alg, boolean useKeyNo, byte[] key, byte[] iv,
            byte[] data) {
        String name = alg == Card.DES3 ? "DESede" : alg == Card.AES ? "AES" : null;
        if (name == null || useKeyNo) {
            return result(FAILED);
        }
        try {
            Cipher c = Cipher.getInstance(name + "/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(key, name), new IvParameterSpec(iv));
            return result(SUCCESS, c.doFinal(data));
        } catch (GeneralSecurityException e) {
            return result(FAILED);
        }
    }

    private static byte[] result(int rv, byte... data) {
        return ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(rv)
                .put(data).array();
    }
}
