package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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

public final class BlowfishCipher extends CipherSpi implements CipherVariant2
{
  /* variables holding the state of this Cipher      */
  private byte[] buffer = null;           // keeps the leftover bytes from previous update/final operation and flushed at the start of the next call
  private int blockSize = 0;              // 8 for the core cipher; the segment size in CFB/OFB modes; 1 in CTR mode
  private int bufferedLength = 0;
  private int holdback = 0;               // this var is #bytes we hold back during update (set in CTS mode).
  private int padRemainder = 8;           // used when blockSize != 8. It keeps track of the number of bytes needed to pad a partial block
  private Padding padding = null;         // null when no padding is used

  /***********************************************************************
     Maintain the mode this cipher instance is in.
   ***********************************************************************/
  private int modeId;
  private boolean decrypting = false; // for update() (and doFinal) to return correct size under padding
  private BlockCipher modeCore = null;
  private static final int ECB_MODE = 0;
  private static final int CBC_MODE = 1;
  private static final int CFB_MODE = 2;
  private static final int OFB_MODE = 3;
  private static final int PCBC_MODE = 4;
  private static final int CTR_MODE = 5;
  private static final int CTS_MODE = 6;

  private BlockCipher blockCipher;

  public BlowfishCipher()
  {
    if (!IBMJCE.isClassVerified(this.getClass()))
    {
      throw new SecurityException(strings[3]);
    }

    try
    {
      createBlockCipher();
      this.blockSize = 8;
      // two-block buffer for leftover input
      buffer = new byte[16];

      // ECB mode and PKCS#5 are the default
      this.modeId = ECB_MODE;
      EcbMode coreEcb = new EcbMode();
      coreEcb.setCipher(blockCipher);
      modeCore = coreEcb;
      padding = new Pkcs5Padding();
    } catch (NoSuchAlgorithmException nsae)
    {
    }
  }

  /**
   * A constructor that takes the mode and padding at the same time
   * @param mode The feedback mode.
   * @param padding The padding mechanism.
   * @throws java.security.NoSuchAlgorithmException if the mode is not supported
   * @throws javax.crypto.NoSuchPaddingException if the padding is not supported
   */
  public BlowfishCipher(String mode, String padding)
      throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException
  {
    if (!IBMJCE.isClassVerified(this.getClass()))
    {
      throw new SecurityException(strings[3]);
    }

    createBlockCipher();
    this.blockSize = 8;
    // two-block buffer for leftover input
    buffer = new byte[16];

    // ECB mode is the default
    if (mode.equalsIgnoreCase(strings[8]))
    {
      this.modeId = ECB_MODE;
      EcbMode coreEcb = new EcbMode();
      coreEcb.setCipher(blockCipher);
      modeCore = coreEcb;
    }
    else
    {
      engineSetMode(mode);
    }

    if (padding.equalsIgnoreCase(strings[7]) && modeId != CTR_MODE && modeId != CTS_MODE)
    {
      this.padding = new Pkcs5Padding();
    }
    else
    {
      engineSetPadding(padding);
    }
  }

  private void createBlockCipher()
  {
    blockCipher = new BlowfishEngine();
  }


  ////////////////////////////////////////////////
  // Cipher member methods
  ////////////////////////////////////////////////

