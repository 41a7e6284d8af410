// Stand-in for ibm.security.internal.spec.RFC5915ECPrivateKeyEncodedKeySpec (an outside package
// no registry serves): an EC private key in the DER form of RFC 5915 (ECPrivateKey structure).
package ibm.security.internal.spec;

import java.security.spec.EncodedKeySpec;

public class RFC5915ECPrivateKeyEncodedKeySpec extends EncodedKeySpec {

    public RFC5915ECPrivateKeyEncodedKeySpec(byte[] encodedKey) {
        super(encodedKey);
    }

    @Override
    public String getFormat() {
        return "RFC5915";
    }
}
