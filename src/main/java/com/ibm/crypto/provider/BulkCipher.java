/*
 * Runs DES on 8-byte blocks held as big-endian longs: init turns the key into 16 round keys
 * through PC1, the rotations in SHIFTS and PC2, and cryptBlock applies IP, 16 Feistel rounds of f,
 * and FP. The static block derives FP and the combined S-box and P table SP from the constant
 * tables, all read through permute. ecb handles blocks independently, while crypt chains them
 * through a caller-supplied register, so a mode object keeps its chain state between calls.
 * subkeys is the only per-instance state, and init must set it before any block is processed.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.IllegalBlockSizeException;

/**
 * The DES engine (FIPS 46-3): encrypts and decrypts whole 8-byte blocks with an 8-byte key
 * (parity bits ignored), block by block (ECB) or chained with a CBC feedback register.
 */
final class BulkCipher extends BlockCipher {

    /**
     * The tables list 1-based bit positions, 1 being the most significant, in the form permute
     * reads them.
     */
    private static final int[] IP = {
        58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };

    private static final int[] P = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };

    private static final int[] PC1 = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
        10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
        14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };

    private static final int[] PC2 = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
        23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
        44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

    private static final int[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

    private static final byte[][] S = {
        { 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
          0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
          4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
          15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
        { 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
          3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
          0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
          13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
        { 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
          13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
          13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
          1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
        { 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
          13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
          10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
          3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
        { 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
          14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
          4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
          11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
        { 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
          10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
          9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
          4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
        { 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
          13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
          1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
          6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
        { 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
          1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
          7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
          2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

    /** The inverse of IP. */
    private static final int[] FP = new int[64];

    /** SP[j][v]: S-box j applied to the 6 bits v, placed in its nibble and permuted by P. */
    private static final int[][] SP = new int[8][64];

    static {
        for (int i = 0; i < 64; i++) {
            // If output bit i + 1 comes from input bit IP[i], FP sends bit IP[i] back to position
            // i + 1; for example IP[0] = 58 gives FP[57] = 1.
            FP[IP[i] - 1] = i + 1;
        }
        for (int j = 0; j < 8; j++) {
            for (int v = 0; v < 64; v++) {
                // The outer bits of the 6-bit input choose the row and the middle four choose the
                // column: v = 33 (100001) gives row 3, column 0.
                int row = ((v >> 4) & 2) | (v & 1);
                int col = (v >> 1) & 15;
                // The 4-bit output of S-box j sits in nibble j counting from the top, so OR-ing
                // the eight SP entries equals applying P to the whole 32-bit S-box output.
                long s = (long) S[j][row * 16 + col] << (28 - 4 * j);
                SP[j][v] = (int) permute(s, 32, P);
            }
        }
    }

    /** The 16 round keys of 48 bits, in encryption order. */
    private long[] subkeys;

    /** Output bit i (1 = most significant) is input bit table[i-1] of an inBits-wide value. */
    private static long permute(long in, int inBits, int[] table) {
        long out = 0;
        for (int i = 0; i < table.length; i++) {
            // Table entry t selects bit inBits - t counting from the right; output bits are
            // shifted in most significant first, so table.length sets the output width.
            out = (out << 1) | ((in >>> (inBits - table[i])) & 1);
        }
        return out;
    }

    @Override
    int getBlockSize() {
        return 8;
    }

    /**
     * The direction the caller starts in. Each call below names its own direction (encrypt,
     * decrypt, or the flag of crypt), so there is nothing to record.
     */
    void setEncrypt(boolean encrypt) {
    }

    /** Takes the first 8 bytes of the key's encoding as the DES key. */
    @Override
    void init(Key key) throws InvalidKeyException {
        byte[] raw = key.getEncoded();
        if (raw == null || raw.length < 8) {
            throw new InvalidKeyException("A DES key needs 8 bytes");
        }
        // PC1 reads 56 of the 64 key bits and skips every eighth (parity) bit; c and d are its top
        // and bottom 28 bits.
        long cd = permute(toLong(raw, 0), 64, PC1);
        java.util.Arrays.fill(raw, (byte) 0);
        int c = (int) (cd >>> 28);
        int d = (int) (cd & 0x0fffffff);
        long[] keys = new long[16];
        for (int i = 0; i < 16; i++) {
            int n = SHIFTS[i];
            // Each half rotates left within 28 bits, and the shifts add up to 28, so after round
            // 16 both halves are back where they started.
            c = ((c << n) | (c >>> (28 - n))) & 0x0fffffff;
            d = ((d << n) | (d >>> (28 - n))) & 0x0fffffff;
            // PC2 picks 48 bits of the 56-bit c followed by d to form round key i.
            keys[i] = permute(((long) c << 28) | d, 56, PC2);
        }
        subkeys = keys;
    }

    private static long toLong(byte[] b, int ofs) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (b[ofs + i] & 0xff);
        }
        return v;
    }

    private static void toBytes(long v, byte[] b, int ofs) {
        for (int i = 7; i >= 0; i--) {
            b[ofs + i] = (byte) v;
            v >>>= 8;
        }
    }

    /** The cipher function f(R, K) of one round. */
    private static int f(int r, long k) {
        // R with its last bit before and its first bit after: the expansion E reads 6-bit windows.
        long x = ((long) (r & 1) << 33) | ((r & 0xffffffffL) << 1) | (r >>> 31);
        int out = 0;
        for (int j = 0; j < 8; j++) {
            // Window j is bits 33 - 4j down to 28 - 4j of x, six bits that overlap their
            // neighbours, XORed with bits 47 - 6j down to 42 - 6j of the round key; j = 0 reads
            // r's lowest bit and then its top five bits.
            int v = (int) (((x >>> (28 - 4 * j)) ^ (k >>> (42 - 6 * j))) & 63);
            out |= SP[j][v];
        }
        return out;
    }

    /** Encrypts or decrypts one 64-bit block. */
    private long cryptBlock(long block, boolean encrypt) {
        long ip = permute(block, 64, IP);
        int l = (int) (ip >>> 32);
        int r = (int) ip;
        // Decryption uses the same network with the round keys in reverse order.
        for (int i = 0; i < 16; i++) {
            int t = r;
            r = l ^ f(r, subkeys[encrypt ? i : 15 - i]);
            l = t;
        }
        // r and l go out in swapped order, which undoes the last round's swap before FP.
        return permute(((long) r << 32) | (l & 0xffffffffL), 64, FP);
    }

    private void ecb(boolean encrypt, byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException {
        checkLength(len);
        // len is checked by checkLength first, and each block is read whole before its result is
        // written.
        for (int i = 0; i < len; i += 8) {
            toBytes(cryptBlock(toLong(in, inOfs + i), encrypt), out, outOfs + i);
        }
    }

    @Override
    void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException {
        ecb(true, in, inOfs, len, out, outOfs);
    }

    @Override
    void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException {
        ecb(false, in, inOfs, len, out, outOfs);
    }

    /**
     * CBC over whole blocks: {@code register} holds the previous ciphertext block (the IV at
     * the start) and is left holding the last ciphertext block. Input and output may be the
     * same array at the same offset.
     */
    void crypt(boolean encrypt, byte[] in, int inOfs, int len, byte[] out, int outOfs,
               byte[] register) throws IllegalBlockSizeException {
        checkLength(len);
        // Working on a local copy means the register array changes only at the end; with len 0 it
        // is written back unchanged.
        long reg = toLong(register, 0);
        for (int i = 0; i < len; i += 8) {
            long block = toLong(in, inOfs + i);
            if (encrypt) {
                // When encrypting, the new ciphertext is the next feedback value; when decrypting,
                // the feedback becomes the incoming ciphertext, which is already held in block
                // before out is written, so in-place use works.
                reg = cryptBlock(block ^ reg, true);
                toBytes(reg, out, outOfs + i);
            } else {
                toBytes(cryptBlock(block, false) ^ reg, out, outOfs + i);
                reg = block;
            }
        }
        toBytes(reg, register, 0);
    }
}
