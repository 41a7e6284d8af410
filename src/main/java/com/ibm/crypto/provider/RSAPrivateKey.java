/*
 * Represents an RSA private key that holds only the modulus n and the private exponent d, inside
 * the inherited PrivateKeyInfo structure. The component constructor checks the modulus size,
 * builds the inner DER SEQUENCE of the two integers into key and then calls encode() to produce
 * the outer encoding. The byte-array constructor hands the bytes to the inherited decode().
 * parseKeyBits is the overridden hook that reads n and d back out of key.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

final class RSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.RSAPrivateKey, Serializable {

  static final long serialVersionUID = -5387735831354112582L;

  private BigInteger modulus;
  private BigInteger privateExponent;

  private static final String[] decodedStrings;

  public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) throws InvalidKeyException {
    super();
    algid = (new AlgIdRSA());
    this.modulus = modulus;
    this.privateExponent = privateExponent;

    // Passing null as the exponent limits the check to the modulus length, and doing it first
    // rejects a bad size before any bytes are built.
    RSAKeyFactory.checkBitLength(this.modulus.bitLength(), null);

    try {
      DerValue[] values = new DerValue[2];
      // toByteArray yields two's-complement bytes and keeps a leading zero byte when the top bit
      // is set, so the DER INTEGER stays positive.
      values[0] = new DerValue(DerValue.tag_Integer, modulus.toByteArray());
      values[1] = new DerValue(DerValue.tag_Integer, privateExponent.toByteArray());

      DerOutputStream out = new DerOutputStream();
      out.putSequence(values);
      key = out.toByteArray();
      // This must follow the assignment to key, because the outer encoding is built around key.
      encode();
    } catch (IOException e) {
      throw new InvalidKeyException(decodedStrings[0] + e.getMessage()); //$NON-NLS-1$
    }
  }

  public RSAPrivateKey(byte[] encoded) throws InvalidKeyException {
    super();

    try {
      decode(encoded);
    } catch (IOException e) {
      // Parsing failures arrive as IOException and are reported to callers only as
      // InvalidKeyException carrying the message.
      throw new InvalidKeyException(e.getMessage());
    }
  }

  /* Methods from RSAPrivateKey */

  @Override
  public BigInteger getModulus() {
    return modulus;
  }

  @Override
  public BigInteger getPrivateExponent() {
    return privateExponent;
  }

  /* Methods from PrivateKeyInfo */

  protected void parseKeyBits() throws IOException {
    try {
      // Parse the inner DER bytes.
      // Format: SEQUENCE{BigInteger n, BigInteger d}
      DerValue derKey = new DerValue(key);
      this.modulus = derKey.getData().getInteger(); // n
      this.privateExponent = derKey.getData().getInteger(); // d

      // Leftover bytes after d mean the sequence held more than two integers, and such input is
      // rejected.
      if (derKey.getData().available() != 0) {
        throw new IOException(decodedStrings[1]); //$NON-NLS-1$
      }
    } catch (Exception e) {
      // Every failure, including the one thrown just above, is rewrapped as a plain IOException
      // that keeps only the message.
      throw new IOException(e.getMessage());
    }
  }

  // Reverses the per-character XOR masking of the stored message texts.
  private static String unmask(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // The mask repeats every five characters, so index 7 uses 7 % 5 = 2, which is mask 45; XOR
      // is its own inverse.
      switch (i % 5) {
        case 0:
          mask = 104;
          break;
        case 1:
          mask = 120;
          break;
        case 2:
          mask = 45;
          break;
        case 3:
          mask = 122;
          break;
        default:
          mask = 98;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  static {
    decodedStrings = new String[] { unmask(""), unmask("") };
  }
}
