/*
 * Implements a javax.crypto CipherSpi for an 8-byte block cipher: a BulkCipher does the raw
 * transform and a mode engine, chosen by engineSetMode, chains it (ECB by default, or CBC, CFB or
 * OFB with a byte-sized segment, PCBC, CTR, or a stealing mode). engineUpdate keeps partial input
 * in a small buffer and hands only whole segments to the engine. engineDoFinal joins the buffered
 * bytes with the last input, pads or unpads through the Padding object, then resets the buffer and
 * the feedback engine. bufferedCount, residue, decrypting and the engine carry over between calls,
 * so one of the engineInit overloads must run before update or doFinal. Temporary arrays that may
 * hold plaintext are zero-filled in finally blocks, and wrap and unwrap reuse engineDoFinal on key
 * encodings.
 */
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

public final class DESCipher extends CipherSpi implements DESedeVariant {

	/**
	 * Input bytes not yet given to the engine; only the first bufferedCount bytes are valid, and
	 * both update and doFinal consume them from the front.
	 */
	private byte[] buffer = null;

	/**
	 * Segment size in bytes that update passes to the engine: 8 for block modes, the parsed size
	 * for CFB and OFB, or 1 for CTR; engineGetBlockSize still reports 8.
	 */
	private   int blockSize     = 0;

	private   int bufferedCount = 0;

	/**
	 * Bytes update always leaves for doFinal; the stealing mode sets 9, so at least 9 bytes reach
	 * the final call.
	 */
	private   int holdback      = 0;

	/**
	 * For segment sizes below 8, the number of bytes left before the processed stream reaches an
	 * 8-byte boundary; 8 means aligned. It sizes the padding in engineGetOutputSize and
	 * engineDoFinal.
	 */
	private   int residue       = 8;


	/**
	 * Null means no padding; CTR and the stealing mode force null.
	 */
	private Padding padding = null;

	/**
	 * Mode object bound to core; every non-ECB engine is cast to FeedbackCipher for getIV and
	 * reset.
	 */
	private BlockCipher engine = null;

	protected int modeId;

	private boolean decrypting = false;

	protected static final int MODE_ECB       = 0;

	protected static final int MODE_CBC       = 1;

	protected static final int MODE_CFB_BITS  = 2;

	protected static final int MODE_OFB_BITS  = 3;

	protected static final int MODE_PCBC      = 4;

	protected static final int MODE_CTR       = 5;

	private static final int MODE_CTS = 6;

	/**
	 * Raw cipher shared with the engine; its direction is set in each engineInit.
	 */
	protected BulkCipher core;

	public DESCipher() {
		super();
		// Construction fails with SecurityException unless the provider's class check accepts this
		// class.
		if (!IBMJCE.isClassVerified(getClass()))
			throw new SecurityException(strings[29]);
		try {

			// core must exist before any mode is built, because each mode receives it through
			// setCipher or its constructor.
			initCore();

			blockSize     = 8;
			buffer        = new byte[16];



			modeId = MODE_ECB;

			EcbMode ecbMode = new EcbMode();

			ecbMode.setCipher(core);
			engine = ecbMode;

			padding = new Pkcs5Padding();
		} catch (NoSuchAlgorithmException e) {

		}
	}

	/**
	 * Builds ECB directly when the mode equals strings[8], otherwise delegates to engineSetMode.
	 * For the padding name at strings[28], PKCS5 is installed unless the mode is CTR or the
	 * stealing mode, in which case engineSetPadding rejects it.
	 */
	public DESCipher(String transformation, String padding)
		throws NoSuchAlgorithmException, NoSuchPaddingException {
		super();
		if (!IBMJCE.isClassVerified(getClass()))
			throw new SecurityException(strings[29]);

		initCore();

		blockSize = 8;
		buffer = new byte[16];

		if (transformation.equalsIgnoreCase(strings[8])) {
			modeId = MODE_ECB;
			EcbMode ecbMode = new EcbMode();
			ecbMode.setCipher(core);
			engine = ecbMode;
		} else {
			engineSetMode(transformation);
		}

		if (padding.equalsIgnoreCase(strings[28]) && modeId != MODE_CTR && modeId != MODE_CTS)
			this.padding = new Pkcs5Padding();
		else
			engineSetPadding(padding);
	}

