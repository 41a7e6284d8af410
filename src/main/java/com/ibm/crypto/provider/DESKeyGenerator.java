/*
 * Generates random single-DES keys that have odd parity and are not in the weak-key set, and
 * supplies the setOddParity helper that DESedeKey also uses. Initialization only records a
 * SecureRandom: parameter specs are always rejected and 56 is the only key size allowed. When no
 * random source was supplied, engineGenerateKey creates one on first use and keeps it for later
 * calls.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

public final class DESKeyGenerator extends KeyGeneratorSpi {
    /**
     * Source of key bytes. It is null until an init call or the first engineGenerateKey, and
     * engineInit(null) sets it back to null.
     */
    private SecureRandom random;
    private static final String strings[];

    public DESKeyGenerator() {
        random = null;
        // This is the same verification gate as in DESKeyFactory: if IBMJCE.isClassVerified
        // returns false, a SecurityException ends construction.
        if (!IBMJCE.isClassVerified(getClass())) {
            throw new SecurityException(strings[3]);
        } else {
            return;
        }
    }

    protected void engineInit(SecureRandom random) {
        this.random = random;
    }

    protected void engineInit(AlgorithmParameterSpec spec,
            SecureRandom random)
            throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(strings[0]);
    }

    protected void engineInit(int keysize, SecureRandom random) {
        // The key size counts the 56 effective DES bits of an 8-byte key, so any other value, such
        // as 64, is refused.
        if (keysize != 56) {
            throw new InvalidParameterException(strings[1]);
        } else {
            engineInit(random);
            return;
        }
    }

    protected SecretKey engineGenerateKey() {
        if (random == null) {
            // The algorithm named in strings[2] is tried first, and the default SecureRandom is
            // used if that algorithm is not available.
            try {
                random = SecureRandom.getInstance(strings[2]);
            } catch (NoSuchAlgorithmException nsae) {
                random = new SecureRandom();
            }
        }
        try {
            byte keyBytes[] = new byte[8];
            // Parity is fixed before the weak-key test so that isWeak checks the exact bytes that
            // become the key. A weak result draws fresh bytes and the loop repeats.
            do {
                random.nextBytes(keyBytes);
                setOddParity(keyBytes, 0);
            } while (DESKeySpec.isWeak(keyBytes, 0));
            return new DESKey(keyBytes);
        } catch (InvalidKeyException e) {
        }
        // This line is reached only when DESKey rejects the bytes, and the caller then gets null.
        return null;
    }

    // Sets odd parity on the 8 bytes starting at bytes[offset]
    static void setOddParity(byte bytes[], int offset) {
        // A null array is left unchanged. Otherwise at least eight bytes must exist from offset
        // on, or an ArrayIndexOutOfBoundsException follows.
        if (bytes == null)
            return;
        int j;
        // Each byte keeps its top seven bits, and bit 0 is set so that the byte holds an odd
        // number of one bits; k walks the bytes while j counts the eight steps. Example: 0x07
        // masks to 0x06, which has two ones, so bit 0 is set and the byte stays 0x07. 0x03 masks
        // to 0x02, which has one, so it becomes 0x02.
        for (int k = j = offset; j < offset + 8; j++) {
            int value = bytes[k] & 0xfe;
            value |= (Integer.bitCount(value) & 1 ^ 1);
            bytes[k++] = (byte) value;
        }

    }

    // Decodes the XOR-masked string table
    static {
        // The decoding scheme is the same as in DESKeyFactory, with a different 5-byte key. States
        // -1 to 2 fill slots 0 to 3, and state 2 publishes the table.
        String table[] = new String[4];
        int index = 0;
        String s = "";
        int state = -1;
        while (true) {
            char chars[] = s.toCharArray();
            int length = chars.length;
            for (int k = 0; length > k; k++)
                switch (k % 5) {
                case 0: // '\0'
                    chars[k] ^= 0x66;
                    break;

                case 1: // '\001'
                    chars[k] ^= 0x1c;
                    break;

                case 2: // '\002'
                    chars[k] ^= 0x52;
                    break;

                case 3: // '\003'
                    chars[k] ^= 0x1b;
                    break;

                default:
                    chars[k] ^= 0x1c;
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
                strings = table;
                break;
            }
            break;
        }
    }
}
