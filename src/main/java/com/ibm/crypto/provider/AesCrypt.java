/*
 * Implements single-block AES encryption and decryption with table lookups over 32-bit big-endian
 * words. init checks a key and keeps a private copy of its bytes. expandKey turns that copy into
 * one int array: the encryption schedule fills the first half, and a reversed, pre-mixed
 * decryption schedule fills the second. crypt reads that array, so expandKey has to run after init
 * and before encrypt or decrypt. The S-boxes, round tables, round constants and message table are
 * built once in the static initializer and shared by every instance.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class AesCrypt extends BlockCipher implements AESConstants {
    /**
     * Stays null until expandKey runs; crypt reads its length to find where each half of the
     * schedule begins and ends.
     */
    private int[] roundKeys = null;
    /**
     * The raw key bytes copied by init; expandKey reads four bytes per initial schedule word.
     */
    byte[] key = null;
    private static final int[] sbox;
    private static final int[] invSbox;
    private static final int[][] tTables;
    private static final byte[] rcon;

    /**
     * Exception message table with nine entries, filled by the static initializer and indexed
     * directly by init, encrypt and decrypt.
     */
    static final String[] strings;

    @Override
    int getBlockSize() {
        return 16;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        // Checks run in a fixed order (null key, algorithm name, encoding format, missing
        // encoding, length), so the first failing check picks the message.
        if (key == null) {
            throw new InvalidKeyException(strings[4]);
        } else if (!key.getAlgorithm().equalsIgnoreCase(strings[2])) {
            throw new InvalidKeyException(strings[7]);
        } else if (!key.getFormat().equalsIgnoreCase(strings[3])) {
            throw new InvalidKeyException(strings[6]);
        } else {
            byte[] keyBytes;
            if ((keyBytes = key.getEncoded()) == null) {
                throw new InvalidKeyException(strings[1]);
            } else if (!isValidKeySize(keyBytes.length)) {
                throw new InvalidKeyException(strings[0] + keyBytes.length + strings[5]);
            } else {
                // Copying into a fresh array means later changes to the array returned by
                // getEncoded do not alter the stored key.
                this.key = new byte[keyBytes.length];
                System.arraycopy(keyBytes, 0, this.key, 0, keyBytes.length);
            }
        }
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException {
        // The parameter spec is not read; the key alone sets up the cipher.
        init(key);
    }

    @Override
    void encrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws IllegalBlockSizeException {
        // Exactly one 16-byte block is handled per call; any other length is rejected before any
        // schedule access.
        if (inLen != 16) {
            throw new IllegalBlockSizeException(strings[8] + inLen);
        } else {
            this.crypt(true, in, inOfs, out, outOfs);
        }
    }

    @Override
    void decrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws IllegalBlockSizeException {
        if (inLen != 16) {
            throw new IllegalBlockSizeException(strings[8] + inLen);
        } else {
            this.crypt(false, in, inOfs, out, outOfs);
        }
    }

    protected void expandKey() {
        int Nw = 4;
        // Nk is the key length in 32-bit words and picks the round count: 4 words give 10 rounds,
        // 6 give 12, and any other value gives 14.
        int Nk = this.key.length / 4;
        int roundKeyCount = (Nk == 4 ? 10 : (Nk == 6 ? 12 : 14)) + 1;
        // Both schedules share one array. For a 16-byte key, roundKeyCount is 11, so the array
        // holds 88 ints: words 0..43 for encryption and 44..87 for decryption.
        this.roundKeys = new int[Nw * roundKeyCount * 2];

        int i;
        for (i = 0; i < Nk; ++i) {
            this.roundKeys[i] = this.loadInt(this.key, i * 4);
        }

        int t = this.roundKeys[i - 1];

        // After this loop i equals Nw * roundKeyCount, which is where the reversal loop below
        // starts counting down.
        for (i = Nk; i < Nw * roundKeyCount; ++i) {
            // At each multiple of Nk the previous word is rotated left one byte, run through the
            // S-box and XORed with a round constant in its top byte. For a 16-byte key, i = 4 uses
            // rcon[0] = 1.
            if (i % Nk == 0) {
                t = sbox[t >>> 16 & 255] << 24 ^ sbox[t >>> 8 & 255] << 16 ^ sbox[t & 255] << 8 ^ sbox[t >>> 24] ^ rcon[(i - Nk) / Nk] << 24;
            } else if (Nk > 6 && i % Nk == 4) {
                t = sbox[t >>> 24] << 24 ^ sbox[t >>> 16 & 255] << 16 ^ sbox[t >>> 8 & 255] << 8 ^ sbox[t & 255];
            }

            this.roundKeys[i] = t ^= this.roundKeys[i - Nk];
        }

        // second half holds the decryption schedule in reverse order
        int reversed = 0;

        // Copies the encryption words into the second half one word at a time, last first. Every
        // word outside the first and last four is passed through InvMixColumns. Indexing tables
        // 4-7 with sbox[x] cancels the inverse S-box folded into those tables, so only the column
        // mixing stays.
        while (true) {
            --i;
            if (i < 0) {
                return;
            }

            t = this.roundKeys[i];
            this.roundKeys[Nw * roundKeyCount + reversed] = reversed >= Nw && i >= Nw ? tTables[4][sbox[t >>> 24]] ^ tTables[5][sbox[t >>> 16 & 255]] ^ tTables[6][sbox[t >>> 8 & 255]] ^ tTables[7][sbox[t & 255]] : t;
            ++reversed;
        }
    }

    private void crypt(boolean enc, byte[] in, int inOfs, byte[] out, int outOfs) {
        int blkSize = 16;
        int blkLen = 16;
        int rKeyLen = this.roundKeys.length;
        int[] table0;
        int[] table1;
        int[] table2;
        int[] table3;
        int firstKeyIndex;
        int lastKeyIndex;
        int[] finalBox;
        int ofs1;
        int ofs2;
        int ofs3;
        // Encryption walks key words 0 up to the middle of the array. For 88 words, lastKeyIndex
        // is 40, so keyIndex values 4 through 36 give nine full rounds and words 40..43 feed the
        // final round.
        if (enc) {
            table0 = tTables[0];
            table1 = tTables[1];
            table2 = tTables[2];
            table3 = tTables[3];
            firstKeyIndex = 0;
            lastKeyIndex = rKeyLen / 2 - blkLen / 4;
            finalBox = sbox;
            ofs1 = 4;
            ofs2 = 8;
            ofs3 = 12;
        } else {
            table0 = tTables[4];
            table1 = tTables[5];
            table2 = tTables[6];
            table3 = tTables[7];
            // Decryption uses the second half. For 88 words, it starts at 44 and its final round
            // uses words 84..87.
            firstKeyIndex = rKeyLen / 2;
            lastKeyIndex = rKeyLen - blkLen / 4;
            finalBox = invSbox;
            // decryption walks the block's words from last to first
            inOfs += blkLen - 4;
            // Reading and writing the block's words last to first matches the reversed word order
            // of the decryption schedule. With that order the same byte-selection pattern below
            // carries out the inverse row shift.
            outOfs += blkLen - 4;
            ofs1 = -4;
            ofs2 = -8;
            ofs3 = -12;
        }

        // Exactly one block is processed. inOfs advances by blkLen once, so the inner loop exits
        // after one pass, and then the method returns.
        int endOfs = inOfs + blkSize;

        while (true) {
            while (inOfs < endOfs) {
                int r0 = this.loadInt(in, inOfs);
                int r1 = this.loadInt(in, inOfs + ofs1);
                int r2 = this.loadInt(in, inOfs + ofs2);
                int r3 = this.loadInt(in, inOfs + ofs3);
                inOfs += blkLen;
                int keyIndex = firstKeyIndex;

                do {
                    int t0 = r0 ^ this.roundKeys[keyIndex];
                    int t1 = r1 ^ this.roundKeys[keyIndex + 1];
                    int t2 = r2 ^ this.roundKeys[keyIndex + 2];
                    int t3 = r3 ^ this.roundKeys[keyIndex + 3];
                    keyIndex += 4;
                    // The final round uses plain S-box bytes with no column mixing, then XORs in
                    // the last four key words.
                    if (keyIndex == lastKeyIndex) {
                        r0 = finalBox[t0 >>> 24] << 24 ^ finalBox[t1 >>> 16 & 255] << 16 ^ finalBox[t2 >>> 8 & 255] << 8 ^ finalBox[t3 & 255] ^ this.roundKeys[keyIndex];
                        r1 = finalBox[t1 >>> 24] << 24 ^ finalBox[t2 >>> 16 & 255] << 16 ^ finalBox[t3 >>> 8 & 255] << 8 ^ finalBox[t0 & 255] ^ this.roundKeys[keyIndex + 1];
                        r2 = finalBox[t2 >>> 24] << 24 ^ finalBox[t3 >>> 16 & 255] << 16 ^ finalBox[t0 >>> 8 & 255] << 8 ^ finalBox[t1 & 255] ^ this.roundKeys[keyIndex + 2];
                        r3 = finalBox[t3 >>> 24] << 24 ^ finalBox[t0 >>> 16 & 255] << 16 ^ finalBox[t1 >>> 8 & 255] << 8 ^ finalBox[t2 & 255] ^ this.roundKeys[keyIndex + 3];
                        // With a null output array the block is still computed, but nothing is
                        // stored.
                        if (out != null) {
                            storeInt(r0, out, outOfs);
                            storeInt(r1, out, outOfs + ofs1);
                            storeInt(r2, out, outOfs + ofs2);
                            storeInt(r3, out, outOfs + ofs3);
                            outOfs += blkLen;
                        }
                        break;
                    }

                    // Each full round combines byte substitution, row shifting and column mixing.
                    // It does this through four table lookups per word, taking the high byte of
                    // one word and lower bytes of the next three.
                    r0 = table0[t0 >>> 24] ^ table1[t1 >>> 16 & 255] ^ table2[t2 >>> 8 & 255] ^ table3[t3 & 255];
                    r1 = table0[t1 >>> 24] ^ table1[t2 >>> 16 & 255] ^ table2[t3 >>> 8 & 255] ^ table3[t0 & 255];
                    r2 = table0[t2 >>> 24] ^ table1[t3 >>> 16 & 255] ^ table2[t0 >>> 8 & 255] ^ table3[t1 & 255];
                    r3 = table0[t3 >>> 24] ^ table1[t0 >>> 16 & 255] ^ table2[t1 >>> 8 & 255] ^ table3[t2 & 255];
                } while (true);
            }

            return;
        }
    }

    /**
     * Reads four bytes big-endian; the first byte's sign extension is shifted out of the int.
     */
    private int loadInt(byte[] b, int ofs) {
        return b[ofs] << 24 | (b[ofs + 1] & 255) << 16 | (b[ofs + 2] & 255) << 8 | b[ofs + 3] & 255;
    }

    static void storeInt(int v, byte[] b, int ofs) {
        b[ofs] = (byte)(v >>> 24);
        b[ofs + 1] = (byte)(v >>> 16);
        b[ofs + 2] = (byte)(v >>> 8);
        b[ofs + 3] = (byte)v;
    }

    static {
        // decode the message table, then build the cipher tables
        String[] decoded = new String[9];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int state = -1;

        // Each pass XORs the pending characters with a key that repeats every five positions,
        // stores the result at index, and moves the state forward. The start state -1 falls to
        // default and fills index 0. States 0 to 6 fill indexes 1 to 7, and state 7 fills index 8
        // and then builds the cipher tables.
        while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = chars[pos];
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 120;
                        break;
                    case 1:
                        mask = 73;
                        break;
                    case 2:
                        mask = 99;
                        break;
                    case 3:
                        mask = 17;
                        break;
                    default:
                        mask = 14;
                        break;
                }
                chars[pos] = (char) (ch ^ mask);
            }
            String value = new String(chars).intern();
            switch (current) {
                case 0:
                    target[index] = value;
                    target = decoded;
                    index = 2;
                    encoded = "";
                    state = 1;
                    continue;
                case 1:
                    target[index] = value;
                    target = decoded;
                    index = 3;
                    encoded = "";
                    state = 2;
                    continue;
                case 2:
                    target[index] = value;
                    target = decoded;
                    index = 4;
                    encoded = "";
                    state = 3;
                    continue;
                case 3:
                    target[index] = value;
                    target = decoded;
                    index = 5;
                    encoded = "";
                    state = 4;
                    continue;
                case 4:
                    target[index] = value;
                    target = decoded;
                    index = 6;
                    encoded = "";
                    state = 5;
                    continue;
                case 5:
                    target[index] = value;
                    target = decoded;
                    index = 7;
                    encoded = "";
                    state = 6;
                    continue;
                case 6:
                    target[index] = value;
                    target = decoded;
                    index = 8;
                    encoded = "";
                    state = 7;
                    continue;
                case 7: {
                    target[index] = value;
                    strings = decoded;
                    sbox = new int[256];
                    invSbox = new int[256];
                    tTables = new int[12][256];
                    rcon = new byte[30];
                    // exponent and logarithm tables over GF(2^8)
                    int[] alog = new int[256];
                    int[] log = new int[256];
                    int b = 0;
                    int s = 0;
                    int i = 0;
                    alog[0] = 1;
                    int w = 1;

                    // Multiplying by 3 (w ^ w << 1) and reducing by the field polynomial 283 steps
                    // through every nonzero field element. The first steps give 3, 5 and 15.
                    while (++i < 256) {
                        if ((w ^= w << 1) >= 256) {
                            w ^= 283;
                        }

                        alog[i] = w;
                        log[w] = i;
                    }

                    // The loop's last step stores log[1] = 255 because alog[255] is 1. Resetting
                    // it to 0 keeps the coefficient-1 lookups in the round tables correct.
                    log[1] = 0;

                    // S-box: multiplicative inverse followed by the affine transform
                    for (i = 0; i < 256; ++i) {
                        b = 99;
                        s = 248;
                        int bit = 128;

                        for (int j = 0; j < 8; ++j) {
                            // Inputs 0 and 1 are their own inverses. Each output bit is the parity
                            // of the inverse ANDed with a rotating mask, XORed onto the constant
                            // 99, so sbox[0] is 99.
                            for (int v = s & (i <= 1 ? i : alog[255 - log[i]]); v > 0; v >>>= 1) {
                                b ^= (v & 1) * bit;
                            }

                            s = s >>> 1 | (s & 1) << 7;
                            bit >>>= 1;
                        }

                        sbox[i] = (short)b;
                        invSbox[b] = (short)i;
                    }

                    // round tables: 0-3 for encryption (MixColumns), 4-7 for decryption (InvMixColumns)
                    for (i = 0; i < 256; ++i) {
                        for (int m = 0; m < 8; ++m) {
                            // Tables 0-3 start from sbox[i] with column coefficients 2, 1, 1, 3,
                            // and tables 4-7 start from invSbox[i] with 14, 9, 13, 11. Each
                            // product is computed as alog of summed logs.
                            if (m % 4 == 0) {
                                if (m == 0) {
                                    w = sbox[i];
                                    b = 33620227;
                                } else {
                                    w = invSbox[i];
                                    b = 235474187;
                                }
                                s = log[w];
                            }

                            // Zero has no logarithm, so it maps straight to 0.
                            tTables[m][i] = w == 0 ? 0 : alog[(s + log[b >>> 24]) % 255] << 24 | alog[(s + log[b >>> 16 & 255]) % 255] << 16 | alog[(s + log[b >>> 8 & 255]) % 255] << 8 | alog[(s + log[b & 255]) % 255];
                            // Rotating the coefficients by one byte makes each following table a
                            // byte rotation of the one before.
                            b = b >>> 8 | b << 24;
                        }
                    }

                    rcon[0] = 1;
                    b = 1;
                    i = 1;

                    while (i < 30) {
                        // Each constant doubles the previous one in the field and reduces by 283
                        // when it overflows, so rcon[7] is 128 and rcon[8] is 27.
                        rcon[i++] = (byte)((b <<= 1) >= 256 ? (b ^= 283) : b);
                    }

                    break;
                }
                default:
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
            break;
        }
    }

    /**
     * Compares a key length in bytes against AES_KEYSIZES from AESConstants. init calls it before
     * expandKey, which derives the round count from that length.
     */
    static final boolean isValidKeySize(int keysize) {
        for(int i = 0; i < AES_KEYSIZES.length; ++i) {
            if (keysize == AES_KEYSIZES[i]) {
                return true;
            }
        }

        return false;
    }
}
