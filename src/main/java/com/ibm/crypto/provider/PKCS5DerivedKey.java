package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/*
* The derived key (i.e. the cryptographic key) is a combination of the
* login password and salt. The encryption function is specified by the
* passed-in PKCS5DerivedKeySpec object, and the key is derived with either:
*      - a MessageDigest (PBKDF1 style)
*      - a Mac (PBKDF2 style)
*/

class PKCS5DerivedKey implements javax.crypto.SecretKey
{
    private static final String[] stringTable;

    static {
        String[] encoded = { "", "", "", "", "", "", "" };
        char[] mask = { 74, 29, 37, 121, 94 };
        stringTable = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int n = 0; n < chars.length; n++)
                chars[n] = (char) (chars[n] ^ mask[n % 5]);
            stringTable[i] = new String(chars).intern();
        }
    }

    private String IBM_PROVIDER = stringTable[0];

  private String encrFunction;

  private String algorithm;

  private int iCount;

  private int keyLen;

  private byte[] salt;

  private byte[] pwd;

  private byte[] key;

  static final long serialVersionUID = 463050993315590179L;

  private Mac prf;

  public PKCS5DerivedKey(PKCS5DerivedKeySpec spec)
    throws InvalidKeySpecException
  {
    char[] pwdCh = spec.getPassword();
    this.pwd = new byte[pwdCh.length];

  /*
  * Only process the relevant bits. The remaining bits
  * are ignored.
  */
    for (int i = 0; i < pwdCh.length; i++)
    {
        pwd[i] = (byte)(pwdCh[i] & 0x7F);
    }

  /*
  * nuke the temporary password array
  */
    java.util.Arrays.fill(pwdCh, ' ');

    this.salt = spec.getSalt();
    this.iCount = spec.getIterationCount();
    this.keyLen = spec.getKeyLength();

    this.encrFunction = spec.getEncryptionFunction();
    this.algorithm = spec.getEncryptionFunction();

  /*
  * Only selected encryption functions use PBKDF1 style key derivation,
  * all other encryption functions use PBKDF2.
  */
    if (encrFunction.equals(stringTable[4]) ||
        encrFunction.equals(stringTable[1]) ||
        encrFunction.equals(stringTable[2])) {
                    this.key = deriveKeyPbkdf1();
    } else {
    this.key = deriveKeyPbkdf2();
        }

    if (this.key == null)
      throw new InvalidKeySpecException(stringTable[3]);
  }

  private byte[] deriveKeyPbkdf1()
  {
    byte[] T = null;
    MessageDigest md = null;

  /*
   * Concatenation of the password and the salt value.
   */
    byte[] all_bits = new byte[pwd.length + salt.length];

    System.arraycopy(pwd, 0, all_bits, 0, pwd.length);
    System.arraycopy(salt, 0, all_bits, pwd.length, salt.length);

  /*
   * Set up the MessageDigest to use the encryption
   * function requested
   */
    try
    {
      try
      {
        md = MessageDigest.getInstance(encrFunction, IBM_PROVIDER);
      }
      catch (Exception e2)
      {
        md = MessageDigest.getInstance(encrFunction);
      }
    }
    catch(Exception e)
    {
      return null;
    }

  /*
   * This is the core calculation for PBKDF1.
   * The first digest is taken over the concatenation of the password and
   * salt (which is what is stored in all_bits).
   * Thereafter, each digest is taken over the result of the
   * previous digest, until iCount digests have been calculated.
   */
    md.update(all_bits);    /* hash-in the concatenated bits */
    T = md.digest();        /* get the initial digested result */

    for (int i = 1; i < iCount; i++)
    {
      md.update(T);
      T = md.digest();
    }

  /*
   * This part takes the first keyLen bytes of T as the key.
   */
    java.util.Arrays.fill(all_bits, (byte) 0x00);
    byte[] key = new byte[keyLen];
    System.arraycopy(T, 0, key, 0, keyLen);

    return key;
  }