  /**
   * Sets the mode of this cipher.
   *
   * @param mode the name of the mode.
   * @exception NoSuchAlgorithmException if the requested mode is not available.
   */
  protected void engineSetMode(String mode) throws java.security.NoSuchAlgorithmException
  {
    if (mode == null)
    {
      throw new java.security.NoSuchAlgorithmException(strings[29]);
    }
    String upperMode = mode.toUpperCase(Locale.ENGLISH);

    if (upperMode.equals(strings[8])) // ECB mode already created
    {
      return;
    }
    if (upperMode.equals(strings[27]))
    {
      modeId = CBC_MODE;
      CBCMode cbcMode = new CBCMode();
      cbcMode.setCipher(blockCipher);
      modeCore = cbcMode;
    }
    else if (upperMode.equals(strings[14]))
    {
      modeId = CTS_MODE;
      modeCore = new StealingFeedbackMode(blockCipher);
      holdback = 9;
      padding = null;
    }
    else if (upperMode.startsWith(strings[25]))
    {
      modeId = CFB_MODE;
      blockSize = parseBits(mode, strings[25].length(), 8);
      FeedbackModeCipher cfbMode = new FeedbackModeCipher(blockSize);
      cfbMode.setCipher(blockCipher);
      modeCore = cfbMode;
    }
    else if (upperMode.startsWith(strings[24]))
    {
      modeId = OFB_MODE;
      blockSize = parseBits(mode, strings[24].length(), 8);
      OfbMode ofbMode = new OfbMode(blockSize);
      ofbMode.setCipher(blockCipher);
      modeCore = ofbMode;
    }
    else if (upperMode.equals(strings[26]))
    {
      modeId = PCBC_MODE;
      PcbcMode2 pcbcMode = new PcbcMode2();
      pcbcMode.setCipher(blockCipher);
      modeCore = pcbcMode;
    }
    else if (upperMode.equals(strings[20]))
    {
      modeId = CTR_MODE;
      CtrMode ctrMode = new CtrMode();
      ctrMode.setCipher(blockCipher);
      modeCore = ctrMode;
      blockSize = 1; // to make update() accept any #bytes
      padding = null;
    }
    else
    {
      throw new java.security.NoSuchAlgorithmException(strings[30] + mode + strings[28]);
    }
  }

  private static int parseBits(String modeName, int pos, int maxBytes) throws java.security.NoSuchAlgorithmException
  {
    int realBlockSize = maxBytes;
    if (modeName.length() > pos)
    {
      try
      {
        int bitBlocks = java.lang.Integer.valueOf(modeName.substring(pos));
        realBlockSize = bitBlocks >> 3;    // 2^3 == 8
        if (bitBlocks % 8 != 0 || realBlockSize > maxBytes)
        {
          throw new java.security.NoSuchAlgorithmException(strings[22] + modeName);
        }
      }
      catch (NumberFormatException nfe)
      {
        throw new java.security.NoSuchAlgorithmException(strings[23] + modeName + strings[15]);
      }
    }
    return realBlockSize;
  }

  /**
   * Sets the padding mechanism of this cipher.
   *
   * @param padding the name of the padding mechanism.
   * @exception NoSuchPaddingException if the requested padding mech. is not available.
   */
  protected void engineSetPadding(String padding) throws javax.crypto.NoSuchPaddingException
  {
    if (padding == null)
    {
      throw new javax.crypto.NoSuchPaddingException(strings[21]);
    }

    if (padding.equalsIgnoreCase(strings[18]))
    {
      this.padding = null;
    }
    else if (padding.equalsIgnoreCase(strings[17]))
    {
      this.padding = new BlockPadding(8);
    }
    else if (padding.equalsIgnoreCase(strings[7]))
    {
      if (modeCore != null && (modeId == CTR_MODE || modeId == CTS_MODE))
      {
        this.padding = null;
        throw new javax.crypto.NoSuchPaddingException((modeId == CTR_MODE ? strings[20] : strings[14])
            + strings[19]);
      }
    }
    else
    {
      throw new javax.crypto.NoSuchPaddingException(strings[16] + padding + strings[15]);
    }
  }

  /**
   * Returns the block size.
   * This method is used by Cipher to determine the correct block
   * size to pass to update and doFinal.  We always return the block size of the
   * underlying encryption algorithm.
   *
   * @return the block size of the core cipher
   */
  protected int engineGetBlockSize()
  {
    // Note: we return the block size of the core cipher no matter which mode that cipher is in.
    return 8;
  }

