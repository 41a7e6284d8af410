/*
 * Keeps the spec's password, salt and iteration count, and derives the key once in the
 * constructor. It does this by handing those values, the key length and the PRF name to
 * PKCS5DerivedKey. The accessors then return copies, so the stored values stay fixed.
 */
package com.ibm.crypto.provider;

import java.security.spec.InvalidKeySpecException;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * A key derived by PBKDF2 (PKCS #5 v2) from the password, salt, iteration count and key length
 * of a PBEKeySpec, with the named HMAC as its pseudo-random function. PKCS5DerivedKey does the
 * derivation.
 */
final class PBKDF2KeyImpl implements PBEKey {

    private static final long serialVersionUID = 1L;

    private final char[] password;
    private final byte[] salt;
    private final int iterationCount;
    private final byte[] key;
    private final String prf;

    PBKDF2KeyImpl(PBEKeySpec spec, String prf) throws InvalidKeySpecException {
        this.password = spec.getPassword();
        this.salt = spec.getSalt();
        this.iterationCount = spec.getIterationCount();
        this.prf = prf;
        try {
            this.key = new PKCS5DerivedKey(new PKCS5DerivedKeySpec(password, salt,
                iterationCount, spec.getKeyLength(), prf)).getEncoded();
        } catch (IllegalArgumentException e) {
            // Bad derivation arguments come out as the checked InvalidKeySpecException that key
            // factories throw, with the original exception kept as the cause.
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    public String getAlgorithm() {
        // For example, the PRF name "HmacSHA1" gives "PBKDF2WithHmacSHA1".
        return "PBKDF2With" + prf;
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }

    public char[] getPassword() {
        // Returns copies, so a caller cannot change the stored password or salt.
        return password.clone();
    }

    public byte[] getSalt() {
        return salt.clone();
    }

    public int getIterationCount() {
        return iterationCount;
    }
}
