/*
 * Performs AES-GCM authenticated encryption and decryption of whole messages held in arrays.
 * initKey must run first: it keys the AES engine and derives the hash key, and both are reused for
 * every later message. setT changes the tag length for later calls. Each call builds the
 * pre-counter block J0 from the IV and runs counter mode starting from J0 + 1. It computes the tag
 * with the shared ghash, which is reset before each use so no state leaks between messages.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.IllegalBlockSizeException;

/**
 * The GCM core (NIST SP 800-38D): counter-mode encryption with AES and a GHASH tag over the
 * additional data and the ciphertext.
 */
class GCTR {

    private static final int BLOCK = 16;

    private static final String BAD_PARAMETERS =
        "GCM needs a non-empty IV and a tag length of 32, 64 or 96 to 128 bits in steps of 8";

    private BlockCipher aes;
    private final GhashMD ghash = new GhashMD();
    /**
     * The default is the full 16-byte tag.
     */
    private int tagBits = 128;

    /** Sets the AES key and the hash key H = E(K, 0^128). */
    void initKey(Key key) throws InvalidKeyException {
        aes = newCipher(key);
        byte[] h = new byte[BLOCK];
        // Encrypting the all-zero block in place yields H.
        encryptBlock(h, h);
        ghash.setupH(h);
    }

    /** The AES engine for the key; GCTRInHardware uses the hardware-aware one. */
    BlockCipher newCipher(Key key) throws InvalidKeyException {
        AesCrypt cipher = new AesCrypt();
        cipher.init(key);
        cipher.expandKey();
        return cipher;
    }

    /** Sets the tag length in bits. */
    void setT(int tagBits) {
        this.tagBits = tagBits;
    }

    /** Encrypts plain into out (at least plain.length bytes) and returns the tag. */
    byte[] gcm_ae(byte[] iv, byte[] plain, byte[] aad, byte[] out) {
        // Parameters are checked before any output is written. Encryption reports bad parameters
        // as ProviderException, while decryption throws InvalidAlgorithmParameterException.
        if (!validParameters(iv)) {
            throw new ProviderException(BAD_PARAMETERS);
        }
        byte[] j0 = preCounterBlock(iv);
        counterMode(j0, plain, plain.length, out);
        // The tag covers the ciphertext just written to out.
        return tag(j0, aad, out, plain.length);
    }

    /** Checks the tag of cipher and returns the plaintext. */
    byte[] gcm_ad(byte[] iv, byte[] cipher, byte[] aad, byte[] tag)
        throws InvalidAlgorithmParameterException, AEADBadTagException {
        if (!validParameters(iv)) {
            throw new InvalidAlgorithmParameterException(BAD_PARAMETERS);
        }
        byte[] j0 = preCounterBlock(iv);
        // The tag is computed over the ciphertext, and plaintext is only produced after it
        // matches. isEqual also fails on a length mismatch, for example a tag that was cut short.
        if (!MessageDigest.isEqual(tag(j0, aad, cipher, cipher.length), tag)) {
            throw new AEADBadTagException("GCM tag mismatch");
        }
        byte[] plain = new byte[cipher.length];
        counterMode(j0, cipher, cipher.length, plain);
        return plain;
    }

    private boolean validParameters(byte[] iv) {
        // The allowed tag lengths are 32, 64, 96, 104, 112, 120 and 128 bits; 100 fails the
        // step-of-8 test.
        return iv != null && iv.length != 0
            && (tagBits == 32 || tagBits == 64 || (tagBits >= 96 && tagBits <= 128 && tagBits % 8 == 0));
    }

