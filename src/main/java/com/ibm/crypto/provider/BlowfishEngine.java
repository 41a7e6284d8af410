/*
 * Implements Blowfish: piWords derives the starting P-array and S-boxes from pi once per class
 * load, init copies them into p and s and mixes in the key, and process splits 8-byte blocks into
 * two big-endian words that crypt runs through 16 rounds of f. p and s are the only state, and
 * init must run before encrypt or decrypt; each init starts again from the pi words, so an earlier
 * key leaves nothing behind.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.IllegalBlockSizeException;

/**
 * The Blowfish block cipher (64-bit block, keys of 32 to 448 bits). Its initial P-array and
 * S-boxes are the fractional hexadecimal digits of pi, computed once here.
 */
final class BlowfishEngine extends BlockCipher {

    /** The 18 + 4 * 256 words of pi's fraction, in order: P-array, then S-boxes 0 to 3. */
    private static final int[] PI_WORDS = piWords(18 + 4 * 256);

    private final int[] p = new int[18];
    private final int[][] s = new int[4][256];

    /** Returns the first {@code n} 32-bit words of the fractional part of pi. */
    private static int[] piWords(int n) {
        // Pi is carried as an integer scaled by 2^bits, and the 64 extra bits absorb the
        // truncation of each series term before they are shifted away.
        int bits = 32 * n + 64;                      // 64 guard bits
        BigInteger one = BigInteger.ONE.shiftLeft(bits);
        // Machin: pi = 16 atan(1/5) - 4 atan(1/239)
        BigInteger pi = arctanInverse(5, one).shiftLeft(4).subtract(arctanInverse(239, one).shiftLeft(2));
        // Subtracting 3 * one leaves the fraction, and dropping the guard bits leaves it scaled by
        // 2^(32n), whose big-endian bytes are the wanted words.
        byte[] frac = pi.subtract(one.multiply(BigInteger.valueOf(3))).shiftRight(64).toByteArray();
        int[] words = new int[n];
        // Reading only the last 4n bytes skips any leading sign byte that toByteArray adds.
        int start = frac.length - 4 * n;
        for (int i = 0; i < n; i++) {
            int o = start + 4 * i;
            words[i] = ((frac[o] & 0xff) << 24) | ((frac[o + 1] & 0xff) << 16)
                | ((frac[o + 2] & 0xff) << 8) | (frac[o + 3] & 0xff);
        }
        return words;
    }

    /** Returns atan(1/x) scaled by {@code one}. */
    private static BigInteger arctanInverse(int x, BigInteger one) {
        BigInteger xx = BigInteger.valueOf((long) x * x);
        BigInteger term = one.divide(BigInteger.valueOf(x));
        BigInteger sum = term;
        // Sums 1/x - 1/(3x^3) + 1/(5x^5) - ...: term holds one/x^(2k+1), and the loop ends once
        // integer division drives it to zero.
        for (int k = 1; term.signum() != 0; k++) {
            term = term.divide(xx);
            BigInteger t = term.divide(BigInteger.valueOf(2L * k + 1));
            sum = (k & 1) == 1 ? sum.subtract(t) : sum.add(t);
        }
        return sum;
    }

    @Override
    int getBlockSize() {
        return 8;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        byte[] k = key.getEncoded();
        if (k == null || k.length < 4 || k.length > 56) {
            throw new InvalidKeyException("Blowfish key must be 32 to 448 bits");
        }
        System.arraycopy(PI_WORDS, 0, p, 0, 18);
        for (int i = 0; i < 4; i++) {
            System.arraycopy(PI_WORDS, 18 + 256 * i, s[i], 0, 256);
        }
        // The key bytes are cycled over the 72 bytes of P: with a 5-byte key, p[0] takes bytes 0
        // to 3 and p[1] takes bytes 4, 0, 1, 2.
        for (int i = 0, j = 0; i < 18; i++) {
            int w = 0;
            for (int b = 0; b < 4; b++, j++) {
                w = (w << 8) | (k[j % k.length] & 0xff);
            }
            p[i] ^= w;
        }
        // lr starts at zero and each output feeds the next encryption, replacing P two words at a
        // time and then every S-box entry, so later encryptions already use the updated tables.
        int[] lr = new int[2];
        for (int i = 0; i < 18; i += 2) {
            crypt(lr, p, false);
            p[i] = lr[0];
            p[i + 1] = lr[1];
        }
        for (int[] box : s) {
            for (int i = 0; i < 256; i += 2) {
                crypt(lr, p, false);
                box[i] = lr[0];
                box[i + 1] = lr[1];
            }
        }
        java.util.Arrays.fill(k, (byte) 0);
    }

    private int f(int x) {
        return ((s[0][x >>> 24] + s[1][(x >>> 16) & 0xff]) ^ s[2][(x >>> 8) & 0xff]) + s[3][x & 0xff];
    }

    /** Enciphers (or deciphers) the two halves in {@code lr} in place. */
    private void crypt(int[] lr, int[] keys, boolean decrypt) {
        int l = lr[0];
        int r = lr[1];
        for (int i = 0; i < 16; i++) {
            l ^= keys[decrypt ? 17 - i : i];
            r ^= f(l);
            int t = l;
            l = r;
            r = t;
        }
        // Writing r first undoes the last swap of the loop; encryption finishes with p[17] and
        // p[16], decryption with p[0] and p[1].
        lr[0] = r ^ keys[decrypt ? 0 : 17];
        lr[1] = l ^ keys[decrypt ? 1 : 16];
    }

    private void process(byte[] in, int inOfs, int len, byte[] out, int outOfs, boolean decrypt)
        throws IllegalBlockSizeException {
        // Both words of a block are read into lr before any byte is written, so in and out may be
        // the same array at the same offset.
        checkLength(len);
        int[] lr = new int[2];
        for (int n = 0; n < len; n += 8) {
            for (int h = 0; h < 2; h++) {
                int o = inOfs + n + 4 * h;
                lr[h] = ((in[o] & 0xff) << 24) | ((in[o + 1] & 0xff) << 16)
                    | ((in[o + 2] & 0xff) << 8) | (in[o + 3] & 0xff);
            }
            crypt(lr, p, decrypt);
            for (int h = 0; h < 2; h++) {
                int o = outOfs + n + 4 * h;
                out[o] = (byte) (lr[h] >>> 24);
                out[o + 1] = (byte) (lr[h] >>> 16);
                out[o + 2] = (byte) (lr[h] >>> 8);
                out[o + 3] = (byte) lr[h];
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
