package com.ibm.crypto.provider;

import javax.crypto.SecretKey;

/**
 * An AES key as the AES key factory makes it: algorithm "AES", format "RAW".
 */
final class AESSecretKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final byte[] key;

    AESSecretKey(byte[] key) {
        this.key = key.clone();
    }

    @Override
    public String getAlgorithm() {
        return "AES";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return key.clone();
    }
}
