/*
 * Static helpers that turn raw key bytes into a Key of the kind given by a Cipher key-type
 * constant. X.509 bytes become a PublicKey, PKCS#8 bytes a PrivateKey, and any bytes a
 * SecretKeySpec. KeyFactory lookups first ask the provider whose name is in the string table. They
 * fall back to any installed provider only when that provider lacks the algorithm. The table is
 * filled once by the static block before any helper runs.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class ConstructKeys
{

    /**
     * Slot 1 holds the preferred provider name; slots 0 and 2 go before and after the algorithm
     * name in the not-found message.
     */
    private static final String[] strings;
    // XOR-decodes the string table
    static {
            String[] pieces = new String[3];
            String[] current = pieces;
            int index = 0;
            {
			String input = "";
			int i = -1;
			// Three passes fill slots 0, 1 and 2 in order. The pass that runs with last equal to 1
			// publishes the array and stops.
			while(true) {
            int last = i;
            char[] chars = input.toCharArray();
            int l = chars.length;            
            for(int j=0;l>j;j++) {
				char[] cs = chars;
				int idx = j;
				int off;
				char c = cs[idx];
				int mod = j % 5;
				switch(mod) {
					case 0:
						off = 0xc;
						break;
					case 1:
						off = 0x30;
						break;
					case 2:
						off = 0x4b;
						break;
					case 3:
						off = 0x40;
						break;
					default:
						off = 0x73;
						break;
				}
				char ret = (char) (c ^ off);
				cs[idx] = ret;
			}

{
	String str = new String(chars);
	String tmp = str.intern();
	int op = l;
	switch(last) {
	case 0:
		current[index] = tmp;
		current = pieces;
		index = 2;
		input = "";
		i = 1;
		continue;
	case 1:
		current[index] = tmp;
		strings = pieces;
		break;
	default:                            
		current[index] = tmp;
		current = pieces;
		index = 1;
		input = "";
		i = 0;
		continue;
	}
	break;
}

		}
		}
	}

    static final PublicKey
    decodePublicKey(byte[] rawKey, String keyAlgo)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        PublicKey result = null;;
        try {
            // If the named provider lacks the algorithm, the lookup is retried with no provider. A
            // missing provider or bad key bytes end as an InvalidKeyException with the cause
            // attached.
            result = KeyFactory.getInstance(keyAlgo, strings[1])
            .generatePublic(new X509EncodedKeySpec(rawKey));
        } catch (NoSuchAlgorithmException nsae) {
            try {
                result = KeyFactory.getInstance(keyAlgo)
                .generatePublic(new X509EncodedKeySpec(rawKey));
            } catch (NoSuchAlgorithmException nsae2) {
                throw new NoSuchAlgorithmException(strings[0]
                + keyAlgo + strings[2]);
            } catch (InvalidKeySpecException ike2) { throw new InvalidKeyException(ike2); }
        } catch (InvalidKeySpecException ike) { throw new InvalidKeyException(ike);
        } catch (NoSuchProviderException nspe) { throw new InvalidKeyException(nspe); }
        return result;
    }

    static final PrivateKey
    decodePrivateKey(byte[] rawKey, String keyAlgo)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        PrivateKey result = null;
        try {
            // Returns straight from the named provider on success, so result is assigned only on
            // the fallback path.
            return KeyFactory.getInstance(keyAlgo, strings[1])
            .generatePrivate(new PKCS8EncodedKeySpec(rawKey));
        } catch (NoSuchAlgorithmException nsae) {
            try {
                result = KeyFactory.getInstance(keyAlgo)
                .generatePrivate(new PKCS8EncodedKeySpec(rawKey));
            } catch (NoSuchAlgorithmException nsae2) {
                throw new NoSuchAlgorithmException(strings[0]
                + keyAlgo + strings[2]);
            } catch (InvalidKeySpecException ike2) { throw new InvalidKeyException(ike2); }
        } catch (InvalidKeySpecException ike) { throw new InvalidKeyException(ike);
        } catch (NoSuchProviderException nspe) { throw new InvalidKeyException(nspe); }
        return result;
    }

    static final SecretKey
    makeSecretKey(byte[] rawKey, String keyAlgo)
    {
        // Secret keys need no KeyFactory; the bytes and algorithm name go straight into the spec.
        return new SecretKeySpec(rawKey, keyAlgo);
    }

    /**
     * Any type other than Cipher.PUBLIC_KEY, PRIVATE_KEY or SECRET_KEY leaves result null, and
     * null is returned.
     */
    static final Key constructKey(byte[] rawKey, String algorithm, int type) throws InvalidKeyException, NoSuchAlgorithmException {
        Key result;
        result = null;

        switch (type) {
	case Cipher.PUBLIC_KEY:
	    result = decodePublicKey(rawKey, algorithm);
	    break;
	case Cipher.PRIVATE_KEY:
	    result = decodePrivateKey(rawKey, algorithm);
	    break;
	case Cipher.SECRET_KEY:
	    result = makeSecretKey(rawKey, algorithm);
	    break;
	}
	return result;
    }

}
