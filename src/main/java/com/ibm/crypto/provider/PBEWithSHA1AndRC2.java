/*
 * Turns a password key and an 8-byte salt into an RC2 key and IV, then hands all cipher work to a
 * wrapped RC2 instance. Each init overload ends in the AlgorithmParameterSpec one. That overload
 * checks the key, picks or generates the salt, hashes password plus salt repeatedly and
 * initializes the inner cipher. Salt and iteration count stay in fields so engineGetParameters can
 * report them after init. Update, final, size and IV calls forward to the inner cipher, so they
 * rely on a prior init, and key wrapping and unwrapping reuse the same doFinal path.
 */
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
 * This is a Password Based Encryption implementation with 
 * SHA-1 and RC2.
 */

public final class PBEWithSHA1AndRC2 extends CipherSpi
{
	/**
	 * Default used when init gets no spec; a PBEParameterSpec overwrites it, and the new count
	 * stays for later inits on this instance.
	 */
	protected int iterationCount = 10;
	/**
	 * Null until an init has set it, which is why engineGetParameters returns null before then.
	 */
	protected byte[] salt;
	/**
	 * Created once in the constructor and reinitialized by every engineInit call.
	 */
	protected RC2 cipher;

	public PBEWithSHA1AndRC2() throws
	NoSuchAlgorithmException,
	NoSuchPaddingException
	{
		// Construction fails with SecurityException unless the provider reports this class as
		// verified.
		if (!IBMJCE.isClassVerified(this.getClass()))
			throw new SecurityException(strings[8]);
		
		// The inner cipher gets the mode and padding names strings[9] and strings[10], the only
		// names the two setters accept, so those setters just validate and never reconfigure it.
		cipher = new RC2(strings[9], strings[10]);
	}

	// throws error if mode is not the supported one
	protected void engineSetMode(String mode) 
		throws NoSuchAlgorithmException
	{
		// A null mode is accepted and the comparison ignores case.
		if (mode != null && !mode.equalsIgnoreCase(strings[9]))
				throw new NoSuchAlgorithmException(strings[11] + mode);
	}

	// throws error if padding is not the supported one
	protected void engineSetPadding(String padding) 
		throws NoSuchPaddingException
	{
		if (padding != null && !padding.equalsIgnoreCase(strings[10]))
				throw new NoSuchPaddingException(strings[17] + padding);
		
	}

	// return cipher block size 
	protected int engineGetBlockSize() 
	{
		return cipher.engineGetBlockSize();
	}

	// return len of output data
	protected int engineGetOutputSize(int inputLen) 
	{
		return cipher.engineGetOutputSize(inputLen);
	}

	// return IV
	protected byte[] engineGetIV() 
	{
		return cipher.engineGetIV();
	}

