/*
 * Holds an RC2 key as a private copy of 1 to 128 raw bytes. The length is checked once, at
 * construction, and getEncoded hands out a fresh copy each time, so no caller can change the
 * stored bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import javax.crypto.SecretKey;

/**
 * An RC2 key of 1 to 128 bytes, as the RC2 cipher and the password-based RC2 ciphers use it.
 */
final class RC2SecretKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final byte[] key;

    RC2SecretKey(byte[] key) throws InvalidKeyException {
        if (key == null || key.length < 1 || key.length > 128) {
            throw new InvalidKeyException("RC2 key must be 1 to 128 bytes");
        }
        // The clone keeps later changes to the caller's array out of the key.
        this.key = key.clone();
    }

    public String getAlgorithm() {
        return "RC2";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}
