/*
 * Generates DSA key pairs from three pieces of mutable state: keySize, the domain parameters in
 * paramSpec and the random source, which the initialize overloads set. generateKeyPair fills in
 * whatever is still missing. It loads parameters through loadDefaultParameters, which uses fixed
 * tables for 512, 768, 1024 and 2048 bits and generates a new set for any other size. If no random
 * source is set, it creates one. It then derives the private value x by hashing two random seeds
 * and reducing the digest mod q, and computes the public value y = g^x mod p. The constructor
 * starts at 2048 bits with no parameters and no random source.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 *  This class generates DSA public/private key pairs.
 */
public class DSAKeyPairGenerator extends KeyPairGenerator implements java.security.interfaces.DSAKeyPairGenerator 
{
  /**
   * This holds the bit length of p, which selects the default parameter table and the seed size.
   */
  private int keySize;
  /**
   * A null value means no parameters have been chosen yet, and generateKeyPair then loads them
   * lazily.
   */
  private DSAParameterSpec paramSpec;
  private SecureRandom random;

  private static final BigInteger TWO = BigInteger.valueOf(2);

  public DSAKeyPairGenerator() {
    // The algorithm name passed to KeyPairGenerator is the one held in stringTable[3].
    super(stringTable[3]);
    keySize = 2048;

    // Construction goes through the validating overload. The value 2048 passes its checks, and
    // both paramSpec and random are left null.
    initialize(keySize,null);
  }

  @Override
  public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
  {
    this.paramSpec = (DSAParameterSpec) params;
    // keySize follows the bit length of p, so a 1024-bit p sets keySize to 1024. A null spec
    // clears paramSpec but leaves keySize unchanged.
    if (paramSpec != null) keySize = paramSpec.getP().bitLength(); // as initialize(DSAParams, ...) does
    this.random = random;
  }

  @Override
  public void initialize(int keysize, SecureRandom random) {
    // The accepted sizes run from 512 to 2048 in steps of 64. So 1024 passes, 1000 fails because
    // 1000 % 64 = 40, and 4096 fails the upper bound.
    if((keysize < 512) || (keysize > 2048) || (keysize % 64 != 0)) {
        throw new InvalidParameterException(stringTable[5]);
    }
    else {
        keySize = keysize;
    }

    this.random = random;
    // Clearing paramSpec makes generateKeyPair load parameters for the new size instead of keeping
    // ones sized for an earlier setting.
    this.paramSpec = null; // Needs to be reset!
  }

  @Override
  public void initialize(int keysize, boolean forceNew, SecureRandom random) {
    if((keysize < 512) || (keysize > 2048) || (keysize % 64 != 0)) {
        throw new InvalidParameterException(stringTable[5]);
    }

    keySize = keysize;
    // With forceNew, the parameters stay null and are chosen later by loadDefaultParameters inside
    // generateKeyPair. Without it they are loaded now, under the keySize just set.
    if (forceNew) {
        paramSpec = null;
    }
    else {
        loadDefaultParameters();
        if (paramSpec == null) {
            throw new InvalidParameterException(stringTable[7]);
        }
    }

    this.random = random;
  }

  @Override
  public void initialize(DSAParams params, SecureRandom random) {
    if (params != null) {
        // The new spec copies p, q and g out of the DSAParams.
        DSAParameterSpec spec = new DSAParameterSpec(params.getP(), params.getQ(), params.getG());
        // The size comes from p alone and must pass the same range and step checks as an explicit
        // key size.
        int keysize = params.getP().bitLength();
        if ((keysize < 512) || (keysize > 2048) || (keysize % 64 != 0)) {
            throw new InvalidParameterException(stringTable[5]);
        }
        else {
            keySize = keysize;
            paramSpec = spec;
        }
    }
    else {
        // Null parameters are rejected, and the object's state is left as it was.
        throw new InvalidParameterException(stringTable[6]);
    }

    this.random = random;
  }

  private BigInteger generatePrivateValue() {
    // 2048-bit keys use a 256-bit seed with the digest named in stringTable[2], and smaller keys
    // use a 160-bit seed with the one in stringTable[1]. That means 32 or 20 bytes per seed.
    int seedBits = (keySize == 2048 ? 256 : 160);
    String seed_digest = (keySize == 2048 ? stringTable[2] : stringTable[1]);
    int num_bytes = seedBits/8;

    // Two random seeds are summed to form the value that is hashed
    byte[] seed = new byte[num_bytes];
    random.nextBytes(seed);

    // Signum 1 makes the bytes count as an unsigned magnitude.
    BigInteger seedSum = new BigInteger(1, seed);

    byte[] seed2 = new byte[num_bytes];
    random.nextBytes(seed2);

    seedSum = seedSum.add(new BigInteger(1, seed2));
    // Two n-bit values can add up to n+1 bits, and mod 2^seedBits keeps only the low seedBits
    // bits. toByteArray gives the minimal two's-complement form, which may carry an extra leading
    // zero byte or drop leading zeros, so the number of bytes hashed can vary.
    byte[] seedBytes = seedSum.mod(TWO.pow(seedBits)).toByteArray();

    // Hash the seed value; the digest reduced mod q is the private value
    byte[] hash = null;

    MessageDigest messageDigest;
    try {
        // The digest is taken from the provider named in stringTable[0], and lookup failures
        // become unchecked RuntimeExceptions.
        messageDigest = MessageDigest.getInstance(seed_digest, stringTable[0]);
    } catch (NoSuchAlgorithmException e1) {
        throw new RuntimeException(e1.getMessage());
    } catch (NoSuchProviderException e1) {
        throw new RuntimeException(e1.getMessage());
    }

    messageDigest.update(seedBytes, 0, seedBytes.length);

    hash = messageDigest.digest();

    // The digest is read as non-negative and reduced mod q, so x lies in [0, q-1]. This needs both
    // paramSpec and random to be non-null, which generateKeyPair arranges first.
    return new BigInteger(1, hash).mod(paramSpec.getQ());
  }

