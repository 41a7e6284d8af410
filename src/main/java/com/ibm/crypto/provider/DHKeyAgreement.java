package com.ibm.crypto.provider;

import com.ibm.security.util.KeyUtil;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is the Diffie-Hellman key agreement implementation class.
 *
 */
final public class DHKeyAgreement extends KeyAgreementSpi implements CipherVariant2
{
    // the modulus
    /*@ spec_public */private BigInteger prime = null;

    // the base generator
    /*@ spec_public */private BigInteger generator = null;

    // private value
    /*@ spec_public */private BigInteger privateValue;

    // public value
    /*@ spec_public */private BigInteger publicValue;

    /*@ spec_public */private boolean phaseDone = false;

    // messages and algorithm names, stored masked
    private static final String[] strings = new String[20];

    static
    {
        for (int i = 0; i < strings.length; i++)
            strings[i] = decode("");
    }

    // removes the XOR mask from a stored string
    private static String decode(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0: mask = 47; break;
                case 1: mask = 19; break;
                case 2: mask = 122; break;
                case 3: mask = 25; break;
                default: mask = 36; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

	public DHKeyAgreement()
	{
		if(!IBMJCE.isClassVerified(getClass()))
			throw new SecurityException(strings[16]);
	}

    /**
     * Initializes the shared secret calculation with specified key and 
     * source of randomness.
     * @param key the Diffie-Hellman private key.
     * @param random the source of randomness.
     * @exception InvalidKeyException if an error occurs.
     */
    @Override
    protected void engineInit(Key key, SecureRandom random)
    throws InvalidKeyException
    {
		try
		{
			engineInit(key, null, random);
		}
		catch(InvalidAlgorithmParameterException e)
		{
		// cannot happen!
		}
    }

    /**
     * Initializes the shared secret calculation with specified key and
     * source of randomness.
     * @param key the Diffie-Hellman private key.
     * @param params the algorithm parameters.
     * @param random the source of randomness.
     * @exception InvalidKeyException if an error occurs.
     * @exception InvalidAlgorithmParameterException if an error occurs.
     */
    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	phaseDone = false;
	prime = null;
	generator = null;
    if (params != null && !(params instanceof DHParameterSpec) )
		throw new InvalidAlgorithmParameterException(strings[18]);

	if (!(key instanceof javax.crypto.interfaces.DHPrivateKey))
	    throw new InvalidKeyException(strings[19]);

    javax.crypto.interfaces.DHPrivateKey privateKey = (javax.crypto.interfaces.DHPrivateKey)key;

	if (params != null)
	{
	    prime = ((DHParameterSpec)params).getP();
	    generator = ((DHParameterSpec)params).getG();
	}

	BigInteger primeCandidate = privateKey.getParams().getP();
	BigInteger generatorCandidate = privateKey.getParams().getG();

	// check priority
	if ((prime != null && primeCandidate != null) &&
			                                   !prime.equals(primeCandidate))
	    throw new InvalidKeyException(strings[14]);

	if ((generator != null && generatorCandidate != null) &&
		                                    !generator.equals(generatorCandidate))
	    throw new InvalidKeyException(strings[14]);

	// check that the modulus and the generator are known
	if (((prime == null) && (primeCandidate == null)) ||
            ((generator == null) && (generatorCandidate == null)))
	    throw new InvalidKeyException(strings[17]);

	// init with the validated input parameters
        prime = primeCandidate;
        generator = generatorCandidate;
        privateValue = privateKey.getX();
    }

