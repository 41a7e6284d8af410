/*
 * Performs AES-GCM encryption and decryption through a software GCTR engine. The order of calls is
 * fixed: init keys a fresh engine and reads the IV and tag length from a GCMParameterSpec, setAAD
 * gathers AAD, and encrypt or decrypt consumes it. After each operation the AAD is reset to null,
 * whether the operation succeeded or not. encrypt appends the tag to the ciphertext and also
 * stores it. decrypt hands the engine the stored tag field, set by setTag or the last encrypt.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;

final class SoftwareGcmCipher extends AeadCipherBase implements AESConstants {
    private GCTR engine;
    private byte[] iv;
    private byte[] aad;
    private byte[] tag;
    /**
     * Bits of tag; -1 until init or setTag, and divided by 8 in decrypt to find the tag byte
     * count.
     */
    private int tagLenBits = -1;

    private static final String[] strings = new String[] {
	decode(""), decode("") };

    // messages are stored masked with a five-char XOR pattern
    private static String decode(String masked) {
	char[] chars = masked.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
	    case 0: mask = 117; break;
	    case 1: mask = 36; break;
	    case 2: mask = 106; break;
	    case 3: mask = 88; break;
	    default: mask = 5; break;
	    }
	    chars[i] ^= mask;
	}
	return new String(chars).intern();
    }

    // return the block size of underlying algorithm
    @Override
    int getBlockSize() {
	return 16;
    }

    @Override
    void initWithKeyOnly(Key key) throws InvalidKeyException {
	// Refused because the IV is taken only from a GCMParameterSpec in init or from setIV.
	throw new ProviderException(strings[0]);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException {

	// Built and keyed before the parameter check, so a failed init has already replaced the
	// engine.
	engine = new GCTR();
	engine.initKey(key);

	if (!(params instanceof GCMParameterSpec)) {
	    throw new InvalidAlgorithmParameterException
		(strings[1]);
	}
	iv = ((GCMParameterSpec)params).getIV().clone();
	tagLenBits = ((GCMParameterSpec)params).getTLen();
    }

    @Override
    void encrypt(byte[] input, int inputOfs, int inputLen, byte[] output,
                 int outputOfs) throws IllegalBlockSizeException
    {
	byte[] in = new byte[inputLen];
	byte[] out = new byte[inputLen];

	if(inputLen > 0) {
	    System.arraycopy(input, inputOfs, in, 0, inputLen);
	    System.arraycopy(output, outputOfs, out, 0, inputLen);
	}

	try {
	    // With no setAAD since the last operation, the engine gets empty AAD.
	    if(aad == null) {
		aad = new byte[0];
	    }
	    engine.setT(tagLenBits);
	    // Layout: ciphertext, then the tag; e.g. 16 input bytes and a 96-bit tag give 28 output
	    // bytes.
	    tag = engine.gcm_ae(iv, in, aad, out).clone();
	    System.arraycopy(out, 0, output, outputOfs, inputLen);
	    System.arraycopy(tag, 0, output, outputOfs + inputLen, tag.length);
	} finally {
	    // The plaintext copy is zeroed and the AAD dropped on both success and failure.
	    Arrays.fill(in, (byte)0);
	    aad = null;
	}
    }

    @Override
     void decrypt(byte[] input, int inputOfs, int inputLen, byte[] output,
                 int outputOfs) throws IllegalBlockSizeException,
	     AEADBadTagException {
	 byte[] out;

	 try {
	// The last tagLenBits / 8 bytes of input are left out, e.g. 40 bytes with a 128-bit tag leave
	// 24 ciphertext bytes.
	byte[] in = new byte[inputLen - tagLenBits / 8];
	System.arraycopy(input, inputOfs, in, 0, (inputLen - tagLenBits / 8));

	if(aad == null) {
	    aad = new byte[0];
	}

	engine.setT(tagLenBits);
	out = engine.gcm_ad(iv, in, aad, tag);

	System.arraycopy(out, 0, output, outputOfs, out.length);
	Arrays.fill(out, (byte)0);
	 } catch(InvalidAlgorithmParameterException ex) {
	     // Parameter errors from the engine are rethrown as IllegalBlockSizeException.
	     throw new IllegalBlockSizeException(ex.getMessage());
	 } finally {
	     aad = null;
	 }
    }

    // Get the GCM tag
    protected byte[] getTag()
    {
	return tag.clone();
    }

    // Set the GCM tag
    protected void setTag(byte[] tag)
    {
	this.tag = tag.clone();
	// The tag length follows the tag, so a 16-byte tag gives 128 bits.
	this.tagLenBits = tag.length * 8;
    }

    // Return the IV
    protected byte[] getIV2() {
	return this.iv.clone();
    }
	
    // Set the IV
    protected void setIV(byte[] iv) {
	this.iv = iv.clone();
    }

    // Return the AAD;
    protected byte[] getAAD() {
	return this.aad.clone();
    }

    // Set the AAD
    protected void setAAD(byte[] aad) {
	// Null or empty clears accumulated AAD; otherwise the copy is added via
	// CryptoUtil.concatBytes.
	if(aad == null) {
	    this.aad = (new byte[0]);
	} else if(aad.length == 0) {
	    this.aad = (new byte[0]);
	} else {
	    this.aad = CryptoUtil.concatBytes(this.aad, aad.clone());
	}
    }
}
