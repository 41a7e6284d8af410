// Stands in for the secret key class of the maker's PKCS#11 provider: a key held on a token,
// whose value the token may mark sensitive, that is, never to be read out.
package com.ibm.crypto.pkcs11impl.provider;

import javax.crypto.SecretKey;

public abstract class PKCS11SecretKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    /** True when the token refuses to give out the key's value. */
    public abstract boolean getSensitive();
}
