/*
 * Turns a password key, a salt and an iteration count into a two-key triple-DES key and an 8-byte
 * IV, then hands all block work to an inner DESedeCipher. The constructor fixes the inner cipher's
 * mode and padding, and the outer setters only confirm that a request matches them. An engineInit
 * overload must run before any update, final, wrap or unwrap call. Every overload funnels into the
 * spec-based one, which stores salt and iterationCount for engineGetParameters to report later.
 * Wrap and unwrap reuse engineDoFinal on a key's encoded bytes.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd2KeyTripleDESCipher extends CipherSpi {

    /**
     * Inner cipher that does every block operation; it is built once in the constructor and
     * re-keyed by each engineInit.
     */
    protected DESedeCipher desCipher;
    /**
     * Count used when init receives no spec; a PBEParameterSpec replaces it, and the new value
     * then sticks for later spec-less inits.
     */
    protected int iterationCount = 10;
    /**
     * Stays null until the first engineInit, and while null engineGetParameters returns null.
     * Holds either 20 fresh random bytes or the caller's spec salt.
     */
    protected byte[] salt;

    /**
     * Table built once at class load; its indices supply the mode and padding names, the algorithm
     * and provider names, and the exception texts used below.
     */
    private static final String[] decodedStrings;
    static {
        // Unmask each stored string with a rotating five-value XOR key.
        int idx = 0;
        String encoded = "";
        String[] strings = new String[17];
        // The loop runs 17 times, with idx going from 0 to 16, and it fills every slot before the
        // break.
        while (true) {
            char[] ac = encoded.toCharArray();
            int length = ac.length;
            // Worked example: index 7 gives 7 % 5 = 2, so that char is XORed with 18; applying the
            // same XOR again restores the char.
            for (int index = 0; length > index; index++) {
                char c = ac[index];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 3;
                        break;
                    case 1:
                        key = 39;
                        break;
                    case 2:
                        key = 18;
                        break;
                    case 3:
                        key = 94;
                        break;
                    default:
                        key = 37;
                }
                ac[index] = (char) (c ^ key);
            }
            strings[idx] = (new String(ac)).intern();
            if (idx == 16) {
                break;
            }
            idx++;
            encoded = "";
        }
        decodedStrings = strings;
    }

    public PBEWithSHAAnd2KeyTripleDESCipher() throws NoSuchAlgorithmException,
            NoSuchPaddingException {
        // Construction fails with SecurityException unless the provider's verification of this
        // class succeeds, and only then is the inner cipher created.
        if (!IBMJCE.isClassVerified(getClass())) {
            throw new SecurityException(decodedStrings[16]);
        } else {
            desCipher = new DESedeCipher();
            // Mode and padding are applied to the inner cipher only here; the outer setters never
            // forward anything to it.
            desCipher.engineSetMode(decodedStrings[0]);
            desCipher.engineSetPadding(decodedStrings[13]);
            return;
        }
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // A null mode is accepted as a no-op. Any other mode must equal decodedStrings[0],
        // ignoring case, or the exception message ends with the rejected name.
        if (mode != null && !mode.equalsIgnoreCase(decodedStrings[0]))
            throw new NoSuchAlgorithmException(decodedStrings[1]
                    + mode);
        else
            return;
    }

    protected void engineSetPadding(String paddingScheme)
            throws NoSuchPaddingException {
        // Same rule as engineSetMode: null passes, and anything else must match decodedStrings[13]
        // ignoring case.
        if (paddingScheme != null
                && !paddingScheme.equalsIgnoreCase(decodedStrings[13]))
            throw new NoSuchPaddingException(decodedStrings[14]
                    + paddingScheme);
        else
            return;
    }

    protected int engineGetBlockSize() {
        // Block size, output size and IV all come from the inner cipher, so they reflect whichever
        // engineInit ran last.
        return desCipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return desCipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return desCipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        // With no salt yet, meaning no init has run, there is nothing to report.
        if (salt == null)
            params = null;
        else {
            PBEParameterSpec pbeSpec = new PBEParameterSpec(salt,
                    iterationCount);
            try {
                // Each lookup or init failure is rethrown as an unchecked RuntimeException because
                // this method cannot declare checked exceptions.
                params = AlgorithmParameters.getInstance(decodedStrings[7], decodedStrings[6]);
                params.init(pbeSpec);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(decodedStrings[5]);
            } catch (InvalidParameterSpecException e) {
                throw new RuntimeException(pbeSpec.getClass() + decodedStrings[4]);
            } catch (NoSuchProviderException e) {
                throw new RuntimeException(decodedStrings[3]);
            }
        }
        return params;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        // Decrypting or unwrapping needs the salt and count used for encryption, so this
        // parameterless overload refuses both. Encrypt and wrap go on with a fresh random salt.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            throw new InvalidKeyException(decodedStrings[2]);
        }
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e1) {
            // Rethrown unchecked because this overload may only declare InvalidKeyException.
            throw new RuntimeException(e1.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key,
            AlgorithmParameterSpec spec, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Only DECRYPT_MODE is checked here. A null spec in any other mode, UNWRAP_MODE included,
        // falls through to random salt generation.
        if (opmode == Cipher.DECRYPT_MODE && spec == null) {
            throw new InvalidAlgorithmParameterException(decodedStrings[2]);
        }
        try {
            // A null key is rejected before getAlgorithm is called. Otherwise the upper-cased
            // algorithm name must start with decodedStrings[8].
            if ((key == null) || !key.getAlgorithm().toUpperCase().startsWith(decodedStrings[8])) {
                throw new InvalidKeyException(decodedStrings[10]);
            }
            byte[] passwd = key.getEncoded();

            if (spec == null) {
                // Without a spec, a 20-byte salt is drawn from random, and iterationCount keeps
                // its current value: 10, unless an earlier init changed it.
                salt = new byte[20];
                random.nextBytes(salt);
            } else if (spec instanceof PBEParameterSpec) {
                salt = ((PBEParameterSpec) spec).getSalt();
                iterationCount = ((PBEParameterSpec) spec).getIterationCount();
            } else {
                throw new InvalidAlgorithmParameterException(decodedStrings[11]);
            }

            // Each password byte is masked to its low 7 bits, so byte 0xC1 becomes char 0x41. The
            // byte copy is then zeroed.
            char[] pbePassword = new char[passwd.length];
            for (int i = 0; i < pbePassword.length; i++) {
                pbePassword[i] = (char) (passwd[i] & 0x007F);
            }
            java.util.Arrays.fill(passwd, (byte) 0);

            // PKCS#12 derivation with the key-material ID produces 16 bytes, which form two 8-byte
            // DES keys.
            byte[] desKeyData = PKCS12KeyDerivation.deriveKey(PKCS12KeyDerivation.keyId,
                    decodedStrings[9], pbePassword, salt, iterationCount, 16);

            // Two-key triple DES: the first key is reused as the third.
            byte desKeyAsBytes[] = new byte[24];
            // Byte layout: derived bytes 0-15 fill positions 0-15, then bytes 0-7 are copied again
            // into positions 16-23, giving 24 bytes in total.
            System.arraycopy(desKeyData, 0, desKeyAsBytes, 0, 16);
            System.arraycopy(desKeyData, 0, desKeyAsBytes, 16, 8);
            DESedeKey desKey = new DESedeKey(desKeyAsBytes);

            // The IV is derived separately with the IV ID from the same password, salt and count;
            // its 8 bytes make one DES block.
            byte[] desIVByteArray = PKCS12KeyDerivation.deriveKey(PKCS12KeyDerivation.ivId,
                    decodedStrings[9], pbePassword, salt, iterationCount, 8);

            // The password chars are blanked only after both derivations have used them.
            java.util.Arrays.fill(pbePassword, ' ');
            IvParameterSpec desIVSpec = new IvParameterSpec(desIVByteArray, 0,
                    8);

            // Each init re-initializes the inner cipher with the newly derived key and IV in the
            // requested mode.
            desCipher.engineInit(opmode, desKey, desIVSpec, random);
        } catch (NoSuchAlgorithmException e) {
            // A failed derivation algorithm lookup is reported to the caller as a key error.
            throw new InvalidKeyException(e.toString());
        }
    }

    protected void engineInit(int opmode, Key key,
            AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec pbeSpec = null;
        // A null params object passes a null spec on, so the null-spec rules apply: decrypt is
        // rejected, and other modes get a random salt.
        if (params != null) {
            try {
                pbeSpec = params
                        .getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException ex) {
                throw new InvalidAlgorithmParameterException(decodedStrings[12]);
            }
        }
        engineInit(opmode, key, pbeSpec, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Data calls go straight to the inner cipher and rely on an earlier engineInit.
        return desCipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {
        return desCipher.engineUpdate(input, inputOffset, inputLen, output,
                outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        return desCipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {
        return desCipher.engineDoFinal(input, inputOffset, inputLen, output,
                outputOffset);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Returns a fixed size without examining the key.
        return 168;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
            InvalidKeyException {
        byte[] result = null;

        try {
            byte[] encodedKey = key.getEncoded();
            // A key with no encoded form cannot be wrapped.
            if ((encodedKey == null) || (encodedKey.length == 0)) {
                throw new InvalidKeyException(decodedStrings[15]);
            }
            // Wrapping encrypts the whole encoded key in a single engineDoFinal call through the
            // inner cipher.
            result = engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException e) {
        }

        return result;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
            int wrappedKeyType) throws InvalidKeyException,
            NoSuchAlgorithmException {
        byte[] encodedKey = null;
        Key result = null;

        try {
            // The whole input is decrypted in one call. Padding and block-size failures both
            // surface as an InvalidKeyException with no message.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        // The plaintext becomes a secret, private or public key of the named algorithm; any other
        // type value leaves result null.
        switch (wrappedKeyType) {
	        case Cipher.SECRET_KEY:
	            result = ConstructKeys.makeSecretKey(encodedKey, wrappedKeyAlgorithm);
	            break;
	
	        case Cipher.PRIVATE_KEY:
	            result = ConstructKeys.decodePrivateKey(encodedKey, wrappedKeyAlgorithm);
	            break;
	
	        case Cipher.PUBLIC_KEY:
	            result = ConstructKeys.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
	            break;
        }

        return result;
    }

}