  /**
   * Gives the length of an output array that can hold output bytes
   * resulting from a subsequent call to update or doFinal.
   * This is the number of input and buffered bytes, rounded up for
   * padded encryption to include the padding.
   *
   * @param inLen the input length, in bytes.
   */
  protected int engineGetOutputSize(int inLen)
  {
    inLen += bufferedLength;
    if (padding == null)
    {
      return inLen;
    }
    if (decrypting)
    {
      return inLen; // the unpadded result is never longer than the input
    }
    if (blockSize != 8)
    {
      if (inLen < padRemainder)
        return padRemainder;
      else
        return inLen + 8 - (inLen - padRemainder) % 8;
    }
    else
    {
      return inLen + padding.padLength(inLen);
    }
  }

  /**
   * Returns the current IV associated with this cipher, if any.
   *
   * @return IV buffer for feedback modes, null in ECB mode
   */
  protected byte[] engineGetIV()
  {
    if (modeId == ECB_MODE) return null;
    return ((FeedbackCipher) modeCore).getIV();
  }

  /**
   * Returns the parameter blocks associated with the cipher.
   *
   * @return AlgorithmParameters object if the IV can be obtained
   */
  protected AlgorithmParameters engineGetParameters()
  {
    if (modeId == ECB_MODE) return null;
    byte[] iv = engineGetIV();
    if (iv == null) return null;

    // Create parameter spec
    IvParameterSpec ivParams = new IvParameterSpec(iv);

    // Now get the parameters
    AlgorithmParameters ivParamAlg = null;
    try
    {
      ivParamAlg = AlgorithmParameters.getInstance(strings[34], strings[35]);
    }
    catch (NoSuchAlgorithmException nsae)
    {
      throw new RuntimeException(strings[37]);
    }
    catch (NoSuchProviderException nspe)
    {
      throw new RuntimeException(strings[37]);
    }
    try
    {
      ivParamAlg.init(ivParams);
    }
    catch (InvalidParameterSpecException ipse)
    {
      throw new RuntimeException(strings[36]);
    }
    return ivParamAlg;
  }

  /**
   * Sets the key used by the cipher.
   *
   * @param opmode the operation mode of this cipher
   * @param key    the encryption key.
   * @param random the random number source.
   * @exception InvalidKeyException if the given key is inappropriate for this cipher.
   */
  protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
      throws InvalidKeyException
  {
    if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
    {
      if (modeId == ECB_MODE)
      {
        decrypting = true;
      }
      else
        throw new InvalidKeyException(strings[1]);
    }
    else
    {
      decrypting = false;
    }

    // check for a null key
    if (key == null)
    {
      throw new InvalidKeyException(strings[0]);
    }

    // prepare for the start of a new op
    bufferedLength = 0;
    this.padRemainder = 8;

    if (modeId == ECB_MODE)
    {
      modeCore.init(key);
    }
    else
    {
      if (modeId == CTR_MODE)
        decrypting = false;
      // init with a new, random IV
      byte[] dummyIV = new byte[8];
      if (random == null)
        random = new java.security.SecureRandom();
      random.nextBytes(dummyIV);
      IvParameterSpec ivParams = new IvParameterSpec(dummyIV);
      try
      {
        modeCore.init(key, ivParams);
      }
      catch (InvalidAlgorithmParameterException e)
      {
      }
    }
  }

