/*
 * Holds GCM parameters as an AlgorithmParametersSpi. engineInit accepts only a GCMParameterSpec,
 * keeping its own copy of the IV and the tag length, and engineGetParameterSpec rebuilds a
 * GCMParameterSpec from those two fields. Encoded forms are not supported: both byte-array init
 * methods and both encoding methods throw IOException. Exception messages come from constants
 * decoded at class load.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.GCMParameterSpec;

public class GCMParameters extends AlgorithmParametersSpi implements AESConstants,GCMConstants
{
	/*	
     * Fields
     */
    private byte[] iv;
    private byte[] extra;
    /**
     * -1 means no tag length has been recorded yet, and engineGetParameterSpec then falls back to
     * 128.
     */
    private int tLen = -1;

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
    	// A null spec also fails instanceof, so it gets the same exception.
    	if (!(paramSpec instanceof GCMParameterSpec)) {
            throw new InvalidParameterSpecException(strings[0]);
        }
    	// The clone gives this object its own IV array, so later changes to the spec's array
    	// cannot reach it.
    	iv = ((GCMParameterSpec)paramSpec).getIV().clone();
    	tLen = ((GCMParameterSpec)paramSpec).getTLen();

    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
    	throw new IOException(strings[1]);
    }

    @Override
    protected void engineInit(byte[] params, String format)
            throws IOException {
        // The format is ignored, and the call ends in the same IOException.
        engineInit(params);
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
            throws InvalidParameterSpecException {
    	if (GCMParameterSpec.class.isAssignableFrom(specClass)) {
    		if(extra != null) {
                // After init, tLen holds the spec's value, so a spec built with 96 yields 96 here.
                if(tLen != -1) { // Override whatever was set
                	return new GCMParameterSpec(tLen, iv);
                } else { 
                	return new GCMParameterSpec(128, iv);
                }
            } else {
                if(tLen != -1) { // Override whatever was set
                	return new GCMParameterSpec(tLen, iv);
                } else {
                	return new GCMParameterSpec(128, iv);
                }
            }    		
    	} else {
    		throw new InvalidParameterSpecException(strings[0]);
    	}
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        // No encoded form exists, so both encoding overloads end in this exception.
        throw new IOException(strings[2]);
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    @Override
    protected String engineToString() {
        return null;
    }
	
    /*
     * Scrambled strings, decoded when the class is loaded
     */
    private static final String[] strings = new String[3];
    static {
        strings[0] = unScramble("");
        strings[1] = unScramble("");
        strings[2] = unScramble("");
    }

    // Decodes a scrambled string by XOR with a repeating five-value mask
    private static String unScramble(String scrambledString) {
        char[] chars = scrambledString.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            // The masks cycle 28, 58, 41, 85, 41; for example, positions 2 and 4 both use 41.
            switch (pos % 5) {
            case 0:
                mask = 28;
                break;
            case 1:
                mask = 58;
                break;
            case 2:
                mask = 41;
                break;
            case 3:
                mask = 85;
                break;
            default:
                mask = 41;
                break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        return new String(chars).intern();
    }
}
