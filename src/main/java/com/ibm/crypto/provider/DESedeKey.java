/*
 * Represents a triple-DES secret key as 24 bytes, three 8-byte DES keys, each with odd parity
 * forced. The constructor copies the bytes and fixes parity through DESKeyGenerator.setOddParity.
 * getEncoded, equals and hashCode all work on that private copy, deserialization gives each object
 * its own array, and finalization clears it.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;

class DESedeKey implements SecretKey {

    DESedeKey(byte keyBytes[]) throws InvalidKeyException {
        this(keyBytes, 0);
    }

    /**
     * At least 24 bytes must remain from offset on, and any extra bytes are ignored. Example: a
     * 32-byte array with offset 8 uses bytes 8 to 31, while offset 9 leaves only 23 and throws
     * InvalidKeyException.
     */
    DESedeKey(byte keyBytes[], int offset) throws InvalidKeyException {
        if (keyBytes == null || keyBytes.length - offset < 24)
            throw new InvalidKeyException(strings[4]);
        key = new byte[24];
        System.arraycopy(keyBytes, offset, key, 0, 24);
        // Parity is set separately on each of the three 8-byte blocks, at offsets 0, 8 and 16.
        DESKeyGenerator.setOddParity(key, 0);
        DESKeyGenerator.setOddParity(key, 8);
        DESKeyGenerator.setOddParity(key, 16);
    }

    public synchronized byte[] getEncoded() {
        // A clone is returned, so callers cannot change the stored key.
        return key.clone();
    }

    public String getAlgorithm() {
        return strings[0];
    }

    public String getFormat() {
        return strings[3];
    }

    public int hashCode() {
        int code = 0;
        // The hash sums each signed byte from index 1 on, times its index, and then XORs the sum
        // with the hash of strings[2]; byte 0 does not count. Example: key[1] = 2 and key[2] = -1,
        // with the other bytes zero, give 2 - 2 = 0 before the XOR.
        for (int i = 1; i < key.length; i++)
            code += key[i] * i;

        return code ^= strings[2].hashCode();
    }

    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj)
            return true;
        if (!(obj instanceof SecretKey))
            return result;
        String algorithm = ((SecretKey) obj).getAlgorithm();
        // Keys under either of two algorithm names can compare equal. The bytes are compared with
        // MessageDigest.isEqual, and the other key's encoded copy is zeroed afterwards.
        if (!algorithm.equalsIgnoreCase(strings[0])
                && !algorithm.equalsIgnoreCase(strings[1]))
            return result;
        byte otherKey[] = ((SecretKey) obj).getEncoded();
        result = MessageDigest.isEqual(key, otherKey);
        Arrays.fill(otherKey, (byte) 0);
        return result;
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // After default deserialization, the key array is cloned so that this object holds its own
        // copy.
        in.defaultReadObject();
        key = key.clone();
    }

    protected void finalize() {
        // Finalization zeroes the key bytes and drops the reference; the null check makes a second
        // call do nothing.
        if (key != null) {
            Arrays.fill(key, (byte) 0);
            key = null;
        }
    }

    static final long serialVersionUID = -7197786037005065777L;
    /**
     * The 24 key bytes, with parity already set. The field is private and leaves the object only
     * as a clone.
     */
    private byte key[];
    private static final String strings[];

    // Decodes the XOR-masked string table
    static {
        // Five entries are decoded with the same scheme as the other provider classes; state 3
        // fills slot 4 and publishes the table.
        String table[] = new String[5];
        int index = 0;
        String s = "";
        int state = -1;
        while (true) {
            char chars[] = s.toCharArray();
            int length = chars.length;
            for (int k = 0; length > k; k++)
                switch (k % 5) {
                case 0: // '\0'
                    chars[k] ^= 0x1d;
                    break;

                case 1: // '\001'
                    chars[k] ^= 0x77;
                    break;

                case 2: // '\002'
                    chars[k] ^= 0x5e;
                    break;

                case 3: // '\003'
                    chars[k] ^= 0x37;
                    break;

                default:
                    chars[k] ^= 0x27;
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
                strings = table;
                break;
            }
            break;
        }
    }
}
