/*
 * Holds the DSA domain parameters p, q and g for the java.security AlgorithmParameters framework.
 * They are filled from a DSAParameterSpec or from DER bytes. engineInit(byte[]) reads the same
 * SEQUENCE of three INTEGERs that engineGetEncoded writes, so encoding and then decoding gives
 * back the same values. An init method must run first, because the getters, encoders and
 * engineToString read the fields without null checks.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAParameterSpec;

public class DSAParameters extends java.security.AlgorithmParametersSpi
{
    protected BigInteger prime;
    protected BigInteger subprime;
    protected BigInteger generator;
    /**
     * An indexed table of message pieces; the index used at each throw or append picks the text.
     */
    private static final String[] strings = descrambleStrings();
    protected void engineInit(java.security.spec.AlgorithmParameterSpec paramSpec)
        throws java.security.spec.InvalidParameterSpecException
    {
	// Any other spec type, null included, is rejected before any field changes, so a failed call
	// keeps the earlier values.
	if (!(paramSpec instanceof DSAParameterSpec))
	    throw new java.security.spec.InvalidParameterSpecException(strings[0]);
	prime = ((DSAParameterSpec)paramSpec).getP();
	subprime = ((DSAParameterSpec)paramSpec).getQ();
	generator = ((DSAParameterSpec)paramSpec).getG(); 
    }
    protected void engineInit(byte[] params)
        throws IOException
    {
        DerValue innerDerValue = new DerValue(params);
        if (innerDerValue.getTag() != DerValue.tag_Sequence)
	    throw new IOException(strings[9]);
	// Rewinds the sequence contents so that the three reads start at the first INTEGER.
	innerDerValue.getData().reset();
	prime = innerDerValue.getData().getInteger();
	subprime = innerDerValue.getData().getInteger();
	generator = innerDerValue.getData().getInteger();
	// Bytes left over after g mean the sequence held more than three elements; their count goes
	// into the message.
	if (innerDerValue.getData().available() != 0)
	    throw new IOException(strings[8] + innerDerValue.getData().available() + strings[7]);
    }
    /**
     * The format name is ignored, and every format is parsed as DER.
     */
    protected void engineInit(byte[] params, String format)
        throws IOException
    {
        engineInit(params);
    }
    protected java.security.spec.AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
        throws java.security.spec.InvalidParameterSpecException
    {
        try {
	  // The spec is returned only when the class named by the table entry equals the requested
	  // class or is a supertype of it.
	  if (Class.forName(strings[6]).isAssignableFrom(paramSpec))
	    return new DSAParameterSpec (prime, subprime, generator);
	} catch (ClassNotFoundException ex) {
	    throw new java.security.spec.InvalidParameterSpecException(strings[4] +
								       ex.getMessage());
	}
	throw new java.security.spec.InvalidParameterSpecException(strings[5]);
    }
    protected byte[] engineGetEncoded()
      throws IOException
    {
	DerOutputStream out = new DerOutputStream();
	DerOutputStream body = new DerOutputStream();
	body.putInteger(prime);
	body.putInteger(subprime);
	body.putInteger(generator);
	out.write(DerValue.tag_Sequence, body);
	return out.toByteArray();
    }
    protected byte[] engineGetEncoded(String format)
        throws IOException
    {
        return engineGetEncoded();
    }
    protected String engineToString()
    {
        return strings[2] + prime.toString() + strings[3] + subprime.toString() + strings[1] + generator.toString() + "\n";
    }
    // builds the table of XOR-scrambled string constants
    private static String[] descrambleStrings() {
        // Starting at -1 sends the first pass to the default branch, which fills entry 0. Values
        // of i from 0 to 8 then fill entries 1 to 9, and the pass with i equal to 8 returns the
        // table.
        int i = -1;
        String[] pieces = new String[10];
        String s = "";
        while (true) {
            String decoded = descramble(s);
            switch (i) {
                case 0: pieces[1] = decoded; s = ""; break;
                case 1: pieces[2] = decoded; s = ""; break;
                case 2: pieces[3] = decoded; s = ""; break;
                case 3: pieces[4] = decoded; s = ""; break;
                case 4: pieces[5] = decoded; s = ""; break;
                case 5: pieces[6] = decoded; s = ""; break;
                case 6: pieces[7] = decoded; s = ""; break;
                case 7: pieces[8] = decoded; s = ""; break;
                case 8: pieces[9] = decoded; return pieces;
                default: pieces[0] = decoded; s = ""; break;
            }
            i++;
        }
    }
    /**
     * Each character is XORed with one of five keys chosen by its position modulo 5, so position 7
     * uses the key for 2.
     */
    private static String descramble(String s) {
        char[] chars = s.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int key;
            switch (k % 5) {
                case 0: key = 17; break;
                case 1: key = 83; break;
                case 2: key = 59; break;
                case 3: key = 72; break;
                default: key = 51; break;
            }
            chars[k] = (char) (chars[k] ^ key);
        }
        return new String(chars).intern();
    }
}
