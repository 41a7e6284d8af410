package com.ibm.crypto.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBM (Password-Based MAC)
 */
public final class PBM
extends MacSpi implements Cloneable {

    private static final int MAC_LENGTH = 20;
    private static final int BLOCK_SIZE = 64;
    private static final String PROVIDER_NAME = PBM.decrypt("");

    private Mac mac = null;

    public PBM() throws NoSuchAlgorithmException
    {
        // Check to see if the caller is trusted to use this class.
        if (!IBMJCE.isClassVerified(getClass())) {
            throw new SecurityException(strings[0]);
        }
    }

    /**
     * Returns the length of the MAC (in bytes).
     *
     * @return the MAC length
     */
    @Override
    protected int engineGetMacLength()
    {
        return MAC_LENGTH;
    }

    /**
     * Initializes the PBM with the given (passKey
     * and PBMParameterSpec) parameters.
     *
     * @param passKey the passKey
     * @param params the parameters
     *
     * @exception InvalidKeyException if the given key is
     * inappropriate for initializing this MAC
     * @exception InvalidAlgorithmParameterException if the given
     * parameters are inappropriate
     */
    @Override
    protected void engineInit(Key passKey, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	if (passKey == null || !(passKey instanceof SecretKey)) {
	    throw new InvalidKeyException(strings[15]);
	}
	byte[] passBytes = passKey.getEncoded();
	if (passBytes == null || passBytes.length == 0)  {
	    throw new InvalidKeyException(strings[9]);
	}

	if (!(params instanceof PBMParameterSpec)) {
	    throw new InvalidAlgorithmParameterException(strings[8]);
	}
	byte[] salt =
	    ((PBMParameterSpec) params).getSalt();
	if (salt == null || salt.length == 0) {
	    throw new InvalidAlgorithmParameterException(strings[10]);
	}

	int iterationCount =
	    ((PBMParameterSpec) params).getIterationCount();

	if (iterationCount < 1) {
	    throw new InvalidAlgorithmParameterException(strings[5]);
	}

	AlgorithmId owf = 
	    ((PBMParameterSpec) params).getOwf();
	if (owf == null) {
	    throw new InvalidAlgorithmParameterException(strings[11]);
	}
	MessageDigest md = null;
	String owfName = owf.getName();
	if (!((owfName.equalsIgnoreCase(strings[3])) || (owfName.equalsIgnoreCase(strings[4])))) {
	    throw new InvalidAlgorithmParameterException(strings[13] +
							 owfName + 
							    strings[1]);
	}
	try {
	    try {
		md = MessageDigest.getInstance(owfName, PROVIDER_NAME);
	    } catch (NoSuchProviderException e) {
		md = MessageDigest.getInstance(owfName);
	    }
	} catch (NoSuchAlgorithmException e) {
	    throw new InvalidAlgorithmParameterException(strings[13] +
							 owfName + strings[1]);
	}

	AlgorithmId mac = 
	    ((PBMParameterSpec) params).getMac();
	if (mac == null) {
	    throw new InvalidAlgorithmParameterException(strings[2]);
	}
	String macName = mac.getName();
	if (!((macName.equalsIgnoreCase(strings[7])) || (macName.equalsIgnoreCase(strings[14])))) {
	    throw new InvalidAlgorithmParameterException(strings[6] +
							 macName +
							    strings[1]);
	}
	try {
	    try {
		this.mac = Mac.getInstance(macName, PROVIDER_NAME);
	    } catch (NoSuchProviderException e) {
		this.mac = Mac.getInstance(macName);
	    }
	} catch (NoSuchAlgorithmException e) {
	    throw new InvalidAlgorithmParameterException(strings[6] +
							 macName + strings[1]);
	}

	byte[] baseKey = new byte[passBytes.length + salt.length];
	System.arraycopy(passBytes, 0, baseKey, 0, passBytes.length);
	System.arraycopy(salt, 0, baseKey, passBytes.length, salt.length);
	while ((iterationCount--) > 0) {
	    baseKey = md.digest(baseKey);
	}
	SecretKeySpec mackey =  
	    new SecretKeySpec(baseKey, strings[12]);
	this.mac.init(mackey);
	
	for (int i = 0; i < passBytes.length; i++) passBytes[i] = 0;
	for (int i = 0; i < salt.length; i++) salt[i] = 0;
	passBytes = null;
	salt = null;
    }

    /**
     * Processes the given byte.
     *
     * @param input the input byte to be processed
     */
    @Override
    protected void engineUpdate(byte input)
    {
	mac.update(input);
    }


    /**
     * Processes the first <code>len</code> bytes in <code>input</code>,
     * starting at <code>offset</code> inclusive.
     *
     * @param input the input buffer
     * @param offset the offset in <code>input</code> where the input
     * starts
     * @param len the number of bytes to process
     */
    @Override
    protected void engineUpdate(byte[] input, int offset, int len)
    {
	mac.update(input, offset, len);
    }


    /**
     * Completes the MAC computation and resets the MAC for further use,
     * maintaining the secret key that the MAC was initialized with.
     *
     * @return the MAC result
     */
    @Override
    protected byte[] engineDoFinal()
    {	
	return mac.doFinal();	
    }


    /**
     * Resets the MAC for further use, maintaining the secret key
     * that the MAC was initialized with.
     */
    @Override
    protected void engineReset()
    {
	mac.reset();
    }

    public Object clone() throws CloneNotSupportedException
    {
	PBM that = (PBM) super.clone();
	if (mac != null) that.mac = (Mac) mac.clone();
	return that;
    }

    private static final String[] strings = /* encrypted string table */
    {
        PBM.decrypt(""),
        PBM.decrypt(""),
        PBM.decrypt(""),
        PBM.decrypt(""),
        PBM.decrypt(""),
        PBM.decrypt(""),
        PBM.decrypt(""),
        PBM.decrypt(""),
        PBM.decrypt(""),
        PBM.decrypt(""),
        PBM.decrypt(""),
        PBM.decrypt(""),
        PBM.decrypt(""),
        PBM.decrypt(""),
        PBM.decrypt(""),
        PBM.decrypt(""),
    };
 
    private static String decrypt(String encrypted) {
	String decrypted = ""; 
	int len; 

	if (encrypted != null) {
	    char[] encrypt = encrypted.toCharArray();
	    len = encrypt.length;
    
	    for (int i=0; i<len; i++) {
		int mask;
		switch (i % 5) {
		case 0:  mask = 0x09; break; 
		case 1:  mask = 0x3D; break; 
		case 2:  mask = 0x23; break; 
		case 3:  mask = 0x7A; break; 
		default: mask = 0x34; break; 
		}
	    
		// Decrypt by XORing each character with a mask.
		encrypt[i] = (char) (encrypt[i] ^ mask);
	    }

	    // Convert the array to a string and intern it.
	    decrypted = new String(encrypt);
	    decrypted = decrypted.intern();	    
	}

	return(decrypted);

    } // decrypt
}