	 /**
	 * Executes the next phase of key agreement using the specified key.
	 * @param key the key for this phase.
	 * @param lastPhase true if this should be the last phase, false otherwise.
	 * @exception InvalidKeyException if an error occurs.
	 * @exception IllegalStateException if an error occurs.
	 */
	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase)
	throws InvalidKeyException, IllegalStateException
	{
		if (!(key instanceof javax.crypto.interfaces.DHPublicKey)) {
			throw new InvalidKeyException(strings[15]);
		}

		javax.crypto.interfaces.DHPublicKey publicKey = (javax.crypto.interfaces.DHPublicKey) key;

		if (prime == null || generator == null)
			throw new IllegalStateException(strings[13]);

		BigInteger primeCandidate = publicKey.getParams().getP();
		BigInteger generatorCandidate = publicKey.getParams().getG();
		if (primeCandidate != null && !prime.equals(primeCandidate))
			throw new InvalidKeyException(strings[14]);

		if (generatorCandidate != null
				&& !generator.equals(generatorCandidate))
			throw new InvalidKeyException(strings[14]);

		KeyUtil.validate(publicKey);

		publicValue = publicKey.getY();

		phaseDone = true;

	    if (!lastPhase)
	    {
	        byte[] sharedKey = engineGenerateSecret();

	        return (new DHPublicKey(new BigInteger(1, sharedKey), prime, generator));
	    }
	    else
	        return null;
	}

    /**
     * Generates the shared secret.
     * @return the new buffer with the shared secret.
     * @exception IllegalStateException if an error occurs.
     */
    @Override
    protected byte[] engineGenerateSecret()
    throws IllegalStateException
    {
		if (!phaseDone)
			throw new IllegalStateException(strings[1]);

		phaseDone = false;

		BigInteger modulus = prime;

		int p_length = modulus.bitLength();

		int keysize = (p_length + 7) >>> 3;

		BigInteger secret = publicValue.modPow(privateValue, modulus);
		byte octets[] = secret.toByteArray();

		if (octets.length == keysize)
		{                            // Padding not needed
			return octets;
		}
		else
		{                                  // Padding or trimming needed
			byte[] adjusted = new byte[keysize];

			if (octets.length < adjusted.length) {                                  // Padding
				System.arraycopy(octets, 0, adjusted,
								 adjusted.length - octets.length, octets.length);
			}
			else if (octets.length == adjusted.length + 1
					 && octets[0] == 0) 		                        // Trimming
				System.arraycopy(octets, 1, adjusted, 0, adjusted.length);
			else
				throw new ProviderException(strings[0]);

            return adjusted;
		}
    }

    /**
     * Generates the shared secret and places it in the 
     * buffer specified.
     * @return the number of bytes placed into buffer
     * @exception IllegalStateException if an error occurs.
     * @exception ShortBufferException if an error occurs.
     */
    @Override
    protected int engineGenerateSecret(byte[] sharedSecret, int offset)
    throws IllegalStateException, ShortBufferException
    {
        if (!phaseDone)
            throw new IllegalStateException(strings[1]);

        if(sharedSecret == null) {
            throw new ShortBufferException(strings[12]);
        }

        byte[] keyBytes = engineGenerateSecret();

        if (sharedSecret.length - offset < keyBytes.length) {
            phaseDone = true;	// allow a retry with a larger buffer
            throw new ShortBufferException(strings[11]);
        }
        else {
            System.arraycopy(keyBytes,0,sharedSecret,offset,keyBytes.length);
        }

        return keyBytes.length;
    }

    /**
     * Generates the shared secret, and returns it as a SecretKey object.
     * @param algorithm the name of the target algorithm.
     * @return the desired SecretKey object.
     * @exception IllegalStateException if an error occurs.
     * @exception NoSuchAlgorithmException if an error occurs.
     * @exception InvalidKeyException if an error occurs.
     */
    @Override
    protected javax.crypto.SecretKey engineGenerateSecret(String algorithm)
    throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException
    {
        if (algorithm == null)
            throw new NoSuchAlgorithmException(strings[4]);

		byte[] z = engineGenerateSecret();

		if (algorithm.equalsIgnoreCase(strings[5]))
		    return new DESKey(z);
		else if (algorithm.equalsIgnoreCase(strings[9])
		  || algorithm.equalsIgnoreCase(strings[7]))
		    return new DESedeKey(z);
		else if (algorithm.equalsIgnoreCase(strings[2]))
		{
			// use the largest AES key size that fits
			int size = z.length;
			SecretKeySpec key = null;
	   		for (int i=AESConstants.AES_KEYSIZES.length-1; key==null && i>=0; i--)
			{
				if (size>= AESConstants.AES_KEYSIZES[i])
				{
					size = AESConstants.AES_KEYSIZES[i];	// truncate to max length
					key = new SecretKeySpec(z, 0, size, strings[2]);
      			}
    		}
	   		if (key==null)
	   			throw new InvalidKeyException(strings[6]);
	   		return(key);
		}
		else if (algorithm.equalsIgnoreCase(strings[3]))
		{
			// at most 56 bytes are used
			int size = z.length;
			if (size >= 56) size = 56;
	    	return( new SecretKeySpec(z, 0, size, strings[3]) );
		}
		else if (algorithm.equals(strings[8]))
		{
			return(new SecretKeySpec(KeyUtil.trimZeroes(z),strings[8]));
		}
		else
		{
		    throw new NoSuchAlgorithmException(strings[10] + algorithm);
		}
    }
}
