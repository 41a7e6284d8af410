/*
 * Holds AES key bytes: the constructor rejects null or wrongly sized arrays through
 * AesCrypt.isValidKeySize and keeps a clone, and getKey returns a fresh clone each time.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * The bytes of an AES key: 16, 24 or 32 of them.
 */
public class AESKeySpec implements KeySpec {

    private final byte[] key;

    public AESKeySpec(byte[] key) throws InvalidKeyException {
        if (key == null || !AesCrypt.isValidKeySize(key.length)) {
            throw new InvalidKeyException("An AES key has 16, 24 or 32 bytes");
        }
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }
}