  private BigInteger computePublicValue(BigInteger x) {
    BigInteger g = paramSpec.getG();

    // Compute y = g^x mod p
    return g.modPow(x,paramSpec.getP());
  }

  @Override
  public java.security.KeyPair generateKeyPair() {
    // If parameters have not been initialized, load or generate them
    if (paramSpec == null) {
        // Parameters are resolved from the current keySize only when nothing has set them yet.
        loadDefaultParameters();
    }

    if (random == null) {
        try {
            // A named algorithm from the table is tried first, and the default SecureRandom is
            // used if that algorithm is unavailable.
            random = SecureRandom.getInstance(stringTable[4]);
        } catch (NoSuchAlgorithmException e) {
            random = new SecureRandom();
        }
    }


    // Generate the private (x) and public (y) values
    BigInteger x = generatePrivateValue();
    DSAPrivateKey privateKey = null;
    try {
      privateKey = new DSAPrivateKey(x,
                       paramSpec.getP(), paramSpec.getQ(), paramSpec.getG());
    }
    catch (Exception e) { }

    // y is computed from the same x given to the private key, so the two halves of the pair match.
    BigInteger y = computePublicValue(x);
    DSAPublicKey publicKey = null;
    try {
      publicKey = new DSAPublicKey(y,
                                   paramSpec.getP(),
                                   paramSpec.getQ(),
                                   paramSpec.getG());
    }
    catch (Exception e) { }
    // KeyPair takes the public key first and the private key second.
    return new KeyPair(publicKey, privateKey);
  }

  private void loadDefaultParameters() {
    // Only the four exact sizes hit a fixed table. Any other valid size, such as 576 or 1536,
    // falls to the default branch.
    switch (keySize) {
        case 512:
            paramSpec = new DSAParameterSpec(
                DSAParameterGenerator.p512,
                DSAParameterGenerator.q512,
                DSAParameterGenerator.g512);
            break;
        case 768:
            paramSpec = new DSAParameterSpec(
                DSAParameterGenerator.p768,
                DSAParameterGenerator.q768,
                DSAParameterGenerator.g768);
            break;
        case 1024:
            paramSpec = new DSAParameterSpec(
                DSAParameterGenerator.p1024,
                DSAParameterGenerator.q1024,
                DSAParameterGenerator.g1024);
            break;
        case 2048:
            paramSpec = new DSAParameterSpec(
                DSAParameterGenerator.p2048,
                DSAParameterGenerator.q2048,
                DSAParameterGenerator.g2048);
            break;
        default:
            AlgorithmParameterGenerator paramGen;
            try {
                // The generator is requested by the name and provider held in the table, and
                // failures become RuntimeExceptions.
                paramGen = AlgorithmParameterGenerator.getInstance(stringTable[3], stringTable[0]);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e.getMessage());
            } catch (NoSuchProviderException e) {
                throw new RuntimeException(e.getMessage());
            }

            // The generator is initialized with the current keySize and the random field as it
            // stands at the time of the call.
            paramGen.init(keySize,random);
            AlgorithmParameters genParams = paramGen.generateParameters();
            try {
                // The generated parameters are read back as a DSAParameterSpec holding p, q and g.
                paramSpec = genParams.getParameterSpec(DSAParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new Error(); // should never happen
            }
            break;
    }
  }

  /** Message strings, stored XOR-encoded and decoded once at class load */
  private static final String[] stringTable;

  static {
    // There is one entry for each index the methods use, 0 through 7.
    String[] encoded = { "", "", "", "", "", "", "", "" };
    String[] S = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        int key;
        // As in the key factory, each character is XORed with a key chosen by its position mod 5.
        switch (j % 5) {
          case 0:
            key = 19;
            break;
          case 1:
            key = 83;
            break;
          case 2:
            key = 62;
            break;
          case 3:
            key = 12;
            break;
          default:
            key = 54;
            break;
        }
        chars[j] = (char) (chars[j] ^ key);
      }
      S[i] = new String(chars).intern();
    }
    stringTable = S;
  }

}
