package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
*<p> 
* This class is the implementation of the alleged RC4 (ARCFOUR) cipher.
* It is a symmetric stream cipher; it has no mode of operation and no
* padding.
* <p>Input (plaintext or ciphertext) as well as output
* (ciphertext/plaintext) are always octet strings (like bytes).
*/

public final class RC4 extends CipherSpi {

    private int[] state, initState; // initState: the S-box right after init
    private short indexI; 
    private short indexJ; 
    private static final String strings[];

    // The message strings are stored XOR-masked and unmasked at class load.
    static {
	strings = new String[9];
	strings[0] = decode("");
	strings[1] = decode("");
	strings[2] = decode("");
	strings[3] = decode("");
	strings[4] = decode("");
	strings[5] = decode("");
	strings[6] = decode("");
	strings[7] = decode("");
	strings[8] = decode("");
    }

    private static String decode(String masked) {
	char[] chars = masked.toCharArray();
	for (int n = 0; n < chars.length; n++) {
	    int mask;
	    switch (n % 5) {
		case 0:
		    mask = 116;
		    break;
		case 1:
		    mask = 38;
		    break;
		case 2:
		    mask = 61;
		    break;
		case 3:
		    mask = 50;
		    break;
		default:
		    mask = 56;
		    break;
	    }
	    chars[n] = (char) (chars[n] ^ mask);
	}
	return new String(chars).intern();
    }
    
