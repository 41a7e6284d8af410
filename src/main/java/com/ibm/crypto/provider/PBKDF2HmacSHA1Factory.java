/*
 * Builds and converts password-based secret keys. engineGenerateSecret accepts only a PBEKeySpec
 * and wraps it in a PBKDF2KeyImpl under the algorithm name strings[6]. engineGetKeySpec goes the
 * other way, rebuilding a PBEKeySpec from any PBEKey. engineTranslateKey returns PBKDF2KeyImpl
 * keys unchanged and rebuilds other matching PBEKeys through the same PBKDF2KeyImpl constructor.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

public final class PBKDF2HmacSHA1Factory extends SecretKeyFactorySpi
{
  public PBKDF2HmacSHA1Factory()
  {
    // Construction fails with SecurityException when IBMJCE does not report this class as
    // verified.
    if (!IBMJCE.isClassVerified(getClass()))
      throw new SecurityException(strings[0]);
  }

  protected SecretKey engineGenerateSecret(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    // Password, salt, iteration count and key length are all taken from the spec by PBKDF2KeyImpl.
    if (!(keySpec instanceof PBEKeySpec)) {
      throw new InvalidKeySpecException(strings[2]);
    }
    PBEKeySpec pbeKeySpec = (PBEKeySpec)keySpec;
    return new PBKDF2KeyImpl(pbeKeySpec, strings[6]);
  }

  protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass)
    throws InvalidKeySpecException
  {
    if (!(key instanceof PBEKey)) {
      throw new InvalidKeySpecException(strings[1]);
    }
    // A request for PBEKeySpec or any subclass is accepted, but the result is always a plain
    // PBEKeySpec.
    if ((keySpecClass == null) || (!PBEKeySpec.class.isAssignableFrom(keySpecClass))) {
      throw new InvalidKeySpecException(strings[2]);
    }
    PBEKey pbeKey = (PBEKey)key;
    // The key length in bits comes from the encoded key, so a 20-byte encoding gives 160.
    return new PBEKeySpec(pbeKey.getPassword(), pbeKey.getSalt(), pbeKey.getIterationCount(), pbeKey.getEncoded().length * 8);
  }

  protected SecretKey engineTranslateKey(SecretKey key)
    throws InvalidKeyException
  {
    // Algorithm and format must match strings[5] and strings[3], ignoring case, and a null key
    // fails before any getter is called.
    if ((key == null) || (!key.getAlgorithm().equalsIgnoreCase(strings[5])) || (!key.getFormat().equalsIgnoreCase(strings[3])))
    {
      throw new InvalidKeyException(strings[1]);
    }SecretKey translated = null;
    try {
      if ((key instanceof PBKDF2KeyImpl)) {
        // A key of this provider's own class is returned as it is, with no rebuild.
        translated = key;
      } else {
        PBEKey pbeKey = null;
        if ((key instanceof PBEKey)) {
          pbeKey = (PBEKey)key;
          // Other PBEKey types are rebuilt from their password, salt, count and encoded length.
          translated = new PBKDF2KeyImpl(new PBEKeySpec(pbeKey.getPassword(), pbeKey.getSalt(), pbeKey.getIterationCount(), pbeKey.getEncoded().length * 8), strings[6]);
        } else {
          throw new InvalidKeyException(strings[1]);
        }
      }
    } catch (InvalidKeySpecException e) {
      // A rejected spec surfaces as InvalidKeyException, with the original exception kept as its
      // cause.
      InvalidKeyException invalidKeyException = new InvalidKeyException(strings[4]);
      invalidKeyException.initCause(e);
      throw invalidKeyException;
    }
    return translated;
  }

  /**
   * Message and name table, filled once by the static block below; the methods above pick entries
   * by index.
   */
  private static final String[] strings;
  // Each entry is XOR-decoded with a repeating five-value key
  static {
    String[] decoded = new String[7];
    for (int index = 0; index < decoded.length; index++) {
      char[] chars = "".toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 5) {
        case 0:
          mask = 98;
          break;
        case 1:
          mask = 48;
          break;
        case 2:
          mask = 110;
          break;
        case 3:
          mask = 66;
          break;
        default:
          mask = 52;
          break;
        }
        chars[i] = (char)(chars[i] ^ mask);
      }
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }
}
