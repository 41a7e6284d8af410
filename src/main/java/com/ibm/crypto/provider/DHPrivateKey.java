/*
 * Builds a Diffie-Hellman private key in one of two ways. From x, p and g it sets algid and the
 * DER INTEGER of x, then encodes. From PKCS #8 bytes, parseKeyBits turns the algid and key fields
 * back into params and x. Parameter encoding and decoding are shared with DHPublicKey.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

/**
 * A Diffie-Hellman private key, encoded as a PKCS #8 PrivateKeyInfo with the PKCS #3
 * dhKeyAgreement identifier and the private value x as an INTEGER.
 */
final class DHPrivateKey extends PrivateKeyInfo implements javax.crypto.interfaces.DHPrivateKey {

    private static final long serialVersionUID = 1L;

    private BigInteger x;
    private DHParameterSpec params;

    public DHPrivateKey(BigInteger x, BigInteger p, BigInteger g) throws InvalidKeyException {
        this.x = x;
        // L is left at 0, so encodeParams writes only p and g.
        this.params = new DHParameterSpec(p, g);
        try {
            algid = new AlgorithmId(DHPublicKey.DH_OID, DHPublicKey.encodeParams(params));
            // toByteArray gives two's-complement bytes, which is the content form of a DER
            // INTEGER.
            key = new DerValue(DerValue.tag_Integer, x.toByteArray()).toByteArray();
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    public DHPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            decode(encoded);
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void parseKeyBits() throws IOException {
        params = DHPublicKey.decodeParams(algid);
        x = new DerInputStream(key).getInteger();
    }

    public BigInteger getX() {
        return x;
    }

    public DHParameterSpec getParams() {
        return params;
    }

    @Override
    public String getAlgorithm() {
        return "DH";
    }
}
