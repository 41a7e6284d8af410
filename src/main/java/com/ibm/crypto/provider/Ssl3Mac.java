/*
 * Computes the SSL v3 MAC with one MessageDigest, used for both the inner and the outer pass. init
 * must come first to supply the key. The key and pad1 are fed lazily, just before the first data,
 * and keyPending records whether that is still to happen. doFinal finishes the inner digest, then
 * digests key, pad2 and the inner result. It leaves keyPending true and the digest reset, so the
 * next message reuses the key without another init.
 */
package com.ibm.crypto.provider;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * This class computes an SSL v3 style MAC:
 * digest(key + pad2 + digest(key + pad1 + data)).
 */
final class Ssl3Mac {

    private final MessageDigest digest;

    // the inner and outer padding arrays, used as given.
    // They MUST NOT be modified.
    private final byte[] pad1, pad2;

    // whether key and inner padding still have to be fed to the digest
    private boolean keyPending;

    // the MAC key
    private byte[] key;

    private static final String[] strings = new String[] {
	decode(""), decode(""), decode("") };

    // messages are stored masked with a five-char XOR pattern
    private static String decode(String masked) {
	char[] chars = masked.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
	    case 0: mask = 57; break;
	    case 1: mask = 23; break;
	    case 2: mask = 67; break;
	    case 3: mask = 25; break;
	    default: mask = 64; break;
	    }
	    chars[i] ^= mask;
	}
	return new String(chars).intern();
    }

    Ssl3Mac(String digestAlg, byte[] pad1, byte[] pad2) throws
	NoSuchAlgorithmException {
	super();
	digest = MessageDigest.getInstance(digestAlg);
	// The pad arrays are stored by reference and fed unchanged to every MAC.
	this.pad1 = pad1;
	this.pad2 = pad2;
	keyPending = true;
    }

    int getDigestLength() {
	return digest.getDigestLength();
    }

    void init(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
	// Only a null spec is accepted, and only a SecretKey with a non-empty encoding.
	if (params != null) {
	    throw new InvalidAlgorithmParameterException
		(strings[1]);
	}
	if (!(key instanceof SecretKey)) {
	    throw new InvalidKeyException
		(strings[0]);
	}
	this.key = key.getEncoded();
	if ((this.key == null) || (this.key.length == 0)) {
	    throw new InvalidKeyException
		(strings[2]);
	}
	// Drops any partly fed message so the new key starts clean.
	reset();
    }

    void update(byte input) {
	// The first data after init, reset or doFinal triggers feeding the key and pad1.
	if (keyPending) {
	    digest.update(key);
	    digest.update(pad1);
	    keyPending = false;
	}

	digest.update(input);
    }

    void update(byte[] input, int offset, int len) {
	if (keyPending) {
	    digest.update(key);
	    digest.update(pad1);
	    keyPending = false;
	}

	digest.update(input, offset, len);
    }
    
    void update(ByteBuffer input) {
	if (keyPending) {
	    digest.update(key);
	    digest.update(pad1);
	    keyPending = false;
	}

	digest.update(input);
    }

    byte [] doFinal() {
	// With no data fed, the key and pad1 still go in, so an empty message gets a valid MAC.
	if (keyPending) {
	    digest.update(key);
	    digest.update(pad1);
	} else {
	    keyPending = true;
	}
	//outer digest
	try {
	    // digest() also resets the digest, letting the outer pass reuse it.
	    byte[] tmp = digest.digest();
	    digest.update(key);
	    digest.update(pad2);
	    digest.update(tmp);
	    // The outer result overwrites tmp in place; both are one digest length long, e.g. 20 bytes
	    // for SHA-1.
	    digest.digest(tmp, 0, tmp.length);
	    return tmp;
	} catch (DigestException e) {
	    throw new ProviderException(e);
	}
    }

    void reset() {
	// When keyPending is true nothing is buffered, so no reset is needed.
	if (!keyPending) {
	    digest.reset();
	    keyPending = true;
	}
    }

}
