package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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
 * This class is used to instantiate a Cipher object doing password based
 * encryption. We use SHA1 as the hash function to derive the key and IV, and
 * Triple DES as the encryption algorithm.
 */
public final class PBEWithSHA1AndTripleDESCipher extends CipherSpi {

    // The salt that will be used to generate the key
    protected byte [] salt;

    // The iteration count to be used during PBE
    protected int iterationCount = 10;

    // The Cipher object that will be used to do the encryption.
    protected DESedeCipher cipher;

    // Constants
    private static final int saltLength = 20;
    // Decodes the obfuscated string table.
    static {
      int isArray = 0;
      String array [] = new String[18], cs = "";
      for (;;cs = "") {
        char [] chars = cs.toCharArray();
        for (int i = 0, j = chars.length; i < j; i++)
                chars [i] ^= (char) (i % 5 == 0 ? 0x3f : i % 5 == 1 ? 0x7a : 
  		  i % 5 == 2 ? 0x1b : i % 5 == 3 ? 0x19 : 0x2c);
        array[isArray++] = new String(chars).intern();
        if (isArray == array.length) {
          strings = array; break;
        }
      }
    }
    private static final String [] strings;

    // Creates a new Cipher which will be used to do the actual
    // encryption work.
    public PBEWithSHA1AndTripleDESCipher()
		throws NoSuchAlgorithmException, NoSuchPaddingException {
      if (!IBMJCE.isClassVerified(getClass()))
	throw new SecurityException(strings[5]);
      cipher = new DESedeCipher();
      cipher.engineSetMode(strings[4]);
      cipher.engineSetPadding(strings[1]);
    }

    /**
     * Accepts only the single mode supported by this cipher.
     *
     * @param mode the cipher mode
     *
     * @exception NoSuchAlgorithmException if the requested cipher mode does not
     * exist.
     */
    protected void engineSetMode(String mode)
                    throws NoSuchAlgorithmException 
    {
        
        if (mode!=null && ! mode.equalsIgnoreCase(strings[4])) {
            throw new NoSuchAlgorithmException(strings[17]+mode);
        }
    }

    /**
     * Accepts only the single padding scheme supported by this cipher.
     *
     * @param padding the padding scheme
     *
     * @exception NoSuchPaddingException if the requested padding scheme does
     * not exist
     */
    protected void engineSetPadding(String padding)
                    throws NoSuchPaddingException 
    {
        if (padding!=null && !padding.equalsIgnoreCase(strings[1])) {
            throw new NoSuchPaddingException (strings[2] + padding);
        }
    }

    /**
     * Returns the block size of this cipher.
     */
    protected int engineGetBlockSize() 
    {
      return cipher.engineGetBlockSize();
    }

    /**
     * Returns the size that an output buffer would need to be in order to hold
     * length of input.
     *
     * @param length the length of the input
     */
    protected int engineGetOutputSize(int length)
    {
        return cipher.engineGetOutputSize(length);
    }

