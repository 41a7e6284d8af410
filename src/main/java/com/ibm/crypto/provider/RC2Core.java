/*
 * Enciphers 8-byte blocks with RC2. init turns the key and the effective key bits into 64
 * sixteen-bit key words. encrypt and decrypt then read each block as four little-endian 16-bit
 * words and run them through encryptBlock or decryptBlock. The key words stay in k until the next
 * init, so an init must come before any block.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * The RC2 block cipher of RFC 2268 (64-bit block, keys of 1 to 128 bytes). The effective key
 * bits come from an RC2ParameterSpec; without one they are the key's own length in bits.
 */
final class RC2Core extends BlockCipher {

    /** PITABLE of RFC 2268: a permutation of 0..255 based on the digits of pi. */
    private static final byte[] PITABLE = hex(
        "d978f9c419ddb5ed28e9fd794aa0d89dc67e37832b76538e624c6488448bfba2"
        + "179a59f587b34f1361456d8d09817d32bd8f40eb86b77b0bf09521225c6b4e82"
        + "54d66593ce60b21c7356c014a78cf1dc1275ca1f3bbee4d1423dd430a33cb626"
        + "6fbf0eda4669075727f21d9bbc944303f811c7f690ef3ee706c3d52fc8661ed7"
        + "08e8eade8052eef784aa72ac354d6a2a961ad2715a1549744b9fd05e0418a4ec"
        + "c2e0416e0f51cbcc2491af50a1f47039997c3a8523b8b47afc02365b25559731"
        + "2d5dfa98e38a92ae05df2910676cbac9d300e6cfe19ea82c6316013f58e289a9"
        + "0d38341bab33ffb0bb480c5fb9b1cd2ec5f3db47e5a59c770aa62068fe7fc1ad");

    /**
     * Reads two hex digits per byte; for example, "ff" becomes (byte) 0xff, which is -1 as a Java
     * byte.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Holds the 64 expanded key words, each below 0x10000. encryptBlock uses them from k[0] upward
     * and decryptBlock from k[63] downward.
     */
    private final int[] k = new int[64];
    private int effectiveKeyBits;

    @Override
    int getBlockSize() {
        return 8;
    }

    /** Returns the effective key bits in use since the last init. */
    int getEffectiveKeyBits() {
        return effectiveKeyBits;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        setKey(key, 0);
    }

