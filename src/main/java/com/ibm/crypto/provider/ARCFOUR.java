package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Implementation of the ARCFOUR algorithm, originally known as RC4.  This class is
 * the CipherSpi implementation for ARCFOURs.  This class should NOT be subclassed or
 * instantiated by itself.  This class should only be used to create a new class
 * implementing the CipherSpi interface.
 */

public final class ARCFOUR extends CipherSpi {
    private int[] state, initState; // the current state of the key, and the one after init
    
    private short keyIndex; // used for stream state stuff
    private short swapIndex; // used for stream state stuff
    
    /* Creates a new instance of the ARCFOUR algorithm.  Throws a
    * SecurityException if the provider check for this class fails.
    */

    public ARCFOUR() {
        if (!IBMJCE.isClassVerified(getClass()))
            throw new SecurityException(strings[8]);
    }
    
    /* Sets the mode of the ARCFOUR algorithm.  Only null is acceptable for the mode,
    * otherwise an exception is thrown.
    * @param mode The mode of the ARCFOUR algorithm.  It can only be null.
    * @exception NoSuchAlgorithmException if the mode of the ARCFOUR
    * algorithm is not null.  This is a stream cipher so no mode is valid.
    */

    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode != null)
        throw new NoSuchAlgorithmException(strings[3]);
    }
    
    /* Sets the padding of the ARCFOUR algorithm.  ARCFOUR is a stream cipher so no
    * padding scheme is valid; this method will throw an exception.
    * @param padding The padding of the ARCFOUR algorithm.  ARCFOUR is a stream
    * cipher so no padding is valid.
    * @exception NoSuchPaddingException always.
    */

    public void engineSetPadding(String padding) throws NoSuchPaddingException {throw new NoSuchPaddingException(strings[2]);}
    
    /* Gets the blocksize for ARCFOUR.  Since ARCFOUR is a stream cipher it has no
    * blocks so a 0 is returned for the blocksize.
    * @return The blocksize of the ARCFOUR algorithm, no blocksize means 0 is
    * returned
    */

    protected int engineGetBlockSize() { return 0; }
    
    /* Gets the number of bytes output for each update method.  Since ARCFOUR is a
    * stream cipher the number of bytes output should always be equal to the number
    * of bytes input.
    * @param inputlen The number of bytes in or bytes out during a call to update.
    * @return The number of bytes output.  Since ARCFOUR is a stream cipher and
    * never buffers, the number of bytes input is equal to the number of bytes output.
    */

    protected int engineGetOutputSize(int inputlen) {
        return inputlen;
    }
    
    /* Gets the IV for this ARCFOUR algorithm.  Since ARCFOUR uses no IV,
    * null will always be returned.
    * @return null, since there is no IV. */

    protected byte[] engineGetIV() {return null;}
    
    
    /* Gets the parameters for this ARCFOUR algorithm.  Since ARCFOUR takes in no
    * parameters null will always be returned.
    * @return The initialization parameters used by this ARCFOUR algorithm.  Since
    * there were no parameters, null is returned. */

    protected AlgorithmParameters engineGetParameters() {return null;}
    
    /* Initializes the ARCFOUR algorithm.
    * @param opmode Whether this ARCFOUR algorithm is in E/Decrypt/Wrap/Unwrap mode.
    * @param key The ARCFOUR key in the encoded form.  This key should be encoded
    * following the SecretKey encoding rules.
    * @param random Not used by ARCFOUR.
    * @exception InvalidKeyException if the key is null or its algorithm is
    * not the expected one.
    */

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        byte[] k, keyBytes = new byte[256];
        short j = 0;
        if (key == null)
        throw new InvalidKeyException(strings[7]);
        else if (!key.getAlgorithm().equals(strings[6]))
        throw new InvalidKeyException(strings[5]);
        k = key.getEncoded();
        int keyLength = k.length;
        
        state = new int[256];
        for (short i = 0; i < 256; i++) {
            state[i] = i;
            keyBytes[i] = k[i%keyLength];
        }
        for (short i = 0; i < 256; i++) {
            j = (short) positiveMod(j + state[i] + keyBytes[i], 256);
            
            swap(state, i, j);
        }
        // initialize the stream state stuff
        initState = state.clone();
        keyIndex = 0;
        swapIndex = 0;
    }
    
    /* Initializes ARCFOUR.  The parameters and the random are ignored.
    * @param opmode Whether to encrypt or decrypt the key.
    * @param key The SecretKey object used to initialize this cipher object.
    * @param params Ignored; ARCFOUR does not need any parameters.
    * @param random Ignored.
    * @exception InvalidKeyException if the key is not a valid ARCFOUR key
    */

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException { engineInit(opmode, key, random); }
    
    /* Initializes ARCFOUR.  The parameters and the random are ignored.
    * @param opmode Whether to encrypt or decrypt the key.
    * @param key The SecretKey object used to initialize this cipher object.
    * @param params Ignored; ARCFOUR does not need any parameters.
    * @param random Ignored.
    * @exception InvalidKeyException if the key is not a valid ARCFOUR key
    */

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineInit(opmode, key, random);
    }
    
    /* Creates the return array and calls update() to handle the data shuffling.
    * @param in The input buffer to start reading from.
    * @param inoffset Where in "in" to start the operation from.
    * @param inlen How many bytes of data to operate on.
    * @return byte[] containing the transformed data.
    */

    protected byte[] engineUpdate(byte[] in, int inoffset, int inlen) {
        byte[] ret = new byte[inlen];
        
        try { engineUpdate(in, inoffset, inlen, ret, 0); }
        catch (ShortBufferException sbe) { }
        return ret;
    }
    
    /* Preforms the bulk work of encrypting and decrypting data.  Passed in data
    * is operated on using the state table and then stored in the out buffer.
    * @param in The input buffer to start reading from.
    * @param inoffset Where in "in" to start the operation from.
    * @param inlen How many bytes of data to operate on.
    * @param out Where to store the transformed data.
    * @param outoffset Where in "out" to start putting the data from.
    * @return The number of bytes output.
    */

    protected int engineUpdate(byte[] in, int inoffset, int inlen, byte[] out,
    int outoffset) throws ShortBufferException {
        // make sure the "out" isn't too small
        if (inlen > (out.length - outoffset))
        throw new ShortBufferException(strings[4]);
        crypt(in, inoffset, inlen, out, outoffset);
        return inlen;
    }
    
    /* Creates the return array and calls doFinal() to handle the data shuffling.
    * @param in The input buffer to start reading from.
    * @param inoffset Where in "in" to start the operation from.
    * @param inlen How many bytes of data to operate on.
    * @return byte[] containing the transformed data.
    */

    protected byte[] engineDoFinal(byte[] in, int inoffset, int inlen) throws IllegalBlockSizeException, BadPaddingException {
        byte[] ret = null;
        try {
            ret = new byte[inlen];
            engineDoFinal(in, inoffset, inlen, ret, 0);
        } catch (ShortBufferException sbe) { }
        return ret;
    }
    
    /* Preforms the finalizing work of encrypting and decrypting data.  Passed in
    * data is operated on using the state table and then stored in the out buffer.
    * @param in The input buffer to start reading from.
    * @param inoffset Where in "in" to start the operation from.
    * @param inlen How many bytes of data to operate on.
    * @param out Where to store the transformed data.
    * @param outoffset Where in "out" to start putting the data from.
    * @return The number of bytes output, or 0 if "in" is null.
    * @exception ShortBufferException if there isn't enough room in the output
    */

    protected int engineDoFinal(byte[] in, int inoffset, int inlen,
    byte[] out, int outoffset)
    throws IllegalBlockSizeException, ShortBufferException,
    BadPaddingException {
        if (in == null)
            inlen = 0;
        if ((out.length - outoffset) < inlen)
            throw new ShortBufferException(strings[1]);
        crypt(in, inoffset, inlen, out, outoffset);
        state = initState.clone();
        keyIndex = 0; // reset SecretKey index stuff
        swapIndex = 0;
        return inlen;
    }
    
    /** Perform the actual encryption/decryption using the state table.
    * @param in The input buffer to start reading from.
    * @param inoffset Where in "in" to start the operation from.
    * @param inlen How many bytes of data to operate on.
    * @param out Where to store the transformed data.
    * @param outoffset Where in "out" to start putting the data from.
    */

    private void crypt(byte[] in, int inoffset, int inlen, byte[] out, int outoffset) {
        byte[] copy = null;
        // Prevent potential synch problems on in/out arrays
        if ((in == out)
            && ((inoffset == outoffset)
                || ((inoffset < outoffset)
                    && (outoffset < (inoffset + inlen)))
                || ((inoffset > outoffset)
                    && (inoffset < (outoffset + engineGetOutputSize(inlen))))))
        {
            copy = new byte[inlen];
            System.arraycopy(in, inoffset, copy, 0, inlen);
            in = copy;
            inoffset = 0;
        }
        
        for (int i = 0; i < inlen; i++) {
            // loop over input
            keyIndex = (short) ((keyIndex + 1) % 256);
            swapIndex = (short) ((swapIndex + state[keyIndex]) % 256);
            
            swap(state, keyIndex, swapIndex);
            
            out[outoffset + i] = (byte) (in[inoffset + i] ^
            (state[(short) ((state[keyIndex] +
                state[swapIndex]) % 256)]));
                }
        if (copy != null) {
            Arrays.fill(copy, (byte) 0); // clear the temporary copy
        }
    }

    /** Calculate the positive mod of an integer.  This is needed because the "%"
    * operator is the remainder operator and when the left operand (numerator) is
    * negative then the result is negative, and we don't want that.
    * @param numerator The integer to take the positive mod of.
    * @param denominator The positive integer modulus.  MUST BE POSITIVE
    * @return Positive numerator % denominator, or ret such that
    * 0 <= ret < denominator
    */

    private int positiveMod (int numerator, int denominator) {
        return (numerator < 0 ? ((numerator % denominator) + denominator) : (numerator % denominator));
    }
    
    /** Swaps an array element.
    * @param chart Table of array elements to swap.
    * @param p First element in swap.
    * @param q Second element in swap.
    */

    private void swap (int[] chart, int p, int q) {
        int temp = chart[p];
        chart[p] = chart[q];
        chart[q] = temp;
    }
    
    /** Returns the length in bits of the encoded key object.
    * @param k The ARCFOUR key to decode and operate on.
    * @return The length in bits of the encoded key object.
    */

    protected int engineGetKeySize(Key k) throws InvalidKeyException {
        return (k.getEncoded().length * 8);
    }
    
    /** Wrap the encoded form of the passed in key.
    * @param k The key to get the encoded form of so it can be
    * encrypted.
    * @return The encoded form of the key that has been
    * encrypted.
    * @exception InvalidKeyException if the key's getEncoded()
    * method returns null or an empty array.
    */

    protected byte[] engineWrap(Key k) throws IllegalBlockSizeException,
        InvalidKeyException {
        byte[] toWrap = null;
        byte[] ret = null;
        
        try {
            toWrap = k.getEncoded();
            if (toWrap == null || toWrap.length == 0)
                throw new InvalidKeyException(strings[0]);
            ret = engineDoFinal(toWrap, 0, toWrap.length);
        } catch
        (BadPaddingException e) { }
        return ret;
    }
    
    /** Decrypt the wrapped key, and reconstruct it back into a
    * Key object.
    * @param wrappedKey The encrypted byted representation of
    * the key.
    * @param algorithm The algorithm associated with the
    * encrypted key.
    * @param type The type of key.
    * @return The reconstructed key, or null for an unknown type.
    * @exception InvalidKeyException if decrypting the wrapped
    * key fails
    * @exception NoSuchAlgorithmException if the specified
    * algorithm doesn't exist.
    */

    protected Key engineUnwrap(byte[] wrappedKey, String algorithm,
        int type) throws InvalidKeyException,
        NoSuchAlgorithmException {
        Key ret = null;
        byte[] toUnwrap = null;
        
        try { toUnwrap = engineDoFinal(wrappedKey, 0, wrappedKey.length); }
        catch (BadPaddingException e) { throw new InvalidKeyException(); }
        catch (IllegalBlockSizeException e) { throw new InvalidKeyException(); }
        
        switch(type) {
        case Cipher.PUBLIC_KEY:
            ret = ConstructKeys.decodePublicKey(toUnwrap, algorithm);
        break;
        case Cipher.PRIVATE_KEY:
            ret = ConstructKeys.decodePrivateKey(toUnwrap, algorithm);
        break;
        case Cipher.SECRET_KEY:
            ret = ConstructKeys.makeSecretKey(toUnwrap, algorithm);
        default:
        }
        return ret;
    }
    private static final String[] strings;
    static { // Deobfuscation strings
        final String[] strs = new String[9];
        for (int index = 0; index < strs.length; index++) {
            char[] chars = "".toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0: mask = 91; break;
                    case 1: mask = 26; break;
                    case 2: mask = 40; break;
                    case 3: mask = 12; break;
                    default: mask = 77; break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            strs[index] = new String(chars).intern();
        }
        strings = strs;
    }
}
