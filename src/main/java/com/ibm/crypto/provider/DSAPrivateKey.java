/*
 * A DSA private key that holds x, with the group parameters kept in the inherited algorithm
 * identifier. It can be built from x, p, q and g, which stores x as a DER INTEGER in the key bytes
 * and then encodes. It can also be built from an encoded key-info blob, which is passed to the
 * inherited decode.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.spec.InvalidParameterSpecException;

final class DSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.DSAPrivateKey, Serializable
{
    static final long serialVersionUID = 6681063074876594473L;
    private BigInteger x;
    private static final String strings = descrambleStrings();
    public DSAPrivateKey(BigInteger x, BigInteger p, BigInteger q, BigInteger g)
	throws InvalidKeyException
    {
	this.x = x;
	algid = new AlgIdDSA(p, q, g);
	try{
	    key = new DerValue(DerValue.tag_Integer, x.toByteArray()).toByteArray();
	    encode();
	}catch(IOException e){
	    // An encoding failure becomes InvalidKeyException, with the table text put in front of the
	    // cause's message.
	    throw new InvalidKeyException(strings + e.getMessage());
	}
    }
    public DSAPrivateKey(byte[] keyInfo)
      throws InvalidKeyException
    {
	try{
	    decode(keyInfo);
	}catch(IOException e){
	    throw new InvalidKeyException(e.getMessage());
	}         
    }
    public java.security.interfaces.DSAParams getParams()
    {
	try{
	    // The identifier itself is used when it implements DSAParams. Otherwise a spec is
	    // converted from its AlgorithmParameters. The result is null when there are none or the
	    // conversion fails.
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
    public BigInteger getX()
    {
	return x;
    }
    protected void parseKeyBits()
        throws IOException
    {
	// Reads x back as a single DER INTEGER, the reverse of the constructor's encoding.
	DerInputStream in = new DerInputStream(key);
	try{
	    x = in.getInteger();
	}catch (IOException e){
	    // Rethrown as a new IOException that carries the same message.
	    throw new IOException(e.getMessage());
	}      
    }
    // decodes the XOR-scrambled string constant
    private static String descrambleStrings() {
        // Each character is XORed with a key picked by its position modulo 5, and the result is
        // interned.
        char[] chars = "".toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int key;
            switch (k % 5) {
                case 0: key = 53; break;
                case 1: key = 103; break;
                case 2: key = 61; break;
                case 3: key = 39; break;
                default: key = 39; break;
            }
            chars[k] = (char) (chars[k] ^ key);
        }
        return new String(chars).intern();
    }
}
