package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/* This class generates a TLS RSA premaster secret in the
 * format defined by the SSL/TLS specifications for
 * use in the RSA ClientKeyExchange message.
 */
public final class TlsRsaPremasterSecretGenerator extends KeyGeneratorSpi {
    private java.security.SecureRandom random;
    private TlsRsaPremasterSecretParameterSpec paramSpec;

    private static final String errorMessage;

    public TlsRsaPremasterSecretGenerator()
    {
        super();
        if (!IBMJCE.isClassVerified(getClass()))
            throw new SecurityException(strings[2]);
    }

    protected void engineInit(java.security.SecureRandom random)
    {
        throw new InvalidParameterException(errorMessage);
    }

    protected void engineInit(AlgorithmParameterSpec params,
                              java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException
    {
        if (!(params instanceof TlsRsaPremasterSecretParameterSpec)) {
            throw new InvalidAlgorithmParameterException(errorMessage);
        }
        paramSpec = (TlsRsaPremasterSecretParameterSpec)params;
        this.random = random;
    }

    protected void engineInit(int keysize, java.security.SecureRandom random)
    {
        throw new InvalidParameterException(errorMessage);
    }

    protected SecretKey engineGenerateKey()
    {
        if (paramSpec == null) {
            throw new IllegalStateException(strings[0]);
        }
        byte[] premasterSecret = paramSpec.getEncodedSecret();
        if (premasterSecret == null) {
            //no encoded secret, must generate it
            if (random == null) {
                random = new java.security.SecureRandom();
            }
            premasterSecret = new byte[48];
            random.nextBytes(premasterSecret);
            //put the major and minor versions in the first two bytes
            premasterSecret[0] = (byte)paramSpec.getMajorVersion();
            premasterSecret[1] = (byte)paramSpec.getMinorVersion();
        }
         return new SecretKeySpec(premasterSecret, strings[1]);
    }

    private static final String[] strings;
    static {
        // local variable to hold all the strings
        String[] t_strings = new String[3];

        // decoded value that becomes the shared error message
        String message = null;

        // position of the next string, -1 for the error message
        int i = -1;

        // local string used while decoding
        String sA = "";

        int[] masks = {94, 83, 8, 27, 116};
        while (true) {
            char[] chars = sA.toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] ^= masks[pos % 5];
            }
            String value = new String(chars).intern();
            // the first value is the error message, the rest fill the table in order
            if (i < 0) {
                message = value;
            } else {
                t_strings[i] = value;
            }
            if (i == t_strings.length - 1) {
                break;
            }
            i++;
            sA = "";
        }
        strings = t_strings;
        errorMessage = message;
    }
}
