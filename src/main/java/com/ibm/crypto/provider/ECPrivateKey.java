/*
 * Holds an EC private scalar with its curve and keeps two encodings: the inner RFC 5915 bytes in
 * key and the outer PKCS #8 structure made by encode. Every constructor leaves s, params, algid
 * and key consistent. From values, it builds both layers. From PKCS #8, it relies on the base
 * class decode. From RFC 5915, it parses first and then derives algid from the curve it found.
 * ECPublicKey supplies the OID, the curve lookup and fixed-width integer writing, and ECUtils
 * derives the public point.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import ibm.security.internal.spec.RFC5915ECPrivateKeyEncodedKeySpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * An EC private key on a named curve, encoded as a PKCS #8 PrivateKeyInfo with the
 * id-ecPublicKey identifier and the curve's OID; the key bytes are the RFC 5915 ECPrivateKey
 * SEQUENCE { 1, OCTET STRING s, [0] curve OID }.
 */
final class ECPrivateKey extends PrivateKeyInfo implements java.security.interfaces.ECPrivateKey {

    private static final long serialVersionUID = 1L;

    private BigInteger s;
    private ECParameterSpec params;

    public ECPrivateKey(BigInteger s, ECParameterSpec params)
            throws InvalidParameterSpecException, InvalidKeyException {
        // The fields are set first; only IOException is caught below, so an
        // InvalidParameterSpecException for a curve without a name reaches the caller unwrapped.
        this.s = s;
        this.params = params;
        try {
            algid = new AlgorithmId(ECPublicKey.EC_OID, ECNamedCurve.getEncoded(params));
            key = rfc5915(s, params);
            // encode needs both algid and key, so it runs last.
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    /** A key of its PKCS #8 encoding. */
    public ECPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            decode(encoded);
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    /** A key of its RFC 5915 encoding, which must name the curve. */
    public ECPrivateKey(RFC5915ECPrivateKeyEncodedKeySpec spec) throws InvalidKeyException {
        try {
            key = spec.getEncoded();
            // algid is still unset here, so parseKeyBits must find the curve in the [0] element or
            // fail; algid is then built from that curve.
            parseKeyBits();
            algid = new AlgorithmId(ECPublicKey.EC_OID, ECNamedCurve.getEncoded(params));
            encode();
        } catch (IOException | InvalidParameterSpecException | RuntimeException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    /** Reads the RFC 5915 structure; the curve is the identifier's, else the [0] element's. */
    @Override
    protected void parseKeyBits() throws IOException {
        DerInputStream in = new DerValue(key).toDerInputStream();
        // Only version 1 is accepted.
        if (!BigInteger.ONE.equals(in.getInteger()))
            throw new IOException("EC private key version is not 1");
        // The octets are read as an unsigned magnitude, so a leading 0xFF stays positive: FF 01
        // gives 65281.
        s = new BigInteger(1, in.getOctetString());
        // Cleared so that a curve from an earlier parse cannot carry over.
        params = null;
        // The identifier's curve takes precedence; curveOf's InvalidKeyException for a wrong OID
        // or an unknown curve is rethrown as IOException.
        if (algid != null) {
            try {
                params = ECPublicKey.curveOf(algid);
            } catch (InvalidKeyException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        // Reads every remaining element; only the first [0] element is consulted, and only when no
        // curve has been found yet. Other elements are read and skipped.
        while (in.available() > 0) {
            DerValue v = in.getDerValue();
            if (v.getTag() == (byte) 0xa0 && params == null)
                params = ECNamedCurve.getECParameterSpec(v.toDerInputStream().getDerValue().toByteArray());
        }
        // Neither the identifier nor a [0] element named a known curve.
        if (params == null)
            throw new IOException("EC private key names no known curve");
    }

    public BigInteger getS() {
        return s;
    }

    public ECParameterSpec getParams() {
        return params;
    }

    @Override
    public String getAlgorithm() {
        return "EC";
    }

    /** The matching public key, s times the generator. */
    public ECPublicKey getPublicKey() throws InvalidParameterSpecException, InvalidKeyException {
        // Multiplies the generator by s on the curve, recomputing the point on each call.
        return new ECPublicKey(ECUtils.scalarMultiply(s, params.getGenerator(), params.getCurve()), params);
    }

    /** The RFC 5915 encoding (the ECPrivateKey structure): the format that its one caller asks for. */
    public byte[] getEncoded(String format) {
        // Ignores format and rebuilds the bytes from s and params on each call; any encoding
        // failure yields null rather than an exception.
        try {
            return rfc5915(s, params);
        } catch (IOException | InvalidParameterSpecException e) {
            return null;
        }
    }

    /** SEQUENCE { 1, OCTET STRING s (as many bytes as the order), [0] curve OID }. */
    private static byte[] rfc5915(BigInteger s, ECParameterSpec params)
            throws IOException, InvalidParameterSpecException {
        // The width follows the order's bit length, rounded up: a 256-bit order gives 32 bytes and
        // a 521-bit order gives (521 + 7) / 8 = 66.
        byte[] octets = new byte[(params.getOrder().bitLength() + 7) / 8];
        // The array starts as zeros, so a small s ends up left-padded to the full width.
        ECPublicKey.putUnsigned(s, octets, 0, octets.length);
        DerOutputStream body = new DerOutputStream();
        body.putInteger(BigInteger.ONE);
        body.putOctetString(octets);
        DerOutputStream curve = new DerOutputStream();
        curve.write(ECNamedCurve.getEncoded(params));
        // Wraps the curve OID in an explicit context tag [0].
        body.write((byte) 0xa0, curve);
        DerOutputStream out = new DerOutputStream();
        // The version, the octets and [0] are enclosed in the outer SEQUENCE.
        out.write(DerValue.tag_Sequence, body);
        return out.toByteArray();
    }
}