	/**
	 * Protected hook that supplies the core; subclasses can override it to supply a different
	 * core.
	 */
	protected void initCore() {
		core = new BulkCipher();
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (mode == null)
			throw new NoSuchAlgorithmException(strings[7]);

		String modeUpper = mode.toUpperCase(Locale.ENGLISH);
		if (modeUpper.equals(strings[8])) {
			// default mode is already set up
		} else if (modeUpper.equals(strings[9])) {
			modeId = MODE_CBC;
			CBCMode cbcMode = new CBCMode();
			cbcMode.setCipher(core);
			engine = cbcMode;
		} else if (modeUpper.equals(strings[6])) {
			modeId = MODE_CTS;
			engine = new StealingFeedbackMode(core);
			holdback = 9;
			padding = null;
		} else if (modeUpper.startsWith(strings[3])) {
			modeId = MODE_CFB_BITS;
			// The suffix after the mode prefix is a bit count converted to bytes: a suffix of 16
			// gives segments of 2 bytes, and no suffix gives 8.
			blockSize = parseSuffixBits(mode, strings[3].length(), 8);
			FeedbackModeCipher fbCipher = new FeedbackModeCipher(blockSize);
			fbCipher.setCipher(core);
			engine = fbCipher;
		} else if (modeUpper.startsWith(strings[11])) {
			modeId = MODE_OFB_BITS;
			blockSize = parseSuffixBits(mode, strings[11].length(), 8);
			OfbMode ofbMode = new OfbMode(blockSize);
			ofbMode.setCipher(core);
			engine = ofbMode;
		} else if (modeUpper.equals(strings[4])) {
			modeId = MODE_PCBC;
			PcbcMode2 pcbcMode = new PcbcMode2();
			pcbcMode.setCipher(core);
			engine = pcbcMode;
		} else if (modeUpper.equals(strings[5])) {
			modeId = MODE_CTR;
			CtrMode ctrMode = new CtrMode();
			ctrMode.setCipher(core);
			engine = ctrMode;
			blockSize = 1; 				padding = null;
		} else {
			throw new NoSuchAlgorithmException(strings[10] + mode + strings[12]);
		}
	}

	/**
	 * Parses the text after position start as a bit count and returns it in bytes, or max when
	 * there is no suffix. For example, 64 gives 64>>3=8; 12 fails because 12%8 is 4; 72 gives 9,
	 * which exceeds max and fails; non-numeric text fails with NoSuchAlgorithmException.
	 */
	private static int parseSuffixBits(String mode, int start, int max) throws NoSuchAlgorithmException {

		int size = max;
		if (mode.length() > start) {
			int bits;
			try {
				bits = Integer.valueOf(mode.substring(start));
				size = bits >> 3;
			} catch (NumberFormatException e) {
				throw new NoSuchAlgorithmException(strings[19] + mode + strings[18]);
			}

			if (bits % 8 != 0 || size > max)
				throw new NoSuchAlgorithmException(strings[20] + mode);
		}

		return size;
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (padding == null)
			throw new NoSuchPaddingException(strings[35]);

		if (padding.equalsIgnoreCase(strings[36])) {
			this.padding = null;
		} else if (padding.equalsIgnoreCase(strings[34])) {
			this.padding = new BlockPadding(8);
		} else if (padding.equalsIgnoreCase(strings[28])) {
			if ((engine != null) && (modeId == MODE_CTR || modeId == MODE_CTS)) {
				this.padding = null;
				throw new NoSuchPaddingException((modeId == MODE_CTR ? strings[5] : strings[6]) + strings[33]);
			}

		} else {
			throw new NoSuchPaddingException(strings[32] + padding + strings[18]);
		}
	}

