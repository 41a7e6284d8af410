/*
 * Converts between DES key specifications and DESKey objects for the JCE secret-key factory
 * service. engineGenerateSecret builds a DESKey from a DESKeySpec, and engineGetKeySpec goes the
 * other way after checking the key's algorithm and format. engineTranslateKey chains the two to
 * turn another provider's key into a DESKey. All messages, and the names the checks compare
 * against, come from the static strings table, which the static initializer fills before any
 * instance exists.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;

public final class DESKeyFactory extends SecretKeyFactorySpi {
    /**
     * Message and name table read by index in the methods below; the static initializer fills it
     * once with 9 entries, indices 0 to 8.
     */
    private static final String strings[];

    /**
     * Construction ends in SecurityException whenever IBMJCE.isClassVerified returns false for
     * this class, so no factory exists without passing that check.
     */
    public DESKeyFactory() {
        if (!IBMJCE.isClassVerified(getClass())) {
            throw new SecurityException(strings[5]);
        }
    }

    protected SecretKey engineGenerateSecret(KeySpec keySpec)
            throws InvalidKeySpecException {
        // Only a DESKeySpec is accepted, and null or any other spec type falls through to
        // InvalidKeySpecException. If the DESKey constructor rejects the bytes, that exception is
        // swallowed and null is returned instead.
        if (keySpec != null && keySpec instanceof DESKeySpec) {
            try {
                return new DESKey(((DESKeySpec) keySpec).getKey());
            } catch (InvalidKeyException e) {
            }
            return null;
        }
        throw new InvalidKeySpecException(strings[0]);
    }

    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
            throws InvalidKeySpecException {
        try {
            // The key must report the expected algorithm and encoding format, compared
            // case-insensitively, before its raw bytes are used.
            if (key == null || !(key instanceof SecretKey)
                    || !key.getAlgorithm().equalsIgnoreCase(strings[4])
                    || !key.getFormat().equalsIgnoreCase(strings[1]))
                throw new InvalidKeySpecException(strings[3]);
            // The accepted spec type is resolved by name at run time. The requested class passes
            // if it is that class or a supertype of it, and the spec is then rebuilt from
            // key.getEncoded().
            Class specClass = Class.forName(strings[7]);
            if (keySpec != null && specClass.isAssignableFrom(keySpec))
                return new DESKeySpec(key.getEncoded());
            throw new InvalidKeySpecException(strings[0]);
        } catch (InvalidKeyException ike) {
            // InvalidKeyException from the DESKeySpec constructor, raised when the encoding has
            // fewer than 8 bytes, is reported as InvalidKeySpecException.
            throw new InvalidKeySpecException(strings[6]);
        } catch (ClassNotFoundException cnfe) {
            throw new InvalidKeySpecException(strings[8] + cnfe.getMessage());
        }
    }

    protected SecretKey engineTranslateKey(SecretKey key)
            throws InvalidKeyException {
        try {
            // These are the same algorithm and format checks as in engineGetKeySpec, but failures
            // surface as InvalidKeyException, as this method's signature requires.
            if (key == null || !key.getAlgorithm().equalsIgnoreCase(strings[4])
                    || !key.getFormat().equalsIgnoreCase(strings[1])) {
                throw new InvalidKeyException(strings[3]);
            }
            // A key that is already a DESKey is returned as the same object, not copied.
            if (key instanceof DESKey) {
                return key;
            }
            // Other keys take a round trip: engineGetKeySpec extracts a DESKeySpec and
            // engineGenerateSecret turns it into a new DESKey. DESKeySpec.class must pass the
            // by-name check in engineGetKeySpec, and any spec failure is rethrown as
            // InvalidKeyException.
            return engineGenerateSecret((DESKeySpec) engineGetKeySpec(key,
                    DESKeySpec.class));
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(strings[2]);
        }
    }

    // Decodes the XOR-masked string table
    static {
        // Each pass XORs the current encoded string with a repeating 5-byte key, so character k
        // uses the key byte at k % 5. It interns the result and stores it at index, and state
        // moves from -1 through 7 to fill slots 0 to 8 in order. Only the last state publishes the
        // table to strings and leaves the loop, so strings stays unset until every slot is filled.
        String table[] = new String[9];
        int index = 0;
        String s = "";
        int state = -1;
        while (true) {
            char chars[] = s.toCharArray();
            int length = chars.length;
            for (int k = 0; length > k; k++)
                switch (k % 5) {
                case 0: // '\0'
                    chars[k] ^= 0x42;
                    break;

                case 1: // '\001'
                    chars[k] ^= 0x11;
                    break;

                case 2: // '\002'
                    chars[k] ^= 0x70;
                    break;

                case 3: // '\003'
                    chars[k] ^= 0x79;
                    break;

                default:
                    chars[k] ^= 2;
                    break;
                }
            String decoded = (new String(chars)).intern();
            switch (state) {
            default:
                table[index] = decoded;
                index = 1;
                s = "";
                state = 0;
                continue;

            case 0:
                table[index] = decoded;
                index = 2;
                s = "";
                state = 1;
                continue;

            case 1:
                table[index] = decoded;
                index = 3;
                s = "";
                state = 2;
                continue;

            case 2:
                table[index] = decoded;
                index = 4;
                s = "";
                state = 3;
                continue;

            case 3:
                table[index] = decoded;
                index = 5;
                s = "";
                state = 4;
                continue;

            case 4:
                table[index] = decoded;
                index = 6;
                s = "";
                state = 5;
                continue;

            case 5:
                table[index] = decoded;
                index = 7;
                s = "";
                state = 6;
                continue;

            case 6:
                table[index] = decoded;
                index = 8;
                s = "";
                state = 7;
                continue;

            case 7:
                table[index] = decoded;
                strings = table;
                break;
            }
            break;
        }
    }
}
