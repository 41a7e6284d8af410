package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 *
 * The BlowfishKeyGenerator class provides methods for
 * generating keys for use with the Blowfish encryption
 * algorithm.
 */

public final class BlowfishKeyGenerator extends KeyGeneratorSpi {

    private SecureRandom random = null;
    private int keySize = 16;

    /** Creates a new instance of BlowfishKeyGenerator. */
    public BlowfishKeyGenerator() {
        if (!IBMJCE.isClassVerified(getClass()))
            throw new SecurityException(strings[0]);
    }

    /**
     * Initializes this key generator
     * @param random - the source of randomness for this generation
     */
    protected void engineInit(SecureRandom random) {
        this.random = random;
    }

    /**
     * Key generation parameters are not supported; this method
     * always throws.
     * @param params - the key generation parameters
     * @param random - the source of randomness for this generation
     */
    protected void engineInit (AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(strings[4]);
    }

    /**
     * Initializes this key generator with the specified
     * key size  and a user-provided source of randomness
     * @param keySize - the size of the key to be generated
     * @param random - the source of randomness for this generation
     */
    protected void engineInit (int keySize, SecureRandom random) {
        if ((keySize % 8 != 0) || (keySize < 32) || (keySize > 448))
            throw new java.security.InvalidParameterException(strings[3]);
        this.keySize = keySize/8;
        engineInit(random);
    }

    /**
    * Generates a key
    */
    protected SecretKey engineGenerateKey() {
        if (random == null)
            try {
                random = SecureRandom.getInstance(strings[2]);
            } catch (java.security.NoSuchAlgorithmException e) {
                random = new java.security.SecureRandom();
        }
        byte[] keyValue = new byte[keySize];
        random.nextBytes(keyValue);

        return new javax.crypto.spec.SecretKeySpec(keyValue, strings[1]);
    }
    private static final String[] strings;
	static { // Deobfuscation strings
		final String[] strs = new String[5];
		for (int index = 0; index < strs.length; index++) {
			char[] chars = "".toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 5) {
					case 0: mask = 70; break;
					case 1: mask = 41; break;
					case 2: mask = 74; break;
					case 3: mask = 61; break;
					default: mask = 51; break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			strs[index] = new String(chars).intern();
		}
		strings = strs;
	}}
