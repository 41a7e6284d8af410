/*
 * A DSA public key that holds y on top of the inherited X.509 key encoding, with p, q and g
 * carried by the algorithm identifier. Building it from y, p, q and g stores y as a DER INTEGER in
 * the key bytes and then encodes. Building it from bytes passes them to the inherited decode, and
 * parseKeyBits reads y out of the key bytes.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.spec.InvalidParameterSpecException;

final class DSAPublicKey extends X509Key implements java.security.interfaces.DSAPublicKey, Serializable
{
    static final long serialVersionUID = -2034453286688059956L;
    /**
     * The public value, kept in step with the DER INTEGER in the inherited key bytes.
     */
    private BigInteger y;
    /**
     * A three-entry table: entry 0 for encoding errors, entry 1 for parse errors, and entry 2 as
     * the toString label.
     */
    private static final String[] strings = descrambleStrings();
    public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g)
	throws InvalidKeyException
    {
	this.y = y;
	algid = new AlgIdDSA(p, q, g);
	try{
	    // toByteArray gives the big-endian two's-complement form that a DER INTEGER holds.
	    key = new DerValue(DerValue.tag_Integer, y.toByteArray()).toByteArray();
	    encode();
	}catch(IOException e){
	    throw new InvalidKeyException(strings[0] + e.getMessage());
	}
    }
    public DSAPublicKey(byte[] publicKey)
	throws InvalidKeyException
    {
	decode(publicKey);
    }
    public BigInteger getY()
    {
	return y;
    }
    public java.security.interfaces.DSAParams getParams()
    {
	try{
	    // The same lookup as the private key uses. It returns the identifier itself when it
	    // implements DSAParams, otherwise a spec converted from its AlgorithmParameters, or null
	    // when neither is available.
	    if (algid instanceof java.security.interfaces.DSAParams)
	        return (java.security.interfaces.DSAParams)algid;
	    AlgorithmParameters algParams = algid.getAlgParameters();
	    if (algParams == null)
	        return null;
	    return (java.security.spec.DSAParameterSpec)algParams.getParameterSpec(java.security.spec.DSAParameterSpec.class);
	}catch (InvalidParameterSpecException e){
	    return null;
	}
    }
    protected void parseKeyBits()
        throws InvalidKeyException
    {
	try{
	    // A malformed INTEGER becomes InvalidKeyException, so callers see one exception type for
	    // bad key bytes.
	    y = new DerInputStream(key).getInteger();
	}catch (IOException e){
	    throw new InvalidKeyException(strings[1] + e.getMessage());
	}      
    }
    public String toString()
    {
	// Prints y in decimal after the label.
	return strings[2] + y.toString() + "\n";
    }
    // builds the table of XOR-scrambled string constants
    private static String[] descrambleStrings() {
        // The first pass, with i at -1, fills entry 0 through the default branch. An i of 0 then
        // fills entry 1, and an i of 1 fills entry 2 and returns.
        int i = -1;
        String[] pieces = new String[3];
        String s = "";
        while (true) {
            String decoded = descramble(s);
            switch (i) {
                case 0: pieces[1] = decoded; s = ""; break;
                case 1: pieces[2] = decoded; return pieces;
                default: pieces[0] = decoded; s = ""; break;
            }
            i++;
        }
    }
    /**
     * XORs each character with one of five keys chosen by position modulo 5, so positions 0 and 5
     * share a key, and then interns the result.
     */
    private static String descramble(String s) {
        char[] chars = s.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int key;
            switch (k % 5) {
                case 0: key = 74; break;
                case 1: key = 22; break;
                case 2: key = 17; break;
                case 3: key = 8; break;
                default: key = 98; break;
            }
            chars[k] = (char) (chars[k] ^ key);
        }
        return new String(chars).intern();
    }
}
