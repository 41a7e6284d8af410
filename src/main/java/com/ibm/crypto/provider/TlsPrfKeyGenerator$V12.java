package com.ibm.crypto.provider;

import javax.crypto.SecretKey;

/**
 * KeyGenerator for the TLS 1.2 PRF (an HMAC expansion over the digest that the parameters name).
 */
public final class TlsPrfKeyGenerator$V12 extends TlsPrfKeyGenerator {

    @Override
    protected SecretKey engineGenerateKey() {
        return deriveKey(true);
    }
}
