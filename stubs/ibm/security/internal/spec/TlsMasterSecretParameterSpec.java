// Stand-in for ibm.security.internal.spec.TlsMasterSecretParameterSpec (an outside package no
// registry serves): the TLS master secret key generator's parameters: the premaster secret,
// protocol version, both hello randoms, the cipher suite name, and for TLS 1.2 the digest of the
// PRF with its output and block sizes.
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

public class TlsMasterSecretParameterSpec implements AlgorithmParameterSpec {

    private final SecretKey premasterSecret;
    private final int majorVersion;
    private final int minorVersion;
    private final byte[] clientRandom;
    private final byte[] serverRandom;
    private final String cipherName;
    private final String prfHashAlg;
    private final int prfHashLength;
    private final int prfBlockSize;

    /** {@code prfHashAlg} is only read for TLS 1.2. */
    public TlsMasterSecretParameterSpec(SecretKey premasterSecret, int majorVersion, int minorVersion,
            byte[] clientRandom, byte[] serverRandom, String cipherName,
            String prfHashAlg, int prfHashLength, int prfBlockSize) {
        this.premasterSecret = premasterSecret;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.clientRandom = clientRandom.clone();
        this.serverRandom = serverRandom.clone();
        this.cipherName = cipherName;
        this.prfHashAlg = prfHashAlg;
        this.prfHashLength = prfHashLength;
        this.prfBlockSize = prfBlockSize;
    }

    public SecretKey getPremasterSecret() {
        return premasterSecret;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public byte[] getClientRandom() {
        return clientRandom.clone();
    }

    public byte[] getServerRandom() {
        return serverRandom.clone();
    }

    public String getCipherName() {
        return cipherName;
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
