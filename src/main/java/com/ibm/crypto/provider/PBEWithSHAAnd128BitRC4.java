/*
 * Implements a password-based cipher engine that derives a 128-bit RC4 key from a password key and
 * hands all data processing to an RC4 delegate. Init fixes the salt and iteration count, either
 * from a PBEParameterSpec or, when encrypting without parameters, from a random 8-byte salt. It
 * then derives the key through PKCS12KeyDerivation and keys the delegate; no IV is derived.
 * Update, final and size queries pass straight through, and wrap and unwrap reuse engineDoFinal.
 * The stored salt and count feed engineGetParameters, so a decrypting side can repeat the
 * derivation.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd128BitRC4 extends CipherSpi {

    /**
     * Stream-cipher delegate created with no mode or padding arguments; every data call is
     * forwarded to it once init has keyed it.
     */
    protected RC4 cipher;

    /**
     * Salt for the key derivation. It stays null until an init call reaches the salt step, which
     * also keeps engineGetParameters returning null.
     */
    protected byte[] salt;
    /**
     * Starts at 10 and changes only when an init receives a PBEParameterSpec, so an init without
     * parameters reuses the count left by any earlier init.
     */
    protected int iterationCount=10;

    /**
     * Names and messages filled by the static initializer and read by fixed index, so the fill
     * order there must be kept.
     */
    private static final String[] strings;

    public PBEWithSHAAnd128BitRC4() throws NoSuchAlgorithmException,
            NoSuchPaddingException{
        super();

        if (!IBMJCE.isClassVerified(getClass())) {
            // The constructor throws before creating the delegate when the provider's
            // class-verification check rejects this class.
            throw new SecurityException(strings[0]);
        }
        cipher = new RC4();
    }

    protected void engineSetMode(String mode)
            throws NoSuchAlgorithmException {
        // Every call throws, even with null; no mode name is accepted.
        throw new NoSuchAlgorithmException(strings[14]);
    }

    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        // Every call throws, even with null; no padding name is accepted.
        throw new NoSuchPaddingException(strings[1]);
    }

    protected int engineGetBlockSize()
    {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen)
    {
        return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV()
    {
        // Forwarded as is; this engine never passes an IV to the delegate.
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters()
    {
        // Returns null until an init has chosen a salt.
        if (salt == null) {
            return null;
        }

        PBEParameterSpec params =
            new PBEParameterSpec(salt, iterationCount);

        try {
            // Built from the stored salt and count through one named provider; each checked
            // failure is rethrown unchecked because this engine method cannot declare it.
            AlgorithmParameters algParams =
                AlgorithmParameters.getInstance(strings[10],
                                                strings[11]);
            algParams.init(params);
            return algParams;
        }
        catch(NoSuchAlgorithmException nsale) {
            throw new RuntimeException(strings[7]);
        }
        catch(InvalidParameterSpecException ipse) {
            throw new RuntimeException(params.getClass() + strings[9]);
        }
        catch(NoSuchProviderException ne) {
            throw new RuntimeException(strings[8]);
        }
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException
    {
        // Decryption and unwrapping need the salt and count used to encrypt, so they are refused
        // when no parameters can be given.
        if ((opmode == Cipher.DECRYPT_MODE) ||
            (opmode == Cipher.UNWRAP_MODE))
            throw new InvalidKeyException(strings[6]);

        try {
            engineInit(opmode, key, (AlgorithmParameterSpec)null,
                       random);
        }
        catch(InvalidAlgorithmParameterException iape) {
            // Only InvalidKeyException may leave this overload, so a parameter error is rethrown
            // as a RuntimeException carrying its message.
            throw new RuntimeException(iape.getMessage());
        }

    }

    protected void engineInit(int opmode,
                              Key key,
                              AlgorithmParameterSpec params,
                              SecureRandom random)
       throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // decryption needs the salt and iteration count from the parameters
        if ((opmode == Cipher.DECRYPT_MODE) ||
            (opmode == Cipher.UNWRAP_MODE))
            if (params == null)
                throw new InvalidAlgorithmParameterException(strings[6]);

        try
        {

            // A null key, or one whose uppercased algorithm name lacks the required prefix, is
            // rejected before any state changes.
            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[3]))
                throw new InvalidKeyException(strings[2]);

            if (params == null) {
                // Encrypting without parameters draws an 8-byte salt from the caller's
                // SecureRandom and keeps the current iteration count.
                salt = new byte[8];
                random.nextBytes(salt);
            } else {
                // Spec types other than PBEParameterSpec are refused before salt or iterationCount
                // is overwritten.
                if (!(params instanceof PBEParameterSpec))
                    throw new InvalidAlgorithmParameterException(strings[5]);

                salt = ((PBEParameterSpec)params).getSalt();
                iterationCount =
                    ((PBEParameterSpec)params).getIterationCount();
            }

            byte[] keyBytes  = key.getEncoded();
            char[] passwordChars = new char[keyBytes.length];

            String digest = strings[4];

            // Each encoded byte keeps only its low 7 bits as a password char. For example, byte
            // 0xFF becomes char 0x7F and byte 0x41 stays 0x41.
            for (int i=0; i<passwordChars.length; i++) {
                passwordChars[i] = (char)(keyBytes[i] & 0x7f);
            }
            // The encoded key bytes are zeroed once copied into the password array.
            Arrays.fill(keyBytes, (byte)0);

            // One derivation under the key purpose id gives 16 bytes, a 128-bit RC4 key; equal
            // password, salt and count always give the same key.
            byte[] derivedKey  = PKCS12KeyDerivation.deriveKey(
                    PKCS12KeyDerivation.keyId,
                    digest,
                    passwordChars,
                    salt,
                    iterationCount,
                    16);

            // Only one derivation reads the password here, so it can be blanked right after the
            // key is derived.
            Arrays.fill(passwordChars, ' ');

            RC4SecretKey secretKey = new RC4SecretKey(derivedKey);

            // The derived key alone sets up the stream, so decrypting with the same salt and count
            // recreates the same key stream.
            cipher.engineInit(opmode, secretKey, random);
        }
        catch(NoSuchAlgorithmException nsae) {
            // A digest that cannot be found during derivation is reported as an invalid key.
            throw new InvalidKeyException(nsae.toString());
        }
    }

    protected void engineInit(int opmode, Key key,
                              AlgorithmParameters params,
                              SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // A null AlgorithmParameters is passed on as a null spec, so the decrypt and unwrap check
        // in the spec overload still applies.
        PBEParameterSpec algParams = null;
        if (params != null) {
            try {
                algParams =
                    params.getParameterSpec(PBEParameterSpec.class);
            }
            catch(InvalidParameterSpecException ipse){
                // Parameters that do not yield a PBEParameterSpec are reported as invalid
                // parameters.
                throw new InvalidAlgorithmParameterException(strings[13]);
            }
        }
        engineInit(opmode, key, algParams, random);
    }

    protected byte[] engineUpdate(byte[] input,
                                  int inputOffset,
                                  int inputLen)
    {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset,
                               int inputLen,
                               byte[] output,
                               int outputOffset)
        throws ShortBufferException
    {
        return cipher.engineUpdate(input, inputOffset, inputLen,
                                   output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input,
                                   int inputOffset,
                                   int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset,
                                int inputLen, byte[] output,
                                int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException,
               BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen,
                                    output, outputOffset);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException
    {
        // Reported as 128 bits for any key, matching the 16-byte derived key.
        return 128;
    }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] result = null;
        try {
            // The key's encoding is encrypted in one engineDoFinal call on the initialized
            // delegate.
            byte[] encodedKey = key.getEncoded();
            // Keys with a null or zero-length encoding are refused.
            if (encodedKey == null || encodedKey.length == 0)
                throw new InvalidKeyException(strings[12]);
            result = engineDoFinal(encodedKey, 0, encodedKey.length);
        }
        catch (BadPaddingException e) {
            // a padding error leaves the result null
        }
        return result;
    }

    protected Key engineUnwrap(byte[] wrappedKey,
                               String wrappedKeyAlgorithm,
                               int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] encodedKey = null;
        try {
            // Decrypts the wrapped bytes in one final call; padding and block-size errors both
            // surface as an InvalidKeyException without a message.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException bpe) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException ibse) {
            throw new InvalidKeyException();
        }
        Key out = null;
        // Builds a public, private or secret key from the decrypted encoding; any other
        // wrappedKeyType leaves the result null.
        switch(wrappedKeyType){
        case Cipher.PUBLIC_KEY:
            out = ConstructKeys.decodePublicKey(encodedKey,
                                              wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            out = ConstructKeys.decodePrivateKey(encodedKey,
                                              wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY:
            out = ConstructKeys.makeSecretKey(encodedKey,
                                              wrappedKeyAlgorithm);
            break;
        }
        return out;
    }

    static {
        // The loop runs as a state machine. The first pass, with next = -1, takes the default case
        // and fills index 0. States 0 to 12 fill indices 1 to 13, and state 13 fills index 14,
        // publishes the array and exits, so all 15 slots are set in order.
        String[] decoded = new String[15];
        int index = 0;
        String encoded = "";
        int next = -1;
        while (true) {
            int state = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for(int k = 0; length > k; k++)
            {
                // Each char is XORed with one of five key chars, chosen by its position modulo 5.
                chars[k] ^= ((k % 5 != 0) ? ((k % 5 != 1) ? ((k % 5 != 2) ? ((k % 5 != 3) ? '4' : 'M') : '\016') : 'M') : '|');
            }

            // Interned so equal texts share one String instance.
            String value = (new String(chars)).intern();
            switch(state)
            {
            case 0:
                decoded[index] = value;
                index = 2;
                encoded = "";
                next = 1;
                continue;

            case 1:
                decoded[index] = value;
                index = 3;
                encoded = "";
                next = 2;
                continue;

            case 2:
                decoded[index] = value;
                index = 4;
                encoded = "";
                next = 3;
                continue;

            case 3:
                decoded[index] = value;
                index = 5;
                encoded = "";
                next = 4;
                continue;

            case 4:
                decoded[index] = value;
                index = 6;
                encoded = "";
                next = 5;
                continue;

            case 5:
                decoded[index] = value;
                index = 7;
                encoded = "";
                next = 6;
                continue;

            case 6:
                decoded[index] = value;
                index = 8;
                encoded = "";
                next = 7;
                continue;

            case 7:
                decoded[index] = value;
                index = 9;
                encoded = "";
                next = 8;
                continue;

            case 8:
                decoded[index] = value;
                index = 10;
                encoded = "";
                next = 9;
                continue;

            case 9:
                decoded[index] = value;
                index = 11;
                encoded = "";
                next = 10;
                continue;

            case 10:
                decoded[index] = value;
                index = 12;
                encoded = "";
                next = 11;
                continue;

            case 11:
                decoded[index] = value;
                index = 13;
                encoded = "";
                next = 12;
                continue;

            case 12:
                decoded[index] = value;
                index = 14;
                encoded = "";
                next = 13;
                continue;

            case 13:
                decoded[index] = value;
                // The final field is set only after the last slot has been filled.
                strings = decoded;
                break;

            default:
                decoded[index] = value;
                index = 1;
                encoded = "";
                next = 0;
                continue;
            }
            break;
        }
    }
}
