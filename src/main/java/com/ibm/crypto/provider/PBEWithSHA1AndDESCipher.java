package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This class implements the Password-Based Encryption with SHA1 and DES.
 *
 * @see javax.crypto.CipherSpi
 */
public final class PBEWithSHA1AndDESCipher extends CipherSpi {

    protected  DESCipher desCipher;
    protected  byte[] salt;
    protected int iterationCount = 10;   // Iteration Count

    // Messages and algorithm names, kept in encoded form
    private static final String[] STRINGS;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /**
     * Reverses the XOR encoding of a stored string.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 38;
                    break;
                case 1:
                    mask = 72;
                    break;
                case 2:
                    mask = 57;
                    break;
                case 3:
                    mask = 120;
                    break;
                default:
                    mask = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Creates a PBEWithSHA1AndDESCipher Object
     */
    public PBEWithSHA1AndDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.isClassVerified(getClass()))
		throw new SecurityException(STRINGS[13]);
        desCipher = new DESCipher(STRINGS[11], STRINGS[12]);
    }

    /**
     * Sets mode.
     */
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
	if (mode != null && !mode.equalsIgnoreCase(STRINGS[11]))
	    throw new NoSuchAlgorithmException(STRINGS[14] + mode);
    }

    /**
     * Sets padding mechanism.
     */
    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
	if (padding != null && !padding.equalsIgnoreCase(STRINGS[12]))
	    throw new NoSuchPaddingException(STRINGS[15] + padding);
    }

    /**
     * Returns DES algorithm block size.
     */
    @Override
    protected int engineGetBlockSize() {
	return desCipher.engineGetBlockSize();
    }

    /**
     * Returns DES algorithm output size.
     */
    @Override
    protected int engineGetOutputSize(int length) {
	return desCipher.engineGetOutputSize(length);
    }

    /**
     * Returns Initialization Vector.
     */
    @Override
    protected byte[] engineGetIV() {
	return desCipher.engineGetIV();
    }

    /**
     * Returns ParameterSpec.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
	if (salt == null)
	    return null;
	PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
	try {
	    AlgorithmParameters algParams =
		    AlgorithmParameters.getInstance(STRINGS[2],
					    STRINGS[3]);
	    algParams.init(pbeSpec);
	    return algParams;
	} catch(NoSuchAlgorithmException e) {
	    throw new RuntimeException(STRINGS[4]);
	} catch (InvalidParameterSpecException e) {
	    throw new RuntimeException(pbeSpec.getClass() + STRINGS[1]);
	} catch (NoSuchProviderException e) {
	    throw new RuntimeException(STRINGS[5]);
	}
    }

    /**
     * Initialize this cipher instance
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException {
	if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
	    throw new InvalidKeyException(STRINGS[0]);
	try { // spec == null
	    engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
	} catch(InvalidAlgorithmParameterException e) {
	    throw new RuntimeException(e.getMessage());  // should never happen
	}
    }

    /**
     * Initialize this cipher instance with the specified
     * key, AlgorithmParameterSpec object, and source of randomness.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec,
				SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
	// Decryption and unwrapping need the salt from the given parameters
	if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
	    if (spec == null)
		throw new InvalidAlgorithmParameterException(STRINGS[0]);

	try {
	    if (key == null ||
		    !key.getAlgorithm().toUpperCase()
				.startsWith(STRINGS[9]) ) throw new InvalidKeyException(STRINGS[7]);

	    // Create a set of parameters that can be supplied to the
	    // underlying DES

	    if (spec == null) {
		// generate the salt
		salt = new byte[8];
		random.nextBytes(salt);
	    } else if (spec instanceof PBEParameterSpec) {
		salt = ((PBEParameterSpec)spec).getSalt();
		if (salt.length != 8) throw
			new
			InvalidAlgorithmParameterException
			(STRINGS[6]);
		iterationCount = ((PBEParameterSpec)spec).getIterationCount();
	    } else throw
			new InvalidAlgorithmParameterException
			(STRINGS[8]);

	    byte[] pass = key.getEncoded();
	    byte[] concatenated = new byte[pass.length + salt.length];

	    // First, concatenate pass with salt
	    System.arraycopy(pass, 0, concatenated, 0, pass.length);

	    // Wipe out old copy of password
	    java.util.Arrays.fill(pass, (byte) 0x00);

	    // Copy the salt into the next section of concatenation
	    System.arraycopy(salt, 0, concatenated, pass.length, salt.length);

	    MessageDigest md = MessageDigest.getInstance(STRINGS[10],
					STRINGS[3]);

	    // For each loop of as specified by the iteration count
	    // Hash the data with the specified algorithm and
	    // replace the old data with the new hash.
	    byte[] newval = concatenated;
	    for (int i = 0; i < iterationCount; i++) {
		md.update(newval);
		newval = md.digest();
	    }

	    // Wipe out old copy of concatenated data (key+salt)
	    java.util.Arrays.fill(concatenated, (byte) 0x00);

	    DESKey desKey = new DESKey(newval); // Keep first 8 bytes for DES key

	    // Take the next 8 bytes of the hashed data as the IV.
	    IvParameterSpec ivSpec = new IvParameterSpec(newval, 8, 8);

	    desCipher.engineInit(opmode, desKey, ivSpec, random );
	} catch(NoSuchAlgorithmException e) {
	    throw new RuntimeException(e.getMessage());
	} catch (NoSuchProviderException e) {
	    throw new RuntimeException(e.getMessage());
	}
    }


    /**
     * Initialize this cipher instance with the specified
     * key, AlgorithmParameters object, and source of randomness.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters
				params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
	PBEParameterSpec spec = null;
	if (params != null) {
	    try {
		spec =
		    params.getParameterSpec(PBEParameterSpec.class);
	    } catch (InvalidParameterSpecException e) {
		throw
		    new InvalidAlgorithmParameterException(STRINGS[16]);
	    }
	}
	engineInit(opmode, key, spec, random);
    }

    /**
     * Continue a multi-part encryption/decryption operation.
     */
    @Override
    protected byte[] engineUpdate(byte[] in, int offset, int len) {
	return desCipher.engineUpdate(in, offset, len);
    }

    /**
     * Continue a multi-part encryption/decryption operation.
     */
    @Override
    protected int engineUpdate(byte[] in, int offset, int len, byte[] out,
			       int outOffset)
		throws ShortBufferException {
	return desCipher.engineUpdate(in, offset, len, out, outOffset);
    }

    /**
     * Finish a multi-part encryption/decryption operation.
     */
    @Override
    protected byte[] engineDoFinal(byte[] in, int offset, int len)
		throws IllegalBlockSizeException, BadPaddingException {
	return desCipher.engineDoFinal(in, offset, len);
    }

    /**
     * Finish a multi-part encryption/decryption operation.
     */
    @Override
    protected int engineDoFinal(byte[] in, int inOffset, int len, byte[] out,
				int outOffset)
		throws ShortBufferException, IllegalBlockSizeException,
		       BadPaddingException {
	return desCipher.engineDoFinal(in, inOffset, len, out, outOffset);
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
		return 56;
    }

    /*
    * Wrap a key.
    */
    @Override
    protected byte[] engineWrap(Key key)
		throws IllegalBlockSizeException, InvalidKeyException {

	byte[] keyVal;
	try {
	    keyVal = key.getEncoded();
	    if (keyVal == null  ||  keyVal.length == 0) {
		throw new InvalidKeyException(STRINGS[17]);
	    }

	    return engineDoFinal(keyVal, 0, keyVal.length);

      }
      catch (BadPaddingException e) {
      }
      return null;
    }

    /**
     * Unwrap a previously wrapped key.
     *
     * @param wrappedKey the key to be unwrapped.
     *
     * @param wrappedKeyAlgorithm the algorithm associated with the wrapped
     * key.
     *
     * @param wrappedKeyType the type of the wrapped key. This must be one
     * of <code>SECRET_KEY</code>, <code>PRIVATE_KEY</code>,
     * or <code>PUBLIC_KEY</code>.
     *
     * @return the unwrapped key, or null for any other key type.
     *
     * @exception NoSuchAlgorithmException if no installed providers
     * can create keys of type <code>wrappedKeyType</code> for the
     * <code>wrappedKeyAlgorithm</code>.
     *
     * @exception InvalidKeyException if <code>wrappedKey</code> does not
     * represent a wrapped key of type <code>wrappedKeyType</code> for
     * the <code>wrappedKeyAlgorithm</code>.
     */
    @Override
    protected Key engineUnwrap(byte[] wrappedKey,
		String wrappedKeyAlgorithm, int wrappedKeyType)
		throws InvalidKeyException, NoSuchAlgorithmException {

	byte[] rawKey;

	try {
	    rawKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	} catch (BadPaddingException e) {
	    // Generate uniform InvalidKeyException
	    throw new InvalidKeyException();
	} catch (IllegalBlockSizeException e) {
	    throw new InvalidKeyException();
	}

	switch (wrappedKeyType) {
	case(javax.crypto.Cipher.PUBLIC_KEY):
	    return ConstructKeys.decodePublicKey(rawKey,wrappedKeyAlgorithm);

	case(javax.crypto.Cipher.PRIVATE_KEY):
	    return ConstructKeys.decodePrivateKey(rawKey,wrappedKeyAlgorithm);

	case(javax.crypto.Cipher.SECRET_KEY):
	    return ConstructKeys.makeSecretKey(rawKey,wrappedKeyAlgorithm);
	default:
	    return null;
	}
    }

}
