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

/**
* AES cipher supporting several feedback modes and paddings.
*/

final public class AESCipher extends CipherSpi
implements AESConstants {

  private byte[] buffer = null;
  private int blockSize = 0;
  private int bufferedLength = 0;
  private int holdBack = 0;
  private int remainder = 16;
  private Padding padding = null;
  private BlockCipher engine = null;
  private int modeId;
  private boolean decrypting = false;
  private static final int MODE_ECB = 0;
  private static final int MODE_CBC = 1;
  private static final int MODE_CFB = 2;
  private static final int MODE_OFB = 3;
  private static final int MODE_PCBC = 4;
  private static final int MODE_CTR = 5;
  private static final int MODE_CTS = 6;

  // AES context to manage key processor state
  private AesCrypt context;

  // string table, decoded at class initialization
  private static final String[] STRINGS;

  static {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    STRINGS = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      STRINGS[index] = decode(encoded[index]);
    }
  }

  /* XOR each character with a repeating five value mask */
  private static String decode(String text) {
    char[] chars = text.toCharArray();
    for (int pos = 0; pos < chars.length; pos++) {
      int mask;
      switch (pos % 5) {
        case 0:
          mask = 36;
          break;
        case 1:
          mask = 120;
          break;
        case 2:
          mask = 56;
          break;
        case 3:
          mask = 103;
          break;
        default:
          mask = 78;
          break;
      }
      chars[pos] = (char) (chars[pos] ^ mask);
    }
    return new String(chars).intern();
  }

  public AESCipher() {
    if (!IBMJCE.isClassVerified(getClass())) {
      throw new SecurityException(STRINGS[3]);
    }
    try {
      initContext();

      // initialize the crypto engine
      blockSize = 16;

      // Max buffer is size of 2 blocks
      buffer = new byte[16 * 2];

      // by default ECB mode with Pkcs5Padding
      modeId = MODE_ECB;
      EcbMode ecb = new EcbMode();
      ecb.setCipher(context);
      this.engine = ecb;
      this.padding = new Pkcs5Padding(16);
    }
    catch (NoSuchAlgorithmException nae) {/*Must exist*/
    }
  } /*end <init> method*/

  /**
   * Creates an AES cipher using a specified mode and padding. If either is
   * not supported, an exception is thrown
   * 
   * @param mode
   *          a <code>String</code> containing the requested cipher mode
   * @param padding
   *          a <code>String</code> containing the requested cipher padding
   * @exception NoSuchAlgorithmException
   *              if the mode is unknown
   * @exception NoSuchPaddingException
   *              if the padding is unknown
   */
  public AESCipher(String mode, String padding)
  throws NoSuchAlgorithmException, NoSuchPaddingException {
    if (!IBMJCE.isClassVerified(getClass())) {
      throw new SecurityException(STRINGS[3]);
    }
    initContext();
    blockSize = 16;
    buffer = new byte[16 * 2];

    // process the mode
    if (mode.equalsIgnoreCase(STRINGS[23])) {
      modeId = MODE_ECB;
      EcbMode ecb = new EcbMode();
      ecb.setCipher(context);
      this.engine = ecb;
    }
    else
      engineSetMode(mode);

    // process the padding
    if (padding.equalsIgnoreCase(STRINGS[25]) && modeId != MODE_CTR && modeId != MODE_CTS) {
      this.padding = new Pkcs5Padding(16);
    }
    else
      engineSetPadding(padding);
  }

  /* Initialize the aes context used by all features */
  private void initContext() {
    context = new AesCrypt();
  }

  /**
   * Sets the cipher mode to the native ID and cipher engine. Keysize may
   * have appended to the string
   * 
   * @param iMode
   *          the requested feedback mode
   * @exception NoSuchAlgorithmException
   *              if the mode is unknown
   */
  @Override
  protected void engineSetMode(String iMode)
  throws NoSuchAlgorithmException {
    if (iMode == null) {
      throw new NoSuchAlgorithmException(STRINGS[17]);
    }
    // Compare the mode in uppercase
    String mode = iMode.toUpperCase(Locale.ENGLISH);
    if (mode.equals(STRINGS[23])) {
      // do nothing as this is our default mode
      return;
    }
    else if (mode.equals(STRINGS[15])) {

      modeId = MODE_CBC;
      CipherBlockChainingMode cbc = new CipherBlockChainingMode();
      cbc.setCipher(context);
      this.engine = cbc;

    }
    else if (mode.equals(STRINGS[22])) {
      modeId = MODE_CTS;
      // process the mode
      this.engine = new StealingFeedbackMode(context);
      // bytes held back from update in this mode
      this.holdBack = 17;
      // this mode has no padding
      this.padding = null;
    }
    else if (mode.startsWith(STRINGS[16])) {
      modeId = MODE_CFB;
      blockSize = parseFeedbackSize(iMode, STRINGS[16].length(), 16);
      // process the mode
      FeedbackModeParamCipher cfb = 
        new FeedbackModeParamCipher(blockSize);
      cfb.setCipher(context);
      this.engine = cfb;

    }
    else if (mode.startsWith(STRINGS[18])) {
      modeId = MODE_OFB;
      blockSize = parseFeedbackSize(iMode, STRINGS[18].length(), 16);
      // process the mode
      OfbMode2 ofb = new OfbMode2(blockSize);
      ofb.setCipher(context);
      this.engine = ofb;
    }
    else if (mode.equals(STRINGS[20])) {
      modeId = MODE_PCBC;
      // process the mode
      PcbcMode pcbc = new PcbcMode();
      pcbc.setCipher(context);
      this.engine = pcbc;
    }
    else if (mode.equals(STRINGS[21])) {
      modeId = MODE_CTR;
      // process the mode
      CtrMode ctr = new CtrMode();
      ctr.setCipher(context);
      this.engine = ctr;
      // unbuffered and without padding
      this.blockSize = 1;
      this.padding = null;
    }
    else {
      throw new NoSuchAlgorithmException(
          STRINGS[24] + iMode + STRINGS[19]);
    }
  }

  private static int parseFeedbackSize(String iMode, int beginIndex, int defaultSize)
  throws NoSuchAlgorithmException {
    int feedbackSize = defaultSize;
    if (iMode.length() > beginIndex) {
      int bits;
      try {
        // convert bits into bytes
        bits = Integer.valueOf(iMode.substring(beginIndex));
        feedbackSize = bits >> 3; // bytes = bits/8
      }
      catch (NumberFormatException nfe) {
        throw new NoSuchAlgorithmException(STRINGS[2] + iMode + STRINGS[1]);
      }
      // check the size if evenly divisible by a byte, and <= max
      if (bits % 8 != 0 || feedbackSize > defaultSize)
        throw new NoSuchAlgorithmException(
            STRINGS[0] + iMode);
    }
    return feedbackSize;
  }

  /**
   * Sets the cipher padding to the native ID supported
   * 
   * @param iPadding
   *          the requested cipher padding
   * @exception NoSuchPaddingException
   *              if the padding is unknown
   */
  @Override
  protected void engineSetPadding(String iPadding)
  throws NoSuchPaddingException {

    if (iPadding == null) {
      throw new NoSuchPaddingException(
          STRINGS[30]);
    }
    else if (iPadding.equalsIgnoreCase(STRINGS[27])) {
      // set to no padding at all
      padding = null;
    }
    else if (iPadding.equalsIgnoreCase(STRINGS[26])) {
      this.padding = new BlockPadding(16);
    }
    else if (iPadding.equalsIgnoreCase(STRINGS[25])) {
      if (engine != null && (modeId == MODE_CTR || modeId == MODE_CTS)) {
        padding = null;
        throw new NoSuchPaddingException(
            (modeId == MODE_CTR ? STRINGS[21] : STRINGS[22]) +
            STRINGS[29]);
      }
    }
    else {
      throw new NoSuchPaddingException(
          STRINGS[28] + iPadding +
          STRINGS[1]);
    }
  }

  /**
   * Returns the AES block size
   * 
   * @return the AES block size (16)
   */
  @Override
  protected int engineGetBlockSize() {
    return 16;
  }

  /**
   * Returns the size for an output buffer receiving the results of an update
   * or a doFinal.
   * 
   * @param inLen
   *          the size of the next incoming data chunk.
   * @return the size required to hold the result of the next operation
   */
  @Override
  protected int engineGetOutputSize(int inLen) {
    int size;

    size = bufferedLength + inLen;
    if (padding == null)
      return size;
    // for decrypt operation, return the aggregated length
    if (decrypting)
      return size;

    // with a smaller block size, pad up to the end of the current block
    if (blockSize != 16) {
      if (size < remainder)
        return remainder;
      return size + 16
          - (size - remainder) % 16;
    }

    // at this point, padding != null and NOT decrypting
    return size + padding.padLength(size);
  }

  /**
   * Return the IV bytes.
   * 
   * @return the IV bytes
   */
  @Override
  protected byte[] engineGetIV() {
    if (modeId == MODE_ECB)
      return null;

    // return iv value
    return ((FeedbackCipher) engine).getIV();
  }

  /**
   * Returns the parameters being used
   * 
   * @return the parameters (IV) being used or null
   */
  @Override
  protected AlgorithmParameters engineGetParameters() {

    if (modeId == MODE_ECB)
      return null;

    byte[] iv = engineGetIV();
    if (iv == null)
      return null;

    AlgorithmParameterSpec spec = new IvParameterSpec(iv);
    AlgorithmParameters params = null;
    try {
      params = AlgorithmParameters.getInstance(STRINGS[36],
          STRINGS[38]);
    }
    catch (NoSuchAlgorithmException nsae) {
      // the algorithm parameters must exist
      throw new RuntimeException(STRINGS[37]);
    }
    catch (NoSuchProviderException npe) {
      // the provider is assumed to exist
      throw new RuntimeException(STRINGS[37]);
    }

    try {
      params.init(spec);
      return params;
    }
    catch (InvalidParameterSpecException ipse) {
      // the object is always IvParameterSpec
      throw new RuntimeException(STRINGS[35]);
    }
  }

  /**
   * Create a random 16 bytes IV for the feedback modes
   * - this is used when parameters are null.
   * 
   * @param opmode
   *          determines whether the cipher is being initialized for
   *          encryption or decryption
   * @param key
   *          the key for the symmetric cipher operation
   * @param random
   *          a source of randomness
   * @exception InvalidKeyException
   *              if the key is error
   */
  @Override
  protected void engineInit(int opmode, Key key, SecureRandom random)
  throws InvalidKeyException {

    if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
      // modes other than ECB need an IV to decrypt
      if (modeId != MODE_ECB) {
        throw new InvalidKeyException(STRINGS[8]);
      }
      decrypting = true;
    }
    else
      decrypting = false;

    if (key == null) {
      throw new InvalidKeyException(STRINGS[9]);
    }

    // reset the state
    bufferedLength = 0;
    remainder = 16;
    if (modeId == MODE_ECB) {
      // initialize the crypto engine
      engine.init(key);
      context.expandKey();
      return;
    }
    // for streams always decrypt = false
    if (modeId == MODE_CTR)
      decrypting = false;

    // create an IV to initialize the chaining mode
    byte[] iv = new byte[16];
    (random != null? random : new SecureRandom()).nextBytes(iv);
    IvParameterSpec ivSpec = new IvParameterSpec(iv);

    try {
      // initialize the crypto engine
      engine.init(key, ivSpec);
      context.expandKey();
    }
    catch (InvalidAlgorithmParameterException iape) {/*will not occur*/
    }
  }

  /**
   * Initialize the cipher with the given IV, or a random 16 bytes IV if
   * none is given
   * 
   * @param opmode
   *          determines whether the cipher is being initialized for
   *          encryption or decryption
   * @param key
   *          the key for the symmetric cipher operation
   * @param p
   *          the algorithm parameter for the operation
   * @param random
   *          a source of randomness
   * @exception InvalidKeyException
   *              if the key is error
   * @exception InvalidAlgorithmParameterException
   *              if the algorithm parameter is error
   */
  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec p,
      SecureRandom random) throws InvalidKeyException,
      InvalidAlgorithmParameterException {

    if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
      // modes other than ECB need an IV to decrypt
      if (modeId != MODE_ECB && p == null) {
        throw new InvalidAlgorithmParameterException(STRINGS[8]);
      }
      decrypting = true;
    }
    else
      decrypting = false;

    if (key == null)
      throw new InvalidKeyException(STRINGS[9]);

    // reset the state
    bufferedLength = 0;
    remainder = 16;

    if (modeId == MODE_ECB) {
      // initialize the crypto engine
      engine.init(key);
      context.expandKey();
      return;
    }
    // for streams always decrypt = false
    if (modeId == MODE_CTR)
      decrypting = false;

    if (p != null) {
      if (!(p instanceof IvParameterSpec)) {
        throw new InvalidAlgorithmParameterException(STRINGS[4]);
      }
      // initialize the crypto engine
      engine.init(key, (IvParameterSpec) p);
      context.expandKey();

    }
    else {

      if (random == null) {
        // random source not available
        engine.init(key);
        context.expandKey();

      }
      else {
        // create an IV to initialize the chaining mode
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        engine.init(key, ivSpec);
        context.expandKey();
      }
    }
  }

  /**
   * Initialize the AES cipher with the IV taken from the specified
   * parameters
   * 
   * @param opmode
   *          determines whether the cipher is being initialized for
   *          encryption or decryption
   * @param key
   *          the key for the symmetric cipher operation
   * @param params
   *          the algorithm parameter for the operation
   * @param random
   *          a source of randomness
   * @exception InvalidKeyException
   *              if the key is error
   * @exception InvalidAlgorithmParameterException
   *              if the algorithm parameter is error
   */
  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters params,
      SecureRandom random) throws InvalidKeyException,
      InvalidAlgorithmParameterException {
    IvParameterSpec ivSpec = null;

    if (params != null) {
      try {
        ivSpec = params.getParameterSpec(IvParameterSpec.class);
      }
      catch (InvalidParameterSpecException ipse) {
        throw new InvalidAlgorithmParameterException(STRINGS[4]);
      }
    }
    engineInit(opmode, key, ivSpec, random);
  }

  /**
   * Update the cipher input with length number of bytes.
   * 
   * @param in
   *          buffer containing plain text (encryption) or cipher text
   *          (decryption) to be processed
   * @param inOffs
   *          start offset in input buffer
   * @param inLen
   *          number of bytes to process
   * @return the processed bytes
   */
  @Override
  protected byte[] engineUpdate(byte[] in, int inOffs, int inLen) {
    byte[] out = null;
    try {
      byte[] t = new byte[engineGetOutputSize(inLen)];
      int length = engineUpdate(in, inOffs, inLen, t, 0);
      if (length == t.length)
        out = t;
      else {
        out = new byte[length];
        System.arraycopy(t, 0, out, 0, length);
        if (decrypting)
          Arrays.fill(t, 0, length, (byte) 0);
      }
    }
    catch (ShortBufferException e) {/*Handled earlier*/
    }
    return out;
  }

  /**
   * Called to update the multi-part encryption operation. The given input
   * buffer 'in' is ciphered and the resulting ciphertext stored in the given
   * output buffer 'out' starting at 'outOffs'.
   * @param in
   *          the input buffer
   * @param inOffs
   *          the offset in 'in' where this operation starts
   * @param inLen
   *          the number of input bytes to update this operation
   * @param out
   *          the buffer for the ciphertext output
   * @param outOffs
   *          the offset in 'out' where the ciphertext output is placed
   * @return the number of byte actually stored in the output buffer.
   * @exception ShortBufferException
   *              if the length of the output buffer is insufficient
   */
  @Override
  protected int engineUpdate(byte[] in, int inOffs, int inLen, byte[] out,
      int outOffs) throws ShortBufferException {

    // buffers to wipe afterwards
    byte[][] temp = new byte[5][];
    int index = 0;
    try {
      // if in is the same as out and the input range overlaps
      // the output range, work on a copy of the input
      if ((in == out)
          && ((inOffs == outOffs)
          || (inOffs < outOffs && outOffs < inOffs + inLen) || (inOffs > outOffs && inOffs < outOffs
          + engineGetOutputSize(inLen)))) {
        byte[] t = new byte[inLen];
        System.arraycopy(in, inOffs, t, 0, inLen);
        inOffs = 0;
        in = t;
        if (!decrypting)
          temp[index++] = t;
      }
      // bytes that can be processed now, keeping the hold-back bytes
      int size = (bufferedLength + inLen - holdBack);
      if (padding != null && decrypting) // Do not update till
        size -= 16; // final()
      size = (size > 0 ? size - (size % blockSize) : 0);

      if ((out == null) || ((out.length - outOffs) < size))
        throw new ShortBufferException(STRINGS[6] + size
            + STRINGS[7]);

      if (size != 0) {
        // ok, perform operation
        byte[] t = new byte[size];
        int nextSlotLength = t.length - bufferedLength;
        int prevSlotLength = bufferedLength;
        if (nextSlotLength < 0) { // partial Buffer is longer than current
          // request
          nextSlotLength = 0;
          prevSlotLength = t.length;
        }
        if (bufferedLength != 0)
          System.arraycopy(buffer, 0, t, 0, prevSlotLength);
        if (nextSlotLength > 0)
          System.arraycopy(in, inOffs, t, prevSlotLength, nextSlotLength);
        if (!decrypting)
          temp[index++] = t;
        try {
          if (decrypting)
            engine.decrypt(t, 0, size, out, outOffs);
          else
            engine.encrypt(t, 0, size, out, outOffs);
        }
        catch (IllegalBlockSizeException ibse) {/*never happens*/
        }

        if (blockSize != 16) {
          if (size < remainder)
            remainder -= size;
          else
            remainder = 16
                - (size - remainder) % 16;
        }

        inLen -= nextSlotLength;
        inOffs += nextSlotLength;
        outOffs += size;
        bufferedLength -= prevSlotLength;

        // if anything's left in the partial buffer
        // move it to the beginning of the buffer. 
        if (bufferedLength > 0)
          System.arraycopy(buffer, prevSlotLength, buffer, 0, bufferedLength);
      }
      // store the rest in the partial buffer
      if (inLen > 0)
        System.arraycopy(in, inOffs, buffer, bufferedLength, inLen);
      bufferedLength += inLen;
      return (size < 0 ? 0 : size);
    }
    finally {
      if (temp != null) {
        for (int i = 0; i < index; i++) {
          Arrays.fill(temp[i], (byte) 0);
        }
      }
    }
  }

  /**
   * Format data and return aggregated output
   * 
   * @param in
   *          buffer containing plain text (encryption) or cipher text
   *          (decryption) to be processed
   * @param inOffs
   *          start offset in input buffer
   * @param inLen
   *          number of bytes to process
   * @return aggregated output for update and final operations.
   */
  @Override
  protected byte[] engineDoFinal(byte[] in, int inOffs, int inLen)
  throws IllegalBlockSizeException, BadPaddingException {
    byte[] out = null;
    try {
      byte[] t = new byte[engineGetOutputSize(inLen)];
      // Prepare the data and process it
      int len = engineDoFinal(in, inOffs, inLen, t, 0);
      if (len < t.length) {
        out = new byte[len];
        if (len != 0) {
          System.arraycopy(t, 0, out, 0, len);
          if (decrypting)
            Arrays.fill(t, 0, len, (byte) 0);
        }
      }
      else
        out = t;
    }
    catch (ShortBufferException e) {/*Handled earlier*/
    }
    return out;
  }

  /**
   * Complete the ciphertext operation, including padding. Once this has been
   * called, the engine will be reset.
   * 
   * @param in
   *          the input buffer
   * @param inOffs
   *          start offset in input buffer
   * @param inLen
   *          length in bytes to process
   * @param out
   *          buffer for the ciphertext
   * @param outOffs
   *          offset in 'out'
   * @return the number of bytes of generation
   * @exception ShortBufferException
   *              if the output buffer is insufficient
   * @exception IllegalBlockSizeException
   *              if the data can not be aligned to a multiple of blocksize
   *              with no padding
   * @exception BadPaddingException
   *              if the padding bytes are error
   */
  @Override
  protected int engineDoFinal(byte[] in, int inOffs, int inLen, byte[] out,
      int outOffs) throws ShortBufferException, IllegalBlockSizeException,
      BadPaddingException {
    // buffers to wipe afterwards
    int index = 0;
    byte[][] temp = new byte[5][];

    try {
      // if in is the same as out and the input range overlaps
      // the output range, work on a copy of the input
      if ((in == out)
          && ((inOffs == outOffs)
          || (inOffs < outOffs && outOffs < inOffs + inLen) || (inOffs > outOffs && inOffs < outOffs
          + engineGetOutputSize(inLen)))) {
        byte[] t = new byte[inLen];
        System.arraycopy(in, inOffs, t, 0, inLen);
        inOffs = 0;
        in = t;
        if (!decrypting)
          temp[index++] = t;
      }

      int totalLength = bufferedLength + inLen;
      int size = totalLength;
      int padLength = 0;

      // Determine the length of the padding
      if (blockSize != 16) {
        if (totalLength < remainder)
          remainder -= totalLength;
        else
          remainder = 16
              - (totalLength - remainder) % 16;
        padLength = remainder;
      }
      else if (padding != null)
        padLength = padding.padLength(totalLength);

      // throw an IBSE if the final block is shorter than a full block
      if (remainder > 0 && remainder != 16
          && padding != null && decrypting)
        throw new IllegalBlockSizeException(
            STRINGS[13]);

      // determine the output buffer size
      if (!decrypting && padding != null)
        size += padLength;

      if (out == null
          || (out.length - outOffs) < size && (!decrypting || padding == null)) {
        throw new ShortBufferException(
            STRINGS[11]
            + (out.length - outOffs)
            + STRINGS[12] + size + STRINGS[10]);
      }

      byte[] output = null;
      int outputLength = 0;

      // add padding; don't do padding if not needed;
      // or only working with no-padding and modulo is 0
      if (padding != null && !decrypting) {
        byte[] t = new byte[size];
        if (bufferedLength != 0)
          System.arraycopy(buffer, 0, t, 0, bufferedLength);
        if (inLen != 0)
          System.arraycopy(in, inOffs, t, bufferedLength, inLen);
        temp[index++] = t;
        padding.padWithLen(t, totalLength, padLength);
        outputLength = cryptBlocks(t, 0, out, outOffs, size);
      }
      else {

        // when decrypting with padding, the output of cryptBlocks
        // must be unpadded, so decrypt into another byte array
        byte[] t = out;
        int offset = outOffs;
        if (padding != null) {
          output = new byte[totalLength];
          t = output;
          offset = 0;
          if (decrypting)
            temp[index++] = output;
        }
        if (bufferedLength == 0)
          outputLength = cryptBlocks(in, inOffs, t, offset, inLen);
        else {
          byte[] tmpBuffer = new byte[totalLength];
          System.arraycopy(buffer, 0, tmpBuffer, 0, bufferedLength);
          if (inLen != 0)
            System.arraycopy(in, inOffs, tmpBuffer, bufferedLength, inLen);
          if (!decrypting)
            temp[index++] = tmpBuffer;
          outputLength = cryptBlocks(tmpBuffer, 0, t, offset, totalLength);
        }
      }

      if (decrypting && padding != null) {
        // remove the padding
        int len = padding.unpad(output, 0, outputLength);
        if (len < 0)
          throw new BadPaddingException(STRINGS[14]);
        // assign unpadded byte[] to out
        outputLength = len;
        if (out.length - outOffs < outputLength) {
          throw new ShortBufferException(
              STRINGS[11] + (out.length - outOffs)
              + STRINGS[12] + (outputLength) + STRINGS[10]);
        }
        // Do a copy here for all parts from position outOffs to outOffs +
        // outputLength
        for (int i = 0; i < outputLength; i++) {
          out[outOffs + i] = output[i];
        }
      }

      // reset state
      bufferedLength = 0;
      remainder = 16;

      if (modeId != MODE_ECB) {
        // reset buffer
        ((FeedbackCipher) engine).reset();
      }
      if (!decrypting && buffer != null) {
        temp[index++] = buffer;
      }
      return outputLength;
    }
    finally {
      if (temp != null) {
        for (int i = 0; i < index; i++) {
          Arrays.fill(temp[i], (byte) 0);
        }
      }
    }
  }

  /**
   * Encrypt/Decrypt blocks. Except in the CFB, OFB, stream and CTR modes
   * the data must be aligned to the block size.
   * 
   * @param data
   *          the input buffer
   * @param offset
   *          start offset in <i>data</i>
   * @param out
   *          the output buffer
   * @param outOffs
   *          offset in <i>out</i>
   * @param len
   *          the number of bytes in <i>data</i> to process
   * @return size of output
   * @exception IllegalBlockSizeException
   *              per Java Specs.
   */
  private int cryptBlocks(byte[] data, int offset, byte[] out, int outOffs,
      int len) throws IllegalBlockSizeException {
    // make sure we have something to do.
    if (data == null || len == 0) {
      return 0;
    }
    if (modeId != MODE_CFB && modeId != MODE_OFB && modeId != MODE_CTR
        && modeId != MODE_CTS && len % blockSize != 0) {
      if (padding != null) {
        throw new IllegalBlockSizeException(
            STRINGS[34] + blockSize
            + STRINGS[31]);
      }
      else {
        throw new IllegalBlockSizeException(
            STRINGS[33] + blockSize
            + STRINGS[31]);
      }
    }

    // process the ciphertext or plaintext
    if (decrypting)
      engine.decryptFinal(data, offset, len, out, outOffs);
    else
      engine.encryptFinal(data, offset, len, out, outOffs);
    return len;
  }

  /**
   * Wrap the key. To prepare for a potential padding, we use
   * 'engineDoFinal' to perform the actual wrap operation.
   * 
   * @param key
   *          the key to wrap
   * @return the wrapped key or null
   * @exception IllegalBlockSizeException
   *              if the wrap failed
   * @exception InvalidKeyException
   *              if the key has no encoding
   */
  @Override
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
      InvalidKeyException {
    byte[] out = null;
    try {
      byte[] t = key.getEncoded();
      if (t == null || t.length == 0)
        throw new InvalidKeyException(
            STRINGS[5]);
      out = engineDoFinal(t, 0, t.length);
    }
    catch (BadPaddingException e) {/*can not happen*/
    }
    return out;
  }

  /**
   * Unwrap the key for the algorithm of type wrappedKeyType - if the proper
   * type is passed then a key of that type will be returned.
   * 
   * @param wrappedKey
   *          the bytes of the wrapped key
   * @param wrappedKeyAlgorithm
   *          is the algorithm associated with the wrapped key there is
   *          always the possibility the algorithm passed is not correct.
   * @param wrappedKeyType
   *          is the wrapped key type (Cipher.SECRET_KEY,
   *          Cipher.PRIVATE_KEY or Cipher.PUBLIC_KEY
   * @return the unwrapped key, or null if the type is unknown.
   * @exception InvalidKeyException
   *              if the key can not be unwrapped
   * @exception NoSuchAlgorithmException
   *              if wrappedKeyAlgorithm does not point to legal algorithm
   */
  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
      int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
    Key wrapped = null;
    byte[] encodedKey;

    try {
      encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException bpe) {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException ibse) {
      throw new InvalidKeyException();
    }

    // unwrap according to the wrapped key type
    switch (wrappedKeyType) {
      case Cipher.PUBLIC_KEY:
        wrapped = ConstructKeys.decodePublicKey(encodedKey,
            wrappedKeyAlgorithm);
        break;
      case Cipher.PRIVATE_KEY:
        wrapped = ConstructKeys.decodePrivateKey(encodedKey,
            wrappedKeyAlgorithm);
        break;
      case Cipher.SECRET_KEY:
        wrapped = ConstructKeys.makeSecretKey(encodedKey, wrappedKeyAlgorithm);
        break;
    }
    return wrapped;
  }

  /**
   * Get the key size in bits
   * 
   * @param key
   *          the key
   * @return the key size
   * @exception InvalidKeyException
   *              if the key is error
   */
  @Override
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    // Convert the Key into an Encoded form
    byte[] encodedKey = key.getEncoded();

    // Check the key length
    if (!AesCrypt.isValidKeySize(encodedKey.length)) {
      throw new InvalidKeyException(
          STRINGS[32] + encodedKey.length
          + STRINGS[31]);
    }
    return encodedKey.length * 8;
  }
}
