/*
 * Adds and checks PKCS#5 padding for a fixed block size, which is 8 unless another size is given.
 */
package com.ibm.crypto.provider;

/**
 * PKCS#5 padding: n bytes of value n (1 to the block size) end the message.
 */
final class Pkcs5Padding implements Padding {

    private final int blockSize;

    /** Padding for 8-byte blocks. */
    Pkcs5Padding() {
        this(8);
    }

    Pkcs5Padding(int blockSize) {
        this.blockSize = blockSize;
    }

    @Override
    public int padLength(int len) {
        // A full block is added when len is already a multiple: with 8-byte blocks, 13 bytes need
        // 3 and 16 bytes need 8.
        return blockSize - (len % blockSize);
    }

    @Override
    public void padWithLen(byte[] in, int off, int len) {
        for (int i = 0; i < len; i++) {
            in[off + i] = (byte) len;
        }
    }

    @Override
    public int unpad(byte[] in, int off, int len) {
        // Empty input has no padding byte to read, so nothing is stripped.
        if (len == 0) {
            return off;
        }
        int n = in[off + len - 1] & 0xff;
        if (n < 1 || n > blockSize || n > len) {
            return -1;
        }
        for (int i = off + len - n; i < off + len; i++) {
            if ((in[i] & 0xff) != n) {
                return -1;
            }
        }
        // For example, 16 bytes at off 0 ending in 03 03 03 give 13.
        return off + len - n;
    }
}
