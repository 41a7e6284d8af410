/*
 * Runs a password-based stream cipher: the PBE key's encoded bytes become a password,
 * PKCS12KeyDerivation turns the password, salt and iteration count into a 40-bit key, and a
 * wrapped RC4 instance does all data processing. Both the key-only and AlgorithmParameters forms
 * of engineInit forward to the AlgorithmParameterSpec form. That form sets salt and
 * iterationCount, which engineGetParameters later reports. Update, doFinal, block size, output
 * size and IV all go straight to the RC4 object. Wrap and unwrap pass a key's encoding through
 * engineDoFinal and rebuild a key by its type.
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
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd40BitRC4 extends CipherSpi
{
  /**
   * Stays 10 unless a PBEParameterSpec supplies a count; the random-salt path keeps whatever value
   * is current.
   */
  protected int iterationCount = 10;
  /**
   * Created in the constructor, so it exists before any init; engineInit re-keys it each time it
   * is called.
   */
  protected RC4 cipher;
  /**
   * Null until the first engineInit, and engineGetParameters returns null while it is null.
   */
  protected byte[] salt;

  public PBEWithSHAAnd40BitRC4()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // Construction fails with SecurityException when IBMJCE does not report this class as
    // verified.
    if (!IBMJCE.isClassVerified(getClass())) {
      throw new SecurityException(strings[2]);
    }
    this.cipher = new RC4();
  }

  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    // Mode and padding are fixed, so any request to set either is rejected whatever the value.
    throw new NoSuchAlgorithmException(strings[10]);
  }

  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    throw new NoSuchPaddingException(strings[4]);
  }

  protected int engineGetBlockSize()
  {
    return this.cipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int inputLen)
  {
    return this.cipher.engineGetOutputSize(inputLen);
  }

  protected byte[] engineGetIV()
  {
    return this.cipher.engineGetIV();
  }

  protected AlgorithmParameters engineGetParameters()
  {
    Object params = null;

    // Before init there is no salt to report, and CipherSpi allows null to mean no parameters.
    if (this.salt == null) {
      return null;
    }

    PBEParameterSpec pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);
    try
    {
      // The checked exceptions become RuntimeException because this method cannot declare them.
      params = AlgorithmParameters.getInstance(strings[8], strings[6]);

      ((AlgorithmParameters)params).init(pbeSpec);
      return (AlgorithmParameters)params;
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(strings[7]);
    } catch (InvalidParameterSpecException e) {
      throw new RuntimeException(pbeSpec.getClass() + strings[5]);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[9]);
    }
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // Decryption needs the salt and count used when encrypting, so the key-only form refuses
    // decrypt and unwrap modes rather than make up a random salt.
    if ((opmode == javax.crypto.Cipher.DECRYPT_MODE) || (opmode == javax.crypto.Cipher.UNWRAP_MODE)) {
      throw new InvalidKeyException(strings[0]);
    }
    try
    {
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      // With null parameters the callee throws this only for DECRYPT_MODE, which the check above
      // already excluded.
      throw new RuntimeException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Only DECRYPT_MODE is checked here; UNWRAP_MODE with null params reaches the random-salt
    // branch.
    if ((opmode == javax.crypto.Cipher.DECRYPT_MODE) && (params == null)) {
      throw new InvalidAlgorithmParameterException(strings[0]);
    }
    try
    {
      // The key's algorithm name must start with strings[14], compared in upper case, and a null
      // key is rejected before getEncoded is called.
      if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(strings[14]))) {
        throw new InvalidKeyException(strings[13]);
      }
      if (params == null) {
        // Fresh 8-byte salt drawn from random, so random must be non-null on this path.
        this.salt = new byte[8];
        random.nextBytes(this.salt);
      } else if ((params instanceof PBEParameterSpec)) {
        this.salt = ((PBEParameterSpec)params).getSalt();
        this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
      } else {
        throw new InvalidAlgorithmParameterException(strings[12]);
      }

      byte[] encoded = key.getEncoded();
      String algorithm = strings[11];
      // Each encoded byte becomes one char with its high bit cleared; for example, byte 0xC1
      // becomes char 0x41.
      char[] password = new char[encoded.length];
      for (int i = 0; i < password.length; i++) {
        password[i] = ((char)(encoded[i] & 0x7F));
      }

      // The local encoded array is zeroed once it has been converted, and the password chars are
      // overwritten right after derivation.
      Arrays.fill(encoded, (byte)0);

      // Derive a 5-byte (40-bit) RC4 key from the password
      byte[] derivedKey = PKCS12KeyDerivation.deriveKey(PKCS12KeyDerivation.keyId, algorithm, password, this.salt, this.iterationCount, 5);
      Arrays.fill(password, ' ');

      RC4SecretKey rc4Key = new RC4SecretKey(derivedKey);
      // RC4 gets the caller's opmode and random, and because RC4 is a symmetric stream cipher the
      // same derived key serves both directions.
      this.cipher.engineInit(opmode, rc4Key, random);
    }
    catch (NoSuchAlgorithmException e)
    {
      // A missing digest algorithm during derivation is reported as an invalid key.
      throw new InvalidKeyException(e.toString());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    Object pbeSpec = null;
    if (params != null) {
      try {
        // Only a PBEParameterSpec view is accepted, and null params pass on as a null spec, so
        // decryption then fails in the delegate.
        pbeSpec = (PBEParameterSpec)params.getParameterSpec(PBEParameterSpec.class);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(strings[3]);
      }
    }

    engineInit(opmode, key, (AlgorithmParameterSpec)pbeSpec, random);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    // Fixed at 40 whatever key is passed, matching the 5-byte derived RC4 key.
    return 40;
  }

  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] wrapped = null;
    try {
      byte[] encoded = key.getEncoded();
      if ((encoded == null) || (encoded.length == 0)) {
        throw new InvalidKeyException(strings[1]);
      }

      // Wrapping encrypts the key's encoding with the current RC4 state through engineDoFinal.
      wrapped = engineDoFinal(encoded, 0, encoded.length);
    }
    catch (BadPaddingException e)
    {
    }

    return wrapped;
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key unwrappedKey = null;

    byte[] encoded = null;
    try {
      // Padding and block-size failures while decrypting both surface as an InvalidKeyException
      // with no message.
      encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException e) {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException();
    }

    // The key type picks the ConstructKeys builder, and any other type value leaves the result
    // null.
    switch (wrappedKeyType) {
    case javax.crypto.Cipher.SECRET_KEY:
      unwrappedKey = ConstructKeys.makeSecretKey(encoded, wrappedKeyAlgorithm);
      break;
    case javax.crypto.Cipher.PUBLIC_KEY:
      unwrappedKey = ConstructKeys.decodePublicKey(encoded, wrappedKeyAlgorithm);
      break;
    case javax.crypto.Cipher.PRIVATE_KEY:
      unwrappedKey = ConstructKeys.decodePrivateKey(encoded, wrappedKeyAlgorithm);
    }

    return unwrappedKey;
  }

  /**
   * Message and name table, filled once by the static block below; the methods above pick entries
   * by index.
   */
  private static final String[] strings;
  // Each entry is XOR-decoded with a repeating five-value key
  static {
    String[] decoded = new String[15];
    for (int index = 0; index < decoded.length; index++) {
      char[] chars = "".toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 5) {
        case 0:
          mask = 98;
          break;
        case 1:
          mask = 3;
          break;
        case 2:
          mask = 116;
          break;
        case 3:
          mask = 83;
          break;
        default:
          mask = 56;
          break;
        }
        chars[i] = (char)(chars[i] ^ mask);
      }
      // Interned, so equal entries share one instance.
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }
}
