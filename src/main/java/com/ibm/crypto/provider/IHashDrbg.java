package com.ibm.crypto.provider;

import java.nio.ByteBuffer;

/**
 * The operations of a hash-based deterministic random bit generator (NIST SP 800-90A Hash_DRBG)
 * beyond those of a SecureRandomSpi.
 */
public interface IHashDrbg {

    /**
     * Chooses the digest, the asked security strength, the entropy source and whether prediction
     * resistance may be asked for; returns the security strength in effect.
     */
    int init(String digestAlgName, int strength, ByteBuffer entropy, boolean resistant);

    /** Sets up the internal state from entropy, the personalisation string and a nonce (each may be null). */
    void instantiate(byte[] personalisationString, byte[] nonce);

    /** Returns {@code bytes} bytes, reseeding first when prediction resistance is asked for. */
    byte[] generate(int bytes, boolean predictionResistance, byte[] additionalInput);

    /** Mixes new entropy and the additional input (may be null) into the internal state. */
    void reseed(byte[] additionalInput);
}
