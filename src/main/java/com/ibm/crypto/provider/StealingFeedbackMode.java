/*
 * Finishes CBC encryption and decryption for messages whose length need not be a multiple of the
 * block size, by ciphertext stealing, so the output is exactly as long as the input. Each final
 * method passes every block before the last full block and the trailing partial block to the
 * inherited encrypt or decrypt. It then works those last two blocks with the raw block cipher in
 * this.cipher and the chaining value in feedbackRegister, so the hand-built steps read
 * feedbackRegister as those earlier calls left it.
 */
package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;

/**
 * This class contains the implementation of a feedback mode
 * with ciphertext stealing.
 *
 */
final class StealingFeedbackMode extends CipherBlockChainingMode {

    StealingFeedbackMode(BlockCipher cipher)
    throws NoSuchAlgorithmException {
        setCipher(cipher);
    }

    /**
     * Gets the name of this feedback mode.
     *
     * @return the name of this feedback mode.
     */
    @Override
    public String getFeedback() {
        return feedbackName2;
    }

    @Override
    void encryptFinal(byte[] plain, int inputOffset, int len, 
        byte[] cipher, int outputOffset)
        throws IllegalBlockSizeException {

        // Stealing needs at least one full block, and a message of exactly one block is ordinary
        // CBC.
        if (len < blockSize) {
        throw new IllegalBlockSizeException(blockSizeError);
        } else if (len == blockSize) {
        encrypt(plain, inputOffset, len, cipher, outputOffset);
        } else {
        int remainder = len % blockSize;
        // A block-aligned message is encrypted as plain CBC, and then its last two ciphertext
        // blocks are swapped so the final full block comes before the last one, as in the
        // unaligned case.
        if (remainder == 0) { /* && len > blockSize implied */
            encrypt(plain, inputOffset, len, cipher, outputOffset);
            int lastBlock = outputOffset + len - blockSize;
            int nextToLastBlock = lastBlock - blockSize;
            byte[] tempCipher = new byte[blockSize];
            System.arraycopy(cipher, lastBlock, tempCipher, 0, blockSize);
            System.arraycopy(cipher, nextToLastBlock, 
                cipher, lastBlock, blockSize);
            System.arraycopy(tempCipher, 0, 
                cipher, nextToLastBlock, blockSize);
        } else {
            // This counts the bytes before the last full block and the partial tail: with block
            // size 8 and len 21, remainder is 5 and the start is 21 - 13 = 8, so one block goes
            // through normal CBC first.
            int specialBlockStart = len - (blockSize + remainder);
            if (specialBlockStart > 0) {
            encrypt(plain, inputOffset, specialBlockStart, 
                    cipher, outputOffset);
            inputOffset += specialBlockStart;
            outputOffset += specialBlockStart;
            }
            // The last full plaintext block is chained by hand, giving E1 = cipher(P xor
            // feedbackRegister).
            byte[] tempPlain = new byte[blockSize];
            for (int i = 0; i < blockSize; i++) {
                tempPlain[i] = 
            (byte) (plain[inputOffset + i] ^ feedbackRegister[i]);
            }
            byte[] tempCipher = new byte[blockSize];
            this.cipher.encrypt(tempPlain, 0, blockSize, tempCipher, 0);
            // The first remainder bytes of E1 become the short final ciphertext block, written
            // after the full block.
            System.arraycopy(tempCipher, 0, 
                    cipher, outputOffset + blockSize, remainder);
            // The partial plaintext is padded with E1's unused tail, the stolen bytes, by xoring
            // over only its first remainder bytes; encrypting that gives the full block written
            // first.
            for (int i = 0; i < remainder; i++) {
                tempCipher[i] = (byte) (plain[inputOffset + blockSize + i] 
                    ^ tempCipher[i]);
            }
            this.cipher.encrypt(tempCipher, 0, blockSize, cipher, outputOffset);
        }
        }
    }

    @Override
    void decryptFinal(byte[] cipher, int inputOffset, int len, 
        byte[] plain, int outputOffset)
        throws IllegalBlockSizeException {

        if (len < blockSize) {
        throw new IllegalBlockSizeException(blockSizeError);
        } else if (len == blockSize) {
        decrypt(cipher, inputOffset, len, plain, outputOffset);
        } else {
        int remainder = len % blockSize;
        if (remainder == 0) { /* && len > blockSize implied */
            // Encryption swapped the last two blocks, so they are copied back into chained order
            // in tempCipher before the earlier blocks are decrypted; remainingLen is zero for a
            // message of exactly two blocks.
            int lastBlock = inputOffset + len - blockSize;
            int nextToLastBlock = inputOffset + len - 2*blockSize;
            byte[] tempCipher = new byte[2*blockSize];
            System.arraycopy(cipher, lastBlock, tempCipher, 0, blockSize);
            System.arraycopy(cipher, nextToLastBlock, 
                tempCipher, blockSize, blockSize);
            int remainingLen = len - 2*blockSize;
            decrypt(cipher, inputOffset, remainingLen, plain, outputOffset);
                decrypt(tempCipher, 0, 2*blockSize, 
                    plain, outputOffset + remainingLen);
        } else {
            int specialBlockStart = len - (blockSize + remainder);
            if (specialBlockStart > 0) {
                decrypt(cipher, inputOffset, specialBlockStart, 
            plain, outputOffset);
                inputOffset += specialBlockStart;
        outputOffset += specialBlockStart;
            }
            byte[] tempPlain = new byte[blockSize];
            // Raw decryption of the full block yields the padded block from encryption, and xoring
            // its first remainder bytes with the short block recovers the partial plaintext.
            this.cipher.decrypt(cipher, inputOffset, blockSize, tempPlain, 0);
            for (int i = 0; i < remainder; i++) {
            plain[outputOffset + blockSize + i] = 
                (byte) (cipher[inputOffset + blockSize + i] ^ tempPlain[i]);
            }
            // Putting the short block's bytes back over that prefix rebuilds E1, and decrypting it
            // then xoring with feedbackRegister gives the last full plaintext block.
            System.arraycopy(cipher, inputOffset + blockSize, 
                tempPlain, 0, remainder);
            this.cipher.decrypt(tempPlain, 0, blockSize, plain, outputOffset);
            for (int i = 0; i < blockSize; i++) {
                plain[outputOffset + i] = 
                    (byte) (plain[outputOffset + i] ^ feedbackRegister[i]);
            }
        }
        }
    }

    private final static String feedbackName2;
    private final static String blockSizeError;

    static {
        // Both messages are stored masked and unmasked once, when the class loads.
        blockSizeError = decode("");
        feedbackName2 = decode("");
    }

    /**
     * Unmasks a string by xoring each character with a repeating
     * five-value key.
     */
    private static String decode(String phrase) {
        char[] chars = phrase.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
