/*
 * Picks at construction a random r in 1..n-1 that is coprime to n and derives both factors from
 * it. getParameters is synchronized, so one caller's squaring and reading of the pair cannot
 * interleave with another's, and each caller gets a pair that still cancels.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.util.Objects;

/**
 * The blinding factors cached for one RSA modulus. With the public exponent e known, the input
 * is blinded by r^e and the result unblinded by r^-1; without it (e null), the input is blinded
 * by r and the result unblinded by r^-d. The factors are squared at each use, so that no two
 * operations share them.
 */
final class BlindingEntry {

    private final BigInteger e;

    private final BigInteger d;

    private BigInteger blindFactor;

    private BigInteger unblindFactor;

    BlindingEntry(BigInteger e, BigInteger d, BigInteger n) {
        this.e = e;
        this.d = d;
        BigInteger r;
        do {
            // n.bitLength() random bits reduced mod n; the loop retries on zero or on a shared
            // factor with n, because modInverse needs r to be invertible mod n.
            r = new BigInteger(n.bitLength(), JCAUtil.getSecureRandom()).mod(n);
        } while (r.signum() == 0 || !r.gcd(n).equals(BigInteger.ONE));
        if (e != null) {
            blindFactor = r.modPow(e, n);
            unblindFactor = r.modInverse(n);
        } else {
            blindFactor = r;
            unblindFactor = r.modPow(d, n).modInverse(n);
        }
    }

    /** Returns fresh factors for this key, or null when the entry was made for another key. */
    synchronized BlindingParameters getParameters(BigInteger e, BigInteger d, BigInteger n) {
        // e is compared with Objects.equals because an entry may be made with a null e.
        if (!Objects.equals(this.e, e) || !this.d.equals(d)) {
            return null;
        }
        // Squaring both keeps them matched: if blind times unblind cancels for the key, their
        // squares cancel too.
        blindFactor = blindFactor.modPow(BigInteger.TWO, n);
        unblindFactor = unblindFactor.modPow(BigInteger.TWO, n);
        return new BlindingParameters(blindFactor, unblindFactor);
    }
}
