/*
 * Implements affine point addition and left-to-right double-and-add scalar multiplication over a
 * prime field. Both methods are stateless and take the curve on each call. The field must be an
 * ECFieldFp, since addPoints casts to it.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Point arithmetic on an elliptic curve y^2 = x^3 + ax + b over a prime field, in affine
 * coordinates; ECPoint.POINT_INFINITY is the neutral element.
 */
final class ECUtils {

    private static final BigInteger THREE = BigInteger.valueOf(3);

    private ECUtils() {
    }

    /** Returns k * point (k not negative). */
    static ECPoint scalarMultiply(BigInteger k, ECPoint point, EllipticCurve curve) {
        // For k = 5 (binary 101): bit 2 gives P, bit 1 doubles to 2P, and bit 0 doubles to 4P and
        // adds P for 5P. For k = 0 the loop never runs and infinity is returned.
        ECPoint result = ECPoint.POINT_INFINITY;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = addPoints(result, result, curve);
            if (k.testBit(i)) {
                result = addPoints(result, point, curve);
            }
        }
        return result;
    }

    /** Returns p + q (p + p doubles). */
    static ECPoint addPoints(ECPoint p, ECPoint q, EllipticCurve curve) {
        // Infinity has no affine coordinates, so it is handled before any coordinate is read.
        if (p.equals(ECPoint.POINT_INFINITY)) {
            return q;
        }
        if (q.equals(ECPoint.POINT_INFINITY)) {
            return p;
        }
        BigInteger m = ((ECFieldFp) curve.getField()).getP();
        BigInteger x1 = p.getAffineX(), y1 = p.getAffineY();
        BigInteger x2 = q.getAffineX(), y2 = q.getAffineY();
        BigInteger lambda;
        if (x1.equals(x2)) {
            // Equal x with a different y means q = -p. A zero y would give a vertical tangent, and
            // returning here also avoids inverting zero.
            if (!y1.equals(y2) || y1.signum() == 0) {
                return ECPoint.POINT_INFINITY; // q = -p
            }
            // tangent: (3x^2 + a) / 2y
            lambda = x1.multiply(x1).multiply(THREE).add(curve.getA())
                    .multiply(y1.multiply(BigInteger.TWO).modInverse(m)).mod(m);
        } else {
            // The x values differ, so their difference is nonzero modulo the prime m and has an
            // inverse.
            lambda = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(m)).mod(m);
        }
        // mod keeps both coordinates in the range 0 to m - 1.
        BigInteger x3 = lambda.multiply(lambda).subtract(x1).subtract(x2).mod(m);
        BigInteger y3 = lambda.multiply(x1.subtract(x3)).subtract(y1).mod(m);
        return new ECPoint(x3, y3);
    }
}
