/*
 * Implements a password-based cipher that turns a password key, a salt and an iteration count into
 * a 40-bit RC2 key and an 8-byte IV through PKCS12KeyDerivation, then hands every block operation
 * to an RC2 instance. One of the init overloads must run first: it sets the shared salt and
 * iterationCount fields and initializes the inner RC2, and update, doFinal, wrap and unwrap all go
 * through that RC2. Decryption needs the encrypting side's salt and count, passed as a
 * PBEParameterSpec or AlgorithmParameters, which engineGetParameters rebuilds from the same two
 * fields.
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
import javax.crypto.spec.RC2ParameterSpec;

public final class PBEWithSHAAnd40BitRC2 extends javax.crypto.CipherSpi {

    /**
     * Feeds both the key and the IV derivation. It starts at 10 and is replaced only when a
     * PBEParameterSpec is supplied, so an init without parameters reuses whatever count is already
     * held.
     */
    protected int iterationCount = 10;
    /**
     * Stays null until an init reaches the salt step, and engineGetParameters returns null while
     * it is null.
     */
    protected byte[] salt;

    /**
     * Does all the block work; block size, output size, IV, update and doFinal are forwarded to it
     * unchanged.
     */
    protected RC2 cipher;
    /**
     * Length of the random salt generated when init receives no parameters.
     */
    private static final int SALT_LENGTH = 20;

    /**
     * Holds the mode and padding names, algorithm and provider names and exception messages,
     * always read by index.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
      // Each pass XORs the current encoded text and interns it into slot index, then state picks
      // the next slot. The starting state -1 falls into default and fills slot 0, states 0 to 15
      // fill slots 1 to 16, and state 16 fills slot 17 and publishes the table, so all 18 slots
      // are written once.
      String[] table = new String[18];
      String[] target = table;
      int index = 0;
      String encoded = "";
      int state = -1;
      while (true) {
        int current = state;
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int pos = 0; length > pos; pos++) {
          char ch = chars[pos];
          int mask;
          // The mask cycles through five values by character position; for example, position 7
          // gives 7 % 5 = 2 and mask 80.
          switch (pos % 5) {
            case 0:
              mask = 107;
              break;
            case 1:
              mask = 108;
              break;
            case 2:
              mask = 80;
              break;
            case 3:
              mask = 51;
              break;
            default:
              mask = 46;
              break;
          }
          chars[pos] = (char) (ch ^ mask);
        }
        String value = new String(chars).intern();
        switch (current) {
          case 0:
            target[index] = value;
            target = table;
            index = 2;
            encoded = "";
            state = 1;
            continue;
          case 1:
            target[index] = value;
            target = table;
            index = 3;
            encoded = "";
            state = 2;
            continue;
          case 2:
            target[index] = value;
            target = table;
            index = 4;
            encoded = "";
            state = 3;
            continue;
          case 3:
            target[index] = value;
            target = table;
            index = 5;
            encoded = "";
            state = 4;
            continue;
          case 4:
            target[index] = value;
            target = table;
            index = 6;
            encoded = "";
            state = 5;
            continue;
          case 5:
            target[index] = value;
            target = table;
            index = 7;
            encoded = "";
            state = 6;
            continue;
          case 6:
            target[index] = value;
            target = table;
            index = 8;
            encoded = "";
            state = 7;
            continue;
          case 7:
            target[index] = value;
            target = table;
            index = 9;
            encoded = "";
            state = 8;
            continue;
          case 8:
            target[index] = value;
            target = table;
            index = 10;
            encoded = "";
            state = 9;
            continue;
          case 9:
            target[index] = value;
            target = table;
            index = 11;
            encoded = "";
            state = 10;
            continue;
          case 10:
            target[index] = value;
            target = table;
            index = 12;
            encoded = "";
            state = 11;
            continue;
          case 11:
            target[index] = value;
            target = table;
            index = 13;
            encoded = "";
            state = 12;
            continue;
          case 12:
            target[index] = value;
            target = table;
            index = 14;
            encoded = "";
            state = 13;
            continue;
          case 13:
            target[index] = value;
            target = table;
            index = 15;
            encoded = "";
            state = 14;
            continue;
          case 14:
            target[index] = value;
            target = table;
            index = 16;
            encoded = "";
            state = 15;
            continue;
          case 15:
            target[index] = value;
            target = table;
            index = 17;
            encoded = "";
            state = 16;
            continue;
          case 16:
            target[index] = value;
            // The only write to strings, made after the last slot is filled.
            strings = table;
            break;
          default:
            target[index] = value;
            target = table;
            index = 1;
            encoded = "";
            state = 0;
            continue;
        }
        break;
      }
    }

    // Public Constructor
    public PBEWithSHAAnd40BitRC2()
      throws NoSuchAlgorithmException,
        NoSuchPaddingException
    {
      // The provider's class check runs before anything is built, so a failing class never gets an
      // RC2 instance.
      if (!IBMJCE.isClassVerified(this.getClass())) {
          throw new SecurityException(strings[10]);
      }
      // RC2 gets the same mode and padding names that engineSetMode and engineSetPadding accept,
      // so those setters only have to validate.
      cipher = new RC2(strings[9], strings[1]);
    }

    protected void engineSetMode(String mode)
      throws NoSuchAlgorithmException
    {
      // Null is a no-op, and the one accepted name matches case-insensitively; the inner RC2 is
      // never reconfigured here.
      if (mode != null && !mode.equalsIgnoreCase(strings[9]))
      {
        throw new NoSuchAlgorithmException(strings[11] + mode);
      }
    }

    protected void engineSetPadding(String padding)
      throws NoSuchPaddingException
    {
      // Same rule as the mode check: null or the single padding name passes, and any other name is
      // rejected.
      if (padding != null &&  !padding.equalsIgnoreCase(strings[1]))
      {
              throw new NoSuchPaddingException(strings[0] + padding);
      }
    }

    // Returns the block size (in bytes).
    protected int engineGetBlockSize()
    {
      return cipher.engineGetBlockSize();
    }

    // Returns the length in bytes of an output buffer
    protected int engineGetOutputSize(int inputLen)
    {
      return  cipher.engineGetOutputSize(inputLen);
    }

    // Returns the initial vector
    protected byte[] engineGetIV()
    {
      return cipher.engineGetIV();
    }

    // Returns the parameters used with the cipher
    protected AlgorithmParameters engineGetParameters()
    {
      if (salt == null)
      {
        return null;
      }

      PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
      AlgorithmParameters pbeParams = null;
        try
      {
        // A fixed algorithm and provider name are used, and lookup failures become unchecked
        // exceptions because this method declares none.
        pbeParams = AlgorithmParameters.getInstance(strings[16], strings[15]);
      }
      catch (NoSuchAlgorithmException doesNotHappen)
      {
        throw new RuntimeException(strings[12]);
      }
      catch (NoSuchProviderException doesNotHappen)
      {
        throw new RuntimeException(strings[13]);
      }

      try
      {
        pbeParams.init(pbeSpec);
      }
      catch (InvalidParameterSpecException e)
      {
        throw new RuntimeException (pbeSpec.getClass() + strings[14]);
      }
      return pbeParams;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
      throws InvalidKeyException
    {
      // Without parameters, decryption or unwrapping cannot recover the encrypting side's salt and
      // count, so only encrypt and wrap continue, with a null spec that makes a fresh salt.
      if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
        throw new InvalidKeyException(strings[5]);
      }
      else {
        try
        {
          engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch (InvalidAlgorithmParameterException e)
        {
          // Rethrown unchecked because this overload's signature cannot declare
          // InvalidAlgorithmParameterException.
          throw new RuntimeException(e.getMessage());
        }
      }
    }

    protected void engineInit(int opmode, Key key,
      AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException
    {
      // Same rule as the key-only overload, checked here because the AlgorithmParameters overload
      // also arrives with a null spec.
      if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && (params == null)) {
        throw new InvalidAlgorithmParameterException(strings[5]);
      }
      else{
        try
        {
          // The key's algorithm name is upper-cased and must start with one fixed prefix; a null
          // key is rejected before any state changes.
          if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[4])) {
            throw new InvalidKeyException(strings[7]);
          }

          if (params == null)
          {
            // A fresh 20-byte salt comes from random, and iterationCount keeps its current value.
            salt = new byte[SALT_LENGTH];
            random.nextBytes(salt);
          }
          else if (params instanceof PBEParameterSpec)
          {
            salt = ((PBEParameterSpec)params).getSalt();
            // A salt shorter than 8 bytes is refused.
            if (salt.length < 8)
            {
              throw new InvalidAlgorithmParameterException(strings[6]);
            }
            iterationCount = ((PBEParameterSpec)params).getIterationCount();
          }
          else
          {
            throw new InvalidAlgorithmParameterException(strings[8]);
          }

          // The password is the key encoding with each byte cut to its low 7 bits; for example,
          // byte 0xC1 becomes char 0x41.
          byte[] keyBytes = key.getEncoded();
          char[] passwordChars = new char[keyBytes.length];

          for (int i = 0; i < passwordChars.length; i++)
          {
            passwordChars[i] = (char)(keyBytes[i] & 0x007f);
          }
          // The encoded key copy is zeroed once the chars are built.
          Arrays.fill(keyBytes, (byte)0);

          // Asks for 5 bytes, which is 40 bits, under the key purpose id.
          byte[] derivedKey = PKCS12KeyDerivation.deriveKey(PKCS12KeyDerivation.keyId, strings[3], passwordChars, salt, iterationCount, 5);

          RC2SecretKey cipherKey = new RC2SecretKey(derivedKey);

          // The IV uses the IV purpose id with the same password, salt and count, and 8 bytes to
          // match the RC2 block; decrypting with the same salt and count reproduces both values.
          byte[] iv = PKCS12KeyDerivation.deriveKey(PKCS12KeyDerivation.ivId, strings[3], passwordChars, salt, iterationCount, 8);

          // The password chars are blanked only after both derivations, which still need them.
          Arrays.fill (passwordChars, ' ');

          // An effective key size of 40 bits matches the 5-byte derived key.
          RC2ParameterSpec cipherParams = new RC2ParameterSpec(40, iv);

          cipher.engineInit(opmode, cipherKey, cipherParams, random);
        }
        catch (NoSuchAlgorithmException  e)
        {
          // A missing algorithm during derivation is reported as a key problem.
          throw new InvalidKeyException (e.toString());
        }
      }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
      SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
      PBEParameterSpec pbes;

      if (params != null)
      {
        try
        {
          // The spec is pulled out of the AlgorithmParameters; null parameters become a null spec,
          // so decryption is then refused by the spec overload.
          pbes = params.getParameterSpec(PBEParameterSpec.class);
        }
        catch (InvalidParameterSpecException e)
        {
          throw new InvalidAlgorithmParameterException(strings[2]);
        }
      }
      else
      {
        pbes = null;
      }
      engineInit(opmode, key, pbes, random);
    }

    /**
     * Forwards to RC2 with no check of its own, so the order of init calls is left to RC2.
     */
    protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen)
    {
      return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    // Continues a multiple-part encryption or decryption operation
    protected int engineUpdate(byte input[], int inputOffset, int inputLen,
        byte output[], int outputOffset) throws ShortBufferException
    {
      return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    // Encrypts or decrypts data in a single-part operation, or finishes a
    // multiple-part operation.
    protected byte[] engineDoFinal( byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException,
        BadPaddingException
    {
      return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    // Encrypts or decrypts data in a single-part operation, or finishes a
    // multiple-part operation.
    protected int engineDoFinal( byte[] input, int inputOffset, int inputLen,
          byte[] output, int outputOffset)
        throws ShortBufferException,
          IllegalBlockSizeException,
          BadPaddingException
   {
      return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
   }

    /**
     * Always 40; the key itself is not examined.
     */
    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
      return 40;
    }

    protected byte[] engineWrap(Key key)
      throws IllegalBlockSizeException,
        InvalidKeyException
    {
      byte[] bytes = null;

      try {
        byte[] encoded = key.getEncoded();


        // An absent or empty encoding is refused before anything is encrypted.
        if (encoded == null || encoded.length == 0)
        {
          throw new InvalidKeyException(strings[17]);
        }

        // The whole key encoding is encrypted as one final call; on BadPaddingException bytes
        // stays null and null is returned.
        bytes = engineDoFinal (encoded, 0, encoded.length);
      }
      catch (BadPaddingException e) {
      }

      return bytes;
    }

    protected Key engineUnwrap(byte[] wrappedKey,
      String wrappedKeyAlgorithm,
      int wrappedKeyType)
      throws InvalidKeyException,
             NoSuchAlgorithmException
    {
      Key  key = null;
      byte[] encoding = null;

      try {
        // Padding and block-size failures while decrypting both surface as InvalidKeyException
        // with no message.
        encoding = engineDoFinal (wrappedKey, 0, wrappedKey.length);
      }
      catch (BadPaddingException e) {
        throw new InvalidKeyException();
      }
      catch (IllegalBlockSizeException e) {
        throw new InvalidKeyException();
      }
      // The decrypted encoding is rebuilt according to the key type; any other type value leaves
      // key null, and null is returned.
      switch( wrappedKeyType)  {
         case Cipher.PUBLIC_KEY:
          key = ConstructKeys.decodePublicKey(encoding, wrappedKeyAlgorithm);
          break;
        case Cipher.PRIVATE_KEY:
          key = ConstructKeys.decodePrivateKey(encoding, wrappedKeyAlgorithm);
          break;
        case Cipher.SECRET_KEY:
          key = ConstructKeys.makeSecretKey(encoding, wrappedKeyAlgorithm);
          break;
      }

      return key;
    }
}
