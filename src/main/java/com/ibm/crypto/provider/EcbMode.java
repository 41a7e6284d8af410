/*
 * Wraps a block cipher engine and runs it on each block of a buffer independently, with no
 * chaining. setCipher must be called before anything else, because init, the transforms and
 * getBlockSize all use the engine or the block size it records; until then blockSize is 0.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * Electronic codebook mode: each block is enciphered on its own.
 */
final class EcbMode extends BlockCipher {

    private BlockCipher cipher;
    private int blockSize;

    EcbMode() throws NoSuchAlgorithmException {
    }

    /** Attaches the block cipher engine. */
    void setCipher(BlockCipher cipher) throws NoSuchAlgorithmException {
        // A zero or negative block size is refused because the loops below could not advance with
        // it.
        if (cipher == null || cipher.getBlockSize() <= 0) {
            throw new NoSuchAlgorithmException("No block cipher for ECB mode");
        }
        this.cipher = cipher;
        // The block size is read once and reused for every loop step.
        this.blockSize = cipher.getBlockSize();
    }

    @Override
    int getBlockSize() {
        return blockSize;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        cipher.init(key);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(key, params);
    }

    @Override
    void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException {
        checkLength(len);
        // With a 16-byte block, len 32 gives two engine calls, at offsets 0 and 16.
        for (int i = 0; i < len; i += blockSize) {
            cipher.encrypt(in, inOfs + i, blockSize, out, outOfs + i);
        }
    }

    @Override
    void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException {
        checkLength(len);
        for (int i = 0; i < len; i += blockSize) {
            cipher.decrypt(in, inOfs + i, blockSize, out, outOfs + i);
        }
    }
}
