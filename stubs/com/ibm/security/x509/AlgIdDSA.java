// Stand-in for com.ibm.security.x509.AlgIdDSA (an outside package no registry serves):
// the AlgorithmIdentifier id-dsa (1.2.840.10040.4.1) carrying Dss-Parms SEQUENCE { p, q, g },
// which is also the key's DSAParams.
package com.ibm.security.x509;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

public class AlgIdDSA extends AlgorithmId implements DSAParams {
    private static final long serialVersionUID = 1L;
    private final BigInteger p, q, g;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        super(new ObjectIdentifier(DSA_OID), encodeParams(p, q, g));
        this.p = p;
        this.q = q;
        this.g = g;
    }

    private static byte[] encodeParams(BigInteger p, BigInteger q, BigInteger g) {
        try {
            DerOutputStream body = new DerOutputStream();
            body.putInteger(p);
            body.putInteger(q);
            body.putInteger(g);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, body);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public BigInteger getP() {
        return p;
    }

    public BigInteger getQ() {
        return q;
    }

    public BigInteger getG() {
        return g;
    }
}
