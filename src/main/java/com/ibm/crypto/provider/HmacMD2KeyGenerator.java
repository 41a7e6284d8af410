package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// KeyGenerator implementation for HMAC
public final class HmacMD2KeyGenerator extends KeyGeneratorSpi {
    private java.security.SecureRandom random = null;
    private int keyLength = 16;
    private static final String[] stringTable;

    public HmacMD2KeyGenerator() {
        if (!IBMJCE.isClassVerified(getClass())) {
            throw new SecurityException(stringTable[3]);
        }
    }

    /**
     * Initializes this key generator with a source of randomness.
     *
     * @param random the source of randomness for this generator.
     */
    @Override
    protected void engineInit(java.security.SecureRandom random) {
        this.random = random;
    }

    /**
     * Initialization with algorithm-specific parameters is not supported;
     * this method always throws.
     *
     * @param params the key generation parameters.
     * @param random the source of randomness for this generator.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec params,
                              java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(stringTable[2]);
    }

    /**
     * Initializes this key generator for a certain keysize, using a source of randomness.
     *
     * @param keysize size of key in bits.
     * @param random   source of randomness for this generator.
     */
    @Override
    protected void engineInit(int keysize, java.security.SecureRandom random) {
        keyLength = (keysize + 7) / 8;
        engineInit(random);
    }

    /**
     * Generates a secret key object.
     *
     * @return the new key.
     */
    @Override
    protected SecretKey engineGenerateKey() {
        String algorithm = stringTable[1];

        if (random == null) {
            try {
                random = java.security.SecureRandom.getInstance(stringTable[0]);
            } catch (NoSuchAlgorithmException e) {
                random = new java.security.SecureRandom();
            }
        }

        byte[] keyData = new byte[keyLength];
        random.nextBytes(keyData);

        return new SecretKeySpec(keyData, algorithm);
    }

    // Builds the XOR-decoded string table.
    static {
        String[] strings = new String[4];
        String[] stringsDec = strings;
        int stringsCnt = 0;
        String stringsTmp = "";
        int stringsKey = -1;
        decode:
        while (true) {
            int stringsOrdApp = stringsKey;
            char[] toDecrypt = stringsTmp.toCharArray();
            for (int i = 0, n = toDecrypt.length; i < n; i++) {
                toDecrypt[i] = (char) (toDecrypt[i] ^ ">5+X\u0006".charAt(i % 5));
            }
            String decStr = (new String(toDecrypt)).intern();
            switch (stringsOrdApp) {
                case 0:
                    stringsDec[stringsCnt] = decStr;
                    stringsKey = 1;
                    stringsDec = strings;
                    stringsCnt = 2;
                    stringsTmp = "";
                    break;
                case 1:
                    stringsDec[stringsCnt] = decStr;
                    stringsKey = 2;
                    stringsDec = strings;
                    stringsCnt = 3;
                    stringsTmp = "";
                    break;
                case 2:
                    stringsDec[stringsCnt] = decStr;
                    stringTable = strings;
                    break decode;
                default:
                    stringsDec[stringsCnt] = decStr;
                    stringsKey = 0;
                    stringsDec = strings;
                    stringsCnt = 1;
                    stringsTmp = "";
            }
        }
    }
}
