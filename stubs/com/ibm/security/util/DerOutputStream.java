// Stand-in for com.ibm.security.util.DerOutputStream (an outside package no registry serves):
// collects DER values; the typed writes hand on to BouncyCastle's ASN.1 encoders.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;

public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream() {
        super();
    }

    public DerOutputStream(int size) {
        super(size);
    }

    public void putInteger(BigInteger i) throws IOException {
        put(new ASN1Integer(i));
    }

    public void putOctetString(byte[] octets) throws IOException {
        put(new DEROctetString(octets));
    }

    public void putPrintableString(String s) throws IOException {
        if (!DERPrintableString.isPrintableString(s))
            throw new IOException("not a printable string");
        put(new DERPrintableString(s));
    }

    /** Writes a SEQUENCE holding the given values. */
    public void putSequence(DerValue[] values) throws IOException {
        DerOutputStream body = new DerOutputStream();
        for (DerValue v : values)
            body.write(v.toByteArray());
        write(DerValue.tag_Sequence, body);
    }

    /** Writes a value of the given tag whose contents are what {@code body} holds. */
    public void write(byte tag, DerOutputStream body) throws IOException {
        write(encode(tag, body.toByteArray()));
    }

    private void put(ASN1Encodable v) throws IOException {
        write(v.toASN1Primitive().getEncoded(ASN1Encoding.DER));
    }

    static byte[] encode(byte tag, byte[] content) {
        int len = content.length;
        int n = len < 0x80 ? 0 : len < 0x100 ? 1 : len < 0x10000 ? 2 : len < 0x1000000 ? 3 : 4;
        byte[] out = new byte[2 + n + len];
        out[0] = tag;
        if (n == 0) {
            out[1] = (byte) len;
        } else {
            out[1] = (byte) (0x80 | n);
            for (int i = 0; i < n; i++)
                out[2 + i] = (byte) (len >>> (8 * (n - 1 - i)));
        }
        System.arraycopy(content, 0, out, 2 + n, len);
        return out;
    }
}
