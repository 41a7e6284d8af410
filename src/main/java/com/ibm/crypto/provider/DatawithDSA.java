/*
 * Signs and verifies with DSA directly over the bytes fed in, with no digest step. Each update
 * appends to a growable buffer. Sign or verify turns at most the first 20 buffered bytes into the
 * message integer and empties the buffer. engineInitSign or engineInitVerify must come first,
 * because they set the mode and load the key value and p, q and g that the arithmetic reads. The
 * signature is a DER SEQUENCE of INTEGERs r and s, written by engineSign and parsed by
 * engineVerify.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;

public class DatawithDSA extends SignatureSpi
{
    private static final int MODE_NONE = 0;
    private static final int MODE_SIGN = 1;
    private static final int MODE_VERIFY = 2;
    /**
     * One of the three MODE constants, and also the index into modeNames used by toString.
     */
    private int mode = MODE_NONE;
    private BigInteger publicValue;
    private BigInteger privateValue;
    private BigInteger prime;
    private BigInteger subprime;
    private BigInteger generator;
    private DSAParams params;
    /**
     * Spare room added whenever the buffer grows, so a run of single-byte updates reallocates
     * about once per 256 bytes rather than on every call.
     */
    private static final int BUFFER_GROWTH = 256;
    /**
     * The count of valid bytes at the start of buffer. Each init and each sign sets it back to
     * zero.
     */
    private int bufferLength = 0;
    private byte[] buffer;
    /**
     * Indexed by mode, so it needs one entry for each MODE value.
     */
    private static final String[] modeNames = descrambleStrings2();
    private static final String[] strings = descrambleStrings();
    public DatawithDSA()
      throws NoSuchAlgorithmException, NoSuchProviderException
    {
        buffer = new byte[BUFFER_GROWTH];
    }
    protected Object engineGetParameter(String parameter)
        throws InvalidParameterException
    {
        throw new UnsupportedOperationException();
    }
    protected void engineInitSign(PrivateKey key)
        throws InvalidKeyException
    {
        // A null key also fails this test, and the mode changes only after the test passes.
        if(!(key instanceof java.security.interfaces.DSAPrivateKey) )
            throw new InvalidKeyException(strings[3] + key);
        mode = MODE_SIGN;
        java.security.interfaces.DSAPrivateKey tmpDSAKey = (java.security.interfaces.DSAPrivateKey)key;
        privateValue = tmpDSAKey.getX();
        params = tmpDSAKey.getParams();
        
        if(params == null)
           throw new InvalidKeyException(strings[2]);
        prime = params.getP();
        subprime = params.getQ();
        generator = params.getG();
        // Drops any bytes buffered under the previous key or mode.
        bufferLength = 0;
    }
    protected void engineInitVerify(PublicKey key)
      throws InvalidKeyException
    {
        if (!(key instanceof java.security.interfaces.DSAPublicKey)) {
            throw new InvalidKeyException(strings[1] + key);
        }
        mode = MODE_VERIFY;
        java.security.interfaces.DSAPublicKey tmpDSAKey = (java.security.interfaces.DSAPublicKey)key;
        publicValue = tmpDSAKey.getY();
        params = tmpDSAKey.getParams();
        if (params == null) {
            throw new InvalidKeyException(strings[2]);
        }
        prime = params.getP();
        subprime = params.getQ();
        generator = params.getG();
        // Drops any bytes buffered under the previous key or mode, as initSign does.
        bufferLength = 0;
    }
    protected void engineSetParameter(String parameter, Object value)
        throws InvalidParameterException
    {
        throw new UnsupportedOperationException();
    }
  /*
   * computes modular inverse using the extended Euclidean algorithm
   * (common divisor is 1)
   */
    private BigInteger modInverse(BigInteger x, BigInteger modulus) {
        // Runs the extended Euclidean algorithm on modulus and x, tracking only the coefficient of
        // x. When the remainder reaches zero, prevaCoef times x is 1 modulo modulus, provided
        // their gcd is 1. Example with x 3 and modulus 7: the quotients 2 and 3 give coefficients
        // -2 and 7. The loop stops with prevaCoef at -2, and -2 mod 7 is 5, since 3 times 5 is 15,
        // which is 1 mod 7.
        BigInteger y = modulus;
        BigInteger aCoef = x;
        BigInteger prevaCoef = BigInteger.ZERO;
        BigInteger a2Coef = BigInteger.ONE;

        do {
            BigInteger quotient = y.divide(aCoef);
            BigInteger tmp = aCoef;
            aCoef = y.subtract(quotient.multiply(tmp));
            y = tmp;

            tmp = a2Coef;
            a2Coef = prevaCoef.subtract(quotient.multiply(tmp));
            prevaCoef = tmp;
        } while (aCoef.compareTo(BigInteger.ZERO) > 0);

        // mod moves a negative coefficient into the range 0 to modulus-1.
        return prevaCoef.mod(modulus);
    }
    protected byte[] engineSign()
       throws SignatureException
    {
        // -fix the data to be signed
        byte[] m = null;
        // Only the first 20 bytes count; later bytes are discarded, and a shorter input is used as
        // it is.
        if(bufferLength >= 20) {
            m = new byte[20];
            System.arraycopy(buffer, 0, m, 0, 20);
        } else {
            m = new byte[bufferLength];
            System.arraycopy(buffer, 0, m, 0, bufferLength);
        }
        // Cleared before any arithmetic, so the next signature starts fresh even if this one
        // throws.
        bufferLength = 0;
        
        // -generate the one-time value
        int bitlen = 0;
        BigInteger r = BigInteger.ZERO;
        BigInteger s = BigInteger.ZERO;

	java.security.SecureRandom rand = new java.security.SecureRandom();
        // Draws a random k of q's bit length and retries until 1 < k < q, so the one-time value
        // lies strictly inside the range modulo q.
        do {
            bitlen = subprime.bitLength();
            r = new BigInteger(bitlen, rand);
        } while (r.compareTo(subprime) >= 0 || r.compareTo(BigInteger.ONE) <= 0);

        // t is the inverse of k mod q, and it is taken before r is overwritten with (g^k mod p)
        // mod q.
        BigInteger t = modInverse(r, subprime);
        r = generator.modPow(r, prime)
                     .mod(subprime);
        // s = t(m + x r) mod q, where m is read as an unsigned big-endian integer.
        s = new BigInteger(1, m)
                .add(privateValue.multiply(r))
                .multiply(t)
                .mod(subprime);

        BigInteger[] rs = new BigInteger[2];
        rs[0] = r;
        rs[1] = s;

        try {
           // 100 is only the initial capacity of the stream.
           DerOutputStream out = new DerOutputStream(100);
           out.putInteger(rs[0]);
           out.putInteger(rs[1]);
           // Wraps the two INTEGERs in a SEQUENCE, the form engineVerify parses.
           return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
        } catch (IOException e) {
           throw new SignatureException(strings[0]);
        }
    }
    protected void engineUpdate(byte b)
      throws SignatureException
    {
        // Grows when this byte would take the last free slot. For example, with 256 slots and 255
        // bytes held, the new array has 511 slots.
        if (buffer.length <= bufferLength + 1) {
            byte[] newBuffer = new byte[bufferLength + BUFFER_GROWTH];
            System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
            buffer = newBuffer;
        }
        buffer[bufferLength] = b;
        bufferLength++;
    }
    protected void engineUpdate(byte[] b, int off, int len)
      throws SignatureException
    {
        // The new array holds the current bytes, the incoming len bytes and 256 spare. For
        // example, 10 bytes held and len 300 give 566 slots.
        if (buffer.length <= bufferLength + len) {
            byte[] newBuffer = new byte[bufferLength + len + BUFFER_GROWTH];
            System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
            buffer = newBuffer;
        }
        System.arraycopy(b, off, buffer, bufferLength, len);
        bufferLength += len;
    }
    protected boolean engineVerify(byte[] sig)
        throws SignatureException
    {
        // -get r and s out of sig
        BigInteger r = null;
        BigInteger s = null;
        try {
            DerInputStream derInput = new DerInputStream(sig);
            // Expects the SEQUENCE of r then s written by engineSign. Any DER failure becomes
            // SignatureException before the buffer is touched.
            DerValue[] derValues = derInput.getSequence(2);
            r = derValues[0].getInteger();
            s = derValues[1].getInteger();
        } catch (IOException e) {
            throw new SignatureException(strings[9] + e);
        }

        // -fix the data that was used to sign, emptying the buffer
        //  whatever the outcome
        byte[] msg = null;
        // Takes the message exactly as engineSign does, so both sides agree on the integer. An
        // empty buffer verifies as false at once.
        if (bufferLength >= 20) {
            msg = new byte[20];
            System.arraycopy(buffer, 0, msg, 0, 20);
        } else if (bufferLength == 0) {
            return false;
        } else {
            msg = new byte[bufferLength];
            System.arraycopy(buffer, 0, msg, 0, bufferLength);
        }
        bufferLength = 0;

        // -per spec, disregard with zeroes, negatives, and
        //  the Group Order
        if (r.compareTo(BigInteger.ZERO) <= 0)
            return false;
        if (s.compareTo(BigInteger.ZERO) <= 0)
            return false;
        if (r.compareTo(subprime) >= 0)
            return false;
        if (s.compareTo(subprime) >= 0)
            return false;

        // w = s^-1 mod q, u1 = e w mod q and u2 = r w mod q. Then v = (g^u1 y^u2 mod p) mod q must
        // equal r.
        BigInteger e = new BigInteger(1, msg);
        BigInteger w = s.modInverse(subprime);
        BigInteger u1 = e.multiply(w)
                         .mod(subprime);
        BigInteger u2 = r.multiply(w)
                         .mod(subprime);

        BigInteger v = generator.modPow(u1, prime)
                     .multiply(publicValue.modPow(u2, prime))
                     .mod(prime)
                     .mod(subprime);
        
        return (v.compareTo(r) == 0);
    }
    public String toString()
    {
        // 128 is only the starting capacity.
        StringBuffer ret = new StringBuffer(128);
        ret.append(strings[6]);
        ret.append(modeNames[mode]);
        ret.append(')');
        // With no key loaded, p, q and g are unset, so the short form stops after the mode name.
        if (mode == MODE_NONE) {
            return ret.toString();
        }
        ret.append(strings[8]);
        ret.append(strings[7]);
        // Group values are printed in hexadecimal here.
        ret.append(prime.toString(16));
        ret.append(strings[8]);
        ret.append(strings[5]);
        ret.append(subprime.toString(16));
        ret.append(strings[8]);
        ret.append(strings[4]);
        ret.append(generator.toString(16));
        ret.append("\n");
        return ret.toString();
    }
    private static char[] decodeChars(String s) {
        char[] c = s.toCharArray();
        // Only a single-character input gets this extra XOR with 0x73 before the per-position
        // keys.
        if (c.length == 1) c[0]^=0x73;
        return c;
    }
    private static String decodeString(char[] s) {
        for (int i = 0; i < s.length; i++) {
            int key;
            // Keys cycle by position modulo 5, and the result is interned.
            switch (i % 5) {
                case 0: key = 78; break;
                case 1: key = 20; break;
                case 2: key = 65; break;
                case 3: key = 97; break;
                default: key = 115; break;
            }
            s[i] = (char) (s[i] ^ key);
        }
        return new String(s).intern();
    }
    // builds the table of XOR-scrambled message strings
    private static String[] descrambleStrings() {
        // The first pass, with i at -1, fills entry 0. Values of i from 0 to 8 then fill entries 1
        // to 9, and the last pass returns the table.
        int i = -1;
        String[] pieces = new String[10];
        String s = "";
        while (true) {
            String decoded = decodeString(decodeChars(s));
            switch (i) {
                case 0: pieces[1] = decoded; s = ""; break;
                case 1: pieces[2] = decoded; s = ""; break;
                case 2: pieces[3] = decoded; s = ""; break;
                case 3: pieces[4] = decoded; s = ""; break;
                case 4: pieces[5] = decoded; s = ""; break;
                case 5: pieces[6] = decoded; s = ""; break;
                case 6: pieces[7] = decoded; s = ""; break;
                case 7: pieces[8] = decoded; s = ""; break;
                case 8: pieces[9] = decoded; return pieces;
                default: pieces[0] = decoded; s = ""; break;
            }
            i++;
        }
    }
    // builds the table of XOR-scrambled mode names
    private static String[] descrambleStrings2() {
        // The same walk for three entries: entry 0 first, then entry 1, then entry 2 and return.
        int i = -1;
        String[] pieces = new String[3];
        String s = "";
        while (true) {
            String decoded = decodeString(decodeChars(s));
            switch (i) {
                case 0: pieces[1] = decoded; s = ""; break;
                case 1: pieces[2] = decoded; return pieces;
                default: pieces[0] = decoded; s = ""; break;
            }
            i++;
        }
    }
}
