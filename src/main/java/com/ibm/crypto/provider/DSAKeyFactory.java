/*
 * Converts DSA keys to and from key specifications as a KeyFactorySpi. Private keys are built from
 * a DSAPrivateKeySpec (x, p, q, g) or a PKCS8EncodedKeySpec, and public keys from a
 * DSAPublicKeySpec (y, p, q, g) or an X509EncodedKeySpec. engineGetKeySpec goes the other way and
 * picks the output form from the class the caller asks for. engineTranslateKey chains the two
 * directions to rebuild a DSA key from another implementation as this package's DSAPublicKey or
 * DSAPrivateKey. Every error message comes from stringTable, which the static initializer fills
 * once when the class loads.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 *  This class supports converting between keys and key specs.
 */
public class DSAKeyFactory extends KeyFactorySpi
{
  // Tries to convert the specified key spec into a DSA private key.
  @Override
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
  {
    BigInteger p, q, g, x;
    try {
    if (keySpec instanceof DSAPrivateKeySpec) {
        DSAPrivateKeySpec dsaKeySpec = (DSAPrivateKeySpec)keySpec;

        p = dsaKeySpec.getP();
        q = dsaKeySpec.getQ();
        g = dsaKeySpec.getG();
        x = dsaKeySpec.getX();

        DSAPrivateKey key = null;
        try {
           // The constructor takes its arguments in the order x, p, q, g, which differs from the
           // order of the spec getters above.
           key = new DSAPrivateKey(x, p, q, g);
        }
        catch (Exception e) { }

        return key;
    }

    else if (keySpec instanceof PKCS8EncodedKeySpec) {
        PKCS8EncodedKeySpec encodedKeySpec = (PKCS8EncodedKeySpec)keySpec;
        // The DSAPrivateKey byte-array constructor parses the encoding, and an InvalidKeyException
        // it throws is rewrapped by the outer catch.
        return new DSAPrivateKey( encodedKeySpec.getEncoded() );
    }

    else {
        // Only the two spec types above are accepted, and any other KeySpec is rejected here.
        throw new InvalidKeySpecException(stringTable[9]);
    }

    } catch (InvalidKeyException e) {
        // Callers see only InvalidKeySpecException, with the cause's string form appended to the
        // message prefix.
        throw new InvalidKeySpecException(stringTable[10]+e);
    }

  }

  // Tries to convert the specified key spec into a DSA public key.
  @Override
  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
  {
    BigInteger p, q, g, y;
    try {
    if (keySpec instanceof DSAPublicKeySpec) {
        DSAPublicKeySpec dsaKeySpec = (DSAPublicKeySpec)keySpec;

        p = dsaKeySpec.getP();
        q = dsaKeySpec.getQ();
        g = dsaKeySpec.getG();
        y = dsaKeySpec.getY();

        DSAPublicKey key = null;
        try {
           // The arguments are passed as y, p, q, g, so y comes first rather than last as in the
           // spec.
           key = new DSAPublicKey(y, p, q, g);
        }
        catch (Exception e) { }

        return key;
    }

    else if (keySpec instanceof X509EncodedKeySpec) {
        X509EncodedKeySpec encodedKeySpec = (X509EncodedKeySpec)keySpec;
        // The DSAPublicKey byte-array constructor parses the X.509 bytes, and an
        // InvalidKeyException it throws is rewrapped below.
        return new DSAPublicKey( encodedKeySpec.getEncoded() );
    }

    else {
        throw new InvalidKeySpecException(stringTable[9]);
    }

    } catch (InvalidKeyException e) {
        // This converts an InvalidKeyException from either branch into InvalidKeySpecException.
        throw new InvalidKeySpecException(stringTable[10]+e);
    }

  }

