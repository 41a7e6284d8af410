/*
 * Generates secret keys made of random bytes, as a JCE key generator. The key length is held in
 * bytes: the constructors set it (16 by default), and init with a bit count rounds up to whole
 * bytes. Each generated key fills a byte array of that length from the chosen SecureRandom and
 * wraps it with the algorithm name. Init with a parameter spec is always rejected.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class RandomKeyGenerator extends KeyGeneratorSpi {
    private String algorithm;    
    private int keySize;
    private java.security.SecureRandom rng = null;
    /**
     * Constructs a Generator of a secret key for Random.
     * @param algorithm the algorithm name of the generated keys
     * @param keySize bytes of the key
     */
    public RandomKeyGenerator (String algorithm, int keySize) { 
	this.algorithm = algorithm;
	this.keySize = keySize;
	// Construction fails with a SecurityException unless IBMJCE reports this class as verified.
	if (!IBMJCE.isClassVerified(getClass())) {
		throw new SecurityException(strings[0]);
	}
    }

    /** Constructs a Generator of 16-byte (128-bit) secret keys for the given algorithm. */
    public RandomKeyGenerator (String algorithm) {
	this(algorithm, 16);
    }

    @Override
    protected void engineInit(java.security.SecureRandom random) {
	this.rng = random;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params,
			   java.security.SecureRandom random)
	throws InvalidAlgorithmParameterException {
	throw new InvalidAlgorithmParameterException(strings[2]);
    }

    // keysize is kept as a byte size
    @Override
    protected void engineInit(int numBits, java.security.SecureRandom random) {
	// Rounds up to whole bytes, e.g. 100 bits gives (100 + 7) / 8 = 13 bytes, and 128 bits gives
	// 16.
	this.keySize = (numBits + 7) / 8;
	engineInit(random);
    }

    @Override
    protected SecretKey engineGenerateKey() {
	// The generator picked here is kept for later calls. A later engineInit replaces it, and
	// passing null there makes the next call pick one again.
	if (rng == null) {
	    try {
		rng = java.security.SecureRandom.getInstance(strings[1]);
	    } catch (NoSuchAlgorithmException e) {
		rng = new java.security.SecureRandom();
	    }
	}

	byte[] data = new byte[keySize];
	rng.nextBytes(data);
	return new SecretKeySpec(data, algorithm);
    }

    private static final String[] strings;
    
	static {
		String[] encoded = { "", "", "" };
		String[] bad = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] data = encoded[n].toCharArray();
			for (int i = 0, length = data.length; i < length; i++) {
				int ib = data[i];
				// Each character is XORed with a key chosen by its index mod 5, so positions 0 and
				// 5 share a key.
				switch (i % 5) {
				case 0:
					ib ^= 10;
					break;
				case 1:
					ib ^= 32;
					break;
				case 2:
					ib ^= 99;
					break;
				case 3:
					ib ^= 86;
					break;
				default:
					ib ^= 61;
				}
				data[i] = (char) ib;

			}
			bad[n] = new String(data).intern();
		}
		strings = bad;
	}

}
