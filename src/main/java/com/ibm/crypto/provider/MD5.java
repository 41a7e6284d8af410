/*
 * Hashes input with MD5. engineUpdate gathers bytes in a 64-byte buffer and runs transform on each
 * full block to update the four state words. engineDigest then sends the padding and bit length
 * through the same update path, writes the state out as 16 bytes and resets for the next message.
 */
package com.ibm.crypto.provider;

import java.security.MessageDigestSpi;
import java.util.Arrays;

/**
 * The MD5 message digest (RFC 1321).
 */
final class MD5 extends MessageDigestSpi {

    private static final int[] S = {
        7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21
    };

    private static final int[] T = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // Each constant is the integer part of |sin(i + 1)| times 2^32. The long cast keeps
            // the full 32-bit value, which the int cast then stores as a signed int.
            T[i] = (int) (long) Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    private final int[] state = new int[4];

    private final byte[] buffer = new byte[64];

    /**
     * Counts the bytes taken since the last reset; its low six bits are the next buffer position.
     */
    private long count;

    MD5() {
        engineReset();
    }

    @Override
    protected void engineReset() {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        count = 0;
        Arrays.fill(buffer, (byte) 0);
    }

    @Override
    protected void engineUpdate(byte input) {
        engineUpdate(new byte[] { input }, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        for (int i = 0; i < len; i++) {
            int pos = (int) (count++ & 63);
            buffer[pos] = input[offset + i];
            // The 64th byte fills the buffer, so the block is hashed at once and the next byte
            // lands at position 0 again.
            if (pos == 63) {
                transform(buffer, 0);
            }
        }
    }

    @Override
    protected byte[] engineDigest() {
        // The length in bits is taken before the padding goes through engineUpdate, because that
        // call raises count.
        long bits = count << 3;
        int pos = (int) (count & 63);
        // The padding stops at offset 56 of a block, leaving 8 bytes for the length. With 3 bytes
        // buffered, padLen is 53 and the 61-byte tail fills one block; with 60 buffered, padLen is
        // 60 and the 68-byte tail spills into a second block.
        int padLen = (pos < 56) ? 56 - pos : 120 - pos;
        byte[] tail = new byte[padLen + 8];
        tail[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            // The bit length is written low byte first.
            tail[padLen + i] = (byte) (bits >>> (8 * i));
        }
        engineUpdate(tail, 0, tail.length);
        byte[] digest = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Each state word is written out low byte first: byte i comes from word i >> 2 at byte
            // position i & 3.
            digest[i] = (byte) (state[i >> 2] >>> (8 * (i & 3)));
        }
        engineReset();
        return digest;
    }

    private void transform(byte[] block, int offset) {
        int[] x = new int[16];
        for (int i = 0; i < 16; i++) {
            int j = offset + 4 * i;
            x[i] = (block[j] & 0xff) | (block[j + 1] & 0xff) << 8
                | (block[j + 2] & 0xff) << 16 | (block[j + 3] & 0xff) << 24;
        }
        int a = state[0], b = state[1], c = state[2], d = state[3];
        for (int i = 0; i < 64; i++) {
            int f, g;
            switch (i >> 4) {
                case 0: f = (b & c) | (~b & d); g = i; break;
                case 1: f = (b & d) | (c & ~d); g = (5 * i + 1) & 15; break;
                case 2: f = b ^ c ^ d; g = (3 * i + 5) & 15; break;
                default: f = c ^ (b | ~d); g = (7 * i) & 15; break;
            }
            int sum = a + f + T[i] + x[g];
            a = d;
            d = c;
            c = b;
            // The rotation index is the group i >> 4 times 4 plus i & 3; for example, i = 17 uses
            // S[5] = 9.
            b = b + Integer.rotateLeft(sum, S[((i >> 4) << 2) | (i & 3)]);
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
}
