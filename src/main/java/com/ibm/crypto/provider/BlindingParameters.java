/*
 * The immutable pair that BlindingEntry.getParameters returns, both factors derived from the same
 * random r.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * A pair of RSA blinding factors: the input is multiplied by blindFactor before the private
 * exponentiation and the result by unblindFactor after it.
 */
final class BlindingParameters {

    final BigInteger blindFactor;

    final BigInteger unblindFactor;

    BlindingParameters(BigInteger blindFactor, BigInteger unblindFactor) {
        this.blindFactor = blindFactor;
        this.unblindFactor = unblindFactor;
    }
}
