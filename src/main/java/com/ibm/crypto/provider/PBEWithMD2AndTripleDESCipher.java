/*
 * Implements a cipher service that derives a DESede key and IV from a secret key and an 8-byte
 * salt, then hands all block work to an inner DESedeCipher. The init methods do all the
 * derivation. They take or generate the salt and run an iterated digest over each salt half joined
 * with the key bytes. Then they initialize the inner cipher. Update, final, block size, output
 * size and IV calls are forwarded to that cipher. The salt and iteration count kept in fields feed
 * engineGetParameters, so parameters exist only after an init.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD2AndTripleDESCipher extends CipherSpi
{
	/**
	 * Digest rounds per salt half. It stays 10 unless a PBEParameterSpec supplies a count, and an
	 * init without parameters reuses whatever value the field already holds.
	 */
	protected int iterationCount = 10;
	/**
	 * Set by each init and null before the first one, which is how engineGetParameters knows it
	 * has nothing to report.
	 */
	protected byte[] salt;
	protected DESedeCipher desCipher;
	private static final String[] strings;

	public PBEWithMD2AndTripleDESCipher()
		throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		// Refuse instantiation unless the provider accepts this class
		if (!IBMJCE.isClassVerified(getClass()))
			throw new SecurityException(strings[7]);

		// Mode and padding are fixed here once; the engineSet methods below only compare requests
		// against the same names.
		desCipher = new DESedeCipher();
		desCipher.engineSetMode(strings[8]);
		desCipher.engineSetPadding(strings[6]);
	}

	protected void engineSetMode(String mode)
		throws NoSuchAlgorithmException
	{
		// Null or the one mode name given to desCipher is accepted and ignored; any other name
		// fails with the name appended to the message.
		if (mode != null && !mode.equalsIgnoreCase(strings[8]))
			throw new NoSuchAlgorithmException(strings[15] + mode);
		else
			return;
	}

	protected void engineSetPadding(String padding)
		throws NoSuchPaddingException
	{
		if (padding != null && !padding.equalsIgnoreCase(strings[6]))
			throw new NoSuchPaddingException(strings[5] + padding);
		else
			return;
	}

	protected int engineGetBlockSize()
	{
		return desCipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int inputLen)
	{
		return desCipher.engineGetOutputSize(inputLen);
	}

	protected byte[] engineGetIV()
	{
		return desCipher.engineGetIV();
	}

	protected AlgorithmParameters engineGetParameters()
	{
		AlgorithmParameters params = null;
		if(salt == null)
			return null;
		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
		try
		{
			// Both the algorithm and provider names come from the table; the checked lookup
			// failures become unchecked because this method declares none.
			params = AlgorithmParameters.getInstance(strings[3], strings[2]);
			params.init(pbeSpec);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new RuntimeException(strings[4]);
		}
		catch(InvalidParameterSpecException e)
		{
			throw new RuntimeException(pbeSpec.getClass() + strings[0]);
		}
		catch(NoSuchProviderException nsprovexc)
		{
			throw new RuntimeException(strings[1]);
		}
		return params;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException
	{
		// Without parameters there is no way to supply the salt used at encryption, so decrypt and
		// unwrap are refused; other modes continue with a random salt.
		if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
			throw new InvalidKeyException(strings[10]);
		try
		{
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		}
		catch(InvalidAlgorithmParameterException e)
		{
			// Rethrown unchecked because this overload may only declare InvalidKeyException.
			throw new RuntimeException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Only DECRYPT_MODE is checked here, since decryption needs the salt and count that only a
		// parameter spec carries.
		if(opmode == Cipher.DECRYPT_MODE && params == null)
			throw new InvalidAlgorithmParameterException(strings[10]);
		try
		{
			// The key's algorithm name, uppercased, must begin with the table's prefix; a null key
			// fails the same way.
			if(key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[14]))
				throw new InvalidKeyException(strings[11]);
			byte[] keyBytes = key.getEncoded();
			if(params == null)
			{
				// iterationCount is left as is here, so the count used is 10 or whatever an
				// earlier init set.
				salt = new byte[8];
				random.nextBytes(salt);
			}
			else if(params instanceof PBEParameterSpec)
			{
				salt = ((PBEParameterSpec)params).getSalt();
				// Exactly 8 bytes are required because the derivation splits the salt into two
				// 4-byte halves.
				if(salt.length != 8)
					throw new InvalidAlgorithmParameterException(strings[13]);
				iterationCount = ((PBEParameterSpec)params).getIterationCount();
			}
			else
			{
				throw new InvalidAlgorithmParameterException(strings[9]);
			}
			MessageDigest md = MessageDigest.getInstance(strings[12], strings[2]);
			// If both salt halves are equal, reorder the first half
			int idx;
			// idx stops at the first differing position and reaches 4 only when salt[0..3] equals
			// salt[4..7].
			for(idx = 0; idx < 4 && salt[idx] == salt[idx + 4]; idx++) { }
			if(idx == 4)
			{
				// Swapping 0 with 3 and 1 with 2 reverses the first half. For example, 01 02 03 04
				// 01 02 03 04 becomes 04 03 02 01 01 02 03 04, so the two halves start different
				// digest chains.
				for(int j = 0; j < 2; j++)
				{
					byte tmp = salt[j];
					salt[j] = salt[3 - j];
					salt[3 - j] = tmp;
				}

			}
			// Derive the 24-byte DESede key and the IV from the two salt halves
			byte[] desKeyBytes = null;
			DESedeKey desKey = null;
			IvParameterSpec ivSpec = null;
			for(int half = 0; half < 2; half++)
			{
				byte[] digest = new byte[salt.length / 2];
				System.arraycopy(salt, half * (salt.length / 2), digest, 0, digest.length);
				// Each round hashes the previous value followed by the key bytes; with an
				// iterationCount of 0 the result stays the raw 4-byte half.
				for(int round = 0; round < iterationCount; round++)
				{
					md.update(digest);
					md.update(keyBytes);
					digest = md.digest();
				}

				if(half == 0)
				{
					// For a digest of length d, the first half's result fills key bytes 0 to d-1;
					// with d = 16 that is bytes 0-15 of 24.
					desKeyBytes = new byte[24];
					System.arraycopy(digest, 0, desKeyBytes, 0, digest.length);
				}
				else
				{
					// The second result gives its first d/2 bytes to key offset d and its last d/2
					// bytes as the IV; with d = 16 this fills bytes 16-23 and yields an 8-byte IV.
					System.arraycopy(digest, 0, desKeyBytes, digest.length, digest.length / 2);
					ivSpec = new IvParameterSpec(digest, digest.length / 2, digest.length / 2);
				}
			}

			// Clears the array returned by getEncoded once both digest chains are done with it.
			for(int pos = 0; pos < keyBytes.length; pos++)
				keyBytes[pos] = 0;

			desKey = new DESedeKey(desKeyBytes);
			desCipher.engineInit(opmode, desKey, ivSpec, random);
		}
		catch(NoSuchAlgorithmException nsalgexc)
		{
			// Digest lookup failures become unchecked because this method declares neither
			// exception.
			throw new RuntimeException(nsalgexc.getMessage());
		}
		catch(NoSuchProviderException nsprovexc)
		{
			throw new RuntimeException(nsprovexc.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		PBEParameterSpec pbeSpec = null;
		if(params != null)
			try
			{
				// Only a PBEParameterSpec view is used. Parameters that cannot give one are
				// reported as invalid, while null parameters reach the main init as a null spec.
				pbeSpec = params.getParameterSpec(javax.crypto.spec.PBEParameterSpec.class);
			}
			catch(InvalidParameterSpecException e)
			{
				throw new InvalidAlgorithmParameterException(strings[17]);
			}
		engineInit(opmode, key, pbeSpec, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		return desCipher.engineUpdate(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws ShortBufferException
	{
		return desCipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
		throws IllegalBlockSizeException, BadPaddingException
	{
		return desCipher.engineDoFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		return desCipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	protected int engineGetKeySize(Key key)
		throws InvalidKeyException
	{
		// Returned for any key: 168 bits, three 56-bit DES keys.
		return 168;
	}

	protected byte[] engineWrap(Key key)
		throws IllegalBlockSizeException, InvalidKeyException
	{
		byte[] wrapped = null;
		try
		{
			byte[] encoded = key.getEncoded();
			if(encoded == null || encoded.length == 0)
				throw new InvalidKeyException(strings[16]);
			// Wrapping is one final operation over the encoded key; a BadPaddingException is
			// swallowed, leaving null as the result.
			wrapped = engineDoFinal(encoded, 0, encoded.length);
		}
		catch (BadPaddingException badpexc) {}
		return wrapped;
	}

	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		Key key = null;
		byte[] encoded;
		try
		{
			// Padding and block-size failures both surface as an InvalidKeyException with no
			// message.
			encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		}
		catch(BadPaddingException badpexc)
		{
			throw new InvalidKeyException();
		}
		catch(IllegalBlockSizeException e)
		{
			throw new InvalidKeyException();
		}
		// The key type picks the ConstructKeys decoder; any other type leaves key null, and null
		// is returned.
		if(wrappedKeyType == Cipher.PUBLIC_KEY)
		{
			key = ConstructKeys.decodePublicKey(encoded, wrappedKeyAlgorithm);
		}
		else if(wrappedKeyType == Cipher.PRIVATE_KEY)
		{
			key = ConstructKeys.decodePrivateKey(encoded, wrappedKeyAlgorithm);
		}
		else if(wrappedKeyType == Cipher.SECRET_KEY)
		{
			key = ConstructKeys.makeSecretKey(encoded, wrappedKeyAlgorithm);
		}
		return key;
	}
	/**
	 * Runs once at class load, so the table is complete before any constructor or method reads
	 * strings.
	 */
	static 
	{ 
		// Decodes the XOR-masked message table
		String table[] = new String[18];
		String strBlocks[] = table;
		int intBlkCount = 0;
		String s = "";
		int state = -1;

		do
		{
			// Each pass unmasks one entry by XORing characters with 33, 116, 118, 104 and 12 in
			// turn, repeating every five positions.
			char chars[] = s.toCharArray(); 
			int strLength = chars.length;
			for(int i1 = 0; i1 < strLength; i1++)
			{ 
				switch(i1%5){
				case 0 :
					chars[i1] ^= 33;
					break;
				case 1 :
					chars[i1] ^= 116;
					break;
				case 2 :
					chars[i1] ^= 118;
					break;
				case 3 :
					chars[i1] ^= 104;
					break;
				default :
					chars[i1] ^= 12;
				}
			}
			String s1 = (new String(chars)).intern();
			// state starts at -1, so the default case stores entry 0, and each numbered case
			// stores the next index until state 16 writes index 17.
			switch(state)
			{
			case 0:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=2; s = ""; state=1; continue;
			case 1:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=3; s = ""; state=2; continue;
			case 2:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=4; s = ""; state=3; continue;
			case 3:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=5; s = ""; state=4; continue;
			case 4:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=6; s = ""; state=5; continue;
			case 5:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=7; s = ""; state=6; continue;
			case 6:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=8; s = ""; state=7; continue;
			case 7:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=9; s = ""; state=8; continue;
			case 8:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=10; s = ""; state=9; continue;
			case 9:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=11; s = ""; state=10; continue;
			case 10:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=12; s = ""; state=11; continue;
			case 11:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=13; s = ""; state=12; continue;
			case 12:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=14; s = ""; state=13; continue;
			case 13:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=15; s = ""; state=14; continue;
			case 14:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=16; s = ""; state=15; continue;
			case 15:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=17; s = ""; state=16; continue;
			case 16:
				// The table is published to strings only after its last entry is stored, and the
				// break after the switch ends the loop.
				strBlocks[intBlkCount] = s1; strings = table; break;
			default:
				strBlocks[intBlkCount] = s1; strBlocks = table; intBlkCount=1; s = ""; state=0; continue;
			}
			break; 
		} while(true);
	}

}
