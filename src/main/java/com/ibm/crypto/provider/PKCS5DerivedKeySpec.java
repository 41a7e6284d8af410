package com.ibm.crypto.provider;

/**
* This class specifies the set of variables that are needed to derive the secret key
* used in the PKCS #5 password-based encryption (PBE) algorithms.
* A user requesting this service must provide a string that will be
* used to derive the key. The PKCS #5 standard uses the terminology:
* - Password
* - salt value (which is not text).
* - iteration count.
*
* @see javax.crypto.spec.PBEKeySpec
*/

public class PKCS5DerivedKeySpec implements java.security.spec.KeySpec
{
    private static final String[] stringTable;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
        char[] mask = { 72, 78, 112, 63, 16 };
        stringTable = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int n = 0; n < chars.length; n++)
                chars[n] = (char) (chars[n] ^ mask[n % 5]);
            stringTable[i] = new String(chars).intern();
        }
    }

  private char[] password;
  private int iterationCount;
  private int keyLength;
  private byte[] salt;
  private String encryptionFunction;

  /**
  * Standard constructor
  */
  public PKCS5DerivedKeySpec(char[]pwdChar, byte[] saltVal, int iterCnt, int keyLen, String encrAlg)
  {
    // Parameter checking
    if (pwdChar == null || pwdChar.length == 0)
      throw new IllegalArgumentException(stringTable[6]);

    this.password = pwdChar.clone(); /* Defensive copy */

    if (encrAlg == null || encrAlg.length() == 0 )
    throw new IllegalArgumentException(stringTable[0]);

    // make a copy of the String
    encryptionFunction = new String(encrAlg);

    if (saltVal == null)
    throw new IllegalArgumentException(stringTable[1]);

    // selected functions need a salt of exactly 8 bytes, all others at least 8 bytes
    if ((encryptionFunction.equals(stringTable[2]) ||
        encryptionFunction.equals(stringTable[4]) ||
        encryptionFunction.equals(stringTable[8]))) {
        if (saltVal.length != 8) {
            throw new IllegalArgumentException(stringTable[10]);
        }
    } else {
        if (saltVal.length < 8)
            throw new IllegalArgumentException(stringTable[3]);
    }
    this.salt = saltVal;

    if (iterCnt < 1)
    throw new IllegalArgumentException(stringTable[7]);
    this.iterationCount = iterCnt;

    if(keyLen > 128 && (encryptionFunction.equals(stringTable[2]) ||
           encryptionFunction.equals(stringTable[4])))
      throw new IllegalArgumentException(stringTable[9] +
                         keyLen +
                         stringTable[5] +
                         encryptionFunction +
                         "");

            if (keyLen > 160 && encryptionFunction.equals(stringTable[8]))
                throw new IllegalArgumentException
                    (stringTable[9] + keyLen + stringTable[5] +
                                encryptionFunction + "");

    // convert bits to bytes
    this.keyLength = keyLen / 8;
  }

  public final synchronized char[] getPassword()
  {
    return(password.clone()); // defensive copy
  }

  public final byte[] getSalt()
  {
     return (salt.clone());
  }

  public final int getIterationCount()
  {
     return iterationCount;
  }

  public final int getKeyLength()
  {
     return keyLength;
  }

  public final String getAlgorithm()
  {
     return(null);
  }

  public final String getEncryptionFunction()
  {
    return(new String(encryptionFunction));
  }

  protected void finalize()
  {
    if(password != null)
    {
      java.util.Arrays.fill(password, ' ');
      password = null;
    }

  }
}
