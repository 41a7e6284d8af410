/*
 * Runs triple DES on 8-byte blocks by chaining three DES engines, each keyed with one 8-byte third
 * of the key. init must run before encrypt or decrypt because it keys all three engines. Both
 * transforms then pass each block through the shared scratch array, one stage after another.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

/**
 * The triple-DES engine (EDE, as in NIST SP 800-67): a 24-byte key K1|K2|K3 encrypts a block
 * as E_K3(D_K2(E_K1(block))) and decrypts it as D_K1(E_K2(D_K3(block))), on three DES engines.
 * A two-key form is given as 24 bytes whose third part equals the first.
 */
final class DesBaseEngine extends BlockCipher {

    private final BulkCipher first = new BulkCipher();
    private final BulkCipher second = new BulkCipher();
    private final BulkCipher third = new BulkCipher();

    /**
     * Holds a block between stages, so the intermediate values are never written to out.
     */
    private final byte[] block = new byte[8];

    @Override
    int getBlockSize() {
        return 8;
    }

    /** The direction the caller starts in; each call below names its own, as in BulkCipher. */
    void setEncryptMode(boolean encrypt) {
    }

    /** Takes the first 24 bytes of the key's encoding as K1|K2|K3. */
    @Override
    void init(Key key) throws InvalidKeyException {
        // Only the first 24 bytes are used and any further bytes are ignored. SecretKeySpec copies
        // its slice, so clearing raw in the finally block leaves the three engines keyed, whether
        // or not keying succeeded.
        byte[] raw = key.getEncoded();
        if (raw == null || raw.length < 24) {
            throw new InvalidKeyException("A DESede key needs 24 bytes");
        }
        try {
            first.init(new SecretKeySpec(raw, 0, 8, "DES"));
            second.init(new SecretKeySpec(raw, 8, 8, "DES"));
            third.init(new SecretKeySpec(raw, 16, 8, "DES"));
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }

    @Override
    void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException {
        checkLength(len);
        // checkLength runs first, so the loop only sees lengths it accepted; for example, len 16
        // gives passes at i = 0 and i = 8.
        for (int i = 0; i < len; i += 8) {
            first.encrypt(in, inOfs + i, 8, block, 0);
            second.decrypt(block, 0, 8, block, 0);
            third.encrypt(block, 0, 8, out, outOfs + i);
        }
    }

    @Override
    void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException {
        checkLength(len);
        for (int i = 0; i < len; i += 8) {
            // Undoes the encrypt stages in reverse order: the K3 engine runs first and the K1
            // engine runs last.
            third.decrypt(in, inOfs + i, 8, block, 0);
            second.encrypt(block, 0, 8, block, 0);
            first.decrypt(block, 0, 8, out, outOfs + i);
        }
    }
}
