/*
 * Holds the salt, one-way function id, iteration count and MAC id that PBM.engineInit reads to
 * derive its MAC key. The constructor rejects a null salt, owf or mac and a negative count, and
 * copies the salt in and out.
 */
package com.ibm.crypto.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

/**
 * INPUT PARAMETERS of PBMParameterSpec
 */

public class PBMParameterSpec implements AlgorithmParameterSpec {

    private byte[] salt = null;
    private AlgorithmId owf = null;
    private int iterationCount = 0;
    private AlgorithmId mac = null;

    public PBMParameterSpec(byte[] salt, AlgorithmId owf, int iterationCount, AlgorithmId mac) 
    {
	if (salt == null) {
	    throw new IllegalArgumentException(strings[0]);
	}
	if (owf == null) {
	    throw new IllegalArgumentException(strings[1]);
	}
	// Zero passes this check, but PBM.engineInit rejects counts below one; an empty salt likewise
	// passes here and is rejected there.
	if (iterationCount < 0) {
	    throw new IllegalArgumentException(strings[3]);
	}
	if (mac == null) {
	    throw new IllegalArgumentException(strings[2]);
	}

	// Copying here and in getSalt means PBM zeroing the salt it receives leaves this spec's bytes
	// intact, so the spec can be reused.
	this.salt = salt.clone();
	this.owf = owf;
	this.iterationCount = iterationCount;
	this.mac = mac;


    }

    public byte[] getSalt()
    {
	return this.salt.clone();
    }


    public AlgorithmId getOwf()
    {
	return this.owf;
    }

    public int getIterationCount() 
    {
	return this.iterationCount;
    }

    public AlgorithmId getMac()
    {
	return this.mac;
    }
    
    private static final String[] strings = /* encrypted string table */
    {
        PBMParameterSpec.decrypt(""),
        PBMParameterSpec.decrypt(""),
        PBMParameterSpec.decrypt(""),
        PBMParameterSpec.decrypt(""),
    };
 
    /**
     * XORs each character with a mask picked by its index modulo five, so indexes 0 and 5 share a
     * mask; null input returns an empty string.
     */
    private static String decrypt(String encrypted) {
	String decrypted = ""; 
	int len; 

	if (encrypted != null) {
	    char[] encrypt = encrypted.toCharArray();
	    len = encrypt.length;
    
	    for (int i=0; i<len; i++) {
		int mask;
		switch (i % 5) {
		case 0:  mask = 0x6C; break; 
		case 1:  mask = 0x3A; break; 
		case 2:  mask = 0x52; break; 
		case 3:  mask = 0x42; break; 
		default: mask = 0x45; break; 
		}
	    
		// Decrypt by XORing each character with a mask.
		encrypt[i] = (char) (encrypt[i] ^ mask);
	    }

	    // Convert the array to a string and intern it.
	    decrypted = new String(encrypt);
	    decrypted = decrypted.intern();	    
	}

	return(decrypted);

    } // decrypt
}
