// Stand-in for ibm.security.internal.spec.TlsPrfParameterSpec (an outside package no registry
// serves): the TLS PRF key generators' parameters: secret, label, seed and output length, and for
// TLS 1.2 the digest of the PRF with its output and block sizes.
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

public class TlsPrfParameterSpec implements AlgorithmParameterSpec {

    private final SecretKey secret;
    private final String label;
    private final byte[] seed;
    private final int outputLength;
    private final String prfHashAlg;
    private final int prfHashLength;
    private final int prfBlockSize;

    /** {@code secret} may be null (an empty secret); {@code prfHashAlg} is only read for TLS 1.2. */
    public TlsPrfParameterSpec(SecretKey secret, String label, byte[] seed, int outputLength,
            String prfHashAlg, int prfHashLength, int prfBlockSize) {
        this.secret = secret;
        this.label = label;
        this.seed = seed.clone();
        this.outputLength = outputLength;
        this.prfHashAlg = prfHashAlg;
        this.prfHashLength = prfHashLength;
        this.prfBlockSize = prfBlockSize;
    }

    public SecretKey getSecret() {
        return secret;
    }

    public String getLabel() {
        return label;
    }

    public byte[] getSeed() {
        return seed.clone();
    }

    public int getOutputLength() {
        return outputLength;
    }

    public String getPRFHashAlg() {
        return prfHashAlg;
    }

    public int getPRFHashLength() {
        return prfHashLength;
    }

    public int getPRFBlockSize() {
        return prfBlockSize;
    }
}
