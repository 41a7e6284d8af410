package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class RC4SecretKeyFactory extends SecretKeyFactorySpi
{
	public RC4SecretKeyFactory() {
		if(!IBMJCE.isClassVerified(getClass()))
			throw new SecurityException(strings[9]);
	}

	// Generate a new RC4SecretKey from KeySpec
	@Override
	protected SecretKey engineGenerateSecret(KeySpec keyspec)
		throws InvalidKeySpecException {
		RC4SecretKey key = null;
		try {
			// is keyspec null, or neither RC4KeySpec nor SecretKeySpec?
			if((keyspec == null) || (!(keyspec instanceof RC4KeySpec) &&
				!(keyspec instanceof SecretKeySpec))) {
				throw new InvalidKeySpecException(strings[0]);
			}
			// either RC4KeySpec or SecretKeySpec
			else {
				if(keyspec instanceof RC4KeySpec) {
					key = new RC4SecretKey(((RC4KeySpec) keyspec).getKey());
				}
				else {
					key = new
						RC4SecretKey(((SecretKeySpec) keyspec).getEncoded());
				}
			}
		}
		catch(InvalidKeyException ike) {
		}
		return key;
	}

	// Returns a key specification for a supplied key
	@Override
	protected KeySpec engineGetKeySpec(SecretKey key, Class keyspecclass)
		throws InvalidKeySpecException {
		try {
			// reject a null key or one of the wrong type, algorithm or format
			if((key == null) || (!(key instanceof SecretKey)) ||
				!key.getAlgorithm().equalsIgnoreCase
				(strings[7]) || !key.getFormat().equalsIgnoreCase
				(strings[3])) {
				throw new InvalidKeySpecException(strings[6]);
			}
			Class rc4keyspecclass = Class.forName
				(strings[4]);
			Class secretkeyspecclass = Class.forName
				(strings[2]);
			// if keyspecclass is RC4KeySpec or a subclass, return an
			// RC4KeySpec
			if((keyspecclass != null) &&
				rc4keyspecclass.isAssignableFrom(keyspecclass)) {
				return new RC4KeySpec(key.getEncoded());
			}
			// if keyspecclass is SecretKeySpec or a subclass, return a
			// SecretKeySpec
			else if((keyspecclass != null) &&
				secretkeyspecclass.isAssignableFrom
				(keyspecclass)) {
				return new SecretKeySpec(key.getEncoded(),
					strings[7]);
			}
			// Otherwise throw an InvalidKeySpecException
			else {
				throw new InvalidKeySpecException(strings[0]);
			}
		}
		catch(InvalidKeyException ike) {
			throw new InvalidKeySpecException(strings[5]);
		}
		catch(ClassNotFoundException cnfe) {
			throw new InvalidKeySpecException
				(strings[1] + cnfe.getMessage());
		}
	}

	// Translates a supplied key into a corresponding RC4 key
	@Override
	protected SecretKey engineTranslateKey(SecretKey key)
		throws InvalidKeyException {
		try {
			// reject a null key or one of the wrong algorithm or format
			if((key == null) || (!key.getAlgorithm().equalsIgnoreCase
				(strings[7])) || (!key.getFormat().equalsIgnoreCase
				(strings[3]))) {
				throw new InvalidKeyException(strings[6]);
			}
			if(key instanceof RC4SecretKey) {
				return key;
			}
			return new RC4SecretKey(key.getEncoded());
		}
		catch(InvalidKeyException ike) {
			throw new InvalidKeyException(strings[8]);
		}
	}

	private static final String strings[];

	static {
		// each entry is decoded with a repeating five-character XOR key
		String encoded[] = { "", "", "", "", "", "", "", "", "", "" };
		String tmpStrings[] = new String[encoded.length];
		for(int j = 0; j < encoded.length; j++)
		{
		    char ac[] = encoded[j].toCharArray();
		    for(int k = 0; k < ac.length; k++)
		    {
		        char c = ac[k];
		        char c1;
		        switch(k % 5)
		        {
		        case 0:
		            c1 = '~';
		            break;

		        case 1:
		            c1 = '\025';
		            break;

		        case 2:
		            c1 = '\024';
		            break;

		        case 3:
		            c1 = '\033';
		            break;

		        default:
		            c1 = '\002';
		            break;
		        }
		        ac[k] = (char)(c ^ c1);
		    }
		    tmpStrings[j] = (new String(ac)).intern();
		}
		strings = tmpStrings;
	}
}