  /**
   * Initializes the cipher with a key and a set of algorithm
   * parameters.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
      java.security.SecureRandom random) throws InvalidKeyException,
      java.security.InvalidAlgorithmParameterException
  {
    if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
    {
      if (modeId == ECB_MODE || params != null) // non-ECB modes do not support decryption without params 
      {
        decrypting = true;
      }
      else
        throw new java.security.InvalidAlgorithmParameterException(strings[1]);
    }
    else
    {
      decrypting = false;
    }
    // check for a null key
    if (key == null)
    {
      throw new InvalidKeyException(strings[0]);
    }

    // prepare for the start of a new op
    bufferedLength = 0;
    padRemainder = 8;

    if (modeId == ECB_MODE)
    {
      modeCore.init(key);
    }
    else
    {
      if (modeId == CTR_MODE)
        decrypting = false;
      if (params != null)
      {
        if (!(params instanceof IvParameterSpec))
        {
          throw new java.security.InvalidAlgorithmParameterException(strings[2]);
        }
        modeCore.init(key, (IvParameterSpec) params);
      }
      else
      {
        if (random == null)
        {
          modeCore.init(key);
        }
        else
        {
          // init with a new, random IV
          byte[] dummyIV = new byte[8];
          random.nextBytes(dummyIV);
          IvParameterSpec ivParams = new IvParameterSpec(dummyIV);
          modeCore.init(key, ivParams);
        }
      }
    }
  }

  /**
   * Initializes the cipher with a key and a set of algorithm
   * parameters.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params,
      java.security.SecureRandom random) throws InvalidKeyException,
      java.security.InvalidAlgorithmParameterException
  {
    // return proper errors if args are bad...
    IvParameterSpec ivParams = null;
    if (params != null)
    {
      try
      {
        ivParams = params.getParameterSpec(IvParameterSpec.class);
      }
      catch (InvalidParameterSpecException ipse)
      {
        throw new java.security.InvalidAlgorithmParameterException(strings[2]);
      }
    }

    engineInit(opmode, key, ivParams, random);
  }


  /**
   * Continues a multi-part encryption/decryption operation (depending upon how this
   * cipher was initialized).
   *
   * @param in a byte array containing part of the input to be encrypted/decrypted.
   * @return 1st part of the result of the encryption/decryption.
   */
  protected byte[] engineUpdate(byte[] in, int inOfs, int inLen)
  {
    byte[] result = null;
    try
    {
      byte[] retVal = new byte[engineGetOutputSize(inLen)];
      int len = engineUpdate(in, inOfs, inLen, retVal, 0);
      if (len == retVal.length)
      {
        result = retVal;
      }
      else
      {
        byte[] temp = new byte[len];
        System.arraycopy(retVal, 0, temp, 0, len);
        result = temp;
        if (decrypting)
          Arrays.fill(retVal, 0, len, (byte) 0);
      }
    }
    catch (javax.crypto.ShortBufferException sbe)
    {
    }

    return result;
  }

  /**
   * Continues a multi-part encryption/decryption operation (depending upon how this
   * cipher was initialized).
   *
   * @param in a byte array containing part of the input to be encrypted/decrypted.
   * @param out    a byte array containing 1st part of the result of the encryption/decryption.
   * @param outOfs offset in out where result is stored
   * @return number of bytes in result
   * @exception ShortBufferException    if the given output is not big enough to hold results
   */
  protected int engineUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
      throws javax.crypto.ShortBufferException
  {
    int allocs = 0;
    byte[][] allocArrays = new byte[5][];
    try
    {
      if (in == out)
      {
        int dist = inOfs - outOfs;
        // copy the input first when it overlaps the output region
        if (dist < 0 && dist > -inLen // equivalent to (inOfs < outOfs && inOfs+inLen > outOfs)
            || dist >= 0 && dist < bufferedLength + engineGetBlockSize())
        {
          byte[] tempIn = new byte[inLen];
          System.arraycopy(in, inOfs, tempIn, 0, inLen);
          in = tempIn;
          inOfs = 0;
          if (!decrypting)
          {
            allocArrays[allocs++] = tempIn;
          }
        }
      }

      int outputBlocks = inLen + bufferedLength - holdback;
      if (padding != null && decrypting)
        outputBlocks -= 8; // keep the last block for unpadding in doFinal
      if (outputBlocks > 0)
        outputBlocks -= outputBlocks % blockSize; // partial blocks are flushed at doFinal
      else
        outputBlocks = 0;
      if ((out == null) || (out.length - outOfs) < (outputBlocks))
      {
        throw new javax.crypto.ShortBufferException(strings[33] + outputBlocks + strings[32]);
      }
      if (outputBlocks != 0)
      {
        // flush the buffer and process as many blocks as we can
        byte[] tmp = new byte[outputBlocks];
        int inputUsed = outputBlocks - bufferedLength; // how many input bytes can be processed into tmp
        int bufferUsed = bufferedLength; // how many buffer bytes to pass to the tmp block
        if (inputUsed < 0)
        {
          inputUsed = 0;
          bufferUsed = outputBlocks;
        }
        if (bufferedLength != 0)
        {
          System.arraycopy(buffer, 0, tmp, 0, bufferUsed);
        }
        if (inputUsed > 0)
        {
          System.arraycopy(in, inOfs, tmp, bufferUsed, inputUsed);
        }
        if (!decrypting)
        {
          allocArrays[allocs++] = tmp;
        }
        try
        {
          if (decrypting)
          {
            modeCore.decrypt(tmp, 0, outputBlocks, out, outOfs);
          }
          else
          {
            modeCore.encrypt(tmp, 0, outputBlocks, out, outOfs);
          }
        }
        catch (javax.crypto.IllegalBlockSizeException e)
        {
        }
        if (blockSize != 8)
        {
          if (outputBlocks < padRemainder)
            padRemainder -= outputBlocks;
          else
            padRemainder = 8 - (outputBlocks - padRemainder) % 8;
        }
        inLen -= inputUsed; // which can be 0.
        inOfs += inputUsed;
        outOfs += outputBlocks;
        bufferedLength -= bufferUsed;
        // shift the rest of the buffer down
        if (bufferedLength > 0)
        {
          System.arraycopy(buffer, bufferUsed, buffer, 0, bufferedLength);
        }
      }

      if (inLen > 0)
      {
        System.arraycopy(in, inOfs, buffer, bufferedLength, inLen);
      }
      bufferedLength += inLen;

      return outputBlocks < 0 ? 0 : outputBlocks;
    }
    finally
    {
      if (allocArrays != null)
        for (int i = 0; i < allocs; i++)
          Arrays.fill(allocArrays[i], (byte) 0);
    }
  }

