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

/**
 * AES cipher with a selectable feedback mode and padding.
 */
public final class AESCipherInHardware extends CipherSpi implements AESConstants  {
	
	private byte[] buffer   = null; // buffer to hold extra input for updates (block size)
	private int    feedbackBytes = 0; // number of bytes in feedback for mode
	private int    bufferedCount = 0; // number of bytes buffered for update
	private int    holdback = 0;    // number of bytes to leave in buffer for final

	private int        padRemainder = 16;   // bytes to next pad point for stream modes
	private Padding    padding  = null;   // type of padding, null if none
	private BlockCipher      mode     = null;   // feedback mode for implementation
	private int        modeId;            // internal mode index
	private boolean    decrypting   = false;   // true after decryption initialization
 
	/* Mode types */
	private static final int MODE_ECB = 0;
	private static final int MODE_CBC = 1;
	private static final int MODE_CFB = 2;
	private static final int MODE_OFB = 3;
	private static final int MODE_PCBC = 4;
	private static final int MODE_CTR = 5;
	private static final int MODE_CTS = 6;
	
	private AESCryptInHardware keyState;
	
	public AESCipherInHardware() {
	    // only usable when the provider check accepts this class
	    if (!IBMJCE.isClassVerified(this.getClass())) {
	        throw new SecurityException(
	                                    lookupStrings[24]);
	    }
	    try {
	        initKeyState();
	        this.feedbackBytes = 16;
	        this.buffer        = new byte[32];
	        this.modeId = MODE_ECB;
	        EcbMode ecbMode = new EcbMode();
	        ecbMode.setCipher(keyState);
	        mode = ecbMode;
	        padding = new Pkcs5Padding (16);        
	    } catch (NoSuchAlgorithmException nsae) {
	        // not possible
	    }
	}
	
	/**
	 * Initializes an AES cipher object, setting the specified mode to use
	 * and padding to apply to the inputs.
	 * @param mode the name of the feedback mode for the cipher, with
	 *   any parameter included
	 * @param padtype the name of the padding to use
	 * @exception NoSuchAlgorithmException the mode was invalid
	 * @exception NoSuchPaddingException the padding was invalid
	 */
	public AESCipherInHardware(String mode, String padtype) throws NoSuchAlgorithmException, NoSuchPaddingException {
	    // only usable when the provider check accepts this class
	    if (!IBMJCE.isClassVerified(this.getClass())) {
	        throw new SecurityException(
	                                    lookupStrings[24]);
	    }
	    
	    initKeyState();
	    
	    this.feedbackBytes = 16;
	    this.buffer        = new byte[32];
	    
	    // The default mode is set up directly, any other mode goes
	    // through the setter method
	    if (mode.equalsIgnoreCase(lookupStrings[28])) {
	        this.modeId = MODE_ECB;
	        EcbMode ecbMode = new EcbMode();
	        ecbMode.setCipher(keyState);
	        this.mode = ecbMode;
	    } else {
	        engineSetMode(mode);
	    }
	    
	    if (padtype.equalsIgnoreCase(lookupStrings[16]) && modeId != MODE_CTR && modeId != MODE_CTS) {
	        this.padding = new Pkcs5Padding (16);    
	    } else {
	        engineSetPadding(padtype);
	    }
	    
	}
	
	private void initKeyState() {
	    this.keyState = new AESCryptInHardware();
	}
	
	// Parse the number of feedback bits appended to a mode name and
	// return it as a number of bytes
	private static int parseBits(String mode, int base, int defaultBytes)
	    throws NoSuchAlgorithmException {
	    int bytes = defaultBytes;
	    int bits = defaultBytes * 8;
	    
	    if (mode.length() > base) {
	        try {
	            bits = Integer.valueOf(mode.substring(base)).intValue();
	            bytes = bits / 8;
	        } catch (NumberFormatException nfe) {
	            throw new NoSuchAlgorithmException(
	                                               lookupStrings[7] + mode + lookupStrings[8]);
	        }
	        if ((bits % 8 != 0) || (bytes > defaultBytes)) {
	            throw new NoSuchAlgorithmException(
	                                               lookupStrings[6] + mode);
	        }
	    }
	    return bytes;
	}
	