private byte[] deriveKeyPbkdf2() throws InvalidKeySpecException
{
    try {
        prf = Mac.getInstance(encrFunction);
    } catch (NoSuchAlgorithmException nsae) {
        InvalidKeySpecException e = new InvalidKeySpecException();
        e.initCause(nsae);
        throw e;
    }
    byte[] result = new byte[keyLen];

    int dkLen = keyLen;

    try {
        // wLen = length of PRF output
        int wLen = prf.getMacLength();

        int n = (dkLen + wLen - 1)/wLen;
        int r = dkLen - (n - 1) * wLen;

        byte[] Ti = new byte[wLen];  // working value - T[i]
        byte[] Ui = new byte[wLen];  // working value - U[i]

        // init MAC instance with password
        javax.crypto.spec.SecretKeySpec spec =
            new javax.crypto.spec.SecretKeySpec(pwd, prf.getAlgorithm());
        prf.init(spec);

        byte[] intBuf = new byte[4];

        for (int i = 1; i <= n; i++) {
            // call PRF for iCount iterations.
            // initial iteration uses salt||INT(i)
            // other iterations use PRFOutput

            // say, i = 1; U1 = PRF(Password,Salt||0x00 00 00 01)
            // iteration 2 U2 = PRF(Password, U1)
            // iteration count := 3 U3 = PRF(Password, U2)
            prf.update(salt);
            intBuf[3] = (byte) i;
            intBuf[2] = (byte) ((i >> 8) & 0x000000FF);
            intBuf[1] = (byte) ((i >> 16) & 0x000000FF);
            intBuf[0] = (byte) ((i >> 24) & 0x000000FF);
            prf.update(intBuf);
            prf.doFinal(Ui, 0);
            System.arraycopy(Ui, 0, Ti, 0, Ui.length);

            for (int j = 2; j <= iCount; j++) {
                prf.update(Ui);
                prf.doFinal(Ui, 0);
                // XOR U and T
                for (int k = 0; k < Ui.length; k++) {
                    Ti[k] ^= Ui[k];
                }
            }

            // Now concatenate the final iteration of T[i]
            // Only concatenate 'r' number of bytes on last iteration in loop

            if (i == n) {
                System.arraycopy(Ti, 0, result, (i - 1) * wLen, r);
            } else {
                System.arraycopy(Ti, 0, result, (i - 1) * wLen, wLen);
            }
        } // for loop

        return result;
    } catch (GeneralSecurityException e2) {
        throw new RuntimeException(stringTable[5]);
    }
}


    protected void finalize()
    {
        if (key != null) {
            java.util.Arrays.fill(key, (byte) 0x00);
            key = null;
        }

        if (pwd != null) {
            java.util.Arrays.fill(pwd, (byte)0x00);
            pwd = null;
        }
        return;
    }

  public synchronized byte[] getEncodedKey()
  {
    DerOutputStream bytes = new DerOutputStream();

    try
    {
      bytes.putOctetString(key);
      bytes.putOctetString(pwd);
      bytes.putOctetString(salt);
      bytes.putInteger(BigInteger.valueOf(iCount));
      bytes.putInteger(BigInteger.valueOf(keyLen));
      bytes.putPrintableString(encrFunction);
    }
    catch(IOException io)
    {
      return null;
    }

    return bytes.toByteArray();
  }

  public String getAlgorithm()
  {
    return algorithm;
  }

  public String getEncryptionFunction()
  {
    return(new String(encrFunction));
  }

  public synchronized byte[] getEncoded()
  {
    return(key.clone());
  }

  public String getFormat()
  {
    return(stringTable[6]);
  }

  /**
   * Returns a hash code for this PKCS5DerivedKey.
   *
   * @return a hash code for this PKCS5DerivedKey.
   */
  public int hashCode()
  {
    int retval = 0;
    // skip the first element
    for (int i = 1; i < key.length; i++)
      retval += key[i] * i;
    // skip the first element
    for (int i = 1; i < salt.length; i++)
      retval += salt[i] * i;
    retval ^= this.iCount;
    retval ^= this.keyLen;
    retval ^= this.getEncryptionFunction().toLowerCase().hashCode();
    return retval;
  }

    /**
    * Tests for equality between the specified object and this
    * derived key.
    *
    * @param obj the object to test for equality with this derived key.
    *
    * @return true if the objects are equal, false otherwise.
    */
    public boolean equals(Object obj)
    {
        // check if the objects are identical
        if (obj == this)
        return true;

        // is it a SecretKey ?
        if ( !(obj instanceof SecretKey) )
            return false;

    byte[] b = ((SecretKey)obj).getEncoded();

    boolean retval = MessageDigest.isEqual(this.getEncoded(), b);

    // nuke b
    java.util.Arrays.fill(b, (byte) 0x00);

        return retval;
    }
}
