// Stand-in for com.ibm.security.pkcsutil.PKCSOID (an outside package no registry serves):
// object identifiers of the PKCS standards that the callers name.
package com.ibm.security.pkcsutil;

import com.ibm.security.util.ObjectIdentifier;

public final class PKCSOID {
    private PKCSOID() {
    }

    /** pbeWithSHAAnd3-KeyTripleDES-CBC (PKCS #12, 1.2.840.113549.1.12.1.3). */
    public static final ObjectIdentifier PBEWITHSHAAND3KEYTRIPLEDESCBC_OID =
            new ObjectIdentifier("1.2.840.113549.1.12.1.3");
}
