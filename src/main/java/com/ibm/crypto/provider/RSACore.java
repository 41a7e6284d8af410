package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.BadPaddingException;

/** 
 * Core of the RSA implementation. Has code to perform the public, private,
 * and CRT RSA operations.
 * 
 * In addition, the class also has some code related to blinding to avoid
 * timing attacks.
 * 
 * This class contains only static methods.
 */
public final class RSACore {

    private final static String strings[];
	
    private final static boolean blindingEnabled = true;
	

    private final static Map<BigInteger, BlindingEntry> blindingCache = new WeakHashMap<BigInteger, BlindingEntry>();
		
    // private constructor, cannot be instantiated
    private RSACore() {
    }

    // return the number of bytes required to store the modulus
    public static int getByteLength(BigInteger modulus) {
        int n = modulus.bitLength();
        return (n + 7) >> 3;
    }
    public static int getByteLength(RSAKey key) {
		return getByteLength(key.getModulus());
    }
    
    public static byte[] convert(byte b[], int ofs, int len)
        {
            if(ofs == 0 && len == b.length)
                return b;
            byte copy[] = new byte[len];
            System.arraycopy(b, ofs, copy, 0, len);
            return copy;
    }

    // Carry out RSA encryption on the supplied bytes using the public key.
    // throws a BadPaddingException if the input is not smaller than the modulus
    public static byte[] rsa(byte msg[], java.security.interfaces.RSAPublicKey key) throws BadPaddingException
    {
        return rsaModPow(msg, key.getModulus(), key.getPublicExponent());
    }

    // Carry out RSA decryption on the supplied bytes using a private key,
    // always verifying the result when CRT parameters are available.
    @Deprecated
    public static byte[] rsa(byte msg[], java.security.interfaces.RSAPrivateKey key) throws BadPaddingException
    {
        return rsa(msg, key, true);
    }

    public static byte[] rsa(byte msg[], java.security.interfaces.RSAPrivateKey key, boolean doCheck) throws BadPaddingException
    {
            if(key instanceof java.security.interfaces.RSAPrivateCrtKey)
                return rsaCrt(msg, (java.security.interfaces.RSAPrivateCrtKey)key, doCheck);
            else
                return rsaBlinded(msg, key.getModulus(), key.getPrivateExponent());
    }
  
    // It carries out RSA encryption or decryption on the supplied bytes
    // using an exponent and modulus.
    private static byte[] rsaModPow(byte msg[], BigInteger modulus, BigInteger exponent) throws BadPaddingException
	{
        BigInteger i = bytesToRangedInteger(msg, modulus);
        BigInteger c = i.modPow(exponent, modulus);
        int k = getByteLength(modulus);
        return toFixedBytes(c, k);
    }

    // Carry out RSA decryption on the supplied bytes using an exponent
    // and modulus, blinding the input before the exponentiation.
    private static byte[] rsaBlinded(byte msg[], BigInteger modulus, BigInteger exponent) throws BadPaddingException
    {
        BigInteger i = bytesToRangedInteger(msg, modulus);
        BlindingParameters params = getBlindingParameters(null, exponent, modulus);

        BigInteger c = i.multiply(params.blindFactor).mod(modulus).modPow(exponent, modulus).multiply(params.unblindFactor).mod(modulus);
        int k = getByteLength(modulus);
        return toFixedBytes(c, k);
    }

    // Carry out the RSA private key operation using the CRT parameters, with
    // blinding; optionally verify the result with the public exponent.
    private static byte[] rsaCrt(byte msg[], java.security.interfaces.RSAPrivateCrtKey key, boolean doCheck) throws BadPaddingException
    {
		BigInteger modulus = key.getModulus();
        BigInteger i = bytesToRangedInteger(msg, modulus);
        BigInteger c = i;
        BigInteger p = key.getPrimeP();
        BigInteger q = key.getPrimeQ();
        BigInteger pe = key.getPrimeExponentP();
        BigInteger qe = key.getPrimeExponentQ();
        BigInteger coeff = key.getCrtCoefficient();
        BigInteger pubExp = key.getPublicExponent();
        BlindingParameters params = getBlindingParameters(pubExp, key.getPrivateExponent(), modulus);
        i = i.multiply(params.blindFactor).mod(modulus);
        BigInteger mp = i.modPow(pe, p);
        BigInteger mq = i.modPow(qe, q);
        BigInteger t = mp.subtract(mq);
		if(t.signum() < 0)
			t = t.add(p);
		BigInteger u = t.multiply(coeff).mod(p);
		BigInteger m = u.multiply(q).add(mq);
		m = m.multiply(params.unblindFactor).mod(modulus);
		if(doCheck && !c.equals(m.modPow(pubExp, modulus)))
			throw new BadPaddingException(strings[1]);
		int k = getByteLength(modulus);
        return toFixedBytes(m, k);
    }
  
    // convert a byte array into a non-negative integer smaller than the
    // modulus; throws a BadPaddingException otherwise
    private static BigInteger bytesToRangedInteger(byte msg[], BigInteger modulus) throws BadPaddingException
    {
        BigInteger i = new BigInteger(1, msg);
        if(i.compareTo(modulus) >= 0)
			throw new BadPaddingException(strings[0]);
		else
			return i;
	}
	
    // convert a BigInteger to a byte array of length k, dropping a leading
    // zero byte or left-padding with zeros as needed; the intermediate
    // array is cleared
    private static byte[] toFixedBytes(BigInteger i, int k)
    {
        byte b[] = i.toByteArray();
		int n = b.length;
		if(n == k)
			return b;
		if(n == k + 1 && b[0] == 0)
        {
			byte trimmed[] = new byte[k];
			System.arraycopy(b, 1, trimmed, 0, k);
			java.util.Arrays.fill(b, (byte)0);
			return trimmed;
		}
        assert n < k;
        byte padded[] = new byte[k];
        System.arraycopy(b, 0, padded, k - n, n);
        java.util.Arrays.fill(b, (byte)0);
        return padded;
    }

    // get the Blinding Parameters for this key
    private static BlindingParameters getBlindingParameters(BigInteger e, BigInteger d, BigInteger n)
        {
            BlindingEntry entry = null;
            synchronized(blindingCache)
            {
                entry = blindingCache.get(n);
            }
            if(entry == null)
            {
                entry = new BlindingEntry(e, d, n);
                synchronized(blindingCache)
                {
                    if(blindingCache.get(n) == null)
                        blindingCache.put(n, entry);
                }
            }

            BlindingParameters params = entry.getParameters(e, d, n);
            if(params == null)
            {
                entry = new BlindingEntry(e, d, n);
                synchronized(blindingCache)
                {
                    if(blindingCache.get(n) != null)
                        blindingCache.put(n, entry);
                }
                params = entry.getParameters(e, d, n);
            }
            return params;
    }

    static 
    {
        // each entry is decoded with a repeating five-character XOR key
        String encoded[] = { "", "" };
        String tmpStrings[] = new String[encoded.length];
        for(int j = 0; j < encoded.length; j++)
        {
            char ac[] = encoded[j].toCharArray();
            for(int k = 0; k < ac.length; k++)
            {
                char c = ac[k];
                char c1;
                switch(k % 5)
                {
                case 0:
                    c1 = '}';
                    break;

                case 1:
                    c1 = 'y';
                    break;

                case 2:
                    c1 = 'z';
                    break;

                case 3:
                    c1 = 'C';
                    break;

                default:
                    c1 = '[';
                    break;
                }
                ac[k] = (char)(c ^ c1);
            }
            tmpStrings[j] = (new String(ac)).intern();
        }
        strings = tmpStrings;
    }

}
