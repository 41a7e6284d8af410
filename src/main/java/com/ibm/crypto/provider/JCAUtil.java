/*
 * Holds one SecureRandom for the whole package, made when the class loads and shared by every
 * caller that supplies none.
 */
package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * Shared helpers for the JCA services.
 */
final class JCAUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private JCAUtil() {
    }

    /** Returns the random source used when the caller gives none. */
    static SecureRandom getSecureRandom() {
        return RANDOM;
    }
}
