// Stand-in for com.ibm.security.util.KeyUtil (an outside package no registry serves):
// checks on a peer's public key for key agreement, and stripping of leading zero bytes.
package com.ibm.security.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import javax.crypto.interfaces.DHPublicKey;

public final class KeyUtil {
    private KeyUtil() {
    }

    /**
     * Refuses a Diffie-Hellman public value outside 2..p-2, and an EC public point that is the
     * point at infinity or not on a prime-field curve. Other keys pass.
     */
    public static void validate(Key key) throws InvalidKeyException {
        if (key instanceof DHPublicKey) {
            DHPublicKey dh = (DHPublicKey) key;
            BigInteger p = dh.getParams().getP();
            BigInteger y = dh.getY();
            BigInteger two = BigInteger.TWO;
            if (y.compareTo(two) < 0 || y.compareTo(p.subtract(two)) > 0)
                throw new InvalidKeyException("Diffie-Hellman public key is out of range");
        } else if (key instanceof ECPublicKey) {
            ECPublicKey ec = (ECPublicKey) key;
            ECPoint w = ec.getW();
            if (ECPoint.POINT_INFINITY.equals(w))
                throw new InvalidKeyException("EC public key is the point at infinity");
            EllipticCurve c = ec.getParams().getCurve();
            if (c.getField() instanceof ECFieldFp) {
                BigInteger p = ((ECFieldFp) c.getField()).getP();
                BigInteger x = w.getAffineX(), y = w.getAffineY();
                if (x.signum() < 0 || x.compareTo(p) >= 0 || y.signum() < 0 || y.compareTo(p) >= 0)
                    throw new InvalidKeyException("EC public point coordinates out of range");
                BigInteger lhs = y.multiply(y).mod(p);
                BigInteger rhs = x.pow(3).add(c.getA().multiply(x)).add(c.getB()).mod(p);
                if (!lhs.equals(rhs))
                    throw new InvalidKeyException("EC public point is not on the curve");
            }
        }
    }

    /** The bytes without their leading zero bytes (the same array when there are none). */
    public static byte[] trimZeroes(byte[] b) {
        int i = 0;
        while (i < b.length - 1 && b[i] == 0)
            i++;
        if (i == 0)
            return b;
        byte[] t = new byte[b.length - i];
        System.arraycopy(b, i, t, 0, t.length);
        return t;
    }
}
