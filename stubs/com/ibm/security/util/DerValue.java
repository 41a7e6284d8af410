// Stand-in for com.ibm.security.util.DerValue (an outside package no registry serves):
// one DER-encoded value (tag and contents). Typed reads hand on to BouncyCastle's ASN.1 classes.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERPrintableString;

public class DerValue {
    public static final byte tag_Integer = 0x02;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_PrintableString = 0x13;
    public static final byte tag_Sequence = 0x30;

    private final byte tag;
    private final byte[] content;
    private DerInputStream data;

    /** Parses one whole DER value; trailing bytes are refused. */
    public DerValue(byte[] encoded) throws IOException {
        DerInputStream in = new DerInputStream(encoded);
        DerValue v = in.getDerValue();
        if (in.available() != 0)
            throw new IOException("extra data after the DER value");
        this.tag = v.tag;
        this.content = v.content;
    }

    /** A value of the given tag whose contents are the given bytes. */
    public DerValue(byte tag, byte[] content) {
        this.tag = tag;
        this.content = content.clone();
    }

    public byte getTag() {
        return tag;
    }

    /** The contents as a stream; every call returns the same stream (so reads go on). */
    public DerInputStream getData() {
        if (data == null)
            data = new DerInputStream(content, true);
        return data;
    }

    /** A fresh stream over the contents. */
    public DerInputStream toDerInputStream() {
        return new DerInputStream(content, true);
    }

    public BigInteger getInteger() throws IOException {
        return ASN1Integer.getInstance(primitive(tag_Integer)).getValue();
    }

    public byte[] getOctetString() throws IOException {
        return ASN1OctetString.getInstance(primitive(tag_OctetString)).getOctets();
    }

    public String getPrintableString() throws IOException {
        return DERPrintableString.getInstance(primitive(tag_PrintableString)).getString();
    }

    public ObjectIdentifier getOID() throws IOException {
        return new ObjectIdentifier(ASN1ObjectIdentifier.getInstance(primitive((byte) 0x06)).getId());
    }

    public byte[] toByteArray() throws IOException {
        return DerOutputStream.encode(tag, content);
    }

    private ASN1Primitive primitive(byte expected) throws IOException {
        if (tag != expected)
            throw new IOException("DER tag " + (tag & 0xff) + " where " + (expected & 0xff) + " was expected");
        try {
            return ASN1Primitive.fromByteArray(toByteArray());
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
