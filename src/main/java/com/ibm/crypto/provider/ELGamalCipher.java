/*
 * Implements a JCE cipher service for ElGamal over Diffie-Hellman keys: a DH public key encrypts
 * and a DH private key decrypts. Encryption first emits an ephemeral value one block long, then
 * encrypts the plaintext in blocks of blockSize bytes, each padded with a 0x00 0x02 header,
 * nonzero random filler and a zero separator. Decryption reads the first block back as that
 * ephemeral value and strips the padding from each block after it. Both engineUpdate and
 * engineDoFinal go through crypt, which keeps leftover bytes in buffer between calls, and doFinal
 * then calls flushBlock for the final block. After doFinal the key state is cleared, so engineInit
 * must run again before the next message.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

public final class ELGamalCipher extends CipherSpi {
	/**
	 * Encryption: the ephemeral block produced once per message and emitted ahead of the first
	 * ciphertext block. Decryption: the first blockSize input bytes, passed to the decryptor. A
	 * null value means the first block has not been handled yet.
	 */
	private byte[] ephemeralA = null;
	/**
	 * Mode passed to engineInit: 1 selects encryption, any other value selects decryption. Several
	 * wipes test specifically for 1 or 2.
	 */
	private int opMode;
	private ElGamalEncryptor encryptor;
	private RsaBlindedDecryptor decryptor;
	/**
	 * Bytes received but not yet formed into a block. It holds plaintext when encrypting, which is
	 * why old copies are zeroed in that mode.
	 */
	private byte[] buffer = new byte[0];
	/**
	 * Length in bytes of the modulus p, set by engineInit and reset to 0 by engineDoFinal.
	 */
	private int blockSize = 0;
	private static Debug debug;
	private static String className;
	private int padding = 0;
	private SecureRandom random = null;
	/**
	 * Tracing runs only when this flag is true and debug is also non-null.
	 */
	private boolean debugEnabled = false;
	/**
	 * Messages, method names and lookup names used by this class, indexed by position in the
	 * table.
	 */
	private static final String[] strings;

	static {
		// The table is filled in order: slot 0 on the first pass, which arrives with state -1 and
		// takes the default branch, then each case n fills the slot chosen by the previous pass
		// and selects slot n + 2 for the next one.
		String[] table = new String[34];
		int index = 0;
		String encoded = "";
		int state = -1;

		decoding:
		while (true) {
			// Every pass decodes the current text before the state decides which slot receives the
			// result.
			String value = decode(toXorChars(encoded));
			switch (state) {
			case 0:
				table[index] = value;
				index = 2;
				encoded = "";
				state = 1;
				break;
			case 1:
				table[index] = value;
				index = 3;
				encoded = "";
				state = 2;
				break;
			case 2:
				table[index] = value;
				index = 4;
				encoded = "";
				state = 3;
				break;
			case 3:
				table[index] = value;
				index = 5;
				encoded = "";
				state = 4;
				break;
			case 4:
				table[index] = value;
				index = 6;
				encoded = "";
				state = 5;
				break;
			case 5:
				table[index] = value;
				index = 7;
				encoded = "";
				state = 6;
				break;
			case 6:
				table[index] = value;
				index = 8;
				encoded = "";
				state = 7;
				break;
			case 7:
				table[index] = value;
				index = 9;
				encoded = "";
				state = 8;
				break;
			case 8:
				table[index] = value;
				index = 10;
				encoded = "";
				state = 9;
				break;
			case 9:
				table[index] = value;
				index = 11;
				encoded = "";
				state = 10;
				break;
			case 10:
				table[index] = value;
				index = 12;
				encoded = "";
				state = 11;
				break;
			case 11:
				table[index] = value;
				index = 13;
				encoded = "";
				state = 12;
				break;
			case 12:
				table[index] = value;
				index = 14;
				encoded = "";
				state = 13;
				break;
			case 13:
				table[index] = value;
				index = 15;
				encoded = "";
				state = 14;
				break;
			case 14:
				table[index] = value;
				index = 16;
				encoded = "";
				state = 15;
				break;
			case 15:
				table[index] = value;
				index = 17;
				encoded = "";
				state = 16;
				break;
			case 16:
				table[index] = value;
				index = 18;
				encoded = "";
				state = 17;
				break;
			case 17:
				table[index] = value;
				index = 19;
				encoded = "";
				state = 18;
				break;
			case 18:
				table[index] = value;
				index = 20;
				encoded = "";
				state = 19;
				break;
			case 19:
				table[index] = value;
				index = 21;
				encoded = "";
				state = 20;
				break;
			case 20:
				table[index] = value;
				index = 22;
				encoded = "";
				state = 21;
				break;
			case 21:
				table[index] = value;
				index = 23;
				encoded = "";
				state = 22;
				break;
			case 22:
				table[index] = value;
				index = 24;
				encoded = "";
				state = 23;
				break;
			case 23:
				table[index] = value;
				index = 25;
				encoded = "";
				state = 24;
				break;
			case 24:
				table[index] = value;
				index = 26;
				encoded = "";
				state = 25;
				break;
			case 25:
				table[index] = value;
				index = 27;
				encoded = "";
				state = 26;
				break;
			case 26:
				table[index] = value;
				index = 28;
				encoded = "";
				state = 27;
				break;
			case 27:
				table[index] = value;
				index = 29;
				encoded = "";
				state = 28;
				break;
			case 28:
				table[index] = value;
				index = 30;
				encoded = "";
				state = 29;
				break;
			case 29:
				table[index] = value;
				index = 31;
				encoded = "";
				state = 30;
				break;
			case 30:
				table[index] = value;
				index = 32;
				encoded = "";
				state = 31;
				break;
			case 31:
				table[index] = value;
				index = 33;
				encoded = "";
				state = 32;
				break;
			case 32:
				table[index] = value;
				encoded = "";
				state = -1;

				// After slot 33, a second loop runs twice: first it obtains the Debug instance,
				// then it sets className and exits both loops with the labelled break.
				while (true) {
					String name = decode(toXorChars(encoded));
					switch (state) {
					case 0:
						className = name;
						break decoding;
					default:
						debug = Debug.getInstance(name);
						encoded = "";
						state = 0;
					}
				}
			default:
				table[index] = value;
				index = 1;
				encoded = "";
				state = 0;
			}
		}

		// Assigned only after every slot is filled, so no method can see a partial table.
		strings = table;
	}

	/**
	 * This initialisation path always throws after the optional trace, so callers must use the Key
	 * and SecureRandom form.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (debug != null && this.debugEnabled) {
			Object[] args = new Object[]{ opmode, key, params, random };
			debug.entry(16384L, className, strings[25], args);
			debug.text(16384L, className, strings[25], strings[26]);
			debug.exit(16384L, className, strings[25]);
		}

		throw new RuntimeException(strings[26]);
	}

	/**
	 * Like the AlgorithmParameters form, this always throws, using a different table message. The
	 * spec is never read.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random) {
		if (debug != null && this.debugEnabled) {
			Object[] args = new Object[]{ opmode, key, spec, random };
			debug.entry(16384L, className, strings[25], args);
			debug.text(16384L, className, strings[25], strings[33]);
			debug.exit(16384L, className, strings[25]);
		}

		throw new RuntimeException(strings[33]);
	}

	/**
	 * The only working initialisation path. It selects encryption or decryption from opmode and
	 * derives blockSize from the key's modulus.
	 */
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		if (debug != null && this.debugEnabled) {
			Object[] args = new Object[]{ opmode, key, random };
			debug.entry(16384L, className, strings[25], args);
		}

		if (key == null) {
			if (debug != null && this.debugEnabled) {
				debug.text(16384L, className, strings[25], strings[31]);
				debug.exit(16384L, className, strings[25]);
			}

			throw new InvalidKeyException(strings[31]);
		} else {
			// Old state is cleared before the key is validated, so a failed call leaves the cipher
			// unusable until a successful engineInit.
			this.ephemeralA = null;
			this.encryptor = null;
			this.decryptor = null;
			// Zeroes leftover bytes only if the previous mode was encryption, when the buffer held
			// plaintext.
			if (this.opMode == 1 && this.buffer != null) {
				Arrays.fill(this.buffer, (byte)0);
			}

			this.buffer = new byte[0];
			this.blockSize = 0;
			this.opMode = opmode;
			this.random = random;
			if (this.opMode == 1) {
				if (!(key instanceof DHPublicKey)) {
					if (debug != null && this.debugEnabled) {
						debug.text(16384L, className, strings[25], strings[27]);
						debug.exit(16384L, className, strings[25]);
					}

					throw new InvalidKeyException(strings[27]);
				}

				DHPublicKey publicKey = (DHPublicKey)key;
				BigInteger p = publicKey.getParams().getP();
				// blockSize is the unsigned byte length of p. For example, a 1024-bit p gives 128
				// bytes, which passes the check below, while a 1000-bit p gives 125 and is
				// rejected because it is not a multiple of 8.
				this.blockSize = CryptoUtil.toUnsignedBytes(p).length;
				// Accepts moduli of 128 to 512 bytes (1024 to 4096 bits) in steps of 8 bytes.
				if (this.blockSize < 128 || this.blockSize > 512 || this.blockSize % 8 != 0) {
					throw new InvalidKeyException(strings[30] + this.blockSize + strings[28]);
				}

				// The encryptor takes y, p, g, the block size and the caller's SecureRandom. The
				// random may be null here; crypt fills it in later.
				this.encryptor = new ElGamalEncryptor(publicKey.getY(), p, publicKey.getParams().getG(), this.blockSize, this.random);
			} else {
				// Every non-encrypt mode, not only 2, demands a private key and goes through the
				// decryption branch.
				if (!(key instanceof DHPrivateKey)) {
					if (debug != null && this.debugEnabled) {
						debug.text(16384L, className, strings[25], strings[29]);
						debug.exit(16384L, className, strings[25]);
					}

					throw new InvalidKeyException(strings[29]);
				}

				DHPrivateKey privateKey = (DHPrivateKey)key;
				BigInteger p = privateKey.getParams().getP();
				this.blockSize = CryptoUtil.toUnsignedBytes(p).length;
				if (this.blockSize < 128 || this.blockSize > 512 || this.blockSize % 8 != 0) {
					throw new InvalidKeyException(strings[30] + this.blockSize + strings[28]);
				}

				// The decryptor receives only x and p. The ephemeral value is supplied later by
				// setA once the first block arrives.
				this.decryptor = new RsaBlindedDecryptor(privateKey.getX(), p);
			}

			if (debug != null && this.debugEnabled) {
				debug.exit(16384L, className, strings[25]);
			}

		}
	}

	/**
	 * There are no parameters to report, so this returns null.
	 */
	@Override
	protected AlgorithmParameters engineGetParameters() {
		if (debug != null && this.debugEnabled) {
			debug.entry(16384L, className, strings[32]);
			debug.exit(16384L, className, strings[32], (Object)null);
		}

		return null;
	}

	/**
	 * There is no IV, so this always throws rather than returning null.
	 */
	@Override
	protected byte[] engineGetIV() {
		if (debug != null && this.debugEnabled) {
			debug.entry(16384L, className, strings[19]);
			debug.text(16384L, className, strings[19], strings[18]);
			debug.exit(16384L, className, strings[19]);
		}

		throw new RuntimeException(strings[18]);
	}

	/**
	 * The same formula is used in both modes: two blocks (ephemeral plus final) plus one block per
	 * full blockSize - 10 of pending input.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		if (debug != null && this.debugEnabled) {
			Object[] args = new Object[]{ inputLen };
			debug.entry(16384L, className, strings[21], args);
		}

		if (this.encryptor == null && this.decryptor == null) {
			if (debug != null && this.debugEnabled) {
				debug.text(16384L, className, strings[21], strings[12]);
				debug.exit(16384L, className, strings[21]);
			}

			throw new IllegalStateException(strings[12]);
		} else {
			int size;
			if (inputLen + this.buffer.length > this.blockSize - 10) {
				// For example, with blockSize 128 and 300 pending bytes: 300 / 118 = 2, so 256 + 2
				// * 128 = 512. Encryption really emits 128 for the ephemeral value plus three
				// blocks for 118, 118 and 64 bytes, which is also 512.
				size = this.blockSize * 2 + (inputLen + this.buffer.length) / (this.blockSize - 10) * this.blockSize;
				if (debug != null && this.debugEnabled) {
					debug.exit(16384L, className, strings[21], size);
				}

				return size;
			} else {
				size = this.blockSize * 2;
				if (debug != null && this.debugEnabled) {
					debug.exit(16384L, className, strings[21], size);
				}

				return size;
			}
		}
	}

	/**
	 * Returns 0 before init and after doFinal.
	 */
	@Override
	protected int engineGetBlockSize() {
		if (debug != null && this.debugEnabled) {
			debug.entry(16384L, className, strings[20]);
			debug.exit(16384L, className, strings[20], this.blockSize);
		}

		return this.blockSize;
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (debug != null && this.debugEnabled) {
			Object[] args = new Object[]{ padding };
			debug.entry(16384L, className, strings[7], args);
			debug.exit(16384L, className, strings[7], padding);
		}

		// Only the one padding name held in the table is accepted, compared ignoring case. padding
		// is then set to 0.
		if (padding.equalsIgnoreCase(strings[5])) {
			this.padding = 0;
		} else {
			NoSuchPaddingException failure = new NoSuchPaddingException(strings[4] + padding + strings[6]);
			if (debug != null && this.debugEnabled) {
				debug.text(16384L, className, strings[7], strings[4] + padding + strings[6]);
				debug.exception(16384L, className, strings[7], failure);
				debug.exit(16384L, className, strings[7]);
			}

			throw failure;
		}
	}

	/**
	 * A null mode is accepted silently, as are a single space, an empty string or the table's mode
	 * name, which is compared case-sensitively.
	 */
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (debug != null && this.debugEnabled) {
			Object[] args = new Object[]{ mode };
			debug.entry(16384L, className, strings[9], args);
		}

		if (mode != null && (mode.equals(" ") || mode.equals("") || mode.equals(strings[8]))) {
			if (debug != null && this.debugEnabled) {
				debug.exit(16384L, className, strings[9]);
			}
		} else if (mode != null) {
			NoSuchAlgorithmException failure = new NoSuchAlgorithmException(strings[10] + mode + strings[6]);
			if (debug != null && this.debugEnabled) {
				debug.text(16384L, className, strings[9], strings[10] + mode + strings[6]);
				debug.exception(16384L, className, strings[9], failure);
				debug.exit(16384L, className, strings[9]);
			}

			throw failure;
		}
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		if (debug != null && this.debugEnabled) {
			Object[] args = new Object[]{ input, inputOffset, inputLen, output, outputOffset };
			debug.entry(16384L, className, strings[11], args);
		}

		// All the work is done by the allocating overload. This method only checks space and
		// copies the result.
		byte[] result = this.engineUpdate(input, inputOffset, inputLen);
		if (result != null && result.length != 0) {
			if (result.length > output.length - outputOffset) {
				if (debug != null && this.debugEnabled) {
					debug.text(16384L, className, strings[11], strings[0] + (output.length - outputOffset) + strings[2] + result.length);
					debug.exit(16384L, className, strings[11]);
				}

				// In decrypt mode the result is recovered plaintext, so it is zeroed before the
				// exception leaves.
				if (this.opMode == 2) {
					Arrays.fill(result, (byte)0);
				}

				// The check comes after crypt has already consumed the input, so the bytes in
				// result are lost when this is thrown.
				throw new ShortBufferException(strings[0] + (output.length - outputOffset) + strings[2] + result.length + strings[1]);
			} else {
				System.arraycopy(result, 0, output, outputOffset, result.length);
				if (debug != null && this.debugEnabled) {
					debug.exit(16384L, className, strings[11], result.length);
				}

				// The temporary plaintext copy is zeroed once it has been copied to output.
				if (this.opMode == 2) {
					Arrays.fill(result, (byte)0);
				}

				return result.length;
			}
		} else {
			// Reached when crypt produced nothing, for example while fewer than one block of
			// ciphertext is buffered.
			return 0;
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		if (debug != null && this.debugEnabled) {
			Object[] args = new Object[]{ input, inputOffset, inputLen };
			debug.entry(16384L, className, strings[11], args);
		}

		if (this.encryptor == null && this.decryptor == null) {
			if (debug != null && this.debugEnabled) {
				debug.text(16384L, className, strings[11], strings[12]);
				debug.exit(16384L, className, strings[11]);
			}

			throw new IllegalStateException(strings[12]);
		} else {
			// Copies just the requested slice, so crypt never holds onto the caller's array.
			byte[] chunk = CryptoUtil.copyRange(input, inputOffset, inputLen);
			byte[] result = this.crypt(chunk);
			if (debug != null && this.debugEnabled) {
				debug.exit(16384L, className, strings[11]);
			}

			// In encrypt mode the slice is plaintext, so a separate copy is zeroed. The reference
			// checks stop the caller's input or the live buffer from being wiped.
			if (this.opMode == 1 && chunk != input && chunk != this.buffer) {
				Arrays.fill(chunk, (byte)0);
			}

			return result;
		}
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
		if (debug != null && this.debugEnabled) {
			Object[] args = new Object[]{ input, inputOffset, inputLen, output, outputOffset };
			debug.entry(16384L, className, strings[3], args);
		}

		// As with the update overload, the output-space check runs after the message is finished
		// and state is cleared, so a too-small buffer loses the result.
		byte[] result = this.engineDoFinal(input, inputOffset, inputLen);
		if (result.length > output.length - outputOffset) {
			if (debug != null && this.debugEnabled) {
				debug.text(16384L, className, strings[3], strings[0] + (output.length - outputOffset) + strings[2] + result.length);
				debug.exit(16384L, className, strings[3]);
			}

			if (this.opMode == 2) {
				Arrays.fill(result, (byte)0);
			}

			throw new ShortBufferException(strings[0] + (output.length - outputOffset) + strings[2] + result.length + strings[1]);
		} else {
			System.arraycopy(result, 0, output, outputOffset, result.length);
			if (debug != null && this.debugEnabled) {
				debug.exit(16384L, className, strings[3], result.length);
			}

			if (this.opMode == 2) {
				Arrays.fill(result, (byte)0);
			}

			return result.length;
		}
	}

	/**
	 * Finishes the message and then resets everything engineInit set up, except opMode and random.
	 */
	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		if (debug != null && this.debugEnabled) {
			Object[] args = new Object[]{ input, inputOffset, inputLen };
			debug.entry(16384L, className, strings[3], args);
		}

		if (this.encryptor == null && this.decryptor == null) {
			if (debug != null && this.debugEnabled) {
				debug.text(16384L, className, strings[3], strings[12]);
				debug.exit(16384L, className, strings[3]);
			}

			throw new IllegalStateException(strings[12]);
		} else {
			if (input != null) {
				// Processes the last input through crypt, then pads or unpads whatever remains in
				// buffer.
				byte[] head = this.engineUpdate(input, inputOffset, inputLen);
				byte[] tail = this.flushBlock();
				if (debug != null && this.debugEnabled) {
					debug.exit(16384L, className, strings[3]);
				}

				byte[] out = CryptoUtil.concatBytes(head, tail);
				// In decrypt mode head and tail are plaintext, so each one that was not returned
				// as out itself is zeroed.
				if (this.opMode == 2) {
					if (out != head) {
						Arrays.fill(head, (byte)0);
					}

					if (out != tail) {
						Arrays.fill(tail, (byte)0);
					}
				} else {
					Arrays.fill(this.buffer, (byte)0);
				}

				// Clearing encryptor and decryptor makes later calls throw IllegalStateException
				// until engineInit runs again.
				this.ephemeralA = null;
				this.encryptor = null;
				this.decryptor = null;
				this.buffer = new byte[0];
				this.blockSize = 0;
				return out;
			} else {
				// With no new input, only the buffered remainder is flushed.
				byte[] out = this.flushBlock();
				if (debug != null && this.debugEnabled) {
					debug.exit(16384L, className, strings[3]);
				}

				if (this.opMode == 1) {
					Arrays.fill(this.buffer, (byte)0);
				}

				this.ephemeralA = null;
				this.encryptor = null;
				this.decryptor = null;
				this.buffer = new byte[0];
				this.blockSize = 0;
				return out;
			}
		}
	}

	/**
	 * Appends input to buffer and emits every block that is complete and not the last one. In
	 * encrypt mode it also emits the ephemeral block once per message. The leftover stays in
	 * buffer for the next call or for flushBlock.
	 */
	private byte[] crypt(byte[] input) {
		if (debug != null && this.debugEnabled) {
			Object[] args = new Object[]{ input };
			debug.entry(16384L, className, strings[16], args);
		}

		byte[] encrypted = new byte[0];
		byte[] decrypted = new byte[0];
		byte[] emptyBlock = new byte[0];
		byte[] randomByte = new byte[]{ 0 };

		try {
			// The random generator is created on first use from the algorithm and provider names
			// in the table. If that fails, the exception is only traced, not rethrown.
			if (this.random == null) {
				this.random = SecureRandom.getInstance(strings[15], strings[13]);
			}
		} catch (Exception failure) {
			if (debug != null && this.debugEnabled) {
				debug.exit(16384L, className, strings[16]);
				debug.exception(16384L, className, strings[16], failure);
			}
		}

		// The old buffer is zeroed in encrypt mode only if concatenation produced a new array.
		byte[] joined = CryptoUtil.concatBytes(this.buffer, input);
		if (this.opMode == 1 && joined != this.buffer) {
			Arrays.fill(this.buffer, (byte)0);
		}

		this.buffer = joined;
		if (this.opMode == 1) {
			// The ephemeral value leads the ciphertext and must fill a whole block.
			if (this.ephemeralA == null) {
				// calculateA is repeated until its output is exactly blockSize bytes, for example
				// when the value encodes shorter than the modulus.
				this.ephemeralA = this.encryptor.calculateA();
				int attempt = 0;

				while (this.ephemeralA.length != this.blockSize) {
					if (debug != null && this.debugEnabled) {
						debug.text(16384L, className, strings[16], strings[17] + attempt++);
					}

					this.ephemeralA = this.encryptor.calculateA();
				}

				encrypted = CryptoUtil.concatBytes(encrypted, this.ephemeralA);
			}

			if (debug != null && this.debugEnabled) {
				debug.text(16384L, className, strings[16], strings[14]);
			}

			// Each full block: 0x00 0x02, seven nonzero random bytes, 0x00, then blockSize - 10 data bytes.
			while (this.buffer.length > this.blockSize - 10) {
				byte[] block = new byte[this.blockSize];
				int pos = 0;
				block[pos++] = 0;
				block[pos++] = 2;

				// Positions 2 through 8 get seven nonzero random bytes. Zero is redrawn because
				// zero marks the end of the padding.
				for (; pos < 9; pos++) {
					do {
						this.random.nextBytes(randomByte);
					} while (randomByte[0] == 0);

					block[pos] = randomByte[0];
				}

				block[pos++] = 0;
				int consumed = 0;

				// Copies blockSize - 10 bytes, for example 118 when blockSize is 128. The loop
				// condition is strict, so a buffer of exactly 118 bytes is left for flushBlock.
				for (; pos < this.blockSize; pos++) {
					block[pos] = this.buffer[consumed];
					consumed++;
				}

				encrypted = CryptoUtil.concatBytes(encrypted, this.encryptor.encrypt(block));
				// The consumed bytes are dropped, and the old plaintext array is zeroed if a new
				// one was made.
				byte[] rest = CryptoUtil.copyRange(this.buffer, consumed, this.buffer.length - consumed);
				if (rest != this.buffer) {
					Arrays.fill(this.buffer, (byte)0);
				}

				this.buffer = rest;
			}

			if (debug != null && this.debugEnabled) {
				debug.exit(16384L, className, strings[16]);
			}

			return encrypted;
		} else {
			// The last block stays buffered for flushBlock.
			while (this.buffer.length > this.blockSize) {
				// The first full block of ciphertext is the ephemeral value, not data, so it only
				// goes to the decryptor.
				if (this.ephemeralA == null) {
					this.ephemeralA = CryptoUtil.copyRange(this.buffer, 0, this.blockSize);
					this.decryptor.setA(this.ephemeralA);
					this.buffer = CryptoUtil.copyRange(this.buffer, this.blockSize, this.buffer.length - this.blockSize);
				} else {
					byte[] block = CryptoUtil.copyRange(this.buffer, 0, this.blockSize);
					byte[] plain = this.decryptor.decrypt(block);
					// A block is rejected unless it decrypts to a full blockSize of bytes starting
					// 0x00 0x02.
					if (plain.length != this.blockSize || plain[0] != 0 || plain[1] != 2) {
						throw new RuntimeException(strings[22]);
					}
					int pos;

					// Scans past the nonzero filler to the zero separator. The data starts one
					// byte after it.
					for (pos = 2; pos < this.blockSize && plain[pos] != 0; pos++) {
					}

					pos++;
					byte[] data = CryptoUtil.copyRange(plain, pos, this.blockSize - pos);
					// Decrypted data accumulates across blocks. Superseded arrays are zeroed, as
					// is the full padded block below.
					byte[] joinedPlain = CryptoUtil.concatBytes(decrypted, data);
					if (joinedPlain != decrypted) {
						Arrays.fill(decrypted, (byte)0);
					}

					if (joinedPlain != data) {
						Arrays.fill(data, (byte)0);
					}

					decrypted = joinedPlain;
					this.buffer = CryptoUtil.copyRange(this.buffer, this.blockSize, this.buffer.length - this.blockSize);
					Arrays.fill(plain, (byte)0);
				}
			}

			if (debug != null && this.debugEnabled) {
				debug.exit(16384L, className, strings[16]);
			}

			return decrypted;
		}
	}

	/**
	 * Produces the final block. When encrypting, it pads whatever is buffered, even zero bytes,
	 * into one block. When decrypting, it strips the padding from the held-back last block, or
	 * from the ephemeral block's remainder.
	 */
	private byte[] flushBlock() throws IllegalBlockSizeException {
		if (debug != null && this.debugEnabled) {
			debug.entry(16384L, className, strings[24]);
		}

		try {
			if (this.random == null) {
				this.random = SecureRandom.getInstance(strings[15], strings[13]);
			}
		} catch (Exception failure) {
			if (debug != null && this.debugEnabled) {
				debug.exit(16384L, className, strings[24]);
				debug.exception(16384L, className, strings[24], failure);
			}
		}

		// Nothing was ever processed for this message, so there is no final block to emit.
		if (this.ephemeralA == null && this.buffer.length == 0) {
			if (debug != null && this.debugEnabled) {
				debug.text(16384L, className, strings[24], strings[23]);
				debug.exit(16384L, className, strings[24]);
			}

			return new byte[0];
		}

		byte[] randomByte = new byte[]{ 0 };
		byte[] block = new byte[this.blockSize];
		if (this.opMode == 1) {
			int pos = 0;
			block[pos++] = 0;
			block[pos++] = 2;

			// The filler stretches so that the data ends at the last byte. For example, blockSize
			// 128 with 64 buffered bytes puts random bytes at 2 through 62, the zero at 63 and the
			// data at 64 through 127.
			for (; pos < this.blockSize - this.buffer.length - 1; pos++) {
				do {
					this.random.nextBytes(randomByte);
				} while (randomByte[0] == 0);

				block[pos] = randomByte[0];
			}

			block[pos++] = 0;
			int consumed = 0;

			for (; pos < this.blockSize; pos++) {
				block[pos] = this.buffer[consumed];
				consumed++;
			}

			// The plaintext remainder is zeroed before encryption, and the padded block right
			// after.
			Arrays.fill(this.buffer, (byte)0);
			this.buffer = new byte[0];
			byte[] encrypted = this.encryptor.encrypt(block);
			Arrays.fill(block, (byte)0);
			if (debug != null && this.debugEnabled) {
				debug.exit(16384L, className, strings[24]);
			}

			return encrypted;
		}

		// Reached when crypt never saw more than blockSize bytes. At least one full block is
		// needed to split off the ephemeral value.
		if (this.ephemeralA == null) {
			if (this.buffer.length < this.blockSize) {
				if (debug != null && this.debugEnabled) {
					debug.text(16384L, className, strings[24], strings[22]);
					debug.exit(16384L, className, strings[24]);
				}

				throw new RuntimeException(strings[22]);
			}

			this.ephemeralA = CryptoUtil.copyRange(this.buffer, 0, this.blockSize);
			this.decryptor.setA(this.ephemeralA);
			this.buffer = CryptoUtil.copyRange(this.buffer, this.blockSize, this.buffer.length - this.blockSize);
		}

		// Everything still buffered is treated as the final ciphertext block.
		byte[] last = CryptoUtil.copyRange(this.buffer, 0, this.buffer.length);
		byte[] plain = this.decryptor.decrypt(last);
		if (plain.length != this.blockSize || plain[0] != 0 || plain[1] != 2) {
			if (debug != null && this.debugEnabled) {
				debug.text(16384L, className, strings[24], strings[22]);
				debug.exit(16384L, className, strings[24]);
			}

			throw new RuntimeException(strings[22]);
		}

		int pos;
		for (pos = 2; pos < this.blockSize && plain[pos] != 0; pos++) {
		}

		pos++;
		this.buffer = new byte[0];
		// No zero separator was found, so pos ran past the block.
		if (this.blockSize < pos) {
			if (debug != null && this.debugEnabled) {
				debug.text(16384L, className, strings[24], strings[22]);
				debug.exit(16384L, className, strings[24]);
			}

			throw new RuntimeException(strings[22]);
		}

		byte[] data = CryptoUtil.copyRange(plain, pos, this.blockSize - pos);
		if (data != plain) {
			Arrays.fill(plain, (byte)0);
		}

		if (debug != null && this.debugEnabled) {
			debug.exit(16384L, className, strings[24]);
		}

		return data;
	}

	/**
	 * Only a one-character text gets an extra XOR with 89 on top of decode's usual one.
	 */
	private static char[] toXorChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 89;
		}

		return chars;
	}

	/**
	 * XORs each character with a key that cycles through five fixed values by position modulo 5,
	 * then interns the result so equal table entries share one String.
	 */
	private static String decode(char[] chars) {
		for (int pos = 0; chars.length > pos; pos++) {
			int key;
			switch (pos % 5) {
			case 0:
				key = 117;
				break;
			case 1:
				key = 48;
				break;
			case 2:
				key = 84;
				break;
			case 3:
				key = 120;
				break;
			default:
				key = 89;
				break;
			}

			chars[pos] = (char)(chars[pos] ^ key);
		}

		return new String(chars).intern();
	}
}
