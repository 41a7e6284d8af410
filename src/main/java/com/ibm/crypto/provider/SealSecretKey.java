/*
 * Keeps a private 20-byte copy of the key and returns a new clone on each getEncoded call. The
 * algorithm name comes from Seal's table rather than from a literal here.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * A SEAL secret key: the 20 bytes (160 bits) that Seal reads as its five key words. Its
 * algorithm name is the entry of Seal's table that Seal checks a key's algorithm against.
 */
final class SealSecretKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final byte[] key;

    /**
     * Makes a SEAL key from the first 20 bytes of {@code key}.
     *
     * @exception InvalidKeyException if {@code key} is null or shorter than 20 bytes
     */
    SealSecretKey(byte[] key) throws InvalidKeyException {
        if (key == null || key.length < 20)
            throw new InvalidKeyException("A SEAL key needs 20 bytes");
        // Bytes after the twentieth are dropped, so a 32-byte input gives a key made of its first
        // 20 bytes. An input of exactly 20 bytes is copied whole.
        this.key = java.util.Arrays.copyOf(key, 20);
    }

    public String getAlgorithm() {
        return Seal.strings[5];
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}