	//----- CipherSpi API methods
	/**
	 * Sets the feedback mode of the cipher (overloaded from CipherSpi).
	 * @param modeName the name of the feedback mode for the cipher, with
	 *   any parameter included
	 * @exception NoSuchAlgorithmException the mode was invalid
	 */
	@Override
	protected void engineSetMode(String modeName) throws NoSuchAlgorithmException {
	    if (modeName == null) {
	        throw new NoSuchAlgorithmException(
	                                           lookupStrings[27]);
	    }
	    String modeUpper = modeName.toUpperCase(Locale.ENGLISH);
	    if (modeUpper.equals(lookupStrings[28])) {
	        return;
	    }
	    if (modeUpper.equals(lookupStrings[26])) {
	        this.modeId = MODE_CBC;
	        CipherBlockChainingMode modeImpl = new CipherBlockChainingMode();
	        modeImpl.setCipher(keyState);
	        this.mode = modeImpl;
	    } else if (modeUpper.equals(lookupStrings[22])) {
	        this.modeId = MODE_CTS;
	        this.mode = new StealingFeedbackMode(keyState);
	        this.holdback = 17;
	        this.padding = null;
	    } else if (modeUpper.startsWith(lookupStrings[31])) {
	        this.modeId = MODE_CFB;
	        this.feedbackBytes = parseBits(modeName, 
	                                       lookupStrings[31].length(), 
	                                       16);
	        FeedbackModeParamCipher modeImpl = new FeedbackModeParamCipher(feedbackBytes);
	        modeImpl.setCipher(keyState);
	        this.mode = modeImpl;
	    } else if (modeUpper.startsWith(lookupStrings[25])) {
	        this.modeId = MODE_OFB;
	        this.feedbackBytes = parseBits(modeName, 
	                                       lookupStrings[25].length(), 
	                                       16);
	        OfbMode2 modeImpl = new OfbMode2(feedbackBytes);
	        modeImpl.setCipher(keyState);
	        this.mode = modeImpl;
	    } else if (modeUpper.equals(lookupStrings[32])) {
	        this.modeId = MODE_PCBC;
	        PcbcMode modeImpl = new PcbcMode();
	        modeImpl.setCipher(keyState);
	        this.mode = modeImpl;
	    } else if (modeUpper.equals(lookupStrings[19])) {
	        this.modeId = MODE_CTR;
	        CtrMode modeImpl = new CtrMode();
	        modeImpl.setCipher(keyState);
	        this.mode = modeImpl;
	        this.feedbackBytes = 1; // handle just like stream cipher
	        this.padding = null;
	    } else {
	        throw new NoSuchAlgorithmException (
	                                            lookupStrings[29] + modeName + lookupStrings[30]);
	    }
	}
	
	/**
	 * Sets the padding method of the cipher (overloaded from CipherSpi).
	 * @param padname the name of the padding to use
	 * @exception NoSuchPaddingException the padding type was invalid
	 */
	@Override
	protected void engineSetPadding(String padname) throws NoSuchPaddingException {
	    if (padname == null) {
	        throw new NoSuchPaddingException(
	                                         lookupStrings[21]);
	    }
	    if (padname.equalsIgnoreCase(lookupStrings[17])) {
	        this.padding = null;
	    } else if (padname.equalsIgnoreCase(lookupStrings[20])) {
	        this.padding = new BlockPadding (16);
	    } else if (padname.equalsIgnoreCase(lookupStrings[16])) {
	        if (mode != null
	            && (modeId == MODE_CTR || modeId == MODE_CTS)) {
	            this.padding = null;
	            String modeName = (modeId == MODE_CTR) ?
	                    lookupStrings[19] :lookupStrings[22];
	                    throw new NoSuchPaddingException(
	                                                     modeName
	                                                     + lookupStrings[23]);
	        }                                                 
	    } else {
	        throw new NoSuchPaddingException (
	                                          lookupStrings[18] 
	                                                        + padname + lookupStrings[8]);
	    }
	}
	
	/**
	 * Gets the block size of the cipher.
	 * @return the block size, 16 bytes for all AES modes
	 */
	@Override
	protected int engineGetBlockSize() {
	    return 16;
	}
	
	/**
	 * Gets the number of output bytes from the cipher given an input size.
	 * Allows for padding bytes as well as previously buffered bytes.
	 * @param inLen the number of input bytes to process.
	 * @return the number of output bytes produced
	 */
	@Override
	protected int engineGetOutputSize(int inLen) {
	    int produce = inLen + bufferedCount;
	    if (this.padding == null) {
	        return produce;
	    }
	    if (decrypting) {
	        return produce; // decrypting may have previous doFinal buffered in pad
	    }
	    if (feedbackBytes == 16) {
	        return produce + padding.padLength(produce) ;
	    } else {
	        if (produce < padRemainder) {
	            return padRemainder;
	        } else {
	            return produce + 16 - (produce - padRemainder) % 16;
	        }
	    }
	}
	
	/**
	 * Gets the current initialization vector IV. Returns null for the
	 * mode without feedback.
	 * @return the internal feedback state as a byte array
	 */
	@Override
	protected byte[] engineGetIV() {
	    if (modeId == MODE_ECB) {
	        return null;
	    } else {
	        return ((FeedbackCipher)mode).getIV();
	    }
	}
	
