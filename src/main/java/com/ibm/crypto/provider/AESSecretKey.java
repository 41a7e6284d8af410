/*
 * Wraps AES key bytes as a SecretKey; the constructor and every getEncoded call clone the array,
 * so neither the caller nor a reader can change the stored key.
 */
package com.ibm.crypto.provider;

import javax.crypto.SecretKey;

/**
 * An AES key as the AES key factory makes it. Its algorithm and format names are the entries
 * of AesCrypt's table that AesCrypt checks a key's names against.
 */
final class AESSecretKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final byte[] key;

    AESSecretKey(byte[] key) {
        this.key = key.clone();
    }

    @Override
    public String getAlgorithm() {
        return AesCrypt.strings[2];
    }

    @Override
    public String getFormat() {
        return AesCrypt.strings[3];
    }

    @Override
    public byte[] getEncoded() {
        return key.clone();
    }
}
