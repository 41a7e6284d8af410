package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * This class works with keys of Diffie-Hellman algorithm.
 *
 */
final public class DHKeyFactory extends KeyFactorySpi {
	// messages and class names, stored masked
	private static final String[] strings = new String[9];

	static {
		for (int i = 0; i < strings.length; i++)
			strings[i] = decode("");
	}

	// removes the XOR mask from a stored string
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0: mask = 64; break;
				case 1: mask = 46; break;
				case 2: mask = 50; break;
				case 3: mask = 46; break;
				default: mask = 24; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	* Generates a public key from the public key specification.
	 * @param keySpec the key specification.
	 * @return PublicKey the public key.
	 * @exception InvalidKeySpecException if the key specification is not supported.
	 */
	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws
		InvalidKeySpecException {
		try {
		    if (keySpec instanceof DHPublicKeySpec) {
			    DHPublicKeySpec dhPublicKeySpec = (DHPublicKeySpec) keySpec;

			    return new DHPublicKey(dhPublicKeySpec.getY(), dhPublicKeySpec.getP(), dhPublicKeySpec.getG());
		    }
		    else if (keySpec instanceof X509EncodedKeySpec) {
			    X509EncodedKeySpec x509EncodedKeySpec = (X509EncodedKeySpec) keySpec;

			    return new DHPublicKey(x509EncodedKeySpec.getEncoded());
		    }

		    throw new InvalidKeySpecException(strings[0]);
		}
		catch (InvalidKeyException e) {
		    throw new InvalidKeySpecException(strings[0]);
		}
	}

    /**
     * Generates a private key from the private key specification.
     * @param keySpec the key specification.
     * @return PrivateKey the private key.
     * @exception InvalidKeySpecException if the key specification is not supported.
     */
    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
    throws InvalidKeySpecException {
        try {
            if (keySpec instanceof DHPrivateKeySpec) {
                DHPrivateKeySpec dhPrivateKeySpec = (DHPrivateKeySpec)keySpec;

                return new DHPrivateKey(
                    dhPrivateKeySpec.getX(),
                    dhPrivateKeySpec.getP(),
                    dhPrivateKeySpec.getG()
                    );
            }
            else if (keySpec instanceof PKCS8EncodedKeySpec) {
                return new DHPrivateKey(((PKCS8EncodedKeySpec)keySpec).getEncoded());
            }
        } catch (InvalidKeyException e) { /* do nothing - below will handle */ }

        throw new InvalidKeySpecException(strings[0]);
    }

    /**
     * Returns the specification of the specified key.
     * @param key the key.
     * @param keySpec the specification class.
     * @return a KeySpec object.
     * @exception InvalidKeySpecException if the key or the specification is not supported.
     */
    @Override
    protected KeySpec engineGetKeySpec(Key key, Class keySpec)
    throws InvalidKeySpecException
    {
		try
		{
		    if (key instanceof javax.crypto.interfaces.DHPublicKey)
		    {
				Class publicSpec = Class.forName(strings[6]);
				Class encodedSpec = Class.forName(strings[2]);

				if (publicSpec.isAssignableFrom(keySpec))
				{
					javax.crypto.interfaces.DHPublicKey dhPublicKey = (javax.crypto.interfaces.DHPublicKey)key;
					DHParameterSpec dhParams = dhPublicKey.getParams();

					return new DHPublicKeySpec(dhPublicKey.getY(), dhParams.getP(), dhParams.getG());
				}
		    	else if (encodedSpec.isAssignableFrom(keySpec))
				{
				    return new X509EncodedKeySpec(key.getEncoded());
				}
				else
				{
					throw new InvalidKeySpecException(strings[0]);
	    		}
			}
		    else if (key instanceof javax.crypto.interfaces.DHPrivateKey)
		    {
				Class privateSpec = Class.forName(strings[3]);
				Class encodedSpec = Class.forName(strings[5]);

				if (privateSpec.isAssignableFrom(keySpec))
				{
					javax.crypto.interfaces.DHPrivateKey dhPrivateKey = (javax.crypto.interfaces.DHPrivateKey)key;
					DHParameterSpec dhParams = dhPrivateKey.getParams();

					return new DHPrivateKeySpec(dhPrivateKey.getX(), dhParams.getP(), dhParams.getG());
				}
				else if (encodedSpec.isAssignableFrom(keySpec))
				{
				    return new PKCS8EncodedKeySpec(key.getEncoded());
				}
				else
				{
					throw new InvalidKeySpecException(strings[0]);
				}
		    }
		    else
		    {
				throw new InvalidKeySpecException(strings[1]);
		    }
		}
		catch (ClassNotFoundException e)
		{
	    	throw new InvalidKeySpecException(strings[4] + e.getMessage());
		}
    }

    /**
     * Translates a key of one type into a key of a corresponding type.
     * @param key a Diffie-Hellman public or private key.
     * @exception InvalidKeyException if an error occurs.
     */
	@Override
	protected Key engineTranslateKey(Key key)
	throws InvalidKeyException
    {
		try
		{
		    if (key instanceof javax.crypto.interfaces.DHPublicKey)
		    {
		        if (key instanceof DHPublicKey) return key;

		        DHPublicKeySpec keySpec =
		        (DHPublicKeySpec)engineGetKeySpec(key, DHPublicKeySpec.class);

		        return engineGeneratePublic(keySpec);
		    }
		    else if (key instanceof javax.crypto.interfaces.DHPrivateKey)
		    {
		        if (key instanceof DHPrivateKey) return key;

		        DHPrivateKeySpec keySpec =
		        (DHPrivateKeySpec)engineGetKeySpec(key, DHPrivateKeySpec.class);

		        return engineGeneratePrivate(keySpec);
	    	}
		    else
		    {
				throw new InvalidKeyException(strings[7]);
	    	}
		}
		catch (InvalidKeySpecException e)
		{
	    	throw new InvalidKeyException(strings[8]);
		}
    }
}
