/*
 * Holds an EC public point with its named curve, both as an ECPoint and as the uncompressed octet
 * string 04 || X || Y in key, with each coordinate padded to the field's byte width. Building from
 * a point fills algid and key and then encodes. Building from bytes goes through decode, and
 * parseKeyBits recovers the curve and the point. The static helpers curveOf, fieldBytes and
 * putUnsigned are shared with ECPrivateKey.
 */
package com.ibm.crypto.provider;

import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;

/**
 * An EC public key on a named curve, encoded as an X.509 SubjectPublicKeyInfo with the
 * id-ecPublicKey identifier, the curve's OID as parameters, and the point uncompressed.
 */
final class ECPublicKey extends X509Key implements java.security.interfaces.ECPublicKey {

    private static final long serialVersionUID = 1L;

    /** id-ecPublicKey (RFC 5480). */
    static final String EC_OID = "1.2.840.10045.2.1";

    private ECPoint w;
    private ECParameterSpec params;

    public ECPublicKey(ECPoint w, ECParameterSpec params)
            throws InvalidParameterSpecException, InvalidKeyException {
        this.w = w;
        this.params = params;
        algid = new AlgorithmId(EC_OID, ECNamedCurve.getEncoded(params));
        // For a 256-bit field, len is 32 and key is 65 bytes.
        int len = fieldBytes(params);
        key = new byte[1 + 2 * len];
        // The leading 4 marks the point as uncompressed.
        key[0] = 4;
        putUnsigned(w.getAffineX(), key, 1, len);
        putUnsigned(w.getAffineY(), key, 1 + len, len);
        encode();
    }

    public ECPublicKey(byte[] encoded) throws InvalidKeyException {
        decode(encoded);
    }

    @Override
    protected void parseKeyBits() throws InvalidKeyException {
        // Fails before any point bytes are read if the identifier is not id-ecPublicKey on a known
        // curve.
        params = curveOf(algid);
        int len = fieldBytes(params);
        // Compressed points (leading 2 or 3) and wrong lengths are rejected; a 32-byte field needs
        // exactly 65 bytes.
        if (key.length != 1 + 2 * len || key[0] != 4)
            throw new InvalidKeyException("only uncompressed EC points are supported");
        // Both coordinates are read as unsigned big-endian halves.
        w = new ECPoint(new BigInteger(1, java.util.Arrays.copyOfRange(key, 1, 1 + len)),
                new BigInteger(1, java.util.Arrays.copyOfRange(key, 1 + len, key.length)));
    }

    public ECPoint getW() {
        return w;
    }

    public ECParameterSpec getParams() {
        return params;
    }

    @Override
    public String getAlgorithm() {
        return "EC";
    }

    /** The curve of an id-ecPublicKey identifier. */
    static ECParameterSpec curveOf(AlgorithmId id) throws InvalidKeyException {
        // Missing parameters lead to spec being null; a wrong OID and an unknown curve both end in
        // the same exception.
        byte[] der = id.getParameters();
        ECParameterSpec spec = der == null ? null : ECNamedCurve.getECParameterSpec(der);
        if (!EC_OID.equals(id.getOID().toString()) || spec == null)
            throw new InvalidKeyException("not an EC key on a known named curve");
        return spec;
    }

    static int fieldBytes(ECParameterSpec spec) {
        // Rounds bits up to whole bytes: a 521-bit field needs 66 bytes.
        return (spec.getCurve().getField().getFieldSize() + 7) / 8;
    }

    /** Writes v unsigned, big-endian, in exactly len bytes at out[ofs]. */
    static void putUnsigned(BigInteger v, byte[] out, int ofs, int len) {
        // toByteArray is two's complement and may carry an extra leading zero byte. Taking the
        // last n bytes drops it: 2^255 comes as 33 bytes, and with len 32 only the last 32 are
        // copied. Shorter values land at the right end and leave the leading bytes as they were.
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, out, ofs + len - n, n);
    }
}
