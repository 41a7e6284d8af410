// Stand-in for com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey (an outside package no
// registry serves): a private key held on a PKCS#11 token, whose value the token may mark
// sensitive, that is, never to be read out.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.PrivateKey;

public abstract class PKCS11PrivateKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    /** True when the token refuses to give out the key's value. */
    public abstract boolean getSensitive();
}
