package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/** 
* This class generates keys for the ARCFOUR algorithm.
*/

public final class RC4KeyGenerator extends KeyGeneratorSpi {
    private RandomKeyGenerator generator; 
    private static final String strings[];

    // The message strings are stored XOR-masked and unmasked at class load.
    static {
	strings = new String[3];
	strings[0] = decode("");
	strings[1] = decode("");
	strings[2] = decode("");
    }

    private static String decode(String masked) {
	char[] chars = masked.toCharArray();
	for (int n = 0; n < chars.length; n++) {
	    int mask;
	    switch (n % 5) {
		case 0:
		    mask = 67;
		    break;
		case 1:
		    mask = 17;
		    break;
		case 2:
		    mask = 21;
		    break;
		case 3:
		    mask = 104;
		    break;
		default:
		    mask = 33;
		    break;
	    }
	    chars[n] = (char) (chars[n] ^ mask);
	}
	return new String(chars).intern();
    }

    /**
    * The RC4KeyGenerator constructor instantiates an ARCFOUR key generator. 
    * It checks that the class is trusted by the provider, if not it throws
    * "SecurityException". Otherwise it creates the underlying generator.
    */
    public RC4KeyGenerator() {
	if (IBMJCE.isClassVerified(getClass()) == false)  {
	    throw new SecurityException(strings[0]);
	}
	generator = new RandomKeyGenerator(strings[1]);
    }
    /**
    * Initializes this key generator with a source of randomness.
    * @param random The source of randomness for this generator
    */
    @Override
    protected void engineInit(SecureRandom random) {
	generator.engineInit(random);
    }
    
    /**
    * Initialization with a parameter set is not supported.
    *
    * @param params The key generation parameters
    * @param random The source of randomness for this generator.
    *
    *@exception InvalidAlgorithmParameterException always
    */
    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidAlgorithmParameterException {
	throw new InvalidAlgorithmParameterException(strings[2]);
    }
    /**
     * Initializes this key generator for a certain keysize, using the 
     * given source of randomness.
     */
    @Override
    protected void engineInit(int keysize, SecureRandom random) {
	generator.engineInit(keysize, random);
    }
    /**
    * Generates key with the options initialized. 
    */
    @Override
    protected SecretKey engineGenerateKey() {
	return generator.engineGenerateKey();
    }
}
