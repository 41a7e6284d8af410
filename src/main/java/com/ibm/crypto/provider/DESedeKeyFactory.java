/*
 * Converts Triple-DES key material between spec form and key form for the provider's
 * SecretKeyFactory. A static initializer fills decodedStrings, whose entries supply the exception
 * messages, the expected algorithm and format names, and the spec class name. Every method reads
 * that table, and class initialization builds it before any instance exists. engineGenerateSecret
 * wraps DESedeKeySpec bytes in a DESedeKey. engineGetKeySpec goes the other way after checking the
 * key's algorithm, its format and the requested spec class. engineTranslateKey chains the two for
 * key objects that are not already DESedeKey.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.DESedeKeySpec;

final public class DESedeKeyFactory extends javax.crypto.SecretKeyFactorySpi
{
  /**
   * Fills saDecode one slot per pass. Each pass XORs the chars of strEncode with a mask chosen by
   * charIndex % 5 and interns the result into slot sArraySubscript. The switch on
   * sElementSubscript then picks the next slot: starting from -1, the default branch moves to slot
   * 1, cases 0 to 6 advance through slot 8, and case 7 publishes the array to decodedStrings and
   * leaves the loop.
   */
  static
  {
    String[] saDecode = new String[9];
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
            mask = 86;
            break;
          case 1:
            mask = 123;
            break;
          case 2:
            mask = 36;
            break;
          case 3:
            mask = 108;
            break;
          default:
            mask = 105;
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
          sArrayEncode = saDecode;
          sArraySubscript = 4;
          sElementSubscript = 3;
          strEncode = "";
          continue;

        case 3:
          sArrayEncode = saDecode;
          sArraySubscript = 5;
          sElementSubscript = 4;
          strEncode = "";
          continue;

        case 4:
          sArrayEncode = saDecode;
          sArraySubscript = 6;
          sElementSubscript = 5;
          strEncode = "";
          continue;

        case 5:
          sArrayEncode = saDecode;
          sArraySubscript = 7;
          sElementSubscript = 6;
          strEncode = "";
          continue;

        case 6:
          sArrayEncode = saDecode;
          sArraySubscript = 8;
          sElementSubscript = 7;
          strEncode = "";
          continue;

        case 7:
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
   * Construction fails with SecurityException unless IBMJCE.isClassVerified accepts this class, so
   * no factory instance exists without that check passing.
   */
  public DESedeKeyFactory ()
  {
    if (!IBMJCE.isClassVerified(getClass ()))
      throw new SecurityException(decodedStrings[8]);
  }

  
  protected javax.crypto.SecretKey engineGenerateSecret (KeySpec keySpec)
      throws InvalidKeySpecException
  {
    Object secretKey = null;
    // Null and every spec type other than DESedeKeySpec are rejected here, before the cast below,
    // so that cast cannot throw ClassCastException.
    if (keySpec == null || !(keySpec instanceof DESedeKeySpec))
      throw new InvalidKeySpecException(decodedStrings[2]);

    try {
      DESedeKeySpec desKeySpec = (DESedeKeySpec) keySpec;
      secretKey = new DESedeKey(desKeySpec.getKey());
    }
    catch(InvalidKeyException e) { }

    return (javax.crypto.SecretKey) (secretKey);
  }

  
  protected KeySpec engineGetKeySpec (javax.crypto.SecretKey secretKey, Class keySpecClass)
      throws InvalidKeySpecException
  {
    byte encoded[] = null;

    try
    {
      // The key must report the algorithm name in decodedStrings[4] and the format in
      // decodedStrings[1], both compared ignoring case, so a key object from another provider with
      // matching names is accepted too.
      if (secretKey == null || !(secretKey instanceof javax.crypto.SecretKey) || !secretKey.getAlgorithm ().equalsIgnoreCase(decodedStrings[4]) || !secretKey.getFormat ().equalsIgnoreCase(decodedStrings[1]))
        throw new InvalidKeySpecException(decodedStrings[0]);
      // The spec class is resolved by name at run time. keySpecClass must be that class or a
      // subclass of it, so a request for plain KeySpec or an unrelated class is rejected.
      Class specClass = Class.forName(decodedStrings[6]);
      if (keySpecClass == null || !specClass.isAssignableFrom(keySpecClass))
        throw new InvalidKeySpecException(decodedStrings[2]);
      encoded = secretKey.getEncoded();
      // DESedeKeySpec(byte[]) throws InvalidKeyException for fewer than 24 bytes, and that case
      // lands in the first catch below.
      return new DESedeKeySpec(encoded);
    }
    catch(InvalidKeyException e)
    {
      throw new InvalidKeySpecException(decodedStrings[5]);
    }
    catch(ClassNotFoundException e)
    {
      // The loader's message is appended to the fixed prefix so the missing class name is still
      // reported.
      throw new InvalidKeySpecException(decodedStrings[3] + e.getMessage());
    }
  }

  
  protected javax.crypto.SecretKey engineTranslateKey (javax.crypto.SecretKey secretKey)
      throws InvalidKeyException
  {
    DESedeKeySpec desKeySpec = null;

    try
    {
      if (secretKey == null || !secretKey.getAlgorithm ().equalsIgnoreCase(decodedStrings[4]) || !secretKey.getFormat ().equalsIgnoreCase(decodedStrings[1]))
        throw new InvalidKeyException(decodedStrings[0]);
      // A DESedeKey is returned unchanged. Any other key that passed the checks is rebuilt by
      // reading its bytes into a DESedeKeySpec and generating a new DESedeKey from it.
      if (secretKey instanceof DESedeKey)
        return secretKey;
      desKeySpec = (DESedeKeySpec) engineGetKeySpec(secretKey,DESedeKeySpec.class);
      return engineGenerateSecret (desKeySpec);
    }
    catch(InvalidKeySpecException e)
    {
      // An InvalidKeySpecException from either step is reported as InvalidKeyException, the only
      // checked exception this method declares, and the original message is not carried over.
      throw new InvalidKeyException(decodedStrings[7]);
    }
  }

 
  /**
   * Position-indexed table shared by all methods and written once by the static initializer.
   */
  private static final String[] decodedStrings;
  
}
