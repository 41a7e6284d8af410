/*
 * Carries one private key entry as plain fields, which the key store fills in before it writes the
 * object.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A private key entry of the RACF key store: the key protected with the
 * store's password and its certificate chain. The store writes it as an
 * object to the stream that RACFOutputStream reads.
 */
final class PrivateKeyEntryRACF implements Serializable {

    /**
     * A fixed id lets entries written earlier be read back after the class is rebuilt.
     */
    private static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    byte[] protectedKey;
    Certificate[] chain;
}
