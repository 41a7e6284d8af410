/*
 * Computes an HMAC over a digest with a 16-byte block that is looked up by name when the object is
 * built. engineInit turns the key into inner and outer pads. The update methods write the inner
 * pad into the digest just before the first data. engineDoFinal finishes the inner hash and then
 * hashes the outer pad followed by that result. padPending is the shared flag that records whether
 * the inner pad has already been fed since the last reset or final.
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

public final class HmacMD2 extends MacSpi implements Cloneable {

    private MessageDigest digest;
    private byte[] innerPad, outerPad;
    /**
     * True means the inner pad has not yet been written for the current MAC.
     */
    private boolean padPending = true;

    private static final int BLOCK_SIZE	= 16;
    private static final int DIGEST_SIZE = 16;

    private static final String[] strings;

    // String constants are stored XOR-encoded and decoded at class load
    static {
        strings = new String[] {
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
        };
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
          int key;
          switch (i % 5) {
            case 0:
              key = 34;
              break;
            case 1:
              key = 41;
              break;
            case 2:
              key = 85;
              break;
            case 3:
              key = 54;
              break;
            default:
              key = 14;
              break;
          }
          chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public HmacMD2() {
        try {
            digest = MessageDigest.getInstance(strings[0], strings[1]);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
        innerPad = new byte[BLOCK_SIZE];
        outerPad = new byte[BLOCK_SIZE];

        // Construction fails with SecurityException whenever IBMJCE.isClassVerified returns false
        // for the runtime class.
        if (!IBMJCE.isClassVerified(this.getClass())) {
            throw new SecurityException(strings[2]);
        }
    }

    /**
     * Return the MAC length in bytes
     */
    @Override
    protected int engineGetMacLength() {
        return digest.getDigestLength();
    }

    /**
     * Initialise the HMAC
     */
    @Override
    protected void engineInit(
        Key key,
        AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Runs before validation, so a failed init still clears any partial input, but the pads
        // from the previous key remain.
        engineReset(); // a new key starts a new MAC: drop any partial input

        if (params != null) {
          throw new InvalidAlgorithmParameterException(strings[5]);
        }
        if ((key == null) || !(key instanceof SecretKey)) {
          throw new InvalidKeyException(strings[4]);
        }

        byte[] keybytes = key.getEncoded();
        if ((keybytes == null) || (keybytes.length == 0)) {
          throw new InvalidKeyException(strings[3]);
        }

        // Keys longer than the block size (16 bytes) are digested first
        if (keybytes.length > BLOCK_SIZE)
          keybytes = digest.digest(keybytes);

        byte[] k0;
        // Short keys are zero-padded to the block: a 5-byte key leaves bytes 5 to 15 as zero.
        if (keybytes.length == BLOCK_SIZE)
          k0 = keybytes;
        else {
          k0 = new byte[BLOCK_SIZE];
          System.arraycopy(keybytes, 0, k0, 0, keybytes.length);

          for (int i = keybytes.length; i < BLOCK_SIZE; i++)
            k0[i] = 0;
        }

        for (int i = 0; i < BLOCK_SIZE; i++) {
          innerPad[i] = (byte)(k0[i] ^ 0x36);
          outerPad[i] = (byte)(k0[i] ^ 0x5C);
        }

        // nuke sensitive content
        for (int i = 0; i < keybytes.length; i++) {
          keybytes[i] = 0;
        }
        // When the key was exactly one block, k0 is the same array as keybytes and is already
        // zeroed.
        if (k0 != keybytes) {
          for (int i = 0; i < k0.length; i++) {
            k0[i] = 0;
          }
        }
        k0 = keybytes = null;
    }


    /**
     * Add a byte to the MAC.
     */
    @Override
    protected void engineUpdate(byte input) {
        // The inner pad is written lazily, so a reset or final followed by new data always starts
        // with it.
        if (padPending) {
          digest.update(innerPad);
          padPending = false;
        }
        digest.update(input);
    }

    /**
     * Add a subarray to the MAC.
     */
    @Override
    protected void engineUpdate(byte input[], int offset, int len) {
        if (padPending) {
          digest.update(innerPad);
          padPending = false;
        }
        digest.update(input, offset, len);
    }

    /**
     * Conclude the HMAC computation and return the MAC
     */
    @Override
    protected byte[] engineDoFinal() {
        // With no data, the inner pad is fed now so an empty message is still keyed; otherwise the
        // flag is re-armed, since digest() resets the digest for the next MAC.
        if (padPending)
          digest.update(innerPad);
        else
          padPending = true;

        byte[] digMidState = digest.digest();
        digest.update(outerPad);
        // The outer hash covers the outer pad followed by the inner result, and it leaves the
        // digest reset.
        return digest.digest(digMidState);
    }

    /**
     * Reset the MAC by reseting the digest and reverting to the partial
     * MAC keyed with the ipad value
     */
    @Override
    protected void engineReset() {
        digest.reset();
        padPending = true;
    }

    /**
     * clone this Mac
     */
    @Override
    public Object clone() {
        HmacMD2 that = null;
        try {
          that = (HmacMD2) super.clone();
          // The digest and both pads are copied so the clone and the original advance
          // independently.
          that.digest = (MessageDigest) digest.clone();
          that.innerPad = innerPad.clone();
          that.outerPad = outerPad.clone();
          that.padPending = padPending;
        } catch (CloneNotSupportedException cannotHappen) {}
	return that;
	    }
}