	/**
	 * Gets the parameters based on this algorithm.
	 * Returns null for the mode without feedback or when there is no IV.
	 * @return the parameters, initialized with the current IV
	 */
	@Override
	protected AlgorithmParameters engineGetParameters() {
	    if (modeId == MODE_ECB) {
	        return null;
	    }
	    byte[] iv = engineGetIV();
	    if (iv == null) {
	        return null; // cipher not initialized, no IV
	    }
	    IvParameterSpec       ivspec     = new IvParameterSpec(iv);
	    AlgorithmParameters aesParams;
	    try {
	        aesParams = AlgorithmParameters.getInstance(lookupStrings[36], lookupStrings[37]);
	    } catch (NoSuchAlgorithmException nsae) {
	        throw new RuntimeException(lookupStrings[38]);
	    } catch (NoSuchProviderException nspe) {
	        throw new RuntimeException(lookupStrings[38]);
	    }
	    try {
	        aesParams.init(ivspec);
	    } catch (InvalidParameterSpecException ipse) {
	        throw new RuntimeException(lookupStrings[35]);
	    }
	    return aesParams;
	}
	
	/**
	 * Initializes this cipher object.  For decryption in a feedback mode
	 * the IV must be given.  When no IV is given for encryption, one is
	 * generated from the random source if there is one.
	 * @param cipherMode the mode (encrypting, decrypting, or key unwrapping)
	 * @param key the cryptographic key to use
	 * @param params parameters for the mode, an IvParameterSpec
	 * @param rnd a source of randomness for generating an IV
	 * @exception InvalidKeyException the key is missing or invalid
	 * @exception InvalidAlgorithmParameterException the parameters are invalid
	 */
	@Override
	protected void engineInit(int cipherMode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom rnd) throws InvalidKeyException, InvalidAlgorithmParameterException {
	    if (cipherMode == Cipher.DECRYPT_MODE
	        || cipherMode == Cipher.UNWRAP_MODE) {
	        if (modeId == MODE_ECB || params != null) {
	            decrypting = true;
	        } else {
	            throw new InvalidAlgorithmParameterException(
	                                                         lookupStrings[12]);
	        }
	    } else {
	        decrypting = false;
	    }
	    if (key == null) {
	        throw new InvalidKeyException (
	                                       lookupStrings[13]);
	    }
	    bufferedCount = 0;
	    padRemainder = 16;
	    
	    if (modeId == MODE_ECB) {
	        mode.init(key);
	        keyState.expandKey();
	        return;
	    }
	    if (modeId == MODE_CTR) {
	        decrypting = false; // this mode always runs in the encrypting direction
	    }
	    if (params != null) {
	        if (!(params instanceof IvParameterSpec)) {
	            throw new InvalidAlgorithmParameterException (
	                                                          lookupStrings[11]);
	        }
	        mode.init(key, (IvParameterSpec)params);
	        keyState.expandKey();
	        return;
	    }
	    if (rnd == null) {
	        mode.init(key);
	        keyState.expandKey();
	        return;
	    }
	    // generate a random IV from the given source
	    byte[] ivbytes = new byte[16];
	    rnd.nextBytes(ivbytes);
	    IvParameterSpec ivspec = new IvParameterSpec(ivbytes);
	    mode.init(key, ivspec);
	    keyState.expandKey();
	}
	
	/**
	 * Initializes this cipher object.
	 * Overloaded from CipherSpi for the case with no AlgorithmParameterSpec.
	 * Decryption in a feedback mode is refused, as it needs an IV.
	 * @param cipherMode the mode (encrypting, decrypting, or key unwrapping)
	 * @param key the cryptographic key to use
	 * @param rnd a source of randomness for generating an IV
	 * @exception InvalidKeyException the key is missing or invalid, or no IV
	 *   is available for decryption
	 */
	@Override
	protected void engineInit(int cipherMode, Key key, java.security.SecureRandom rnd) throws InvalidKeyException {
	    if (cipherMode == Cipher.DECRYPT_MODE
	        || cipherMode == Cipher.UNWRAP_MODE) {
	        if (modeId == MODE_ECB) {
	            decrypting = true;
	        } else {
	            throw new InvalidKeyException(
	                                          lookupStrings[12]);
	        }
	    } else {
	        decrypting = false;
	    }
	    if (key == null) {
	        throw new InvalidKeyException (
	                                       lookupStrings[13]);
	    }
	    bufferedCount = 0;
	    padRemainder = 16;
	    
	    if (modeId == MODE_ECB) {
	        mode.init(key);
	        keyState.expandKey();
	        return;
	    }
	    if (modeId == MODE_CTR) {
	        decrypting = false; // this mode always runs in the encrypting direction
	    }
	    // generate a random IV, using a new SecureRandom when none was given
	    byte[] ivbytes = new byte[16];
	    (rnd == null ? new java.security.SecureRandom() : rnd).nextBytes(ivbytes);
	    IvParameterSpec ivspec = new IvParameterSpec(ivbytes);
	    try {
	        mode.init(key, ivspec);
	        keyState.expandKey();
	    } catch (InvalidAlgorithmParameterException e) {
	        return;
	    }
	}
	
