// Stand-in for com.ibm.security.util.DerInputStream (an outside package no registry serves):
// reads DER values one after another from a byte array; typed reads go through DerValue,
// which hands on to BouncyCastle.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class DerInputStream {
    private final byte[] buf;
    private int pos;

    /** A stream over a sequence of DER values (a copy of the bytes is kept). */
    public DerInputStream(byte[] data) {
        this(data.clone(), true);
    }

    DerInputStream(byte[] data, boolean noCopy) {
        this.buf = data;
    }

    /** Reads the next whole value (tag, length, contents). */
    public DerValue getDerValue() throws IOException {
        if (pos >= buf.length)
            throw new IOException("no more DER data");
        int p = pos;
        byte tag = buf[p++];
        if ((tag & 0x1f) == 0x1f)
            throw new IOException("multi-byte DER tags are not supported");
        if (p >= buf.length)
            throw new IOException("DER length missing");
        int len = buf[p++] & 0xff;
        if (len > 0x80) {
            int n = len & 0x7f;
            if (n > 4 || p + n > buf.length)
                throw new IOException("bad DER length");
            len = 0;
            for (int i = 0; i < n; i++)
                len = (len << 8) | (buf[p++] & 0xff);
            if (len < 0)
                throw new IOException("bad DER length");
        } else if (len == 0x80) {
            throw new IOException("indefinite length is not DER");
        }
        if (len > buf.length - p)
            throw new IOException("DER length " + len + " runs past the data");
        byte[] content = new byte[len];
        System.arraycopy(buf, p, content, 0, len);
        pos = p + len;
        return new DerValue(tag, content);
    }

    public BigInteger getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    /** Reads a SEQUENCE and returns its elements (startLen is only a size hint). */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerValue seq = getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence)
            throw new IOException("SEQUENCE expected");
        DerInputStream in = seq.toDerInputStream();
        List<DerValue> items = new ArrayList<>(Math.max(startLen, 1));
        while (in.available() > 0)
            items.add(in.getDerValue());
        return items.toArray(new DerValue[0]);
    }

    /** Bytes not yet read. */
    public int available() {
        return buf.length - pos;
    }

    /** Goes back to the first value. */
    public void reset() {
        pos = 0;
    }
}
