// Stand-in for com.ibm.security.x509.AlgIdRSA (an outside package no registry serves):
// the AlgorithmIdentifier rsaEncryption (1.2.840.113549.1.1.1) with NULL parameters.
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

public class AlgIdRSA extends AlgorithmId {
    private static final long serialVersionUID = 1L;

    public AlgIdRSA() {
        super(new ObjectIdentifier(RSA_OID), DER_NULL);
    }
}