	/**
	 * Initializes this cipher object.
	 * Overloaded from CipherSpi for the case with AlgorithmParameters.
	 * @param cipherMode the mode (encrypting, decrypting, or key unwrapping)
	 * @param key the cryptographic key to use
	 * @param params cryptographic parameters holding an IvParameterSpec
	 * @param rnd a source of randomness for generating an IV
	 * @exception InvalidKeyException the key is missing or invalid
	 * @exception InvalidAlgorithmParameterException the parameters are invalid
	 */
	@Override
	protected void engineInit(int cipherMode, Key key, AlgorithmParameters params, java.security.SecureRandom rnd) throws InvalidKeyException, InvalidAlgorithmParameterException {
	    IvParameterSpec spec = null;
	    if (params != null) {
	        try {
	            spec = params.getParameterSpec(IvParameterSpec.class);
	        } catch (InvalidParameterSpecException ipse) {
	            throw new InvalidAlgorithmParameterException (
	                                                          lookupStrings[11]);
	        }
	    }
	    engineInit(cipherMode, key, spec, rnd);
	}
	
	/**
	 * Writes data to the buffers and processes it as necessary according
	 * to the feedback mode with the current key. Returns a byte array with
	 * the results.
	 *
	 * @param in the input buffer
	 * @param inOffset the offset in in where the input starts
	 * @param inLen the input length
	 * @return the new buffer. Note that this may be a zero-length array if
	 * input is too small for the method to return any bytes.
	 */
	@Override
	protected byte[] engineUpdate(byte[] in,
	                              int inOffset,
	                              int inLen) {
	    byte[] result  = null;
	    try {
	        byte[] obuffer = new byte[engineGetOutputSize(inLen)];
	        int    resultLen = engineUpdate(in, inOffset, inLen, obuffer, 0);
	        if (resultLen == obuffer.length) {
	            result = obuffer;
	        } else {
	            result = new byte[resultLen];
	            System.arraycopy(obuffer, 0, result, 0, resultLen);
	            if (decrypting) {
	                Arrays.fill(obuffer, 0, resultLen, (byte)0);
	            }
	        }
	    } catch (ShortBufferException sbe) {
	        // can't happen, size was not short at all
	    }
	    return result;
	}
	
	/**
	 * Writes data to the buffers and processes it as necessary according
	 * to the feedback mode with the current key. Returns the number of
	 * processed bytes.
	 * @param in the input buffer
	 * @param inOff the offset in in where the input starts
	 * @param inLen the input length
	 * @param out the output buffer
	 * @param outOff the offset in out where the output will be stored
	 * @return the number of bytes placed in out
	 * @exception ShortBufferException Out buffer too small
	 */
	@Override
	protected int engineUpdate(byte[] in,
	                           int inOff,
	                           int inLen,
	                           byte[] out,
	                           int outOff) throws ShortBufferException {
	    byte[] rawBuf = null;  // another place to zero
	    byte[][] tmps = new byte[5][];
	    int tlen = 0;
	    try {
	        
	        // work on a copy of the input when it overlaps the output
	        if ((in == out)
	            && ((inOff == outOff) ||
	                (inOff < outOff) && (outOff < inOff + inLen) ||
	                (inOff > outOff) && (inOff < outOff +
	                                     engineGetOutputSize(inLen)))) {
	            byte[] tmpin = new byte[inLen];
	            System.arraycopy(in, inOff, tmpin, 0, inLen);
	            in = tmpin;
	            inOff = 0;
	            
	            // copy of input that will ordinarily be zeroized, we zero
	            // it here
	            if (!decrypting) {
	                tmps[tlen++] = tmpin;
	            }
	        }
	        
	        // total output w/input plus buffer, not same as plain text w/padding
	        int produce = bufferedCount + inLen - holdback;
	        if (padding != null && decrypting) {
	            produce -= 16;  // hold back at least one block for the final call
	        }
	        if (produce > 0) {
	            produce -= produce % feedbackBytes;
	        } else {
	            produce = 0;
	        }
	        // check to make sure output length is OK
	        if (out == null || (out.length - outOff) < produce) {
	            throw new ShortBufferException(
	                                           lookupStrings[33] + produce + lookupStrings[34]);
	        }
	        if (produce != 0) {
	            rawBuf = new byte[produce];
	            int bufCopy = produce - bufferedCount;
	            int bufUsed = bufferedCount;
	            if (bufCopy < 0) {
	                bufCopy = 0;
	                bufUsed = produce;
	            }
	            // if there is buffered but unprocessed input, use it first
	            if (bufferedCount != 0) {
	                System.arraycopy(buffer, 0, rawBuf, 0, bufUsed);
	            }
	            // if there is still raw data to fill the block, grab it
	            if (bufCopy > 0) {
	                System.arraycopy(in, inOff, rawBuf, bufUsed, bufCopy);
	            }
	            
	            // plain text copy, zeroized when encrypting
	            if (!decrypting) {
	                tmps[tlen++] = rawBuf;
	            }
	            
	            // Encrypt/decrypt the block
	            try {
	                if (decrypting) {
	                    mode.decrypt(rawBuf, 0, produce, out, outOff);
	                } else {
	                    mode.encrypt(rawBuf, 0, produce, out, outOff);
	                }
	            } catch (IllegalBlockSizeException ibe) {
	                // all blocks should be good, can't happen
	            }
	            
	            // update bytes to end of pad (for stream mode padding)
	            if (feedbackBytes != 16)  {
	                if (produce < padRemainder) {
	                    padRemainder -= produce;
	                } else {
	                    padRemainder = 
	                            16 - (produce - padRemainder) % 16;
	                }
	            }
	            //--- Update the offsets and counts
	            inLen -= bufCopy;
	            inOff += bufCopy;
	            outOff += produce;
	            bufferedCount -= bufUsed;
	            if (bufferedCount > 0) {
	                System.arraycopy(buffer, bufUsed, buffer, 0, bufferedCount);
	            }
	        }
	        // Fill remaining buffer space with the unprocessed input data
	        if (inLen > 0) {
	            System.arraycopy(in, inOff, buffer, bufferedCount, inLen);
	        }
	        bufferedCount += inLen;
	        return produce < 0 ? 0 : produce;
	    }
	    finally
	    {
	        // clear the temporary copies
	        if (tmps != null) {
	            for (int ti = 0; ti < tlen; ti++) {
	                Arrays.fill(tmps[ti], (byte)0);
	            }
	        }
	    }
	}
	
