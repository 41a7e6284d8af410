package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * <P>
 * A SecretKey adding the generic getEncoded() method for this particular
 * algorithm.
 */

final class ARCFOURSecretKey implements SecretKey {

    private byte[] key; 
 	final static long serialVersionUID = -5823718662294584643L;

    /**
     * Constructs a new ARCFOURSecretKey from the byte[] provided.
     * @param data the byte[] that contains the key
     * @param offset the starting offset of where the key is in the data
     * @exception InvalidKeyException if data is null or if the key is not
     *			within the correct length range or the wrong size.
     */

    public ARCFOURSecretKey(byte[] data, int offset) throws InvalidKeyException {
	    if ((data == null) || (data.length - offset < 1)) { 
		    throw new InvalidKeyException(strings[3]);
	    }

    	if (data.length - offset > 256) {
			throw new InvalidKeyException(strings[2]);
	    }

    	key = new byte[data.length - offset];
    	System.arraycopy(data, offset, key, 0, key.length);
    }

    /** 
     * Constructs a new ARCFOURSecretKey from the key provided. Internally 
     * stores the bytes in an array.
     * @param key the bytes to be used for the key.
     */

    public ARCFOURSecretKey(byte[] key) throws InvalidKeyException { 
    	if (key == null)
    		throw new InvalidKeyException(strings[1]);
    	this.key = key;
    }

    /** 
     * Returns the algorithm name.
     */

    public String getAlgorithm() { return new String(strings[4]); }

    /** 
     * Returns the format name.
     */

    public String getFormat() { return new String(strings[0]); }

    /** 
     * Returns a clone of the key that this ARCFOURSecretKey
     * object contains.
     */
    
    public byte[] getEncoded() {
        return key.clone();
    }

	/**
	 * Wipes out the key bytes using fill() when garbage collection is done
	 * with this class.
     */
    protected void finalize() {
		if (key != null) {
			Arrays.fill(key, (byte) 0);
			key = null;
		}
	}
    private static final String[] strings;
    static { // Deobfuscation strings
        final String[] strs = new String[5];
        for (int index = 0; index < strs.length; index++) {
            char[] chars = "".toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0: mask = 3; break;
                    case 1: mask = 85; break;
                    case 2: mask = 78; break;
                    case 3: mask = 86; break;
                    default: mask = 125; break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            strs[index] = new String(chars).intern();
        }
        strings = strs;
    }
}
