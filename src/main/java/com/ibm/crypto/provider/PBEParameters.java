/*
 * Holds a PBE salt and iteration count and converts them between a PBEParameterSpec, a DER
 * encoding and a readable dump. Either engineInit form fills the two fields, which the spec
 * getter, the encoders and engineToString then read, so an init call must come before them. The
 * encoding is a SEQUENCE holding an OCTET STRING salt followed by an INTEGER count, and decoding
 * checks for exactly that shape.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

public final class PBEParameters
    extends AlgorithmParametersSpi
{
    /**
     * Salt bytes; stays null until an engineInit call sets it, which the getters and encoders rely
     * on having happened.
     */
    private byte[] salt;
    private int iterationCount;

    protected void
    engineInit( AlgorithmParameterSpec paramSpec)
	throws InvalidParameterSpecException
    {
	if ( ! (paramSpec instanceof PBEParameterSpec))
	    throw( new InvalidParameterSpecException( strings[6]));
	// Keeps its own copy of the salt array obtained from the spec, so the array stored here is not
	// shared.
	salt = ((PBEParameterSpec)paramSpec).getSalt().clone();
	iterationCount = ((PBEParameterSpec)paramSpec).getIterationCount();
    }

    protected void
    engineInit( byte[] params)
	throws IOException
    {
	try {
	    DerValue d = new DerValue( params);
	    // Only a SEQUENCE is accepted; any other outer tag is reported as an IOException.
	    if (d.getTag() != DerValue.tag_Sequence)
		throw( new IOException( strings[4]));
	    // The content stream is reset before the two elements are read in order: salt first, then
	    // count.
	    d.getData().reset();
	    salt = d.getData().getOctetString();
	    iterationCount = d.getData().getInteger().intValue();
	    // Bytes left after the salt and count mean the sequence has extra elements, so the input
	    // is rejected rather than partly accepted.
	    if (d.getData().available() != 0)
		throw( new IOException( strings[3]));
	}
	catch (NumberFormatException nfe) {
	    // Number format problems while reading are turned into IOException, the one checked
	    // exception this method declares.
	    throw( new IOException( strings[2]));
	}
    }

    protected void
    engineInit( byte[] params, String decodingMethod)
	throws IOException
    {
	// The decoding method name is ignored; DER is the only format handled.
	engineInit( params);
    }

    protected AlgorithmParameterSpec
    engineGetParameterSpec( Class paramSpec)
	throws InvalidParameterSpecException
    {
	try {
	    // A spec is returned only when the requested class is the class named in the string table
	    // or a supertype of it, and it is built fresh from the stored salt and count.
	    if (Class.forName( strings[7]).isAssignableFrom( paramSpec))
		return( new PBEParameterSpec( salt, iterationCount));
	    else
		throw( new InvalidParameterSpecException( strings[6]));
	}
	catch (ClassNotFoundException cnfe) {
	    // If the named class cannot be loaded, the loader's message is appended to the table text.
	    throw( new InvalidParameterSpecException( strings[5]+cnfe.getMessage()));
	}
    }

    protected byte[]
    engineGetEncoded()
	throws IOException
    {
	DerOutputStream p = new DerOutputStream();
	DerOutputStream paramRep = new DerOutputStream();
	paramRep.putOctetString( salt);
	paramRep.putInteger( BigInteger.valueOf( iterationCount));
	// Wraps the salt and count, written in that order, in one SEQUENCE, matching the order
	// engineInit(byte[]) reads them back.
	p.write( DerValue.tag_Sequence, paramRep);
	return( p.toByteArray());
    }

    protected byte[]
    engineGetEncoded( String encodingMethod)
	throws IOException
    {
	// The encoding method name is ignored; the result is the same DER form.
	return( engineGetEncoded());
    }

    protected String 
    engineToString()
    {
	String s = strings[1];
	com.ibm.misc.HexDumpEncoder dumper = new com.ibm.misc.HexDumpEncoder();
	// The salt appears as a hex dump, followed by the iteration count in decimal on its own line.
	s += dumper.encodeBuffer( salt);
	s += "";
	s += strings[0]+BigInteger.valueOf( iterationCount).toString()+"\n";
	return( s);
    }

    private static final String[] strings;
    // Decodes the XOR-encoded string table
    static {
	String[] table = new String[8];
	int stringNum = 0;
	String encString = "";
	int step = -1;
	while (true) {
	    int currentStep = step;
	    char[] chars = encString.toCharArray();
	    for (int i = 0; i < chars.length; i++) {
		int key;
		switch (i % 5) {
		    case 0:
			key = 0x78;
			break;
		    case 1:
			key = 0x6F;
			break;
		    case 2:
			key = 0x0B;
			break;
		    case 3:
			key = 0x18;
			break;
		    default:
			key = 0x07;
			break;
		}
		chars[i] = (char) (chars[i] ^ key);
	    }
	    String decString = new String( chars).intern();
	    if (currentStep == 6) {
		table[stringNum] = decString;
		break;
	    }
	    table[stringNum] = decString;
	    stringNum = currentStep + 2;
	    encString = "";
	    step = currentStep + 1;
	}
	strings = table;
    }
}
