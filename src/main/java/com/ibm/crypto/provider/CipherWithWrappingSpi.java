/*
 * Gives CipherSpi subclasses key wrapping and unwrapping by routing both through the subclass's
 * own engineDoFinal. Wrapping encrypts a key's encoded form; unwrapping decrypts bytes and
 * rebuilds a key of the requested kind. Public and private keys are rebuilt through a KeyFactory,
 * which first asks the provider named in the string table. It falls back to any installed provider
 * only when the named one lacks the algorithm. Secret keys become a SecretKeySpec.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherWithWrappingSpi extends CipherSpi
{

    /**
     * Filled once by the static block; slot 1 is the preferred provider name, and the other slots
     * are message parts.
     */
    private static final String[] strings;
    // XOR-decodes the string table
    static {
            String[] pieces = new String[4];
            String[] current = pieces;
            int index = 0;
            {
			String input = "";
			int i = -1;
			// Four passes fill slots 0 to 3 in order. The pass that runs with last equal to 2
			// publishes the array and leaves the loop.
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
						off = 0x23;
						break;
					case 1:
						off = 0x22;
						break;
					case 2:
						off = 0x7f;
						break;
					case 3:
						off = 0x60;
						break;
					default:
						off = 0x79;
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
		current = pieces;
		index = 3;
		input = "";
		i = 2;
		continue;
	case 2:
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

    protected final byte[]
    engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] keyVal = null;

        try {
            // Get encoding for the key to be wrapped.
            keyVal = key.getEncoded();
            // A key with no encoding, or an empty one, gives nothing to encrypt, so it is refused
            // before the cipher runs.
            if (keyVal == null || keyVal.length == 0) {
                throw new InvalidKeyException(strings[3]);
            }

            // Wrap the plaintext with the specified wrapping key
            return engineDoFinal(keyVal, 0, keyVal.length);
        }
        catch (BadPaddingException e) {}
        // Reached only when engineDoFinal throws BadPaddingException, which is caught without
        // rethrowing, so the caller receives null.
        return null;
    }

    protected final Key
    engineUnwrap(byte[] wrappedKey, String algorithm, int type)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] rawKey = null;
        Key result = null;
        // Either decryption failure becomes an InvalidKeyException with no message or cause.
        try {
            // Unwrap the wrapped key with the specified wrapping key
            rawKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException e) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        // A type other than the three Cipher key constants matches no case, so null is returned.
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

    private final PublicKey
    decodePublicKey(byte[] rawKey, String keyAlgo)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        PublicKey result = null;;
        try {
            // A NoSuchAlgorithmException from the named provider triggers a retry across all
            // installed providers. A NoSuchProviderException, raised when that provider is absent,
            // is not retried and becomes an InvalidKeyException.
            result = KeyFactory.getInstance(keyAlgo, strings[1])
            .generatePublic(new X509EncodedKeySpec(rawKey));
        } catch (NoSuchAlgorithmException nsae) {
            try {
                result = KeyFactory.getInstance(keyAlgo)
                .generatePublic(new X509EncodedKeySpec(rawKey));
            } catch (NoSuchAlgorithmException nsae2) {
                // Neither lookup found the algorithm, so the message is built around the requested
                // algorithm name.
                throw new NoSuchAlgorithmException(strings[2]
                + keyAlgo + strings[0]);
            } catch (InvalidKeySpecException ike2) { throw new InvalidKeyException(ike2); }
        } catch (InvalidKeySpecException ike) { throw new InvalidKeyException(ike);
        } catch (NoSuchProviderException nspe) { throw new InvalidKeyException(nspe); }
        return result;
    }

    private final PrivateKey
    decodePrivateKey(byte[] rawKey, String keyAlgo)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        PrivateKey result = null;
        try {
            // When the named provider succeeds, the method returns at once; result is set only on
            // the fallback path.
            return KeyFactory.getInstance(keyAlgo, strings[1])
            .generatePrivate(new PKCS8EncodedKeySpec(rawKey));
        } catch (NoSuchAlgorithmException nsae) {
            try {
                result = KeyFactory.getInstance(keyAlgo)
                .generatePrivate(new PKCS8EncodedKeySpec(rawKey));
            } catch (NoSuchAlgorithmException nsae2) {
                throw new NoSuchAlgorithmException(strings[2]
                + keyAlgo + strings[0]);
            } catch (InvalidKeySpecException ike2) { throw new InvalidKeyException(ike2); }
        } catch (InvalidKeySpecException ike) { throw new InvalidKeyException(ike);
        } catch (NoSuchProviderException nspe) { throw new InvalidKeyException(nspe); }
        return result;
    }

    private final SecretKey
    makeSecretKey(byte[] rawKey, String keyAlgo)
    {
        // The decrypted bytes are taken as the key material with no length or parity check here.
        return new SecretKeySpec(rawKey, keyAlgo);
    }

}
