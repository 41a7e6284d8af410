/*
 * Signs and verifies with ECDSA as a SignatureSpi, hashing input with a MessageDigest whose
 * algorithm and provider names come from the string table. Either engineInitSign or
 * engineInitVerify must run before use. Each loads the key's curve, generator, order and field
 * size into shared fields and resets the digest that engineUpdate feeds. Signing turns a nonce k
 * into r via kG and combines it with the truncated hash and the private scalar into s, DER-encoded
 * as a pair. Verification decodes that pair, checks its range and recomputes r from u1G + u2Q.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class SHA5withECDSA extends SignatureSpi {
  private int state = STATE_NONE;
  /**
   * Receives every engineUpdate; digest() in sign and engineVerify returns the hash and resets it.
   */
  private MessageDigest digest;
  private ECParameterSpec params;
  private EllipticCurve curve;
  private ECPoint generator;
  private BigInteger order;
  private int cofactor;
  private int fieldSize;
  private BigInteger privateS;
  private ECPoint publicPoint;
  /**
   * Optional k set through engineSetParameter; consumed by the next sign, which clears it.
   */
  private BigInteger nonce;

  private static final int STATE_NONE = 0;
  private static final int STATE_SIGN = 1;
  private static final int STATE_VERIFY = 2;

  /**
   * Indices 6 and 5 name the digest algorithm and provider; the remaining entries are exception
   * message texts.
   */
  private static final String[] strings = new String[] {
      decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode("")};

  // undoes the rotating XOR applied to the string table entries
  private static String decode(final String encoded) {
    final char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key cycles with position modulo 5, so character 7 falls in case 2 and uses key 75;
      // applying the same XOR twice restores a character.
      switch (i % 5) {
        case 0:
          key = 4;
          break;
        case 1:
          key = 35;
          break;
        case 2:
          key = 75;
          break;
        case 3:
          key = 102;
          break;
        default:
          key = 116;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public SHA5withECDSA() throws NoSuchAlgorithmException,
      NoSuchProviderException {
    // If the named digest or provider is unavailable, the constructor throws and no instance is
    // created.
    digest = MessageDigest.getInstance(strings[6], strings[5]);
  }

  @Override
  protected Object engineGetParameter(final String param)
      throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void engineInitSign(final PrivateKey key) throws InvalidKeyException {
    if (!(key instanceof ECPrivateKey)) {
      throw new InvalidKeyException(strings[2] + key);
    }
    // Set before the params check, as is privateS below, so a key lacking params throws after
    // these fields have changed.
    state = STATE_SIGN;

    ECPrivateKey ecKey = (ECPrivateKey) key;
    privateS = ecKey.getS();
    params = ecKey.getParams();

    // validate the supplied key
    if (params == null) {
      throw new InvalidKeyException(strings[3]);
    }

    curve = params.getCurve();
    generator = params.getGenerator();
    order = params.getOrder();
    cofactor = params.getCofactor();
    fieldSize = curve.getField().getFieldSize();

    // Discards any bytes fed before this init, so the hash starts with data supplied afterwards.
    digest.reset();
  }

  @Override
  protected void engineInitVerify(final PublicKey key)
      throws InvalidKeyException {
    if (!(key instanceof ECPublicKey)) {
      throw new InvalidKeyException(strings[4] + key);
    }

    state = STATE_VERIFY;

    ECPublicKey ecKey = (ECPublicKey) key;
    publicPoint = ecKey.getW();
    params = ecKey.getParams();

    // verify the public key parameters
    if (params == null) {
      throw new InvalidKeyException(strings[3]);
    }

    curve = params.getCurve();
    generator = params.getGenerator();
    order = params.getOrder();
    cofactor = params.getCofactor();
    fieldSize = curve.getField().getFieldSize();

    digest.reset();
  }

  @Override
  protected void engineSetParameter(final String param, final Object value)
      throws InvalidParameterException {

    // Only the empty-named parameter is handled. Null clears a pending nonce, and a String is read
    // as a base-10 integer, with parse errors wrapped in UnsupportedOperationException; other
    // names or types fall through to the final throw.
    if ("".equals(param)) {
      if (value == null) {
        nonce = null;
        return;
      }
      if (value instanceof String) {
        try {
          nonce = new BigInteger((String) value);
          return;
        } catch (Exception e) {
          throw new UnsupportedOperationException(e);
        }
      }
    }

    // we don't have any other valid parameters
    throw new UnsupportedOperationException();
  }

  @Override
  protected byte[] engineSign() throws SignatureException {
    return sign(new SecureRandom());
  }

  protected byte[] sign(SecureRandom random) throws SignatureException {
    final byte[] hash = digest.digest();

    // get a random number for K; an explicitly set value applies to one signature
    BigInteger k = nonce;
    // Cleared up front, so an explicit nonce is used at most once, even if signing later throws.
    nonce = null;
    if (k == null) {
      // Repeats draws below 2^fieldSize until 1 < k < order holds.
      do {
        k = new BigInteger(fieldSize, random);
      } while (!(k.compareTo(order) < 0 && k.compareTo(BigInteger.ONE) > 0));
    }

    // calculate r = (kG).x % order
    final BigInteger r = ECUtils.scalarMultiply(k, generator, curve).getAffineX().mod(order);

    // adjust the digest size to the size of the curve.
    byte[] adj_digest = hash;
    // Example: a 64-byte hash on a 256-bit field has 512 > 256 bits, so the leftmost 32 bytes
    // remain; for fieldSize 521, 65 bytes remain.
    if (adj_digest.length << 3 > fieldSize) {
      final int numBytes = fieldSize >> 3;
      adj_digest = new byte[numBytes];
      System.arraycopy(hash, 0, adj_digest, 0, numBytes);
    }
    // Signum 1 treats the bytes as an unsigned big-endian number, so e is never negative.
    final BigInteger e = new BigInteger(1, adj_digest);

    // s = (k^-1)(e+sr) % order
    final BigInteger s = modInverse(k, order).multiply(
        e.add(r.multiply(privateS))).mod(order);

    // construct the pair[]
    final BigInteger[] pair = new BigInteger[] {
        r, s};

    // DER encode r & s into a sequence.

    try {
      DerOutputStream output = new DerOutputStream(100);
      output.putInteger(pair[0]);
      output.putInteger(pair[1]);
      // 0x30 is the DER SEQUENCE tag
      DerValue sequence = new DerValue((byte) 0x30,
          output.toByteArray());
      return sequence.toByteArray();

    } catch (IOException e2) {
      throw new SignatureException(strings[1]);
    }
  }

  @Override
  protected void engineUpdate(byte b) throws SignatureException {
    digest.update(b);
  }

  @Override
  protected void engineUpdate(byte[] b, int off, int len)
      throws SignatureException {
    digest.update(b, off, len);
  }

  @Override
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    BigInteger r, s;

    try {
      // extract the DER-encoded pair of R and S
      DerInputStream input = new DerInputStream(sigBytes);
      DerValue[] sequence = input.getSequence(2);
      r = sequence[0].getInteger();
      s = sequence[1].getInteger();

    } catch (IOException e) {
      // A malformed encoding throws rather than returning false, with the parse error text
      // appended.
      throw new SignatureException(strings[0] + e);
    }

    // Verification Steps
    if (r.compareTo(BigInteger.ZERO) <= 0) {
      return false;
    }
    // With the r check above, both values must be in [1, order - 1]. Failing values return false
    // before the hash is taken, and s > 0 keeps modInverse from dividing by zero.
    if (s.compareTo(BigInteger.ZERO) <= 0) {
      return false;
    }
    if (r.compareTo(order) >= 0) {
      return false;
    }
    if (s.compareTo(order) >= 0) {
      return false;
    }

    final byte[] hash = digest.digest();

    // adjust the digest size to the size of the curve.
    byte[] adj_digest = hash;
    // Has to match the truncation in sign exactly, or e differs and valid signatures are rejected.
    if (adj_digest.length << 3 > fieldSize) {
      final int numBytes = fieldSize >> 3;
      adj_digest = new byte[numBytes];
      System.arraycopy(hash, 0, adj_digest, 0, numBytes);
    }

    // (2) e = H(m)
    final BigInteger e = new BigInteger(1, adj_digest);

    // (3) u1 = e(s^-1) % n (x^-1 = modInverse(x, n))
    final BigInteger u1 = e.multiply(modInverse(s, order)).mod(order);

    // (4) u2 = r(s^-1) % n
    final BigInteger u2 = r.multiply(modInverse(s, order)).mod(order);

    // (5) X = u1G + u2Q (compute point on the curve)
    final ECPoint x = ECUtils.addPoints(ECUtils.scalarMultiply(u1, generator, curve),
        ECUtils.scalarMultiply(u2, publicPoint, curve), curve);

    // (7) if r' == r signature is valid.
    final BigInteger v = x.getAffineX().mod(order);
    return (v.compareTo(r) == 0);
  }

  /**
   * Returns the inverse of x modulo n, computed with the extended
   * Euclidean algorithm.
   */
  private BigInteger modInverse(BigInteger x, BigInteger n) {

    // Maintains remainders r1, r2 and coefficients t1, t2 with t·x ≡ r (mod n). For x = 3, n = 7,
    // the first pass gives quot 2, r2 1 and t2 -2. The second gives r2 0 and t1 -2, returning -2
    // mod 7 = 5, since 3·5 = 15 ≡ 1.
    BigInteger r1 = n;
    BigInteger r2 = x;

    BigInteger t1 = BigInteger.ZERO;
    BigInteger t2 = BigInteger.ONE;
    BigInteger quot, save;
    while (true) {
      quot = r1.divide(r2);
      save = r2;
      r2 = r1.subtract(quot.multiply(r2));
      r1 = save;
      save = t2;
      t2 = t1.subtract(quot.multiply(t2));
      t1 = save;

      // Ends at a zero remainder; t1 is then the coefficient of the last nonzero remainder, which
      // is 1 when x and n are coprime.
      if (!(r2.compareTo(BigInteger.ZERO) > 0))
        break;
    }
    return t1.mod(n);
  }
}