    // J0: IV || 0^31 || 1 for a 96-bit IV, else GHASH(IV padded || 0^64 || bit length of IV)
    private byte[] preCounterBlock(byte[] iv) {
        // A 12-byte IV is used directly as IV || 00 00 00 01, with no hashing.
        if (iv.length == 12) {
            byte[] j0 = Arrays.copyOf(iv, BLOCK);
            j0[BLOCK - 1] = 1;
            return j0;
        }
        ghash.engineReset();
        // Other lengths are hashed: for example, an 8-byte IV is padded to 16 bytes and then
        // followed by a length block holding 0 and 64 bits.
        hashPadded(iv, iv.length);
        hashLengths(0, iv.length);
        return ghash.engineDigest();
    }

    // GCTR with the counter block inc32(J0): out = in XOR E(K, CB1) || E(K, CB2) || ...
    private void counterMode(byte[] j0, byte[] in, int len, byte[] out) {
        // The counter works on a copy, so J0 stays intact for the tag.
        byte[] counter = j0.clone();
        byte[] stream = new byte[BLOCK];
        for (int ofs = 0; ofs < len; ofs += BLOCK) {
            // The counter is incremented before the first use, so the keystream starts at J0 + 1
            // and E(K, J0) is kept only for masking the tag.
            inc32(counter);
            encryptBlock(counter, stream);
            // A partial last block uses only the bytes it needs: a 20-byte input takes 4 keystream
            // bytes from the second block.
            for (int i = 0; i < BLOCK && ofs + i < len; i++) {
                out[ofs + i] = (byte) (in[ofs + i] ^ stream[i]);
            }
        }
    }

    // T = MSB_t(E(K, J0) XOR GHASH(A padded || C padded || [len(A)]64 || [len(C)]64))
    private byte[] tag(byte[] j0, byte[] aad, byte[] cipher, int cipherLen) {
        // Null additional data is treated as empty.
        if (aad == null) {
            aad = new byte[0];
        }
        ghash.engineReset();
        hashPadded(aad, aad.length);
        hashPadded(cipher, cipherLen);
        hashLengths(aad.length, cipherLen);
        byte[] s = ghash.engineDigest();
        byte[] t = new byte[BLOCK];
        encryptBlock(j0, t);
        for (int i = 0; i < BLOCK; i++) {
            t[i] ^= s[i];
        }
        // Truncated to the most significant bytes: 96 bits keeps the first 12.
        return Arrays.copyOf(t, tagBits / 8);
    }

    private void hashPadded(byte[] data, int len) {
        ghash.engineUpdate(data, 0, len);
        // The outer % makes full blocks need no padding: len 20 gives 12 zero bytes and len 32
        // gives 0.
        int pad = (BLOCK - len % BLOCK) % BLOCK;
        ghash.engineUpdate(new byte[BLOCK], 0, pad);
    }

    private void hashLengths(long firstBytes, long secondBytes) {
        byte[] block = new byte[BLOCK];
        for (int i = 0; i < 8; i++) {
            // Writes bit counts big-endian into the two halves: 20 bytes is 160 bits, so byte 7 or
            // byte 15 holds 0xA0.
            block[7 - i] = (byte) ((firstBytes * 8) >>> (8 * i));
            block[15 - i] = (byte) ((secondBytes * 8) >>> (8 * i));
        }
        ghash.engineUpdate(block, 0, BLOCK);
    }

    // adds one to the last 32 bits of the block, modulo 2^32
    private static void inc32(byte[] block) {
        for (int i = BLOCK - 1; i >= BLOCK - 4; i--) {
            // Stops at the first byte that does not wrap to zero: ...00 00 00 FF becomes ...00 00
            // 01 00, and FF FF FF FF becomes all zeros without touching the first 12 bytes.
            if (++block[i] != 0) {
                return;
            }
        }
    }

    private void encryptBlock(byte[] in, byte[] out) {
        try {
            aes.encrypt(in, 0, BLOCK, out, 0);
        } catch (IllegalBlockSizeException e) {
            // Lengths here are always one block, so the checked exception is rethrown as an
            // unchecked ProviderException.
            throw new ProviderException(e);
        }
    }
}