  // Returns a specification (key material) of the given key object.
  @Override
  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException
  {

    // The try is there for the Class.forName lookups, and a ClassNotFoundException becomes an
    // InvalidKeySpecException at the end.
    try {
    if (key instanceof java.security.interfaces.DSAPublicKey) {
        // Determine valid KeySpecs for the key type
        Class pubKeySpec = Class.forName(stringTable[1]);
        Class encodedKeySpec = Class.forName(stringTable[6]);

        // isAssignableFrom is true when the requested class equals the class named in
        // stringTable[1] or is a subclass of it. The class is looked up by name on every call.
        if ( pubKeySpec.isAssignableFrom(keySpec)) {
            java.security.interfaces.DSAPublicKey dsaKey = (java.security.interfaces.DSAPublicKey)key;
              DSAParams params = dsaKey.getParams();
            // Only interface getters are used, so a public key from any DSA implementation can be
            // read out, not just this package's class.
            return new DSAPublicKeySpec( dsaKey.getY(),
                                        params.getP(), params.getQ(), params.getG());
        }

        else if (encodedKeySpec.isAssignableFrom(keySpec)) {
            // The encoded form is whatever key.getEncoded() returns for this key.
            return new X509EncodedKeySpec(key.getEncoded());
        }

        else {
            throw new InvalidKeySpecException(stringTable[0]);
        }
    }

    else if (key instanceof java.security.interfaces.DSAPrivateKey) {
        // Determine valid KeySpecs for the key type
        Class priKeySpec = Class.forName(stringTable[4]);
        Class encodedKeySpec = Class.forName(stringTable[5]);

        // This follows the same matching rule as the public branch, checking first against the
        // class named in stringTable[4] and then against the one in stringTable[5].
        if (priKeySpec.isAssignableFrom(keySpec)) {
            java.security.interfaces.DSAPrivateKey dsaKey = (java.security.interfaces.DSAPrivateKey)key;
              DSAParams params = dsaKey.getParams();
            return new DSAPrivateKeySpec( dsaKey.getX(),
                                            params.getP(), params.getQ(), params.getG());
        }

        else if (encodedKeySpec.isAssignableFrom(keySpec)) {
            return new PKCS8EncodedKeySpec(key.getEncoded());
        }

        else {
            throw new InvalidKeySpecException(stringTable[0]);
        }
    }

    else {
        // A key that implements neither DSA key interface is rejected.
        throw new InvalidKeySpecException(stringTable[2]);
    }
    } catch (ClassNotFoundException e) {
        throw new InvalidKeySpecException(stringTable[3]+e.getMessage());
    }

  }

  // Translates a key object of some arbitrary algorithm
  // into a corresponding key object in this factory.
  @Override
  protected Key engineTranslateKey(Key key) throws InvalidKeyException
  {
    try {
    if (key instanceof java.security.interfaces.DSAPublicKey) {
        // A key that is already this package's class is returned as the same object, without
        // copying.
        if (key instanceof DSAPublicKey) {
            return key;
        }

        // A key from another implementation is read out as a spec and then rebuilt through
        // engineGeneratePublic as this package's DSAPublicKey.
        return engineGeneratePublic((DSAPublicKeySpec)engineGetKeySpec(key,DSAPublicKeySpec.class));
    }

    else if (key instanceof java.security.interfaces.DSAPrivateKey) {
        if (key instanceof DSAPrivateKey) {
            return key;
        }

        // The private branch makes the same round trip through engineGetKeySpec and
        // engineGeneratePrivate.
        return engineGeneratePrivate((DSAPrivateKeySpec)engineGetKeySpec(key,DSAPrivateKeySpec.class));
    }

    else {
        throw new InvalidKeyException(stringTable[8]);
    }
    } catch (InvalidKeySpecException e) {
        // A spec failure from either step becomes an InvalidKeyException, with the cause's message
        // appended.
        throw new InvalidKeyException(stringTable[7]+e.getMessage());
    }

  }

  /** Message strings, stored XOR-encoded and decoded once at class load */
  private static final String[] stringTable;

  static {
    // There is one entry for each index the methods use, 0 through 10, which makes eleven.
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
    String[] S = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        int key;
        // The key for each character cycles through five values according to its position mod 5.
        // Because XOR is its own inverse, running the same loop a second time gives back the
        // input.
        switch (j % 5) {
          case 0:
            key = 70;
            break;
          case 1:
            key = 62;
            break;
          case 2:
            key = 60;
            break;
          case 3:
            key = 35;
            break;
          default:
            key = 80;
            break;
        }
        chars[j] = (char) (chars[j] ^ key);
      }
      // Interning makes equal strings share the one pooled instance.
      S[i] = new String(chars).intern();
    }
    // The final field is assigned only once, after every entry has been decoded.
    stringTable = S;
  }
}
