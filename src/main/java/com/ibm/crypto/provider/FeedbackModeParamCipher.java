/*
 * Runs a block cipher in cipher feedback mode like the plain feedback wrapper, but init also
 * accepts RC5 and RC2 parameter specs and passes them on to the wrapped cipher. The wrapped cipher
 * only encrypts the shift register to make keystream. That keystream is XORed with the data, and
 * the ciphertext shifts into the register. The calls must come in this order: constructor,
 * setCipher, init, then encrypt or decrypt. The register persists across calls until reset copies
 * the IV back into it.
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
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class FeedbackModeParamCipher extends BlockCipher implements FeedbackCipher {
  private BlockCipher cipher;
  
  private byte[] iv = null;
  
  private byte[] keyStream;
  
  private byte[] register = null;
  
  /**
   * Stays -1 until setCipher succeeds; it sizes keyStream, register and the generated IV.
   */
  private int blockSize = -1;
  
  private static final String feedbackName;
  
  private static final String[] strings;
  
  /**
   * The segment size in bytes; setCipher lowers it to the block size when it is larger.
   */
  private int feedbackSize = 8;
  
  static {
    feedbackName = deobfuscate("");
    strings = new String[] { deobfuscate(""), deobfuscate(""), deobfuscate(""), deobfuscate(""), deobfuscate(""), deobfuscate("") };
  }
  
  // Reverses the XOR obfuscation of the string constants
  private static String deobfuscate(String s) {
    // Each character is XORed with one of five keys picked by its index modulo 5; the result is
    // interned.
    char[] chars = s.toCharArray();
    for (int n = 0; n < chars.length; n++) {
      int key;
      switch (n % 5) {
        case 0:
          key = 125;
          break;
        case 1:
          key = 12;
          break;
        case 2:
          key = 50;
          break;
        case 3:
          key = 17;
          break;
        default:
          key = 117;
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
    return this.iv;
  }
  
  void setCipher(BlockCipher blockCipher) throws NoSuchAlgorithmException {
    // blockSize is assigned inside the test. A null cipher or a non-positive block size raises
    // NoSuchAlgorithmException before any buffer is allocated.
    if (blockCipher == null || (this.blockSize = blockCipher.getBlockSize()) <= 0)
      throw new NoSuchAlgorithmException(strings[4]); 
    this.cipher = blockCipher;
    this.keyStream = new byte[this.blockSize];
    this.register = new byte[this.blockSize];
    if (this.feedbackSize > this.blockSize)
      this.feedbackSize = this.blockSize; 
  }
  
  @Override
  int getBlockSize() {
    return this.blockSize;
  }
  
  int getFeedbackBits() {
    return this.feedbackSize * 8;
  }
  
  @Override
  void init(Key key) throws InvalidKeyException {
    SecureRandom secureRandom = null;
    this.cipher.init(key);
    try {
      // Generates blockSize random IV bytes. It falls back to the default SecureRandom if the
      // named algorithm is missing, then loads the IV into the register.
      secureRandom = SecureRandom.getInstance(strings[5]);
    } catch (NoSuchAlgorithmException e) {
      secureRandom = new SecureRandom();
    } 
    this.iv = new byte[this.blockSize];
    secureRandom.nextBytes(this.iv);
    System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
  }
  
  @Override
  void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params != null && params instanceof IvParameterSpec) {
      this.iv = ((IvParameterSpec)params).getIV();
      // The IV must match the block size, and that size must be 8 or 16: a 16-byte block with an
      // 8-byte IV is rejected. The error message includes the block size.
      if (this.iv == null || ((this.iv.length != 8 && this.iv.length != 16) || this.iv.length != this.blockSize))
        throw new InvalidAlgorithmParameterException(strings[3] + this.blockSize + strings[1]); 
      System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
      // Only the key goes to the wrapped cipher here, after the IV has been checked and loaded.
      this.cipher.init(key);
    } else if (params != null && params instanceof RC5ParameterSpec) {
      this.iv = ((RC5ParameterSpec)params).getIV();
      if (this.iv == null || this.iv.length != 8)
        throw new InvalidAlgorithmParameterException(strings[0]); 
      System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
      // The whole RC5 spec goes to the wrapped cipher, so settings beyond the IV reach it. The IV
      // must be exactly 8 bytes.
      this.cipher.init(key, params);
    } else if (params != null && params instanceof RC2ParameterSpec) {
      this.iv = ((RC2ParameterSpec)params).getIV();
      if (this.iv == null || this.iv.length != 8)
        throw new InvalidAlgorithmParameterException(strings[0]); 
      System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
      // As with RC5, the RC2 spec is passed on whole after its 8-byte IV is loaded into the
      // register.
      this.cipher.init(key, params);
    } else {
      // A null spec or any other spec type is rejected.
      throw new InvalidAlgorithmParameterException(strings[2]);
    } 
  }
  
  @Override
  public void reset() {
    // Rewinds the feedback register to the IV; init must have run first, because iv is set only
    // there.
    System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
  }
  
  @Override
  void encrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws IllegalBlockSizeException {
    // Example: a 16-byte block with feedback 8 gives shift 8; 20 input bytes give 2 full segments
    // and a remainder of 4.
    int shift = this.blockSize - this.feedbackSize;
    int inputEnd = inputOffset + inputLength;
    int segments = inputLength / this.feedbackSize;
    int remainder = inputLength % this.feedbackSize;
    if (shift == 0) {
      while (segments > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keyStream, 0);
        for (int n = 0; n < this.blockSize; n++)
          this.register[n] = output[n + outputOffset] = (byte)(this.keyStream[n] ^ input[n + inputOffset]); 
        outputOffset += this.feedbackSize;
        inputOffset += this.feedbackSize;
        segments--;
      } 
      if (remainder > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keyStream, 0);
        for (int n = 0; n < remainder; n++)
          this.register[n] = output[n + outputOffset] = (byte)(this.keyStream[n] ^ input[n + inputOffset]); 
      } 
    } else {
      // The register is shifted left by the feedback size and the new ciphertext is appended
      while (segments > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keyStream, 0);
        // Drops the oldest feedbackSize bytes: bytes from feedbackSize onward slide to the front,
        // leaving the last feedbackSize slots for new ciphertext.
        System.arraycopy(this.register, this.feedbackSize, this.register, 0, shift);
        for (int n = 0; n < this.feedbackSize; n++)
          this.register[n + shift] = output[n + outputOffset] = (byte)(this.keyStream[n] ^ input[n + inputOffset]); 
        outputOffset += this.feedbackSize;
        inputOffset += this.feedbackSize;
        segments--;
      } 
      if (remainder != 0) {
        // The tail shorter than one segment still gets fresh keystream, but only remainder bytes
        // of it are used and shifted into the register.
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keyStream, 0);
        System.arraycopy(this.register, this.feedbackSize, this.register, 0, shift);
        for (int n = 0; n < remainder; n++)
          this.register[n + shift] = output[n + outputOffset] = (byte)(this.keyStream[n] ^ input[n + inputOffset]); 
      } 
    } 
  }
  
  @Override
  void decrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws IllegalBlockSizeException {
    int shift = this.blockSize - this.feedbackSize;
    int inputEnd = inputOffset + inputLength;
    int segments = inputLength / this.feedbackSize;
    int remainder = inputLength % this.feedbackSize;
    if (shift == 0) {
      while (segments > 0) {
        // Decryption also runs encrypt on the wrapped cipher, since the keystream is produced the
        // same way in both directions.
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keyStream, 0);
        for (int n = 0; n < this.blockSize; n++) {
          // The register reads the input ciphertext before the output byte is written, so in-place
          // decryption keeps correct feedback.
          this.register[n] = input[n + inputOffset]; 
          output[n + outputOffset] = (byte)(input[n + inputOffset] ^ this.keyStream[n]); 
        }
        outputOffset += this.feedbackSize;
        inputOffset += this.feedbackSize;
        segments--;
      } 
      if (remainder > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keyStream, 0);
        for (int n = 0; n < remainder; n++) {
          this.register[n] = input[n + inputOffset]; 
          output[n + outputOffset] = (byte)(input[n + inputOffset] ^ this.keyStream[n]); 
        }
      } 
    } else {
      // The register is shifted left by the feedback size and the received ciphertext is appended
      while (segments > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keyStream, 0);
        System.arraycopy(this.register, this.feedbackSize, this.register, 0, shift);
        for (int n = 0; n < this.feedbackSize; n++) {
          // The incoming ciphertext, not the recovered plaintext, goes into the register, so
          // encryption and decryption stay in step.
          this.register[n + shift] = input[n + inputOffset]; 
          output[n + outputOffset] = (byte)(input[n + inputOffset] ^ this.keyStream[n]); 
        }
        outputOffset += this.feedbackSize;
        inputOffset += this.feedbackSize;
        segments--;
      } 
      if (remainder != 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keyStream, 0);
        System.arraycopy(this.register, this.feedbackSize, this.register, 0, shift);
        for (int n = 0; n < remainder; n++) {
          this.register[n + shift] = input[n + inputOffset]; 
          output[n + outputOffset] = (byte)(input[n + inputOffset] ^ this.keyStream[n]); 
        }
      } 
    } 
  }
  
  FeedbackModeParamCipher() {}
  
  /**
   * The size is in bytes; zero would make the division in encrypt and decrypt throw
   * ArithmeticException.
   */
  FeedbackModeParamCipher(int feedbackSize) {
    this.feedbackSize = feedbackSize;
  }
  
}
