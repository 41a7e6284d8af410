/*
 * Implements a key store that holds only private-key entries, in a map keyed by lower-cased alias,
 * with each key kept PBE-encrypted in an EncryptedPrivateKeyInfo and optionally paired with a
 * certificate chain. engineLoad parses a PFX, checks its MAC and pulls out the shrouded keys. For
 * each key it recovers a local key id and creation date, then picks the certificate whose public
 * key verifies a test signature made with the decrypted key and builds a chain by issuer name.
 * engineStore writes the same entries back as shrouded keys plus certificates tied by local key
 * id. Messages, algorithm names and the provider name come from a string table filled once at
 * class initialization.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PKCS12KeyStoreV2 extends KeyStoreSpi {

    /**
     * The epoch date (Jan 01 1970, 00:00:00).
     */
    private static Date epochDate;

    /**
     * Written into every PBE parameter set made by createPbeParameters, so each stored key records
     * 1024 as its iteration count alongside its own salt.
     */
    private static final int ITERATION_COUNT = 1024;
    /**
     * Created lazily on the first generateSalt call and then reused for every later salt from this
     * instance.
     */
    private java.security.SecureRandom random;
    /**
     * Counter used to generate aliases for keys that have no friendly name.
     */
    private static volatile int aliasCounter = 0;
    // Keystore entries, keyed by lower-cased alias.
    private Map<String, Object> entries = new HashMap<String, Object>();
    /**
     * Certificate conversion in engineGetCertificateChain runs only while this is non-null.
     */
    private CertificateFactory certFactory = null;
    // Certificate class loaded at class initialization; chains whose certificates
    // are not instances of it get converted.
    private static Class providerClass = null;
    /**
     * Filled by the static initializer with 32 entries; indexes into it select error-message
     * prefixes, algorithm names, a charset, a provider name and the local-key-id prefix used
     * across the class.
     */
    private static final String[] strings;

    static {
        // The loop below fills the table one slot per pass: n starts at -1, so the first pass
        // takes the default case and stores slot 0. Case k then stores slot k+1, so case 30 stores
        // slot 31 and ends the loop.
        final String[] s = new String[32];
        int i = 0;
        String s2 = "";
        int n = -1;
        while (true) {
            // Each pass runs the current literal through toXorChars and then xorDecode, and
            // interns the result before storing it.
            final String intern = xorDecode(toXorChars(s2)).intern();
            switch (n) {
            case 0: {
                s[i] = intern;
                n = 1;
                // After case 0 stores slot 1, i becomes 2 and n becomes 1, so the next pass lands
                // in case 1; every case below advances the pair the same way.
                i = 2;
                s2 = "";
                continue;
            }
            case 1: {
                s[i] = intern;
                n = 2;
                i = 3;
                s2 = "";
                continue;
            }
            case 2: {
                s[i] = intern;
                n = 3;
                i = 4;
                s2 = "";
                continue;
            }
            case 3: {
                s[i] = intern;
                n = 4;
                i = 5;
                s2 = "";
                continue;
            }
            case 4: {
                s[i] = intern;
                n = 5;
                i = 6;
                s2 = "";
                continue;
            }
            case 5: {
                s[i] = intern;
                n = 6;
                i = 7;
                s2 = "";
                continue;
            }
            case 6: {
                s[i] = intern;
                n = 7;
                i = 8;
                s2 = "";
                continue;
            }
            case 7: {
                s[i] = intern;
                n = 8;
                i = 9;
                s2 = "";
                continue;
            }
            case 8: {
                s[i] = intern;
                n = 9;
                i = 10;
                s2 = "";
                continue;
            }
            case 9: {
                s[i] = intern;
                n = 10;
                i = 11;
                s2 = "";
                continue;
            }
            case 10: {
                s[i] = intern;
                n = 11;
                i = 12;
                s2 = "";
                continue;
            }
            case 11: {
                s[i] = intern;
                n = 12;
                i = 13;
                s2 = "";
                continue;
            }
            case 12: {
                s[i] = intern;
                n = 13;
                i = 14;
                s2 = "";
                continue;
            }
            case 13: {
                s[i] = intern;
                n = 14;
                i = 15;
                s2 = "";
                continue;
            }
            case 14: {
                s[i] = intern;
                n = 15;
                i = 16;
                s2 = "";
                continue;
            }
            case 15: {
                s[i] = intern;
                n = 16;
                i = 17;
                s2 = "";
                continue;
            }
            case 16: {
                s[i] = intern;
                n = 17;
                i = 18;
                s2 = "";
                continue;
            }
            case 17: {
                s[i] = intern;
                n = 18;
                i = 19;
                s2 = "";
                continue;
            }
            case 18: {
                s[i] = intern;
                n = 19;
                i = 20;
                s2 = "";
                continue;
            }
            case 19: {
                s[i] = intern;
                n = 20;
                i = 21;
                s2 = "";
                continue;
            }
            case 20: {
                s[i] = intern;
                n = 21;
                i = 22;
                s2 = "";
                continue;
            }
            case 21: {
                s[i] = intern;
                n = 22;
                i = 23;
                s2 = "";
                continue;
            }
            case 22: {
                s[i] = intern;
                n = 23;
                i = 24;
                s2 = "";
                continue;
            }
            case 23: {
                s[i] = intern;
                n = 24;
                i = 25;
                s2 = "";
                continue;
            }
            case 24: {
                s[i] = intern;
                n = 25;
                i = 26;
                s2 = "";
                continue;
            }
            case 25: {
                s[i] = intern;
                n = 26;
                i = 27;
                s2 = "";
                continue;
            }
            case 26: {
                s[i] = intern;
                n = 27;
                i = 28;
                s2 = "";
                continue;
            }
            case 27: {
                s[i] = intern;
                n = 28;
                i = 29;
                s2 = "";
                continue;
            }
            case 28: {
                s[i] = intern;
                n = 29;
                i = 30;
                s2 = "";
                continue;
            }
            case 29: {
                s[i] = intern;
                n = 30;
                i = 31;
                s2 = "";
                continue;
            }
            case 30: {
                s[i] = intern;
                // The table is published only after slot 31 is written, so no method sees a partly
                // filled array.
                strings = s;
                PKCS12KeyStoreV2.epochDate = new Date(0L);
                PKCS12KeyStoreV2.aliasCounter = 0;
                providerClass = null;
                // The decoded name is looked up as a class; any failure is swallowed and leaves
                // providerClass null, which turns off the certificate conversion in
                // engineGetCertificateChain.
                final String s3 = xorDecode(toXorChars("")).intern();
                try {
                    PKCS12KeyStoreV2.providerClass = Class.forName(s3);
                }
                catch (Exception ex5) {
                }
                break;
            }
            default: {
                s[i] = intern;
                n = 0;
                i = 1;
                s2 = "";
                continue;
            }
            }
            // Reached only after case 30's break, since every other case continues the loop.
            break;
        }
    }

	/**
	 * Returns null when the alias is missing or not a key entry. Otherwise it decrypts the stored
	 * key with the cipher and parameters recorded in its AlgorithmId and rebuilds a PrivateKey
	 * through the KeyFactory named by the decrypted PKCS#8 structure.
	 */
	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		Key key = null;

		// Aliases are matched case-insensitively because every entry is stored under its
		// lower-cased alias.
		Object entry = entries.get(alias.toLowerCase());

		if (entry != null) {
			if (entry instanceof KeyEntry) {
				EncryptedPrivateKeyInfo encrInfo = ((KeyEntry)entry).encryptedKey;
				if (encrInfo != null) {
					byte[] encrBytes = encrInfo.getEncryptedData();
					AlgorithmId algId = encrInfo.getAlgorithmId();
					AlgorithmParameters algParams = algId.getAlgParameters();

					try {
						// The derived key carries only the password; salt and iteration count
						// reach the cipher through algParams at init.
						SecretKey skey = derivePbeKey(password);
						Cipher cipher = Cipher.getInstance(algId.getName());
						cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skey, algParams);
						byte[] decr = cipher.doFinal(encrBytes);
						PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decr);

						// A PKCS#8 PrivateKeyInfo holds a version INTEGER followed by the
						// AlgorithmIdentifier sequence. Skipping the integer and reading that
						// sequence puts the key algorithm OID in value[0].
						DerInputStream in = new DerValue(decr).toDerInputStream();
						in.getInteger();
						DerValue[] value = in.getSequence(2);
						AlgorithmId privAlid = new AlgorithmId(value[0].getOID());
						KeyFactory kf = KeyFactory.getInstance(privAlid.getName());
						key = kf.generatePrivate(spec);

					} catch (Exception ex) {
						ex.printStackTrace();
						// Any decryption, parsing or key-factory failure, including one caused by
						// a wrong password, surfaces as UnrecoverableKeyException with the
						// original as cause.
						UnrecoverableKeyException ue = new UnrecoverableKeyException(strings[28] + ex.getMessage());
						ue.initCause(ex);
						throw ue;
					}
				} else
					key = null;
			} else {
				key = null;
			}
		} else {
			key = null;
		}
		return key;
	}



	/**
	 * Returns a copy of the stored chain, so callers cannot change the stored array. Null comes
	 * back for a missing alias, a non-key entry or an entry without a chain.
	 */
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate[] certArr = null;
		Object entry = entries.get(alias.toLowerCase());

		if (entry != null) {
			if (entry instanceof KeyEntry) {
				if (((KeyEntry)entry).chain!=null)
					certArr = ((KeyEntry)entry).chain.clone();
				else
					certArr = null;
			}
		}

		// If the certificates are not instances of the loaded certificate
		// class, re-create them through the certificate factory.
		if (certArr != null && certFactory != null) {
			// Only the first certificate is tested against providerClass, and that single test
			// decides whether the whole array is converted.
			if (certArr[0] != null && providerClass != null && !providerClass.isInstance(certArr[0])) {
				for(int i=0; i<certArr.length; i++) {
					if (certArr[i]==null) {
						continue;
					} else {
						Certificate oldCert = certArr[i];
						try {
							byte[] encodedCert = certArr[i].getEncoded();
							ByteArrayInputStream bais = new ByteArrayInputStream(encodedCert);
							// Conversion re-parses each certificate's encoding through
							// certFactory. A failure keeps the original for that slot only and
							// continues with the rest.
							certArr[i] = certFactory.generateCertificate(bais);
						} catch (Exception ce) {
							// Unable to reconstruct cert for whatever reason. 
							// Replace the one we have been converting with the 
							// original.
							certArr[i] = oldCert;
						}
					}
				}
			}

		}
		return certArr;
	}




	// engineGetCertificate
	public Certificate engineGetCertificate(String alias) {
		// Returns the first element of the stored chain directly, with no copy or conversion
		// unlike engineGetCertificateChain.
		Certificate cert = null;

		Object entry = entries.get(alias.toLowerCase());

		if (entry != null) {
			if (entry instanceof KeyEntry) {
				if (((KeyEntry)entry).chain == null) {
					cert = null;
				} else {
					cert = ((KeyEntry)entry).chain[0];
				}
			} else {
				cert = null;
			}
		} else {
			cert=null;
		}
		return cert;
	}





	// engineGetCreationDate
	public Date engineGetCreationDate(String alias) {
		// Never returns null: a missing alias, a non-key entry or an entry without a date all
		// yield the epoch, new Date(0L).
		Date creationDate = null;

		Object entry = entries.get(alias.toLowerCase());

		if (entry != null) {
			if (entry instanceof KeyEntry) {
				creationDate = ((KeyEntry)entry).creationDate;
			} else {
				creationDate = null;
			}
		} else {
			creationDate = null;
		}

		return (creationDate != null) ?
				creationDate :
					new Date(0L);
	}



	//engineSetKeyEntry

	public void engineSetKeyEntry(String alias, Key key, char[] password,
			Certificate[] certChain) throws KeyStoreException {
		// Building and inserting the entry under the entries lock keeps it from interleaving with
		// engineLoad, engineStore and engineDeleteEntry, which take the same lock.
		synchronized (entries) {
			try {
				// The order is: reject non-private keys, accept only the two key formats named by
				// strings[8] and strings[5], encrypt, check any multi-certificate chain, then
				// insert. Nothing is stored if a step throws.
				KeyEntry entry = new KeyEntry(this);
				if (!(key instanceof PrivateKey)) {

					throw new KeyStoreException(strings[9]);
				}
				if (key.getFormat().equals(strings[8])
						|| key.getFormat().equals(strings[5])) {
					entry.encryptedKey = encryptPrivateKey(key.getEncoded(),
							password);

				} else {

					throw new KeyStoreException(strings[7]);
				}
				if (certChain != null) {
					// A chain of one certificate is stored without any check.
					if (certChain.length > 1) {
						if (!isValidChain(certChain)) {
							throw new KeyStoreException(strings[6]);
						}
					}
					// The chain is copied, so later changes to the caller's array do not reach the
					// store.
					entry.chain = certChain.clone();
				}

				// The local key id is a prefix plus the current time in milliseconds; engineLoad
				// strips five characters after matching that prefix and parses the rest back into
				// the creation date. No creationDate is set here, so a new entry reports the epoch
				// until it is stored and reloaded.
				entry.localKeyId = (strings[3] + new Date()
				.getTime()).getBytes(strings[4]);

				entries.put(alias.toLowerCase(), entry);
			} catch (Exception e) {
				// Every failure, including the KeyStoreExceptions thrown above, is wrapped in a
				// new KeyStoreException carrying the original as cause.
				KeyStoreException kse = new KeyStoreException(strings[10] + e);
				kse.initCause(e);
				throw kse;

			}
		}

	}


	// Encrypts a private key using the specified password.
	private EncryptedPrivateKeyInfo encryptPrivateKey(byte[] data, char[] password)
	throws IOException, NoSuchAlgorithmException, UnrecoverableKeyException {
		// Each call draws a fresh salt, so encrypting the same key twice gives different
		// ciphertexts. The encoded parameters go into the AlgorithmId, and engineGetKey reads them
		// back to pick the cipher and its parameters.
		AlgorithmId algId;
		try {
			AlgorithmParameters algParams = createPbeParameters(strings[21]);

			SecretKey skey = derivePbeKey(password);
			Cipher cipher = Cipher.getInstance(strings[23]);
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, skey, algParams);
			byte[] encryptedKey = cipher.doFinal(data);

			// The recorded algorithm is the fixed PBE-with-SHA-and-3-key-triple-DES-CBC OID,
			// together with the salt and iteration count of this encryption.
			algId = new AlgorithmId(PKCSOID.PBEWITHSHAAND3KEYTRIPLEDESCBC_OID, algParams.getEncoded());
			return new EncryptedPrivateKeyInfo(algId, encryptedKey);
		} catch(Exception ex) {
			UnrecoverableKeyException ue = new UnrecoverableKeyException(strings[24] + ex.getMessage());
			ue.initCause(ex);
			throw ue;
		}
	}

	/*
	 * Creates password-based encryption algorithm parameters.
	 *
	 * @param algorithm the algorithm to create the parameters for
	 * @exception IOException if the parameters cannot be created
	 * @return password-based encryption algorithm parameters
	 */
	private AlgorithmParameters createPbeParameters(String algorithm)
	throws IOException {
		// Pairs a new 20-byte salt with ITERATION_COUNT and wraps them in AlgorithmParameters for
		// the named algorithm; a lookup or init failure becomes an IOException.
		AlgorithmParameters algParams = null;
		PBEParameterSpec paramSpec = new PBEParameterSpec(generateSalt(),
				ITERATION_COUNT);
		try {
			algParams = AlgorithmParameters.getInstance(algorithm);
			algParams.init(paramSpec);
		} catch (Exception ex) {
			IOException ioe = new IOException(strings[20] + ex.getMessage());
			ioe.initCause(ex);
			throw ioe;
		}
		return algParams;
	}

	/*
	 * Generates salt to use in PBE algorithm.
	 *
	 * @return salt to use in PBE algorithm
	 */
	private byte[] generateSalt() {
		// The initial array is replaced by the 20 bytes that generateSeed returns.
		byte[] salt = new byte[20];
		if (random == null) {
			random = new java.security.SecureRandom();
		}
		salt = random.generateSeed(20);
		return salt;
	}

	/*
	 * Generates PBE key out of specified password.
	 *
	 * @param password the password used to generate the PBE key
	 * @exception IOException if the PBE key cannot be generated
	 * @return generated PBE key
	 */
	private SecretKey derivePbeKey(char[] password) throws IOException {
		// The key comes from the password alone; the same password always yields an equivalent
		// key, and the salt only takes effect at cipher init.
		SecretKey skey = null;
		try {
			PBEKeySpec keySpec = new PBEKeySpec(password);
			SecretKeyFactory factory = SecretKeyFactory.getInstance(strings[21]);
			skey = factory.generateSecret(keySpec);
		} catch (Exception ex) {
			IOException ioe = new IOException(strings[22] + ex.getMessage());
			ioe.initCause(ex);
			throw ioe;
		}
		return skey;
	}

	/**
	 * Two rules must both hold: each certificate's issuer equals the next one's subject, and no
	 * certificate appears twice (by HashSet equality). For [leaf, intermediate, root], leaf.issuer
	 * must equal intermediate.subject and intermediate.issuer must equal root.subject; the last
	 * certificate's issuer is not checked. A non-X.509 certificate throws ClassCastException,
	 * which engineSetKeyEntry wraps.
	 */
	private boolean isValidChain(Certificate[] chain) {
		boolean isValid = true;

		for (int i = 0; i < chain.length - 1; i++) {
			if (!((X509Certificate) chain[i]).getIssuerX500Principal()
					.equals(((X509Certificate) chain[i + 1]).getSubjectX500Principal())) {
				isValid = false;
				break;
			}
		}

		Set<Certificate> chainSet = new HashSet<Certificate>(Arrays.asList(chain));

		if (chainSet.size() != chain.length) {
			isValid = false;
		}

		return isValid;
	}


	// Re-creates the private key from its PKCS#8 encoding through the
	// key factory of the configured provider.
	private PrivateKey rebuildPrivateKey(PrivateKey decKey)
	throws Exception
	{
		// Re-decodes the key from its PKCS#8 encoding with the KeyFactory of the provider named by
		// strings[17]; it throws if that provider or algorithm is unavailable.
		PKCS8EncodedKeySpec privateKeySpec =
			new PKCS8EncodedKeySpec(decKey.getEncoded());
		KeyFactory kf = KeyFactory.getInstance(
				decKey.getAlgorithm(), strings[17]);
		return kf.generatePrivate(privateKeySpec);

	}

	// Finds the certificates stored under the local key id, picks the one
	// matching the private key and builds its chain by issuer DN.
	// Returns null when no matching certificate is found.
	private Certificate[] findCertificateChain(
			EncryptedPrivateKeyInfo encPrKeyInfo,
			byte[] localKeyId,
			char[] password,
			PFX pfx) throws Exception
	{

		// Returns null when the PFX has no certificates for the local key id or none of them
		// matches the key.
		Certificate[] certs = null;
		Certificate selectedCert = null;

		certs = pfx.getCertificatesByLocalKeyId(password, localKeyId);

		if (certs != null) {
			// The key is decrypted with the store password here only to test certificates; it is
			// not kept.
			PrivateKey privateKey = rebuildPrivateKey(new PrivateKeyInfo(encPrKeyInfo.decrypt(password)));
			String keyAlg = privateKey.getAlgorithm();

			// Validate the private key/certificate:
			// sign with the private key and verify with the certificate's public key.

			for (int i = 0; i < certs.length; i++) {
				Signature sig = null;
				// Key algorithms map to signature algorithms: strings[18] and strings[16] use
				// strings[11], strings[14] uses strings[13], and strings[15] uses strings[12], all
				// from provider strings[17].
				if (keyAlg.equalsIgnoreCase(strings[18]) ||
						keyAlg.equalsIgnoreCase(strings[16])) {
					sig = Signature.getInstance(
							strings[11],
							strings[17]);
				} else if (keyAlg.equalsIgnoreCase(strings[14])) {
					sig = Signature.getInstance(
							strings[13],
							strings[17]);
				} else if (keyAlg.equalsIgnoreCase(strings[15])) {
					sig = Signature.getInstance(
							strings[12],
							strings[17]);
				} else {
					// An unsupported key algorithm ends the loop before any certificate is picked,
					// so the method returns null.
					break; // no signature to check this key with
				}

				sig.initSign(privateKey);
				// The same fixed bytes are signed and then verified, so the first certificate
				// whose public key accepts the signature is taken as the key's own.
				sig.update(strings[19].getBytes());
				byte[] sigBytes = sig.sign();

				sig.initVerify(certs[i].getPublicKey());
				sig.update(strings[19].getBytes());
				if (sig.verify(sigBytes)) {
					selectedCert= certs[i];
					break;
				}
			}
		}

		if (selectedCert != null) {
			try {
				// A self-signed certificate verifies with its own key and is returned as a
				// one-element chain; any other throws, and the catch builds a chain by issuer
				// name.
				selectedCert.verify(selectedCert.getPublicKey());
				return new Certificate[] {selectedCert};
			} catch (Exception ex) {
				// if chain is not self signed
				// then build chain using ISS DN
				boolean done = false;

				Principal issuer = ((X509Certificate)selectedCert).getIssuerDN();
				LinkedList<Certificate> chain = new LinkedList<Certificate>();
				chain.add(selectedCert);
				// After each link is added the scan restarts at index 0. It stops when a
				// certificate would repeat, when the newly added one is self-issued, or when a
				// full pass finds no issuer, which leaves a partial chain.
				for (int i=0; !done && i < certs.length; i++) {
					Principal subject = ((X509Certificate)certs[i]).getSubjectDN();
					if (subject.equals(issuer)) {
						if (!chain.isEmpty()) {
							if (chain.contains(certs[i])) {
								break;
							}
						}

						// For certs [root, leaf, inter] with leaf selected: inter matches leaf's
						// issuer and is added, the scan restarts and finds root, root is added,
						// and its issuer equals its subject, so the result is [leaf, inter, root].
						chain.add(certs[i]);
						issuer = ((X509Certificate)certs[i]).getIssuerDN();
						if (subject.equals(issuer)) {
							done = true;
						}
						// restart the search from the first certificate
						i = -1;
					}
				}

				// The list is copied to an array in order, so the selected certificate stays at
				// index 0.
				Certificate[] foundChain = new Certificate[chain.size()];
				for (int i=0; i<foundChain.length; i++) {
					foundChain[i] = chain.get(i);
				}
				chain.clear();
				return foundChain;
			}
		}

		return null;
	}


	/*
	 * Autogenerate the alias string.
	 *
	 * @return the alias string
	 */
	private String nextAlias()
	{
		// The counter is static, so generated aliases keep increasing across all instances; the
		// first call returns "1".
		aliasCounter = aliasCounter + 1;
		return String.valueOf(aliasCounter);
	}

	// First step of string decoding: single-character strings get an extra XOR.
	private static char[] toXorChars(String string) {
		// Only a one-character string gets this extra XOR with 37. The array from toCharArray is a
		// new one, so the caller's string is untouched.
		final char[] decr = string.toCharArray();

		if (decr.length == 1) {
			decr[0] ^= 37;
		}
		return decr;
	}

	// Second step of string decoding: XOR with a repeating five-value key.
	private static String xorDecode(final char[] array) {
		// Each character is XORed with the key value for its position modulo 5 (89, 78, 14, 110,
		// 37). For example, index 7 gives 7 % 5 = 2 and uses 14. After toXorChars, a one-character
		// string is XORed with 37 and then with 89.
		final int length = array.length;
		for (int i = 0; i < length; ++i) {
			final int n = i % 5;
			int n2 = 0;
			switch(n) {
			case 0: {
				n2 = 89;
				break;
			}
			case 1: {
				n2 = 78;
				break;
			}
			case 2: {
				n2 = 14;
				break;
			}
			case 3: {
				n2 = 110;
				break;
			}
			default: {
				n2 = 37;
				break;
			}
			}
			array[i] ^= (char)n2;
		}
		return new String(array);
	}


	public void engineSetKeyEntry(String alias, byte[] key,
			Certificate[] chain) throws KeyStoreException {
		// Keys given in already-protected byte form are always rejected.
		throw new KeyStoreException(strings[25]);

	}




	public void engineSetCertificateEntry(String alias, Certificate cert)
	throws KeyStoreException {
		// Both paths throw: an alias holding a key entry gets the strings[27] message, and any
		// other alias gets strings[26]. No certificate entry is ever stored.
		if (entries.get(alias.toLowerCase()) != null)
			if (entries.get(alias.toLowerCase()) instanceof KeyEntry)
				throw new KeyStoreException(strings[27]); 
		throw new KeyStoreException(strings[26]);

	}




	public void engineDeleteEntry(String alias) throws KeyStoreException {
		synchronized (entries) {
			// Removing an alias that is not present leaves the map unchanged.
			entries.remove(alias.toLowerCase());
		}
	}




	public Enumeration engineAliases() {

		// Enumerates the lower-cased aliases, not the spelling that was passed in.
		return Collections.enumeration(entries.keySet());
	}




	public boolean engineContainsAlias(String alias) {
		return entries.containsKey(alias.toLowerCase());
	}

	// engineSize

	public int engineSize() {
		// Since only key entries are ever stored, this is the number of keys.
		return entries.size();
	}


	// engineIsKeyEntry
	public boolean engineIsKeyEntry(String alias) {
		// True for any stored alias, since every entry in the map is a KeyEntry.
		boolean isKeyEntry = false;
		Object entry = entries.get(alias.toLowerCase());
		if(entry  != null) {
			if(entry instanceof KeyEntry ) {
				isKeyEntry = true; }
		}
		return isKeyEntry;
	}

	// engineIsCertificateEntry
	public boolean engineIsCertificateEntry(String alias) {
		// Always false, matching engineSetCertificateEntry, which never stores a certificate
		// entry.
		boolean isCertEntry = false;

		// only key entries are stored
		return isCertEntry;

	}


	//	engineGetCertificateAlias

	public String engineGetCertificateAlias(Certificate cert) {
		// Only the first certificate of each chain is compared, using Certificate.equals. The
		// first match in hash-map order wins, and null is returned when nothing matches.
		String result = null;
		Enumeration enumer = Collections.enumeration(entries.keySet());


		while(enumer.hasMoreElements()) {
			String key = (String)(enumer.nextElement());
			Object currentEntry = entries.get(key);
			if(currentEntry instanceof KeyEntry) {
				if (((KeyEntry)currentEntry).chain != null) {
					if((((KeyEntry)currentEntry).chain[0].equals(cert))) {
						result = key;
						break;
					}
				}
			}
		}
		return result;
	}



	//	engineStore
	public void engineStore(OutputStream stream, char[] password)
	throws IOException, NoSuchAlgorithmException, CertificateException {
		// The null check sits outside the try, so a missing password surfaces as
		// IllegalArgumentException rather than IOException.
		synchronized (entries) {
			if (password == null) {
				throw new IllegalArgumentException(strings[30]);
			}
			try {
				PFX pfx = new PFX();

				for (java.util.Enumeration e = Collections.enumeration(entries.keySet()); e.hasMoreElements();) {
					String alias = (String)e.nextElement();
					Object entry = entries.get(alias);

					if (entry instanceof KeyEntry) {

						// Each key is added with its alias as friendly name and its local key id;
						// its certificates get the same pair, which is how engineLoad's
						// getCertificatesByLocalKeyId finds them again.
						pfx.addShroudedKey(((KeyEntry)entry).encryptedKey,
								alias,
								((KeyEntry)entry).localKeyId);
						Certificate[] certChain = ((KeyEntry)entry).chain;
						if (certChain != null) {
							for (int iter=0; iter<certChain.length; iter++) {
								pfx.addCertificate(certChain[iter],
										alias,
										((KeyEntry)entry).localKeyId);

							}
						}

					}
				}
				// The whole PFX is protected under the password with strings[31] and then encoded
				// to the stream; any failure becomes an IOException carrying the original message.
				pfx.protect(strings[31], password);
				pfx.encode(stream);
			} catch(Exception ex) {
				throw new IOException(strings[29] + ex.getMessage());
			}
		}
	}
	//	engineLoad
	public void engineLoad(InputStream stream, char[] password)
	throws IOException, NoSuchAlgorithmException, CertificateException {
		// A null stream or password returns without touching the map. Loaded entries are added to
		// the existing map, and an alias that is already present is replaced.
		synchronized (entries) {
			if ( stream == null || password == null) {
				return; }
			else
			{
				byte[] data = stream.readAllBytes();
				PFX pfx = null;

				try {
					pfx = new PFX(data);
				} catch (IOException ioe) {
					throw new IOException(strings[1], ioe);
				}

				// If the MAC does not match then it's time
				// to call it quits.
				if (pfx.verifyMac(password) == false) {
					// A MAC mismatch, including one caused by a wrong password, stops the load
					// before any key is read.
					throw new IOException(strings[2]);
				}

				EncryptedPrivateKeyInfo[] keys = null;
				Certificate[] certs = null;

				try {
					keys = pfx.getShroudedKeys(password);
				} catch (Exception ex) {
					throw new IOException(strings[0] + ex.getMessage());
				}
				if (keys != null) {
					try {
						for (int j = 0; j < keys.length; j++) {

							KeyEntry entry = new KeyEntry(this);

							entry.encryptedKey = keys[j];

							// recover the local key id & creation time;
							// it is possible that either whole or part may be missing
							entry.localKeyId = pfx.getLocalKeyIdOfShroudedKey(entry.encryptedKey, password);

							// Decoded with the same charset, strings[4], that engineSetKeyEntry
							// used to encode the id.
							String localKeyName = new String(entry.localKeyId, strings[4]);
							Date creationDate = null;
							if (localKeyName.startsWith(strings[3])) {

								try {
									// The first five characters are skipped and the rest is parsed
									// as epoch milliseconds; a parse failure falls back to the
									// epoch date below.
									creationDate = new Date(Long.parseLong(localKeyName.substring(5)));
								} catch(Exception ex) {
									creationDate = null;
								}
							}

							if (creationDate == null) {
								creationDate = new Date(0);
							}
							entry.creationDate = creationDate;

							certs = findCertificateChain(entry.encryptedKey, entry.localKeyId, password, pfx);

							if (certs != null) {
								entry.chain = certs.clone(); }

							// The friendly name becomes the alias. Without one, a key with a chain
							// is named by serial number, subject DN and issuer DN run together
							// (serial 12 gives "12" followed by both DNs), and a key without a
							// chain gets the next counter value.
							String alias = pfx.getFriendlyNameOfShroudedKey(entry.encryptedKey, password);
							if (alias == null) {
								if (entry.chain == null) {
									alias = nextAlias();
								} else {
									alias = ((X509Certificate)entry.chain[0]).getSerialNumber().toString();
									alias += ((X509Certificate)entry.chain[0]).getSubjectDN().toString();
									alias += ((X509Certificate)entry.chain[0]).getIssuerDN().toString();
								}
							}

							// Keys added before a failure stay in the map; the first exception
							// stops the remaining keys and is rethrown as IOException.
							entries.put(alias.toLowerCase(), entry);
						}
					} catch (Exception ex) {
						// rethrow key exceptions
						throw new IOException(strings[0] + ex.getMessage());
					}
				}
			}
		}
	}

	// A private key entry: the encrypted key, its chain, creation date and local key id
	private static class KeyEntry {
		/**
		 * All four fields start null; engineSetKeyEntry and engineLoad fill them after
		 * construction.
		 */
		EncryptedPrivateKeyInfo encryptedKey;
		Certificate[] chain;
		Date creationDate;
		byte[] localKeyId;

		/**
		 * The store argument is not used.
		 */
		KeyEntry(PKCS12KeyStoreV2 store) {
		}
	}
}