    /**
	 * private APIs defined by JCE to support parameter APIs
	 */
	protected AlgorithmParameters engineGetParameters() 
	{
		AlgorithmParameters params;
		if (salt == null)
			return null;

		// Pairs the current salt with iterationCount, which is either the last spec's count or the
		// default 10.
		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
		
		try 
		{
			// Uses the provider named by strings[0], the same one init uses for the digest;
			// checked lookup and init failures become RuntimeException because this method cannot
			// throw them.
			params = AlgorithmParameters.getInstance(
						strings[13],
						strings[0]);
			params.init(pbeSpec);
		
		} 
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(strings[15]);
		}
		catch (InvalidParameterSpecException e) 
		{
			throw new RuntimeException(pbeSpec.getClass() + strings[12]);
		}
		catch (NoSuchProviderException e)
		{
			throw new RuntimeException(strings[14]);
		}
		return params;
	}

	// Decryption and unwrapping need explicit parameters (salt and
	// iteration count), so they are rejected here.
	protected void engineInit(int opmode, Key key, SecureRandom random) 
		throws InvalidKeyException
	{
		// Without parameters a fresh random salt would be made, which cannot match the salt used
		// at encryption, so decrypt and unwrap are refused here.
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
			throw new InvalidKeyException(strings[2]);
		
		try 
		{
			// The checked parameter exception is rethrown unchecked because this overload cannot
			// declare it.
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} 
		catch (InvalidAlgorithmParameterException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * private APIs defined by JCE to support parameter APIs
	 */
	protected void engineInit(int opmode, Key key, 
							  AlgorithmParameterSpec params, 
							  SecureRandom random) 
		throws InvalidKeyException, 
		InvalidAlgorithmParameterException
	{
		// Repeats the rule because callers can reach this overload directly with a null spec.
		if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
			&& params == null)
			throw new InvalidAlgorithmParameterException(strings[2]);

		try 
		{
			// check parameter
			if (key == null || 
				!key.getAlgorithm().toUpperCase().startsWith(strings[5]))
				throw new InvalidKeyException(strings[6]);

			// No spec means a random 8-byte salt with the current iteration count.
			if (params == null)
			{
				// using default value for salt and iterations if parameters
				// are absent; this should not occur during decryption.
				salt = new byte[8];
				random.nextBytes(salt);
			} 
			else if (params instanceof PBEParameterSpec) 
			{
				salt = ((PBEParameterSpec)params).getSalt();
				// Only 8-byte salts pass; a 16-byte salt fails here before any hashing, and the
				// salt field keeps the rejected array.
				if (salt.length != 8) 
					throw new InvalidAlgorithmParameterException(strings[4]);
				
				iterationCount = ((PBEParameterSpec)params).getIterationCount();
			} 
			else
			{
				throw new InvalidAlgorithmParameterException(strings[1]);
			}
        
			// based on key, salt and iteration count generate key and IV
			byte[] pwArray = key.getEncoded();
			// Password bytes come first, then the salt; a 6-byte encoded password and 8-byte salt
			// give a 14-byte buffer.
			byte[] pwAndSalt = new byte[pwArray.length + salt.length];
			System.arraycopy(pwArray, 0, pwAndSalt, 0, pwArray.length);
        	
			// destroy unused values
			java.util.Arrays.fill(pwArray, (byte)0); 
        	
			// pwArray was zeroed but its length is unchanged, so the salt still lands right after
			// the password bytes.
			System.arraycopy(salt, 0, pwAndSalt, pwArray.length, salt.length);

			// hash 
			MessageDigest sha = 
				MessageDigest.getInstance(strings[3], strings[0]);

			// The first pass hashes the combined buffer and each later pass hashes only the
			// previous digest; with count 10 the digest is computed 10 times.
			byte[] result = pwAndSalt;
			int i = 0;
			while (i < iterationCount) 
			{
				sha.update(result);
				result = sha.digest();
				i++;
			} 
			// destroy unused values
			java.util.Arrays.fill(pwAndSalt, (byte)0);

			// key
			RC2SecretKey rc2Key = new RC2SecretKey(result);

			// IV
			AlgorithmParameterSpec iv = 
				new javax.crypto.spec.IvParameterSpec(result, 8, 8);

			// The whole final digest array goes to RC2SecretKey while the IV is copied from its
			// bytes 8 to 15, and the inner cipher runs in the same opmode as this one.
			cipher.engineInit(opmode, rc2Key, iv, random);
		} 
		catch (NoSuchAlgorithmException e) 
		{
			throw new RuntimeException(e.getMessage());
		}
		catch (NoSuchProviderException e) 
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	* private APIs defined by JCE to support parameter APIs
	*/
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
				SecureRandom random)throws InvalidKeyException,
				InvalidAlgorithmParameterException
	{
		// A null AlgorithmParameters becomes a null spec, so the decrypt and unwrap rejection
		// above still applies.
		AlgorithmParameterSpec paramSpec = null;
		if (params != null) 
		{
			try 
			{
				 // A parameter object that cannot yield a PBEParameterSpec is reported as
				 // InvalidAlgorithmParameterException.
				 paramSpec = (PBEParameterSpec) 
				 	params.getParameterSpec(PBEParameterSpec.class);
			} 
			catch (InvalidParameterSpecException e) 
			{
				throw new InvalidAlgorithmParameterException(strings[16]);
			}

		} 
		engineInit(opmode, key, paramSpec, random);
	}

	// updates data
	protected byte[] engineUpdate(byte[] input, int offset, int inputLen) 
	{
		// delegate to the RC2 cipher
		return cipher.engineUpdate(input, offset, inputLen);
	}

	// updates data
	protected int engineUpdate(byte[] input, int offset, int inputLen, 
							   byte[] output, int outputOffset) throws
		ShortBufferException
	{
		// The output array needs the room that engineGetOutputSize reports, or the inner cipher
		// throws ShortBufferException.
		return cipher.engineUpdate(
			input, offset, inputLen, output, outputOffset);
	}

	// final result based on previously updated data
	protected byte[] engineDoFinal(byte[] input, int offset, int inputLen) 
		throws IllegalBlockSizeException, BadPaddingException
	{
		return cipher.engineDoFinal(input, offset, inputLen);
	}

	// final result based on previously updated data
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, 
							    byte[] output, int outputOffset) throws
		ShortBufferException, IllegalBlockSizeException, 
		BadPaddingException 
	{
		return cipher.engineDoFinal(
			input, inputOffset, inputLen, output, outputOffset);
	} 

	protected int engineGetKeySize(Key key) throws InvalidKeyException
	{
		// Returns 128 whatever key is passed; the key is not examined.
		return 128;
	}

	// wrap a key using this algorithm
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
							InvalidKeyException 
	{
		byte[] encKey, encryptedKey;
		encryptedKey  = null;
		try
		{
			encKey = key.getEncoded();
    
			// A key with no encoded form, or an empty one, cannot be wrapped.
			if (encKey == null || encKey.length == 0)
				throw new InvalidKeyException(strings[7]);

			// Encrypts the encoded key in one doFinal on the inner cipher, so the instance must
			// already be initialized.
			encryptedKey = engineDoFinal(encKey, 0, encKey.length);
		} 
		catch (BadPaddingException e) {}

		return encryptedKey;
	}

	/**
	* unwraps the specified key by decrypting and reconstructing it.
	* @param wrappedKey - the key to unwrap
	* @param wrappedKeyAlgorithm - used to construct the key
	* @param wrappedKeyType - one of SECRET_KEY, PRIVATE_KEY or PUBLIC_KEY
	* @returns Key - reconstructed key
	*/
	protected Key engineUnwrap(byte[] wrappedKey, 
				   String wrappedKeyAlgorithm, 
				   int wrappedKeyType)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		Key result = null;
		byte[] decryptedBytes;
		try
		{
			// Padding and block-size failures while decrypting are both reported as a bare
			// InvalidKeyException.
			decryptedBytes = 
				engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} 
		catch (BadPaddingException e)
		{
			throw new InvalidKeyException();
		} 
		catch (IllegalBlockSizeException e)
		{
			throw new InvalidKeyException();
		}
		
		// ConstructKeys rebuilds the key by type; any other type value leaves result null.
		switch (wrappedKeyType)
		{
			case Cipher.PUBLIC_KEY: 
				result = ConstructKeys.decodePublicKey(decryptedBytes, wrappedKeyAlgorithm);
				break;
			case Cipher.PRIVATE_KEY:
				result = ConstructKeys.decodePrivateKey(decryptedBytes, wrappedKeyAlgorithm);
				break;
			case Cipher.SECRET_KEY:
				result = ConstructKeys.makeSecretKey(decryptedBytes, wrappedKeyAlgorithm);
				break;
		}
		return result;
	}
	
    /* Decrypt the strings */
    private static final String[] strings;
    static {
	// Fills 18 slots one per loop pass: each pass decodes the current literal, stores it at index,
	// then sets index, the next literal and the next state.
	String[] table = new String[18];
	String[] target = table;
	int index = 0;
	String encoded = "";
	int next = -1;
	decode:
	while (true) {
	    int current = next;
	    char[] chars = encoded.toCharArray();
	    int length = chars.length;
	    char[] buffer = chars;
	    for (int i = 0; length > i; i++) {
		char[] cs = buffer;
		int pos = i;
		char c = cs[pos];
		int mask;
		// The XOR mask repeats every five characters, so the character at position 7 takes the
		// case 2 mask, 101.
		switch (i % 5) {
		case 0:
		    mask = 66;
		    break;
		case 1:
		    mask = 112;
		    break;
		case 2:
		    mask = 101;
		    break;
		case 3:
		    mask = 109;
		    break;
		default:
		    mask = 81;
		}
		cs[pos] = (char) (c ^ mask);
	    }
	    // Interning lets equal decoded strings share one instance.
	    String string = new String(buffer).intern();
	    int i = length;
	    // current holds the state chosen by the previous pass; the first pass starts at -1, hits
	    // default and fills slot 0, then states 0 to 16 fill slots 1 to 17 in order.
	    switch (current) {
	    case 0:
		target[index] = string;
		target = table;
		index = 2;
		encoded = "";
		next = 1;
		break;
	    case 1:
		target[index] = string;
		target = table;
		index = 3;
		encoded = "";
		next = 2;
		break;
	    case 2:
		target[index] = string;
		target = table;
		index = 4;
		encoded = "";
		next = 3;
		break;
	    case 3:
		target[index] = string;
		target = table;
		index = 5;
		encoded = "";
		next = 4;
		break;
	    case 4:
		target[index] = string;
		target = table;
		index = 6;
		encoded = "";
		next = 5;
		break;
	    case 5:
		target[index] = string;
		target = table;
		index = 7;
		encoded = "";
		next = 6;
		break;
	    case 6:
		target[index] = string;
		target = table;
		index = 8;
		encoded = "";
		next = 7;
		break;
	    case 7:
		target[index] = string;
		target = table;
		index = 9;
		encoded = "";
		next = 8;
		break;
	    case 8:
		target[index] = string;
		target = table;
		index = 10;
		encoded = "";
		next = 9;
		break;
	    case 9:
		target[index] = string;
		target = table;
		index = 11;
		encoded = "";
		next = 10;
		break;
	    case 10:
		target[index] = string;
		target = table;
		index = 12;
		encoded = "";
		next = 11;
		break;
	    case 11:
		target[index] = string;
		target = table;
		index = 13;
		encoded = "";
		next = 12;
		break;
	    case 12:
		target[index] = string;
		target = table;
		index = 14;
		encoded = "";
		next = 13;
		break;
	    case 13:
		target[index] = string;
		target = table;
		index = 15;
		encoded = "";
		next = 14;
		break;
	    case 14:
		target[index] = string;
		target = table;
		index = 16;
		encoded = "";
		next = 15;
		break;
	    case 15:
		target[index] = string;
		target = table;
		index = 17;
		encoded = "";
		next = 16;
		break;
	    case 16:
		target[index] = string;
		// The table is published only after slot 17 is written, and the labeled break ends the
		// loop.
		strings = table;
		break decode;
	    default:
		target[index] = string;
		target = table;
		index = 1;
		encoded = "";
		next = 0;
	    }
	}
    }
}
