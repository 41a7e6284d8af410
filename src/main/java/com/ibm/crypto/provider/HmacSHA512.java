/*
 * Computes an HMAC as a JCE MAC engine over the digest named in the string table. engineInit turns
 * the secret key into 128-byte inner and outer pads. The update methods feed message bytes into
 * the one shared digest, adding the inner pad first. engineDoFinal ends the inner hash, then
 * hashes the outer pad followed by that result. The innerPending flag records whether the inner
 * pad has been fed yet, and init, reset and each final leave it true.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

final public class HmacSHA512 extends MacSpi implements Cloneable {
    /**
     * Filled once by the static block; entries 0 and 1 are the provider and algorithm passed to
     * MessageDigest.getInstance, and the rest are exception messages.
     */
    private static final String[] strings;

    private MessageDigest digest;
    private byte[] innerPad;
    private byte[] outerPad;
    /**
     * True while the inner pad still has to be fed to the digest ahead of any message byte.
     */
    private boolean innerPending = true;
    private static final int BLOCK_SIZE = 128;

    public HmacSHA512() throws NoSuchAlgorithmException {
	try {
	    // Checked lookup failures are rethrown as RuntimeException carrying only the message, so
	    // the declared NoSuchAlgorithmException never escapes from here.
	    this.digest = MessageDigest.getInstance(strings[1], strings[0]);
	}
 	catch (NoSuchAlgorithmException e) {
 	    throw new RuntimeException(e.getMessage());
 	}
 	catch (NoSuchProviderException e) {
 	    throw new RuntimeException(e.getMessage());
 	}
	this.innerPad = new byte[HmacSHA512.BLOCK_SIZE];
	this.outerPad = new byte[HmacSHA512.BLOCK_SIZE];

	// Security check for integrity of this provider
	if (!IBMJCE.isClassVerified(getClass())) {
	    throw new SecurityException(strings[2]);
	}
    }

    @Override
    protected int engineGetMacLength() {
	// The MAC is itself a digest output, so its length is the digest length.
	return this.digest.getDigestLength();
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec param)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
	engineReset(); // a new key starts a new MAC: drop any partial input
	if (param != null) {
	    throw new InvalidAlgorithmParameterException(strings[3]);
	}
	if ((key == null) || (!(key instanceof SecretKey))) {
	    throw new InvalidKeyException(strings[5]);
	}
	byte[] k = key.getEncoded();
	if ((k == null) || (k.length == 0)) {
	    throw new InvalidKeyException(strings[4]);
	}
	// A longer key, for example 200 bytes, is first hashed down to the digest length and then
	// zero-padded below.
	if (k.length > HmacSHA512.BLOCK_SIZE) {
	    k = this.digest.digest(k);
	}
	byte[] blockSizeKey = null;
	// A key of exactly 128 bytes is used in place, which is why the wipe below skips blockSizeKey
	// when it is the same array as k.
	if (k.length == HmacSHA512.BLOCK_SIZE) {
	    blockSizeKey = k;
	} else {
	    blockSizeKey = new byte[HmacSHA512.BLOCK_SIZE];
	    System.arraycopy(k, 0, blockSizeKey, 0, k.length);

	    // zero out rest of buffer to block size
	    for (int i=k.length; i<HmacSHA512.BLOCK_SIZE; i++)
		blockSizeKey[i] = 0;
	}

	// Compute Pads
	for (int i=0; i<HmacSHA512.BLOCK_SIZE; i++) {
	    // XOR with 0x36 and 0x5C gives the HMAC inner and outer pads.
	    this.innerPad[i] = ((byte)(blockSizeKey[i] ^ 0x36));
	    this.outerPad[i] = ((byte)(blockSizeKey[i] ^ 0x5C));
	}

	// Clean out secret key materials
	for (int i=0; i<k.length; i++) k[i] = 0;
	if (blockSizeKey != k) {
	    for (int i=0; i<blockSizeKey.length; i++) blockSizeKey[i] = 0;
	}
	k = null;
	blockSizeKey = null;
    }

    @Override
    protected void engineUpdate(byte input) {
	// Only the first update after init, reset or final feeds the inner pad.
	if (this.innerPending == true) {
	    this.digest.update(this.innerPad);
	    this.innerPending = false;
	}
	this.digest.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
	if (this.innerPending == true) {
	    this.digest.update(this.innerPad);
	    this.innerPending = false;
	}
	this.digest.update(input, offset, len);
    }

    @Override
    protected byte[] engineDoFinal() {
	// With no input, the inner pad is fed here so an empty message still gets a MAC; otherwise the
	// flag is re-armed for the next message.
	if (this.innerPending == true) {
	    this.digest.update(this.innerPad);
	} else {
	    this.innerPending = true;
	}
	// digest() also resets the digest, so the outer hash starts clean.
	byte[] firstDigest = this.digest.digest();
	this.digest.update(this.outerPad);
	return this.digest.digest(firstDigest);
    }

    @Override
    protected void engineReset() {
	// The pads stay, so the same key can MAC further messages.
	this.digest.reset();
	this.innerPending = true;
    }

    @Override
    public Object clone() {
	HmacSHA512 dolly = null;
	try {
	    dolly = (HmacSHA512) super.clone();
	    // Copying the digest and pads lets the clone and the original go on from the same partial
	    // input independently.
	    dolly.digest = (MessageDigest) this.digest.clone();
	    dolly.innerPad = this.innerPad.clone();
	    dolly.outerPad = this.outerPad.clone();
	    dolly.innerPending = this.innerPending;
	}
 	catch (CloneNotSupportedException e) { return dolly; }
	return dolly;
    }

  // Decodes the XOR-masked string table
  static {
  String[] encoded = { "", "", "", "", "", "" };
  String[] s = new String[6];

  for (int i = 0; i < encoded.length; i++) {
      char ac[] = encoded[i].toCharArray();

      for (int j = 0; ac.length > j; j++) {
          char c = ac[j];

          char c1;
           // The mask character depends on position mod 5, so it repeats every five characters.
           switch (j % 5) {
           case 0: c1 = 'T'; break;
           case 1: c1 = 23; break;
           case 2: c1 = 'a'; break;
           case 3: c1 = 'r'; break;
           default: c1 = 'v'; break;
          }

         ac[j] = (char)(c ^ c1);
       }

      s[i] = (new String(ac)).intern();
  }
  strings = s;
  }
}
