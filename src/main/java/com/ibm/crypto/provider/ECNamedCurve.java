/*
 * Converts curve names or DER-encoded object identifiers to ECParameterSpec, and a spec back to
 * its encoded identifier, through the platform's "EC" AlgorithmParameters. A fresh instance is
 * created on each call, so no state is shared. The lookups report every failure as null.
 * getEncoded turns failures into InvalidParameterSpecException. ECPublicKey and ECPrivateKey use
 * both directions when they build and parse keys.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Named elliptic curves. The curve parameters are those of the JDK's EC parameters
 * (AlgorithmParameters "EC"), which know the standard curves by name and by object identifier
 * and encode a curve as its object identifier.
 */
final class ECNamedCurve {

    /**
     * There are only static methods, so no instances are made.
     */
    private ECNamedCurve() {
    }

    /** Returns the parameters of the curve with this name or OID, or null when it is unknown. */
    static ECParameterSpec getECParameterSpec(String name) {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(name));
            return params.getParameterSpec(ECParameterSpec.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns the parameters of the curve whose DER-encoded OID this is, or null when unknown. */
    static ECParameterSpec getECParameterSpec(byte[] encoded) {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(encoded);
            return params.getParameterSpec(ECParameterSpec.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns the DER-encoded OID of the named curve with these parameters. */
    static byte[] getEncoded(ECParameterSpec spec) throws InvalidParameterSpecException {
        // An InvalidParameterSpecException from init, such as for a curve without a name, passes
        // through unchanged; only lookup and encoding failures are wrapped.
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(spec);
            return params.getEncoded();
        } catch (java.security.NoSuchAlgorithmException | java.io.IOException e) {
            throw new InvalidParameterSpecException(e.toString());
        }
    }
}
