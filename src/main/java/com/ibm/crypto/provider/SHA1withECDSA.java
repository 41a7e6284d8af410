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
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class SHA1withECDSA
extends SignatureSpi
{

    private int mode = MODE_NONE;

    private MessageDigest digest;

    private static final int MODE_NONE   = 0;
    private static final int MODE_SIGN   = 1;
    private static final int MODE_VERIFY = 2;

    private ECParameterSpec params;
    private EllipticCurve   curve;
    private ECPoint         generator;
    private BigInteger      order;
    private int             cofactor;
    private int             fieldSize;

    private BigInteger      privateValue;
    private ECPoint         publicPoint;

    private BigInteger      fixedNonce ;

    //
    // Decoded message table.
    //
    private static final String [] strings;

    static {
        strings = new String [7];
        int index = 0;
        String intName = "";
        do {
            char[] cb = intName.toCharArray();
            for (int i=0, len=cb.length; i<len; i++)
                cb[i] ^= i % 5 == 0 ? 'L' :
                         i % 5 == 1 ? '0' :
                         i % 5 == 2 ? '$' :
                         i % 5 == 3 ? ' ' : '\u001b';

            strings[index] = new String(cb).intern();
            index++;
        } while (index < strings.length);
    }

    public SHA1withECDSA() 
        throws NoSuchAlgorithmException, NoSuchProviderException
    {            
        digest = MessageDigest.getInstance(strings[5], strings[6]);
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
     *     If the key isn't a suitable <code>ECPrivateKey</code>.
     */
    @Override
    protected void engineInitSign(PrivateKey key)
        throws InvalidKeyException
    {
        if (!(key instanceof ECPrivateKey))
            throw new InvalidKeyException(strings[0] + key);
        mode = MODE_SIGN;

        ECPrivateKey ecKey = (ECPrivateKey)key;

        //
        // Extract parameters, verifying that they are valid.
        //
        privateValue = ecKey.getS();

        params = ecKey.getParams();
        if (params == null)
            throw new InvalidKeyException(strings[1]);

        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
        fieldSize = curve.getField().getFieldSize();

        digest.reset();
    }

    /**
     * Initialize a signature for verifying a signature.
     *
     * @exception InvalidKeyException
     *     If the key isn't a suitable <code>ECPublicKey</code>.
     */
    @Override
    protected void engineInitVerify(PublicKey key)
        throws InvalidKeyException
    {
        if (!(key instanceof ECPublicKey))
            throw new InvalidKeyException(strings[2] + key);
        mode = MODE_VERIFY;

        ECPublicKey ecKey = (ECPublicKey)key;

        //
        // Extract parameters, verifying that they are valid.
        //
        publicPoint = ecKey.getW();

        params = ecKey.getParams();
        if (params == null)
            throw new InvalidKeyException(strings[1]);

        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
        fieldSize = curve.getField().getFieldSize();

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
        //
        // The only supported parameter sets a fixed nonce, given as a
        // decimal string, for the next signature; a null value clears it.
        //

        if (!"".equals(parameter))
            throw new UnsupportedOperationException();

        if (null == value) {
            fixedNonce = null;
            return;
        }
        
        if (value instanceof String) {
            try {
                fixedNonce = new BigInteger((String)value);
            } catch (Exception e) {
                throw new UnsupportedOperationException(e);
            }
            return;
        }

        throw new UnsupportedOperationException();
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
     * Signs the data, drawing the nonce from the given random source
     * unless a fixed nonce was set, and returns a signature
     * (a sequence of bytes).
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
        // Finalize the message digest.
        //
        byte [] digest = this.digest.digest();

        //
        // Use the fixed nonce if one was set (for this signature only),
        // otherwise pick a random z with 1 < z < order.
        //
        BigInteger z;
        if (fixedNonce == null) {
            do {
                z = new BigInteger(fieldSize, rand);
            } while (!(z.compareTo(order) < 0
                       &&
                       z.compareTo(BigInteger.ONE) > 0));
        } else {
            z = fixedNonce ;
            fixedNonce = null;
        }

        ECPoint ec = ECUtils.scalarMultiply(
            z,
            generator,
            curve);
        BigInteger r = ec.getAffineX().mod(order);

        //
        // A digest longer than the field size keeps only its leftmost
        // fieldSize bits, except for 112- and 128-bit fields, as in verify.
        //
        BigInteger digestBigInt = new BigInteger(1, digest);
        if (digest.length<<3 > fieldSize &&
            fieldSize != 128 &&
            fieldSize != 112
            ) {
            digestBigInt = digestBigInt.shiftRight((digest.length<<3) - fieldSize);
        }

        BigInteger s = (digestBigInt
                        .add(r.multiply(privateValue)))
                       .multiply(modInverse(z, order))
                       .mod(order);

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
            throw new SignatureException(strings[3]);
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
            throw new SignatureException(strings[4] + e);
        }

        //
        // r and s must both lie strictly between 0 and the order.
        //
        if (!(r.compareTo(BigInteger.ZERO) > 0))
            return false;
        if (!(s.compareTo(BigInteger.ZERO) > 0))
            return false;

        if (!(r.compareTo(order) < 0))
            return false;
        if (!(s.compareTo(order) < 0))
            return false;

        //
        // A digest longer than the field size keeps only its leftmost
        // fieldSize bits, except for 112- and 128-bit fields.
        //
        byte [] digestValue = digest.digest();
        BigInteger digestBigInt = new BigInteger(1, digestValue);
        if (digestValue.length<<3 > fieldSize &&
            fieldSize != 128 &&
            fieldSize != 112
            ) {
            digestBigInt = digestBigInt.shiftRight((digestValue.length<<3) - fieldSize);
        }


        //
        // Compute u1 = digest * s^-1 and u2 = r * s^-1; the signature is
        // valid if the x coordinate of u1 * generator + u2 * publicPoint,
        // reduced mod order, equals r.
        //
        BigInteger u1 = digestBigInt.multiply(modInverse(s, order)).mod(order);
        BigInteger u2 = r.multiply(modInverse(s, order)).mod(order);

        ECPoint ec = ECUtils.addPoints(
           ECUtils.scalarMultiply(
               u1,
               generator,
               curve),
           ECUtils.scalarMultiply(
               u2,
               publicPoint,
               curve),
           curve);
        BigInteger r1 = ec.getAffineX().mod(order);
        return r1.compareTo(r)==0;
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

}
