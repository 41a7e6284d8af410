/*
 * Wraps an RC2 cipher behind a password-based interface: the engineInit methods build the RC2 key
 * and IV from the encoded key bytes, the salt and an iteration count, then initialise the inner
 * cipher. All update, final, block-size and IV calls are passed straight to that inner cipher. The
 * salt and count are kept in fields so engineGetParameters can hand them back, which lets the
 * decrypting side rebuild the same key. An engineInit call must come before any data call. The
 * AlgorithmParameters overload and the overload with no parameters both end in the
 * AlgorithmParameterSpec overload, and wrap and unwrap are a doFinal over a key encoding.
 */
package com.ibm.crypto.provider;

/**
* Password-based cipher that derives an RC2 key and IV by repeatedly
* digesting the password bytes together with an 8 byte salt.
*/

public final class PBEWithMD5AndRC2 extends javax.crypto.CipherSpi {


	/**
	 * Inner cipher that does all block work; it is re-initialised on each engineInit call with a
	 * freshly derived key and IV.
	 */
	protected RC2 cipher;
	/**
	 * Null until the first engineInit, so engineGetParameters returns null before then; once set
	 * it is always 8 bytes long.
	 */
	protected byte[] salt;
	/**
	 * Number of digest rounds; stays 10 unless a PBEParameterSpec supplies another value, and a
	 * random-salt init keeps whatever value was last set.
	 */
	protected int iterationCount = 10;
	/**
	* Creates an instance of PBEWithMD5AndRC2 object
	*/
	public PBEWithMD5AndRC2()
		throws javax.crypto.NoSuchPaddingException,
			java.security.NoSuchAlgorithmException {
		// Construction fails with SecurityException unless the provider reports this class as
		// verified.
		if( !IBMJCE.isClassVerified(this.getClass()) ) {
			throw new java.lang.SecurityException(strings[17]);
		}
		cipher = new RC2(
				strings[2]
				,strings[6]);
	}

	protected void engineSetMode(String mode)
		throws java.security.NoSuchAlgorithmException {
		// Accepts only null or the same mode name the inner RC2 was constructed with, so the mode
		// cannot be changed.
		if(mode == null ||
				mode.equalsIgnoreCase(
				strings[2])) {
			return;
		}
		throw new java.security.NoSuchAlgorithmException(
							strings[1] + mode);
	}

	protected void engineSetPadding(String padding)
		throws javax.crypto.NoSuchPaddingException {
		// Accepts only null or the same padding name the inner RC2 was constructed with, so the
		// padding cannot be changed.
		if(padding == null ||
				padding.equalsIgnoreCase(
					strings[6])) {
			return;
		}
		throw new javax.crypto.NoSuchPaddingException(
					strings[5] + padding);
	}

	protected int engineGetBlockSize() {
		return cipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int inputLen) {
		return cipher.engineGetOutputSize(
					inputLen);
	}

	protected byte[] engineGetIV() {
		return cipher.engineGetIV();
	}

	protected java.security.AlgorithmParameters engineGetParameters() {
		java.security.AlgorithmParameters ap = null;
		// With no salt there is nothing to report, so callers must init before asking for
		// parameters.
		if(salt == null) {
			return null;
		}
		javax.crypto.spec.PBEParameterSpec pbeps =
					new javax.crypto.spec.PBEParameterSpec(salt, iterationCount);
		try {
			ap = java.security.AlgorithmParameters.
					getInstance(
						strings[9],
						strings[11]);

			ap.init(pbeps);
		} catch (java.security.NoSuchAlgorithmException NSAAException) {
			throw new RuntimeException(strings[7]);
		} catch(java.security.spec.InvalidParameterSpecException IPSException) {
			throw new RuntimeException(pbeps.getClass() + strings[8]);
		} catch(java.security.NoSuchProviderException NSPException) {
			throw new RuntimeException(strings[10]);
		}
		return ap;

	}

