/*
 * Generates random Triple-DES keys for the provider's KeyGenerator. The init methods set two
 * fields, keySize and random, and engineGenerateKey reads both. A keySize of 168 gives three
 * independent DES keys; any other value, including the unset 0, gives the two-key layout K1, K2,
 * K1. Each 8-byte block is passed to DESKeyGenerator.setOddParity, and the scratch arrays are
 * zeroed once the DESedeKey has been built.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;

final public class DESedeKeyGenerator extends KeyGeneratorSpi
{
  /**
   * Same slot-by-slot fill over four slots: the default branch moves to slot 1, cases 0 and 1 move
   * to slots 2 and 3, and case 2 publishes the array.
   */
  static
  {
    String[] saDecode = new String[4];
    String sArrayEncode[] = saDecode;
    int sArraySubscript = 0;
    int sElementSubscript = -1;
    String strEncode = "";
    while (true)
    {
      // Each entry is XOR-masked with a repeating five-value key
      char[] charsEncode = strEncode.toCharArray();
      for (int charIndex = 0; charIndex < charsEncode.length; charIndex++)
      {
        int mask;
        switch (charIndex % 5)
        {
          case 0:
            mask = 74;
            break;
          case 1:
            mask = 122;
            break;
          case 2:
            mask = 34;
            break;
          case 3:
            mask = 47;
            break;
          default:
            mask = 115;
            break;
        }
        charsEncode[charIndex] = (char) (charsEncode[charIndex] ^ mask);
      }
      sArrayEncode[sArraySubscript] = new String(charsEncode).intern();
      switch (sElementSubscript)
      {
        case 0:
          sArrayEncode = saDecode;
          sArraySubscript = 2;
          sElementSubscript = 1;
          strEncode = "";
          continue;

        case 1:
          sArrayEncode = saDecode;
          sArraySubscript = 3;
          sElementSubscript = 2;
          strEncode = "";
          continue;

        case 2:
          decodedStrings = saDecode;
          break;

        default:
          sArrayEncode = saDecode;
          sArraySubscript = 1;
          sElementSubscript = 0;
          strEncode = "";
          continue;
      }
      break;
    }
  }

  
  /**
   * Holds 112 or 168 after engineInit(int, SecureRandom). It stays 0 if only another init ran, and
   * engineGenerateKey treats 0 like 112.
   */
  private int keySize;
  
  /**
   * Null until an init supplies one, in which case engineGenerateKey creates and keeps its own.
   */
  private SecureRandom random;
  
  public DESedeKeyGenerator ()
  {
    if (!IBMJCE.isClassVerified(getClass()))
      throw new SecurityException(decodedStrings[3]);
  }
  
  /**
   * Replaces only the randomness source; keySize keeps any earlier value.
   */
  protected void engineInit(SecureRandom secureRandom)
  {
    random = secureRandom;
  }
  
  protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom)
      throws InvalidAlgorithmParameterException
  {
    // Parameter specs are never accepted, whatever their type.
    throw new InvalidAlgorithmParameterException(decodedStrings[0]);
  }
  
  protected void engineInit(int keySize, SecureRandom secureRandom)
  {
    // Only the two-key and three-key sizes pass: 112 is 56 effective bits per DES key times two,
    // and 168 is 56 times three.
    if((keySize != 112) && (keySize != 168))
    {
      throw new InvalidParameterException(decodedStrings[1]);
    }
    this.keySize = keySize;

    engineInit(secureRandom);
  }
  
  protected javax.crypto.SecretKey engineGenerateKey()
  {
    // Requests the SecureRandom algorithm named in decodedStrings[2] first and falls back to the
    // default SecureRandom if that algorithm is missing. The chosen instance is stored in the
    // field, so later calls reuse it.
    if (random == null)
    {
      try
        {
         random = SecureRandom.getInstance(decodedStrings[2]);
        }

      catch (NoSuchAlgorithmException e)
        {
         random = new SecureRandom();
        }
      }

      
      byte[] tempBytes = new byte[24];
      if(keySize == 168)
      {
        random.nextBytes(tempBytes);
        // Parity is set once per 8-byte DES key block, at offsets 0, 8 and 16 of the 24 bytes.
        com.ibm.crypto.provider.DESKeyGenerator.setOddParity(tempBytes, 0);
        com.ibm.crypto.provider.DESKeyGenerator.setOddParity(tempBytes, 8);
        com.ibm.crypto.provider.DESKeyGenerator.setOddParity(tempBytes, 16);
      }
      else
      {
        // Two-key variant: the third DES key repeats the first
        byte[] subKey = new byte[16];
        random.nextBytes(subKey);

        com.ibm.crypto.provider.DESKeyGenerator.setOddParity (subKey, 0);
        com.ibm.crypto.provider.DESKeyGenerator.setOddParity (subKey, 8);
        // After both copies, bytes 0-15 hold K1 and K2 and bytes 16-23 repeat bytes 0-7, giving
        // K1, K2, K1. Parity was set before copying, so the repeated block already carries it.
        System.arraycopy(subKey, 0, tempBytes, 0, subKey.length);
        System.arraycopy(subKey, 0, tempBytes, 16, 8);
        java.util.Arrays.fill(subKey, (byte) 0);
      }
      
      DESedeKey key = null;
      try {
        key = new DESedeKey(tempBytes);
      } catch(InvalidKeyException ex) {
        // The failure is rethrown unchecked because engineGenerateKey declares no checked
        // exceptions.
        throw new RuntimeException(ex.getMessage());
      }
      
      // The buffer is wiped only after the DESedeKey constructor has been given it, so these two
      // steps must stay in this order.
      java.util.Arrays.fill(tempBytes, (byte) 0);
      return key;
  }

  private static final String[] decodedStrings;
}
