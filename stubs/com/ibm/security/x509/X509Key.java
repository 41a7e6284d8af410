// Stand-in for com.ibm.security.x509.X509Key (an outside package no registry serves):
// a public key held as its X.509 SubjectPublicKeyInfo, SEQUENCE { AlgorithmIdentifier,
// BIT STRING key }. Subclasses set algid and key and call encode(), or call decode(), which
// hands the key bits to their parseKeyBits().
package com.ibm.security.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

public class X509Key implements PublicKey {
    private static final long serialVersionUID = 1L;

    /** The key's algorithm identifier. */
    protected AlgorithmId algid;
    /** The key bits (the contents of the BIT STRING). */
    protected byte[] key;
    private byte[] encodedKey;

    /** Parses the key bits held in {@link #key}; subclasses read their numbers here. */
    protected void parseKeyBits() throws InvalidKeyException {
    }

    /** Builds (and keeps) the SubjectPublicKeyInfo encoding from algid and key. */
    public byte[] encode() throws InvalidKeyException {
        try {
            DerOutputStream alg = new DerOutputStream();
            algid.encode(alg);
            SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(
                    org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(alg.toByteArray()), key);
            encodedKey = spki.getEncoded(ASN1Encoding.DER);
            return encodedKey.clone();
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeyException("cannot encode the public key: " + e.getMessage(), e);
        }
    }

    /** Reads a SubjectPublicKeyInfo, then calls parseKeyBits(). */
    public void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue whole = new DerValue(encoded);
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(whole.toByteArray());
            if (spki.getPublicKeyData().getPadBits() != 0)
                throw new InvalidKeyException("public key BIT STRING is not whole bytes");
            algid = AlgorithmId.parse(new DerValue(spki.getAlgorithm().getEncoded(ASN1Encoding.DER)));
            key = spki.getPublicKeyData().getOctets();
            encodedKey = encoded.clone();
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeyException("cannot decode the public key: " + e.getMessage(), e);
        }
        parseKeyBits();
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        if (encodedKey == null) {
            try {
                encode();
            } catch (InvalidKeyException e) {
                return null;
            }
        }
        return encodedKey.clone();
    }
}
