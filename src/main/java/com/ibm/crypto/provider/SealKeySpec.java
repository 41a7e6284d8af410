/*
 * Checks and holds a 20-byte key copied from a given offset. The constructors check null, empty,
 * offset and length in that order. getKey hands out clones, and finalize zeroes the held copy.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import java.util.Arrays;

/**
* Key specification holding the 20 bytes of a SEAL key.
*/
public class SealKeySpec implements KeySpec {

    /**
     * A private copy, so later changes to the caller's array do not affect it.
     */
    private byte[] key;

    // message strings, decoded at class load
    private static final String[] strings;

    static {
        String[] encoded = { "", "", "", "" };
        String[] table = new String[4];
        for(int n=0; n<table.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for(int pos=0; pos<chars.length; pos++) {
                int mask;
                switch(pos % 5) {
                    case 0: mask = 93; break;
                    case 1: mask = 47; break;
                    case 2: mask = 95; break;
                    case 3: mask = 49; break;
                    default: mask = 3; break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            table[n] = new String(chars).intern();
        }
        strings = table;
    }

    public SealKeySpec(byte[] key) throws InvalidKeyException {
        this(key, 0);
    }

    /**
    *
    * @param key byte[] - key data
    * @param offset int
    */
    public SealKeySpec(byte[] key, int offset)
        throws InvalidKeyException {
        // Checked in order: null, empty, nothing left past offset, fewer than 20 left. With length
        // 30, offset 15 fails and offset 10 copies bytes 10..29.
        if(key == null)
            throw new InvalidKeyException(strings[2]);
        if(key.length == 0)
            throw new InvalidKeyException(strings[3]);
        if((key.length - offset) < 1)
            throw new InvalidKeyException(strings[1]);
        if((key.length - offset) < 20)
            throw new InvalidKeyException(strings[0]);
        // Only 20 bytes are kept; anything past them in the source array is ignored.
        this.key = new byte[20];
        System.arraycopy(key, offset, this.key, 0, 20);
    }

    /**
    * return a copy of the 20-byte encryption key
    */
    public byte[] getKey() {
        // A clone, so callers cannot change the stored key.
        return this.key.clone();
    }

    /**
    * overrides Object.finalize()
    */
    protected void finalize() {
        // overwrite key
        if(key != null) {
            // Zeroed before the reference is dropped; this runs only if the collector finalizes
            // the object.
            Arrays.fill(key, (byte) 0);
            key = null;
        }
    }
}