	protected void engineInit(int opmode, java.security.Key key,
		java.security.SecureRandom random)
			throws java.security.InvalidKeyException {
		// Without parameters a decrypting side cannot know the salt, so decrypt and unwrap are
		// refused here; encrypt and wrap go on with null params, which picks a random salt.
		if (opmode == javax.crypto.Cipher.DECRYPT_MODE ||
			opmode == javax.crypto.Cipher.UNWRAP_MODE) {
				throw new java.security.InvalidKeyException(strings[4]);
		}
		try {
			engineInit(opmode,
				key,
				(java.security.spec.AlgorithmParameterSpec) null,
				random);
		}catch(java.security.InvalidAlgorithmParameterException IAPException) {
			throw new RuntimeException(IAPException.getMessage());
		}
	}

	protected void engineInit(int opmode, java.security.Key key,
		java.security.spec.AlgorithmParameterSpec params,
		java.security.SecureRandom random)
		throws java.security.InvalidKeyException,
		java.security.InvalidAlgorithmParameterException {
		if ((opmode == javax.crypto.Cipher.DECRYPT_MODE
					|| opmode == javax.crypto.Cipher.UNWRAP_MODE) &&
					(params == null) ) {
			throw new java.security.InvalidAlgorithmParameterException(
				strings[4]);
		}
		try {
			byte[] keyBytes;
			byte[] pbeKeyBytes;

			// The key's algorithm name, upper-cased, must start with a fixed prefix; a null key is
			// rejected the same way before getEncoded is reached.
			if( key == null ||
				!key.getAlgorithm().toUpperCase().startsWith(
					strings[14])) {
				throw new java.security.InvalidKeyException(strings[15]);
			}
			if(params == null) {
				// A fresh 8 byte salt comes from the caller's random source, so random must be
				// non-null on this path.
				salt = new byte[8];
				random.nextBytes(salt);
			} else {
				if(!(params instanceof javax.crypto.spec.PBEParameterSpec)) {
					throw new java.security.InvalidAlgorithmParameterException(
						strings[13]);
				}
				javax.crypto.spec.PBEParameterSpec pbeps =
					(javax.crypto.spec.PBEParameterSpec) params;
				salt = pbeps.getSalt();
				// The spec salt's length is checked only here, so any salt other than 8 bytes is
				// rejected.
				if(salt.length != 8) {
					throw new java.security.InvalidAlgorithmParameterException(
						strings[12]);
				}
				iterationCount = pbeps.getIterationCount();
			}
			keyBytes = key.getEncoded();
			// Holds the key bytes followed by the salt: for a 5 byte encoding this buffer is 13
			// bytes, with the key at 0-4 and the salt at 5-12.
			pbeKeyBytes = new byte[keyBytes.length + salt.length];
			System.arraycopy(keyBytes,
				0,
				pbeKeyBytes,
				0,
				keyBytes.length);
			//For security wipe out keyBytes
			java.util.Arrays.fill(keyBytes, (byte) 0);
			// keyBytes.length is still right after the fill, because filling changes the contents,
			// not the length.
			System.arraycopy(salt,
				0,
				pbeKeyBytes,
				keyBytes.length,
				salt.length);
			java.security.MessageDigest md = java.security.MessageDigest.
					getInstance(
						strings[16] ,
						strings[11]);
			// The first round digests key plus salt, and each later round digests the previous
			// digest, so with the default count of 10 the input is hashed ten times in a chain.
			byte [] messageDigest = pbeKeyBytes;
			int j = 0;
			for(; j < iterationCount; j ++) {
				md.update(messageDigest);
				messageDigest = md.digest();
			}

			// The combined key and salt buffer is wiped once the digest chain no longer needs it.
			java.util.Arrays.fill(pbeKeyBytes, (byte) 0);
			RC2SecretKey rc2Key = new RC2SecretKey(messageDigest);

			// The key is given the whole final digest array and the IV is bytes 8 to 15 of it, so
			// the digest must be at least 16 bytes long and the two overlap in those 8 bytes.
			javax.crypto.spec.IvParameterSpec ivps =
					new javax.crypto.spec.IvParameterSpec(
						messageDigest,
						8,
						8);
			// The same password, salt and count on both sides give the same key and IV.
			cipher.engineInit(opmode,rc2Key, ivps, random);

		} catch(java.security.NoSuchAlgorithmException NSAlgException) {
			throw new RuntimeException(NSAlgException.getMessage());
		} catch(java.security.NoSuchProviderException NSPException) {
			throw new RuntimeException(NSPException.getMessage());
		}
	}


