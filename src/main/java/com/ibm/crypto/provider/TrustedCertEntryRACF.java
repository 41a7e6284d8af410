/*
 * A plain serializable record with no behaviour of its own. The key store fills its
 * package-visible fields directly before it writes the object out.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A trusted certificate entry of the RACF key store. The store writes it as
 * an object to the stream that RACFOutputStream reads.
 */
final class TrustedCertEntryRACF implements Serializable {

    private static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    Certificate cert;
}
