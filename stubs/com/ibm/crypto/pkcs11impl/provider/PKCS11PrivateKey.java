// Stands in for the private key class of the maker's PKCS#11 provider: a key held on a token,
// whose value the token may mark sensitive, that is, never to be read out.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.PrivateKey;

public abstract class PKCS11PrivateKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    /** True when the token refuses to give out the key's value. */
    public abstract boolean getSensitive();
}
