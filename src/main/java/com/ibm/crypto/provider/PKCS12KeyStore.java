/*
 * Implements a PKCS #12 key store behind the KeyStoreSpi interface and keeps its contents in
 * memory as a table from lower-cased alias to one of four entry kinds. engineLoad parses a PFX
 * with the password and pairs keys and certificates by friendly name. It then builds a chain for
 * each private key by signing challenge bytes with the key and checking the signature against
 * candidate certificates, and files leftover keys and certificates under aliases made from
 * certificate fields. Private keys are kept re-encrypted through KeyProtector2 with a password and
 * are decrypted on demand in engineGetKey. engineStore walks the table back into a PFX, tags each
 * key and its first certificate with a shared local key id, and protects the result with the
 * password.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStore
		extends KeyStoreSpi {
	/**
	 * Maps a lower-cased alias to a PrivateKeyEntry, ShroudedKeyEntry, TrustedCertEntry or
	 * CertOnlyEntry. Writers synchronize on this table, and every lookup lower-cases its alias
	 * first, so aliases match without regard to case.
	 */
	private Hashtable entries = new Hashtable();

	/**
	 * Bytes that buildCertChain signs with a candidate private key and verifies with a
	 * certificate's public key to pair the two; set once in the static block.
	 */
	private final static byte[] challenge;

	/**
	 * Messages, a provider name and algorithm names, filled once at class load by the static block
	 * and read by index throughout.
	 */
	private final static String[] strings;

	/**
	 * Returns the key associated with the given alias.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		Key result = null;
		// A null alias throws NullPointerException here; certificate-only entries and missing
		// aliases yield null rather than an exception.
		Object obj = entries.get(alias.toLowerCase());
		if (obj == null ||
				obj instanceof TrustedCertEntry ||
				obj instanceof CertOnlyEntry)	return null;
		// One password-bound protector serves both key entry kinds, because load and set encrypt
		// every key through KeyProtector2.
		KeyProtector2 protector = new KeyProtector2(password);

		// key held in a PrivateKeyEntry
		if (obj instanceof PrivateKeyEntry) {
			byte[] encoded = ((PrivateKeyEntry)obj).protectedKey;
			EncryptedPrivateKeyInfo epki;
			// A stored blob that no longer parses as EncryptedPrivateKeyInfo is reported as
			// unrecoverable rather than as an I/O failure.
			try { epki = new EncryptedPrivateKeyInfo(encoded); } catch (IOException e) {
				throw new UnrecoverableKeyException(strings[4]);
			}
			result = protector.decryptPrivateKey(epki);
		}
		// key held in a ShroudedKeyEntry
		else if (obj instanceof ShroudedKeyEntry) {
			byte[] encoded = ((ShroudedKeyEntry)obj).protectedKey;
			EncryptedPrivateKeyInfo epki;
			try { epki = new EncryptedPrivateKeyInfo(encoded); } catch (IOException e) {
				throw new UnrecoverableKeyException(strings[4]);
			}
			result = protector.decryptPrivateKey(epki);
		}
		return result;
	}

	/**
	 * Returns the certificate chain associated with the given alias.
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate[] result = null;
		Object obj = entries.get(alias.toLowerCase());
		if (obj != null) {
			// certificate chain in a privateKeyEntry
			if (obj instanceof PrivateKeyEntry && ((PrivateKeyEntry)obj).chain != null ) {
				// Returns a copy so callers cannot reorder or replace the stored chain; entries
				// without a chain, and certificate entries, give null.
				result = ((PrivateKeyEntry)obj).chain.clone();
			}
			// chained to ShroudedKeyEntries
			else if (obj instanceof ShroudedKeyEntry && ((ShroudedKeyEntry)obj).chain != null ) {
				result = ((ShroudedKeyEntry)obj).chain.clone();
			}
		}
		return result;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		Certificate result = null;
		Object obj = entries.get(alias.toLowerCase());
		if (obj != null) {
			if (obj instanceof TrustedCertEntry) {
				result = ((TrustedCertEntry)obj).cert;
			}
			else if (obj instanceof CertOnlyEntry) {
				result = ((CertOnlyEntry)obj).cert;
			}
			else if (obj instanceof PrivateKeyEntry && ((PrivateKeyEntry)obj).chain != null) {
				// Index 0 is the end-entity certificate, since buildCertChain and isOrderedChain
				// both put the leaf first.
				result = ((PrivateKeyEntry)obj).chain[0];
			}
			else if (obj instanceof ShroudedKeyEntry && ((ShroudedKeyEntry)obj).chain != null) {
				result = ((ShroudedKeyEntry)obj).chain[0];
			}
		}
		return result;
	}

	@Override
	public java.util.Date engineGetCreationDate(String alias) {
		Object obj = entries.get(alias.toLowerCase());
		java.util.Date result = null;
		if (obj != null) {
			if (obj instanceof PrivateKeyEntry)	result = ((PrivateKeyEntry)obj).getDate();
			else if (obj instanceof TrustedCertEntry)	result = ((TrustedCertEntry)obj).getDate();
			else if (obj instanceof CertOnlyEntry)	result = ((CertOnlyEntry)obj).getDate();
			else if (obj instanceof ShroudedKeyEntry)	result = ((ShroudedKeyEntry)obj).getDate();
		}
		// Entries with no date fall back to the epoch. In the shown code only PrivateKeyEntry
		// objects ever get a date, so certificate and shrouded entries always report Date(0).
		return (result != null) ? result : new java.util.Date(0);
	}

	/**
	 * Assigns the given private key to the given alias.
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password,
			Certificate[] chain) throws KeyStoreException {
		synchronized(entries) {
			try {
				KeyProtector2 protector = new KeyProtector2(password);
				if (key instanceof PrivateKey) {
					PrivateKeyEntry pke = new PrivateKeyEntry(this);
					pke.setDate(new java.util.Date());
					// The entry gets the current time as its creation date; engineStore later
					// writes that time as the key's local key id so engineLoad can restore it.
					pke.protectedKey = protector.encryptPrivateKeySha((PrivateKey)key);
					if (chain != null) {
						// A chain of one certificate needs no order check; a longer chain must run
						// from leaf to root with no repeats, or the key is refused.
						if (chain.length > 1 && !isOrderedChain(chain)) {
							throw new KeyStoreException(strings[2]);
						}
						pke.chain = chain.clone();
					}
					// Replaces any existing entry of any kind under the same alias.
					entries.put(alias.toLowerCase(), pke);
				} else {
					throw new KeyStoreException(strings[1]);
				}
			}
			catch (Exception e) {
				// Any failure, including the KeyStoreExceptions thrown above, is rewrapped with
				// only its message, so the original cause is not attached.
				throw new KeyStoreException(e.getMessage());
			}
		}
	}

	/**
	 * Not supported: always throws.
	 */
	@Override
	public void engineSetKeyEntry(String alias, byte[] key,
			Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException(strings[1]);
	}

	/**
	 * Assigns the given certificate to the given alias.
	 */
	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException {
		synchronized(entries) {
			Object entry = entries.get(alias.toLowerCase());
			// Only a PrivateKeyEntry is protected from being overwritten; a ShroudedKeyEntry under
			// the alias is replaced. The instanceof test is already false for null.
			if (entry != null && entry instanceof PrivateKeyEntry) {
				throw new KeyStoreException(strings[0]);
			}
			// No date is set, so engineGetCreationDate returns the epoch for this entry.
			TrustedCertEntry tce = new TrustedCertEntry(this);
			tce.cert = cert;
			entries.put(alias.toLowerCase(), tce);
		}
	}

	/**
	 * Deletes the entry identified by the given alias.
	 */
	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		synchronized(entries) {
			entries.remove(alias.toLowerCase());
		}
	}

	/**
	 * Lists all the alias names of this keystore.
	 */
	@Override
	public Enumeration engineAliases() {
		// Yields the lower-cased keys, including aliases generated for keys and certificates that
		// had no friendly name.
		return entries.keys();
	}

	/**
	 * Checks if the given alias exists in this keystore.
	 */
	@Override
	public boolean engineContainsAlias(String alias) {
		return entries.containsKey(alias.toLowerCase());
	}

	/**
	 * Retrieves the number of entries in this keystore.
	 */
	@Override
	public int engineSize() {
		return entries.size();
	}

	/**
	 * Returns true if the entry identified by the given alias is a
	 * privateKeyEntry, and false otherwise.
	 */
	@Override
	public boolean engineIsKeyEntry(String alias) {
		boolean result = false;
		Object obj = entries.get(alias.toLowerCase());
		// Shrouded entries count as key entries even though their aliases were generated from
		// certificate fields rather than read from a friendly name.
		if (obj != null && (obj instanceof PrivateKeyEntry || obj instanceof ShroudedKeyEntry)) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns true if the entry identified by the given alias is a
	 * certificate-only entry, and false otherwise.
	 */
	@Override
	public boolean engineIsCertificateEntry(String alias) {
		boolean result = false;
		Object obj = entries.get(alias.toLowerCase());
		if (obj != null && (obj instanceof TrustedCertEntry || obj instanceof CertOnlyEntry)) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns the (alias) name of the first certsEntry whose certificate
	 * matches <code>cert</code>.
	 */

	@Override
	public String engineGetCertificateAlias(Certificate cert) {

		Certificate entryCert;
		// Keys are already lower case, so they are looked up as stored. Iteration follows
		// Hashtable order, so when several entries match, which alias is returned is not fixed.
		for (Enumeration aliases = entries.keys(); aliases.hasMoreElements(); ) {
			String alias = (String)aliases.nextElement();
			Object obj = entries.get(alias);
			if (obj instanceof TrustedCertEntry) {
				entryCert = ((TrustedCertEntry)obj).cert;
			}
			else if (obj instanceof CertOnlyEntry) {
				entryCert = ((CertOnlyEntry)obj).cert;
			}
			else if (obj instanceof PrivateKeyEntry) {
                // Key entries are compared by their leaf certificate only; a key with no chain
                // cannot match and is skipped.
                if (((PrivateKeyEntry)obj).chain != null) {
                	entryCert = ((PrivateKeyEntry)obj).chain[0];
                }
                else continue;
			}
            else if (obj instanceof ShroudedKeyEntry) {
                if (((ShroudedKeyEntry)obj).chain != null) {
                	entryCert = ((ShroudedKeyEntry)obj).chain[0];
                }
                else continue;
			}
			else continue;
			// Certificate.equals compares encoded forms, so an equal certificate obtained
			// elsewhere still matches.
			if (entryCert.equals(cert)) {
				return alias;
			}
		}
		return null;
	}

	/**
	 * Stores this keystore to the given output stream, and protects its
	 * integrity with the given password.
	 */
	@Override
	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException,
			CertificateException {
		synchronized(entries) {
			// engineLoad does nothing when the password is null, but storing requires one because
			// the PFX is password protected.
			if (password == null)
				throw new IllegalArgumentException(strings[8]);
			// Seeds the local key ids with the current time in milliseconds and increments it for
			// each id, so ids within one store call are distinct strings of digits.
			long nextKeyId = new java.util.Date().getTime();
			try {
				PFX pfx = new PFX();
				for (Enumeration e = entries.keys(); e.hasMoreElements();) {
					String alias = (String) e.nextElement();
					Object entry = entries.get(alias);
					if (entry instanceof PrivateKeyEntry) {
						// This id is overwritten below whenever the entry has a date, which holds
						// for every PrivateKeyEntry created in the shown code.
						byte[] keyId = String.valueOf(nextKeyId++).getBytes();
						KeyProtector2 kp = new KeyProtector2(password);
						byte[] encryptedKey = ((PrivateKeyEntry) entry).protectedKey;
						EncryptedPrivateKeyInfo epki =
								new EncryptedPrivateKeyInfo(encryptedKey);
						// Decrypts each key with the store password before writing it. The plain
						// key is discarded, and any exception aborts the whole store as an
						// IOException.
						kp.decryptPrivateKey(epki);
						java.util.Date entryDate = ((PrivateKeyEntry)entry).getDate();
						if (entryDate != null) {
							// The key id becomes the creation time in milliseconds as decimal
							// digits; a date of 5000 ms gives the bytes of "5000", which
							// engineLoad parses back into the creation date.
							keyId = String.valueOf(entryDate.getTime()).getBytes();
						}
						pfx.addShroudedKey(epki, alias, keyId);
						Certificate[] chain =
								((PrivateKeyEntry) entry).chain;
						if (chain != null) {
							for (int i = 0; i < chain.length; i++) {
								// The first certificate shares the key's id, and each later
								// certificate gets a fresh counter id. For a date of 5000 and a
								// chain of two, the key and chain[0] carry "5000" and chain[1]
								// carries the next counter value.
								pfx.addCertificate(chain[i], alias, keyId);
								keyId = String.valueOf(nextKeyId++).getBytes();
							}
						}
					}
					else if (entry instanceof ShroudedKeyEntry) {
						byte[] keyId = String.valueOf(nextKeyId++).getBytes();
						KeyProtector2 kp = new KeyProtector2(password);
						byte[] encryptedKey = ((ShroudedKeyEntry) entry).protectedKey;
						EncryptedPrivateKeyInfo epki =
								new EncryptedPrivateKeyInfo(encryptedKey);
						kp.decryptPrivateKey(epki);
						pfx.addShroudedKey(epki, alias, keyId);
						Certificate[] chain =
								((ShroudedKeyEntry) entry).chain;
						if (chain != null) {
							for (int i = 0; i < chain.length; i++) {
								// Certificates of a shrouded entry are written without a friendly
								// name, since that entry's alias was generated at load; only the
								// key carries the alias.
								pfx.addCertificate(chain[i], null, keyId);
								keyId = String.valueOf(nextKeyId++).getBytes();
							}
						}
					}
					else if (entry instanceof TrustedCertEntry) {
						byte[] keyId = String.valueOf(nextKeyId++).getBytes();
						pfx.addCertificate(((TrustedCertEntry)entry).cert, alias, keyId);
					}
					else if (entry instanceof CertOnlyEntry) {
						byte[] keyId = String.valueOf(nextKeyId++).getBytes();
						// Certificate-only entries are written without a friendly name, matching
						// how they were found at load.
						pfx.addCertificate(((CertOnlyEntry)entry).cert, null, keyId);
					}
				}
				// Protection is applied once, after every entry has been added and before
				// encoding.
				pfx.protect(strings[10], password);
				pfx.encode(stream);
			}
			catch (Exception e) {
				// Every failure inside, including a key that fails to decrypt, surfaces as an
				// IOException with strings[9] prefixed to the cause's message.
				throw new IOException(strings[9] + e.getMessage());
			}
		}
	}

	/**
	 * Loads the keystore from the given input stream.
	 */
	@Override
	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException
	{
		synchronized(entries) {
			// A null stream or password leaves the table unchanged. No path in this method clears
			// existing entries; loading only adds or replaces.
			if (stream == null) return;
			if (password == null) return;
			byte data[] = stream.readAllBytes();
			PFX pfx = null;
			try {
				pfx = new PFX(data);
			} catch (IOException ie) {
				throw new IOException(strings[5], ie);
					}
			// A password that fails the MAC check aborts the load before any entry is added.
			if (!pfx.verifyMac(password)) {
				throw new IOException(strings[6]);
			}
			Certificate[] chain = null;
			String[] aliases = null;
			try {
				// A failure to read friendly names is ignored and treated as having none, so every
				// key and certificate then goes through the nameless passes below.
				aliases = pfx.getFriendlyNames(password);
			}
			catch (Exception e) {}
			Certificate[] allCerts = null;
			PrivateKeyInfo[] allKeys = null;
			EncryptedPrivateKeyInfo[] allShrouded = null;
			// These vectors collect what was matched by friendly name, and chainedCertsVector
			// collects the leaf of each built chain. The later passes use them to tell which keys
			// and certificates still need entries of their own.
			Vector allCertsVector = new Vector();
			Vector allKeysVector = new Vector();
			Vector allShroudedVector = new Vector();
			Vector chainedCertsVector = new Vector();
			try {
				allCerts = pfx.getCertificates(password);
				allKeys = pfx.getPrivateKeys(password);
				allShrouded = pfx.getShroudedKeys(password);
			}
			catch (Exception e) {
				throw new IOException(strings[7] + e.getMessage());
			}
			if (aliases != null) {
				try {
					for (int i = 0; i < aliases.length; i++) {
						PrivateKeyInfo[] keys = pfx.getPrivateKeysByFriendlyName(
								password, aliases[i]);
						EncryptedPrivateKeyInfo[] encryptedKeys = pfx.getShroudedKeysByFriendlyName(
								password, aliases[i]);
						Certificate[] certs = pfx.getCertificatesByFriendlyName(
								password, aliases[i]);
						if (certs != null) {
							for (int jj = 0; jj < certs.length; jj++) {
								allCertsVector.add(certs[jj]);
							}
						}
						if (keys != null) {
							for (int jj = 0; jj < keys.length; jj++) {
								allKeysVector.add(keys[jj]);
							}
						}
						if (encryptedKeys != null) {
							for (int jj = 0; jj < encryptedKeys.length; jj++) {
								allShroudedVector.add(encryptedKeys[jj]);
							}
						}
						// A plain key takes precedence over an encrypted one under the same name,
						// and only the first key for a name is used. Its chain is searched among
						// all certificates, not just those carrying this name.
						if (keys != null && keys.length != 0) {
							certs = allCerts;
							// Copying through the KeyFactory gives a provider key object that
							// buildCertChain can sign the challenge with.
							PrivateKey pk = copyPrivateKey(keys[0]);
							chain = buildCertChain(pk, certs);
							byte[] keyId = pfx.getLocalKeyIdOfPrivateKey(
									new PrivateKeyInfo(pk.getEncoded()),
									password);
							// The local key id is parsed as a decimal millisecond time, reversing
							// engineStore; an id that is not digits, such as "abc", leaves the
							// date at the epoch.
							long creationTime = 0;
							try {
								creationTime = Long.parseLong(new String(keyId));
							}
							catch (Exception e) {}
							// Keys matched by name become PrivateKeyEntry objects, the only key
							// entries that engineStore writes back with their alias as friendly
							// name.
							PrivateKeyEntry pke = new PrivateKeyEntry(this);
							pke.setDate(new java.util.Date(creationTime));
							if (chain != null) {
								pke.chain = chain.clone();
								chainedCertsVector.add(pke.chain[0]);
							}
							pke.protectedKey = new KeyProtector2(password).encryptPrivateKeySha(keys[0]);
							entries.put(aliases[i].toLowerCase(), pke);
						}
						else if (encryptedKeys != null && encryptedKeys.length != 0) {
							// The encrypted key is opened with the store password to find its
							// chain, then re-encrypted through KeyProtector2 like any other key.
							PrivateKey pk = copyPrivateKey(new PrivateKeyInfo(encryptedKeys[0].decrypt(password)));
							chain = buildCertChain(pk, pfx.getCertificates(password));
							byte[] keyId = pfx.getLocalKeyIdOfShroudedKey(encryptedKeys[0], password);
							long creationTime = 0;
							try {
								creationTime = Long.parseLong(new String(keyId));
							}
							catch (Exception e) {}
							PrivateKeyEntry pke = new PrivateKeyEntry(this);
							pke.setDate(new java.util.Date(creationTime));
							if (chain != null) {
								pke.chain = chain.clone();
								chainedCertsVector.add(pke.chain[0]);
							}
							pke.protectedKey = new KeyProtector2(password).encryptPrivateKeySha(pk);
							entries.put(aliases[i].toLowerCase(), pke);
						}
						else if (certs != null && certs.length != 0) {
							// A name that has certificates but no key becomes a trusted entry
							// holding the last certificate listed for that name.
							TrustedCertEntry tce = new TrustedCertEntry(this);
							tce.cert = certs[certs.length-1];
							entries.put(aliases[i].toLowerCase(), tce);
						}
					}
				}
				catch (Exception e) {
					throw new IOException(strings[7] + e.getMessage());
				}
			}
			if (allKeys != null && allKeys.length != 0) {
				// When no key had a name, every plain key is tried. A key with no matching
				// certificate is dropped, because an entry is stored only when a chain was built.
				if (allKeysVector.size() == 0) {
					PrivateKey pk = null;
					for (int i = 0; i < allKeys.length; i++) {
						try {
							pk = copyPrivateKey(allKeys[i]);
							chain = buildCertChain(pk, allCerts);
							ShroudedKeyEntry ske = new ShroudedKeyEntry(this);
							if (chain != null) {
								ske.chain = chain.clone();
								chainedCertsVector.add(ske.chain[0]);
								ske.protectedKey = new KeyProtector2(password).encryptPrivateKeySha(allKeys[i]);
								// With no friendly name, the alias is the leaf's serial number
								// followed by its subject and issuer names, lower-cased. Two keys
								// with the same leaf share one alias, and the later one replaces
								// the earlier.
								String key = ((X509Certificate)ske.chain[0]).getSerialNumber().toString() +
										((X509Certificate)ske.chain[0]).getSubjectDN().toString() +
										((X509Certificate)ske.chain[0]).getIssuerDN().toString();
								entries.put(key.toLowerCase(), ske);
							}
						}
						catch (Exception e) {
							throw new IOException(e.getMessage());
						}
					}
				}
				else if (allKeysVector.size() < allKeys.length) {
					// When only some keys had names, copy all keys, then strike one copy for each
					// named key with a matching encoding, leaving the nameless ones.
					Vector unmatched = new Vector();
					for (int i = 0; i < allKeys.length; i++) {
						unmatched.add(allKeys[i]);
					}
					PrivateKey pk1 = null;
					PrivateKey pk2 = null;
					for (Enumeration en = allKeysVector.elements(); en.hasMoreElements(); ) {
						pk1 = (PrivateKey)en.nextElement();
						for (int jj = 0; jj < unmatched.size(); jj++) {
							pk2 = (PrivateKey)unmatched.elementAt(jj);
							if (bytesEqual(pk1.getEncoded(), pk2.getEncoded())) {
								unmatched.remove(jj);
								// Setting jj to the size ends the inner loop after one removal, so
								// a key listed twice loses only one copy per named match.
								jj = unmatched.size();
							}
						}
					}
					if (unmatched.size() != 0) {
						for (int ii = 0; ii < unmatched.size(); ii++) {
							try {
								// Unlike the pass for all-nameless keys, a failure on one leftover
								// key is ignored and the next key is tried.
								pk1 = copyPrivateKey((PrivateKey)unmatched.elementAt(ii));
								chain = buildCertChain(pk1, allCerts);
								ShroudedKeyEntry ske = new ShroudedKeyEntry(this);
								if (chain != null) {
									ske.chain = chain.clone();
			            	chainedCertsVector.add(ske.chain[0]);
									ske.protectedKey = new KeyProtector2(password).encryptPrivateKeySha(pk1);
									String key = ((X509Certificate)ske.chain[0]).getSerialNumber().toString() +
											((X509Certificate)ske.chain[0]).getSubjectDN().toString() +
											((X509Certificate)ske.chain[0]).getIssuerDN().toString();
									entries.put(key.toLowerCase(), ske);
								}
							}
							catch (Exception e) {}
						}
					}
				}
			}
			if (allShrouded != null && allShrouded.length != 0) {
				if (allShroudedVector.size() == 0) {
					for (int i = 0; i < allShrouded.length; i++) {
						try {
							// Each encrypted key is decrypted with the store password to find its
							// chain, then re-encrypted the same way as the plain keys.
							PrivateKeyInfo pki = new PrivateKeyInfo(allShrouded[i].decrypt(password));
							chain = buildCertChain(copyPrivateKey(pki), allCerts);
							ShroudedKeyEntry ske = new ShroudedKeyEntry(this);
							if (chain != null) {
								ske.chain = chain.clone();
								chainedCertsVector.add(ske.chain[0]);
								ske.protectedKey = new KeyProtector2(password).encryptPrivateKeySha(pki);
								String key = ((X509Certificate)ske.chain[0]).getSerialNumber().toString() +
										((X509Certificate)ske.chain[0]).getSubjectDN().toString() +
										((X509Certificate)ske.chain[0]).getIssuerDN().toString();
								entries.put(key.toLowerCase(), ske);
							}
						}
						catch (Exception e) {
							throw new IOException(e.getMessage());
						}
					}
				}
				else if (allShroudedVector.size() < allShrouded.length) {
					Vector unmatched = new Vector();
					for (int i = 0; i < allShrouded.length; i++) {
						unmatched.add(allShrouded[i]);
					}
					EncryptedPrivateKeyInfo epki1 = null;
					EncryptedPrivateKeyInfo epki2 = null;
					for (Enumeration en = allShroudedVector.elements(); en.hasMoreElements(); ) {
						epki1 = (EncryptedPrivateKeyInfo)en.nextElement();
						for (int jj = 0; jj < unmatched.size(); jj++) {
							epki2 = (EncryptedPrivateKeyInfo)unmatched.elementAt(jj);
							// Encrypted keys are matched by comparing their full encodings, not
							// their decrypted contents.
							if (bytesEqual(epki1.encode(), epki2.encode())) {
								unmatched.remove(jj);
								jj = unmatched.size();
							}
						}
					}
					if (unmatched.size() != 0) {
						for (int ii = 0; ii < unmatched.size(); ii++) {
							try {
								PrivateKey pk = copyPrivateKey(
										new PrivateKeyInfo(((EncryptedPrivateKeyInfo)unmatched.elementAt(ii)).
										decrypt(password)));
								chain = buildCertChain(pk, allCerts);
								ShroudedKeyEntry ske = new ShroudedKeyEntry(this);
								if (chain != null) {
									ske.chain = chain.clone();
			            	chainedCertsVector.add(ske.chain[0]);
									ske.protectedKey = new KeyProtector2(password).encryptPrivateKeySha(pk);
									String key = ((X509Certificate)ske.chain[0]).getSerialNumber().toString() +
											((X509Certificate)ske.chain[0]).getSubjectDN().toString() +
											((X509Certificate)ske.chain[0]).getIssuerDN().toString();
									entries.put(key.toLowerCase(), ske);
								}
							}
							catch (Exception e) {}
						}
					}
				}
			}
			// With no certificates there are no certificate-only entries to add.
			if (allCerts == null || allCerts.length == 0) return;
			// When no certificate was claimed by a name or by a chain, every certificate is filed
			// as a CertOnlyEntry under its serial number, subject and issuer.
			if (allCertsVector.size() == 0 && chainedCertsVector.size() == 0) {
				for (int k = 0; k < allCerts.length; k++) {
					try {
						CertOnlyEntry cce = new CertOnlyEntry(this);
						cce.cert = allCerts[k];
						String key = ((X509Certificate)cce.cert).getSerialNumber().toString() +
								((X509Certificate)cce.cert).getSubjectDN().toString() +
								((X509Certificate)cce.cert).getIssuerDN().toString();
						entries.put(key.toLowerCase(), cce);
					}
					catch (Exception e) {
						throw new IOException(e.getMessage());
					}
				}
			}
			else if (allCertsVector.size() < allCerts.length) {
				// Otherwise drop one copy for each certificate matched by name and then for each
				// chain leaf, comparing serial numbers before full encodings. Only leaves are
				// struck, so intermediate and root certificates of built chains get entries of
				// their own unless a name claimed them.
				Vector unmatched = new Vector();
				for (int i = 0; i < allCerts.length; i++) {
					unmatched.add(allCerts[i]);
				}
				Certificate cert1 = null;
				Certificate cert2 = null;
				for (Enumeration en = allCertsVector.elements(); en.hasMoreElements(); ) {
					cert1 = (Certificate)en.nextElement();
					for (int jj = 0; jj < unmatched.size(); jj++) {
						cert2 = (Certificate)unmatched.elementAt(jj);
						if (((X509Certificate)cert1).getSerialNumber().compareTo(
								((X509Certificate)cert2).getSerialNumber()) == 0) {
							if (bytesEqual(cert1.getEncoded(), cert2.getEncoded())) {
								unmatched.remove(jj);
								jj = unmatched.size();
							}
						}
					}
				}
				if (chainedCertsVector.size() != 0) {
					for (Enumeration en =
							chainedCertsVector.elements(); en.hasMoreElements(); ) {
						cert1 = (Certificate)en.nextElement();
						for (int jj = 0; jj < unmatched.size(); jj++) {
							cert2 = (Certificate)unmatched.elementAt(jj);
							if (((X509Certificate)cert1).getSerialNumber().compareTo(
									((X509Certificate)cert2).getSerialNumber()) == 0) {
								if (bytesEqual(cert1.getEncoded(), cert2.getEncoded())) {
									unmatched.remove(jj);
									jj = unmatched.size();
								}
							}
						}
					}
				}
				if (unmatched.size() != 0) {
					for (int ii = 0; ii < unmatched.size(); ii++) {
						CertOnlyEntry cce = new CertOnlyEntry(this);
						cce.cert = (Certificate)unmatched.elementAt(ii);
						// These aliases use the serial number and issuer only, so they differ from
						// the serial, subject and issuer aliases built elsewhere for the same
						// certificate.
						String key = ((X509Certificate)cce.cert).getSerialNumber().toString() +
								((X509Certificate)cce.cert).getIssuerDN().toString();
						entries.put(key.toLowerCase(), cce);
					}
				}
			}
		}
	}

	// copy the private key through the provider's KeyFactory for its algorithm
	private PrivateKey copyPrivateKey(PrivateKey pk) throws Exception {
		// Round-trips the key through its PKCS #8 encoding; getInstance throws if the named
		// provider has no KeyFactory for the key's algorithm.
		PKCS8EncodedKeySpec pkcs8Spec =
				new PKCS8EncodedKeySpec(pk.getEncoded());
		KeyFactory kf = KeyFactory.getInstance(pk.getAlgorithm(),strings[3]);
		return kf.generatePrivate(pkcs8Spec);
	}

	/**
	 * Used to match keys and certificates by their encodings. It compares lengths first, then byte
	 * by byte, and returns at the first difference; a null array throws.
	 */
	private boolean bytesEqual(byte[] a, byte[] b) {
		if (a.length != b.length) return false;
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) return false;
		}
		return true;
	}

	private Certificate[] buildCertChain(PrivateKey pk, Certificate[] base)
			throws Exception {

		//challenge bytes used to validate the chains key material
		byte[] b = challenge;
		// pick a signature object for the key algorithm
		Signature sig = null;
		Certificate cert = null;
		String alg = pk.getAlgorithm();

		boolean found = false;
		// Tries each certificate in order and stops at the first whose public key verifies a
		// signature made with pk over the challenge bytes, so the leaf is the first certificate
		// holding the key's public half.
		for (int i = 0; !found && i < base.length; i++) {
			// The signature algorithm is chosen by comparing the key's algorithm name, ignoring
			// case, against names in strings; each match maps to one signature name.
			if (alg.equalsIgnoreCase(strings[12]) ||
					alg.equalsIgnoreCase(strings[17])) {
				sig = Signature.getInstance(strings[11], strings[3]);
			}
			else if (alg.equalsIgnoreCase(strings[15])) {
				sig = Signature.getInstance(strings[13],strings[3]);
			}
			else if (alg.equalsIgnoreCase(strings[16])) {
				sig = Signature.getInstance(strings[14],strings[3]);
			}

			// A certificate whose key does not fit the signature, or any other failure during
			// signing or verifying, is skipped rather than ending the search.
			try {
				sig.initSign(pk);
				sig.update(b);
				byte[] sigbytes = sig.sign();
				sig.initVerify(base[i].getPublicKey());
				sig.update(b);
				if (sig.verify(sigbytes)) {
					found = true;
					cert = base[i];
				}
			} catch (Exception e) {}
		}
		if (!found) return null;
		// if its self signed, then result is a chain of length 1
		try {
			// A certificate that verifies under its own key is taken as self-signed and becomes a
			// one-element chain.
			cert.verify(cert.getPublicKey());
			return new Certificate[] { cert };
		} catch (Exception ignored) {}

		// otherwise start building the chain from cert
		boolean selfSigned = false;
		int i = 0;
		Certificate lastCert = cert;
		Vector chain = new Vector();
		chain.addElement(cert);

		Principal issuer = ((X509Certificate)lastCert).getIssuerDN();
		// Looks for a certificate whose subject equals the current issuer and whose key verifies
		// the last certificate, and restarts the scan at index 0 after each link. The walk stops
		// at a self-issued certificate, at a repeat, or when a full scan finds no issuer; the
		// chain then ends at the last certificate found.
		while (!selfSigned && i < base.length) {
			Principal subject = ((X509Certificate)base[i]).getSubjectDN();
			if (subject.equals(issuer)) {
				try {
					((X509Certificate)lastCert).verify(
							((X509Certificate)base[i]).getPublicKey());
					// determine if the chain is looping back on itself
					if (!chain.isEmpty() && chain.contains(base[i])) {
						// A certificate already in the chain means a cycle, so the chain built so
						// far is returned.
						break;
					}
					else {
						chain.addElement(base[i]);
					}
					// retry to build the chain
					issuer = ((X509Certificate)base[i]).getIssuerDN();
					// Subject and issuer here both belong to base[i], so equality means the chain
					// has reached a self-issued root.
					if (subject.equals(issuer)) selfSigned = true;
					else {
						lastCert = base[i];
						// Set to -1 so that the i++ below starts the next scan at 0.
						i = -1;
					}
				}
				catch (Exception ignored) {}
			}
			i++;
		}
		// Copies into an array ordered leaf first and root last, for example leaf, intermediate,
		// root.
		Certificate[] result = new Certificate[chain.size()];
		for (i = 0; i < result.length; i++) {
			result[i] = (Certificate)chain.elementAt(i);
		}
		chain.removeAllElements();
		return result;
	}

	private boolean isOrderedChain(Certificate[] chain) {
		// Each certificate's issuer must equal the next one's subject; [leaf, CA] passes only if
		// the leaf's issuer is the CA's subject. A chain of one or zero certificates passes this
		// loop.
		for (int i = 0; i < chain.length-1; ++i ) {
			if (!((X509Certificate)chain[i]).getIssuerX500Principal().equals(
					((X509Certificate)chain[i+1]).getSubjectX500Principal())) {
				return false;
			}
		}

		// A set smaller than the array means some certificate appears twice, which also fails the
		// check.
		HashSet certChain = new HashSet(Arrays.asList(chain));
		return certChain.size() == chain.length;
	}

	static {
		// Each entry is decoded at class load by xorToChars and then xorToString. Indexes are
		// fixed, so reordering this array changes every message and algorithm name read elsewhere.
		strings = new String[] {
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString(),
				new StringBuilder().append(xorToString(xorToChars(""))).toString() };
		// The challenge is decoded the same way and turned into bytes with the platform's default
		// charset.
		challenge = new StringBuilder().append(xorToString(xorToChars(""))).toString().getBytes();
	}
	private static Date epoch = new Date(0L);

	/**
	 * Only a one-character input has its character XORed with 0x34 here; longer inputs are
	 * returned unchanged for xorToString to handle.
	 */
	private static char[] xorToChars(String last) {
		char[] chars = last.toCharArray();
		if ( chars.length == 1 ) chars[0] ^= (char) 0x34; // '4' == 0x34
		return chars;
	}

	private static String xorToString(final char[] cc)
	{
		char[] bb = cc;
		// XORs each character in place with one of five keys chosen by its position modulo 5, so
		// positions 0, 5 and 10 share a key. A one-character input is therefore XORed twice, first
		// in xorToChars and then here.
		for ( int j = 0, length = bb.length; j < length; j++ )
		{
			switch ( j % 5 )
			{
				case 4:
					bb[j] ^= (char) 0x34; // '4' == 0x34
					break;
				case 3:
					bb[j] ^= (char) 0x6;
					break;
				case 2:
					bb[j] ^= (char) 0x60; // '`' == 0x60
					break;
				case 1:
					bb[j] ^= (char) 0x6;
					break;
				case 0:
					bb[j] ^= (char) 0xD;
					break;
			}
		}
		String s = new String(bb);
		// Returns the interned string, so equal results share one instance.
		return s.intern();
	}

	// Creation date shared by all entries
	private static class Entry {
		/**
		 * Null until setDate is called.
		 */
		private Date date;

		Date getDate() {
			return date;
		}

		void setDate(Date date) {
			this.date = date;
		}
	}

	// A private key (encrypted PKCS #8) stored under a friendly name, with its chain
	private static class PrivateKeyEntry extends Entry {
		/**
		 * The key as encrypted by KeyProtector2 with a password; engineGetKey decrypts it.
		 */
		byte[] protectedKey;
		/**
		 * Leaf first; null when no chain was supplied or found.
		 */
		Certificate[] chain;

		PrivateKeyEntry(PKCS12KeyStore store) {
		}
	}

	// A private key found without a friendly name, with its chain
	private static class ShroudedKeyEntry extends Entry {
		/**
		 * Encrypted the same way as in PrivateKeyEntry. In the shown code, entries of this kind
		 * are created only during load, and only stored when a chain was built.
		 */
		byte[] protectedKey;
		Certificate[] chain;

		ShroudedKeyEntry(PKCS12KeyStore store) {
		}
	}

	// A certificate stored under a friendly name
	private static class TrustedCertEntry extends Entry {
		Certificate cert;

		TrustedCertEntry(PKCS12KeyStore store) {
		}
	}

	// A certificate found without a friendly name
	private static class CertOnlyEntry extends Entry {
		Certificate cert;

		CertOnlyEntry(PKCS12KeyStore store) {
		}
	}
}
