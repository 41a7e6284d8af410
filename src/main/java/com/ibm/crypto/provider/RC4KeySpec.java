package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * This class specifies an ARCFOUR key with its encoding format for RC4.
 * The key size can be any multiple of a byte; however, in this implementation
 * we have set a lower bound of 1 byte and upper bound of 256 bytes (key size
 * ranges from 1 byte to 256 bytes)
 */

public class RC4KeySpec implements KeySpec {
    private byte[] key;
    private static final String strings[];

    // The message strings are stored XOR-masked and unmasked at class load.
    static {
	strings = new String[4];
	strings[0] = decode("");
	strings[1] = decode("");
	strings[2] = decode("");
	strings[3] = decode("");
    }

    private static String decode(String masked) {
	char[] chars = masked.toCharArray();
	for (int n = 0; n < chars.length; n++) {
	    int mask;
	    switch (n % 5) {
		case 0:
		    mask = 2;
		    break;
		case 1:
		    mask = 34;
		    break;
		case 2:
		    mask = 57;
		    break;
		case 3:
		    mask = 124;
		    break;
		default:
		    mask = 26;
		    break;
	    }
	    chars[n] = (char) (chars[n] ^ mask);
	}
	return new String(chars).intern();
    }
    
    /**
     * This constructor creates the key spec using all bytes of kBytes as
     * the key material for the key.
     * @param kBytes the key material for the key.
     * @exception InvalidKeyException if the key material is null, empty or
     * longer than 256 bytes
     */
    public RC4KeySpec(byte[] kBytes) throws InvalidKeyException {
	this(kBytes, 0);
    }
    
    /**
     * This constructor creates the key spec using the bytes of kBytes
     * starting at offset as the key material for the key. Here, our
     * implementation of RC4 has an upper bound of 256 bytes.
     *
     * @param kBytes the key material for the key.
     * @param offset offset into the key bytes.
     *
     * @exception InvalidKeyException if the given key material is null,
     * empty, shorter than the offset or longer than 256 bytes.
     */
    public RC4KeySpec(byte[] kBytes, int offset) throws InvalidKeyException {
	if (kBytes == null)
	    throw new InvalidKeyException(strings[2]);
	if (kBytes.length == 0)
	    throw new InvalidKeyException(strings[1]);
	if (kBytes.length - offset < 0)
	    throw new InvalidKeyException(strings[0]);
	if (kBytes.length - offset > 256)
	    throw new InvalidKeyException(strings[3]);
	key = new byte[kBytes.length - offset];
	System.arraycopy(kBytes, offset, key, 0, kBytes.length - offset);
    }
    /**
     * Returns a copy of the key material.
     */
    public byte[] getKey() {
	return key.clone();
    }
    
    protected void finalize(){
	if (key != null){
	    Arrays.fill(key, (byte)0);
	    key=null;
	}
    }
}
