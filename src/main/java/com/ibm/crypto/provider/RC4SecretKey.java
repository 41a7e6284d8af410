package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 *<p> 
 * This class implements "Alleged" RC4 secret keys.  Keys built from a
 * key array and an offset are 8 to 2048 bits (1 to 256 bytes) long.
 */
     
final class RC4SecretKey implements SecretKey {

    static final long serialVersionUID = -5823718662294584643L;
    private byte[] key;
    private static final String strings[];

    // The message strings are stored XOR-masked and unmasked at class load.
    static {
	strings = new String[5];
	strings[0] = decode("");
	strings[1] = decode("");
	strings[2] = decode("");
	strings[3] = decode("");
	strings[4] = decode("");
    }

    private static String decode(String masked) {
	char[] chars = masked.toCharArray();
	for (int n = 0; n < chars.length; n++) {
	    int mask;
	    switch (n % 5) {
		case 0:
		    mask = 79;
		    break;
		case 1:
		    mask = 15;
		    break;
		case 2:
		    mask = 106;
		    break;
		case 3:
		    mask = 31;
		    break;
		default:
		    mask = 63;
		    break;
	    }
	    chars[n] = (char) (chars[n] ^ mask);
	}
	return new String(chars).intern();
    }
    
/**
    *<p>
    * This constructor creates the key using the bytes of kBytes starting
    * at offset as the key material for the key.
    * @param kBytes the key material for the key.
    * @param offset offset into the key bytes.
    * @exception InvalidKeyException if the key material is null, shorter
    * than 1 byte or longer than 256 bytes
    */
    
    public RC4SecretKey(byte[] kBytes, int offset) throws InvalidKeyException {
	if ((kBytes == null) || (kBytes.length - offset) < 1)
	    throw new InvalidKeyException(strings[4]);
	if ((kBytes.length - offset) > 256) 
	    throw new InvalidKeyException(strings[3]);
	int keyLength = kBytes.length - offset;
	key = new byte[keyLength];
	System.arraycopy(kBytes, offset, key, 0, keyLength);
    }
    /**
     * This constructor creates the key using kBytes itself as the key 
     * material for the key.
     * @param kBytes the key material.
     * @exception InvalidKeyException if the key material is null
     */
    public RC4SecretKey(byte[] kBytes) throws InvalidKeyException {
	if (kBytes == null)
	    throw new InvalidKeyException(strings[0]);
	key = kBytes;
    }
    /**
    * Returns the standard algorithm name for this key algorithm.
    * A call to this method always returns new String(strings[2])
    */
    public String getAlgorithm(){
	return new String(strings[2]);
    }
    /**
    * Returns the name of the encoding format of this key algorithm.
    * A call to this method always returns new String(strings[1])
    */
    public String getFormat(){
	return new String(strings[1]);
    }
    /**
    * Returns the encoding of this key algorithm.
    *
    *This only returns a copy of the encoding array.
    * @return encoding to be used with ARCFOUR.
    */
    public byte[] getEncoded(){
	return key.clone();
    }
    /**
     * This is internally used to clean the key material.
     */
    protected void finalize(){
	if (key != null){
	    Arrays.fill(key, (byte)0);
	    key=null;
	}
    }
}
