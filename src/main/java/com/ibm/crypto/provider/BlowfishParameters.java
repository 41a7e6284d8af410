/*
 * Holds the 8-byte initialisation vector (IV) for Blowfish as an AlgorithmParametersSpi. The IV
 * can be set from an IvParameterSpec or from a DER encoding that is a single OCTET STRING. It can
 * be read back as an IvParameterSpec, as that same DER form, or as a hex dump. Messages and a
 * class name come from a string table that the static block fills once, before any method can run.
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

public final class BlowfishParameters extends AlgorithmParametersSpi {
    /**
     * Stays null until one of the engineInit overloads succeeds, and every getter reads it as that
     * call left it.
     */
    private byte[] iv = null;    

    /**
     * Filled once by the static block with slots 0 to 6 in order; the methods use the entries as
     * error messages, a class name and the text around the hex dump.
     */
    private static final String[] strings;
    // XOR-decodes the string table
    static {
            String[] pieces = new String[7];
            String[] current = pieces;
            int index = 0;
            {
			String input = "";
			int i = -1;
			// Each pass produces one entry, and last (the state set by the previous pass) picks
			// its slot and the next state. It starts at -1, so the default branch fills slot 0.
			while(true) {
            int last = i;
            char[] chars = input.toCharArray();
            int l = chars.length;            
            for(int j=0;l>j;j++) {
				char[] cs = chars;
				int idx = j;
				int off;
				char c = cs[idx];
				// The XOR key repeats every five characters, so character j is combined with the
				// value chosen by j % 5.
				int mod = j % 5;
				switch(mod) {
					case 0:
						off = 0x5c;
						break;
					case 1:
						off = 0x39;
						break;
					case 2:
						off = 0x2d;
						break;
					case 3:
						off = 0x38;
						break;
					default:
						off = 0x39;
						break;
				}
				char ret = (char) (c ^ off);
				cs[idx] = ret;
			}

{
	String str = new String(chars);
	String tmp = str.intern();
	int op = l;
	switch(last) {
	case 0:
		current[index] = tmp;
		current = pieces;
		index = 2;
		input = "";
		i = 1;
		continue;
	case 1:
		current[index] = tmp;
		current = pieces;
		index = 3;
		input = "";
		i = 2;
		continue;
	case 2:
		current[index] = tmp;
		current = pieces;
		index = 4;
		input = "";
		i = 3;
		continue;
	case 3:
		current[index] = tmp;
		current = pieces;
		index = 5;
		input = "";
		i = 4;
		continue;
	case 4:
		current[index] = tmp;
		current = pieces;
		index = 6;
		input = "";
		i = 5;
		continue;
	case 5:
		current[index] = tmp;
		// Only this final state assigns the field and breaks out of the loop; every other state
		// continues.
		strings = pieces;
		break;
	default:                            
		current[index] = tmp;
		current = pieces;
		index = 1;
		input = "";
		i = 0;
		continue;
	}
	break;
}

		}
		}
	}

    protected void
    engineInit(AlgorithmParameterSpec spec)
    throws InvalidParameterSpecException
    {
        if (spec instanceof IvParameterSpec)
            {
                byte[] temp = ((IvParameterSpec)spec).getIV();

                // Any length other than 8 is rejected before the field is touched, so a failed
                // call leaves an earlier IV in place.
                if (temp.length != 8)
                    throw new InvalidParameterSpecException(strings[0]);

                // Cloning keeps later changes to the caller's array from reaching this object.
                iv = temp.clone();
            }

        else {
            throw new InvalidParameterSpecException(strings[1]);
        }
    }

    protected void
    engineInit(byte[] params)
    throws IOException
    {
        DerInputStream in = null;
        
        try {
        	in = new DerInputStream(params);
        }
        catch(ArrayIndexOutOfBoundsException e) {
        	// Malformed input that makes the DER reader index past the buffer is reported as the
        	// IOException this overload declares.
        	throw new IOException(e.getMessage());
        }
        
        byte[] temp = in.getOctetString();

        // The input must hold exactly one OCTET STRING. Trailing bytes after it are rejected, and
        // so is a payload that is not 8 bytes long.
        if (in.available() == 0)
            {
                if (temp.length != 8)
                    throw new IOException(strings[0]);

                iv = temp;
            }
        else {
            throw new IOException(strings[6]);
        }
    }

    protected void
    engineInit(byte[] params, String type)
    throws IOException
    {
        // The format name is ignored, so every format is parsed as the plain DER form.
        engineInit(params);
    }	

    protected AlgorithmParameterSpec
    engineGetParameterSpec(Class spec)
    throws InvalidParameterSpecException
    {
        try {
            // The class is looked up by a name taken from the table, and a spec is built only when
            // that class is assignable from the requested one.
            Class ivpsClass = Class.forName(strings[5]);

            if (ivpsClass.isAssignableFrom(spec)) {
                return new IvParameterSpec(iv);
            } else {
                throw new InvalidParameterSpecException(strings[1]);
            }
        }
        catch (ClassNotFoundException e) {
            throw new InvalidParameterSpecException(strings[4] + e.getMessage());
        }
    }

    protected byte[]
    engineGetEncoded()
    throws IOException
    {
        DerOutputStream out = new DerOutputStream();

        // Writes the same single OCTET STRING form that engineInit(byte[]) reads, so encoding and
        // parsing round-trip.
        out.putOctetString(iv);

        return out.toByteArray();
    }

    protected byte[]
    engineGetEncoded(String type)
    throws IOException
    {
        return engineGetEncoded();
    }

    protected String
    engineToString()
    {
        // The hex dump of the IV is placed between two strings from the table.
        String s = strings[3];
        HexDumpEncoder e = new HexDumpEncoder();
        s += e.encodeBuffer(iv);
        s += strings[2];
        return s;
    }

}