    /**
     * Returns the initialization vector that will be used to decrypt or
     * encrypt.
     */
    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }

    /**
     * Returns the following PBE parameters that this cipher is using for its
     * encryption / decryption:
     * <pre>
     *      - the salt and
     *      - the iteration count
     * </pre>
     *
     */
    protected AlgorithmParameters engineGetParameters() 
    {
      AlgorithmParameters params = null;

      // If the salt is null, then return null
      if (salt==null) {
	  return null;
      }
      PBEParameterSpec spec  = new PBEParameterSpec(salt, iterationCount);

      try {
	params = AlgorithmParameters.getInstance(strings[8], 
		  strings[11]);
	params.init (spec);
      } catch (NoSuchAlgorithmException ex) {  
	throw new RuntimeException(strings[7]);
      } catch (InvalidParameterSpecException ex) { // shouldn't happen 
	throw new RuntimeException(spec.getClass() + strings[10]);
      } catch (NoSuchProviderException ex) { 
	throw new RuntimeException(strings[9]);
      }
      return params;
    }

    /**
     * Initializes this cipher with a key and a source of randomness. The cipher
     * is initialized for one of the following four operations: encryption,
     * ecryption, key wrapping or key unwrapping, depending on the value of
     * opmode.
     * <p>
     * <p>If this cipher requires any algorithm parameters that cannot be derived
     * from the given key, the underlying cipher implementation is supposed to
     * generate the required parameters itself (using provider-specific default
     * or random values) if it is being initialized for encryption or key
     * wrapping, and raise an InvalidKeyException if it is being initialized for
     * decryption or key unwrapping. The generated parameters can be retrieved
     * using getParameters or getIV.
     * <p>If this cipher requires algorithm parameters that cannot be derived from
     * the given <code>key</code>, the underlying cipher implementation is supposed
     * to generate the required parameters itself (using provider-specific default
     * or random values).  However, if the cipher is being initialized for
     * decryption, this will not be possible.  Consequently, if the cipher is being
     * initialized for decryption, and the parameters cannot be derived from the
     * <code>key</code>, an InvalidKeyException will be raised.
     * <pre>
     *   We return an invalid key exception if we tried to do a
     *      decrypt or unwrap operation on the cipher without parameters.
     * </pre>
     *
     * @param opmode the operation mode of this cipher (this is one of the
     *               following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or
     *               UNWRAP_MODE)
     * @param key the secret key (cannot be null)
     * @param random the source of randomness
     *
     * @exception InvalidKeyException if the key is of the wrong type, or the
     * cipher is initialized for decryption or key unwrapping
     */
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
                    throws InvalidKeyException 
    {
        if( opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
          throw new InvalidKeyException(strings[3]); 
        }
        try {
	  engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
	} catch (InvalidAlgorithmParameterException aape) {
	  throw new RuntimeException( aape.getMessage());
	}
    }

    /**
     * Initializes this cipher with a key, a set of algorithm parameters, and a
     * source of randomness. The cipher is initialized for one of the following
     * four operations: encryption, ecryption, key wrapping or key unwrapping,
     * depending on the value of opmode.
     * <p>
     * <p>If this cipher requires any algorithm parameters that cannot be derived
     * from the given key, the underlying cipher implementation is supposed to
     * generate the required parameters itself (using provider-specific default
     * or random values) if it is being initialized for encryption or key
     * wrapping, and raise an InvalidKeyException if it is being initialized for
     * decryption or key unwrapping. The generated parameters can be retrieved
     * using getParameters or getIV.
     * <p>If this cipher requires algorithm parameters that cannot be derived from
     * the given <code>key</code>, the underlying cipher implementation is supposed
     * to generate the required parameters itself (using provider-specific default
     * or random values) if it is being initialized for encryption or key
     * wrapping.  However, if the cipher is being initialized for decryption or key
     * unwrapping, the parameters must be able to be derived from the
     * <code>key</code>, or else an InvalidKeyException will be raised.
     *
     *
     * <pre>
     *   We return an invalid algorithm parameter exception if we tried to do
     *      a decrypt operation on the cipher without parameters.
     * </pre>
     *
     * @param opmode the operation mode of this cipher (this is one of the
     *               following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or
     *               UNWRAP_MODE)
     * @param key the secret key (cannot be null)
     * @param params the algorithm parameters
     * @param random the source of randomness
     *
     * @exception InvalidKeyException if the given key is of the wrong type
     * @exception InvalidAlgorithmParameterException if the given algorithm
     * parameters cannot be parsed
     */
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameterSpec params,
                              java.security.SecureRandom random)
                    throws InvalidKeyException, InvalidAlgorithmParameterException 
    {
        if( opmode == Cipher.DECRYPT_MODE && params==null) {
          throw new InvalidAlgorithmParameterException(strings[3]); 
        }

	try {
	  byte[] desKeyBytes = null;
          byte[] keyBytes = null;
	  
	if(key!=null && key.getAlgorithm().toUpperCase().startsWith(strings[13])) 
	{
	    keyBytes = key.getEncoded();
	} 
	else {
	    throw new InvalidKeyException(strings[12]);
	}
	// parse the algorithm parameters
	AlgorithmParameterSpec ivSpec = null; 
	if (params == null) {
	    // generate some random parameters
	    salt = new byte[saltLength];
	    random.nextBytes(salt);
	} 
	else if (params instanceof PBEParameterSpec) {
	    salt = ((PBEParameterSpec)params).getSalt();

	    // salt must be at least 8
	    if (salt.length < 8 ) {
	        throw new InvalidAlgorithmParameterException( strings[14]);
	    }
	    iterationCount = ((PBEParameterSpec)params).getIterationCount();
	} 
	else {
	    throw new InvalidAlgorithmParameterException(strings[16]);
	}

        // generate a key from the password
	MessageDigest sha1 = MessageDigest.getInstance(strings[15], strings[11]);

	// if the first four salt bytes repeat in the next four,
	// rearrange some of the first four.
	int sameentries = 0;
	for ( sameentries = 0; sameentries < 4; sameentries++) {
	    if (salt [sameentries] != salt [sameentries+4] ){
		break;
	    }
	}
	if (sameentries == 4) {
	  for (int i = 0; i < 2; i++) {
	    byte temp = salt [i];
	    salt [i] = salt [3 - i];
	    salt [3 - i] = temp;
	   }
	}


	for (int i = 0; i < 2; i++) { 
                          //repeat twice to get both a secret key and an IV
	    byte [] digest = new byte[salt.length/2];
            System.arraycopy(salt, i * (salt.length / 2), digest, 0, digest.length);
            for (int j = 0; j < iterationCount; j++) {
		// digest = H(digest, key)
		sha1.update (digest);
		sha1.update (keyBytes);
		digest = sha1.digest();
            }
	    if (i == 0)
	    {
		desKeyBytes = new byte[24];
	
		System.arraycopy(digest, 0, desKeyBytes, 0, 16);
	    } 
	    else {
                System.arraycopy(digest, 0, desKeyBytes, 16, 8);
	        ivSpec = new IvParameterSpec(digest, 8, 8);
            }
        }

	  // destroy the leftover
            Arrays.fill(keyBytes, (byte) 0);

          key = new DESedeKey(desKeyBytes);

	  // now call init of the cipher
	  cipher.engineInit(opmode, key, ivSpec, random);
       }
       catch(NoSuchAlgorithmException nsae) {
	  throw new RuntimeException( nsae.getMessage());
	} catch(NoSuchProviderException nspe) {
	  throw new RuntimeException( nspe.getMessage());
	}	
    }

    /**
     * Initializes this cipher with a key, a set of algorithm parameters, and a
     * source of randomness. The cipher is initialized for one of the following
     * four operations: encryption, ecryption, key wrapping or key unwrapping,
     * depending on the value of opmode.
     * <p>
     * <p>If this cipher requires any algorithm parameters that cannot be derived
     * from the given key, the underlying cipher implementation is supposed to
     * generate the required parameters itself (using provider-specific default
     * or random values) if it is being initialized for encryption or key
     * wrapping, and raise an InvalidKeyException if it is being initialized for
     * decryption or key unwrapping. The generated parameters can be retrieved
     * using getParameters or getIV.
     * <p>If this cipher requires algorithm parameters that cannot be derived from
     * the given <code>key</code>, the underlying cipher implementation is supposed
     * to generate the required parameters itself (using provider-specific default
     * or random values) if it is being initialized for encryption or key
     * wrapping.  However, if the cipher is being initialized for decryption or key
     * unwrapping, the parameters must be able to be derived from the
     * <code>key</code>, or else an InvalidKeyException will be raised.
     *
     *
     * <pre>
     *   We return an invalid algorithm parameter exception if we tried to do
     *      a decrypt operation on the cipher without parameters.
     * </pre>
     *
     * @param opmode the operation mode of this cipher (this is one of the
     *               following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or
     *               UNWRAP_MODE)
     * @param key the secret key (cannot be null)
     * @param params the algorithm parameters
     * @param random the source of randomness
     *
     * @exception InvalidKeyException if the given key is of the wrong type
     * @exception InvalidAlgorithmParameterException if the given algorithm
     * parameters cannot be parsed
     */
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameters params,
                              java.security.SecureRandom random)
                    throws InvalidKeyException, InvalidAlgorithmParameterException 

    {
        // get the pbe parameters from the params given
        PBEParameterSpec pbeSpec = null;
        try {
            if( params != null) {
              pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
            }
        }
        catch (InvalidParameterSpecException ipse) {
          throw new InvalidAlgorithmParameterException(strings[0]);
        }

	engineInit( opmode, key, pbeSpec, random);
    }

    /**
     * Continues a multiple-part encryption or decryption operation (depending on
     * how this cipher was initialized), processing another data part. (This
     * cipher currently uses only as many bytes of the input buffer as
     * necessary to compute at least one Cipher block.)  The bytes in the
     * <code>input</code> buffer are processed, and the result is stored in a
     * new buffer.
     *
     * @param input the input buffer
     * @param inputOffset the offset in input where the input starts
     * @param inputLen the input length
     *
     * @return the new buffer with the result, or null if the underlying cipher is
     * a block cipher and the input data is too short to result in a new block.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    /**
     * Continues a multiple-part encryption or decryption operation (depending on
     * how this cipher was initialized), processing another data part. (This
     * cipher currently uses only as many bytes of the input buffer as
     * necessary to compute at least one Cipher block.)  The bytes in the
     * <code>input</code> buffer are processed, and the result is stored in the
     * <code>output</code> buffer.
     *
     * @param input the input buffer
     * @param inputOffset the offset in input where the input starts
     * @param inputLen the input length
     * @param output the buffer for the result
     * @param outputOffset the offset in output where the result is stored
     *
     * @return the number of bytes stored in output
     *
     * @exception javax.crypto.ShortBufferException if the given output buffer is too small
     * to hold the result
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
                    throws ShortBufferException
    {
        return cipher.engineUpdate(input, inputOffset, inputLen,output, outputOffset);
    }

    /**
     * Finishes a multiple-part encryption or decryption operation, depending on
     * how this cipher was initialized (or with wrap or unwrap if that's the
     * option that was specified when the cipher was initialized).
     * <p>
     * <p>Input data that may have been buffered during a previous update
     * operation is processed, with padding (if requested) being applied. The
     * result is stored in a new buffer.
     *
     * @param input the input buffer
     * @param inputOffset the offset in input where the input starts
     * @param inputLen the input length
     *
     * @return the new buffer with the result
     *
     * @exception IllegalBlockSizeException if the total input data does not
     * consist of a whole number of blocks (only on decryption)
     * @exception BadPaddingException if this cipher is in decryption mode, and
     * (un)padding has been requested, but the decrypted data is not bounded by
     * the appropriate padding bytes.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset,
                                   int inputLen)
    throws IllegalBlockSizeException, BadPaddingException 
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    /**
     * Finishes a multiple-part encryption or decryption operation, depending on
     * how this cipher was initialized (or with wrap or unwrap if that's the
     * option that was specified when the cipher was initialized).
     * <p>
     * <p>Input data that may have been buffered during a previous update
     * operation is processed, with padding (if requested) being applied. The
     * result is stored in the <code>output</code> buffer.
     *
     * @param input the input buffer
     * @param inputOffset the offset in input where the input starts
     * @param inputLen the input length
     * @param output the buffer for the result
     * @param outputOffset the offset in output where the result is stored
     *
     * @return the number of bytes stored in output
     *
     * @exception javax.crypto.ShortBufferException if the given output buffer is too small
     * to hold the result
     * @exception IllegalBlockSizeException if the total input data does not
     * consist of a whole number of blocks (only on decryption)
     * @exception BadPaddingException if this cipher is in decryption mode, and
     * (un)padding has been requested, but the decrypted data is not bounded by
     * the appropriate padding bytes.
     */
    protected int engineDoFinal(byte[] input, int inputOffset,
                                int inputLen, byte[] output, int outputOffset)
                    throws ShortBufferException, IllegalBlockSizeException,
                    BadPaddingException 
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    /**
     * Returns the key size of the given key object.
     *
     * @param key the key object.
     *
     * @return the length of the given key.
     *
     * @exception InvalidKeyException if the given key is of the wrong type
     */
    protected int engineGetKeySize(Key key)
                    throws InvalidKeyException 
    {
        return  168;
    }

    /**
     * Wrap a key
     *
     * @param key the key to be wrapped.
     */
    protected byte[] engineWrap(Key key) 
    throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] result = null;
	// process it now make sure the key can be encoded
	byte[] encodedkey = key.getEncoded();
	if( encodedkey == null || encodedkey.length == 0) {
	    throw new InvalidKeyException( strings[6]);
	}

	try {
          result = engineDoFinal( encodedkey, 0, encodedkey.length);
        } catch (BadPaddingException e) {
          //ignore since we add padding
        }
        return result;
    }
    
    /**
     * Unwrap a key
     *
     * @param wrappedKey the key to be unwrapped.
     * @param wrappedKeyAlgorithm the algorithm associated with the wrapped key.
     * @param wrappedKeyType the type of the wrapped key. This is one of
     * Cipher.SECRET_KEY, Cipher.PRIVATE_KEY, or Cipher.PUBLIC_KEY.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                               int wrappedKeyType)
                    throws InvalidKeyException, NoSuchAlgorithmException 
    {
        Key result = null;
	// decrypt it
	byte[] decryptedKey = {};
	try {
	    decryptedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	}
	catch( BadPaddingException e) {
	    throw new InvalidKeyException();
	}
	catch( IllegalBlockSizeException e) {
	    throw new InvalidKeyException();
	}
	switch (wrappedKeyType) {
	    case Cipher.SECRET_KEY:
		result = ConstructKeys.makeSecretKey(decryptedKey, wrappedKeyAlgorithm);
		break;
	    case Cipher.PRIVATE_KEY:
		result = ConstructKeys.decodePrivateKey(decryptedKey, wrappedKeyAlgorithm);
	    break;
	    case Cipher.PUBLIC_KEY:
		result = ConstructKeys.decodePublicKey(decryptedKey, wrappedKeyAlgorithm);
	    break;
	}

	return result;
    }
}
