/*
 * Computes an HMAC as a JCA MacSpi with a 128-byte pad block. engineInit rejects any parameters,
 * reduces or zero-pads the secret key to the block, and derives the inner and outer pads. The
 * update methods prepend the inner pad once per message before streaming bytes into one
 * MessageDigest. engineDoFinal finishes the inner hash and digests the outer pad with it.
 * innerPadPending is the state that links reset, update and final for each message.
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

/**
 * HMAC over a SHA-384 digest with a 128-byte pad block.
 */

final public class HmacSHA384 extends MacSpi implements Cloneable {

    private MessageDigest digest;
    private byte[] innerPad;
    private byte[] outerPad;
    /**
     * Stays true until the inner pad has entered the digest for the current message, so init and
     * reset need not feed it.
     */
    private boolean innerPadPending = true;
    private final static int blockSize = 128;

    public HmacSHA384() throws NoSuchAlgorithmException {
        try {
            // The algorithm name is strings entry 3 and the provider name is entry 5; a lookup
            // failure is rethrown as a RuntimeException with only the message.
            digest = MessageDigest.getInstance(strings[3], strings[5]);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (java.security.NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }

        innerPad = new byte[blockSize];
        outerPad = new byte[blockSize];
        
        if (!IBMJCE.isClassVerified(this.getClass())) {
            throw new SecurityException(strings[4]);
        }
    }

    protected int engineGetMacLength() {
         return digest.getDigestLength();
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Reset happens before validation, so a rejected key or spec still drops partial input but
        // leaves the older pads untouched.
        engineReset(); // a new key starts a new MAC: drop any partial input

        // Any non-null parameter spec is refused, because only the key configures this MAC.
        if (params != null) {
            throw new InvalidAlgorithmParameterException(strings[2]);
        }
        
        if (key == null || !(key instanceof SecretKey)) {
            throw new InvalidKeyException(strings[0]);
        }
        
        byte[] keyBytes = key.getEncoded();
        if (keyBytes == null || keyBytes.length == 0) {
            throw new InvalidKeyException(strings[1]);
        }

        byte[] localkey = null;

        // hash k if its size is > block size of pad algorithm
        if (keyBytes.length > blockSize) {
            // A key over 128 bytes, say 200, is replaced by its digest, and that digest is then
            // zero-padded to the block if it is shorter.
            keyBytes = digest.digest(keyBytes);
        }

        // A 128-byte key is used directly; a 40-byte key fills bytes 0 to 39 of a new block, and
        // bytes 40 to 127 remain zero.
        if (keyBytes.length == blockSize) {
            localkey = keyBytes;

        //  k.length < block size of pad algorithm
        } else {
            localkey = new byte[blockSize];
            System.arraycopy(keyBytes, 0, localkey, 0, keyBytes.length);

            // fill the left over with zeros
            for (int i = keyBytes.length; i < blockSize; i++) {
                localkey[i] = 0x00;
            }
        }

        for (int i = 0; i < blockSize; i++) {
            innerPad[i] = (byte)(localkey[i] ^ 0x36);
            outerPad[i] = (byte)(localkey[i] ^ 0x5c);
        }

        // clean up..
        for (int i = 0; i < keyBytes.length; i++) {
            keyBytes[i] = 0;
        }
        // The block is wiped separately only when it is a distinct array, since an exact-size key
        // makes both references the same array.
        if (localkey != keyBytes) {
            for (int i = 0; i < localkey.length; i++) {
                localkey[i] = 0;
            }
        }
        keyBytes = null;
        localkey = null;
    }

    protected void engineUpdate(byte input) {
        // The first byte of a new message triggers feeding the inner pad ahead of it.
        if (innerPadPending) {
            digest.update(innerPad);
            innerPadPending = false;
        }
        digest.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        if (innerPadPending) {
            digest.update(innerPad);
            innerPadPending = false;
        }
        digest.update(input, offset, len);
    }

    protected byte[] engineDoFinal() {
        byte[] tmp;
        // An empty message still gets the inner pad here; otherwise the flag is set again, since
        // digest() below resets the MessageDigest for the next message.
        if (innerPadPending) {
            digest.update(innerPad);
        } else {
            innerPadPending = true;
        }
        tmp = digest.digest();
        // Digests the outer pad and then the inner result, and the call resets the MessageDigest,
        // so a new message can start without init.
        digest.update(outerPad);
        return digest.digest(tmp);
    }

    protected void engineReset() {
        digest.reset();
        innerPadPending = true;
    }

    public Object clone() {
        HmacSHA384 newobj = null;
        try {
            // Separate digest state and pad arrays let the copy and the original finish different
            // messages.
            newobj = (HmacSHA384)super.clone();
            newobj.digest = (MessageDigest)digest.clone();
            newobj.innerPad = innerPad.clone();
            newobj.outerPad = outerPad.clone();
            newobj.innerPadPending = innerPadPending;
        } catch (CloneNotSupportedException e) {
        }
        return newobj;
    }

    // String intern & encryption support 
    private static final String[] strings;
    static {
        String s0 = "";
        String s1 = "";
        String s2 = "";
        String s3 = "";
        String s4 = "";
        String s5 = "";
        strings = new String[] { s0, s1, s2, s3, s4, s5 };
        // each string is XOR-masked with a repeating five-value key
        for (int n = 0; n < strings.length; n++) {
            char[] chars = strings[n].toCharArray();
            // Character i of each entry is XORed with the mask for i modulo 5, then the entry is
            // interned.
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0: mask = 21; break;
                    case 1: mask = 18; break;
                    case 2: mask = 6; break;
                    case 3: mask = 97; break;
                    default: mask = 88; break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            strings[n] = new String(chars).intern();
        }
    }
}