	@Override
	protected int engineGetBlockSize() {
		return 8;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {

		int len = bufferedCount + inputLen;

		if (padding == null)
			return len;

		if (decrypting)
			return len;

		if (blockSize != 8) {
			if (len < residue)
				return residue;
			return len + 8 - (len - residue) % 8;
		}

		return len + padding.padLength(len);
	}

	@Override
	protected byte[] engineGetIV() {
		if (modeId == MODE_ECB)
			return null;
		return ((FeedbackCipher) engine).getIV();
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		if (modeId == MODE_ECB)
			return null;
		byte[] iv = engineGetIV();
		if (iv == null)
			return null;
		AlgorithmParameterSpec params = new IvParameterSpec(iv);
		AlgorithmParameters result;
		try {
			result = AlgorithmParameters.getInstance(strings[26], strings[24]);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(strings[25]);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(strings[25]);
		}
		try {
			result.init(params);
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(strings[27]);
		}
		return result;
	}

	@Override
	protected void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {
		if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
			if (modeId != MODE_ECB) {
				throw new InvalidKeyException(strings[30]);
			}
			decrypting = true;
		} else {
			decrypting = false;
		}

		if (key == null)
			throw new NullPointerException();

		bufferedCount = 0;
		residue = 8;

		if (modeId == MODE_ECB) {
			engine.init(key);
			core.setEncrypt(!decrypting);
			return;
		}
		
		// CTR keeps the core and this class on the encrypt path, because counter mode decrypts by
		// encrypting the counter stream.
		if (modeId == MODE_CTR) {
			decrypting = false; 		}
		byte[] iv = new byte[8];
		// Non-ECB modes get a fresh random 8-byte IV, using a new SecureRandom when none is
		// passed.
		if (random == null)
			random = new java.security.SecureRandom();
		random.nextBytes(iv);
		try {
			engine.init(key, new IvParameterSpec(iv));
			core.setEncrypt(!decrypting);
		} catch (InvalidAlgorithmParameterException e) {
			return;
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
		if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
			if ((modeId != MODE_ECB) && (params == null)) {
				throw new InvalidAlgorithmParameterException(strings[30]);
			}
			decrypting = true;
		} else {
			decrypting = false;
		}

		if (key == null)
			throw new NullPointerException();

		bufferedCount = 0;
		residue = 8;

		if (modeId == MODE_ECB) {
			engine.init(key);
			core.setEncrypt(!decrypting);
			return;
		}
		
		if (modeId == MODE_CTR) {
			decrypting = false; 		}

		if (params != null) {
			if ((params instanceof IvParameterSpec)) {
				engine.init(key, params);

				if ((modeId != MODE_CFB_BITS) && (modeId != MODE_OFB_BITS)) {
					core.setEncrypt(!decrypting);
				} else {
					core.setEncrypt(true);
				}
			} else {
				throw new InvalidAlgorithmParameterException(strings[23]);
			}
		} else if (random == null) {
			engine.init(key);
			if ((modeId != MODE_CFB_BITS) && (modeId != MODE_OFB_BITS)) {
				core.setEncrypt(!decrypting);
			} else {
				core.setEncrypt(true);
			}
		} else {
			byte[] iv = new byte[8];
			random.nextBytes(iv);
			engine.init(key, new IvParameterSpec(iv));
			if ((modeId != MODE_CFB_BITS) && (modeId != MODE_OFB_BITS)) {
				core.setEncrypt(!decrypting);
			} else {
				core.setEncrypt(true);
			}
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, java.security.SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
		IvParameterSpec ivp = null;
		try {
			if (params != null) {
				ivp = params.getParameterSpec(IvParameterSpec.class);
			}
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(strings[23]);
		}

		engineInit(opmode, key, ivp, random);
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOff, int inputLen) {
		byte[] output = null;
		try {
			byte[] tempOutput = new byte[engineGetOutputSize(inputLen)];
			int len = engineUpdate(input, inputOff, inputLen, tempOutput, 0);
			if (len == tempOutput.length) {
				output = tempOutput;
			} else {
				output = new byte[len];
				System.arraycopy(tempOutput, 0, output, 0, len);
				if (decrypting) {
					Arrays.fill(tempOutput, 0, len, (byte)0);
				}
			}
		} catch (ShortBufferException e) {

		}
		return output;
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOff, int inLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		byte[][] needZero = new byte[5][];
		int needZeroCount = 0;
		try {
			// When input and output ranges overlap in one array, the input is copied first so
			// writing output cannot overwrite unread input; the copy is zeroed afterwards when it
			// holds plaintext.
			if ((input == output) && ((inputOff == outputOffset) || ((inputOff < outputOffset) && (outputOffset < inputOff + inLen))
					|| ((inputOff > outputOffset) && (inputOff < outputOffset + engineGetOutputSize(inLen))))) {
				byte[] newInput = new byte[inLen];
				System.arraycopy(input, inputOff, newInput, 0, inLen);
				input = newInput;
				inputOff = 0;
				if (!decrypting) {
					needZero[needZeroCount++] = newInput;
				}
			}

			// When decrypting with padding, 8 more bytes are kept back so doFinal still has the
			// last block to unpad.
			int availbleLen = bufferedCount + inLen - holdback;
			if (padding != null) {
				if (decrypting) {
					availbleLen -= 8;
				}
			}

			// Rounds down to whole segments. Example: blockSize 8, 3 buffered, 14 new bytes,
			// encrypting: 17 becomes 16, so 3 buffered and 13 new bytes are processed and 1 byte
			// stays buffered.
			int blockCount = (availbleLen > 0) ? availbleLen - availbleLen % blockSize : 0;

			// The size check runs before any state changes; a null output counts as too short.
			if (output == null || output.length - outputOffset < blockCount) {
				throw new ShortBufferException(strings[21] + blockCount + strings[22]);
			}
			if (blockCount != 0) {
				byte[] temp = new byte[blockCount];
				int cipherInputLen = blockCount - bufferedCount;
				int bufferedProcessed = bufferedCount;

				// When the buffer alone holds more than blockCount bytes, only blockCount of them
				// are taken and none from input.
				if (cipherInputLen < 0) {
					cipherInputLen = 0;
					bufferedProcessed = blockCount;
				}
				if (bufferedCount != 0)
					System.arraycopy(buffer, 0, temp, 0, bufferedProcessed);
				if (cipherInputLen > 0)
					System.arraycopy(input, inputOff, temp, bufferedProcessed, cipherInputLen);
				if (!decrypting) {
					needZero[needZeroCount++] = temp;
				}
				try {
					if (decrypting) {
						engine.decrypt(temp, 0, blockCount, output, outputOffset);
					} else {
						engine.encrypt(temp, 0, blockCount, output, outputOffset);
					}
				} catch (IllegalBlockSizeException e) {

				}
				// Advances the distance to the next 8-byte boundary. Example: residue 8 and 3
				// bytes give 5; then 7 more bytes give 8-(7-5)%8=6.
				if (blockSize != 8) {
					if (blockCount < residue) {
						residue -= blockCount;
					} else {
						residue = 8 - (blockCount - residue) % 8;
					}
				}
				inLen -= cipherInputLen;
				inputOff += cipherInputLen;
				outputOffset += blockCount;
				bufferedCount -= bufferedProcessed;

				// Moves the unprocessed buffered bytes to the front of buffer.
				if (bufferedCount > 0) {
					System.arraycopy(buffer, bufferedProcessed, buffer, 0, bufferedCount);
				}
			}

			if (inLen > 0) {
				System.arraycopy(input, inputOff, buffer, bufferedCount, inLen);
			}
			bufferedCount += inLen;
			return blockCount < 0 ? 0 : blockCount;
		} finally {
			// Runs even when the engine throws, so recorded temporaries are always cleared.
			if (needZero != null) {
				for (int i = 0; i < needZeroCount; i++) {
					Arrays.fill(needZero[i], (byte) 0);
				}
			}
		}
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOff, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		byte[] output = null;
		try {
			byte[] tempOutput = new byte[engineGetOutputSize(inputLen)];
			int len = engineDoFinal(input, inputOff, inputLen, tempOutput, 0);
			if (len < tempOutput.length) {
				output = new byte[len];
				if (len != 0) {
					System.arraycopy(tempOutput, 0, output, 0, len);
					if (decrypting) {
						Arrays.fill(tempOutput, 0, len, (byte)0);
					}
				}
			} else {
				output = tempOutput;
			}
		} catch (ShortBufferException e) {

		}
		return output;
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOff, int inLen, byte[] outBuf, int outputOff)
			throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
		byte[][] needZero = new byte[5][];
		int needZeroCount = 0;
		try {
			if ((input == outBuf) && ((inputOff == outputOff) || ((inputOff < outputOff) && (outputOff < inputOff + inLen)) || ((inputOff > outputOff) && (inputOff < outputOff + engineGetOutputSize(inLen)))) ) {
				byte[] newInput = new byte[inLen];
				System.arraycopy(input, inputOff, newInput, 0, inLen);
				input = newInput;
				inputOff = 0;
				if (!decrypting) {
					needZero[needZeroCount++] = newInput;
				}
			}
			int totalLen = bufferedCount + inLen;
			int outputLen = totalLen;
			int padLen = 0;
			// For segments under 8 bytes, padding fills out the current 8-byte unit: residue 8
			// with 13 bytes gives residue 3, so padLen is 3 and 16 bytes are ciphered.
			if (blockSize != 8) {
				if (totalLen < residue) {
					residue -= totalLen;
				} else {
					residue = 8 - (totalLen - residue) % 8;
				}
				padLen = residue;
			} else if (padding != null) {
				padLen = padding.padLength(totalLen);
			}
			// residue only changes when segments are under 8, so this check applies only to those
			// modes: padded ciphertext must end on an 8-byte boundary.
			if (residue > 0 && residue != 8 && padding != null && decrypting) {
				throw new IllegalBlockSizeException(strings[17]);
			}
			if (decrypting || padding == null)
				outputLen = totalLen;
			else
				outputLen += padLen;

			// When decrypting with padding, the size check waits until the unpadded length is
			// known.
			if (outBuf == null || (outBuf.length - outputOff < outputLen && (!decrypting || padding == null))) {
				throw new ShortBufferException(strings[15] + (outBuf.length - outputOff) + strings[13] + outputLen + strings[14]);
			}

			byte[] unpadBuffer = null;
			byte[] target = null;
			byte[] joined = null;
			int dataLen;
			// With padding, decryption writes to unpadBuffer rather than outBuf, so bytes are
			// copied out only after unpad accepts the padding.
			if ((padding == null) || (decrypting)) {
				target = outBuf;
				dataLen = outputOff;
				if (padding != null) {
					unpadBuffer = target = new byte[totalLen];
					dataLen = 0;
					if (decrypting)
						needZero[needZeroCount++] = unpadBuffer;
				}
				if (bufferedCount != 0) {
					joined = new byte[totalLen];
					System.arraycopy(buffer, 0, joined, 0, bufferedCount); 					if (inLen != 0)
						System.arraycopy(input, inputOff, joined, bufferedCount, inLen);
					if (!decrypting) {
						needZero[needZeroCount++] = joined;
					}
					dataLen = cryptBlocks(joined, 0, target, dataLen, totalLen);
				} else {
					dataLen = cryptBlocks(input, inputOff, target, dataLen, inLen);
				}

			} else {
				joined = new byte[outputLen];
				if (bufferedCount != 0)
					System.arraycopy(buffer, 0, joined, 0, bufferedCount);
				if (inLen != 0)
					System.arraycopy(input, inputOff, joined, bufferedCount, inLen);
				needZero[needZeroCount++] = joined;
				padding.padWithLen(joined, totalLen, padLen);
				dataLen = cryptBlocks(joined, 0, outBuf, outputOff, outputLen);
			}

			if ((decrypting) && (padding != null)) {
				int unpadded;

				// unpad returns the data length, or a negative value when the padding bytes are
				// invalid.
				if ((unpadded = padding.unpad(unpadBuffer, 0, dataLen)) < 0) {
					throw new BadPaddingException(strings[16]);
				}
				dataLen = unpadded;
				if (outBuf.length - outputOff < dataLen) {
					throw new ShortBufferException(strings[15] + (outBuf.length - outputOff) + strings[13] + dataLen + strings[14]);
				}
				for (int i=0; i<dataLen; i++) {
					outBuf[outputOff + i] = unpadBuffer[i];
				}
			}
			// Leaves the cipher ready for another operation with the same key and, outside ECB,
			// calls reset on the feedback engine.
			bufferedCount = 0;
			residue = 8;

			if (modeId != MODE_ECB)
				((FeedbackCipher) engine).reset();

			// After encryption the shared buffer is cleared as well, since it held plaintext.
			if (!decrypting && buffer != null)
				needZero[needZeroCount++] = buffer;

			return dataLen;
		} finally {
			if (needZero != null) {
				for (int i = 0; i < needZeroCount; i++) {
					Arrays.fill(needZero[i], (byte) 0);
				}
			}
		}
	}

