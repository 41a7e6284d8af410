package com.ibm.crypto.provider;

import javax.crypto.SecretKey;

/**
 * KeyGenerator for the TLS 1.0 and 1.1 PRF (the xor of the MD5 and SHA-1 expansions).
 */
public final class TlsPrfKeyGenerator$V10 extends TlsPrfKeyGenerator {

    @Override
    protected SecretKey engineGenerateKey() {
        return deriveKey(false);
    }
}