	/**
	 * Performs block encryption/decryption on the final chunk of data and
	 * returns the final result.  Flushes the buffers and reverts internal
	 * settings to state immediately following initialization.
	 * @return the encrypted or decrypted bytes
	 */
	@Override
	protected byte[] engineDoFinal(byte[] in,
	                               int inOffset,
	                               int inLen) throws IllegalBlockSizeException,
	                            BadPaddingException {
	    byte[] result   = null;
	    try {
	        byte[] obuffer = new byte[engineGetOutputSize(inLen)];
	        int    resultLen = engineDoFinal(in, inOffset, inLen, obuffer, 0);
	        //
	        // copy operation when new buffer not exact output size, else obuffer
	        // if creating new buffer, check to see if need to zeroize
	        //
	        if (resultLen < obuffer.length) {
	            result = new byte[resultLen];
	            if (resultLen != 0) {
	                System.arraycopy(obuffer, 0, result, 0, resultLen);
	                if (decrypting) {
	                    Arrays.fill(obuffer, 0, resultLen, (byte)0);
	                }
	            }
	        } else {
	            result = obuffer;
	        }
	    } catch (ShortBufferException sbe) {
	        // won't happen, buffer was exactly the right length
	    }
	    return result;
	}
	
	/**
	 * Performs block encryption/decryption on the final chunk of data
	 * and puts the encrypted or decrypted bytes into the provided output buffer.
	 * Flushes the buffers and reverts internal
	 * settings to state immediately following initialization.
	 * @param in the input buffer
	 * @param inOffset the offset in in where the input starts
	 * @param inLen the input length
	 * @param output the output buffer
	 * @param outOffset the offset in out where the result is stored
	 * @return the number of bytes stored in output
	 * @exception ShortBufferException if the size of the output buffer is
	 *   insufficient to hold both the current input and buffered bytes
	 *   from previous updates
	 */
	@Override
	protected int engineDoFinal(byte[] in,
	                            int inOffset, int inLen,
	                            byte[] output, int outOffset)
	    throws ShortBufferException, IllegalBlockSizeException,
	BadPaddingException {
	    byte[] inputBuffer = null;
	    byte[] padBuffer = null;
	    byte[] plainBuffer = null;
	    byte[] joinedInput = null;
	    byte[][] tmps = new byte[5][];
	    int tlen = 0;
	    
	    try {
	        int    outputLen;
	        int    finalLen;
	        int    amount;
	        int    padLen = 0;
	        
	        // work on a copy of the input when it overlaps the output
	        if ((in == output)
	            && ((inOffset == outOffset) ||
	                (inOffset < outOffset) && (outOffset < inOffset + inLen) ||
	                (inOffset > outOffset) && (inOffset < outOffset +
	                                           engineGetOutputSize(inLen)))) {
	            byte[] tmpin = new byte[inLen];
	            System.arraycopy(in, inOffset, tmpin, 0, inLen);
	            in = tmpin;
	            inOffset = 0;
	            
	            // copy of input that will ordinarily be zeroized, we zero
	            // it here
	            if (!decrypting) {
	                tmps[tlen++] = tmpin;
	            }
	        }
	        
	        // Compute final length and then padding length once length known
	        
	        finalLen = bufferedCount + inLen;
	        if (feedbackBytes != 16) {
	            if (finalLen < padRemainder) {
	                padRemainder -= finalLen;
	            } else {
	                padRemainder = 
	                        16 - (finalLen - padRemainder) % 16;
	            }
	            padLen = padRemainder;
	        } else if (padding != null) {
	            padLen = padding.padLength(finalLen);
	        }
	        // padded input for decryption must end on a pad point
	        if (padRemainder > 0 && padRemainder != 16) {
	            if (padding != null && decrypting) {
	                throw new IllegalBlockSizeException(
	                                                    lookupStrings[3]);
	            }
	        }
	        // add the pad length when encrypting with padding
	        if (decrypting || padding == null) {
	            outputLen = finalLen;
	        } else {
	            outputLen = finalLen + padLen;
	        }
	        // check for length of output buffer; padded decryption is
	        // checked after unpadding
	        if (output == null ||
	            ((output.length - outOffset) < outputLen &&
	             (!decrypting || padding == null))) {
	            throw new ShortBufferException
	                    (
	                     lookupStrings[4] + (output.length - outOffset) +
	                     lookupStrings[1] + outputLen +
	                     lookupStrings[0]);
	        }
	        // prepare padding for encryptions if necessary
	        if (padding != null && !decrypting) {
	            inputBuffer = new byte[outputLen];
	            if (bufferedCount != 0) {
	                System.arraycopy(buffer, 0, inputBuffer, 0, bufferedCount);
	            }
	            if (inLen != 0) {
	                System.arraycopy(in, inOffset, inputBuffer, bufferedCount, inLen);
	            }
	            
	            // copy of partial input, which will ordinarily be zeroized
	            tmps[tlen++] = inputBuffer;
	            
	            padding.padWithLen(inputBuffer, finalLen, padLen);
	            // just encrypt from the start without buffering
	            amount = processBlocks(inputBuffer, 0, output, outOffset, outputLen);
	        } else {
	            // encrypting without padding or decrypting with or without
	            byte[] blockSource;
	            int blockStart;
	            
	            // with padding, decrypt into a temporary buffer first
	            if (padding != null) {
	                padBuffer = new byte[finalLen];
	                plainBuffer = padBuffer;
	                if (decrypting) {
	                    tmps[tlen++] = padBuffer;  // plain text buffer, zeroize after used
	                }
	                blockSource = padBuffer;
	                blockStart = 0;
	            } else {
	                blockSource = output;
	                blockStart = outOffset;
	            }
	            if (bufferedCount == 0) {
	                // just a normal process blocks call with it all from the input
	                amount = processBlocks(in, inOffset, blockSource, blockStart, inLen);
	            } else {
	                // join buffered bytes and the new input
	                joinedInput = new byte[finalLen];
	                System.arraycopy(buffer, 0, joinedInput, 0, bufferedCount);
	                if (inLen != 0) {
	                    System.arraycopy(in, inOffset, joinedInput, bufferedCount, inLen);
	                }
	                if (!decrypting) {
	                    tmps[tlen++] = joinedInput;
	                }
	                amount =
	                        processBlocks(joinedInput, 0, blockSource, blockStart, finalLen);
	            }
	        }
	        // for decipher, check padding and return unpadded size
	        if (decrypting && padding != null) {
	            int unpadLen;
	            if ((unpadLen = padding.unpad(plainBuffer, 0, amount)) <0) {
	                throw new BadPaddingException(
	                                              lookupStrings[2]);
	            } else {
	                amount = unpadLen;
	                if ((output.length - outOffset) < amount) {
	                    throw new ShortBufferException
	                            (lookupStrings[4] + (output.length - outOffset) +
	                             lookupStrings[1] + amount + lookupStrings[0]);
	                }
	                // otherwise copy out output directly
	                for (int index = 0; index < amount; index++) {
	                    output[outOffset + index] = plainBuffer[index];
	                }
	                // plain text buffer cleared up below
	            }
	        }
	        // restore to post-init state
	        bufferedCount = 0;
	        padRemainder = 16;
	        if (modeId != MODE_ECB) {
	            ((FeedbackCipher)mode).reset();
	        }
	        if (!decrypting && buffer != null) {
	            tmps[tlen++] = buffer;  // input copy, zeroize it
	        }
	        
	        return amount;
	    }
	    finally
	    {
	        // clear the temporary copies
	        if (tmps != null) {
	            for (int ti = 0; ti < tlen; ti++) {
	                Arrays.fill(tmps[ti], (byte)0);
	            }
	        }
	    }
	    
	}
	
