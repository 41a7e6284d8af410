/*
 * Produces random keys of 160 bits. engineInit either stores a random source or rejects the
 * request: parameter specs and any size other than 160 are refused. engineGenerateKey fills 20
 * bytes from that source and wraps them in a SealSecretKey, first creating a source if none was
 * supplied.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class SealKeyGenerator
    extends KeyGeneratorSpi {

    // The current state.
    private int keySizeBits = 160;
    /**
     * Null until an init supplies one; engineGenerateKey then creates one and keeps it for later
     * calls.
     */
    private java.security.SecureRandom random = null;

    // message strings, decoded at class load
    private static final String[] strings;

    static {
        // Each character is XORed with a mask that repeats every five positions.
        String[] encoded = { "", "", "", "" };
        String[] table = new String[4];
        for(int n=0; n<table.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for(int pos=0; pos<chars.length; pos++) {
                int mask;
                switch(pos % 5) {
                    case 0: mask = 50; break;
                    case 1: mask = 37; break;
                    case 2: mask = 84; break;
                    case 3: mask = 89; break;
                    default: mask = 124; break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            table[n] = new String(chars).intern();
        }
        strings = table;
    }

    // The default constructor.
    public SealKeyGenerator() {
        // perform runtime integrity check
        if(IBMJCE.isClassVerified(getClass()) == false)
              throw new SecurityException(strings[0]);
    }

    protected void engineInit(java.security.SecureRandom random) {
        // A null source is allowed; one is created when the first key is generated.
        this.random = random;
    }

    /**
     * Always throws, whatever params holds.
     */
    protected void engineInit(AlgorithmParameterSpec params, java.security.SecureRandom random)
        throws InvalidAlgorithmParameterException {
        // parameters are not supported
        throw new InvalidAlgorithmParameterException(strings[3]);
    }

    protected void engineInit(int keySize, java.security.SecureRandom random) {
        // Since only 160 passes, keySizeBits can never leave its default.
        if(keySize != 160)
            throw new InvalidParameterException(strings[1]);

        keySizeBits = keySize;
        engineInit(random);
    }

    protected SecretKey engineGenerateKey() {
        // fall back to a default generator
        if(random == null)
            try {
                // Tries the algorithm named in the table and falls back to the default
                // SecureRandom if the name is not available.
                random = java.security.SecureRandom.getInstance(strings[2]);
            } catch (NoSuchAlgorithmException e) {
                random = new java.security.SecureRandom();
            }

        // 160 / 8 gives 20 bytes.
        byte[] key = new byte[keySizeBits / 8];
        random.nextBytes(key);

        SealSecretKey result=null;
        try {
            // If the constructor rejects the bytes, the exception is swallowed and null is
            // returned.
            result = new SealSecretKey(key);
        } catch (InvalidKeyException e) { }

        return result;
    }
}
