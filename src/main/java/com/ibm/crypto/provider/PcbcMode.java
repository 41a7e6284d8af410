/*
 * Runs PCBC over the engine and register of IvFeedbackMode. setCipher must size the text and work
 * buffers before encrypt or decrypt is called. Each call carries on from the register that the
 * previous call left.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Propagating cipher block chaining (PCBC): each plaintext block is XORed with the
 * register before it is enciphered, and the register then becomes the XOR of that
 * plaintext and ciphertext block. It starts at the IV and works on whole blocks.
 */
class PcbcMode extends IvFeedbackMode {

    private byte[] text;
    private byte[] work;

    PcbcMode() {
        super("PCBC");
    }

    @Override
    void setCipher(BlockCipher cipher) throws java.security.NoSuchAlgorithmException {
        super.setCipher(cipher);
        text = new byte[blockSize];
        work = new byte[blockSize];
    }

    @Override
    void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException {
        checkLength(len);
        for (int done = 0; done < len; done += blockSize) {
            // The input block is copied first because out may be the same array as in, and the
            // plaintext is still needed after the ciphertext has been written.
            System.arraycopy(in, inOfs + done, text, 0, blockSize);
            for (int i = 0; i < blockSize; i++) {
                work[i] = (byte) (text[i] ^ register[i]);
            }
            cipher.encrypt(work, 0, blockSize, out, outOfs + done);
            for (int i = 0; i < blockSize; i++) {
                // The next register is this block's plaintext XOR ciphertext, so any change in
                // either block carries into every later block.
                register[i] = (byte) (text[i] ^ out[outOfs + done + i]);
            }
        }
    }

    @Override
    void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException {
        checkLength(len);
        for (int done = 0; done < len; done += blockSize) {
            // The ciphertext is kept in text because writing the plaintext may overwrite the
            // input, and the register update below still needs it.
            System.arraycopy(in, inOfs + done, text, 0, blockSize);
            cipher.decrypt(text, 0, blockSize, work, 0);
            for (int i = 0; i < blockSize; i++) {
                out[outOfs + done + i] = (byte) (work[i] ^ register[i]);
                register[i] = (byte) (out[outOfs + done + i] ^ text[i]);
            }
        }
    }
}
