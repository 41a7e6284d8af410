// Stand-in for com.ibm.security.x509.AlgorithmId (an outside package no registry serves):
// an X.509 AlgorithmIdentifier (object identifier and optional DER parameters). Names come from
// the aliases the installed JDK providers register for the identifier; parameters are turned
// into the JDK's AlgorithmParameters of that name.
package com.ibm.security.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.Provider;
import java.security.Security;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

public class AlgorithmId implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    static final String RSA_OID = "1.2.840.113549.1.1.1";
    static final String DSA_OID = "1.2.840.10040.4.1";
    static final byte[] DER_NULL = {0x05, 0x00};
    private static final String[] TYPES = {"KeyFactory", "Cipher", "Signature", "MessageDigest",
        "Mac", "AlgorithmParameters", "KeyPairGenerator", "SecretKeyFactory", "KeyAgreement"};

    private final ObjectIdentifier oid;
    private final byte[] params;   // whole DER encoding of the parameters, or null

    public AlgorithmId(ObjectIdentifier oid) {
        this(oid, null);
    }

    public AlgorithmId(String oid, byte[] params) {
        this(new ObjectIdentifier(oid), params);
    }

    public AlgorithmId(ObjectIdentifier oid, byte[] params) {
        this.oid = oid;
        this.params = params == null ? null : params.clone();
    }

    /** Reads SEQUENCE { OBJECT IDENTIFIER, ANY OPTIONAL }. */
    public static AlgorithmId parse(DerValue val) throws IOException {
        if (val.getTag() != DerValue.tag_Sequence)
            throw new IOException("AlgorithmIdentifier is not a SEQUENCE");
        DerInputStream in = val.toDerInputStream();
        ObjectIdentifier oid = in.getDerValue().getOID();
        byte[] params = null;
        if (in.available() != 0) {
            DerValue p = in.getDerValue();
            params = p.toByteArray();
            if (in.available() != 0)
                throw new IOException("extra data in AlgorithmIdentifier");
            if (DSA_OID.equals(oid.toString()) && p.getTag() == DerValue.tag_Sequence) {
                DerInputStream d = p.toDerInputStream();
                BigInteger pp = d.getInteger(), q = d.getInteger(), g = d.getInteger();
                if (d.available() != 0)
                    throw new IOException("extra data in DSA parameters");
                return new AlgIdDSA(pp, q, g);
            }
        }
        return new AlgorithmId(oid, params);
    }

    /** Writes the SEQUENCE; with no parameters a NULL is written (DSA takes none). */
    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream body = new DerOutputStream();
        body.write(new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid.toString())
                .getEncoded(org.bouncycastle.asn1.ASN1Encoding.DER));
        if (params != null)
            body.write(params);
        else if (!DSA_OID.equals(oid.toString()))
            body.write(DER_NULL);
        out.write(DerValue.tag_Sequence, body);
    }

    public ObjectIdentifier getOID() {
        return oid;
    }

    /** The DER encoding of the parameters, or null when there are none. */
    public byte[] getParameters() {
        return params == null ? null : params.clone();
    }

    /** The parameters as the JDK's AlgorithmParameters of this name, or null. */
    public AlgorithmParameters getAlgParameters() {
        if (params == null || java.util.Arrays.equals(params, DER_NULL))
            return null;
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance(getName());
            ap.init(params);
            return ap;
        } catch (Exception e) {
            return null;
        }
    }

    /** The standard name that an installed provider gives this identifier, else the dotted OID. */
    public String getName() {
        String id = oid.toString();
        for (String type : TYPES) {
            for (Provider p : Security.getProviders()) {
                Provider.Service s = p.getService(type, id);
                if (s == null)
                    s = p.getService(type, "OID." + id);
                if (s != null)
                    return s.getAlgorithm();
            }
        }
        return id;
    }
}
