/*
 * Runs a block cipher set by setCipher in CBC mode: register holds the value XORed into the next
 * plaintext block, starting as the IV from either init, and each block encrypted or decrypted
 * advances it. setCipher must run first because it sizes register and buffer. When the engine is
 * the DES engine the whole call goes to its crypt with this register, so the chain state stays
 * here on both paths; reset rewinds it to the IV.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class represents ciphers in Cipher Block Chaining (CBC) mode over an
 * underlying block cipher.
 */
class CBCMode extends BlockCipher implements FeedbackCipher {

    private byte[] iv = null;

    protected byte[] register;
    protected byte[] buffer;
    protected BlockCipher cipher;
    protected int blockSize = -1;

    void setCipher (BlockCipher cipher)
	throws NoSuchAlgorithmException {

	// blockSize is assigned inside the test, so it changes even when the cipher is rejected.
	if (cipher != null && (blockSize =
		cipher.getBlockSize()) > 0) {

	    this.cipher = cipher;
	    this.buffer = new byte[blockSize];
	    this.register = new byte[blockSize];

	} else {
	    throw new NoSuchAlgorithmException (strings[0]);
	}
    }

    @Override
    int getBlockSize() {
	return blockSize;
    }

    private static final String feedbackName;

    @Override
    public String getFeedback () { return feedbackName; }

    @Override
    public byte[] getIV () {
	return iv;
    }

    @Override
    void init (Key key) throws
	InvalidKeyException {

	cipher.init(key);

	java.security.SecureRandom rng = null;
	try {
	    // The named generator is tried first, with the default SecureRandom used when that
	    // algorithm is unavailable.
	    rng = java.security.SecureRandom.getInstance(strings[1]);
	} catch (NoSuchAlgorithmException e) {
	    rng = new java.security.SecureRandom();
	}

	iv = new byte[blockSize];
	rng.nextBytes(iv);

	System.arraycopy(iv, 0, register, 0, blockSize);
    }

    @Override
    void init (Key key,
	AlgorithmParameterSpec params) throws
	    InvalidKeyException,
	    InvalidAlgorithmParameterException {

	cipher.init(key);

	// The engine is keyed before the spec is checked, and only an IvParameterSpec with an 8-byte
	// IV passes; a null spec or any other spec throws.
	if (params != null && params instanceof
	    IvParameterSpec) {

	    // Make a copy of the (initial) IV bytes
	    iv = ((IvParameterSpec)params).getIV();
	    if (iv == null || iv.length != 8)
		throw new InvalidAlgorithmParameterException
		    (strings[3]);

	} else {
	    throw new InvalidAlgorithmParameterException
		(strings[2]);
	}

	System.arraycopy(iv, 0, register, 0, blockSize);
    }

    @Override
    public void reset() {

	System.arraycopy(iv, 0, register, 0, blockSize);
    }

    @Override
    void encrypt (byte[] plain, int start, int len,
		    byte[] result, int dest) throws
			IllegalBlockSizeException {

	// len is taken as whole blocks, and each pass consumes blockSize bytes from start.
	int limit = start + len;

	if (!(cipher instanceof BulkCipher)) {

	    while (start < limit) {
		for (int i = 0; i < blockSize; i++)
		    buffer[i] = (byte)(plain[i + start] ^ register[i]);
		// The plaintext block is XORed into buffer before result is written, so result may be the
		// plain array; the ciphertext just written becomes the register for the next block.
		cipher.encrypt(buffer, 0, blockSize, result, dest);
		System.arraycopy(result, dest, register, 0, blockSize);
		start += blockSize;
		dest += blockSize;
	    }
	} else {
	    ((BulkCipher)cipher).crypt (true, plain, start,
		len, result, dest, register);
	}
    }

    @Override
    void decrypt (byte[] ciphertext, int start, int len, byte[] result,
		    int dest) throws IllegalBlockSizeException
    {
	byte[] ciphertextCopy = null;
	int limit = start + len;
	// Each block is written to result before its ciphertext is copied to the register, so output
	// that starts at most one block before the input would overwrite it first: with block size 8,
	// start 4 and dest 0, bytes 4 to 7 of the current block are lost.
	if (ciphertext == result && start >= dest
	    && (start - dest) < blockSize) { // In place decrypt needs to save the ciphertext
	    ciphertextCopy = ciphertext.clone();
	}

	if (!(cipher instanceof BulkCipher)) {

	    while (start < limit) {
		cipher.decrypt(ciphertext, start, blockSize, buffer, 0);
		for (int i = 0; i < blockSize; i++)
		    result[i + dest] = (byte)(buffer[i] ^ register[i]);

		if (ciphertextCopy == null) { // The ciphertext block becomes the next register
		    System.arraycopy(ciphertext, start, register, 0, blockSize);
		} else {
		    System.arraycopy(ciphertextCopy, start, register, 0, blockSize);
		}


		start += blockSize;
		dest += blockSize;
	    }
	} else {
	    ((BulkCipher)cipher).crypt (false, ciphertext, start, len, result,
		dest, register);
	}

    }

    static private final String[] strings;

    static {
	feedbackName = decode("");
	String[] str = new String[4];
	str[0] = decode("");
	str[1] = decode("");
	str[2] = decode("");
	str[3] = decode("");
	strings = str;
    }

    private static String decode (String input) {
	char[] buf = input.toCharArray();
	// Each char is XORed with one of five keys chosen by its position modulo 5, and the result is
	// interned.
	for (int i = 0, val = buf.length; i < val; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 66;
		break;
	    case 1:
		key = 123;
		break;
	    case 2:
		key = 115;
		break;
	    case 3:
		key = 124;
		break;
	    default:
		key = 51;
		break;
	    }
	    buf[i] = (char) (buf[i] ^ key);
	}
	return new String(buf).intern();
    }
}
