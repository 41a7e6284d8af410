/*
 * Builds a Diffie-Hellman public key either from y, p and g or from SubjectPublicKeyInfo bytes,
 * and keeps y and the parameters alongside the base class's algid and key fields. encodeParams and
 * decodeParams convert between DHParameterSpec and the DER parameter SEQUENCE, and DHPrivateKey
 * uses them too, so both key types write and read the same form.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

/**
 * A Diffie-Hellman public key, encoded as an X.509 SubjectPublicKeyInfo with the PKCS #3
 * dhKeyAgreement identifier, whose parameters are SEQUENCE { p, g, l OPTIONAL }.
 */
final class DHPublicKey extends X509Key implements javax.crypto.interfaces.DHPublicKey {

    private static final long serialVersionUID = 1L;

    /** PKCS #3 dhKeyAgreement. */
    static final String DH_OID = "1.2.840.113549.1.3.1";

    private BigInteger y;
    private DHParameterSpec params;

    public DHPublicKey(BigInteger y, BigInteger p, BigInteger g) throws InvalidKeyException {
        this.y = y;
        this.params = new DHParameterSpec(p, g);
        try {
            algid = new AlgorithmId(DH_OID, encodeParams(params));
            // The key bits are the DER INTEGER of y, built from its two's-complement bytes.
            key = new DerValue(DerValue.tag_Integer, y.toByteArray()).toByteArray();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        encode();
    }

    public DHPublicKey(byte[] encoded) throws InvalidKeyException {
        decode(encoded);
    }

    @Override
    protected void parseKeyBits() throws InvalidKeyException {
        // Both IOException and RuntimeException become InvalidKeyException, so a wrong identifier,
        // missing parameters or an oversized l are all reported as a bad key.
        try {
            params = decodeParams(algid);
            y = new DerInputStream(key).getInteger();
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    public BigInteger getY() {
        return y;
    }

    public DHParameterSpec getParams() {
        return params;
    }

    @Override
    public String getAlgorithm() {
        return "DH";
    }

    /** DER of SEQUENCE { p, g, l } (l only when not 0). */
    static byte[] encodeParams(DHParameterSpec spec) throws IOException {
        DerOutputStream body = new DerOutputStream();
        body.putInteger(spec.getP());
        body.putInteger(spec.getG());
        // When l is 0 it is left out: p = 23 and g = 5 with l 0 encode as a SEQUENCE of two
        // INTEGERs, which decodeParams reads back with l 0.
        if (spec.getL() != 0)
            body.putInteger(BigInteger.valueOf(spec.getL()));
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, body);
        return out.toByteArray();
    }

    /** The parameters of a dhKeyAgreement identifier. */
    static DHParameterSpec decodeParams(AlgorithmId id) throws IOException {
        byte[] der = id.getParameters();
        // The identifier is compared by its dotted string, and absent parameters are rejected
        // because p and g cannot be recovered without them.
        if (!DH_OID.equals(id.getOID().toString()) || der == null)
            throw new IOException("not a PKCS #3 Diffie-Hellman key");
        DerInputStream in = new DerValue(der).toDerInputStream();
        BigInteger p = in.getInteger();
        BigInteger g = in.getInteger();
        if (in.available() == 0)
            return new DHParameterSpec(p, g);
        // intValueExact throws ArithmeticException when l does not fit in an int.
        return new DHParameterSpec(p, g, in.getInteger().intValueExact());
    }
}
