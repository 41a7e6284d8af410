/*
 * Copies a sealed object through SealedObject's copy constructor. This lets the inherited
 * protected encodedParams field be read back and parsed as PBE AlgorithmParameters.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SealedObject;

/**
 * A sealed key as the key protector reads it back: a copy of the sealed object that also
 * gives the password-based encryption parameters it was sealed with.
 */
final class SealedObjectForKeyProtector extends SealedObject {

    private static final long serialVersionUID = 1L;

    SealedObjectForKeyProtector(SealedObject so) {
        super(so);
    }

    /** The PBE parameters (salt and iteration count) of the sealing cipher, or null. */
    AlgorithmParameters getParameters() {
        // An object sealed without cipher parameters has no encoded parameters, so there is
        // nothing to parse.
        if (encodedParams == null) {
            return null;
        }
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("PBE");
            params.init(encodedParams);
            return params;
        } catch (NoSuchAlgorithmException | IOException e) {
            // A missing PBE implementation and an unreadable encoding both end here. Null
            // therefore also stands for absent parameters, and callers can't tell these three
            // cases apart.
            return null;
        }
    }
}
