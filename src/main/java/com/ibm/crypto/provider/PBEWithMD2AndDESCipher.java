/*
 * Implements a password-based cipher by deriving a DES key and IV from a password key plus salt,
 * then handing all data processing to a wrapped DESCipher. The engineInit overloads funnel into
 * the AlgorithmParameterSpec one, which checks the key, picks or generates the salt, hashes key
 * bytes and salt iterationCount times and initializes the inner cipher. Update and doFinal calls
 * only delegate to that inner cipher. The salt and count used are exposed again through
 * engineGetParameters, and wrap and unwrap reuse doFinal on encoded keys.
 */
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

public final class PBEWithMD2AndDESCipher
    extends CipherSpi
{
    /**
     * Used whenever init gets no parameters; a PBEParameterSpec overwrites it, and the new value
     * stays for later inits that pass no parameters.
     */
    protected int iterationCount = 10;
    /**
     * Null until an init sets it; engineGetParameters returns null while it is null.
     */
    protected byte[] salt;
    protected DESCipher cipher;

    private static final String[] strings;
    // Decodes the XOR-encoded string table
    static {
	String[] table = new String[18];
	int stringNum = 0;
	String encString = "";
	int step = -1;
	while (true) {
	    int currentStep = step;
	    char[] chars = encString.toCharArray();
	    for (int i = 0; i < chars.length; i++) {
		int key;
		switch (i % 5) {
		    case 0:
			key = 0x26;
			break;
		    case 1:
			key = 0x61;
			break;
		    case 2:
			key = 0x48;
			break;
		    case 3:
			key = 0x6D;
			break;
		    default:
			key = 0x75;
			break;
		}
		chars[i] = (char) (chars[i] ^ key);
	    }
	    String decString = new String( chars).intern();
	    if (currentStep == 16) {
		table[stringNum] = decString;
		break;
	    }
	    table[stringNum] = decString;
	    stringNum = currentStep + 2;
	    encString = "";
	    step = currentStep + 1;
	}
	strings = table;
    }

    public PBEWithMD2AndDESCipher()
	throws NoSuchAlgorithmException, NoSuchPaddingException
    {
	// Construction fails with SecurityException unless the provider reports this class as
	// verified.
	if (! IBMJCE.isClassVerified( getClass()))
	  throw( new SecurityException( strings[2]));
	// The inner cipher is fixed to the mode and padding held at table entries 1 and 3, which are
	// also the only values the two setters accept.
	cipher = new DESCipher( strings[1], strings[3]);
    }

    protected void
    engineSetMode( String mode)
	throws NoSuchAlgorithmException
    {
	// The mode cannot really be changed: null or the built-in mode (compared ignoring case) is
	// accepted without effect, and anything else throws.
	if ((mode != null) && ! mode.equalsIgnoreCase( strings[1]))
	    throw( new NoSuchAlgorithmException( strings[9]+mode));
    }

    protected void
    engineSetPadding( String padding)
	throws NoSuchPaddingException
    {
	// Same rule for padding: null or the built-in padding passes, anything else throws.
	if ((padding != null) && ! padding.equalsIgnoreCase( strings[3]))
	    throw( new NoSuchPaddingException( strings[17]+padding));
    }

    protected int
    engineGetBlockSize()
    {
	return( cipher.engineGetBlockSize());
    }

    protected int 
    engineGetOutputSize( int inputLength)
    {
	return( cipher.engineGetOutputSize( inputLength));
    }

    protected byte[]
    engineGetIV()
    {
	return( cipher.engineGetIV());
    }

    protected AlgorithmParameters
    engineGetParameters()
    {
	AlgorithmParameters params = null;
	// Without a salt there is nothing to report, so null is returned before any provider lookup.
	if (salt == null)
	    return( null);
	else {
	    PBEParameterSpec pbeSpec = new PBEParameterSpec( salt, iterationCount); 
	    try {
		// The parameters object comes from a fixed algorithm and provider named in the table; each
		// lookup failure becomes an unchecked exception because this method declares none.
		params = AlgorithmParameters.getInstance( strings[8], strings[6]);
		params.init( pbeSpec);
	    }
	    catch (NoSuchAlgorithmException nsae) {
		throw( new RuntimeException( strings[5]));
	    }
	    catch (InvalidParameterSpecException ipse) {
		throw( new RuntimeException( pbeSpec.getClass()+strings[4]));
	    }
	    catch (NoSuchProviderException nspe) {
		throw( new RuntimeException( strings[7]));
	    }
	}
	return( params);
    }

    protected void
    engineInit( int opmode,
		Key key,
		java.security.SecureRandom random)
	throws InvalidKeyException
    {
	// Without parameters a decrypting side cannot know the salt, so decrypt and unwrap are refused
	// here.
	if ((opmode == Cipher.UNWRAP_MODE) || (opmode == Cipher.DECRYPT_MODE))
	    throw( new InvalidKeyException( strings[11]));
	try {
	    engineInit( opmode, key, (AlgorithmParameterSpec) null, random);
	}
	catch (InvalidAlgorithmParameterException iape) {
	    // Rethrown unchecked because this overload may only declare InvalidKeyException.
	    throw( new RuntimeException( iape.getMessage()));
	}
    }

    protected void
    engineInit( int opmode,
		Key key,
		AlgorithmParameterSpec params,
		java.security.SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	// Decrypt and unwrap need the salt and count from the encrypting side, so a null spec is
	// refused for them.
	if (((opmode == Cipher.UNWRAP_MODE) || (opmode == Cipher.DECRYPT_MODE)) && (params == null))
	    throw( new InvalidAlgorithmParameterException( strings[11]));
	else {
	    try {
		// The key's algorithm name, upper-cased, must begin with the prefix at table entry 13; a
		// null key fails the same check.
		if ((key == null) || (! key.getAlgorithm().toUpperCase().startsWith( strings[13])))
		    throw( new InvalidKeyException( strings[15]));

		if (params == null) {
		    // Encryption without parameters gets a fresh 8-byte salt from random and keeps the
		    // current iterationCount.
		    salt = new byte[ 8];
		    random.nextBytes( salt);
		}
		else if (params instanceof PBEParameterSpec) {
		    salt = ((PBEParameterSpec) params).getSalt();
		    // Supplied salts must be exactly 8 bytes, the same size as a generated one.
		    if (salt.length != 8)
			throw( new InvalidAlgorithmParameterException( strings[14]));
		    iterationCount = ((PBEParameterSpec) params).getIterationCount();
		}
		else
		    throw( new InvalidAlgorithmParameterException( strings[12]));

		byte[] keyBytes = key.getEncoded();
		// The digest input is key bytes followed by salt; a 6-byte key and 8-byte salt give 14
		// bytes, key at 0..5 and salt at 6..13.
		byte[] keyAndSalt = new byte[ keyBytes.length + salt.length];
		System.arraycopy( keyBytes, 0, keyAndSalt, 0, keyBytes.length);
		//zero out keyBytes array
		java.util.Arrays.fill( keyBytes, (byte) 0);
		System.arraycopy( salt, 0, keyAndSalt, keyBytes.length, salt.length);

		MessageDigest md = MessageDigest.getInstance( strings[16], strings[6]);
		byte[] digestOutput = keyAndSalt;
		// Each round hashes only the previous round's output, so with a count of 2 the result is
		// H(H(key || salt)).
		for (int i=0; i<iterationCount; i++) {
		    md.update( digestOutput);
		    digestOutput = md.digest();
		}
		//zero out keyAndSalt
		java.util.Arrays.fill(keyAndSalt, (byte) 0);

		DESKey realKey = new DESKey( digestOutput);
		// The IV is bytes 8 to 15 of the final digest, so the digest must be at least 16 bytes;
		// since key and IV come from the same hash, the same password, salt and count reproduce
		// both for decryption.
		IvParameterSpec realIV = new IvParameterSpec( digestOutput, 8, 8);

		// The inner cipher is initialized with the derived key and IV in the caller's mode.
		cipher.engineInit( opmode, realKey, realIV, random);
	    }
	    catch (NoSuchAlgorithmException nsae) {
		// Digest lookup failures are rethrown unchecked since this method declares neither
		// exception.
		throw( new RuntimeException( nsae.getMessage()));
	    }
	    catch (NoSuchProviderException nspe) {
		throw( new RuntimeException( nspe.getMessage()));
	    }
	}
    }

    protected void
    engineInit( int opmode,
		Key key,
		AlgorithmParameters params,
		java.security.SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	AlgorithmParameterSpec pbeSpec = null;
	try {
	    // Only a PBEParameterSpec view is requested; null params pass through as a null spec, so
	    // the no-parameter rules above apply.
	    if (params != null)
		pbeSpec = params.getParameterSpec( PBEParameterSpec.class);
	}
	catch (InvalidParameterSpecException ipse) {
	    throw( new InvalidAlgorithmParameterException( strings[0]));
	}
	engineInit( opmode, key, pbeSpec, random);
    }

    protected byte[]
    engineUpdate( byte[] input, int inputOffset, int inputLength)
    {
	// Data calls pass straight to the inner DES cipher, which holds all buffering and padding
	// state.
	return( cipher.engineUpdate( input, inputOffset, inputLength));
    }

    protected int
    engineUpdate( byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
	throws ShortBufferException
    {
	return( cipher.engineUpdate( input, inputOffset, inputLength, output, outputOffset));
    }

    protected byte[]
    engineDoFinal( byte[] input, int inputOffset, int inputLength)
	throws IllegalBlockSizeException, BadPaddingException
    {
	return( cipher.engineDoFinal( input, inputOffset, inputLength));
    }

    protected int
    engineDoFinal( byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
	throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
	return( cipher.engineDoFinal( input, inputOffset, inputLength, output, outputOffset));
    }

    protected int
    engineGetKeySize( Key key)
	throws InvalidKeyException
    {
	// Reports 56 for any key without inspecting it.
	return( 56);
    }

    protected byte[]
    engineWrap( Key key)
	throws IllegalBlockSizeException, InvalidKeyException
    {
	byte[] wrappedKey = null;
	try {
	    // Wrapping is a doFinal over the key's encoded form; a key with a null or empty encoding
	    // is refused.
	    byte[] encodedKey = key.getEncoded();
	    if ((encodedKey == null) || (encodedKey.length == 0))
		throw( new InvalidKeyException( strings[10]));
	    wrappedKey = engineDoFinal( encodedKey, 0, encodedKey.length);
	}
	catch (BadPaddingException bpe) {
	}
	return( wrappedKey);
    }

    protected Key
    engineUnwrap( byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
	throws InvalidKeyException, NoSuchAlgorithmException
    {
	Key unwrappedKey = null;
	byte[] encodedKey = null;
	try {
	    // The wrapped bytes are decrypted in one doFinal; padding and block-size failures are both
	    // reported as InvalidKeyException.
	    encodedKey = engineDoFinal( wrappedKey, 0, wrappedKey.length);
	}
	catch (BadPaddingException bpe) {
	    throw( new InvalidKeyException());
	}
	catch (IllegalBlockSizeException ibse) {
	    throw( new InvalidKeyException());
	}
	// The key type picks how ConstructKeys rebuilds the key from its encoding and algorithm name;
	// any other type value leaves the result null.
	switch (wrappedKeyType) {
	    case Cipher.PUBLIC_KEY:
		unwrappedKey = ConstructKeys.decodePublicKey( encodedKey, wrappedKeyAlgorithm);
		break;
	    case Cipher.PRIVATE_KEY:
		unwrappedKey = ConstructKeys.decodePrivateKey( encodedKey, wrappedKeyAlgorithm);
		break;
	    case Cipher.SECRET_KEY:
		unwrappedKey = ConstructKeys.makeSecretKey( encodedKey, wrappedKeyAlgorithm);
		break;
	}
	return( unwrappedKey);
    }

}
