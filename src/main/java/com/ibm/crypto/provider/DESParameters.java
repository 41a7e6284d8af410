/*
 * Holds the 8-byte initialization vector for DES modes and converts it between an IvParameterSpec,
 * a DER OCTET STRING encoding and a hex dump for display. Either engineInit form sets iv, and the
 * getters and encoders read it, so an init must come first. Error messages and the name of the
 * accepted spec class come from the static strings table.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DESParameters extends AlgorithmParametersSpi {
    /**
     * The IV. It is null until an engineInit succeeds and exactly 8 bytes afterwards.
     */
    private byte iv[];
    private static final String strings[];

    public DESParameters() {
        iv = null;
    }

    protected void engineInit(AlgorithmParameterSpec spec)
            throws InvalidParameterSpecException {
        // Only an IvParameterSpec is accepted, and its IV must be exactly 8 bytes, the DES block
        // size. The array is cloned, so later changes by the caller do not reach this object.
        if (!(spec instanceof IvParameterSpec))
            throw new InvalidParameterSpecException(strings[1]);
        byte ivBytes[] = ((IvParameterSpec) spec).getIV();
        if (ivBytes.length != 8)
            throw new InvalidParameterSpecException(strings[3]);
        iv = ivBytes.clone();
    }

    protected void engineInit(byte encoded[]) throws IOException {
        Object obj = null;
        DerInputStream in;
        try {
            in = new DerInputStream(encoded);
        } catch (ArrayIndexOutOfBoundsException e) {
            // A malformed buffer can make DerInputStream index past its end, and that case is
            // reported as IOException like other parse errors.
            throw new IOException(e.getMessage());
        }
        // The encoding must be a single OCTET STRING of 8 bytes with nothing after it; trailing
        // data or any other length is rejected. The parsed array is stored as is.
        byte octets[] = in.getOctetString();
        if (in.available() != 0)
            throw new IOException(strings[6]);
        if (octets.length != 8)
            throw new IOException(strings[3]);
        else
            iv = octets;
    }

    /**
     * The format name is ignored, and every input is parsed as DER.
     */
    protected void engineInit(byte encoded[], String format) throws IOException {
        engineInit(encoded);
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
            throws InvalidParameterSpecException {
        try {
            // The accepted class is loaded by name. The request passes when that class is the
            // requested one or a supertype of it, and the returned spec wraps iv.
            Class ivSpecClass = Class.forName(strings[0]);
            if (!ivSpecClass.isAssignableFrom(paramSpec))
                throw new InvalidParameterSpecException(strings[1]);
            else
                return new IvParameterSpec(iv);
        } catch (ClassNotFoundException e) {
            // A ClassNotFoundException for that name becomes InvalidParameterSpecException, with
            // the loader's message appended.
            throw new InvalidParameterSpecException(strings[2]
                    + e.getMessage());
        }
    }

    protected byte[] engineGetEncoded() throws IOException {
        // The DER form is tag 0x04, a length byte and then the IV. For 8 bytes the output is 04 08
        // followed by the 8 IV bytes, 10 bytes in all, which engineInit(byte[]) reads back.
        DerOutputStream out = new DerOutputStream();
        out.putOctetString(iv);
        return out.toByteArray();
    }

    /**
     * The format is ignored here, as in engineInit(byte[], String).
     */
    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    protected String engineToString() {
        // The result is a fixed prefix, the HexDumpEncoder dump of iv and a fixed suffix, with
        // prefix and suffix taken from the strings table.
        String s = strings[5];
        HexDumpEncoder encoder = new HexDumpEncoder();
        s = s + encoder.encodeBuffer(iv);
        s = s + strings[4];
        return s;
    }

    // Decodes the XOR-masked string table
    static {
        // Seven entries are decoded with the same scheme as the other provider classes: states -1
        // to 5 fill slots 0 to 6, and state 5 publishes the table.
        String table[] = new String[7];
        int index = 0;
        String s = "";
        int state = -1;
        while (true) {
            char chars[] = s.toCharArray();
            int length = chars.length;
            for (int k = 0; length > k; k++)
                switch (k % 5) {
                case 0: // '\0'
                    chars[k] ^= 0x7d;
                    break;

                case 1: // '\001'
                    chars[k] ^= 0x68;
                    break;

                case 2: // '\002'
                    chars[k] ^= 0x67;
                    break;

                case 3: // '\003'
                    chars[k] ^= 0x18;
                    break;

                default:
                    chars[k] ^= 0x7c;
                    break;
                }
            String decoded = (new String(chars)).intern();
            switch (state) {
            default:
                table[index] = decoded;
                index = 1;
                s = "";
                state = 0;
                continue;

            case 0:
                table[index] = decoded;
                index = 2;
                s = "";
                state = 1;
                continue;

            case 1:
                table[index] = decoded;
                index = 3;
                s = "";
                state = 2;
                continue;

            case 2:
                table[index] = decoded;
                index = 4;
                s = "";
                state = 3;
                continue;

            case 3:
                table[index] = decoded;
                index = 5;
                s = "";
                state = 4;
                continue;

            case 4:
                table[index] = decoded;
                index = 6;
                s = "";
                state = 5;
                continue;

            case 5:
                table[index] = decoded;
                strings = table;
                break;
            }
            break;
        }
    }
}
