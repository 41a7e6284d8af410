/*
 * Implements a password-based Cipher provider that turns a supplied key and an 8-byte salt into a
 * DESKey and an IV by repeated hashing, then hands them to an inner DESCipher that does all
 * encryption and decryption. The three engineInit overloads all end in the AlgorithmParameterSpec
 * one, which does the key derivation. The mode and padding setters only confirm the fixed values
 * the inner cipher was built with. The salt and iteration count stay in fields so
 * engineGetParameters can report them after init. Messages and algorithm names come from a string
 * table built once in the static initializer.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD5AndDESCipher extends CipherSpi {

    /**
     * Built in the constructor with the table's mode and padding strings. Every update, doFinal,
     * IV and size call is passed straight to it, so engineInit must run before data is processed.
     */
    protected DESCipher cipher;
    /**
     * Null until an init succeeds, which is why engineGetParameters returns null before then.
     */
    protected byte[] salt;
    /**
     * Starts at 10 and is replaced only when a PBEParameterSpec is given. An init without
     * parameters keeps whatever count an earlier init left here.
     */
    protected int iterationCount = 10;
    private static final String[] strings;

    public PBEWithMD5AndDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        super();
        // The class must pass the provider's verification before an inner cipher is created.
        if (!IBMJCE.isClassVerified(getClass())) {
            throw new SecurityException(strings[6]);
        }
        cipher = new DESCipher(strings[2], strings[3]);
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Null is accepted. Any other name must match, ignoring case, the mode string the inner
        // cipher was built with.
        if ((mode != null) && !mode.equalsIgnoreCase(strings[2])) {
            throw new NoSuchAlgorithmException(strings[1] + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // Same rule as the mode check, applied against the padding string given to the inner
        // cipher.
        if ((padding != null) && !padding.equalsIgnoreCase(strings[3])) {
            throw new NoSuchPaddingException(strings[4] + padding);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // Before any init there is no salt, so there are no parameters to report.
        if (salt == null) {
            return null;
        }
        PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt, iterationCount);
        try {
            // The checked exceptions are rethrown as RuntimeException because this method's
            // signature cannot declare them.
            AlgorithmParameters params = AlgorithmParameters.getInstance(strings[17], strings[10]);
            params.init(pbeParameterSpec);
            return params;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[16]);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(pbeParameterSpec.getClass() + strings[14]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[15]);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Decryption needs the salt and count used to encrypt, and this overload has no
        // parameters, so those modes are refused. Encrypt and wrap go on and get a random salt.
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
            throw new InvalidKeyException(strings[13]);
        }
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null)) {
            throw new InvalidAlgorithmParameterException(strings[13]);
        } else {
            try {
                // The check is case-insensitive because the algorithm name is upper-cased before
                // the prefix test.
                if ((key == null) || !key.getAlgorithm().toUpperCase().startsWith(strings[9])) {
                    throw new InvalidKeyException(strings[7]);
                }
                if (params == null) {
                    // With no parameters a fresh random salt is drawn, and the current
                    // iterationCount is used.
                    salt = new byte[8];
                    random.nextBytes(salt);
                } else if (params instanceof PBEParameterSpec) {
                    salt = ((PBEParameterSpec) params).getSalt();
                    // Only 8-byte salts are accepted, the same length as a generated salt.
                    if (salt.length != 8) {
                        throw new InvalidAlgorithmParameterException(strings[8]);
                    }
                    iterationCount = ((PBEParameterSpec) params).getIterationCount();
                } else {
                    throw new InvalidAlgorithmParameterException(strings[12]);
                }
                byte[] keyValue = key.getEncoded();
                // For a 6-byte encoded key the buffer is 14 bytes: key bytes at 0 to 5 and salt
                // bytes at 6 to 13.
                byte[] tempValue = new byte[keyValue.length + salt.length];
                System.arraycopy(keyValue, 0, tempValue, 0, keyValue.length);
                // The key's encoded copy is zeroed once it has been copied, so only tempValue
                // holds the secret during hashing.
                java.util.Arrays.fill(keyValue, (byte) 0);
                System.arraycopy(salt, 0, tempValue, keyValue.length, salt.length);
                MessageDigest algDigest = MessageDigest.getInstance(strings[11], strings[10]);
                byte[] internalKey = tempValue;
                // The first round hashes key plus salt, and each later round hashes the previous
                // digest. With the default count of 10 there are ten digests.
                for (int i = 0; i < iterationCount; i++) {
                    algDigest.update(internalKey);
                    internalKey = algDigest.digest();
                }
                java.util.Arrays.fill(tempValue, (byte) 0);
                // The key is built from the final digest, which is also the source of the IV on
                // the next line.
                Key desKey = new DESKey(internalKey);
                // The IV takes the digest bytes at offsets 8 to 15, so the digest must be at least
                // 16 bytes long.
                IvParameterSpec ivParams = new IvParameterSpec(internalKey, 8, 8);
                cipher.engineInit(opmode, desKey, ivParams, random);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e.getMessage());
            } catch (NoSuchProviderException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec pbeParams = null;
        if (params != null) {
            try {
                // Any parameters that cannot be read as a PBEParameterSpec are reported as an
                // invalid algorithm parameter.
                pbeParams = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[0]);
            }
        }
        // Null parameters pass through as null, so the decrypt and unwrap rules of the spec
        // overload still apply.
        engineInit(opmode, key, pbeParams, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // The same size is returned for every key, without looking at it.
        return 56;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        try {
            byte[] encodedKeyBytes = key.getEncoded();
            if ((encodedKeyBytes == null) || (encodedKeyBytes.length == 0)) {
                throw new InvalidKeyException(strings[5]);
            }
            // Wrapping encrypts the key's encoding under whatever state the last init set. A
            // BadPaddingException makes the method return null.
            return engineDoFinal(encodedKeyBytes, 0, encodedKeyBytes.length);
        } catch (BadPaddingException e) {
            return null;
        }
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] encodedKeyBytes;
        try {
            // Padding and block-size failures while decrypting both become an InvalidKeyException
            // with no message.
            encodedKeyBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        Key key = null;
        // A wrappedKeyType other than these three matches no case, so null is returned.
        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY:
                key = ConstructKeys.decodePublicKey(encodedKeyBytes, wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                key = ConstructKeys.decodePrivateKey(encodedKeyBytes, wrappedKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                key = ConstructKeys.makeSecretKey(encodedKeyBytes, wrappedKeyAlgorithm);
                break;
        }
        return key;
    }

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] s = new String[18];
        // Each table entry is decoded into the slot with the same index in s, and the result is
        // interned.
        for (int index = 0; index < encoded.length; index++) {
            char[] c0 = encoded[index].toCharArray();
            for (int i0 = 0; i0 < c0.length; i0++) {
                int i6;
                // The XOR value repeats every five characters. For example, character 7 gives 7 %
                // 5 = 2 and is XORed with 63.
                switch (i0 % 5) {
                    case 0:
                        i6 = 96;
                        break;
                    case 1:
                        i6 = 119;
                        break;
                    case 2:
                        i6 = 63;
                        break;
                    case 3:
                        i6 = 92;
                        break;
                    default:
                        i6 = 25;
                        break;
                }
                c0[i0] = (char) (c0[i0] ^ i6);
            }
            s[index] = new String(c0).intern();
        }
        strings = s;
    }

}
