package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

// This class implements the key protection algorithm used to
// safe-guard private keys stored in a key store.
//
// The protected private key is wrapped in a PKCS#8
// PrivateKeyInfo structure.

final class KeyProtector {

    private static final String[] strings = new String[] {
      decode(""), decode(""),
      decode(""), decode(""),
      decode("") };

    // OID of the key protection scheme.
    private static final String keyProtectionOid = decode("");

    // Algorithm used to digest passwords.
    private static final String digestAlgorithm = decode("");

    private static final int saltLength = 20;
    private static final int digestLength = 20;

    private MessageDigest digest;
    private byte[]        passwordBytes; // representing the password string

    // messages are stored masked with a five-char XOR pattern
    private static String decode(String masked) {
	char[] chars = masked.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
	    case 0: mask = 104; break;
	    case 1: mask = 68; break;
	    case 2: mask = 124; break;
	    case 3: mask = 11; break;
	    default: mask = 93; break;
	    }
	    chars[i] ^= mask;
	}
	return new String(chars).intern();
    }

    public KeyProtector(char[] password) throws NoSuchAlgorithmException {

	if (password == null)
	    throw new IllegalArgumentException(strings[1]);

	try {
	    digest = MessageDigest.getInstance(digestAlgorithm,strings[0]);
	} catch (NoSuchProviderException nspe) {
	    digest = MessageDigest.getInstance(digestAlgorithm);
	}
	
	// prepare the password bytes.
	passwordBytes = new byte[2 * password.length];
	int offset = 0;
	for (int i = 0; i < password.length; i++) {
	    passwordBytes[offset++] = (byte) (password[i] >> 8);
	    passwordBytes[offset++] = (byte) password[i];
	}
    }


    // Deletion of the temporary password bytes.
    @Override
    protected void finalize() {
	if (passwordBytes != null) {
	    Arrays.fill(passwordBytes, (byte) 0);
	    passwordBytes = null;
	}
    }

    // out format:
    // +-----------+--------------------------------+------------------+
    // | salt(20b) | key XOR digest(pwd + salt)...  |   digest(pwd+key)|
    // +-----------+--------------------------------+------------------+
    // total: bytes(key.length) + 40
    public byte[] protect(Key key) throws KeyStoreException {
	if (key == null) throw new IllegalArgumentException(strings[4]);

	byte[] encoded = key.getEncoded();
	int numOfIterations = encoded.length/digestLength;
	if (encoded.length % digestLength != 0)
	    numOfIterations++;

	byte[] out =
	    new byte[saltLength + encoded.length + digestLength];

	// create the salt

	byte[] xorKey;
	byte[] y;
	byte[] salt = new byte[saltLength];
	new SecureRandom().nextBytes(salt);
	xorKey = new byte[encoded.length];

	// computing the key stream: each block is digest(pwd + previous
	// block), starting from the salt
	y = salt;
	int i = 0;
	int xorOffset = 0;

	while (i < numOfIterations) {
	    digest.update(passwordBytes);
	    digest.update(y);
	    y = digest.digest();
	    digest.reset();
	    if (i < numOfIterations - 1)
		System.arraycopy(y, 0, xorKey, xorOffset, y.length);
	    else
		System.arraycopy(y, 0, xorKey, xorOffset, xorKey.length - xorOffset);
	    i++;
	    xorOffset += digestLength;
	}

	y = new byte[encoded.length];
	for (int j = 0; j < y.length; j++) {
	    y[j] = (byte) (encoded[j] ^ xorKey[j]);
	}

	int offset = 0;

	System.arraycopy(salt, 0, out, offset, salt.length);
	offset += salt.length;
	System.arraycopy(y, 0, out, offset, y.length);
	offset += y.length;

	// compute digest: digest(pwd + key).

	digest.update(passwordBytes);

	// As we're done with the passwordBytes, clear it to remove
	// as much exposure as possible.

        Arrays.fill(passwordBytes, (byte) 0);
	passwordBytes = null;

	digest.update(encoded);
	byte[] cumDigest = digest.digest();

	digest.reset();
	System.arraycopy(cumDigest, 0, out, offset, cumDigest.length);

	// build the private key info

	try {
	    AlgorithmId algid =
		new AlgorithmId(new ObjectIdentifier(keyProtectionOid));
	    PrivateKeyInfo privKey = new PrivateKeyInfo(algid, out, null);
	    return privKey.getEncoded();
	} catch (Exception e) {
	    throw new KeyStoreException(e.getMessage());
	}
    }


    public Key recover(PrivateKeyInfo pki) throws UnrecoverableKeyException {
	if (!pki.getAlgorithmId().getOID().toString().equals(keyProtectionOid))
	    throw new UnrecoverableKeyException(strings[3]);

	int offset = 0;
	// parse input
	byte[] iEncoded = pki.getKeyBytes();
	byte[] curMID = new byte[saltLength];
	System.arraycopy(iEncoded, 0, curMID, 0, curMID.length);
	offset += curMID.length;

	int numOfIterations = 
	    (iEncoded.length - saltLength - digestLength)/digestLength;
	if (
	    (iEncoded.length - saltLength - digestLength)%digestLength != 0)
	    numOfIterations++;

	byte[] maskedKey;
	byte[] xorKey;
  
	maskedKey = new byte[iEncoded.length - saltLength - digestLength];
	System.arraycopy(iEncoded, offset, maskedKey, 0, maskedKey.length);
	xorKey = new byte[maskedKey.length]; 

	// computing the key stream: each block is digest(pwd + previous
	// block), starting from the salt
	int i = 0;
	int xorOffset = 0;
	byte[] encoded;

	while (i < numOfIterations) {
	    digest.update(passwordBytes);
	    digest.update(curMID);
	    curMID = digest.digest();
	    digest.reset();
	    if (i < numOfIterations - 1)
		System.arraycopy(curMID, 0, xorKey, xorOffset, curMID.length);
	    else
		System.arraycopy(curMID, 0, xorKey, xorOffset, xorKey.length - xorOffset);
	    i++;
	    xorOffset += digestLength;
	}
  
	encoded = new byte[maskedKey.length];
	for (int j = 0; j < encoded.length; j++) {
	    encoded[j] = (byte) (maskedKey[j] ^ xorKey[j]);
	}

	digest.update(passwordBytes);

	// As we're done with the passwordBytes, clear it to remove
	// as much exposure as possible.

	Arrays.fill(passwordBytes, (byte) 0);
	passwordBytes = null;

	digest.update(encoded);
	byte [] cumDigest = digest.digest();
	digest.reset();
	byte[] storedDigest = Arrays.copyOfRange(iEncoded,
	    saltLength + maskedKey.length, saltLength + maskedKey.length + cumDigest.length);
	if (!MessageDigest.isEqual(cumDigest, storedDigest))
	    throw new UnrecoverableKeyException(strings[2]);

	try {
	    return PrivateKeyInfo.parseKey(new DerValue(encoded), strings[0]);
	} catch (IOException ioe) {
	    throw new UnrecoverableKeyException(ioe.getMessage());
	}
    }
}
