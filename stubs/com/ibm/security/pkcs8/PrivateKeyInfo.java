// Stand-in for com.ibm.security.pkcs8.PrivateKeyInfo (an outside package no registry serves):
// a private key held as its PKCS #8 PrivateKeyInfo, SEQUENCE { INTEGER 0, AlgorithmIdentifier,
// OCTET STRING key, [0] attributes OPTIONAL }. Subclasses set algid and key and call encode(),
// or call decode(), which hands the key bytes to their parseKeyBits().
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

public class PrivateKeyInfo implements PrivateKey {
    private static final long serialVersionUID = 1L;

    /** The key's algorithm identifier. */
    protected AlgorithmId algid;
    /** The private key bytes (the contents of the OCTET STRING). */
    protected byte[] key;
    /** The whole encoding of the [0] attributes, or null. */
    protected byte[] attributes;
    private byte[] encodedKey;

    public PrivateKeyInfo() {
    }

    /** Parses a PKCS #8 encoding. */
    public PrivateKeyInfo(byte[] encoded) throws IOException {
        decode(encoded);
    }

    /** A key of the given algorithm and bytes; attributes is the DER [0] element or null. */
    public PrivateKeyInfo(AlgorithmId algid, byte[] key, byte[] attributes) throws IOException {
        this.algid = algid;
        this.key = key.clone();
        this.attributes = attributes == null ? null : attributes.clone();
        encode();
    }

    /** Parses the key bytes held in {@link #key}; subclasses read their numbers here. */
    protected void parseKeyBits() throws IOException {
    }

    /** Builds (and keeps) the PrivateKeyInfo encoding. */
    public byte[] encode() throws IOException {
        DerOutputStream body = new DerOutputStream();
        body.putInteger(BigInteger.ZERO);
        algid.encode(body);
        body.putOctetString(key);
        if (attributes != null)
            body.write(attributes);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, body);
        encodedKey = out.toByteArray();
        return encodedKey.clone();
    }

    /** Reads a PrivateKeyInfo, then calls parseKeyBits(). */
    public void decode(byte[] encoded) throws IOException {
        DerValue seq = new DerValue(encoded);
        if (seq.getTag() != DerValue.tag_Sequence)
            throw new IOException("PrivateKeyInfo is not a SEQUENCE");
        DerInputStream in = seq.toDerInputStream();
        BigInteger version = in.getInteger();
        if (version.signum() != 0 && !version.equals(BigInteger.ONE))
            throw new IOException("PrivateKeyInfo version " + version + " is not supported");
        algid = AlgorithmId.parse(in.getDerValue());
        key = in.getOctetString();
        attributes = null;
        if (in.available() != 0) {
            DerValue a = in.getDerValue();
            if ((a.getTag() & 0xff) != 0xa0)
                throw new IOException("unexpected element in PrivateKeyInfo");
            attributes = a.toByteArray();
        }
        encodedKey = encoded.clone();
        parseKeyBits();
    }

    /** Makes a private key of the encoded PrivateKeyInfo through the named provider's KeyFactory. */
    public static PrivateKey parseKey(DerValue val, String provider) throws IOException {
        byte[] der = val.toByteArray();
        PrivateKeyInfo info = new PrivateKeyInfo(der);
        try {
            String alg = info.getAlgorithm();
            KeyFactory kf = KeyFactory.getInstance(alg, provider);
            return kf.generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("cannot make the private key: " + e.getMessage(), e);
        }
    }

    public AlgorithmId getAlgorithmId() {
        return algid;
    }

    public byte[] getKeyBytes() {
        return key == null ? null : key.clone();
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        if (encodedKey == null) {
            try {
                encode();
            } catch (IOException e) {
                return null;
            }
        }
        return encodedKey.clone();
    }
}
