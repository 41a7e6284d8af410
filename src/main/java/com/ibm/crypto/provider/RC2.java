package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public final class RC2 extends CipherSpi implements CipherEngine {

   // Members of the class :
   private byte[] buffer = null;
   // block size
   private int blockSize = 0;
   // number of input bytes held in 'buffer'
   private int bufferedCount = 0;
   // number of bytes that engineUpdate holds back for engineDoFinal
   private int holdback = 0;
   // number of bytes remaining to fill a padding block.
   // 8 indicates a complete block, i.e., no padding
   private int padRemaining = 8;

   private Padding padding = null;
   // block cipher upon which the current mode is built
   private BlockCipher engine;
   // the currently selected mode
   private BlockCipher cipherMode = null;
   private int modeId;
   private boolean decrypting = false;
   private static final int MODE_ECB = 0x00000000;
   private static final int MODE_CBC = 0x00000001;
   private static final int MODE_CFB = 0x00000002;
   private static final int MODE_OFB = 0x00000003;
   private static final int MODE_PCBC = 0x00000004;
   private static final int MODE_CTR = 0x00000005;
   private static final int MODE_CTS = 0x00000006;
   /**
    * 
    * Create an RC2 cipher object using the default mode.
    * 
    */
   public RC2() {
      // Refuse to work unless the provider accepts this class
      if (!IBMJCE.isClassVerified(this.getClass())) {
         throw new SecurityException(STRINGS[6]);
      }
      try {
         createEngine();
         blockSize = 8;
         buffer = new byte[16];
         modeId = MODE_ECB;

         EcbMode ecbMode = new EcbMode();
         ecbMode.setCipher(engine);
         cipherMode = ecbMode;
         padding = new Pkcs5Padding();
      }
      catch (NoSuchAlgorithmException e) {
      }
   }

   public RC2(String mode, String padding) 
                throws NoSuchAlgorithmException, NoSuchPaddingException {
      // Refuse to work unless the provider accepts this class
      if (!IBMJCE.isClassVerified(this.getClass())) {
         throw new SecurityException(STRINGS[6]);
      }

      // Create the engine
      createEngine();
      blockSize = 8;
      buffer = new byte[16];

      if (mode.equalsIgnoreCase(STRINGS[11])) {
         modeId = MODE_ECB;
         EcbMode ecbMode = new EcbMode();
         ecbMode.setCipher(engine);
         cipherMode = ecbMode;
      }
      else {
         engineSetMode(mode);
      }
      // Now the padding
      if (padding.equalsIgnoreCase(STRINGS[12]) && modeId != MODE_CTR && modeId != MODE_CTS) {
         this.padding = new Pkcs5Padding(); 
      } 
      else {
         engineSetPadding(padding);
      }
   }  // end constructor

   private void createEngine() {
      engine = new RC2Core();
   }  // end createEngine


   //
   // Set the mode.
   //
   protected void engineSetMode(String mode)
                                throws NoSuchAlgorithmException {
      // Determine the mode to be set
      if (mode == null) {
         throw new NoSuchAlgorithmException(STRINGS[34]);
      }
      String upperMode = mode.toUpperCase(Locale.ENGLISH);
      // The default mode needs no change.
      if (upperMode.equals(STRINGS[11])) {
         // No change in mode.
      } 
      else if (upperMode.equals(STRINGS[37]))
         {
         modeId = MODE_CBC;
         CipherBlockChainingMode cbcMode = new CipherBlockChainingMode();
         cbcMode.setCipher(engine);
         cipherMode = cbcMode;
      } 
      else if (upperMode.equals(STRINGS[27]))
         {
         modeId = MODE_CTS;
         cipherMode = new StealingFeedbackMode(engine);
         holdback = 9;
         padding = null;
      } 
      else if (upperMode.startsWith(STRINGS[35]))
         {
         modeId = MODE_CFB;
         blockSize = parseBitLength(mode, STRINGS[35].length(), 8);
         FeedbackModeParamCipher feedbackMode = new FeedbackModeParamCipher(blockSize);
         feedbackMode.setCipher(engine);
         cipherMode = feedbackMode;
      } 
      else if (upperMode.startsWith(STRINGS[32]))
         {   
         modeId = MODE_OFB;
         blockSize = parseBitLength(mode, STRINGS[32].length(), 8);
         OfbMode2 ofbMode = new OfbMode2(blockSize);
         ofbMode.setCipher(engine);
         cipherMode = ofbMode;
      } 
      else if (upperMode.equals(STRINGS[31]))
         {
         modeId = MODE_PCBC;
         PcbcMode pcbcMode = new PcbcMode();
         pcbcMode.setCipher(engine);
         cipherMode = pcbcMode;
      } 
      else if (upperMode.equals(STRINGS[26]))
         {
         modeId = MODE_CTR;
         CtrMode ctrMode = new CtrMode();
         ctrMode.setCipher(engine);
         cipherMode = ctrMode;
         blockSize = 1;
         padding = null;
      } 
      else {
         throw new NoSuchAlgorithmException(STRINGS[33] + 
                                            mode + 
                                            STRINGS[36]);
      }
   }  // end engineSetMode

   private static int parseBitLength(String property, 
                                     int from, 
                                     int defaultBytes)
                                     throws NoSuchAlgorithmException {
      int bytes = defaultBytes;
      int bitLength;

      if (property.length() <= from) {   // no length given, use the default
         return bytes;
      }

      try {
         bitLength = Integer.valueOf(property.substring(from)).intValue();
         bytes = bitLength >> 3;
      } catch (NumberFormatException e) {
         throw new NoSuchAlgorithmException(STRINGS[8] + property + STRINGS[9]);
      }

      if (((bitLength % 8) != 0) || (bytes > defaultBytes)) {
         throw new NoSuchAlgorithmException(STRINGS[7] + property);
      }
      return bytes;
   }  // end parseBitLength


   // Set the padding.
   protected void engineSetPadding(String padding)
                                   throws NoSuchPaddingException {
      if (padding == null) {
         throw new NoSuchPaddingException(STRINGS[30]);
      }
      // Determine the padding to be used
      if (padding.equalsIgnoreCase(STRINGS[25])) {
         this.padding = null;
      } 
      else if (padding.equalsIgnoreCase(STRINGS[24])) {
         this.padding = new BlockPadding(8);
      } 
      else if (padding.equalsIgnoreCase(STRINGS[12])) {
         if ((cipherMode != null) && 
             ((modeId == MODE_CTR) || (modeId == MODE_CTS))) {
            // these modes take no padding
            this.padding = null;
            throw new NoSuchPaddingException( 
                      (modeId == MODE_CTR ? STRINGS[26] : STRINGS[27])
                      + STRINGS[29]);
         }
         return;
      } 
      else {
         throw new NoSuchPaddingException(STRINGS[28] + 
                                          padding + 
                                          STRINGS[9]);
      }
   }  // end engineSetPadding


   // Return the block size.
   protected int engineGetBlockSize() {
      return 8;
   }  // end engineGetBlockSize


   protected int engineGetOutputSize(int inLen) {
      int sum = bufferedCount + inLen;

      if (padding == null) {   // no padding!
         return sum;
      } 
      else {   // padding
         if (this.decrypting) {
            return sum;
         }
      }

      if (blockSize != 8) {
         if (sum < padRemaining) {
            return padRemaining;
         }
         return sum + 8 - ((sum - padRemaining) % 8);
      } 
      else {
         return sum + padding.padLength(sum);
      }
   }  // end engineGetOutputSize


   // Get the IV bytes from the cipher mode.
   protected byte[] engineGetIV() {
      if (modeId == MODE_ECB) {
         return null;
      } 
      return ((FeedbackCipher) cipherMode).getIV();
   }  // end engineGetIV


   protected int getEffectiveKeyBits() {
      return ((RC2Core) engine).getEffectiveKeyBits();
   }


   // Return the effective key bits and IV as RC2 algorithm parameters.
   protected AlgorithmParameters engineGetParameters() {
      AlgorithmParameters params = null;
      RC2ParameterSpec spec = null;
      byte[] iv = null;
      if (modeId == MODE_ECB) {
         return null;
      } 
      iv = engineGetIV();
      if (iv == null) {
         return null;
      } 
      spec = new RC2ParameterSpec(getEffectiveKeyBits(), iv);

      try {
         params = AlgorithmParameters.getInstance(STRINGS[15], 
                                                  STRINGS[16]);
      }
      catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(STRINGS[13]);
      } 
      catch (NoSuchProviderException e2) {
         throw new RuntimeException(STRINGS[13]);
      }

      try {
         params.init(spec);
      } catch (InvalidParameterSpecException x) {
         throw new RuntimeException(STRINGS[14]);
      }
      return params;
   }  // end engineGetParameters


   /**
    * 
    * Initialize the RC2 cipher.
    * 
    * @param opmode one of ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE,
    * or UNWRAP_MODE.
    * 
    * @param key the cipher key.
    * 
    * @param random a source of randomness.
    * 
    * @exception InvalidKeyException if
    * the key is null, or if decrypting in a mode that needs an IV.
    * 
    */
   protected void engineInit(int opmode, 
                             Key key, 
                             SecureRandom random)
                             throws InvalidKeyException {

      if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
         if (modeId != MODE_ECB) {
            // decryption in this mode needs an IV
            throw new InvalidKeyException(STRINGS[1]);
         }
         this.decrypting = true;
      } 
      else {
         this.decrypting = false;
      }

      if (key == null) {
         throw new InvalidKeyException(STRINGS[0]);
      }
      // Reset the buffered data and the padding state.
      bufferedCount = 0;
      padRemaining = 8;

      if (modeId == MODE_ECB) {
         cipherMode.init(key);
         return;
      }
      if (modeId == MODE_CTR) {
         // forced to be ENCRYPT_MODE
         this.decrypting = false;
      }
      // generate a random 64-bit IV
      byte[] iv = new byte[8];
      SecureRandom rng = (random == null) ? 
                          new SecureRandom() : random;

      rng.nextBytes(iv);
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      try {
         cipherMode.init(key, ivSpec);
      } catch (InvalidAlgorithmParameterException e) {
      }
   }  // end engineInit


   /**
    * Initialize the RC2 cipher.
    * 
    * @param opmode one of ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE,
    * or UNWRAP_MODE.
    * 
    * @param key the cipher key.
    * 
    * @param spec a RC2ParameterSpec or IvParameterSpec. It may be null,
    * except when decrypting in a mode other than ECB.
    * 
    * @param random a source of randomness.
    * 
    * @exception InvalidKeyException if the key is null.
    * 
    * @exception InvalidAlgorithmParameterException if
    * <code>spec</code> is neither a RC2ParameterSpec nor a IvParameterSpec,
    * or is missing when it is needed.
    * 
    */
   protected void engineInit(int opmode, 
                             Key key, 
                             AlgorithmParameterSpec spec, 
                             SecureRandom random)
                             throws InvalidKeyException, 
                             InvalidAlgorithmParameterException {
      if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
         // An initialization vector should be present for
         // decryption.
         if ((modeId != MODE_ECB) && (spec == null)) {
            throw new InvalidAlgorithmParameterException(STRINGS[1]);
         }
         this.decrypting = true;
      } 
      else {
         this.decrypting = false;
      }

      if (key == null) {
         throw new InvalidKeyException(STRINGS[0]);
      }
      // Reset the buffered data and the padding state.
      bufferedCount = 0;
      padRemaining = 8;

      if (modeId == MODE_ECB) {
         if (spec != null) {
            cipherMode.init(key, spec);
         } 
         else {
            cipherMode.init(key);
         }
         return;
      }
      if (modeId == MODE_CTR) {
         // forced to be ENCRYPT_MODE
         this.decrypting = false;
      }
      if (spec != null) {
         if (spec instanceof RC2ParameterSpec) {
            cipherMode.init(key, spec);
         } 
         else {
            if (spec instanceof IvParameterSpec) {
                  cipherMode.init(key, spec);
            }
            else {
               throw new InvalidAlgorithmParameterException(STRINGS[5]);
            }
         }
         return;
      }
      if (random == null) {
         cipherMode.init(key);
         return;
      }
      byte[] iv = new byte[8];
      random.nextBytes(iv);
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      cipherMode.init(key, ivSpec);
   }  // end engineInit


   /**
    * 
    * Initialize the cipher.
    * 
    * @param opmode one of ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE,
    * or UNWRAP_MODE.
    * 
    * @param key the cipher key.
    * 
    * @param params initialization parameters. These must contain
    * an initialization vector if decrypting in a mode other than ECB.
    * 
    * @param random a source of randomness.
    * 
    * @exception InvalidKeyException if the key is null.
    * 
    * @exception InvalidAlgorithmParameterException if
    * <code>params</code> does not hold a RC2ParameterSpec.
    * 
    */
   protected void engineInit(int opmode, 
                             Key key, 
                             AlgorithmParameters params, 
                             SecureRandom random)
                             throws InvalidKeyException, 
                             InvalidAlgorithmParameterException {

      RC2ParameterSpec spec = null;

      if (params != null) {
         try {
            spec = params.getParameterSpec(RC2ParameterSpec.class);
         } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(STRINGS[5]);
         }
      }
      engineInit(opmode, key, spec, random);
   }  // end engineInit


   /**
    * 
    * Encrypt or decrypt the given data, keeping any incomplete
    * remainder buffered for the next call.
    * 
    * @param in the data to be encrypted or decrypted.
    * 
    * @param inOff the start point in <code>in</code> for the
    * input data.
    * 
    * @param inLen the number of bytes to be processed.
    * 
    * @return the processed data.
    * 
    */
   protected byte[] engineUpdate(byte[] in, int inOff, int inLen) {

      byte[] out = null;

      try {
         byte[] result = new byte[engineGetOutputSize(inLen)];
         int n = engineUpdate(in, inOff, inLen, result, 0);
         if (n == result.length) {
            out = result;
         } 
         else {
            out = new byte[n];
            System.arraycopy(result, 0, out, 0, n);
            if (this.decrypting) {
               // zero out sensitive data
               Arrays.fill(result, 0, n, (byte) 0);
            }
         }
      } 
      // the output array is sized by engineGetOutputSize
      catch (ShortBufferException e) {
      }
      return out;
   }  // end engineUpdate


   /**
    * 
    * Encrypt or decrypt as many whole units of data as are available.
    * The cipher must have been initialized. If padding has been
    * requested, it is not applied until <code>doFinal ()</code>.
    * 
    * @param in the input data.
    * 
    * @param inOff start of the data in the input buffer.
    * 
    * @param inLen the length of the data to be used.
    * 
    * @param out where to put the result.
    * 
    * @param outOff start point in output buffer for the data.
    * 
    * @return the number of bytes of output data.
    * 
    * @exception ShortBufferException if there is insufficient space
    * in the output buffer.
    * 
    */
   protected int engineUpdate(byte[] in, 
                              int inOff, 
                              int inLen, 
                              byte[] out, 
                              int outOff)
                              throws ShortBufferException {

      byte[][] sensitive = new byte[5][];
      int sensitiveIndex = 0;

      try {
         // If this will cause the input to be overwritten, make a copy
         if (in == out) {   // can be one single dual buffer
            int delta = inOff - outOff;
            // If the output area overlaps with the input
            if (((delta < 0) && (delta > (-inLen))) || 
                ((delta >= 0) && 
                 (delta < (bufferedCount + engineGetBlockSize())))) {
               byte[] tmp = new byte[inLen];
               System.arraycopy(in, inOff, tmp, 0, inLen);
               in = tmp;
               inOff = 0;
               if (!this.decrypting) {
                  // cache it for cleanup
                  sensitive[sensitiveIndex++] = tmp;
               }
            }
         }
         // hold back the holdback bytes for engineDoFinal
         int len = bufferedCount + inLen - holdback;
         // when decrypting with padding, hold back the last block
         // for engineDoFinal
         if (padding != null) {
            if (decrypting) {
               len-= 8;
            }
         }
         int blockCount = (len > 0) ? (len / blockSize) : 0;
         len = blockCount * blockSize;
         if ((out == null) || ((out.length - outOff) < len)) {
            throw new ShortBufferException(
                         STRINGS[18]
                         + len + STRINGS[17]);
         }
         if (len != 0) {
            byte[] tmpArray = new byte[len];

            // take the buffered bytes first, then the new input
            int inputUsed = len - bufferedCount;   // new data
            int bufferedUsed = bufferedCount; // old data

            if (inputUsed < 0) {
               inputUsed = 0;
               bufferedUsed = len;
            }

            if (bufferedCount != 0) {
               System.arraycopy(buffer, 0, tmpArray, 0, bufferedUsed);
            }

            if (inputUsed > 0) {
               System.arraycopy(in, inOff, tmpArray, bufferedUsed, inputUsed);
            }

            if (!this.decrypting) {
               // the plaintext copy is zeroed afterwards
               sensitive[sensitiveIndex++] = tmpArray;
            }

            try {
               if (decrypting) {
                  cipherMode.decrypt(tmpArray, 0, len, out, outOff);
               }
               else {
                  cipherMode.encrypt(tmpArray, 0, len, out, outOff);
               }
            } 
            catch (IllegalBlockSizeException pe) {
            }
            if (blockSize != 8) {
               if (len < padRemaining) {
                  padRemaining = padRemaining - len;
               }
               else {
                  padRemaining = 8 - ((len - padRemaining) % 8);
               }
            }
            inLen-= inputUsed;
            inOff+= inputUsed;
            outOff+= len;
            bufferedCount-= bufferedUsed;
            if (bufferedCount > 0) {   // unbuffered data will be remaining
               System.arraycopy(buffer, bufferedUsed, buffer, 0, bufferedCount);
            }
         } // end 'if (len != 0)'
         if (inLen > 0) {
            System.arraycopy(in, inOff, buffer, bufferedCount, inLen);
         }
         bufferedCount+= inLen;  // old buffered data has been fetched
         if (len < 0) {
            len = 0;
         }
         return len;
      } 
      finally {   // finally clause
         // zero out sensitive data
         if (sensitive != null) {
            for (int i=0;i<sensitiveIndex;i++)
               Arrays.fill(sensitive[i], (byte) 0);
         }
      }
   }  // end engineUpdate


   /**
    * 
    * Encrypt or decrypt data in a single-part operation, or finish a
    * multiple-part operation. The data is encrypted or decrypted,
    * depending on how the encryption was initialized. The opmode
    * specified to the previous init() call affects the action performed
    * by this method.
    * 
    * @param in the input buffer.
    * 
    * @param inOff the offset in in where the input starts.
    * 
    * @param inLen the input length.
    * 
    * @return the new buffer with the result.
    * 
    * @exception IllegalBlockSizeException if no padding has been
    * requested and the cumulative input length is not a multiple 
    * of the block size.
    * 
    * @exception BadPaddingException if the input data is not properly 
    * padded.
    * 
    */
   protected byte[] engineDoFinal(byte[] in, 
                                  int inOff, 
                                  int inLen)
                                  throws IllegalBlockSizeException, 
                                         BadPaddingException {

      byte[] out = null;

      try {
         byte[] result = new byte[engineGetOutputSize(inLen)];
         int n = engineDoFinal(in, inOff, inLen, result, 0);
         if (n < result.length) {
            out = new byte[n];
            if (n != 0) {
               System.arraycopy(result, 0, out, 0, n);
               if (decrypting) {
                  // zero out sensitive data
                  Arrays.fill(result, 0, n, (byte) 0);
               }
            }
         } 
         else {
            out = result;
         }
      } 
      // the output array is sized by engineGetOutputSize
      catch (ShortBufferException e) {
      }
      return out;
   }  // end engineDoFinal


   /**
    * 
    * Encrypt data in a single-part operation, or finish a multiple-part
    * operation. The data is encrypted or decrypted, depending on how
    * this cipher was initialized.
    * 
    * @param in the input buffer.
    * 
    * @param inOff the offset in in where the input starts.
    * 
    * @param inLen the input length.
    * 
    * @param out the buffer for the result.
    * 
    * @param outOff the offset in out where the result is stored.
    * 
    * @exception IllegalBlockSizeException if the cumulative input
    * length is a not multiple of its block size.
    * 
    * @exception ShortBufferException if the given output buffer is too 
    * small to hold the result.
    * 
    * @exception BadPaddingException if the input data is not properly 
    * padded.
    * 
    */
   protected int engineDoFinal(byte[] in, 
                               int inOff, 
                               int inLen, 
                               byte[] out, 
                               int outOff)
                               throws IllegalBlockSizeException, 
                                      ShortBufferException, 
                                      BadPaddingException {

      byte[][] sensitive = new byte[5][];
      int sensitiveIndex = 0;

      try {
         // If this will cause the input to be overwritten, make a copy
         if (in == out) {   // can be one single dual buffer
            int delta = inOff - outOff;
            // If the output area overlaps with the input
            if (((delta < 0) && (delta > (-inLen))) || 
                ((delta >= 0) && 
                 (delta < (bufferedCount + engineGetBlockSize())))) {
               byte[] tmp = new byte[inLen];
               System.arraycopy(in, inOff, tmp, 0, inLen);
               in = tmp;
               inOff = 0;
               if (!decrypting) {
                  // cache it for cleanup
                  sensitive[sensitiveIndex++] = tmp;
               }
            }
         }

         int len = bufferedCount + inLen;
         int outLen = len;
         int paddingLen = 0;
         if (blockSize != 8) {
            if (len < padRemaining) {
               padRemaining = padRemaining - len;
            }
            else {
               padRemaining = 8 - ((len - padRemaining) % 8);
            }
            paddingLen = padRemaining;
         } 
         else {
            if (padding != null) {
               paddingLen = padding.padLength(len);
            }
         }
         if (padRemaining > 0 && padRemaining != 8) {
            if (padding != null) {
               if (decrypting) {
                  throw new IllegalBlockSizeException(STRINGS[23]);
               }
            }
         }
         if (!decrypting) {
            if (padding != null) {
               outLen += paddingLen;
            }
         }
         if (out == null) {
            throw new ShortBufferException(STRINGS[21] + (out.length - outOff) + STRINGS[20] + outLen + STRINGS[22]);
         }
         if ((out.length - outOff) < outLen) {
            if (!decrypting || (padding == null)) {
               // With padding, the decrypted length is checked
               // after the padding has been removed.
               throw new ShortBufferException(STRINGS[21] + (out.length - outOff) + STRINGS[20] + outLen + STRINGS[22]);
            }
         }
         byte[] data = null;  // a local variable for possible use
         int result = 0;
         if ((padding != null) && !decrypting) {
            byte[] tmpArray = new byte[outLen];
            if (bufferedCount != 0) {
               System.arraycopy(buffer, 0, tmpArray, 0, bufferedCount);
            }
            if (inLen != 0) {
               System.arraycopy(in, inOff, tmpArray, bufferedCount, inLen);
            }
            sensitive[sensitiveIndex++] = tmpArray;
            padding.padWithLen(tmpArray, len, paddingLen);
            result = processBlocks(tmpArray, 0, out, outOff, outLen);
         } 
         else {   // no padding, decryption with stripping padding
            byte[] tmp = out;
            int tmpOff = outOff;
            if (padding != null) {
               tmp = new byte[len];
               data = tmp;
               tmpOff = 0;
               // the padded plaintext is zeroed afterwards
               if (decrypting) {
                  sensitive[sensitiveIndex++] = tmp;
               }
            }
            if (bufferedCount == 0) {
               result = processBlocks(in, inOff, tmp, tmpOff, inLen);
            } 
            else {   // should concatenate the buffered and in's data in a new buffer,
               // or block processing can't proceed   
               byte[] tmpArray = new byte[len];
               System.arraycopy(buffer, 0, tmpArray, 0, bufferedCount);
               if (inLen != 0) {
                  System.arraycopy(in, inOff, tmpArray, bufferedCount, inLen);
               }
               // the plaintext copy is zeroed afterwards
               if (!decrypting) {
                  sensitive[sensitiveIndex++] = tmpArray;
               }
               result = processBlocks(tmpArray, 0, tmp, tmpOff, len);
            }


         } // end deciding non-padded action

         if (decrypting) {
                // strip padding
                if (padding != null) {
                   int n = padding.unpad(data, 0, result);
                   if (n < 0) {
                      throw new BadPaddingException(STRINGS[19]);
                   }
                   result = n;
                   // ensure outLen is ok
                   if ((out.length - outOff) < result) {
                      throw new ShortBufferException(STRINGS[21]
                                + (out.length - outOff) + STRINGS[20] + result
                                + STRINGS[22]);
                   }

                   // copy only non-pad part
                   for (int i = 0; i < result; i++) {
                      out[outOff + i] = data[i];
                   }
                }
             } // end decrypting

             bufferedCount = 0;
             // Initialize padding info
             padRemaining = 8; // a complete block
             if (modeId != MODE_ECB) {
                ((FeedbackCipher) cipherMode).reset();
             }
             // cleanup buffer
             if (!decrypting) {
                if (buffer != null) {
                   // 'buffer' held plaintext; zero it as well
                   sensitive[sensitiveIndex++] = buffer;
                }
             }

             return result;

         } // end try
         finally {   // finally clause
             // zero out sensitive data
             if (sensitive != null) {
                for (int i = 0; i < sensitiveIndex; i++) {
                   Arrays.fill(sensitive[i], (byte) 0);
                }
             }
         }
   }  // end engineDoFinal


   /**
    * 
    * Run the cipher mode over <code>len</code> bytes. Except in the
    * modes that accept partial units, the length must be a multiple
    * of the block size.
    */
   private int processBlocks(byte[] in, 
                             int inOff, 
                             byte[] out, 
                             int outOff, 
                             int len)
                             throws IllegalBlockSizeException {

      if ((in == null) || (len == 0)) {
         return 0;
      }
      if ((modeId != MODE_CFB) && 
          (modeId != MODE_OFB) && 
          (modeId != MODE_CTR) && 
          (modeId != MODE_CTS) && 
          ((len % blockSize) != 0)) {
         if (padding != null) {
            throw new IllegalBlockSizeException(STRINGS[3] + blockSize + STRINGS[4]);
         } 
         else {
            throw new IllegalBlockSizeException(STRINGS[2] + blockSize + STRINGS[4]);
         }
      }
      if (decrypting) {
         cipherMode.decryptFinal(in, inOff, len, out, outOff);
      } 
      else {
         cipherMode.encryptFinal(in, inOff, len, out, outOff);
      }
      return len;
   }  // end processBlocks

   /**
    * Return the key size.
    */
   protected int engineGetKeySize(Key key) throws InvalidKeyException {
      return key.getEncoded().length * 8;
   }  // end engineGetKeySize

   /**
    * 
    * Return the key in wrapped format.
    * 
    * @param key the key to be wrapped.
    * 
    * @return the wrapped key.
    * 
    */
   protected byte[] engineWrap(Key key)
                               throws IllegalBlockSizeException, 
                                      InvalidKeyException {

      byte[] result = null;

      try {
         byte[] encoded = key.getEncoded();
         if ((encoded == null) || (encoded.length == 0)) {
            throw new InvalidKeyException(STRINGS[10]);
         }
         result = engineDoFinal(encoded, 0, encoded.length);
      } 
      catch (BadPaddingException e) {
      }
      return result;
   }  // end engineWrap


   /**
    * 
    * Unwrap a previously wrapped Key.
    * 
    * @param wrappedKey the key to be unwrapped.
    * 
    * @param wrappedKeyAlg the algorithm associated with wrapped key.
    * 
    * @param wrappedKeyType the type of the wrapped key.
    * This must be one of SECRET_KEY, PRIVATE_KEY, or PUBLIC_KEY.
    * 
    * @return the unwrapped key, or null for an unknown key type.
    * 
    * @exception InvalidKeyException if the wrapped key cannot be unwrapped.
    * 
    * @exception NoSuchAlgorithmException if <code>wrappedKeyAlg</code> is not 
    * an implemented algorithm.
    * 
    */
   protected Key engineUnwrap(byte[] wrappedKey, 
                              String wrappedKeyAlg, 
                              int wrappedKeyType)
                              throws InvalidKeyException, 
                                     NoSuchAlgorithmException {

      Key result = null;
      byte[] decrypted = null;

      try {
         decrypted = engineDoFinal(wrappedKey, 0, wrappedKey.length);
      } 
      catch (BadPaddingException e1) {
         throw new InvalidKeyException();
      } 
      catch (IllegalBlockSizeException e2) {
         throw new InvalidKeyException();
      }

      switch (wrappedKeyType) {
         case Cipher.PUBLIC_KEY :
            result = ConstructKeys.decodePublicKey(decrypted,
                                                       wrappedKeyAlg);
            break;
         case Cipher.PRIVATE_KEY :
            result = ConstructKeys.decodePrivateKey(decrypted,
                                                           wrappedKeyAlg);
            break;
         case Cipher.SECRET_KEY :
            result = ConstructKeys.makeSecretKey(decrypted,
                                                       wrappedKeyAlg);
            break;
         default :
            break;
      }
      return result;
   }  // end engineUnwrap
   private static final String[] STRINGS;
   static {
      // The entries are stored masked with a repeating five-character XOR key.
      String[] encoded = {
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", ""
      };
      String[] decoded = new String[encoded.length];
      for (int index = 0; index < encoded.length; index++) {
         char[] chars = encoded[index].toCharArray();
         for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
               case 0: mask = 7; break;
               case 1: mask = 74; break;
               case 2: mask = 68; break;
               case 3: mask = 23; break;
               default: mask = 114; break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
         }
         decoded[index] = new String(chars).intern();
      }
      STRINGS = decoded;
   }
}  // end RC2
