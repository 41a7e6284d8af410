/*
 * Turns a PBEKeySpec password into key bytes, one byte per character, or takes the bytes of a
 * SecretKeySpec as they are. getEncoded then hands out copies of those bytes.
 */
package com.ibm.crypto.provider;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A password-based encryption key: the password's characters as ASCII bytes.
 */
final class PBEKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final byte[] key;

    private final String algorithm;

    PBEKey(KeySpec spec, String algorithm) throws InvalidKeySpecException {
        if (spec instanceof PBEKeySpec) {
            char[] password = ((PBEKeySpec) spec).getPassword();
            key = new byte[password.length];
            for (int i = 0; i < password.length; i++) {
                // Only characters from space to tilde are accepted; a tab, any other control
                // character or any non-ASCII character stops construction.
                if (password[i] < ' ' || password[i] > '~') {
                    throw new InvalidKeySpecException("Password is not ASCII");
                }
                key[i] = (byte) password[i];
            }
            // Overwrites the character array that getPassword returned, once all its characters
            // are converted.
            Arrays.fill(password, ' ');
        } else if (spec instanceof SecretKeySpec) {
            key = ((SecretKeySpec) spec).getEncoded();
        } else {
            throw new InvalidKeySpecException("Unsupported key spec");
        }
        this.algorithm = algorithm;
    }

    public byte[] getEncoded() {
        // Returns a new copy each time, so a caller cannot alter the key.
        return key.clone();
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return "RAW";
    }
}
