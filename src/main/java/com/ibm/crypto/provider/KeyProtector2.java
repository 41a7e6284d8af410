/*
 * Protects keys with a password in three ways: encryption into DER EncryptedPrivateKeyInfo blobs
 * with one of two password-based triple-DES ciphers, a digest-based XOR mask that is only ever
 * reversed here, and encrypted SealedObjects. decryptPrivateKey picks the scheme from the
 * algorithm OID in the blob, then turns the recovered PKCS#8 bytes into a PrivateKey through a
 * KeyFactory. Every path derives its key from the password array given to the constructor. The
 * static block decodes all string constants into strings, and the provider lookup reads that
 * table.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.NotSerializableException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

final class KeyProtector2 {
	/**
	 * Iteration count written into every new PBEParameterSpec here. Decryption reads the count
	 * stored with the data instead, so changing this value affects only newly protected keys.
	 */
	private static final int ITERATION_COUNT = 20;
	/**
	 * Serves as both the seed length and the trailing check-value length in the masked format.
	 * unmaskAndVerify relies on its digest producing this many bytes.
	 */
	private static final int DIGEST_LENGTH = 20;

	private static final String PBE_PROPRIETARY_OID;
	private static final String PBE_MD5_TRIPLEDES_OID;
	private static final String PBE_SHA_3KEY_TRIPLEDES_OID;

	/**
	 * Held by reference, not copied, so every method here sees any later change the caller makes
	 * to the array.
	 */
	private char[] password;
	/**
	 * Big-endian bytes of the password, built only inside unmaskAndVerify and zeroed there after
	 * their last use. It is kept in a field so finalize can clear it if that method throws first.
	 */
	private byte[] passwordBytes;
	private static Provider provider;

	private static final String[] strings;

	static {
		PBE_PROPRIETARY_OID = decode("");
		PBE_MD5_TRIPLEDES_OID = decode("");
		PBE_SHA_3KEY_TRIPLEDES_OID = decode("");
		String[] decoded = new String[] {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("")
		};
		strings = decoded;
		// Must follow the assignment of strings, because it reads entry 8 from that table.
		provider = Security.getProvider(strings[8]);
	}

	// XORs each character with a repeating five-value mask
	private static String decode(String encoded) {
		// toCharArray gives a fresh array, so the argument is untouched. The mask depends only on
		// position: index 7 uses 7 % 5 = 2, mask 111. Because XOR is its own inverse, decoding a
		// result a second time returns the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0: mask = 110; break;
				case 1: mask = 64; break;
				case 2: mask = 111; break;
				case 3: mask = 71; break;
				default: mask = 68; break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		// Interning makes equal decoded values share one instance.
		return new String(chars).intern();
	}

	KeyProtector2(char[] password) {
		// Rejecting null here lets the later methods read password.length without a check.
		if (password == null) {
			throw new IllegalArgumentException(strings[0]);
		}
		this.password = password;
	}

	/**
	 * Clears passwordBytes only if unmaskAndVerify left it set. The password array itself is not
	 * touched.
	 */
	@Override
	protected void finalize() {
		if (passwordBytes != null) {
			Arrays.fill(passwordBytes, (byte)0);
			passwordBytes = null;
		}
	}

	/**
	 * Encrypts the key's encoded form with a fresh 8-byte salt and the MD5 triple-DES PBE cipher.
	 * It tags the ciphertext with an AlgorithmId that holds the matching OID and the encoded salt
	 * and count, then returns the DER encoding of the whole structure.
	 */
	byte[] encryptPrivateKeyMd5(PrivateKey key) throws Exception {
		SecureRandom secureRandom = null;
		try {
			// Falls back to the default SecureRandom when the named algorithm is unavailable, so
			// salt generation does not fail for that reason.
			secureRandom = SecureRandom.getInstance(strings[2]);
		} catch (NoSuchAlgorithmException e) {
			secureRandom = new SecureRandom();
		}
		byte[] salt = new byte[8];
		secureRandom.nextBytes(salt);
		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
		PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
		PBEKey pbeKey = new PBEKey(pbeKeySpec, strings[1]);
		Arrays.fill(pbeKeySpec.getPassword(), ' ');
		PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
		cipher.engineInit(Cipher.ENCRYPT_MODE, pbeKey, pbeSpec, null);
		byte[] plainkey = key.getEncoded();
		byte encryptedKey[] = cipher.engineDoFinal(plainkey, 0, plainkey.length);
		PBEParameters pbeParameters = new PBEParameters();
		pbeParameters.engineInit(pbeSpec);
		// The parameters must travel with the ciphertext because the salt is random on each call.
		// decryptPrivateKey rebuilds the spec from them.
		AlgorithmId algid = new AlgorithmId(PBE_MD5_TRIPLEDES_OID, pbeParameters.engineGetEncoded());
		EncryptedPrivateKeyInfo encryptedKeyInfo = new EncryptedPrivateKeyInfo(algid, encryptedKey);
		DerOutputStream derOut = new DerOutputStream();
		encryptedKeyInfo.encode(derOut);
		return derOut.toByteArray();
	}

	/**
	 * Takes the same steps as encryptPrivateKeyMd5 with the SHA three-key triple-DES cipher, key
	 * algorithm strings[7] and its own OID. That OID is all that tells the two outputs apart.
	 */
	byte[] encryptPrivateKeySha(PrivateKey key) throws Exception {
		SecureRandom secureRandom = null;
		try {
			secureRandom = SecureRandom.getInstance(strings[2]);
		} catch (NoSuchAlgorithmException e) {
			secureRandom = new SecureRandom();
		}
		byte[] salt = new byte[8];
		secureRandom.nextBytes(salt);
		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
		PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
		PBEKey pbeKey = new PBEKey(pbeKeySpec, strings[7]);
		Arrays.fill(pbeKeySpec.getPassword(), ' ');
		PBEWithSHAAnd3KeyTripleDESCipher cipher = new PBEWithSHAAnd3KeyTripleDESCipher();
		cipher.engineInit(Cipher.ENCRYPT_MODE, pbeKey, pbeSpec, null);
		byte[] plainkey = key.getEncoded();
		byte encryptedKey[] = cipher.engineDoFinal(plainkey, 0, plainkey.length);
		PBEParameters pbeParameters = new PBEParameters();
		pbeParameters.engineInit(pbeSpec);
		AlgorithmId algid = new AlgorithmId(PBE_SHA_3KEY_TRIPLEDES_OID, pbeParameters.engineGetEncoded());
		EncryptedPrivateKeyInfo encryptedKeyInfo = new EncryptedPrivateKeyInfo(algid, encryptedKey);
		DerOutputStream derOut = new DerOutputStream();
		encryptedKeyInfo.encode(derOut);
		return derOut.toByteArray();
	}

	Key decryptPrivateKey(EncryptedPrivateKeyInfo encInfo)
		throws UnrecoverableKeyException, NoSuchAlgorithmException
	{
		try {
			// Any OID other than the three known ones ends in UnrecoverableKeyException.
			String oid = encInfo.getAlgorithmId().getOID().toString();
			byte[] decryptedKey = null;
			if (oid.equals(PBE_PROPRIETARY_OID)) {
				// This format carries no parameters. unmaskAndVerify produces the plaintext and
				// throws if the check value does not match.
				decryptedKey = unmaskAndVerify(encInfo.getEncryptedData());
			} else if (oid.equals(PBE_MD5_TRIPLEDES_OID)) {
				PBEParameters pbeParameters = new PBEParameters();
				// Salt and count come from the stored parameters, not from ITERATION_COUNT, so
				// data written with another count still decrypts.
				pbeParameters.engineInit(encInfo.getAlgorithmId().getParameters());
				PBEParameterSpec pbeSpec =
					(PBEParameterSpec)pbeParameters.engineGetParameterSpec(Class.forName(strings[5]));
				PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
				PBEKey pbeKey = new PBEKey(pbeKeySpec, strings[1]);
				Arrays.fill(pbeKeySpec.getPassword(), ' ');
				PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
				cipher.engineInit(Cipher.DECRYPT_MODE, pbeKey, pbeSpec, null);
				decryptedKey = cipher.engineDoFinal(encInfo.getEncryptedData(),
								0, encInfo.getEncryptedData().length);
			} else if (oid.equals(PBE_SHA_3KEY_TRIPLEDES_OID)) {
				PBEParameters pbeParameters = new PBEParameters();
				pbeParameters.engineInit(encInfo.getAlgorithmId().getParameters());
				PBEParameterSpec pbeSpec =
					(PBEParameterSpec)pbeParameters.engineGetParameterSpec(Class.forName(strings[5]));
				PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
				PBEKey pbeKey = new PBEKey(pbeKeySpec, strings[7]);
				Arrays.fill(pbeKeySpec.getPassword(), ' ');
				PBEWithSHAAnd3KeyTripleDESCipher cipher = new PBEWithSHAAnd3KeyTripleDESCipher();
				cipher.engineInit(Cipher.DECRYPT_MODE, pbeKey, pbeSpec, null);
				decryptedKey = cipher.engineDoFinal(encInfo.getEncryptedData(),
								0, encInfo.getEncryptedData().length);
			} else
				throw new UnrecoverableKeyException(strings[6]);

			// The decrypted bytes must parse as PKCS#8, and the key algorithm OID inside them
			// selects the KeyFactory.
			PrivateKeyInfo pkInfo = new PrivateKeyInfo(decryptedKey);
			String keyAlgName = pkInfo.getAlgorithmId().getOID().toString();

			KeyFactory kfac = null;
			try {
				// If the first provider is not installed, this becomes a RuntimeException. If that
				// provider lacks the algorithm, the second provider is tried and any failure to
				// find it is ignored.
				kfac = KeyFactory.getInstance(keyAlgName, strings[8]);
			} catch (NoSuchProviderException nspe) {
				throw new RuntimeException(nspe.getMessage());
			} catch (NoSuchAlgorithmException nsae) {
			    try { kfac = KeyFactory.getInstance(keyAlgName, strings[9]); }
			    catch (NoSuchProviderException nspe) {}
			}
			KeySpec kspec = new PKCS8EncodedKeySpec(decryptedKey);
			return kfac.generatePrivate(kspec);
		} catch (IOException ioe) {
			throw new UnrecoverableKeyException(ioe.getMessage());
		} catch (ClassNotFoundException cnfe) {
			throw new UnrecoverableKeyException(cnfe.getMessage());
		} catch (NoSuchPaddingException nspe) {
			throw new UnrecoverableKeyException(nspe.getMessage());
		} catch (IllegalBlockSizeException ibse) {
			throw new UnrecoverableKeyException(ibse.getMessage());
		} catch (InvalidParameterException ipe) {
			throw new UnrecoverableKeyException(ipe.getMessage());
		} catch (InvalidAlgorithmParameterException iape) {
			throw new UnrecoverableKeyException(iape.getMessage());
		} catch (InvalidParameterSpecException ipse) {
			throw new UnrecoverableKeyException(ipse.getMessage());
		} catch (InvalidKeyException ike) {
			throw new UnrecoverableKeyException(ike.getMessage());
		} catch (InvalidKeySpecException ikse) {
			throw new UnrecoverableKeyException(ikse.getMessage());
		} catch (BadPaddingException bpe) {
			throw new UnrecoverableKeyException(bpe.getMessage());
		}
	}

	/**
	 * Input layout is a 20-byte seed, then xorSize masked bytes, then a 20-byte check value, so
	 * the input needs at least 40 bytes. Example: a 105-byte input has xorSize 105 - 20 - 20 = 65.
	 */
	byte[] unmaskAndVerify(byte[] encrKey) throws UnrecoverableKeyException,
								NoSuchAlgorithmException
	{
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance(strings[10], strings[8]);
		} catch (NoSuchProviderException nspe) {
			throw new RuntimeException(nspe.getMessage());
		} catch (NoSuchAlgorithmException nsae) {
			try {
				md = MessageDigest.getInstance(strings[10], strings[9]);
			} catch (NoSuchProviderException nspe) {
				throw new NoSuchAlgorithmException(strings[12]);
			}
		}

		// retrieve the seed (aka iv)
		byte xorSeed[] = new byte[DIGEST_LENGTH];
		System.arraycopy(encrKey, 0, xorSeed, 0, xorSeed.length);

		// retrieve the encrypted key and digest, if any
		int xorSize = encrKey.length - xorSeed.length - DIGEST_LENGTH;
		// Rounds up to whole blocks: 65 / 20 = 3 with remainder 5, so xorcount is 4.
		int xorcount = xorSize / DIGEST_LENGTH;
		if (xorSize % DIGEST_LENGTH != 0)
			xorcount = xorcount + 1;
		byte[] encrKeyAndDigest = new byte[xorSize];
		System.arraycopy(encrKey, DIGEST_LENGTH,
							encrKeyAndDigest, 0, encrKeyAndDigest.length);

		// generate xor keys
		byte[] xorKeys = new byte[encrKeyAndDigest.length];
		passwordBytes = new byte[password.length * 2];
		// Each char becomes two bytes, high byte first, so 'A' (0x0041) gives 0x00 then 0x41.
		for (int i = 0, index = 0; i < password.length; i++) {
			passwordBytes[index++] = (byte) (password[i] >> 8);
			passwordBytes[index++] = (byte) (password[i]);
		}
		// Each block is the digest of the password bytes followed by the previous block, starting
		// from the seed. The last block is cut short, in the example to 65 - 60 = 5 bytes.
		for (int i=0, xorindex=0, curlen=0; i < xorcount; i++, xorindex+=DIGEST_LENGTH) {
			md.update(passwordBytes);
			md.update(xorSeed);
			xorSeed = md.digest();
			md.reset();
			if (i < xorcount-1)
				curlen = xorSeed.length;
			else
				curlen = xorKeys.length - xorindex;
			System.arraycopy(xorSeed, 0, xorKeys, xorindex, curlen);
		}
		// unmask key and digest
		byte[] decrKeyAndDigest = new byte[encrKeyAndDigest.length];
		// XOR with the same keystream reverses the mask byte for byte.
		for (int i=0; i < decrKeyAndDigest.length; i++) {
			decrKeyAndDigest[i] = (byte)(encrKeyAndDigest[i] ^ xorKeys[i]);
		}

		// verify key and digest
		md.update(passwordBytes);
		Arrays.fill(passwordBytes, (byte)0);
		passwordBytes = null;
		md.update(decrKeyAndDigest);
		byte digest[] = md.digest();
		md.reset();

		// Compares digest.length bytes starting at offset 20 + xorSize, which are the trailing
		// bytes of the input. A wrong password or corrupted data fails here.
		for (int i=0; i < digest.length; i++) {
			if (digest[i] != encrKey[DIGEST_LENGTH+xorSize+i]) {
				throw new UnrecoverableKeyException(strings[11]);
			}
		}

		// Returns only the unmasked middle section, without the seed or the check value.
		return decrKeyAndDigest;
	}

	/**
	 * Uses a fresh salt and the MD5 triple-DES cipher as in encryptPrivateKeyMd5.
	 * CipherForKeyProtector wraps that cipher so SealedObject can use it, and SealedObject then
	 * serializes and encrypts the key.
	 */
	SealedObject sealKey(Key key) throws Exception {

		SecureRandom secureRandom = null;
		try {
			secureRandom = SecureRandom.getInstance(strings[2]);
		} catch (NoSuchAlgorithmException e) {
			secureRandom = new SecureRandom();
		}
		byte[] salt = new byte[8];
		secureRandom.nextBytes(salt);
		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
		PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
		PBEKey pbeKey = new PBEKey(pbeKeySpec, strings[1]);
		Arrays.fill(pbeKeySpec.getPassword(), ' ');
		PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
		javax.crypto.Cipher c = new CipherForKeyProtector(cipher, provider, strings[1]);
		c.init(Cipher.ENCRYPT_MODE, pbeKey, pbeSpec);

		try {
			return new SealedObject(key, c);
		} catch (NotSerializableException e) {
			throw new UnrecoverableKeyException(strings[3]);
		}
	}

	Key unsealKey(SealedObject sealedKey)
		throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		try {
			PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
			PBEKey pbeKey = new PBEKey(pbeKeySpec, strings[1]);
			Arrays.fill(pbeKeySpec.getPassword(), ' ');
			SealedObjectForKeyProtector so = null;
			// A plain SealedObject is wrapped so its stored parameters can be read. Without those
			// parameters the salt and count are unknown and decryption cannot start.
			if (!(sealedKey instanceof SealedObjectForKeyProtector)) {
				so = new SealedObjectForKeyProtector(sealedKey);
			} else {
				so = (SealedObjectForKeyProtector)sealedKey;
			}
			AlgorithmParameters algParams = so.getParameters();
			if (algParams == null) {
				throw new UnrecoverableKeyException(strings[4]);
			}
			PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
			javax.crypto.Cipher c = new CipherForKeyProtector(cipher, provider, strings[1]);
			// Decrypts with the parameters read from the sealed object, not with a new salt.
			c.init(Cipher.DECRYPT_MODE, pbeKey, algParams);
			return (Key)so.getObject(c);
		} catch(IOException ioe) {
			throw new UnrecoverableKeyException(ioe.getMessage());
		} catch(ClassNotFoundException cnfe) {
			throw new UnrecoverableKeyException(cnfe.getMessage());
		} catch(InvalidKeyException ike) {
			throw new UnrecoverableKeyException(ike.getMessage());
		} catch(InvalidKeySpecException ikse) {
			throw new UnrecoverableKeyException(ikse.getMessage());
		} catch(NoSuchPaddingException nspe) {
			throw new UnrecoverableKeyException(nspe.getMessage());
		} catch(IllegalBlockSizeException ibse) {
			throw new UnrecoverableKeyException(ibse.getMessage());
		} catch(InvalidAlgorithmParameterException iape) {
			throw new UnrecoverableKeyException(iape.getMessage());
		} catch (BadPaddingException bpe) {
			throw new UnrecoverableKeyException(bpe.getMessage());
		}
	}
}
