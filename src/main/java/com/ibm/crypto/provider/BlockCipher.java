/*
 * Defines the calls that block cipher engines and their modes share. Subclasses supply the block
 * size, the key setup and the block encrypt and decrypt; the defaults pass init with parameters to
 * init with the key alone and pass the final calls to plain encrypt and decrypt. checkLength lets
 * an engine reject input that is not a whole number of blocks.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * The base of the block cipher engines and of the feedback modes that wrap them.
 */
abstract class BlockCipher {

    /** Returns the block size in bytes. */
    abstract int getBlockSize();

    /** Sets the key; a feedback mode also starts with a random IV. */
    abstract void init(Key key) throws InvalidKeyException;

    /** Sets the key and starts with the given parameters (such as an IV). */
    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The parameters are dropped here, so a subclass that needs an IV must override this
        // method.
        init(key);
    }

    abstract void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException;

    abstract void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException;

    /** Throws unless {@code len} is a whole number of blocks. */
    void checkLength(int len) throws IllegalBlockSizeException {
        // Example: with 16-byte blocks, a length of 20 throws and a length of 0 passes.
        if (len % getBlockSize() != 0) {
            throw new IllegalBlockSizeException(
                "Input length " + len + " is not a multiple of " + getBlockSize());
        }
    }

    /** Encrypts the last part of a message; a mode with ciphertext stealing overrides it. */
    void encryptFinal(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException {
        // Without an override the last part must be whole blocks like any other part.
        encrypt(in, inOfs, len, out, outOfs);
    }

    /** Decrypts the last part of a message; a mode with ciphertext stealing overrides it. */
    void decryptFinal(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException {
        decrypt(in, inOfs, len, out, outOfs);
    }
}
