package org.fenvavia.jce.valuebean;

/**
 * SM2 key pair: private key d (32 bytes) and public key x||y (64 bytes).
 */
public class DeviceKeyPair {
    private byte[] privateKey;
    private byte[] publicKey;

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }
}
