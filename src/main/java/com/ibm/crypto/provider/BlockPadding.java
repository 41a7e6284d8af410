/*
 * Sizes, writes and strips padding in which every padding byte holds the pad length minus one, so
 * the last byte tells unpad how much to drop.
 */
package com.ibm.crypto.provider;

/**
 * Padding with a length byte, as the block ciphers of SSL 3.0 pad: the last byte
 * tells how many padding bytes precede it (0 to the block size - 1); this class
 * writes those bytes with the same value.
 */
final class BlockPadding implements Padding {

    private final int blockSize;

    BlockPadding(int blockSize) {
        this.blockSize = blockSize;
    }

    @Override
    public int padLength(int len) {
        // When len is already a multiple this is a whole block (8 for len 16 and block size 8), so
        // at least one byte is always added.
        return blockSize - (len % blockSize);
    }

    @Override
    public void padWithLen(byte[] in, int off, int len) {
        for (int i = 0; i < len; i++) {
            in[off + i] = (byte) (len - 1);
        }
    }

    @Override
    public int unpad(byte[] in, int off, int len) {
        if (len == 0) {
            return off;
        }
        // With block size 8, len 16 and a last byte of 3, n is 4 and the data ends at off + 12.
        int n = (in[off + len - 1] & 0xff) + 1;
        if (n > blockSize || n > len) {
            return -1;
        }
        return off + len - n;
    }
}
