/*
 * Exposes Cipher's protected constructor, so that a Cipher can be built directly around a given
 * CipherSpi and provider without a lookup by name.
 */
package com.ibm.crypto.provider;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

/**
 * A Cipher over a given cipher engine, so that the key protector can seal and unseal keys
 * with its own password-based engine.
 */
final class CipherForKeyProtector extends Cipher {

    CipherForKeyProtector(CipherSpi cipherSpi, Provider provider, String transformation) {
        super(cipherSpi, provider, transformation);
    }
}
