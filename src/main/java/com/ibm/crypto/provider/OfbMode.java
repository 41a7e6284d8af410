/*
 * Makes the OFB key stream from the engine and register that IvFeedbackMode set up. setCipher
 * fixes the feedback size and the stream buffer, and encrypt serves both directions.
 */
package com.ibm.crypto.provider;

/**
 * Output feedback mode with n-byte feedback (OFB-8n): the engine enciphers the
 * register, the first n bytes of the result are the key stream for the next n
 * bytes of data and are shifted into the register. Decryption is the same.
 */
class OfbMode extends IvFeedbackMode {

    private int feedbackSize;
    private byte[] stream;

    OfbMode(int feedbackSize) {
        super("OFB");
        this.feedbackSize = feedbackSize;
    }

    @Override
    void setCipher(BlockCipher cipher) throws java.security.NoSuchAlgorithmException {
        super.setCipher(cipher);
        // A feedback size that is zero, negative or above the block size falls back to the full
        // block; for example, 0 under 8-byte blocks becomes 8.
        if (feedbackSize <= 0 || feedbackSize > blockSize) {
            feedbackSize = blockSize;
        }
        stream = new byte[blockSize];
    }

    @Override
    void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws javax.crypto.IllegalBlockSizeException {
        int shift = blockSize - feedbackSize;
        for (int done = 0; done < len; done += feedbackSize) {
            cipher.encrypt(register, 0, blockSize, stream, 0);
            // The last chunk can be shorter than feedbackSize. Only n bytes are XORed, but the
            // register still moves on by a full feedbackSize.
            int n = Math.min(feedbackSize, len - done);
            for (int i = 0; i < n; i++) {
                out[outOfs + done + i] = (byte) (in[inOfs + done + i] ^ stream[i]);
            }
            // With blockSize 8 and feedbackSize 1, the last 7 register bytes move to the front and
            // the first key stream byte goes at the end.
            System.arraycopy(register, feedbackSize, register, 0, shift);
            System.arraycopy(stream, 0, register, shift, feedbackSize);
        }
    }

    @Override
    void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws javax.crypto.IllegalBlockSizeException {
        // Deciphering XORs the same key stream, so it is the same operation as enciphering.
        encrypt(in, inOfs, len, out, outOfs);
    }
}
