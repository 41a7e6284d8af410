/*
 * Runs a block cipher in cipher feedback mode with a segment size in bytes, 8 by default. The
 * wrapped cipher only ever encrypts the shift register to make keystream, which is XORed with the
 * data, and the ciphertext is fed back into the register. The calls must come in this order:
 * constructor, setCipher (which sizes the buffers and limits the segment to the block size), one
 * of the init methods, then encrypt or decrypt. The register carries over between calls, so one
 * message may be split across several calls; reset rewinds the register to the IV.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class FeedbackModeCipher extends BlockCipher implements FeedbackCipher {
  private BlockCipher cipher;
  private byte[] iv = null;
  private byte[] keyStream;
  private byte[] register = null;
  /**
   * blockSize stays -1 until setCipher succeeds; feedbackSize counts bytes, not bits.
   */
  private int blockSize = -1, feedbackSize = 8;
  private static final String feedbackName;
  private static final String[] strings;

  static {
    feedbackName = deobfuscate("");
    strings = new String[] { deobfuscate(""), deobfuscate(""), deobfuscate(""), deobfuscate("") };
  }

  // Reverses the XOR obfuscation of the string constants
  private static String deobfuscate(String s) {
    char[] chars = s.toCharArray();
    for (int n = 0; n < chars.length; n++) {
      int key;
      switch (n % 5) {
        case 0:
          key = 126;
          break;
        case 1:
          key = 18;
          break;
        case 2:
          key = 57;
          break;
        case 3:
          key = 106;
          break;
        default:
          key = 47;
          break;
      }
      chars[n] = (char)(chars[n] ^ key);
    }
    return new String(chars).intern();
  }

  @Override
  public String getFeedback() {
    return feedbackName;
  }

  @Override
  public byte[] getIV() {
    return iv;
  }

  void setCipher(BlockCipher blockCipher) throws NoSuchAlgorithmException {
    // blockSize is assigned inside the test. A null cipher or a non-positive block size is
    // rejected. The clamp keeps shift in encrypt from going negative, e.g. a feedback size of 16
    // on an 8-byte block becomes 8.
    if (blockCipher == null || (blockSize = blockCipher.getBlockSize()) <= 0)
      throw new NoSuchAlgorithmException(strings[0]); 
    this.cipher = blockCipher;
    this.keyStream = new byte[blockSize];
    this.register = new byte[blockSize];
    if (feedbackSize > blockSize)
      feedbackSize = blockSize; 
  }

  @Override
  int getBlockSize() {
    return blockSize;
  }

  int getFeedbackBits() {
    return feedbackSize * 8;
  }

  @Override
  void init(Key key) throws InvalidKeyException {
    SecureRandom secureRandom = null;
    this.cipher.init(key);
    try {
      // The IV is blockSize random bytes. If the named generator is unavailable, the default
      // SecureRandom is used instead.
      secureRandom = SecureRandom.getInstance(strings[3]);
    } catch (NoSuchAlgorithmException e) {
      secureRandom = new SecureRandom();
    } 
    this.iv = new byte[blockSize];
    secureRandom.nextBytes(this.iv);
    System.arraycopy(this.iv, 0, this.register, 0, blockSize);
  }

  @Override
  void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
    this.cipher.init(key);
    // The wrapped cipher takes the key before the parameters are checked. Only an IvParameterSpec
    // with an IV of exactly 8 bytes is accepted, and the IV array is kept as returned by getIV.
    if (params == null || !(params instanceof javax.crypto.spec.IvParameterSpec))
      throw new InvalidAlgorithmParameterException(strings[1]); 
    this.iv = ((IvParameterSpec)params).getIV();
    if (this.iv == null || this.iv.length != 8)
      throw new InvalidAlgorithmParameterException(strings[2]); 
    System.arraycopy(this.iv, 0, this.register, 0, blockSize);
  }

  @Override
  public void reset() {
    // Needs a prior init, because iv is set only there.
    System.arraycopy(this.iv, 0, this.register, 0, blockSize);
  }

  @Override
  void encrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws IllegalBlockSizeException {
    // shift is the number of old register bytes kept on each step. The input splits into whole
    // segments plus a tail: for example, 20 bytes with feedback 8 give 2 segments and a remainder
    // of 4.
    int shift = blockSize - feedbackSize;
    int inputEnd = inputOffset + inputLength;
    int segments = inputLength / feedbackSize;
    int remainder = inputLength % feedbackSize;
    // With full-block feedback, each ciphertext block replaces the whole register.
    if (shift == 0) {
      while (segments > 0) {
        this.cipher.encrypt(this.register, 0, blockSize, this.keyStream, 0);
        for (int n = 0; n < blockSize; n++)
          this.register[n] = output[n + outputOffset] = (byte)(this.keyStream[n] ^ input[n + inputOffset]); 
        outputOffset += feedbackSize;
        inputOffset += feedbackSize;
        segments--;
      } 
      if (remainder > 0) {
        // For the tail, only the first remainder bytes of keystream are used and only those
        // register bytes are overwritten.
        this.cipher.encrypt(this.register, 0, blockSize, this.keyStream, 0);
        for (int n = 0; n < remainder; n++)
          this.register[n] = output[n + outputOffset] = (byte)(this.keyStream[n] ^ input[n + inputOffset]); 
      } 
    } else {
      // The register is shifted left by the feedback size and the new ciphertext is appended
      while (segments > 0) {
        this.cipher.encrypt(this.register, 0, blockSize, this.keyStream, 0);
        // Example with a 16-byte block and feedback 8: register bytes 8 to 15 move to 0 to 7, and
        // the 8 new ciphertext bytes fill 8 to 15.
        System.arraycopy(this.register, feedbackSize, this.register, 0, shift);
        for (int n = 0; n < feedbackSize; n++)
          this.register[n + shift] = output[n + outputOffset] = (byte)(this.keyStream[n] ^ input[n + inputOffset]); 
        outputOffset += feedbackSize;
        inputOffset += feedbackSize;
        segments--;
      } 
      if (remainder != 0) {
        this.cipher.encrypt(this.register, 0, blockSize, this.keyStream, 0);
        System.arraycopy(this.register, feedbackSize, this.register, 0, shift);
        for (int n = 0; n < remainder; n++)
          this.register[n + shift] = output[n + outputOffset] = (byte)(this.keyStream[n] ^ input[n + inputOffset]); 
      } 
    } 
  }

  @Override
  void decrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws IllegalBlockSizeException {
    int shift = blockSize - feedbackSize;
    int inputEnd = inputOffset + inputLength;
    int segments = inputLength / feedbackSize;
    int remainder = inputLength % feedbackSize;
    if (shift == 0) {
      while (segments > 0) {
        // Decryption also calls encrypt on the wrapped cipher, because the keystream comes from
        // encrypting the register in both directions.
        this.cipher.encrypt(this.register, 0, blockSize, this.keyStream, 0);
        for (int n = 0; n < blockSize; n++) {
          // The register copies the input ciphertext before the output byte is written, so
          // decrypting in place into the same array still feeds back ciphertext.
          this.register[n] = input[n + inputOffset]; 
          output[n + outputOffset] = (byte)(input[n + inputOffset] ^ this.keyStream[n]); 
        }
        outputOffset += feedbackSize;
        inputOffset += feedbackSize;
        segments--;
      } 
      if (remainder > 0) {
        this.cipher.encrypt(this.register, 0, blockSize, this.keyStream, 0);
        for (int n = 0; n < remainder; n++) {
          this.register[n] = input[n + inputOffset]; 
          output[n + outputOffset] = (byte)(input[n + inputOffset] ^ this.keyStream[n]); 
        }
      } 
    } else {
      // The register is shifted left by the feedback size and the received ciphertext is appended
      while (segments > 0) {
        this.cipher.encrypt(this.register, 0, blockSize, this.keyStream, 0);
        System.arraycopy(this.register, feedbackSize, this.register, 0, shift);
        for (int n = 0; n < feedbackSize; n++) {
          this.register[n + shift] = input[n + inputOffset]; 
          output[n + outputOffset] = (byte)(input[n + inputOffset] ^ this.keyStream[n]); 
        }
        outputOffset += feedbackSize;
        inputOffset += feedbackSize;
        segments--;
      } 
      if (remainder != 0) {
        this.cipher.encrypt(this.register, 0, blockSize, this.keyStream, 0);
        System.arraycopy(this.register, feedbackSize, this.register, 0, shift);
        for (int n = 0; n < remainder; n++) {
          this.register[n + shift] = input[n + inputOffset]; 
          output[n + outputOffset] = (byte)(input[n + inputOffset] ^ this.keyStream[n]); 
        }
      } 
    } 
  }

  FeedbackModeCipher() {}

  /**
   * The size is in bytes and setCipher may lower it; a value of zero makes encrypt and decrypt
   * throw ArithmeticException at the division.
   */
  FeedbackModeCipher(int feedbackSize) {
    this.feedbackSize = feedbackSize;
  }

}