  /**
   * Encrypts or decrypts data in a single-part operation, or finishes a
   * multiple-part operation.
   * The data is encrypted or decrypted, depending on how this cipher was
   * initialized.
   *
   * @param input the input buffer
   * @return the new buffer with the result
   * @exception IllegalBlockSizeException if the input data length is inappropriate for the cipher
   * @exception BadPaddingException      if the input data is not correctly padded
   */
  protected byte[] engineDoFinal(byte[] in, int inOfs, int inLen)
      throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException
  {
    byte[] result = null;
    try
    {
      byte[] retVal = new byte[engineGetOutputSize(inLen)];
      int len = engineDoFinal(in, inOfs, inLen, retVal, 0);
      if (len < retVal.length)
      {
        result = new byte[len];
        if (len != 0)
        {
          System.arraycopy(retVal, 0, result, 0, len);
          if (decrypting)
            Arrays.fill(retVal, 0, len, (byte) 0);
        }
      }
      else
        result = retVal;
    }
    catch (javax.crypto.ShortBufferException sbe)
    {
    }
    return result;
  } // end of engineDoFinal

  /**
   * Encrypts or decrypts data in a single-part operation, or finishes a
   * multiple-part operation.
   * The data is encrypted or decrypted, depending on how this cipher was
   * initialized.
   *
   * @param in a byte array containing the input buffer
   * @param out    a byte array containing the output buffer
   * @param outOfs the offset in out where the result is stored
   * @exception IllegalBlockSizeException if the input data length is inappropriate for the cipher
   * @exception BadPaddingException      if the input data is not correctly padded
   */
  protected int engineDoFinal(byte[] in, int inOfs, int inLen,
      byte[] out, int outOfs)
      throws javax.crypto.IllegalBlockSizeException,
      javax.crypto.ShortBufferException, javax.crypto.BadPaddingException
  {
    int allocs = 0;
    byte[][] allocArrays = new byte[5][];
    try
    {
      if (in == out)
      {
        int delta = inOfs - outOfs;
        // copy the input first when it overlaps the output region
        if (delta < 0 && delta > -inLen
            || delta >= 0 && delta < bufferedLength + engineGetBlockSize())
        {
          byte[] tmp = new byte[inLen];
          System.arraycopy(in, inOfs, tmp, 0, inLen);
          in = tmp;
          inOfs = 0;
          if (!decrypting)
          {
            allocArrays[allocs++] = tmp;
          }
        }
      }

      // check for ShortBuffer
      int outputBlocks = bufferedLength + inLen;
      int finishedLength = outputBlocks; // # bytes of input including the buffer
      int tmpPadLength = 0; // # bytes of padding to append at the end 
      if (blockSize != 8)
      {
        if (outputBlocks < padRemainder)
          padRemainder -= outputBlocks;
        else
          padRemainder = 8 - (outputBlocks - padRemainder) % 8;
        tmpPadLength = padRemainder;
      }
      else if (padding != null)
      {
        tmpPadLength = padding.padLength(outputBlocks);
      }
      if (padRemainder > 0
          && padRemainder != 8
          && padding != null
          && decrypting)
      {
        throw new javax.crypto.IllegalBlockSizeException(strings[13]);
      }

      if (!decrypting && padding != null)
      {
        outputBlocks += tmpPadLength;
      }
      if (out == null || out.length - outOfs < outputBlocks
          && (!decrypting || padding == null))
      {
        throw new javax.crypto.ShortBufferException(strings[11] + (out.length - outOfs)
            + strings[10] + outputBlocks + strings[9]);
      }
      byte[] dec = null;  // temporary output, assigned only when padding is used without encryption padding
      int decLen = 0;     // # bytes of the result
      if (padding != null && !decrypting)
      {
        byte[] tmp = new byte[finishedLength + tmpPadLength];
        if (bufferedLength != 0)
        {
          System.arraycopy(buffer, 0, tmp, 0, bufferedLength);
        }
        if (inLen != 0)
        {
          System.arraycopy(in, inOfs, tmp, bufferedLength, inLen);
        }

        allocArrays[allocs++] = tmp;
        padding.padWithLen(tmp, finishedLength, tmpPadLength);
        decLen = processBlocks(tmp, 0, out, outOfs, tmp.length);
        // already tested for size of out above
      }
      else
      {
        byte[] tempCtext = out;
        int tempCtextOfs = outOfs;
        if (padding != null)
        {
          tempCtext = new byte[finishedLength];
          dec = tempCtext;
          tempCtextOfs = 0;
          if (decrypting)
          {
            allocArrays[allocs++] = tempCtext;
          }
        }

        if (bufferedLength == 0)
        {
          decLen = processBlocks(in, inOfs, tempCtext, tempCtextOfs, inLen);
        }
        else // prepend the buffered bytes
        {
          byte[] myIn = new byte[finishedLength];
          System.arraycopy(buffer, 0, myIn, 0, bufferedLength);
          if (inLen != 0)
          {
            System.arraycopy(in, inOfs, myIn, bufferedLength, inLen);
          }
          if (!decrypting)
          {
            allocArrays[allocs++] = myIn;
          }
          decLen = processBlocks(myIn, 0, tempCtext, tempCtextOfs, myIn.length);
        }
        if (decrypting && padding != null)
        {
          // a negative length means bad padding
          int unpadded = padding.unpad(dec, 0, decLen);
          if (unpadded < 0) throw new javax.crypto.BadPaddingException(strings[12]);
          decLen = unpadded;
          if (out.length - outOfs < decLen)
          {
            throw new javax.crypto.ShortBufferException(strings[11] + (out.length - outOfs)
                + strings[10] + decLen + strings[9]);
          }
          for (int i = 0; i < decLen; i++)
            out[outOfs + i] = dec[i];
        }
      }

      // clear out the buffer
      bufferedLength = 0;
      this.padRemainder = 8;

      // Reset state
      if (modeId != ECB_MODE)
        ((FeedbackCipher) modeCore).reset();

      if (!decrypting && buffer != null)
      {
        allocArrays[allocs++] = buffer;
      }

      return decLen;
    }
    finally
    {
      if (allocArrays != null)
        for (int i = 0; i < allocs; i++)
          Arrays.fill(allocArrays[i], (byte) 0);
    }
  } // end of engineDoFinal



