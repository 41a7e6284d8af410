/*
 * Runs the cipher built by BlockEngine as a CipherSpi under one of several modes picked by name.
 * The constructors build the engine and wrap it in EcbMode, and engineSetMode can swap in a CBC,
 * CFB, OFB, PCBC or CTR wrapper around the same engine, resetting blockSize, the unit engineUpdate
 * emits in. An engineInit overload must run before update or doFinal: it keys the mode object and,
 * for feedback modes, hands it a given or random 16-byte IV. engineUpdate passes whole blocks to
 * the mode and keeps the rest in the shared pending buffer, which engineDoFinal joins to the last
 * input, finishes and empties; wrap and unwrap go through engineDoFinal.
 */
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

final public class Mars extends CipherSpi
implements CipherVariant
{

	/**
	 * Input bytes received by engineUpdate but not yet processed because they do not fill a whole
	 * blockSize unit; pendingLength counts the valid bytes at its front.
	 */
	private byte[] pending = null;
	/**
	 * Granularity of engineUpdate output: 16 for ECB, CBC and PCBC, the parsed byte width for CFB
	 * and OFB, and 1 for CTR so every byte is emitted at once.
	 */
	private int blockSize = 0;
	private int pendingLength = 0;
	/**
	 * Subtracted from the processable length in engineUpdate; no shown code assigns it, so it
	 * stays 0.
	 */
	private int holdback = 0;
	private Padding padding = null;
	private BlockCipher mode = null;
	/**
	 * One of the MODE_ constants; engineInit, engineGetIV and processBlocks branch on it instead
	 * of testing the type of mode.
	 */
	private int modeId;
	private boolean decrypting = false;

	private static final int MODE_ECB = 0; // EcbMode
	private static final int MODE_CBC = 1; // CipherBlockChainingMode
	private static final int MODE_CFB = 2; // FeedbackModeParamCipher
	private static final int MODE_OFB = 3; // OfbMode2
	private static final int MODE_PCBC = 4; // PcbcMode
	private static final int MODE_CTR = 5; // CtrMode
	private static final int MODE_6 = 6;

	private BlockCipher engine;

	public Mars()
	{
		// The class must pass the provider's verification check before any state is built.
		if (!IBMJCE.isClassVerified(this.getClass())) throw new SecurityException(strings[4]);
		try {
			createEngine();
			blockSize = 16;
			pending = new byte[32];
			modeId = MODE_ECB;
			EcbMode tmpMode = new EcbMode();
			tmpMode.setCipher(engine);
			mode = tmpMode;
		} catch (NoSuchAlgorithmException e) {
		}
	}

	/**
	 * Mode name and padding name come from the transformation; the name in strings[5] keeps the
	 * ECB wrapper, any other name goes through engineSetMode, and the padding name is then
	 * checked.
	 */
	public Mars(String algorithm, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		if (!IBMJCE.isClassVerified(this.getClass())) throw new SecurityException(strings[4]);
		createEngine();
		blockSize = 16;
		pending = new byte[32];

		if (algorithm.equalsIgnoreCase(strings[5]))
		{
			modeId = MODE_ECB;
			EcbMode tmpMode = new EcbMode();
			tmpMode.setCipher(engine);
			mode = tmpMode;
		}
		else engineSetMode(algorithm);

		engineSetPadding(padding);
	}

	private void createEngine()
	{
		engine = new BlockEngine();
	}

	/**
	 * Each recognised name replaces mode with a new wrapper around the shared engine, so it must
	 * be called before engineInit, which keys only the current wrapper.
	 */
	public void engineSetMode(String modeName) throws NoSuchAlgorithmException {
		if(modeName == null) throw new NoSuchAlgorithmException(strings[11]);
		String engineModeNameUC = modeName.toUpperCase(Locale.ENGLISH);  // all upper case

		// This name returns early and leaves the current mode and blockSize untouched.
		if(engineModeNameUC.equals(strings[5])) return;

		if(engineModeNameUC.equals(strings[9])) { // CipherBlockChainingMode
			modeId = MODE_CBC;
			CipherBlockChainingMode cbc = new CipherBlockChainingMode();
			cbc.setCipher(engine);
			mode = cbc;
		}
		else if(engineModeNameUC.startsWith(strings[6])){  // FeedbackModeParamCipher
			modeId = MODE_CFB;
			// Any digits after the prefix give the feedback width in bits; with none the width is
			// the full 16-byte block.
			blockSize = parseBitCount(modeName, strings[6].length(), 16);
			FeedbackModeParamCipher parcfb = new FeedbackModeParamCipher(blockSize);
			parcfb.setCipher(engine);
			mode = parcfb;
		}
		else if(engineModeNameUC.startsWith(strings[10])){  // OfbMode2
			modeId = MODE_OFB;
			blockSize = parseBitCount(modeName, strings[10].length(), 16);
			OfbMode2 ofb = new OfbMode2(blockSize);
			ofb.setCipher(engine);
			mode = ofb;
		}
		else if (engineModeNameUC.equals(strings[8])) { // PcbcMode
			modeId = MODE_PCBC;
			PcbcMode pcbc = new PcbcMode();
			pcbc.setCipher(engine);
			mode =  pcbc;
		}
		else if (engineModeNameUC.equals(strings[12])) { // CtrMode
			modeId = MODE_CTR;
			CtrMode ctr = new CtrMode();
			ctr.setCipher(engine);
			mode = ctr;
			// CTR turns the block cipher into a stream, so engineUpdate can release output one
			// byte at a time.
			blockSize = 1;
			padding = null;
		}
		else throw new NoSuchAlgorithmException(strings[13] + modeName + strings[7]);

	}

	/**
	 * Converts the optional bit count after prefixLength to bytes: suffix "64" gives 8, no suffix
	 * gives maxBytes, "12" fails because it is not a multiple of 8, and "256" fails because 32
	 * exceeds maxBytes of 16.
	 */
	private static int parseBitCount(String modeName, int prefixLength, int maxBytes)
		throws NoSuchAlgorithmException
	{
		int modeBits = maxBytes; // bytes default
		if(modeName.length()>prefixLength) {
			int bits;
			try {
				bits = Integer.valueOf(modeName.substring(prefixLength)).intValue();
				modeBits = bits >> 3; // convert bits to bytes
			} catch(NumberFormatException npe) {
				throw new NoSuchAlgorithmException(strings[16] + modeName +
					strings[14]);
			}
			if((bits % 8) != 0 || modeBits > maxBytes) {
				throw new NoSuchAlgorithmException(strings[15] + modeName);
			}
		}
		return modeBits;
	}

	/**
	 * Only one padding name is accepted; every other name throws, and the padding field is left as
	 * it was.
	 */
	public void engineSetPadding(String padName) throws NoSuchPaddingException {
		if(!padName.equalsIgnoreCase(strings[19]))
			throw new NoSuchPaddingException(strings[20]);

	}

	protected int engineGetBlockSize() {
		return 16;
	}

	/**
	 * No padding expansion is added, so the estimate is just the buffered bytes plus the new
	 * input.
	 */
	protected int engineGetOutputSize(int inLen) {
		return pendingLength + inLen;
	}

	protected byte[] engineGetIV() {
		// Every non-ECB wrapper is treated as a FeedbackCipher, the type that holds the IV.
		return (modeId == MODE_ECB ? null : ((FeedbackCipher)mode).getIV());
	}

	/**
	 * Returns null for ECB or when the mode has no IV yet; otherwise wraps the IV in
	 * AlgorithmParameters obtained by name from a named provider, turning lookup or init failures
	 * into RuntimeException.
	 */
	protected AlgorithmParameters engineGetParameters() {
		AlgorithmParameters params = null;
		if (modeId == MODE_ECB) return null;
		byte[] iv = engineGetIV();
		if(iv == null) return null;
		AlgorithmParameterSpec spec = new IvParameterSpec(iv);
		try {
			params = AlgorithmParameters.getInstance(strings[22], strings[24]);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(strings[25]);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(strings[25]);
		}

		try {
			params.init(spec);
		} catch (InvalidParameterSpecException exc) {
			throw new RuntimeException(strings[23]);
		}

		return params;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException
	{
		// Decrypting a feedback mode needs the encryption IV, which this overload cannot receive,
		// so only ECB may decrypt here.
		if((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
			if (modeId != MODE_ECB) {
				throw new InvalidKeyException(strings[0]);
			}
			this.decrypting = true;
		} else
			this.decrypting = false;

		if(key == null)
			throw new InvalidKeyException(strings[1]);

		// Discards bytes buffered by an earlier unfinished operation.
		pendingLength = 0;

		if(modeId == MODE_ECB) {
			this.mode.init(key);
		} else {
			// CTR produces the same keystream in both directions, so it always runs the encrypt
			// path.
			if(modeId == MODE_CTR) this.decrypting = false; // CtrMode

			byte[] ivb = new byte[16];

			// A fresh random 16-byte IV is drawn for each init; the caller reads it back through
			// engineGetIV or engineGetParameters.
			if(random == null) random = new SecureRandom();
			random.nextBytes(ivb);
			IvParameterSpec ivspec = new IvParameterSpec(ivb);
			try { this.mode.init(key, ivspec); }
			catch(InvalidAlgorithmParameterException shouldNotReachThis) { }

		}

	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
			// Decryption in a feedback mode must be given the IV in params; ECB ignores params
			// altogether.
			if ((modeId != MODE_ECB) && (params == null))
			{
				throw new InvalidAlgorithmParameterException(strings[0]);
			}
			this.decrypting = true;
		} else
			this.decrypting = false;

		if(key == null)
			throw new InvalidKeyException(strings[1]);

		pendingLength = 0;
		if(modeId == MODE_ECB) {
			this.mode.init(key);
		} else {
			if(modeId == MODE_CTR) this.decrypting = false; // CtrMode
			if(params != null) {
				if(params instanceof IvParameterSpec) {
					this.mode.init(key, (IvParameterSpec)params);
				} else
					throw new InvalidAlgorithmParameterException(strings[18]);

			} else if(random == null) {
				this.mode.init(key);
			} else {
				byte[] ivb = new byte[16];
				random.nextBytes(ivb);
				IvParameterSpec ivspec = new IvParameterSpec(ivb);
				this.mode.init(key, ivspec);
			}

		}
	}

	/**
	 * Extracts an IvParameterSpec from the parameters and delegates, so the rules of the spec
	 * overload apply; null params are passed on as a null spec.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		AlgorithmParameterSpec spec = null;
		if(params != null) {
			try {
				spec = params.getParameterSpec(IvParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(strings[18]);
			}
		}
		engineInit(opmode, key, spec, random);
	}

	/**
	 * Sizes a buffer by engineGetOutputSize, then trims it to the bytes actually produced.
	 */
	protected byte[] engineUpdate(byte[] in, int offset, int len)
	{
		byte[] out = null;
		try
		{
			byte[] tmpOut = new byte[engineGetOutputSize(len)];
			int outLen = engineUpdate(in, offset, len, tmpOut, 0);
			if (outLen == tmpOut.length) out = tmpOut;
			else
			{
				out = new byte[outLen];
				System.arraycopy(tmpOut, 0, out, 0, outLen);
				// When decrypting, the untrimmed buffer held plaintext, so its copied part is
				// zeroed before it is dropped.
				if (this.decrypting) Arrays.fill(tmpOut, 0, outLen, (byte) 0);
			}
		} catch (javax.crypto.ShortBufferException exc) {/*this will not occur*/}
		return out;
	}

	/**
	 * Emits only whole blockSize units of buffered plus new input and stores the remainder in
	 * pending for the next call or engineDoFinal.
	 */
	@SuppressWarnings("null")
protected int engineUpdate(byte[] in, int offset, int len, byte[] out, int outoff)
		throws ShortBufferException
	{
		// Temporary arrays holding plaintext are recorded here and zeroed in the finally block,
		// whether the call returns or throws.
		byte[][] hold = new byte[5][];
		int keep = 0;
		try
		{
			int cipherLen = 0;

			// When input and output share an array and the regions could collide, the input is
			// copied first so writing output cannot overwrite unread input.
			if (in == out)
			{
				int delta = offset - outoff;
				if (
						(delta < 0 && delta > (-len))
							||
						(delta >= 0 && delta < pendingLength + engineGetBlockSize())
					)
				{
					byte[] tmpIn = new byte[len];
					System.arraycopy(in, offset, tmpIn, 0, len);
					offset = 0;
					in = tmpIn;
					if (!this.decrypting) hold[keep++] = tmpIn;
				}
			}

			// Rounds the available bytes down to whole units: blockSize 16, 5 pending and len 30
			// give 35, cut to 32.
			cipherLen =  pendingLength + len - this.holdback;
			// decryption
			if(this.padding != null && this.decrypting)
				cipherLen -= 16;
			cipherLen = (cipherLen > 0 ? cipherLen - (cipherLen % blockSize) : 0);

			// Nothing has been consumed yet when this throws, so pending is unchanged and the
			// caller can retry with a larger buffer.
			if(out == null || out.length - outoff < cipherLen)
				throw new ShortBufferException(strings[3] + cipherLen + strings[2]);

			// process if we have at least a block to process
			if (cipherLen != 0) {

				byte[] tmpIn = new byte[cipherLen];
				// Continuing the example, tmpOffset is 32 - 5 = 27 input bytes joined after the 5
				// pending bytes; if pending alone exceeds cipherLen, only cipherLen bytes come
				// from pending and none from input.
				int tmpOffset = cipherLen - pendingLength;
				int pOffset = pendingLength;

				if(tmpOffset < 0) {
					tmpOffset = 0;
					pOffset = cipherLen;
				}

				if (pendingLength != 0)
					System.arraycopy(pending, 0, tmpIn, 0, pOffset);
				if (tmpOffset > 0)
					System.arraycopy(in, offset, tmpIn, pOffset, tmpOffset);

				// When encrypting, tmpIn is a plaintext copy, so it is queued for wiping.
				if (!this.decrypting) hold[keep++] = tmpIn;

				try {
					if(this.decrypting)
						mode.decrypt(tmpIn, 0, cipherLen, out, outoff);
					else
						mode.encrypt(tmpIn, 0, cipherLen, out, outoff);
				}
				catch(IllegalBlockSizeException shouldNeverSeeThis) { }

				// Advances past the consumed input; in the example len falls to 3 and offset moves
				// by 27.
				len -= tmpOffset;
				offset += tmpOffset;
				tmpOffset = outoff + cipherLen;

				// Shifts any unconsumed pending bytes to the front of the buffer.
				pendingLength -= pOffset;
				if (pendingLength > 0)
					System.arraycopy(pending, pOffset, pending, 0, pendingLength);

			}

			// The leftover input, 3 bytes in the example, is appended to pending, making
			// pendingLength 3.
			if (len > 0) {
				System.arraycopy(in, offset, pending, pendingLength, len);
			}

			pendingLength += len;
			return (cipherLen<0) ? 0 : cipherLen;

		}
		finally
		{
			if (hold != null) for (int i = 0; i<keep; i++) Arrays.fill(hold[i], (byte) 0);
		}
	}

	protected byte[] engineDoFinal(byte[] in, int offset, int len)
		throws IllegalBlockSizeException,
			   BadPaddingException {
		byte[] out = null;
		try {
			byte[] tmpOut = new byte[engineGetOutputSize(len)];
			int outLen = engineDoFinal(in, offset, len, tmpOut, 0);
			if (outLen < tmpOut.length) {
				out = new byte[outLen];
				if(outLen != 0) {
					System.arraycopy(tmpOut, 0, out, 0, outLen);
					if (this.decrypting) Arrays.fill(tmpOut, 0, outLen, (byte) 0);

				}
			} else
				out = tmpOut;
		} catch (javax.crypto.ShortBufferException exc) {/*this will not occur*/}
		return out;
	}

	/**
	 * Processes everything buffered plus the final input in one call, then resets the mode so the
	 * next operation starts from its initial IV state.
	 */
	@SuppressWarnings("null")
protected int engineDoFinal(byte[] in, int offset, int len, byte[] out, int outoff)
		throws IllegalBlockSizeException,
			   ShortBufferException,
			   BadPaddingException
	{
		byte[][] hold = new byte[5][];
		int keep = 0;
		try
		{
			if (in == out)
			{
				int delta = offset - outoff;
				if (
						(delta < 0 && delta > (-len))
							||
						(delta >= 0 && delta < this.pendingLength + engineGetBlockSize())
					)
				{
					byte[] tmpIn = new byte[len];
					System.arraycopy(in, offset, tmpIn, 0, len);
					offset = 0;
					in = tmpIn;
					if (!this.decrypting) hold[keep++] = tmpIn;
				}
			}

			// The output holds exactly pending plus input bytes, since nothing is padded or
			// stripped.
			int outSize = pendingLength + len;

			if(out == null || out.length - outoff < outSize)
				throw new ShortBufferException(strings[17]);

			int outLen = 0;
			// With nothing buffered the input goes straight to the mode and no joined copy is
			// needed.
			if (pendingLength == 0)
				// everything lines up, encrypt directly input->output
				outLen = processBlocks(in, offset, out, outoff, len);
			else {
				// marry the pending data with the input
				byte[] tmpIn = new byte[outSize];
				System.arraycopy(pending, 0, tmpIn, 0, pendingLength);;
				if (len != 0)
					System.arraycopy(in, offset, tmpIn, pendingLength, len);
				if (!this.decrypting) hold[keep++] = tmpIn;
				outLen = processBlocks(tmpIn, 0, out, outoff, outSize);
			}
			// Clearing pendingLength and resetting the feedback state lets the instance be reused
			// without a new engineInit.
			pendingLength = 0;
			if(modeId != MODE_ECB)
				((FeedbackCipher) this.mode).reset();

			// When encrypting, pending held plaintext, so its whole buffer is wiped as well.
			if (!this.decrypting && pending != null) hold[keep++] = pending;
			return outLen;
		}
		finally
		{
			if (hold != null) for (int i = 0; i<keep; i++) Arrays.fill(hold[i], (byte) 0);
		}
	}

	/**
	 * Block modes reject a length that is not a multiple of blockSize, for example 17 bytes in
	 * ECB; CFB, OFB, CTR and mode 6 accept any length.
	 */
	private int processBlocks(byte[] in, int inOfs, byte[] out, int outOfs, int len)
		throws IllegalBlockSizeException
	{
		if ((in == null) || (len == 0)) return 0;

		if (modeId != MODE_CFB && modeId != MODE_OFB && modeId != MODE_CTR && len % blockSize != 0 && modeId != MODE_6)
			throw new IllegalBlockSizeException(strings[27] +
							 blockSize + strings[26]);

		if (this.decrypting)
			this.mode.decryptFinal(in, inOfs, len, out, outOfs);
		else
			this.mode.encryptFinal(in, inOfs, len, out, outOfs);

		return len;
	}

	/**
	 * Reports the key size as its encoded length in bits, for example 32 bytes give 256.
	 */
	protected int engineGetKeySize(Key key) throws InvalidKeyException
	{
		byte[] raw = key.getEncoded();
		return raw.length * 8;
	}

	/**
	 * Encrypts the key's encoded form as one complete operation; a key with no encoding or an
	 * empty encoding is refused.
	 */
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
												InvalidKeyException
	{
		byte[] wrapped = null;

		try
		{
			byte[] encoded = key.getEncoded();
			if (encoded == null || encoded.length == 0)
				throw new InvalidKeyException(strings[21]);
			wrapped = engineDoFinal(encoded, 0, encoded.length);
		} catch (BadPaddingException exc) {/*will not occur*/}

		return wrapped;
	}

	/**
	 * Decrypts the wrapped bytes in one engineDoFinal, reports any padding or length failure as
	 * InvalidKeyException, and rebuilds a key of the requested type.
	 */
	@SuppressWarnings("fallthrough")
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
				   int wrappedKeyType) throws InvalidKeyException,
											  NoSuchAlgorithmException
	{
		Key key = null;
		byte[] encoded;
		try
		{
			encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (javax.crypto.BadPaddingException e)
		{
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e)
		{
			throw new InvalidKeyException();
		}
		switch (wrappedKeyType)
		{
			case Cipher.PUBLIC_KEY:
				key = ConstructKeys.decodePublicKey(encoded, wrappedKeyAlgorithm);
				break;

			case Cipher.PRIVATE_KEY:
				key = ConstructKeys.decodePrivateKey(encoded, wrappedKeyAlgorithm);
				break;

			case Cipher.SECRET_KEY:
				key = ConstructKeys.makeSecretKey(encoded, wrappedKeyAlgorithm);
				break;
		} //key is null if no valid type
		return key;
	}


	/**
	 * Message texts and names used for mode matching, padding checks and exception messages,
	 * indexed by the code above.
	 */
	private final static String[] strings;
	static {
		String decodedStrings[] = new String[28];
		int idx = 0;
		String str = "";
		// Each pass unmasks the current text, stores it at idx, then advances idx and state; the
		// state numbered 26 stores the last entry at index 27 and leaves the loop.
		for(int state = -1;;) {
			// undo the XOR mask on the current entry
			char[] chars = str.toCharArray();
			// Each character is XORed with a mask chosen by its position modulo 5, so the five
			// masks repeat along the text.
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 5) {
				case 0:
					mask = 79;
					break;
				case 1:
					mask = 56;
					break;
				case 2:
					mask = 109;
					break;
				case 3:
					mask = 46;
					break;
				default:
					mask = 68;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			// Interning lets the equals comparisons against these texts share one instance per
			// value.
			String decoded = new String(chars).intern();
			switch(state) {
			default:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 1;
				state = 0;
				continue;

			case 0:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 2;
				state = 1;
				continue;

			case 1:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 3;
				state = 2;
				continue;

			case 2:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 4;
				state = 3;
				continue;

			case 3:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 5;
				state = 4;
				continue;

			case 4:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 6;
				state = 5;
				continue;

			case 5:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 7;
				state = 6;
				continue;

			case 6:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 8;
				state = 7;
				continue;

			case 7:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 9;
				state = 8;
				continue;

			case 8:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 10;
				state = 9;
				continue;

			case 9:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 11;
				state = 10;
				continue;

			case 10:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 12;
				state = 11;
				continue;

			case 11:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 13;
				state = 12;
				continue;

			case 12:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 14;
				state = 13;
				continue;

			case 13:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 15;
				state = 14;
				continue;

			case 14:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 16;
				state = 15;
				continue;

			case 15:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 17;
				state = 16;
				continue;

			case 16:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 18;
				state = 17;
				continue;

			case 17:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 19;
				state = 18;
				continue;

			case 18:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 20;
				state = 19;
				continue;

			case 19:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 21;
				state = 20;
				continue;

			case 20:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 22;
				state = 21;
				continue;

			case 21:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 23;
				state = 22;
				continue;

			case 22:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 24;
				state = 23;
				continue;

			case 23:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 25;
				state = 24;
				continue;

			case 24:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 26;
				state = 25;
				continue;

			case 25:
				decodedStrings[idx] = decoded;
				str = "";
				idx = 27;
				state = 26;
				continue;

			case 26:
				decodedStrings[idx] = decoded;
				break;
			}
			break;
		}
		strings = decodedStrings;
	}
}
