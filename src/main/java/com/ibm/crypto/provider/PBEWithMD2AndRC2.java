/*
 * Adapts a password-style key into a block cipher by deriving the cipher's key and IV from a
 * digest of the key bytes and a salt, then passing all data processing to a wrapped RC2 instance.
 * An engineInit overload must run before any update, final, wrap or unwrap call. The
 * AlgorithmParameters and key-only init overloads both funnel into the AlgorithmParameterSpec
 * overload, which does the derivation. salt and iterationCount are kept between calls, so
 * engineGetParameters reports whatever the last init used. A static block fills the message and
 * name table from masked strings when the class loads.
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

public final class PBEWithMD2AndRC2 extends CipherSpi
{
	/**
	 * Does all block processing, IV handling and sizing for this class, and is re-initialised with
	 * a freshly derived key on every init.
	 */
	protected RC2 rc2Cipher;
    
	/**
	 * Stays null until an init succeeds, so engineGetParameters returns null before the first
	 * init.
	 */
	protected byte[] salt;
	/**
	 * Replaced only when init receives a PBEParameterSpec; an init with null params keeps the
	 * previous value, which is 10 on a new instance.
	 */
	protected int iterationCount = 10;
	
	public PBEWithMD2AndRC2() throws NoSuchAlgorithmException, NoSuchPaddingException
	{
        // Construction fails with SecurityException unless the provider reports this class as
        // verified.
        if(!IBMJCE.isClassVerified(getClass())) 
        {
			throw new SecurityException(encodedStrings[11]);
        }

		// Built with table entries 0 and 10, the same entries engineSetMode and engineSetPadding
		// accept, so only the wrapped cipher's fixed mode and padding can be requested.
		rc2Cipher = new RC2(encodedStrings[0], encodedStrings[10]);
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		// A null mode is accepted without change; any other value must match entry 0, ignoring
		// case.
		if (mode != null && !mode.equalsIgnoreCase(encodedStrings[0]) )
			throw new NoSuchAlgorithmException(encodedStrings[1] + mode);
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		if (padding != null && !padding.equalsIgnoreCase(encodedStrings[10]))
			throw new NoSuchPaddingException(encodedStrings[13] + padding);
	}

	protected int engineGetBlockSize()
	{
		return rc2Cipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int inputLen)
	{
		return rc2Cipher.engineGetOutputSize(inputLen);
	}

	protected byte[] engineGetIV()
	{
		return rc2Cipher.engineGetIV();
	}

	protected AlgorithmParameters engineGetParameters()
	{
		// Produces a fresh parameter object on each call from the current salt and iterationCount,
		// and turns each checked lookup failure into an unchecked RuntimeException.
		AlgorithmParameters spec = null;
		if (salt == null) 
		{
			return null;
		}
		PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt, iterationCount);
		try
		{
			spec = AlgorithmParameters.getInstance(encodedStrings[14], encodedStrings[5]);
			spec.init(pbeParameterSpec);
		}
		catch (NoSuchAlgorithmException e1){
			throw new RuntimeException(encodedStrings[17]);
		}
		catch (InvalidParameterSpecException ipse){
			throw new RuntimeException(pbeParameterSpec.getClass() + encodedStrings[15]);
		}
		catch (NoSuchProviderException nsp){
			throw new RuntimeException(encodedStrings[16]);
		}
		
		return spec;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		// Without parameters no salt can be recovered for decryption, so only encrypt and wrap
		// modes are allowed here; the other modes get a fresh random salt.
		if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
			throw new InvalidKeyException(encodedStrings[6]);
		try 
        {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		}
		catch (InvalidAlgorithmParameterException e) 
        {
			throw new RuntimeException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Decrypt and unwrap require the caller's salt, so a null spec is rejected for them.
        if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            if(params == null) 
                throw new InvalidAlgorithmParameterException(encodedStrings[6]);

        try 
        {
    		// The algorithm name is upper-cased and then checked only for the expected prefix.
    		if (key == null || !key.getAlgorithm().toUpperCase().startsWith(encodedStrings[8])) 
	    		throw new InvalidKeyException(encodedStrings[3]);

		    if (params == null) 
            {
    			// The new random salt has the same 8-byte length that a supplied salt must have.
    			salt = new byte[8];
	    		random.nextBytes(salt);
    		} 
            else 
            {
				if (!(params instanceof PBEParameterSpec)) 
					throw new InvalidAlgorithmParameterException(encodedStrings[9]);
				salt = ((PBEParameterSpec) params).getSalt();
    			if (salt.length != 8) 
					throw new InvalidAlgorithmParameterException(encodedStrings[4]);
				iterationCount = ((PBEParameterSpec) params).getIterationCount();
			}
            byte[] encoding = key.getEncoded();
            // Concatenates the key encoding and the salt; for example, a 10-byte encoding gives 18
            // bytes, with the encoding at 0 to 9 and the salt at 10 to 17.
            byte[] keyMaterial = new byte[encoding.length + salt.length];
            System.arraycopy(encoding, 0, keyMaterial, 0, encoding.length);
            // Clears the array returned by getEncoded once its bytes are copied.
            java.util.Arrays.fill(encoding, (byte)0);
            System.arraycopy(salt, 0, keyMaterial, encoding.length, salt.length);
    		MessageDigest md = MessageDigest.getInstance(encodedStrings[7], encodedStrings[5]);
            byte[] digest = keyMaterial;
			// The first pass hashes key plus salt; each later pass hashes the previous digest, so
			// iterationCount 3 gives H(H(H(key||salt))).
			for (int i = 0; i < iterationCount; i++) 
            {
                md.update(digest);
                digest = md.digest();
			}
            java.util.Arrays.fill(keyMaterial, (byte)0);
			RC2SecretKey secretKey = new RC2SecretKey(digest);
			// The IV is digest bytes 8 to 15, so the digest must be at least 16 bytes long, or
			// IvParameterSpec rejects the range; the whole digest is also given to the key
			// constructor.
			IvParameterSpec derived = new IvParameterSpec(digest, 8, 8);
			rc2Cipher.engineInit(opmode, secretKey, derived, random);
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

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		PBEParameterSpec pbeParameterSpec = null;
		// A null AlgorithmParameters passes through as a null spec, so the decrypt and unwrap
		// check in the spec overload still applies.
		if (params != null) 
        {
			try 
            {
				pbeParameterSpec = params.getParameterSpec(PBEParameterSpec.class);
			}
			catch (InvalidParameterSpecException ipse) 
            {
				throw new InvalidAlgorithmParameterException(encodedStrings[2]);
			}
		}
		engineInit(opmode, key, pbeParameterSpec, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		return rc2Cipher.engineUpdate(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException
	{
		return rc2Cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		return rc2Cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException
	{
		return rc2Cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException
	{
		// Reports 128 whatever key is passed.
		return 128;
	}

	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
    InvalidKeyException
      {
       byte[] wrappedKey = null;
       try
          {
           byte[] encodedKey = key.getEncoded();
           // A key with no encoding cannot be wrapped, so it is rejected before any encryption.
           if (encodedKey == null || encodedKey.length == 0)
              throw new InvalidKeyException(encodedStrings[12]);
           wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
          }
       catch (BadPaddingException bpe)
          {
          }
       return wrappedKey;
      }


	protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int Key_type) throws InvalidKeyException, NoSuchAlgorithmException
      {
       Key resultKey = null;
       byte[] encodedKey = null;

       try
          {
           // Padding or block-size failures during decryption are reported as InvalidKeyException,
           // as the unwrap contract allows.
           encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
          }
       catch (BadPaddingException bpe)
          {
           throw new InvalidKeyException();
          }
       catch (IllegalBlockSizeException ibse)
          {
           throw new InvalidKeyException();
          }

       // Any Key_type other than secret, private or public leaves resultKey null, and null is
       // returned.
       switch (Key_type)
          {
           case Cipher.SECRET_KEY :
               resultKey = ConstructKeys.makeSecretKey(encodedKey, algorithm);
               break;
           case Cipher.PRIVATE_KEY:
               resultKey = ConstructKeys.decodePrivateKey(encodedKey, algorithm);
               break;
           case Cipher.PUBLIC_KEY:
               resultKey = ConstructKeys.decodePublicKey(encodedKey, algorithm);
               break;
          }

    return resultKey;
      }

	private static final String[] encodedStrings = new String[18];
	// Fills the string table, removing the repeating XOR mask from each entry.
	static {
		String encodedString = "";
		// State -1 stores the first decoded string at index 0; each later state stores at the next
		// index and advances, and state 16 stores index 17 and leaves the loop.
		int state = -1;
		int index = 0;
		for (;;) {
			char[] chars = encodedString.toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				// The mask depends on the character position modulo 5, so positions 0, 5 and 10
				// share one mask value.
				switch (pos % 5) {
					case 0:
						mask = 82;
						break;
					case 1:
						mask = 115;
						break;
					case 2:
						mask = 80;
						break;
					case 3:
						mask = 51;
						break;
					default:
						mask = 58;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			// Interning lets equal decoded strings share a single instance.
			String decodedString = new String(chars).intern();
			switch (state) {
				case 0:
					encodedStrings[index] = decodedString;
					index = 2;
					encodedString = "";
					state = 1;
					continue;
				case 1:
					encodedStrings[index] = decodedString;
					index = 3;
					encodedString = "";
					state = 2;
					continue;
				case 2:
					encodedStrings[index] = decodedString;
					index = 4;
					encodedString = "";
					state = 3;
					continue;
				case 3:
					encodedStrings[index] = decodedString;
					index = 5;
					encodedString = "";
					state = 4;
					continue;
				case 4:
					encodedStrings[index] = decodedString;
					index = 6;
					encodedString = "";
					state = 5;
					continue;
				case 5:
					encodedStrings[index] = decodedString;
					index = 7;
					encodedString = "";
					state = 6;
					continue;
				case 6:
					encodedStrings[index] = decodedString;
					index = 8;
					encodedString = "";
					state = 7;
					continue;
				case 7:
					encodedStrings[index] = decodedString;
					index = 9;
					encodedString = "";
					state = 8;
					continue;
				case 8:
					encodedStrings[index] = decodedString;
					index = 10;
					encodedString = "";
					state = 9;
					continue;
				case 9:
					encodedStrings[index] = decodedString;
					index = 11;
					encodedString = "";
					state = 10;
					continue;
				case 10:
					encodedStrings[index] = decodedString;
					index = 12;
					encodedString = "";
					state = 11;
					continue;
				case 11:
					encodedStrings[index] = decodedString;
					index = 13;
					encodedString = "";
					state = 12;
					continue;
				case 12:
					encodedStrings[index] = decodedString;
					index = 14;
					encodedString = "";
					state = 13;
					continue;
				case 13:
					encodedStrings[index] = decodedString;
					index = 15;
					encodedString = "";
					state = 14;
					continue;
				case 14:
					encodedStrings[index] = decodedString;
					index = 16;
					encodedString = "";
					state = 15;
					continue;
				case 15:
					encodedStrings[index] = decodedString;
					index = 17;
					encodedString = "";
					state = 16;
					continue;
				case 16:
					encodedStrings[index] = decodedString;
					break;
				default:
					encodedStrings[index] = decodedString;
					index = 1;
					encodedString = "";
					state = 0;
					continue;
			}
			break;
		}
	}
}
