/*
 * Implements a password-based cipher: engineInit turns the password key's encoded bytes and an
 * 8-byte salt into a 24-byte triple-DES key and an 8-byte IV by repeated MD5 hashing. It then
 * hands both to an inner DESedeCipher, which does all the encryption, decryption and buffering.
 * The salt and iteration count are kept so engineGetParameters can report them, and decryption
 * needs the same values, which is why it requires parameters. Update, final, size and IV calls go
 * straight to the inner cipher, so engineInit must run first. Wrapping encrypts a key's encoded
 * form; unwrapping decrypts it and rebuilds a key of the requested type through ConstructKeys.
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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD5AndTripleDESCipher extends CipherSpi
{
  /**
   * Inner cipher whose mode and padding are fixed in the constructor; every data call is forwarded
   * to it.
   */
  protected DESedeCipher cipher;
  /**
   * Null until engineInit runs; after that it holds 8 bytes, either supplied by the caller or
   * random.
   */
  protected byte[] salt;
  /**
   * Left unchanged when engineInit gets no parameters, so a generated salt is paired with the
   * current count (10 unless an earlier init changed it).
   */
  protected int iterationCount = 10;
  /**
   * Message texts built once at class load and read by index through getString.
   */
  private static final String[] STRINGS;

  static {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      // Each entry is passed through decode so that index i of STRINGS corresponds to index i
      // here.
      decoded[i] = decode(encoded[i]);
    }
    STRINGS = decoded;
  }

  public PBEWithMD5AndTripleDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // Refuses construction unless the provider reports this class as verified.
    if (!IBMJCE.isClassVerified(getClass())) {
      throw new SecurityException(getString(6));
    }

    this.cipher = new DESedeCipher();
    // Mode and padding are set once here; engineSetMode and engineSetPadding below accept only
    // these same values, so they never change the inner cipher.
    this.cipher.engineSetMode(getString(2));
    this.cipher.engineSetPadding(getString(4));
  }

  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    // A null mode is accepted as a no-op; any value other than the fixed mode is rejected.
    if ((mode == null) || 
      (mode.equalsIgnoreCase(getString(2)))) {
      return;
    }
    throw new NoSuchAlgorithmException(getString(3) + mode);
  }

  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    if ((padding == null) || 
      (padding.equalsIgnoreCase(getString(4)))) {
      return;
    }
    throw new NoSuchPaddingException(getString(5) + padding);
  }

  protected int engineGetBlockSize() {
    return this.cipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int inputLen) {
    return this.cipher.engineGetOutputSize(inputLen);
  }

  protected byte[] engineGetIV() {
    return this.cipher.engineGetIV();
  }

  protected AlgorithmParameters engineGetParameters()
  {
    // Before engineInit there is no salt, so there are no parameters to report.
    if (this.salt == null) {
      return null;
    }
    PBEParameterSpec spec = new PBEParameterSpec(this.salt, this.iterationCount);
    AlgorithmParameters params = null;
    try {
      // Any failure to build or fill the parameters object becomes an unchecked exception, since
      // this method declares none.
      params = AlgorithmParameters.getInstance(
        getString(15), 
        getString(14));
      params.init(spec);
    }
    catch (NoSuchAlgorithmException nsae) {
      throw new RuntimeException(getString(16));
    }
    catch (InvalidParameterSpecException ipse) {
      throw new RuntimeException(spec.getClass() + getString(13));
    } catch (NoSuchProviderException nspe) {
      throw new RuntimeException(getString(12));
    }
    return params;
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // Without parameters the salt would be random, so decryption or unwrapping could not reproduce
    // the key; those modes are refused here.
    if ((opmode == javax.crypto.Cipher.DECRYPT_MODE) || (opmode == javax.crypto.Cipher.UNWRAP_MODE)) {
      throw new InvalidKeyException(getString(7));
    }
    try
    {
      // The cast selects the AlgorithmParameterSpec overload, where a null spec makes it generate
      // a salt; its checked parameter exception is rethrown unchecked.
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    } catch (InvalidAlgorithmParameterException ipse) {
      throw new RuntimeException(ipse.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if ((opmode == javax.crypto.Cipher.DECRYPT_MODE) && (params == null)) {
      throw new InvalidAlgorithmParameterException(getString(7));
    }

    // The key must be non-null, and its algorithm name, compared in upper case, must start with a
    // fixed prefix.
    if ((key == null) || 
      (!key.getAlgorithm().toUpperCase().startsWith(getString(11)))) {
      throw new InvalidKeyException(getString(9));
    }

    byte[] pwdBytes = key.getEncoded();

    if (params == null) {
      // Fresh random salt; iterationCount keeps whatever value it already has.
      this.salt = new byte[8];
      random.nextBytes(this.salt); } else {
      if (!(params instanceof PBEParameterSpec)) {
        throw new InvalidAlgorithmParameterException(getString(10));
      }
      this.salt = ((PBEParameterSpec)params).getSalt();
      if (this.salt.length != 8) {
        throw new InvalidAlgorithmParameterException(getString(8));
      }

      this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
    }

    MD5 digester = new MD5();
    int i;
    // Counts the leading positions where byte i equals byte i+4; i reaches 4 only when both 4-byte
    // halves are identical.
    for (i = 0; i < 4 && this.salt[i] == this.salt[(i + 4)]; i++) {
    }
    // both salt halves are equal: permute the first half
    if (i == 4) {
      // Two swaps reverse the first half (bytes 0 and 3, then 1 and 2), so [a,b,c,d] becomes
      // [d,c,b,a]; engineGetParameters later reports this altered salt.
      for (int j = 0; j < 2; ++j) {
        byte tmp = this.salt[j];
        this.salt[j] = this.salt[(3 - j)];
        this.salt[3 - j] = tmp;
      }
    }

    IvParameterSpec ivSpec = null;
    byte[] keyBits = null;
    // Each 4-byte salt half is hashed separately: the digest starts as that half, and each
    // iteration replaces it with the MD5 of the previous digest followed by the password.
    for (int half = 0; half < 2; half++) {
      byte[] digest = new byte[this.salt.length / 2];
      System.arraycopy(this.salt, half * (this.salt.length / 2), digest, 
        0, 
        digest.length);

      // With an iteration count of 0 the loop never runs and digest stays 4 bytes long, so the
      // copies below take their lengths from that.
      for (int j = 0; j < this.iterationCount; ++j) {
        digester.engineUpdate(digest, 0, digest.length);
        digester.engineUpdate(pwdBytes, 0, pwdBytes.length);
        digest = digester.engineDigest();
      }

      // With 16-byte MD5 output, the first half fills keyBits[0..15]. The second half's bytes 0–7
      // fill keyBits[16..23] and its bytes 8–15 become the IV, giving a 24-byte key and an 8-byte
      // IV.
      if (half == 0) {
        keyBits = new byte[24];
        System.arraycopy(digest, 0, keyBits, 0, digest.length);
      } else if (half == 1) {
        System.arraycopy(digest, 0, keyBits, digest.length, 
          digest.length / 2);
        ivSpec = new IvParameterSpec(digest, digest.length / 2, 
          digest.length / 2);
      }
    }

    // The password copy is cleared once derivation no longer needs it.
    Arrays.fill(pwdBytes, (byte)0);

    DESedeKey desKey = new DESedeKey(keyBits);
    // opmode passes through unchanged, so the inner cipher encrypts, decrypts, wraps or unwraps
    // with the derived key and IV.
    this.cipher.engineInit(opmode, desKey, ivSpec, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // A null AlgorithmParameters gives a null spec, which then follows the same rules as the spec
    // overload.
    PBEParameterSpec pbeSpec = null;
    if (params != null) {
      try {
        pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException ipse)
      {
        throw new InvalidAlgorithmParameterException(getString(0));
      }
    }

    engineInit(opmode, key, pbeSpec, random);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen, output, 
      outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, 
      outputOffset);
  }

  protected int engineGetKeySize(Key key) throws InvalidKeyException
  {
    // Reports 168 for any key: three DES keys of 56 effective bits each.
    return 168;
  }

  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] encoded = null;
    byte[] result = null;
    try {
      encoded = key.getEncoded();

      // An absent or empty encoding is rejected before any encryption.
      if ((encoded == null) || (encoded.length == 0)) {
        throw new InvalidKeyException(getString(1));
      }

      // Wrapping is a single engineDoFinal over the key's encoding, so the cipher must already be
      // initialised for wrapping.
      result = engineDoFinal(encoded, 0, encoded.length);
    } catch (BadPaddingException e) {
    }
    return result;
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key unwrappedKey = null;
    byte[] encodedKey = null;
    try {
      // Padding or block-size failures during decryption are reported as InvalidKeyException.
      encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException ex) {
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException ibse) {
      throw new InvalidKeyException();
    }

    // The decrypted bytes are rebuilt into a key of the requested kind; a type outside the three
    // Cipher key constants leaves the result null.
    switch (wrappedKeyType) {
    case javax.crypto.Cipher.PRIVATE_KEY:
      unwrappedKey = ConstructKeys.decodePrivateKey(encodedKey, 
        wrappedKeyAlgorithm);
      break;
    case javax.crypto.Cipher.PUBLIC_KEY:
      unwrappedKey = ConstructKeys.decodePublicKey(encodedKey, 
        wrappedKeyAlgorithm);
      break;
    case javax.crypto.Cipher.SECRET_KEY:
      unwrappedKey = ConstructKeys.makeSecretKey(encodedKey, 
        wrappedKeyAlgorithm);
      break;
    default:
      break;
    }

    return unwrappedKey;
  }

  private static String getString(int i) {
    // An index outside STRINGS throws ArrayIndexOutOfBoundsException.
    return STRINGS[i];
  }

  /**
   * XORs each character with one of five fixed values chosen by its position modulo 5, so
   * positions 0 and 5 share a value, then interns the result.
   */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 28;
        break;
      case 1:
        key = 15;
        break;
      case 2:
        key = 126;
        break;
      case 3:
        key = 16;
        break;
      default:
        key = 101;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
