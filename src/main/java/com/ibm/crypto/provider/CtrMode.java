/*
 * Turns a block engine into a byte-wise key stream: register holds the counter, stream holds the
 * enciphered counter, and used points at the next unused stream byte. All three carry across
 * calls, so a message may be split anywhere. reset rewinds the counter and marks the stream spent,
 * so the next byte enciphers the counter afresh.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Counter mode (CTR): the engine enciphers a counter block, which starts at the
 * IV and goes up by one (as a big-endian number) per block, to make a key stream.
 * It works byte by byte (block size 1), needs no padding, and decrypts as it
 * encrypts.
 */
final class CtrMode extends IvFeedbackMode {

    private byte[] stream;
    private int used;

    CtrMode() {
        super("CTR");
    }

    @Override
    void setCipher(BlockCipher cipher) throws java.security.NoSuchAlgorithmException {
        super.setCipher(cipher);
        stream = new byte[blockSize];
    }

    @Override
    int getBlockSize() {
        return 1;
    }

    @Override
    public void reset() {
        super.reset();
        used = blockSize;
    }

    @Override
    void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException {
        for (int i = 0; i < len; i++) {
            if (used == blockSize) {
                cipher.encrypt(register, 0, blockSize, stream, 0);
                // Big-endian increment with carry: ...00 FF becomes ...01 00, and an all-FF
                // counter wraps to zero.
                for (int j = blockSize - 1; j >= 0 && ++register[j] == 0; j--) {
                    // carry into the next byte
                }
                used = 0;
            }
            out[outOfs + i] = (byte) (in[inOfs + i] ^ stream[used++]);
        }
    }

    @Override
    void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException {
        // XOR with the same key stream undoes itself.
        encrypt(in, inOfs, len, out, outOfs);
    }
}
