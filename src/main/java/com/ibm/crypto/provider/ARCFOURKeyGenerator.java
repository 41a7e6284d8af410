package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Implementation of ARCFOUR key generation algorithms.  This class is the KeyGeneratorSpi implementation for ARCFOUR.
 * Instances of this class implement keygenerators in order to generate suitable instances that
 * can be used directly with a Cipher.  This class should NOT be subclassed or instantiated by
 * itself.  This class should only be used to create a new class implementing the KeyGeneratorSpi
 * interface.
 */

public final class ARCFOURKeyGenerator extends KeyGeneratorSpi {

  private RandomKeyGenerator delegate; // class that we delegate to

  /** Creates a new instance of ARCFOURKeyGenerator. */
  public ARCFOURKeyGenerator() {
    if (!IBMJCE.isClassVerified(getClass()))
      throw new SecurityException(strings[2]);
    delegate = new RandomKeyGenerator(strings[1]);
  }

  // Initializes this key generator.
  protected void engineInit(SecureRandom random) { delegate.engineInit(random); }

  // Algorithm-specific parameters are not supported; always throws.
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidAlgorithmParameterException {
      throw new InvalidAlgorithmParameterException(strings[0]);
  }

  // Initializes this key generator.
  protected void engineInit(int keySize, SecureRandom random) { delegate.engineInit(keySize, random); }

  // Generates a key.
  protected SecretKey engineGenerateKey() { return delegate.engineGenerateKey(); }
  private static final String[] strings;
  static { // Deobfuscation strings
    final String[] strs = new String[3];
    for (int index = 0; index < strs.length; index++) {
      char[] chars = "".toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 5) {
          case 0: mask = 34; break;
          case 1: mask = 46; break;
          case 2: mask = 18; break;
          case 3: mask = 68; break;
          default: mask = 29; break;
        }
        chars[pos] = (char) (chars[pos] ^ mask);
      }
      strs[index] = new String(chars).intern();
    }
    strings = strs;
  }}
