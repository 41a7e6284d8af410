/*
 * Generates RSA key pairs for the JCA KeyPairGenerator. An initialize overload records the modulus
 * size, public exponent and random source after checking the size through
 * RSAKeyFactory.checkKeyLengths. generateKeyPair reads those fields to draw two half-size primes
 * and derive the private exponent and CRT values. Calling initialize is optional: the defaults are
 * 2048 bits, exponent F4 and a SecureRandom chosen inside generateKeyPair.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;

/**
 *
 * This class generates a pair of RSA public and private keys. <P>
 *
 */
public final class RSAKeyPairGenerator extends KeyPairGeneratorSpi
{
    /**
     * Null until an initialize call sets it; generateKeyPair substitutes F4 while it is still
     * null.
     */
    private java.math.BigInteger publicExponent;
    private int keySize = 2048;
    /**
     * Package-private and null until initialized; generateKeyPair fills it lazily, and later calls
     * reuse whatever source is stored here.
     */
    java.security.SecureRandom random = null;
    
    private static final String strings[];

    /**
     * Builds the message table used for exception texts and for the SecureRandom algorithm name;
     * each character is XORed with a mask picked by its position modulo five, and the result is
     * interned.
     */
    static
    {
        // decode the obfuscated message table
        String[] encoded = { "", "", "", "", "", "" };
        String[] temp = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 35;
                        break;
                    case 1:
                        mask = 88;
                        break;
                    case 2:
                        mask = 69;
                        break;
                    case 3:
                        mask = 34;
                        break;
                    default:
                        mask = 39;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            temp[i] = new String(chars).intern();
        }
        strings = temp;
    }
    
    /**
     * Validates algorithm parameters specified by the AlgorithmParameterSpec
     * against restricted lengths and sets keySize.
     *
     * @exception InvalidAlgorithmParameterException for unsupported KeySize
     */
    @Override
    public void initialize(java.security.spec.AlgorithmParameterSpec params, java.security.SecureRandom random) throws java.security.InvalidAlgorithmParameterException
    {
        if (!(params instanceof java.security.spec.RSAKeyGenParameterSpec))
            throw new java.security.InvalidAlgorithmParameterException(strings[4]);
        java.security.spec.RSAKeyGenParameterSpec rsaParams =
            (java.security.spec.RSAKeyGenParameterSpec)params;
        
        int keysize = rsaParams.getKeysize();
        publicExponent = rsaParams.getPublicExponent();
        this.random = random;
        
        // Requiring whole bytes also makes the size even, so generateKeyPair can split it into two
        // equal prime lengths.
        if ((keysize % 8) != 0)
            throw new InvalidAlgorithmParameterException(strings[1]);
        try {
           // The 65536 bound passed here is lowered to RSAKeyFactory.MAX_MODLEN inside
           // checkKeyLengths, so sizes from 512 to 16384 bits pass, subject to its exponent-length
           // rule when that rule is enabled.
           RSAKeyFactory.checkKeyLengths(keysize, publicExponent, RSAKeyFactory.MIN_MODLEN, 512 * 128);
           
        } catch (InvalidKeyException e) {
           throw new java.security.InvalidAlgorithmParameterException(strings[0], e);
        }
        
        keySize = keysize;
        
        if (publicExponent == null)
            publicExponent = java.security.spec.RSAKeyGenParameterSpec.F4;
        else {
            // Exponents below F0 (3) are rejected, and the next check rejects an exponent with
            // more bits than the modulus.
            if (publicExponent.compareTo(java.security.spec.RSAKeyGenParameterSpec.F0)<0)
                throw new InvalidAlgorithmParameterException(strings[5]);
            if (publicExponent.bitLength() > keySize)
                throw new InvalidAlgorithmParameterException(strings[3]);
        }
    }
    
    /**
     * Validates algorithm parameters specified by keysize
     * against restricted lengths and sets keySize variable.
     *
     * @exception InvalidParameterException if key length parameter is not valid
     */
    @Override
    public void initialize(int keysize, java.security.SecureRandom random)
    {
        if ((keysize % 8) != 0)
            throw new InvalidParameterException(strings[1]);
        try {
          // F4 is 65537, only 17 bits long, so the exponent-length rule in checkKeyLengths never
          // rejects this call; only the size bounds apply.
          RSAKeyFactory.checkKeyLengths(keysize, java.security.spec.RSAKeyGenParameterSpec.F4, RSAKeyFactory.MIN_MODLEN, 512 * 128);
        } catch (InvalidKeyException e) {
          throw new java.security.InvalidParameterException(e.getMessage());
        }
        
        keySize = keysize;
        this.random = random;
        publicExponent = java.security.spec.RSAKeyGenParameterSpec.F4;
    }
    
    /**
     * The keysize, with a default of 2048 bits.
     *
     * @param keysize the keysize. This is an algorithm-specific metric, such
     *             as modulus length, specified in number of bits.
     * @exception InvalidParameterException if key length parameter is not valid
     */
    public void initialize(int keysize)
    {
        if ((keysize % 8) != 0)
            throw new InvalidParameterException(strings[1]);
        keySize = keysize;
        try {
            // Prefers the named SecureRandom algorithm and falls back to the platform default when
            // no provider offers it.
            random = java.security.SecureRandom.getInstance(strings[2]);
        } catch (java.security.NoSuchAlgorithmException e) {
            random = new java.security.SecureRandom();
        }
            
        publicExponent = java.security.spec.RSAKeyGenParameterSpec.F4;
        try {
          RSAKeyFactory.checkKeyLengths(keySize, publicExponent, RSAKeyFactory.MIN_MODLEN, 512 * 128);
        } catch (InvalidKeyException e) {
          throw new java.security.InvalidParameterException(strings[0]);
        }
    }
    
    /**
     * Generates a pair of RSA public and private keys.
     * @return the generated pair of keys.
     */
    @Override
    public java.security.KeyPair generateKeyPair()
    {
        if (random == null)
        {
            random = null;
            try {
                random = java.security.SecureRandom.getInstance(strings[2]);
            } catch (java.security.NoSuchAlgorithmException e) {
                random = new java.security.SecureRandom();
            }
        }
        
        BigInteger e = ( publicExponent != null ? publicExponent :  java.security.spec.RSAKeyGenParameterSpec.F4 );
        
        BigInteger p, q, n, d, phi;
        BigInteger pm1, qm1, dmp1, dmq1, pinvq;
        // Each prime gets half the modulus bits, e.g. 1024 and 1024 for the default 2048.
        int pLen = keySize /2;
        int qLen = keySize /2;
        while (true)
        {
            // Certainty 10 means each number is prime with probability above 1 - 2^-10.
            p = new BigInteger(pLen, 10, random);
            q = new BigInteger(qLen, 10, random);
            n = p.multiply(q);
            // Two 1024-bit numbers multiply to 2047 or 2048 bits, so short products are discarded
            // and a fresh pair is drawn.
            if (n.bitLength() != keySize)
                continue;
            pm1 = p.subtract(BigInteger.ONE);
            qm1 = q.subtract(BigInteger.ONE);
            phi = pm1.multiply(qm1);
            // The exponent must be coprime to (p-1)(q-1), or modInverse below has no result; with
            // e = 65537 this fails when p-1 or q-1 is a multiple of 65537.
            if (!e.gcd(phi).equals(BigInteger.ONE))
                continue;
            break;
        }
        // d is the private exponent; dmp1 and dmq1 reduce it modulo p-1 and q-1, and pinvq, q's
        // inverse modulo p, is stored as the CRT coefficient.
        d = e.modInverse(phi);
        dmp1 = d.mod(pm1);
        dmq1 = d.mod(qm1);
        pinvq = q.modInverse(p);
        try
        {
            return (new java.security.KeyPair(new RSAPublicKey(n, e), new RSAPrivateCrtKey(n, d, e, p, q, dmp1, dmq1, pinvq)));
        }
        catch (InvalidKeyException ike)
        {
            // generateKeyPair cannot declare checked exceptions, so a key constructor rejecting
            // the values surfaces as an unchecked ProviderException.
            throw new ProviderException(ike.getMessage());
        }
    }
}
