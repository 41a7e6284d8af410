package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

/**
 * 
 * The <code>Signature</code> instances of this class may be
 * used to make and verify digital signatures of arbitrary data
 * according to the DSA (Digital Signature Algorithm) as defined in
 * the Digital Signature Standard.
 *
 * @see java.security.Signature
 */
public class SHA1withDSA
extends SignatureSpi
{
    //
    // Digest to be used for signing and verifying.
    //
    protected MessageDigest digest;

    //
    // Name of the default digest algorithm.
    //
    protected static String digestAlgorithm;

    static {
        digestAlgorithm = decodeString(stringToChars(""));
    }

    //
    // The current operating mode.
    //
    private int mode = MODE_NONE;

    //
    // Current state is MODE_NONE, MODE_SIGN, or MODE_VERIFY.
    //

    private static final int MODE_NONE   = 0;
    private static final int MODE_SIGN   = 1;
    private static final int MODE_VERIFY = 2;

    //
    // Display names of the modes, used by toString.
    //
    private static final String [] modeNames = {
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
    };

    private BigInteger prime;
    private BigInteger subprime;
    private BigInteger generator;

    private BigInteger privateValue;
    private BigInteger publicValue;

    private int subprimeByteLength;

    private DSAParams params;

    //
    // Decoded message table.
    //
    private static final String [] strings;

    static {
        strings = new String [11];
        int index = 0;
        String intName = "";
        do {
            strings[index] = decodeString(stringToChars(intName));
            index++;
        } while (index < strings.length);
    }

    /**
     * Constructs a new <code>Signature</code> instance for the DSA
     * signature scheme using the default digest algorithm.
     *
     * @see SHA1withDSA
     */
    public SHA1withDSA()
	throws NoSuchAlgorithmException, NoSuchProviderException
    {
        digest = MessageDigest.getInstance(
            digestAlgorithm,
            strings[2]);
    }

    /**
     * Constructs a new <code>Signature</code> instance for the DSA
     * signature scheme using the given digest algorithm.
     *
     * @param digestAlgorithm     The digest algorithm to use.
     *
     * @see SHA1withDSA
     */
    protected SHA1withDSA(String digestAlgorithm)
	throws NoSuchAlgorithmException, NoSuchProviderException
    {
        digest = MessageDigest.getInstance(
            digestAlgorithm,
            strings[2]);
    }

    /**
     * Gets an algorithm-specific parameter.
     *
     * @param parameter    the name of the parameter.
     */
    @Override
    protected Object engineGetParameter(String parameter)
        throws InvalidParameterException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Initialize a signature for signing.
     *
     * @exception InvalidKeyException
     *     If the key isn't a suitable <code>DSAPrivateKey</code>.
     */
    @Override
    protected void engineInitSign(PrivateKey key)
        throws InvalidKeyException
    {
        if (!(key instanceof DSAPrivateKey))
            throw new InvalidKeyException(strings[4] + key);
        mode = MODE_SIGN;

        DSAPrivateKey dsaKey = (DSAPrivateKey)key;

        //
        // Extract parameters, verifying that they are valid.
        //
        privateValue = dsaKey.getX();

        params = dsaKey.getParams();
        if (params == null)
            throw new InvalidKeyException(strings[3]);
        prime = params.getP();

        subprime = params.getQ();

        generator = params.getG();

        subprimeByteLength =
            new Double(Math.ceil(subprime.bitLength() / 8.0f)).intValue();

        digest.reset();
    }

    /**
     * Initialize a signature for verifying a signature.
     *
     * @exception InvalidKeyException
     *     If the key isn't a suitable <code>DSAPublicKey</code>.
     */
    @Override
    protected void engineInitVerify(PublicKey key)
        throws InvalidKeyException
    {
        if (!(key instanceof DSAPublicKey))
            throw new InvalidKeyException(strings[10] + key);
        mode = MODE_VERIFY;

        DSAPublicKey dsaKey = (DSAPublicKey)key;

        //
        // Extract parameters, verifying that they are valid.
        //
        publicValue = dsaKey.getY();

        params = dsaKey.getParams();
        if (params == null)
            throw new InvalidKeyException(strings[3]);
        prime = params.getP();

        subprime = params.getQ();

        generator = params.getG();

        subprimeByteLength =
            new Double(Math.ceil(subprime.bitLength() / 8.0f)).intValue();

        digest.reset();
    }

    /**
     * Sets the algorithm-specific parameter defined by the
     * specified name to have the specified value.
     *
     * @param parameter    The name of the parameter.
     * @param value        The new value of the parameter.
     */
    @Override
    protected void engineSetParameter(String parameter, Object value)
        throws InvalidParameterException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Compute the modular inverse given b and the modulus n.
     */
    private BigInteger modInverse(BigInteger b, BigInteger n) {
        BigInteger u1 = BigInteger.ZERO;
        BigInteger u2 = BigInteger.ONE;

        BigInteger qk;
        BigInteger ak;
        BigInteger bk;

        ak = n;
        bk = b;

        do {
            qk = ak.divide(bk);

            BigInteger t = bk;
            bk = ak.subtract(bk.multiply(qk));
            ak = t;

            t = u2;
            u2 = u1.subtract(u2.multiply(qk));
            u1 = t;
        } while (bk.compareTo(BigInteger.ZERO) > 0);

        return u1.mod(n);
    }

    /**
     * Signs the data and returns a signature (a sequence of bytes).
     *
     * @return a byte array containing the sequence of bytes
     *     representing the signature.
     *
     * @exception SignatureException
     *     If the signature could not be encoded.
     */
    @Override
    protected byte[] engineSign()
        throws SignatureException
    {
        return signWithRandom(new SecureRandom());
    }

    /**
     * Signs the data, drawing the per-signature secret from the given
     * random source, and returns a signature (a sequence of bytes).
     *
     * @param rand    The random source used in signature generation.
     *
     * @return a byte array containing the sequence of bytes
     *     representing the signature.
     *
     * @exception SignatureException
     *     If the signature could not be encoded.
     */
    protected byte[] signWithRandom(SecureRandom rand)
        throws SignatureException
    {
        //
        // Finalize the message digest to a digest.  Then, truncate it to
        // the subprime's byte length.
        //
        // Truncation keeps the leftmost bytes.
        //

        byte [] digestValue = digest.digest();
        if (subprimeByteLength < digestValue.length) {
            byte [] subarray = new byte[subprimeByteLength];
            System.arraycopy(digestValue, 0, subarray, 0, subarray.length);
            digestValue = subarray;
        }

        //
        // Pick a random z with 1 < z < subprime.
        //
        BigInteger z;
        do {
            z = new BigInteger(
                this.subprime.bitLength(),
                rand);
        } while (!(z.compareTo(this.subprime) < 0
                   &&
                   z.compareTo(BigInteger.ONE) > 0));

        //
        // Compute r = (generator^z mod prime) mod subprime, and
        // s = ((inverse(z) * (digest + (privateValue * r))) mod subprime)
        //
        BigInteger z_inverse = modInverse(z, this.subprime);
        BigInteger r = generator.modPow(z, prime).mod(subprime);
        BigInteger s = (new BigInteger(1, digestValue).
                        add(privateValue.multiply(r))).
            multiply(z_inverse).mod(subprime);

        BigInteger[] rs = new BigInteger[2];
        rs[0] = r;
        rs[1] = s;

        //
        // Encode the result as a DER sequence.
        //
        try {
            DerOutputStream out = new DerOutputStream(100);
            out.putInteger(rs[0]);
            out.putInteger(rs[1]);

            DerValue sequence = new DerValue(
                DerValue.tag_Sequence,
                out.toByteArray());

            return sequence.toByteArray();
        } catch (IOException e) {
            throw new SignatureException(strings[0]);
        }
    }

    /**
     * Updates the data to be signed or verified using the specified byte.
     *
     * @param b    the byte to use for the update.
     */
    @Override
    protected void engineUpdate(byte b)
        throws SignatureException
    {
        digest.update(b);
    }

    /**
     * Updates the data to be signed or verified, using the
     * specified array of bytes, starting at the specified offset.
     *
     * @param b        the array of bytes.
     * @param off      the offset to start from in the array of bytes.
     * @param len      the number of bytes to use, starting at offset.
     */
    @Override
    protected void engineUpdate(byte[] b, int off, int len)
        throws SignatureException
    {
        digest.update(b, off, len);
    }

    /**
     * Verifies the passed-in signature.
     *
     * @param signature    A byte array containing the signature to verify.
     *
     * @return true if the signature was verified, false if not.
     *
     * @exception SignatureException
     *     If the signature could not be decoded.
     */
    @Override
    protected boolean engineVerify(byte[] signature)
        throws SignatureException
    {
        //
        // Parse the signature as a DER sequence of two integers, r and s.
        //
        BigInteger r;
        BigInteger s;

        try {
            DerInputStream signatureStream = new DerInputStream(signature);
            DerValue[] decodedSignatureSequence = signatureStream.getSequence(2);
            r = decodedSignatureSequence[0].getInteger();
            s = decodedSignatureSequence[1].getInteger();
        } catch (IOException e) {
            throw new SignatureException(strings[1] + e);
        }

        //
        // Finish the digest first, so that it is reset whatever the outcome.
        //
        byte [] digestValue = digest.digest();

        //
        // r and s must both lie strictly between 0 and the subprime.
        //
        if (!(r.compareTo(BigInteger.ZERO) > 0))
            return false;
        if (!(s.compareTo(BigInteger.ZERO) > 0))
            return false;

        if (!(r.compareTo(subprime) < 0))
            return false;
        if (!(s.compareTo(subprime) < 0))
            return false;

        //
        // Truncate the digest to the subprime's byte length, taking
        // the leftmost bytes.
        //
        if (subprimeByteLength < digestValue.length) {
            byte [] subarray = new byte[subprimeByteLength];
            System.arraycopy(digestValue, 0, subarray, 0, subarray.length);
            digestValue = subarray;
        }

        //
        // Compute u1 = s1inv * digest and u2 = s1inv * r, then
        // r1 = ((generator^u1 * publicValue^u2) mod prime) mod subprime.
        // The signature is valid if r1 equals r.
        //
        BigInteger digestBigInt = new BigInteger(1, digestValue);
        BigInteger s1inv = s.modInverse(subprime);
        BigInteger u1 = digestBigInt.multiply(s1inv).mod(subprime);
        BigInteger u2 = r.multiply(s1inv).mod(subprime);
        BigInteger r1 = (generator.modPow(u1,
                                          prime).multiply(publicValue.
                                                          modPow(u2, 
                                                                 prime))).
                                                                     mod(prime).
                                                                         mod(subprime);
        return r1.compareTo(r)==0;
    }


    /**
     * Returns a string representation of this object.
     */
    @Override
    public String toString() {
        StringBuffer ret = new StringBuffer(128);
        ret.append(strings[9]);
        ret.append(modeNames[mode]);
        ret.append(')');
        if (mode==MODE_NONE)
            return ret.toString();
        ret.append(strings[5]);
        ret.append(strings[7]);
        ret.append(prime.toString(16));
        ret.append(strings[5]);
        ret.append(strings[8]);
        ret.append(subprime.toString(16));
        ret.append(strings[5]);
        ret.append(strings[6]);
        ret.append(generator.toString(16));
        ret.append("\n");


        return ret.toString();
    }

    private static char[] stringToChars(String value) {
        char[] cb = value.toCharArray();
        if (cb.length == 1)
            cb[0] = (char)(cb[0] ^ '\u0019');
        return cb;
    }

    private static String decodeString(char[] cb) {
        for (int i=0, len=cb.length; i<len; i++) {
            cb[i] ^= i % 5 == 0 ? '\u0017' :
                     i % 5 == 1 ? '\u001e' :
                     i % 5 == 2 ? '+' :
                     i % 5 == 3 ? '}' : '\u0019';
        }
        return new String(cb).intern();
    }
}
