package org.fenvavia.jce.interfaces;

/**
 * RSA device. Every result starts with a 4-byte little-endian status, 0 on success, followed by
 * the payload.
 */
public interface RSAInterface {
    byte[] externalSign(int algId, byte[] data, byte[] privateKey);

    byte[] externalVerify(int algId, byte[] data, byte[] signData, byte[] publicKey);
}