	protected void engineInit(int opmode, java.security.Key key,
		java.security.AlgorithmParameters params,
		java.security.SecureRandom random)
		throws java.security.InvalidKeyException,
		java.security.InvalidAlgorithmParameterException {
		// A null AlgorithmParameters is passed on as a null spec, which takes the random-salt path
		// for encryption and throws for decryption.
		javax.crypto.spec.PBEParameterSpec pbes = null;
		if(params != null) {
			try {
				pbes =
					params.getParameterSpec(
						javax.crypto.spec.PBEParameterSpec.class);
			} catch(java.security.spec.InvalidParameterSpecException IPSException) {
				throw new java.security.
					InvalidAlgorithmParameterException(strings[3]);
			}
		}
		engineInit(opmode, key, pbes, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		return cipher.engineUpdate(
			input,
			inputOffset,
			inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
		byte[] output, int outputOffset)
		throws javax.crypto.ShortBufferException {
		return cipher.engineUpdate(
			input,
			inputOffset,
			inputLen,
			output,
			outputOffset);
	}


	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
		throws javax.crypto.IllegalBlockSizeException,
		javax.crypto.BadPaddingException {
		return cipher.engineDoFinal(
			input,
			inputOffset,
			inputLen);
	}



	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
				byte[] output, int outputOffset)
		throws javax.crypto.ShortBufferException,
		javax.crypto.IllegalBlockSizeException,
		javax.crypto.BadPaddingException {

		return cipher.engineDoFinal(
			input,
			inputOffset,
			inputLen,
			output,
			outputOffset);
	}


	/**
	 * Reports 128 whatever key is passed; the key is not inspected.
	 */
	protected int engineGetKeySize(java.security.Key key)
		throws java.security.InvalidKeyException {
		return 128;
	}


	/**
	 * Encrypts the key's encoding with one doFinal call on the cipher's current init state.
	 */
	protected byte[] engineWrap(java.security.Key key)
		throws javax.crypto.IllegalBlockSizeException,
		java.security.InvalidKeyException {

		byte[] encoding = null;
		try {
			encoding = key.getEncoded();
			// A key with no encoding, or an empty one, cannot be wrapped and is rejected.
			if(encoding == null || encoding.length == 0) {
				throw new java.security.InvalidKeyException(
					strings[0]);
			}
			return engineDoFinal(
				encoding,
				0,
				encoding.length);

		}catch(javax.crypto.BadPaddingException BPException) {
		}
		return null;
	}


	protected java.security.Key engineUnwrap(byte[] wrappedKey,
				String wrappedKeyAlgorithm,
				int wrappedKeyType)
		throws java.security.InvalidKeyException,
		java.security.NoSuchAlgorithmException {
		byte[] finalEncoding = null;
		java.security.Key retKey = null;

		try {
			// Decrypting the wrapped bytes gives back the key encoding; padding and block-size
			// failures are both reported as an InvalidKeyException with no message.
			finalEncoding = engineDoFinal(
				wrappedKey,
				0,
				wrappedKey.length);
		} catch(javax.crypto.BadPaddingException BPException) {
			java.security.InvalidKeyException IKException =
				new java.security.InvalidKeyException();
			throw IKException;
		}
		catch(javax.crypto.IllegalBlockSizeException IBSEXception) {
			java.security.InvalidKeyException IKException =
				new java.security.InvalidKeyException();
			throw IKException;
		}
		// The key type picks the decoder; an unknown type returns null rather than throwing.
		switch (wrappedKeyType) {
		case javax.crypto.Cipher.PUBLIC_KEY:
			retKey =ConstructKeys.decodePublicKey(finalEncoding,wrappedKeyAlgorithm);
			break;
		case javax.crypto.Cipher.PRIVATE_KEY:
			retKey = ConstructKeys.decodePrivateKey(finalEncoding,wrappedKeyAlgorithm);
			break;
		case javax.crypto.Cipher.SECRET_KEY:
			retKey = ConstructKeys.makeSecretKey(finalEncoding,wrappedKeyAlgorithm);
			break;
		default:
			retKey = null;
		}
		return retKey;
	}
	/**
	 * Table of messages and names used throughout the class, filled once when the class loads.
	 */
	private static final String[] strings;
	static {
		// Has 18 slots, which the loop below fills in order from index 0.
		String[] strs = new String[18];
		String str = "";
		int state = -1;
		int pos = 0;
		while(true) {
			int old = state;
			// Each pass decodes the current working string before storing it.
			char[] chs = str.toCharArray();
			int length = chs.length;
			for(int i=0; i<length; i++) {
				char ch = chs[i];
				// Each character is XORed with a repeating five-value mask chosen by its position
				// modulo 5.
				int mask = new int[] {43, 117, 34, 94, 97}[i % 5];
				chs[i] = (char) (ch ^ mask);
			}
			str = new String(chs);
			str = str.intern();
			// The state before this pass picks the slot: state -1 writes slot 0, state k writes
			// slot k+1, and each case moves the state on by one and resets the working string.
			switch(old) {
				case -1:
					strs[pos] = str;
					pos = 1;
					str = "";
					state = 0;
					break;
				case 0:
					strs[pos] = str;
					pos = 2;
					str = "";
					state = 1;
					break;
				case 1:
					strs[pos] = str;
					pos = 3;
					str = "";
					state = 2;
					break;
				case 2:
					strs[pos] = str;
					pos = 4;
					str = "";
					state = 3;
					break;
				case 3:
					strs[pos] = str;
					pos = 5;
					str = "";
					state = 4;
					break;
				case 4:
					strs[pos] = str;
					pos = 6;
					str = "";
					state = 5;
					break;
				case 5:
					strs[pos] = str;
					pos = 7;
					str = "";
					state = 6;
					break;
				case 6:
					strs[pos] = str;
					pos = 8;
					str = "";
					state = 7;
					break;
				case 7:
					strs[pos] = str;
					pos = 9;
					str = "";
					state = 8;
					break;
				case 8:
					strs[pos] = str;
					pos = 10;
					str = "";
					state = 9;
					break;
				case 9:
					strs[pos] = str;
					pos = 11;
					str = "";
					state = 10;
					break;
				case 10:
					strs[pos] = str;
					pos = 12;
					str = "";
					state = 11;
					break;
				case 11:
					strs[pos] = str;
					pos = 13;
					str = "";
					state = 12;
					break;
				case 12:
					strs[pos] = str;
					pos = 14;
					str = "";
					state = 13;
					break;
				case 13:
					strs[pos] = str;
					pos = 15;
					str = "";
					state = 14;
					break;
				case 14:
					strs[pos] = str;
					pos = 16;
					str = "";
					state = 15;
					break;
				case 15:
					strs[pos] = str;
					pos = 17;
					str = "";
					state = 16;
					break;
				case 16:
					strs[pos] = str;
					break;
			}
			// The loop ends once state 16 has written slot 17, after 18 passes.
			if(old == 16)
				break;
		}
		strings = strs;
	}
}