	/**
	 * Runs the engine's final operation over len bytes and returns len, or 0 for null or empty
	 * input. Modes other than CFB, OFB, CTR and the stealing mode need whole blocks: for example,
	 * ECB with 12 bytes throws IllegalBlockSizeException, with a different message when padding is
	 * set.
	 */
	private int cryptBlocks(byte[] input, int inputOff, byte[] output, int outputOffset, int len) throws IllegalBlockSizeException {
		if (input == null || len == 0)
			return 0;

		if (modeId == MODE_CFB_BITS || modeId == MODE_OFB_BITS || modeId == MODE_CTR || modeId == MODE_CTS) {
		} else if (len % blockSize != 0) {
			if (padding != null) {
				throw new IllegalBlockSizeException(strings[2] + blockSize + strings[1]);
			}
			throw new IllegalBlockSizeException(strings[0] + blockSize + strings[1]);
		}

		if (decrypting) {
			engine.decryptFinal(input, inputOff, len, output, outputOffset);
		} else {
			engine.encryptFinal(input, inputOff, len, output, outputOffset);
		}
		return len;
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		if (key.getEncoded().length != 8) {
			throw new InvalidKeyException();
		}
		return 56;
	}

	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		byte[] output = null;
		try {
			byte[] encodedKey = key.getEncoded();
			if (encodedKey == null || encodedKey.length == 0)
				throw new InvalidKeyException(strings[31]);
			output = engineDoFinal(encodedKey, 0, encodedKey.length);
		} catch (BadPaddingException e) {

		}
		return output;
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException,
	NoSuchAlgorithmException {
		Key key = null;
		byte[] encodedKey;
		try {
			encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (javax.crypto.BadPaddingException e) {
			throw new InvalidKeyException();
		} catch (javax.crypto.IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}

		switch (wrappedKeyType) {
		case Cipher.PRIVATE_KEY:
			key = ConstructKeys.decodePrivateKey(encodedKey,
					wrappedKeyAlgorithm);
			break;
		case Cipher.PUBLIC_KEY:
			key = ConstructKeys.decodePublicKey(encodedKey,
					wrappedKeyAlgorithm);
			break;
		case Cipher.SECRET_KEY:
			key = ConstructKeys.makeSecretKey(encodedKey, wrappedKeyAlgorithm);
			break;
		}

		return key;
	}



	/**
	 * Messages and names indexed across this class; assigned once, by the static block.
	 */
	private static final String[] strings;
	// Decodes the string table used for messages and names
	static { 
		String[]s=new String[37]; 
		int k=0;
		int l=-1; 
		String str=""; 
		// State machine: l starts at -1, so the default case stores index 0, and each case stores
		// one entry and moves k to the next index.
		while (true) { 
			char[] data=str.toCharArray(); 
			char[]sBuffer=data; 
			// Each character is changed in place by an XOR whose key repeats every five positions.
			for (int i=0,dataLength=data.length;i<dataLength;i++) 
				sBuffer[i]^=(char)((i%5)==0?126:(i%5)==1?43:(i%5)==2?23:(i%5)==3?47:15); 
			str=new String(sBuffer).intern(); 
			switch (l) { 
				case 0: 
					s[k]=str; 
					s=s; 
					k=2; 
					str=""; 
					l=1; 
				continue; 
				case 1: 
					s[k]=str; 
					s=s; 
					k=3; 
					str=""; 
					l=2; 
				continue; 
				case 2: 
					s[k]=str; 
					s=s; 
					k=4; 
					str=""; 
					l=3; 
				continue; 
				case 3: 
					s[k]=str; 
					s=s; 
					k=5; 
					str=""; 
					l=4; 
				continue; 
				case 4: 
					s[k]=str; 
					s=s; 
					k=6; 
					str=""; 
					l=5; 
				continue; 
				case 5: 
					s[k]=str; 
					s=s; 
					k=7; 
					str=""; 
					l=6; 
				continue; 
				case 6: 
					s[k]=str; 
					s=s; 
					k=8; 
					str=""; 
					l=7; 
				continue; 
				case 7: 
					s[k]=str; 
					s=s; 
					k=9; 
					str=""; 
					l=8; 
				continue; 
				case 8: 
					s[k]=str; 
					s=s; 
					k=10; 
					str=""; 
					l=9; 
				continue; 
				case 9: 
					s[k]=str; 
					s=s; 
					k=11; 
					str=""; 
					l=10; 
				continue; 
				case 10: 
					s[k]=str; 
					s=s; 
					k=12; 
					str=""; 
					l=11; 
				continue; 
				case 11: 
					s[k]=str; 
					s=s; 
					k=13; 
					str=""; 
					l=12; 
				continue; 
				case 12: 
					s[k]=str; 
					s=s; 
					k=14; 
					str=""; 
					l=13; 
				continue; 
				case 13: 
					s[k]=str; 
					s=s; 
					k=15; 
					str=""; 
					l=14; 
				continue; 
				case 14: 
					s[k]=str; 
					s=s; 
					k=16; 
					str=""; 
					l=15; 
				continue; 
				case 15: 
					s[k]=str; 
					s=s; 
					k=17; 
					str=""; 
					l=16; 
				continue; 
				case 16: 
					s[k]=str; 
					s=s; 
					k=18; 
					str=""; 
					l=17; 
				continue; 
				case 17: 
					s[k]=str; 
					s=s; 
					k=19; 
					str=""; 
					l=18; 
				continue; 
				case 18: 
					s[k]=str; 
					s=s; 
					k=20; 
					str=""; 
					l=19; 
				continue; 
				case 19: 
					s[k]=str; 
					s=s; 
					k=21; 
					str=""; 
					l=20; 
				continue; 
				case 20: 
					s[k]=str; 
					s=s; 
					k=22; 
					str=""; 
					l=21; 
				continue; 
				case 21: 
					s[k]=str; 
					s=s; 
					k=23; 
					str=""; 
					l=22; 
				continue; 
				case 22: 
					s[k]=str; 
					s=s; 
					k=24; 
					str=""; 
					l=23; 
				continue; 
				case 23: 
					s[k]=str; 
					s=s; 
					k=25; 
					str=""; 
					l=24; 
				continue; 
				case 24: 
					s[k]=str; 
					s=s; 
					k=26; 
					str=""; 
					l=25; 
				continue; 
				case 25: 
					s[k]=str; 
					s=s; 
					k=27; 
					str=""; 
					l=26; 
				continue; 
				case 26: 
					s[k]=str; 
					s=s; 
					k=28; 
					str=""; 
					l=27; 
				continue; 
				case 27: 
					s[k]=str; 
					s=s; 
					k=29; 
					str=""; 
					l=28; 
				continue; 
				case 28: 
					s[k]=str; 
					s=s; 
					k=30; 
					str=""; 
					l=29; 
				continue; 
				case 29: 
					s[k]=str; 
					s=s; 
					k=31; 
					str=""; 
					l=30; 
				continue; 
				case 30: 
					s[k]=str; 
					s=s; 
					k=32; 
					str=""; 
					l=31; 
				continue; 
				case 31: 
					s[k]=str; 
					s=s; 
					k=33; 
					str=""; 
					l=32; 
				continue; 
				case 32: 
					s[k]=str; 
					s=s; 
					k=34; 
					str=""; 
					l=33; 
				continue; 
				case 33: 
					s[k]=str; 
					s=s; 
					k=35; 
					str=""; 
					l=34; 
				continue; 
				case 34: 
					s[k]=str; 
					s=s; 
					k=36; 
					str=""; 
					l=35; 
				continue; 
				case 35: 
					// The last case fills index 36 and only then publishes the array to strings.
					s[k]=str;strings=s; 
				break; 
				default: 
					s[k]=str; 
					s=s; 
					k=1; 
					str=""; 
					l=0; 
				continue; 
			} 
			// Reached only after case 35, ending the loop.
			break; 
		} 
  	} 
}
