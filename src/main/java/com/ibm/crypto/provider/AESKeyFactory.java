/*
 * Converts between AES key specs and AESSecretKey objects for a SecretKeyFactory.
 * engineGenerateSecret accepts AESKeySpec or SecretKeySpec and builds an AESSecretKey from the raw
 * key bytes. engineGetKeySpec checks the key's algorithm and format against table entries and
 * returns an AESKeySpec of the encoded bytes. engineTranslateKey returns AESSecretKey instances
 * unchanged and otherwise passes the key through the other two methods in turn. The constructor
 * refuses to run unless IBMJCE has verified the class.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class AESKeyFactory extends SecretKeyFactorySpi {

    public AESKeyFactory() {
        if (!IBMJCE.isClassVerified(this.getClass()))
            throw new SecurityException(strings[0]);
    }

    /**
     * Null specs and spec types other than AESKeySpec or SecretKeySpec are rejected before any key
     * bytes are read.
     */
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
            throws InvalidKeySpecException {
        AESSecretKey secretKey = null;
        if ((keySpec == null)
                || !((keySpec instanceof AESKeySpec) || (keySpec instanceof SecretKeySpec)))
            throw new InvalidKeySpecException(strings[6]);

        AESKeySpec aesKeySpec;

        try {
            if (keySpec instanceof SecretKeySpec) {
                // A SecretKeySpec is re-wrapped in an AESKeySpec so both input types go through
                // the same key checks.
                aesKeySpec = new AESKeySpec(((SecretKeySpec) keySpec).getEncoded());
                secretKey = new AESSecretKey(aesKeySpec.getKey());
            } else {
                aesKeySpec = (AESKeySpec) keySpec;
                secretKey = new AESSecretKey(aesKeySpec.getKey());
            }
        } catch (InvalidKeyException ike) {
            // Key-validation failures come back as InvalidKeySpecException with the original
            // message appended.
            throw new InvalidKeySpecException(strings[5] + ike.getMessage());
        }

        return secretKey;
    }

    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
            throws InvalidKeySpecException {
        try {
            // Accepts only keys whose algorithm and format names match table entries, ignoring
            // case; anything else, including null, is rejected first.
            if (key == null || !(key instanceof SecretKey)
                    || !key.getAlgorithm().equalsIgnoreCase(strings[3])
                    || !key.getFormat().equalsIgnoreCase(strings[2]))
                throw new InvalidKeySpecException(strings[4]);
            // The requested class must be the class loaded by this name or a subtype of it, as
            // isAssignableFrom is called on the loaded class.
            Class thisKeySpec = Class.forName(strings[7]);
            if (keySpec == null || !thisKeySpec.isAssignableFrom(keySpec))
                throw new InvalidKeySpecException(strings[6]);
            // A new spec is built from the key's encoded bytes; rejection of those bytes is
            // reported as InvalidKeySpecException.
            return (new AESKeySpec(key.getEncoded()));
        } catch (InvalidKeyException ike) {
            throw new InvalidKeySpecException(strings[8]);
        } catch (ClassNotFoundException cnfe) {
            throw new InvalidKeySpecException(strings[9] + cnfe.getMessage());
        }
    }

    protected SecretKey engineTranslateKey(SecretKey key)
            throws InvalidKeyException {
        try {
            if (key == null || !key.getAlgorithm().equalsIgnoreCase(strings[3])
                    || !key.getFormat().equalsIgnoreCase(strings[2]))
                throw new InvalidKeyException(strings[4]);
            // Already the provider's own key type, so the same object is returned.
            if (key instanceof AESSecretKey)
                return key;
            // Other keys are converted by extracting an AESKeySpec and generating a new
            // AESSecretKey from it; any spec failure becomes InvalidKeyException.
            return engineGenerateSecret((AESKeySpec) engineGetKeySpec(key,
                    AESKeySpec.class));
        } catch (InvalidKeySpecException ikse) {
            throw new InvalidKeyException(strings[1]);
        }
    }

    private static final String[] strings;

    // Decodes the XOR-masked message table.
    static {
        // Ten slots filled in the same order as in the cipher class, each pass using a different
        // five-value mask cycle; case 8 fills slot 9 and ends the loop.
        String table[] = new String[10];
        int i = -1, j = 0;
        String s = "";
        decode:
        while (true) {
            char[] chars = s.toCharArray();
            int m = chars.length;
            for (int l = 0; m > l; l++) {
                int mask;
                switch (l % 5) {
                    case 0:
                        mask = 50;
                        break;
                    case 1:
                        mask = 109;
                        break;
                    case 2:
                        mask = 75;
                        break;
                    case 3:
                        mask = 114;
                        break;
                    default:
                        mask = 5;
                        break;
                }
                chars[l] = (char) (chars[l] ^ mask);
            }
            s = new String(chars).intern();
            switch (i) {
                case 0:
                    table[j] = s;
                    j = 2;
                    s = "";
                    break;
                case 1:
                    table[j] = s;
                    j = 3;
                    s = "";
                    break;
                case 2:
                    table[j] = s;
                    j = 4;
                    s = "";
                    break;
                case 3:
                    table[j] = s;
                    j = 5;
                    s = "";
                    break;
                case 4:
                    table[j] = s;
                    j = 6;
                    s = "";
                    break;
                case 5:
                    table[j] = s;
                    j = 7;
                    s = "";
                    break;
                case 6:
                    table[j] = s;
                    j = 8;
                    s = "";
                    break;
                case 7:
                    table[j] = s;
                    j = 9;
                    s = "";
                    break;
                case 8:
                    table[j] = s;
                    break decode;
                default:
                    table[j] = s;
                    j = 1;
                    s = "";
                    break;
            }
            i++;
        }
        strings = table;
    }
}
