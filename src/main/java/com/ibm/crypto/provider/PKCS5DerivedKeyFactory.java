/*
 * Serves as the factory back end that converts between PKCS5DerivedKeySpec and PKCS5DerivedKey.
 * Generating a secret hands the spec to the PKCS5DerivedKey constructor, which does the
 * derivation. Getting a spec reads the key's DER encoding back in the order getEncodedKey writes
 * it (derived key, password, salt, iteration count, key length, function name) and builds a new
 * spec from those fields. Translating returns a PKCS5DerivedKey unchanged and sends any other key
 * through the spec round trip.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactorySpi;

public final class PKCS5DerivedKeyFactory extends SecretKeyFactorySpi
{
    private static final String[] stringTable;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        char[] mask = { 1, 122, 108, 52, 42 };
        stringTable = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int n = 0; n < chars.length; n++)
                chars[n] = (char) (chars[n] ^ mask[n % 5]);
            stringTable[i] = new String(chars).intern();
        }
    }

  public PKCS5DerivedKeyFactory()
  {
    // Construction fails with SecurityException unless the provider confirms this class, so no
    // instance exists without that check passing.
    if (!IBMJCE.isClassVerified(getClass()))
      throw new SecurityException(stringTable[7]);
  }

  protected javax.crypto.SecretKey engineGenerateSecret(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    // Only PKCS5DerivedKeySpec carries the password, salt and count that derivation needs; null or
    // any other spec type is rejected before a key is built.
    if (keySpec == null || (!(keySpec instanceof PKCS5DerivedKeySpec)))
      throw new InvalidKeySpecException(stringTable[4]);
    return new PKCS5DerivedKey((PKCS5DerivedKeySpec)keySpec);
  }

  protected KeySpec engineGetKeySpec(javax.crypto.SecretKey key, Class keySpec)
    throws InvalidKeySpecException
  {
    PKCS5DerivedKeySpec pbeKS = null;
    char pwdCh[] = null;
    byte pwdBy[] = null;
    try
    {
      if (key == null
          || !(key instanceof javax.crypto.SecretKey)
          || !key.getFormat().equalsIgnoreCase(stringTable[5]))
        throw new InvalidKeySpecException(stringTable[1]);

      // A ClassNotFoundException from this lookup is caught at the end of the method and rethrown
      // with its message appended.
      Class pKS = Class.forName(stringTable[3]);
      if (keySpec == null || !(pKS.isAssignableFrom(keySpec)))
        throw new InvalidKeySpecException(stringTable[4]);

      // The encoding is read positionally, so each read below must follow the write order in
      // getEncodedKey.
      byte[] encKey = ((PKCS5DerivedKey) key).getEncodedKey();

      DerInputStream bytes;
      try
      {
          // The derived key comes first in the encoding, but a spec needs only the inputs, so it
          // is read and discarded.
          bytes = new DerInputStream(encKey);
          // skip the derived key
          bytes.getOctetString();
      }
      catch (IOException e)
      {
        throw new InvalidKeySpecException(stringTable[6]);
      }

      try
      {
        pwdBy = bytes.getOctetString();
      }
      catch (IOException io)
      {
        throw new InvalidKeySpecException(stringTable[6]);
      }

      pwdCh = new char[pwdBy.length];
      // Masking to seven bits matches how PKCS5DerivedKey stored the password, so an ASCII
      // character such as 'A' (0x41) comes back unchanged.
      for (int i = 0; i < pwdCh.length; i++)
      {
        /*
         * Only the low seven bits of each byte are kept.
         *
         * This will lose accents, cedilla, umlaut etc.
         */
        pwdCh[i] = (char)(pwdBy[i] & 0x7F);
      }
      byte[] salt;
      try
      {
          salt = bytes.getOctetString();
      }
      catch (IOException io)
      {
        throw new InvalidKeySpecException(stringTable[6]);
      }

      int iCount;
      try
      {
          iCount = bytes.getInteger().intValue();
      }
      catch (IOException io)
      {
        throw new InvalidKeySpecException(stringTable[6]);
      }
      int keyLen;
      try
      {
        keyLen = bytes.getInteger().intValue();
      }
      catch (IOException io)
      {
        throw new InvalidKeySpecException(stringTable[6]);
      }
      String encrFcn;
      try
      {
          encrFcn = bytes.getDerValue().getPrintableString();
      }
      catch (IOException io)
      {
        throw new InvalidKeySpecException(stringTable[6]);
      }
      // The spec constructor clones the password, so wiping pwdCh and pwdBy afterwards leaves
      // pbeKS intact.
      pbeKS = new PKCS5DerivedKeySpec(pwdCh, salt, iCount, keyLen, encrFcn);
      java.util.Arrays.fill(pwdCh, ' ');
      java.util.Arrays.fill(pwdBy, (byte) 0x00);
      return pbeKS;
    }
    catch (ClassNotFoundException cnfe)
    {
       throw new InvalidKeySpecException(stringTable[2] + cnfe.getMessage());
    }
  }

  protected javax.crypto.SecretKey engineTranslateKey(javax.crypto.SecretKey key)
    throws InvalidKeyException
  {
    try
    {
      if (key == null)
        throw new InvalidKeyException(stringTable[1]);

      if(key instanceof PKCS5DerivedKey)
        return(key);

      KeySpec dks = engineGetKeySpec(key, PKCS5DerivedKeySpec.class);
      return(engineGenerateSecret(dks));
    }
    catch(InvalidKeySpecException ike)
    {
      // Spec errors are reported as InvalidKeyException with the original message appended, as
      // this method's contract requires.
      throw new InvalidKeyException(stringTable[0] + ike.getMessage());
    }
  }
}
