/*
 * Represents an RSA public key holding the modulus n and the public exponent e in the inherited
 * X509Key structure. The component constructor validates the size and exponent, DER-encodes
 * SEQUENCE{n, e} into key and calls encode(). The byte-array constructor calls decode() and then
 * runs the same check on the parsed values. parseKeyBits reads n and e back out of key, and
 * toString prints both as labelled lines.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

final class RSAPublicKey extends X509Key implements java.security.interfaces.RSAPublicKey, Serializable {

  static final long serialVersionUID = -6195576206650062694L;

  private BigInteger modulus;
  private BigInteger publicExponent;

  private static final String[] decodedStrings;

  public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws InvalidKeyException {
    super();
    algid = (new AlgIdRSA());
    this.modulus = modulus;
    this.publicExponent = publicExponent;

    // Unlike the private key, the exponent is passed here, so it is validated together with the
    // modulus length.
    RSAKeyFactory.checkBitLength(this.modulus.bitLength(), this.publicExponent);

    try {
      DerValue[] values = new DerValue[2];
      values[0] = new DerValue(DerValue.tag_Integer, modulus.toByteArray());
      values[1] = new DerValue(DerValue.tag_Integer, publicExponent.toByteArray());

      DerOutputStream out = new DerOutputStream();
      out.putSequence(values);
      key = out.toByteArray();
      encode();
    } catch (IOException e) {
      throw new InvalidKeyException(decodedStrings[3] + e.getMessage()); //$NON-NLS-1$
    }
  }

  public RSAPublicKey(byte[] encoded) throws InvalidKeyException {
    super();

    decode(encoded);
    // This check uses the modulus and publicExponent fields, so it must run after decode() has
    // filled them in.
    RSAKeyFactory.checkBitLength(this.modulus.bitLength(), this.publicExponent);
  }

  /* Methods from RSAPublicKey */

  @Override
  public BigInteger getModulus() {
    return modulus;
  }

  @Override
  public BigInteger getPublicExponent() {
    return publicExponent;
  }

  @Override
  public String toString() {
    // Each value gets a label prefix and ends with a newline.
    return decodedStrings[0] + modulus.toString() + "\n" + decodedStrings[1] + publicExponent.toString() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  /* Methods from x509Key */

  protected void parseKeyBits() throws InvalidKeyException {
    try {
      DerInputStream in = new DerInputStream(key);
      // The first element is n and the second is e; any other exception from the read is reported
      // below.
      DerValue values[] = in.getSequence(2);
      modulus = values[0].getInteger();
      // Signum indicates a negative number in the event the 8th bit is set
      if (modulus.signum() < 0) {
        modulus = new BigInteger(1, modulus.toByteArray());
      }
      // The exponent gets no sign correction, so it is kept exactly as decoded.
      publicExponent = values[1].getInteger();
    } catch (Exception e) {
      // Every parse error becomes an InvalidKeyException whose message is a fixed prefix followed
      // by the cause's message.
      throw new InvalidKeyException(decodedStrings[2] + e.getMessage()); //$NON-NLS-1$
    }
  }

  // Reverses the per-character XOR masking of the stored message texts.
  private static String unmask(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // The mask cycles every five characters, so index 3 uses 31 and index 8 also uses 8 % 5 = 3,
      // which is 31.
      switch (i % 5) {
        case 0:
          mask = 46;
          break;
        case 1:
          mask = 88;
          break;
        case 2:
          mask = 121;
          break;
        case 3:
          mask = 31;
          break;
        default:
          mask = 65;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  static {
    decodedStrings = new String[] { unmask(""), unmask(""), unmask(""), unmask("") };
  }
}
