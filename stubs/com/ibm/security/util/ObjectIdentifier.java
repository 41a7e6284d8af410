// Stand-in for com.ibm.security.util.ObjectIdentifier (an outside package no registry serves):
// an ASN.1 object identifier in dotted form, checked by BouncyCastle's ASN1ObjectIdentifier.
package com.ibm.security.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * equals is not overridden here, unlike the library's value-comparing class.
 */
public final class ObjectIdentifier implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;

    /** @throws IllegalArgumentException if the text is not a dotted object identifier */
    public ObjectIdentifier(String dotted) {
        this.id = new ASN1ObjectIdentifier(dotted).getId();
    }

    @Override
    public String toString() {
        return id;
    }
}