	//----- End CipherSpi API methods
	
	/**
	 * Processes blocks by a call to the mode, after checking for validity
	 * of length of input
	 */
	private int processBlocks(byte[] input, int startOffset,
	                          byte[] output, int outOffset, int length)
	    throws IllegalBlockSizeException {
	    if (input == null || length == 0) {
	        return 0;
	    }
	    if (modeId != MODE_CFB
	        && modeId != MODE_OFB
	        && modeId != MODE_CTR
	        && modeId != MODE_CTS
	        && ((length % feedbackBytes) != 0)) {
	        // block modes need whole blocks
	        if (padding != null) {
	            throw new IllegalBlockSizeException(lookupStrings[15]
	                                                                + feedbackBytes + lookupStrings[9]);
	        } else {
	            throw new IllegalBlockSizeException(lookupStrings[14]
	                                                                + feedbackBytes + lookupStrings[9]);
	        }
	    }
	    // length is OK.  Go process input
	    if (decrypting) {
	        mode.decryptFinal(input, startOffset, length, output, outOffset);
	    } else {
	        mode.encryptFinal(input, startOffset, length, output, outOffset);
	    }
	    return length; // all input was used, even if nothing came out
	}
	
	//----- Key wrap and unwrap methods
	
	/**
	 * Wraps a key by encrypting its encoded form.
	 * @param key the key to wrap
	 * @return the wrapped key bytes
	 * @exception IllegalBlockSizeException indicates an error in
	 *   using the encoded key as data to encrypt
	 * @exception InvalidKeyException no encoded key can be obtained
	 */
	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
	    byte[] result = null;
	    try {
	        byte[] rawkey = key.getEncoded();
	        if (rawkey == null || rawkey.length == 0) {
	            throw new InvalidKeyException (
	                                           lookupStrings[5]);
	        }
	        result = engineDoFinal(rawkey, 0, rawkey.length);
	    } catch (BadPaddingException bpe)
	    {
	        // shouldn't happen, we're encrypting!
	    }
	    return result;
	}
	
	/**
	 * Unwraps a key: the wrapped bytes are decrypted and a key of the
	 * given type and algorithm is built from the result.
	 *
	 * @param wrappedKey the wrapped key to decrypt
	 * @param algorithm the wrapped key's algorithm
	 * @param keyType the wrapped key type (<code>Cipher.SECRET_KEY</code>,
	 * <code>Cipher.PRIVATE_KEY</code> or <code>Cipher.PUBLIC_KEY</code>);
	 * any other type gives null
	 * @exception InvalidKeyException if the wrapped key cannot be decrypted
	 *   or is not a key of the specified type
	 * @exception NoSuchAlgorithmException if the key algorithm is undefined
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey,
	                           String algorithm,
	                           int keyType)
	    throws InvalidKeyException, NoSuchAlgorithmException {
	    byte[]  encoded = null;   // raw key representation
	    Key   key     = null;   // wrapped key
	    try
	    {
	        // decrypt the wrapped key
	        encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	        switch (keyType) {
	        case Cipher.PUBLIC_KEY:
	            key = ConstructKeys.decodePublicKey(encoded, algorithm);
	            break;
	        case Cipher.PRIVATE_KEY:
	            key = ConstructKeys.decodePrivateKey(encoded, algorithm);
	            break;
	        case Cipher.SECRET_KEY:
	            key = ConstructKeys.makeSecretKey(encoded, algorithm);
	            break;
	        default:
	            break;
	        }
	    } catch (BadPaddingException bpe) {
	        throw new InvalidKeyException();
	    } catch (IllegalBlockSizeException ibse) {
	        throw new InvalidKeyException();
	    }
	    return key;
	}
	
	/**
	 * Gets the size of a key in bits.
	 * @param key the key
	 * @return the size in bits
	 * @exception InvalidKeyException encoded key does not have a valid
	 *   AES key length
	 */
	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
	    byte[] encodedKey = key.getEncoded();
	    if (! AESCryptInHardware.isValidKeySize(encodedKey.length)) {
	        throw new InvalidKeyException (
	                                       lookupStrings[10] + encodedKey.length + lookupStrings[9]);
	    }
	    return encodedKey.length * 8;
	}
	
	private static final String[] lookupStrings;
	static
	{
	    String[] lookupStrings0 = new String[39];
	    String[] lookupStrings1 = lookupStrings0;
	    String   lookupString = "";
	    int      lookupStringIndex = 0;
	    int      caesarBase = -1;
	    
	    caesarlabel:
	    while (true)
	    {
	        int currentBase = caesarBase;
	        char[] loopString = lookupString.toCharArray();
	        for (int loopIndex = 0; loopIndex < loopString.length; loopIndex++)
	        {
	            int keyChar;
	            switch (loopIndex % 5)
	            {
	            case 0:  keyChar = 67;
	            break;
	            case 1:  keyChar = 26;
	            break;
	            case 2:  keyChar = 106;
	            break;
	            case 3:  keyChar = 103;
	            break;
	            default:  keyChar = 20;
	            break;
	            }
	            loopString[loopIndex] = (char)(loopString[loopIndex] ^ keyChar);
	        }
	        String decoded = new String(loopString).intern();
	        
	        switch (currentBase)
	        {
	        case 0:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 2;
	        lookupString = "";
	        caesarBase = 1;
	        continue;
	        case 1:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 3;
	        lookupString = "";
	        caesarBase = 2;
	        continue;
	        case 2:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 4;
	        lookupString = "";
	        caesarBase = 3;
	        continue;
	        case 3:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 5;
	        lookupString = "";
	        caesarBase = 4;
	        continue;
	        case 4:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 6;
	        lookupString = "";
	        caesarBase = 5;
	        continue;
	        case 5:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 7;
	        lookupString = "";
	        caesarBase = 6;
	        continue;
	        case 6:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 8;
	        lookupString = "";
	        caesarBase = 7;
	        continue;
	        case 7:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 9;
	        lookupString = "";
	        caesarBase = 8;
	        continue;
	        case 8:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 10;
	        lookupString = "";
	        caesarBase = 9;
	        continue;
	        case 9:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 11;
	        lookupString = "";
	        caesarBase = 10;
	        continue;
	        case 10:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 12;
	        lookupString = "";
	        caesarBase = 11;
	        continue;
	        case 11:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 13;
	        lookupString = "";
	        caesarBase = 12;
	        continue;
	        case 12:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 14;
	        lookupString = "";
	        caesarBase = 13;
	        continue;
	        case 13:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 15;
	        lookupString = "";
	        caesarBase = 14;
	        continue;
	        case 14:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 16;
	        lookupString = "";
	        caesarBase = 15;
	        continue;
	        case 15:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 17;
	        lookupString = "";
	        caesarBase = 16;
	        continue;
	        case 16:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 18;
	        lookupString = "";
	        caesarBase = 17;
	        continue;
	        case 17:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 19;
	        lookupString = "";
	        caesarBase = 18;
	        continue;
	        case 18:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 20;
	        lookupString = "";
	        caesarBase = 19;
	        continue;
	        case 19:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 21;
	        lookupString = "";
	        caesarBase = 20;
	        continue;
	        case 20:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 22;
	        lookupString = "";
	        caesarBase = 21;
	        continue;
	        case 21:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 23;
	        lookupString = "";
	        caesarBase = 22;
	        continue;
	        case 22:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 24;
	        lookupString = "";
	        caesarBase = 23;
	        continue;
	        case 23:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 25;
	        lookupString = "";
	        caesarBase = 24;
	        continue;
	        case 24:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 26;
	        lookupString = "";
	        caesarBase = 25;
	        continue;
	        case 25:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 27;
	        lookupString = "";
	        caesarBase = 26;
	        continue;
	        case 26:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 28;
	        lookupString = "";
	        caesarBase = 27;
	        continue;
	        case 27:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 29;
	        lookupString = "";
	        caesarBase = 28;
	        continue;
	        case 28:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 30;
	        lookupString = "";
	        caesarBase = 29;
	        continue;
	        case 29:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 31;
	        lookupString = "";
	        caesarBase = 30;
	        continue;
	        case 30:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 32;
	        lookupString = "";
	        caesarBase = 31;
	        continue;
	        case 31:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 33;
	        lookupString = "";
	        caesarBase = 32;
	        continue;
	        case 32:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 34;
	        lookupString = "";
	        caesarBase = 33;
	        continue;
	        case 33:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 35;
	        lookupString = "";
	        caesarBase = 34;
	        continue;
	        case 34:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 36;
	        lookupString = "";
	        caesarBase = 35;
	        continue;
	        case 35:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 37;
	        lookupString = "";
	        caesarBase = 36;
	        continue;
	        case 36:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 38;
	        lookupString = "";
	        caesarBase = 37;
	        continue;
	        case 37:  lookupStrings1[lookupStringIndex] = decoded;
	        break caesarlabel;
	        default:  lookupStrings1[lookupStringIndex] = decoded;
	        lookupStrings1 = lookupStrings0;
	        lookupStringIndex = 1;
	        lookupString = "";
	        caesarBase = 0;
	        continue;
	        }
	    }
	    lookupStrings = lookupStrings0;
	}
	
}
