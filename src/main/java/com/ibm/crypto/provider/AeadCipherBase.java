package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.AEADBadTagException;
import javax.crypto.IllegalBlockSizeException;

/**
 * The base of the AES-GCM engines (SoftwareGcmCipher, HardwareGcmCipher): each call to encrypt
 * or decrypt handles one whole message with its tag.
 */
abstract class AeadCipherBase {

    /** Returns the block size in bytes. */
    abstract int getBlockSize();

    /** Sets the key alone, without parameters. */
    abstract void initWithKeyOnly(Key key) throws InvalidKeyException;

    /** Sets the key and the parameters (IV and tag length). */
    abstract void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException;

    /** Encrypts a whole message; the output is the ciphertext followed by the tag. */
    abstract void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException;

    /** Decrypts a whole message whose last bytes are the tag, and checks the tag. */
    abstract void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException, AEADBadTagException;
}