  private int processBlocks(byte[] in, int inOfs, byte[] out,
      int outOfs, int len) throws IllegalBlockSizeException
  {
    if (in != null && len != 0)
    {
      if (modeId != OFB_MODE
          && modeId != CFB_MODE
          && modeId != CTR_MODE
          && modeId != CTS_MODE
          && len % blockSize != 0)
      {
        // only whole blocks are accepted outside the stream-like modes
        if (padding != null)
          throw new IllegalBlockSizeException(strings[5] + blockSize + strings[4]);
        throw new IllegalBlockSizeException(strings[6] + blockSize + strings[4]);
      }
    }
    else
    {
      return 0; // nothing to process
    }

    if (decrypting)
    {
      modeCore.decryptFinal(in, inOfs, len, out, outOfs);
    }
    else
    {
      modeCore.encryptFinal(in, inOfs, len, out, outOfs);
    }
    return len; //bytes returned
  }


  /**
   * Returns the key size of the given key object.
   *
   * @param key the key object.
   * @return the key size of the given key object.
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException
  {
    byte[] encoding = key.getEncoded();
    return encoding.length * 8;
  }

  /**
   * Wrap a key. If the key has no encoding the implementation
   * throws InvalidKeyException.
   *
   * @param key the key to be wrapped.
   * @return the wrapped key.
   * @exception IllegalBlockSizeException if the wrapped key length is inappropriate.
   * @exception InvalidKeyException if the key has no encoding.
   */
  protected byte[] engineWrap(Key key)
      throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] encoding = null;
    try
    {
      encoding = key.getEncoded();
      if (encoding == null || encoding.length == 0)
      {
        throw new InvalidKeyException(strings[31]);
      }
      return engineDoFinal(encoding, 0, encoding.length);
    }
    catch (BadPaddingException bpe)
    {
    }
    return null;
  }

  /**
   * Unwrap a key.
   *
   * @param wrappedKey the key to be unwrapped.
   * @param algorithm  the algorithm the unwrapped key is for.
   * @param type       the type of the unwrapped key.
   * @return the unwrapped key.
   * @exception InvalidKeyException          if the wrapped key not a wrapped key of the given type.
   * @exception NoSuchAlgorithmException     if no installed providers can create keys for the
   *                                         given algorithm.
   */
  protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type)
      throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key k = null;
    byte[] decrypted;
    try
    {
      decrypted = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException bpe)
    {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException ibse)
    {
      throw new InvalidKeyException();
    }
    switch (type)
    {
      case Cipher.PUBLIC_KEY:
        k = ConstructKeys.decodePublicKey(decrypted, algorithm); //can cause InvalidKeyException
        break;
      case Cipher.PRIVATE_KEY:
        k = ConstructKeys.decodePrivateKey(decrypted, algorithm); //can cause InvalidKeyException
        break;
      case Cipher.SECRET_KEY:
        k = ConstructKeys.makeSecretKey(decrypted, algorithm);
        break;
    }
    return k;
  }

  private static final String[] strings = new String[38];

  static
  {
    String tmp = "";
    String[] array = strings;
    int i = 0;
    int j = -1;
    decode:
    while (true)
    {
      char[] chars = tmp.toCharArray();
      int siz = chars.length;
      for (int k = 0; k < siz; ++k)
      {
        chars[k] = (char) (chars[k] ^
            ((k % 5 == 0) ? 'N' : ((k % 5 == 1) ? '^' : ((k % 5 == 2) ? 'H' : ((k % 5 == 3) ? 'z' : 'E')))));
      }
      String test = (new String(chars)).intern();
      switch (j)
      {
        case -1:
          array[i] = test;
          array = strings;
          i = 1;
          tmp = "";
          j = 0;
          break;
        case 0:
          array[i] = test;
          array = strings;
          i = 2;
          tmp = "";
          j = 1;
          break;
        case 1:
          array[i] = test;
          array = strings;
          i = 3;
          tmp = "";
          j = 2;
          break;
        case 2:
          array[i] = test;
          array = strings;
          i = 4;
          tmp = "";
          j = 3;
          break;
        case 3:
          array[i] = test;
          array = strings;
          i = 5;
          tmp = "";
          j = 4;
          break;
        case 4:
          array[i] = test;
          array = strings;
          i = 6;
          tmp = "";
          j = 5;
          break;
        case 5:
          array[i] = test;
          array = strings;
          i = 7;
          tmp = "";
          j = 6;
          break;
        case 6:
          array[i] = test;
          array = strings;
          i = 8;
          tmp = "";
          j = 7;
          break;
        case 7:
          array[i] = test;
          array = strings;
          i = 9;
          tmp = "";
          j = 8;
          break;
        case 8:
          array[i] = test;
          array = strings;
          i = 10;
          tmp = "";
          j = 9;
          break;
        case 9:
          array[i] = test;
          array = strings;
          i = 11;
          tmp = "";
          j = 10;
          break;
        case 10:
          array[i] = test;
          array = strings;
          i = 12;
          tmp = "";
          j = 11;
          break;
        case 11:
          array[i] = test;
          array = strings;
          i = 13;
          tmp = "";
          j = 12;
          break;
        case 12:
          array[i] = test;
          array = strings;
          i = 14;
          tmp = "";
          j = 13;
          break;
        case 13:
          array[i] = test;
          array = strings;
          i = 15;
          tmp = "";
          j = 14;
          break;
        case 14:
          array[i] = test;
          array = strings;
          i = 16;
          tmp = "";
          j = 15;
          break;
        case 15:
          array[i] = test;
          array = strings;
          i = 17;
          tmp = "";
          j = 16;
          break;
        case 16:
          array[i] = test;
          array = strings;
          i = 18;
          tmp = "";
          j = 17;
          break;
        case 17:
          array[i] = test;
          array = strings;
          i = 19;
          tmp = "";
          j = 18;
          break;
        case 18:
          array[i] = test;
          array = strings;
          i = 20;
          tmp = "";
          j = 19;
          break;
        case 19:
          array[i] = test;
          array = strings;
          i = 21;
          tmp = "";
          j = 20;
          break;
        case 20:
          array[i] = test;
          array = strings;
          i = 22;
          tmp = "";
          j = 21;
          break;
        case 21:
          array[i] = test;
          array = strings;
          i = 23;
          tmp = "";
          j = 22;
          break;
        case 22:
          array[i] = test;
          array = strings;
          i = 24;
          tmp = "";
          j = 23;
          break;
        case 23:
          array[i] = test;
          array = strings;
          i = 25;
          tmp = "";
          j = 24;
          break;
        case 24:
          array[i] = test;
          array = strings;
          i = 26;
          tmp = "";
          j = 25;
          break;
        case 25:
          array[i] = test;
          array = strings;
          i = 27;
          tmp = "";
          j = 26;
          break;
        case 26:
          array[i] = test;
          array = strings;
          i = 28;
          tmp = "";
          j = 27;
          break;
        case 27:
          array[i] = test;
          array = strings;
          i = 29;
          tmp = "";
          j = 28;
          break;
        case 28:
          array[i] = test;
          array = strings;
          i = 30;
          tmp = "";
          j = 29;
          break;
        case 29:
          array[i] = test;
          array = strings;
          i = 31;
          tmp = "";
          j = 30;
          break;
        case 30:
          array[i] = test;
          array = strings;
          i = 32;
          tmp = "";
          j = 31;
          break;
        case 31:
          array[i] = test;
          array = strings;
          i = 33;
          tmp = "";
          j = 32;
          break;
        case 32:
          array[i] = test;
          array = strings;
          i = 34;
          tmp = "";
          j = 33;
          break;
        case 33:
          array[i] = test;
          array = strings;
          i = 35;
          tmp = "";
          j = 34;
          break;
        case 34:
          array[i] = test;
          array = strings;
          i = 36;
          tmp = "";
          j = 35;
          break;
        case 35:
          array[i] = test;
          array = strings;
          i = 37;
          tmp = "";
          j = 36;
          break;
        case 36:
          array[i] = test;
          break decode;
      }
    }
  }
}
