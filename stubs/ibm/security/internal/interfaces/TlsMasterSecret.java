// Stand-in for ibm.security.internal.interfaces.TlsMasterSecret (an outside package no registry
// serves): the TLS master secret, a secret key that also carries the protocol version read from
// the premaster secret.
package ibm.security.internal.interfaces;

import javax.crypto.SecretKey;

public interface TlsMasterSecret extends SecretKey {

    /** Major version from the premaster secret, or -1 when it was not read. */
    int getMajorVersion();

    /** Minor version from the premaster secret, or -1 when it was not read. */
    int getMinorVersion();
}
