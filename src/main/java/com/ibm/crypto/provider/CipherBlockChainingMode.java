/*
 * Runs a block cipher in CBC mode and also accepts RC2 and RC5 parameter specs, taking the IV for
 * the chain from them. setCipher sets blockSize and sizes feedbackRegister and scratchBlock, so it
 * must come first; either init then loads the IV into feedbackRegister and keys the engine, and
 * reset rewinds the register to that IV. Encryption and decryption advance the register block by
 * block, or hand the whole run to the DES engine's crypt with the same register, so on both paths
 * the chain continues across calls.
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

class CipherBlockChainingMode extends BlockCipher implements FeedbackCipher {
   protected BlockCipher cipher;
   private byte[] iv = null;
   protected int blockSize = -1;
   /**
    * The value XORed with the next plaintext block: first the IV, then the last ciphertext block.
    */
   protected byte[] feedbackRegister;
   /**
    * Holds one block between the XOR and the engine call.
    */
   private byte[] scratchBlock;
   private static final String feedbackName;
   private static final String[] lookupStrings;

   static {
      feedbackName = decode("");
      String[] strings = new String[6];
      strings[0] = decode("");
      strings[1] = decode("");
      strings[2] = decode("");
      strings[3] = decode("");
      strings[4] = decode("");
      strings[5] = decode("");
      lookupStrings = strings;
   }

   // Reverses the XOR masking applied to the string constants.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();

      // Each char is XORed with the key chosen by its position modulo 5.
      for(int i = 0; i < chars.length; ++i) {
         int mask;
         switch(i % 5) {
         case 0:
            mask = 116;
            break;
         case 1:
            mask = 98;
            break;
         case 2:
            mask = 39;
            break;
         case 3:
            mask = 29;
            break;
         default:
            mask = 59;
         }

         chars[i] = (char)(chars[i] ^ mask);
      }

      return (new String(chars)).intern();
   }

   @Override
   public String getFeedback() {
      return feedbackName;
   }

   void setCipher(BlockCipher cipher) throws NoSuchAlgorithmException {
      // blockSize is assigned inside the test, so a rejected cipher with a non-positive size still
      // changes it.
      if(cipher == null || (this.blockSize = cipher.getBlockSize()) <= 0) {
         throw new NoSuchAlgorithmException(lookupStrings[4]);
      } else {
         this.cipher = cipher;
         this.scratchBlock = new byte[this.blockSize];
         this.feedbackRegister = new byte[this.blockSize];
      }
   }

   @Override
   int getBlockSize() {
      return this.blockSize;
   }

   @Override
   public byte[] getIV() {
      return this.iv;
   }

   @Override
   void init(Key key) throws InvalidKeyException {
      this.cipher.init(key);
      SecureRandom random = null;

      try {
         // Falls back to the default SecureRandom when the named algorithm is unavailable; the
         // random IV is kept so that getIV can report it.
         random = SecureRandom.getInstance(lookupStrings[5]);
      } catch (NoSuchAlgorithmException e) {
         random = new SecureRandom();
      }

      this.iv = new byte[this.blockSize];
      random.nextBytes(this.iv);
      System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
   }

   @Override
   void init(Key key, AlgorithmParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException {
      if(spec != null && spec instanceof IvParameterSpec) {
         this.iv = ((IvParameterSpec)spec).getIV();
         // An IvParameterSpec IV must be 8 or 16 bytes long and match blockSize; it is loaded
         // before the engine is keyed with the key alone.
         if(this.iv == null || this.iv.length != 8 && this.iv.length != 16 || this.iv.length != this.blockSize) {
            throw new InvalidAlgorithmParameterException(lookupStrings[3] + this.blockSize + lookupStrings[1]);
         }

         System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
         this.cipher.init(key);
      } else if(spec != null && spec instanceof RC5ParameterSpec) {
         // An RC5 or RC2 spec must carry an 8-byte IV, and the spec is then passed with the key to
         // the engine's own init.
         this.iv = ((RC5ParameterSpec)spec).getIV();
         if(this.iv == null || this.iv.length != 8) {
            throw new InvalidAlgorithmParameterException(lookupStrings[2]);
         }

         System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
         this.cipher.init(key, spec);
      } else {
         // A null spec, or a spec of any other type, is rejected here.
         if(spec == null || !(spec instanceof RC2ParameterSpec)) {
            throw new InvalidAlgorithmParameterException(lookupStrings[0]);
         }

         this.iv = ((RC2ParameterSpec)spec).getIV();
         if(this.iv == null || this.iv.length != 8) {
            throw new InvalidAlgorithmParameterException(lookupStrings[2]);
         }

         System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
         this.cipher.init(key, spec);
      }

   }

   @Override
   public void reset() {
      System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
   }

   @Override
   void encrypt(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws IllegalBlockSizeException {
      int inputEnd = inputOffset + length;
      // Every other engine goes through the loop below, which handles whole blocks only, so length
      // is expected to be a multiple of blockSize.
      if(!(this.cipher instanceof BulkCipher)) {
         while(inputOffset < inputEnd) {
            for(int i = 0; i < this.blockSize; ++i) {
               this.scratchBlock[i] = (byte)(input[i + inputOffset] ^ this.feedbackRegister[i]);
            }

            this.cipher.encrypt(this.scratchBlock, 0, this.blockSize, output, outputOffset);
            // The ciphertext block just written is the feedback for the next block.
            System.arraycopy(output, outputOffset, this.feedbackRegister, 0, this.blockSize);
            inputOffset += this.blockSize;
            outputOffset += this.blockSize;
         }
      } else {
         ((BulkCipher)this.cipher).crypt(true, input, inputOffset, length, output, outputOffset, this.feedbackRegister);
      }

   }

   @Override
   void decrypt(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws IllegalBlockSizeException {
      byte[] inputCopy = null;
      int inputEnd = inputOffset + length;
      // Overlapping in-place buffers: keep the original ciphertext for the feedback register.
      if(input == output && inputOffset >= outputOffset && inputOffset - outputOffset < this.blockSize) {
         // Cloning the whole array keeps the ciphertext readable after output overwrites it: with
         // inputOffset and outputOffset both 0, each output block replaces the ciphertext that
         // must become the next register.
         inputCopy = input.clone();
      }

      if(!(this.cipher instanceof BulkCipher)) {
         while(inputOffset < inputEnd) {
            // The block is decrypted into scratchBlock first, so output can be written before the
            // register is updated.
            this.cipher.decrypt(input, inputOffset, this.blockSize, this.scratchBlock, 0);

            for(int i = 0; i < this.blockSize; ++i) {
               output[i + outputOffset] = (byte)(this.scratchBlock[i] ^ this.feedbackRegister[i]);
            }

            if(inputCopy == null) {
               System.arraycopy(input, inputOffset, this.feedbackRegister, 0, this.blockSize);
            } else {
               System.arraycopy(inputCopy, inputOffset, this.feedbackRegister, 0, this.blockSize);
            }

            inputOffset += this.blockSize;
            outputOffset += this.blockSize;
         }
      } else {
         ((BulkCipher)this.cipher).crypt(false, input, inputOffset, length, output, outputOffset, this.feedbackRegister);
      }

   }
}