    /** Takes the effective key bits from an RC2ParameterSpec; other parameters change nothing. */
    @Override
    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // With any other parameter type, bits stays 0 and setKey falls back to the key length.
        int bits = 0;
        if (params instanceof RC2ParameterSpec) {
            bits = ((RC2ParameterSpec) params).getEffectiveKeyBits();
            if (bits < 1 || bits > 1024) {
                throw new InvalidAlgorithmParameterException("RC2 effective key bits must be 1 to 1024");
            }
        }
        setKey(key, bits);
    }

    /** The key expansion of RFC 2268 section 2; {@code bits} 0 means the key's length in bits. */
    private void setKey(Key key, int bits) throws InvalidKeyException {
        byte[] raw = key.getEncoded();
        if (raw == null || raw.length < 1 || raw.length > 128) {
            throw new InvalidKeyException("RC2 key must be 1 to 128 bytes");
        }
        int t = raw.length;
        // For example, a 16-byte key with no spec gives 128 effective bits.
        effectiveKeyBits = (bits == 0) ? 8 * t : bits;
        int t8 = (effectiveKeyBits + 7) / 8;
        // tm masks the unused high bits of the last effective byte. With 63 bits, t8 is 8 and tm
        // is 0xff >> 1 = 0x7f; when the bit count is a multiple of 8, tm is 0xff.
        int tm = 0xff >> (8 * t8 - effectiveKeyBits);
        int[] l = new int[128];
        for (int i = 0; i < t; i++) {
            l[i] = raw[i] & 0xff;
        }
        for (int i = t; i < 128; i++) {
            // The forward pass fills L beyond the key, taking each new byte from the byte before
            // it and the byte t places back.
            l[i] = PITABLE[(l[i - 1] + l[i - t]) & 0xff] & 0xff;
        }
        // This is the one place the mask cuts the key down to the effective bits.
        l[128 - t8] = PITABLE[l[128 - t8] & tm] & 0xff;
        // The backward pass rebuilds each earlier byte from the byte after it and the byte t8
        // after it, so the masked byte's effect spreads through all of L.
        for (int i = 127 - t8; i >= 0; i--) {
            l[i] = PITABLE[l[i + 1] ^ l[i + t8]] & 0xff;
        }
        for (int i = 0; i < 64; i++) {
            // Key words pair bytes low first: k[0] is l[0] plus l[1] times 256.
            k[i] = l[2 * i] | (l[2 * i + 1] << 8);
        }
        // Wipes the working array and the array that getEncoded returned, once the key words are
        // built.
        java.util.Arrays.fill(l, 0);
        java.util.Arrays.fill(raw, (byte) 0);
    }

    private static final int[] SHIFT = {1, 2, 3, 5};

    private void encryptBlock(int[] r) {
        int j = 0;
        for (int round = 0; round < 16; round++) {
            for (int i = 0; i < 4; i++) {   // mixing round
                // Adds to word i the next key word plus two functions of the other three words; (i
                // + 3) & 3 is the word before i, going round cyclically. The ~ sets bits above 16,
                // which the mask on the next line clears.
                int x = r[i] + k[j++] + (r[(i + 3) & 3] & r[(i + 2) & 3]) + (~r[(i + 3) & 3] & r[(i + 1) & 3]);
                x &= 0xffff;
                r[i] = ((x << SHIFT[i]) | (x >>> (16 - SHIFT[i]))) & 0xffff;
            }
            // Mashing comes after the fifth and eleventh mixing rounds. Each word adds the key
            // word picked by the low six bits of the word before it.
            if (round == 4 || round == 10) {   // mashing round
                for (int i = 0; i < 4; i++) {
                    r[i] = (r[i] + k[r[(i + 3) & 3] & 63]) & 0xffff;
                }
            }
        }
    }

    private void decryptBlock(int[] r) {
        int j = 63;
        for (int round = 15; round >= 0; round--) {
            // Words are undone from 3 down to 0 because, in enciphering, each word's step used
            // neighbours that had already been updated.
            for (int i = 3; i >= 0; i--) {   // r-mixing round
                // Rotating right undoes the left rotation. The bits this leaves above 16 are
                // cleared when r[i] is masked.
                int x = (r[i] >>> SHIFT[i]) | (r[i] << (16 - SHIFT[i]));
                x -= k[j--] + (r[(i + 3) & 3] & r[(i + 2) & 3]) + (~r[(i + 3) & 3] & r[(i + 1) & 3]);
                r[i] = x & 0xffff;
            }
            // The mashes that followed mixing rounds 4 and 10 are removed right after rounds 5 and
            // 11 are undone, which is enciphering's order reversed.
            if (round == 5 || round == 11) {   // r-mashing round
                for (int i = 3; i >= 0; i--) {
                    r[i] = (r[i] - k[r[(i + 3) & 3] & 63]) & 0xffff;
                }
            }
        }
    }

    private void process(byte[] in, int inOfs, int len, byte[] out, int outOfs, boolean decrypt)
        throws IllegalBlockSizeException {
        checkLength(len);
        int[] r = new int[4];
        // The whole block is read into r before any output byte is written, so in and out may be
        // the same array at the same offset.
        for (int n = 0; n < len; n += 8) {
            for (int i = 0; i < 4; i++) {
                r[i] = (in[inOfs + n + 2 * i] & 0xff) | ((in[inOfs + n + 2 * i + 1] & 0xff) << 8);
            }
            if (decrypt) {
                decryptBlock(r);
            } else {
                encryptBlock(r);
            }
            for (int i = 0; i < 4; i++) {
                out[outOfs + n + 2 * i] = (byte) r[i];
                out[outOfs + n + 2 * i + 1] = (byte) (r[i] >>> 8);
            }
        }
    }

    @Override
    void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
        process(in, inOfs, len, out, outOfs, false);
    }

    @Override
    void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
        process(in, inOfs, len, out, outOfs, true);
    }
}