    /**
    *<p>
    * The RC4 constructor instantiates an RC4 cipher. It checks that the 
    * class is trusted by the provider; otherwise, it throws a
    * "SecurityException".
    */
    public RC4() {
	if (IBMJCE.isClassVerified(getClass()) == false)  {
	    throw new SecurityException(strings[8]);
	}
    }
    /**
    * Sets the mode of this cipher. Only a null mode is accepted; anything
    * else throws "NoSuchAlgorithmException".
    * @exception NoSuchAlgorithmException Only null is allowed.
    */
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
	if (mode != null)
	    throw new NoSuchAlgorithmException(strings[6]);
    }
    /**
    * Sets the padding mechanism of this cipher. RC4 is a stream cipher and 
    * doesn't need padding, so this always throws a "NoSuchPaddingException".
    * @exception NoSuchPaddingException Not allowed at all
    */
    public void engineSetPadding(String padding) throws NoSuchPaddingException {
	throw new NoSuchPaddingException(strings[7]);
    }
    
    /**
    * Returns the block size for RC4 => this implementation returns zero => 
    * suggests that it is used as a stream cipher.
    */
    protected int engineGetBlockSize() {
	return 0;
    }
    /**
    * Returns the length in octets for an output buffer given an input buffer
    * of length inputLength octets to an update or doFinal method so that
    * all input octets would be processed.
    */
    protected int engineGetOutputSize(int inputLength){
	return inputLength;
    }
    /**
    * Returns the Initial Vector (IV). RC4 uses no IV, so this always
    * returns null.
    */
    protected byte[] engineGetIV(){
	return null;
    }
    /**
    * Returns the parameters used with this cipher. This cipher does not
    * use any parameters, so this always returns null.
    */
    protected AlgorithmParameters engineGetParameters(){
	return null;
    }
    /**
    * Initializes this cipher with a key. The cipher needs to be
    * re-initialized before it can be used again. The source of randomness
    * is not used.
    *@param key the secret key; it cannot be null and must carry the
    * expected algorithm name
    *@param random the source of randomness
    */
    protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException {
	int i;
	short j = 0;
	byte[] keyBuffer = new byte[256];
	// key check
	if (key == null)
	    throw new InvalidKeyException(strings[0]);
	    //key algorithm check
	if (!(key.getAlgorithm()).equals(strings[1]))
	    throw new InvalidKeyException(strings[2]);
	byte[] keyValue = key.getEncoded(); 
	int keyLen = keyValue.length;
	
	// setup the state array
	state = new int[256];
	// expand key to keyBuffer
	for (i=0; i<256; i++) {
	    state[i] = i;
	    keyBuffer[i] = keyValue[i % keyLen];
	}
	// calculate state
	for (i=0; i<256; i++) {
	    j = (short) positiveMod(j + state[i] + keyBuffer[i], 256);
	    swap(state, i, j);
	}
	initState = state.clone();
	indexI = 0;
	indexJ = 0;
		
    }
    
    /**
    * Initializes this cipher with a key and a set of algorithm
    * parameters. The cipher needs to be re-initialized before it can 
    * be used again. The algorithm parameters are ignored. 
    *
    *@param key the secret key
    *@param params the algorithm parameters
    *@param random the source of randomness
    */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec  params, 
	SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
	engineInit(opmode, key, random);
    }
        /**
    * Initializes this cipher with a key, a set of algorithm parameters
    * and a source of randomness. The cipher needs to be re-initialized
    * before it can be used again. The algorithm parameters are ignored.
    *
    *@param key the secret key
    *@param params the algorithm parameters
    *@param random the source of randomness
    */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
	SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
	engineInit(opmode, key, random);
    }
    
    /**
    *Continues a multiple-part encryption or decryption operation 
    *(depending on how this cipher was initialized), processing another data 
    *part.
    *@param input the input buffer
    *@param inputOffset the offset in input where the input starts
    *@param inputCount the input length
    *@return the new buffer with the result
    */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputCount) {
	byte[] tempBuffer = new byte[inputCount];
	try  {
	    engineUpdate(input, inputOffset, inputCount, tempBuffer, 0);
	} catch (ShortBufferException ex) {}
	return tempBuffer;
    }
    /**
    *Continues a multiple-part encryption or decryption operation 
    *(depending on how this cipher was initialized), processing another data 
    *part.
    *@param input the input buffer
    *@param inputOffset the offset in input where the input starts
    *@param inputCount the input length
    *@param output the buffer for the result
    *@param outputOffset the offset in output where the result is stored
    *@return the number of bytes stored in output
    */
    protected int engineUpdate(byte[] input, int inputOffset, int inputCount, 
	    byte[] output, int outputOffset) throws ShortBufferException {
	if (inputCount > (output.length - outputOffset))
	    throw new ShortBufferException(strings[5]);
	process(input, inputOffset, inputCount, output, outputOffset);
	return inputCount;    
    }
    
    /**
     * Processes the last part of the data and returns it in a new buffer
     * of inputCount bytes. This implementation doesn't use padding.
    */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputCount)
    throws IllegalBlockSizeException, BadPaddingException {
	byte[] tempBuffer = null;
	try{	    
	    tempBuffer = new byte [inputCount];
	    engineDoFinal(input, inputOffset, inputCount, tempBuffer, 0);
	} catch(ShortBufferException sexc) {}
	return tempBuffer;	
    }
    /**
     * Performs the final step in RC4 and resets the stream indices.
     * A null input processes nothing and returns 0.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputCount,
	    byte[] output, int outputOffset) throws IllegalBlockSizeException,
	    ShortBufferException, BadPaddingException {	
	if (input == null)
	    inputCount = 0;
	if ((output.length - outputOffset) < inputCount)
	    throw new ShortBufferException(strings[3]);
	process(input, inputOffset, inputCount, output, outputOffset);
	state = initState.clone();
	indexI = 0;
	indexJ = 0;	
	return inputCount;
    }
    
        /**
    * This is the data encryption step of RC4.  It steps through the data 
    * stream and based on the state of the ARCFOUR key, generates an encrypted
    * or decrypted form of the input array of the data
    */
    
     private void process(byte[] input, int inputOffset, int inputCount,
	    byte[] output, int outputOffset) {
	
	byte[] originalInput = null;
	// copy the input first when it overlaps the output
	if ((input == output) &&
	        ((inputOffset == outputOffset) ||
	        ((inputOffset < outputOffset) &&
	        (outputOffset < inputOffset + inputCount)) ||
	        ((inputOffset > outputOffset) &&
	        (inputOffset < outputOffset + engineGetOutputSize(inputCount))))) {
	    originalInput = new byte[inputCount];
	    System.arraycopy(input, inputOffset, originalInput, 0, inputCount);
	    input = originalInput;
	    inputOffset = 0;
	}
	for (int i=0;i<inputCount;i++) {
	    indexI = (short) ((indexI + 1) % 256);
	    indexJ = (short) ((indexJ + state[indexI]) % 256);
	    swap(state, indexI, indexJ);
	    output[outputOffset+i] = (byte) (input[inputOffset+i] 
				^ state[(short)((state[indexI] + state[indexJ]) % 256)]);
	}
	if (originalInput != null)
	    Arrays.fill(originalInput, (byte)0);
    }
    
     private int positiveMod(int x, int modulo) {
	return ((x < 0) ? (x % modulo) + modulo : (x % modulo));
    }
    
    private void swap(int[] a, int i, int j) {
	int temp = a[i];
	a[i] = a[j];
	a[j] = temp;
    }
    /**
    *Returns the key size of RC4 in bits
    *
    *@param key (the key)
    */
    protected int engineGetKeySize(Key key) throws InvalidKeyException{
	return key.getEncoded().length * 8;
    }
    
    protected byte[] engineWrap(Key key) throws
    IllegalBlockSizeException, InvalidKeyException {
	byte[] wrappedKey = null;
	try{
	    byte[] encodedKey = key.getEncoded();
	    if(encodedKey == null || encodedKey.length == 0)
		throw new InvalidKeyException(strings[4]);
	    wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
	} catch (BadPaddingException nprov) {}
	return wrappedKey;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
    int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
	byte[] encodedKey = null;
	Key key = null;
	try{
	    encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	} catch (BadPaddingException bpe){
	   throw new InvalidKeyException();
	} catch (IllegalBlockSizeException ibe){
	   throw new InvalidKeyException();
	}
	switch(wrappedKeyType){
	    case Cipher.PUBLIC_KEY:
		key = ConstructKeys.decodePublicKey(encodedKey,
			wrappedKeyAlgorithm);
	    break;
	    case Cipher.PRIVATE_KEY:
		key = ConstructKeys.decodePrivateKey(encodedKey,
			wrappedKeyAlgorithm);
	    break;
	    case Cipher.SECRET_KEY:
		key = ConstructKeys.makeSecretKey(encodedKey,
			wrappedKeyAlgorithm);
	    break;
	    default:break;
	}
	return key;
    }
}
