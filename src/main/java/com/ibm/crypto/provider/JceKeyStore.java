package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SealedObject;

public final class JceKeyStore extends KeyStoreSpi
{
	/**
	 * The keystore magic number written by this keystore.
	 */
	private static final int MAGIC_NEW = 0xCECECECE;
	
	/**
	 * The alternative keystore magic number accepted when loading.
	 */
	private static final int MAGIC_OLD = 0xFEEDFEED;
	
	/**
	 * Keystore format version 1.
	 */
	private static final int VERSION_1 = 0x00000001;
	
	/**
	 * Keystore format version 2.
	 */
	private static final int VERSION_2 = 0x00000002;
	
	/**
	 * The marker for a sealed key entry.
	 */
	private static final int TAG_SEALED_KEY = 1;
	
	/**
	 * The marker for a certificate entry.
	 */
	private static final int TAG_CERTIFICATE = 2;
	
	/**
	 * The marker for a protected key entry.
	 */
	private static final int TAG_PROTECTED_KEY = 3;
	
	/**
	 * The keystore entries, keyed by lowercase alias.
	 */
	private Hashtable entries;
	
	/**
	 * The decoded string table.
	 */
	private static final String[] strings;
	static
	{
		final String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", ""
		};
		final int[] mask = { 5, 3, 108, 9, 11 };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			// Each character is XORed with a position-dependent mask value
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				chars[j] = (char)(chars[j] ^ mask[j % mask.length]);
			}
			strings[i] = new String(chars).intern();
		}
	}
	
	/**
	 * Constructs a new keystore.
	 */
	public JceKeyStore()
	{
		entries = new Hashtable();
	}

	/**
	 * Generates a key from the specified keystore entry using the specified
	 * key password.
	 *
	 * @param alias The alias name.
	 * @param password The key password.
	 * @return The requested key, or <code>null</code> if alias is not an
	 * existing key entry.
	 * @exception NoSuchAlgorithmException If the algorithm for
	 * recovering the key cannot be found.
	 * @exception UnrecoverableKeyException If the key cannot be recovered.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password)
		throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		Key result = null;
		Object entry = entries.get(alias.toLowerCase());
		if ((entry != null) && (!(entry instanceof CertificateEntry)))
		{
			KeyProtector2 currentProtector = new KeyProtector2(password);
			if (entry instanceof SealedKeyEntry)
			{
				byte[] sealedKey = ((SealedKeyEntry)entry).encryptedKey;
				EncryptedPrivateKeyInfo info = null;
				try
				{
					info = new EncryptedPrivateKeyInfo(sealedKey);
				}
				catch (IOException e)
				{
					throw new UnrecoverableKeyException(strings[9]);
				}
				result = currentProtector.decryptPrivateKey(info);
			}
			else
			{
				result = currentProtector.unsealKey(((ProtectedKeyEntry)entry).sealedKey);
			}
		}
		return result;
	}
	
	/**
	 * Returns the certificate chain associated with the specified alias. The
	 * list is ordered and subject first.
	 *
	 * @param alias The alias name.
	 * @return A certificate chain corresponding to the alias,
	 * or <code>null</code> if the alias doesn't exist or does not contain
	 * a certificate chain.
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String alias)
	{
		Certificate[] result = null;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null)
		{
			if (entry instanceof SealedKeyEntry)
			{
				if (((SealedKeyEntry)entry).chain != null)
				{
					result = ((SealedKeyEntry)entry).chain.clone();
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the certificate associated with the given alias.
	 * <p>
	 * If
	 * the given alias name identifies a certificate entry, the associated
	 * certificate is returned.  If the given alias name identifies a key
	 * entry, the first element in the associated certificate chain is returned.
	 *
	 * @param alias The alias name.
	 * @return The certificate, or <code>null</code> if the alias
	 * does not exist or if the alias is a key entry and does not contain
	 * a certificate.
	 */
	@Override
	public Certificate engineGetCertificate(String alias)
	{
		Certificate result = null;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null)
		{
			if (entry instanceof CertificateEntry)
			{
				result = ((CertificateEntry)entry).certificate;
			}
			else if (entry instanceof SealedKeyEntry)
			{
				if (((SealedKeyEntry)entry).chain != null)
				{
					result = ((SealedKeyEntry)entry).chain[0];
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the time that the entry identified by the
	 * given alias was created.
	 *
	 * @param alias The alias name.
	 * @return The creation time of the entry, or null if
	 *         the given alias does not exist.
	 */
	@Override
	public Date engineGetCreationDate(String alias)
	{
		Date result = null;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null)
		{
			if (entry instanceof CertificateEntry)
			{
				result = new Date(((CertificateEntry)entry).date.getTime());
			}
			else if (entry instanceof SealedKeyEntry)
			{
				result = new Date(((SealedKeyEntry)entry).date.getTime());
			}
			else
			{
				result = new Date(((ProtectedKeyEntry)entry).date.getTime());
			}
		}
		return result;
	}
	
	/**
	 * Assigns the given key to the given alias, protecting it with
	 * the given password.
	 *
	 * <p>If the given alias already exists, the keystore information
	 * associated with it is overridden by the given key (and possibly
	 * certificate chain).
	 *
	 * @param alias The alias name.
	 * @param key The key to be associated with the alias.
	 * @param password The password to protect the key.
	 * @param chain The certificate chain for the corresponding public
	 * key (only used if the given key is of type
	 * <code>java.security.PrivateKey</code>).
	 * @exception KeyStoreException If the given key cannot be protected.
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password,
												Certificate[] chain)
		throws KeyStoreException
	{
		synchronized(entries)
		{
			try
			{
				KeyProtector2 currentProtector = new KeyProtector2(password);
				if (key instanceof PrivateKey)
				{
					if (key.getClass().getName().indexOf(strings[7]) >= 0)
					{
						throw new KeyStoreException(strings[8]);
					}
					// Generate a sealed key entry
					SealedKeyEntry entry = new SealedKeyEntry(this);
					entry.date = new Date();
					entry.encryptedKey = currentProtector.encryptPrivateKeyMd5((PrivateKey)key);
					if (chain != null)
					{
						entry.chain = chain.clone();
					}
					entries.put(alias.toLowerCase(), entry);
				}
				else
				{
					// Generate a protected key entry
					ProtectedKeyEntry entry = new ProtectedKeyEntry(this);
					entry.date = new Date();
					entry.sealedKey = currentProtector.sealKey(key);
					entries.put(alias.toLowerCase(), entry);
				}
			}
			catch (Exception e)
			{
				throw new KeyStoreException(e.getMessage());
			}
		}
	}
	
	/**
	 * Assigns the given key (that has already been protected)
	 * to the given alias.
	 *
	 * <p>If the given alias already exists, the keystore information
	 * associated with it is overridden by the given key (and possibly
	 * certificate chain).
	 *
	 * @param alias The alias name.
	 * @param key The key (in protected format) to be associated with the alias.
	 * @param chain The certificate chain for the corresponding public
	 * key, or <code>null</code>.
	 */
	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
		throws KeyStoreException
	{
		synchronized(entries)
		{
			SealedKeyEntry entry = new SealedKeyEntry(this);
			entry.date = new Date();
			entry.encryptedKey = key.clone();
			if ((chain != null) && (chain.length != 0))
			{
				entry.chain = chain.clone();
			}
			entries.put(alias.toLowerCase(), entry);
		}
	}
	
	/**
	 * Assigns the given certificate to the given alias.
	 *
	 * <p>If the given alias already exists in this keystore and identifies a
	 * trusted certificate entry, the certificate associated with it is
	 * overridden by the given certificate.
	 *
	 * @param alias The alias name.
	 * @param cert The certificate.
	 * @exception KeyStoreException If the given alias already exists
	 * and does not identify a trusted certificate entry.
	 */
	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert)
		throws KeyStoreException
	{
		synchronized(entries)
		{
			Object entry = entries.get(alias.toLowerCase());
			if (entry != null)
			{
				if (entry instanceof SealedKeyEntry)
				{
					throw new KeyStoreException(strings[19]);
				}
				if (entry instanceof ProtectedKeyEntry)
				{
					throw new KeyStoreException(strings[18]);
				}
			}
			CertificateEntry newEntry = new CertificateEntry(this);
			newEntry.certificate = cert;
			newEntry.date = new Date();
			entries.put(alias.toLowerCase(), newEntry);
		}
	}
	
	/**
	 * Deletes the entry identified by the given alias from this keystore.
	 *
	 * @param alias The alias name.
	 * @exception KeyStoreException If the keystore fails for some reason.
	 */
	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException
	{
		synchronized(entries)
		{
			entries.remove(alias.toLowerCase());
		}
	}
	
	/**
	 * Lists all of the alias names of this keystore.
	 */
	@Override
	public Enumeration engineAliases()
	{
		return entries.keys();
	}
	
	/**
	 * Checks if the given alias exists in this keystore.
	 *
	 * @param alias The alias name.
	 * @return <code>true</code> if the alias exists, <code>false</code>
	 * otherwise.
	 */
	@Override
	public boolean engineContainsAlias(String alias)
	{
		return entries.containsKey(alias.toLowerCase());
	}
	
	/**
	 * Retrieves the number of entries in this keystore.
	 *
	 * @return The number of entries in this keystore.
	 */
	@Override
	public int engineSize()
	{
		return entries.size();
	}
	
	/**
	 * Checks if the given alias name identifies a <i>key entry</i> in this
	 * keystore.
	 *
	 * @param alias The alias name.
	 * @return <code>true</code> if the alias name identifies a key entry,
	 * <code>false</code> otherwise.
	 */
	@Override
	public boolean engineIsKeyEntry(String alias)
	{
		boolean result = false;
		Object entry = entries.get(alias.toLowerCase());
		if ((entry != null) && 
			( (entry instanceof SealedKeyEntry)
			|| (entry instanceof ProtectedKeyEntry)
			) )
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Checks if the given alias name identifies an <i>trusted certificate
	 * entry</i> in this keystore.
	 *
	 * @param alias The alias name.
	 * @return <code>true</code> if the alias name identifies a trusted
	 * certificate entry, <code>false</code> otherwise.
	 */
	@Override
	public boolean engineIsCertificateEntry(String alias)
	{
		boolean result = false;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null)
		{
			if (entry instanceof CertificateEntry)
			{
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns the (alias) name of the first keystore entry whose certificate
	 * matches the given certificate.
	 * <p>
	 * This method
	 * attempts to match the given certificate with each keystore entry.  If the
	 * entry being considered is a <i>trusted certificate entry</i>, the given
	 * certificate is compared to that entry's certificate.  If the entry
	 * being considered is a <i>key entry</i> with a certificate chain, the given
	 * certificate is compared to the first element of that entry's certificate chain.
	 *
	 * @param cert The certificate.
	 * @return The alias name for the first keystore entry whose certificate
	 * matches the certificate, or <code>null</code>.
	 */
	@Override
	public String engineGetCertificateAlias(Certificate cert)
	{
		String result = null;
		Enumeration e = entries.keys();
		while (e.hasMoreElements())
		{
			String currentAlias = (String)e.nextElement();
			Object entry = entries.get(currentAlias);
			Certificate currentCert = null;
			if (entry instanceof CertificateEntry)
			{
				currentCert = ((CertificateEntry)entry).certificate;
			}
			else
			{
				if (!(entry instanceof SealedKeyEntry) || ((SealedKeyEntry)entry).chain == null)
				{
					continue;
				}
				currentCert = ((SealedKeyEntry)entry).chain[0];
			}
			if (currentCert.equals(cert))
			{
				result = currentAlias;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Stores this keystore.
	 * <p>
	 * The password is used to check the integrity of the keystore
	 * data.
	 *
	 * @param stream the output stream to which this keystore is written.
	 * @param password the password to generate the keystore integrity check.
	 * @exception IOException if there was an I/O problem with data.
	 * @exception NoSuchAlgorithmException if the appropriate data integrity
	 * algorithm could not be found.
	 * @exception CertificateException if any of the certificates included in
	 * the keystore data could not be stored.
	 */
	@Override
	public void engineStore(OutputStream stream, char[] password)
		throws IOException, NoSuchAlgorithmException, CertificateException
	{
		synchronized(entries)
		{
			if (password == null)
			{
				throw new IllegalArgumentException(strings[0]);
			}
			MessageDigest md = passwordDigest(password);
			DataOutputStream dos = new DataOutputStream(new DigestOutputStream(stream, md));
			dos.writeInt(MAGIC_NEW);
			dos.writeInt(VERSION_2);
			dos.writeInt(entries.size());
			Enumeration aliasEnum = entries.keys();
			while (aliasEnum.hasMoreElements())
			{
				String currentAlias = (String)aliasEnum.nextElement();	
				Object entry = entries.get(currentAlias);
				if (entry instanceof SealedKeyEntry)
				{
					SealedKeyEntry ke = (SealedKeyEntry)entry;
					dos.writeInt(TAG_SEALED_KEY);
					dos.writeUTF(currentAlias);
					dos.writeLong(ke.date.getTime());
					dos.writeInt(ke.encryptedKey.length);
					dos.write(ke.encryptedKey);
					int chainLen = 0;
					if (ke.chain == null)
					{
						chainLen = 0;
					}
					else
					{
						chainLen = ke.chain.length;
					}
					dos.writeInt(chainLen);
					for (int i = 0; i < chainLen; i++)
					{
						byte[] encoded = ke.chain[i].getEncoded();
						dos.writeUTF(ke.chain[i].getType());
						dos.writeInt(encoded.length);
						dos.write(encoded);
					}
				}
				else if (entry instanceof CertificateEntry)
				{
					dos.writeInt(TAG_CERTIFICATE);
					dos.writeUTF(currentAlias);
					dos.writeLong(((CertificateEntry)entry).date.getTime());
					byte[] encoded = ((CertificateEntry)entry).certificate.getEncoded();
					dos.writeUTF(((CertificateEntry)entry).certificate.getType());
					dos.writeInt(encoded.length);
					dos.write(encoded);
				}
				else
				{
					dos.writeInt(TAG_PROTECTED_KEY);
					dos.writeUTF(currentAlias);
					dos.writeLong(((ProtectedKeyEntry)entry).date.getTime());
					ObjectOutputStream oos = new ObjectOutputStream(dos);
					oos.writeObject(((ProtectedKeyEntry)entry).sealedKey);
				}
			}
			dos.write(md.digest());
			dos.flush();
		}
	}
	
	/**
	 * Loads this KeyStore from the given input stream.
	 *
	 * <P>A password may be given to check the integrity of the keystore data.
	 * If a password is not given for integrity checking,
	 * then integrity checking is not performed.
	 *
	 * @param stream the input stream from which the keystore is loaded.
	 * @param password the password used to check the integrity of
	 * the keystore, or <code>null</code>.
	 *
	 * @exception IOException if there is an I/O problem with the input
	 * stream, with the supplied password or with the integrity check.
	 *
	 * @exception NoSuchAlgorithmException if the algorithm used to check the 
	 * integrity of the keystore cannot be found.
	 *
	 * @exception CertificateException if any of the certificates in the 
	 * keystore could not be loaded.
	 */
	@Override
	public void engineLoad(InputStream stream, char[] password)
		throws IOException, NoSuchAlgorithmException, CertificateException
	{
		synchronized(entries)
		{
			 MessageDigest md = null;
			 DataInputStream dis;
			 CertificateFactory cf = null;
			 Hashtable cfs = null;
			 int numEntries;
			 ObjectInputStream ois = null;
			 // Nothing to load
			 if (stream == null)
			 {
				 return;
			 }
			 if (password != null)
			 {
				 md = passwordDigest(password);
				 dis = new DataInputStream(new DigestInputStream(stream, md));
			 }
			 else
			 {
				 dis = new DataInputStream(stream);
			 }
			 // Read the stream
			 int magic = dis.readInt();
			 int version = dis.readInt();
			 if (((magic != MAGIC_NEW) && (magic != MAGIC_OLD)) || ((version != VERSION_1) && (version != VERSION_2)))
			 {
				 throw new IOException(strings[14]);
			 }
			 if (version == VERSION_1)
			 {
				 try
				 {
					 cf = CertificateFactory.getInstance(strings[12], strings[1]);
				 }
				 catch (NoSuchProviderException exc)
				 {
					 cf = CertificateFactory.getInstance(strings[12]);
				 }
			 }
			 else	// VERSION_2
			 {
				 cfs = new Hashtable(3);
			 }
			 entries.clear();
			 numEntries = dis.readInt();
			 for (int i = 0; i < numEntries; i++)
			 {
				 int tag = dis.readInt();
				 if (tag == TAG_SEALED_KEY)
				 {
					 SealedKeyEntry entry = new SealedKeyEntry(this);
					 String alias = dis.readUTF();
					 entry.date = new Date(dis.readLong());
					 try
					 {
						 entry.encryptedKey = new byte[dis.readInt()];
					 }
					 catch (OutOfMemoryError oome)
					 {
						 throw new IOException(strings[11]);
					 }
					 dis.readFully(entry.encryptedKey);
					 try
					 {
						 entry.chain = new Certificate[dis.readInt()];
					 }
					 catch (OutOfMemoryError oome)
					 {
						 throw new IOException(strings[10]);
					 }
					 for (int j = 0; j < entry.chain.length; j++)
					 {
						 if (version == VERSION_2)
						 {
							 String certType = dis.readUTF();
							 if (cfs.containsKey(certType))
							 {
								 cf = (CertificateFactory)cfs.get(certType);
							 }
							 else
							 {
								 try
								 {
									 cf = CertificateFactory.getInstance(certType, strings[1]);
								 }
								 catch (NoSuchProviderException exc)
								 {
									 cf = CertificateFactory.getInstance(certType);
								 }
								 cfs.put(certType, cf);
							 }
						 }
						 byte[] encoded = null;
						 try
						 {
							 encoded = new byte[dis.readInt()];
						 }
						 catch (OutOfMemoryError oome)
						 {
							 throw new IOException(strings[15]);
						 }
						 dis.readFully(encoded);
						 ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
						 entry.chain[j] = cf.generateCertificate(bais);
						 bais.close();
					 }
					 if (entry.chain.length == 0)
					 {
						 entry.chain = null;
					 }
					 entries.put(alias, entry);
				 }
				 else if (tag == TAG_CERTIFICATE)
				 {
					 CertificateEntry entry = new CertificateEntry(this);
					 String alias = dis.readUTF();
					 entry.date = new Date(dis.readLong());
					 if (version == VERSION_2)
					 {
						 String certType = dis.readUTF();
						 if (cfs.containsKey(certType))
						 {
							 cf = (CertificateFactory)cfs.get(certType);
						 }
						 else
						 {
							 try
							 {
								 cf = CertificateFactory.getInstance(certType, strings[1]);
							 }
							 catch (NoSuchProviderException exc)
							 {
								 cf = CertificateFactory.getInstance(certType);
							 }
							 cfs.put(certType, cf);
						 }
					 }
					 byte[] encoded = null;
					 try
					 {
						 encoded = new byte[dis.readInt()];
					 }
					 catch (OutOfMemoryError oome)
					 {
						 throw new IOException(strings[15]);
					 }
					 dis.readFully(encoded);
					 ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
					 entry.certificate = cf.generateCertificate(bais);
					 bais.close();
					 entries.put(alias, entry);
				 }
				 else if (tag == TAG_PROTECTED_KEY)
				 {
					 ProtectedKeyEntry entry = new ProtectedKeyEntry(this);
					 String alias = dis.readUTF();
					 entry.date = new Date(dis.readLong());
					 ois = sealedObjectInputStream(dis);
					 try
					 {
						 entry.sealedKey = (SealedObject)ois.readObject();
					 }
					 catch (ClassNotFoundException cnfe)
					 {
						 throw new IOException(cnfe.getMessage());
					 }
					 entries.put(alias, entry);
				 }
				 else
				 {
					 throw new IOException(strings[17]);
				 }
			 }
			 if (password != null)
			 {
				 byte[] computed = md.digest();
				 byte[] actual = new byte[computed.length];
				 dis.readFully(actual);
				 for (int i = 0; i < computed.length; i++)
				 {
					 if (computed[i] != actual[i])
					 {
						 UnrecoverableKeyException exc = new UnrecoverableKeyException(strings[13]);
						 throw (IOException)new IOException(strings[16]).initCause(exc);
					 }
				 }
			 }
		}
	}
	
	// Creates an object stream that only resolves the classes of a sealed key
	private static ObjectInputStream sealedObjectInputStream(InputStream in)
		throws IOException
	{
		return new ObjectInputStream(in)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
				throws IOException, ClassNotFoundException
			{
				Class<?> c = super.resolveClass(desc);
				if ((c == byte[].class) || (c == String.class)
					|| SealedObject.class.isAssignableFrom(c))
				{
					return c;
				}
				throw new InvalidClassException(desc.getName());
			}
		};
	}
	
	// Generates a digester for the given password
	private MessageDigest passwordDigest(char[] password)
		throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance(strings[6], strings[1]);
		}
		catch (NoSuchProviderException exc)
		{
			md = MessageDigest.getInstance(strings[6]);
		}
		catch (NoSuchAlgorithmException exc)
		{
			try
			{
				md = MessageDigest.getInstance(strings[6], strings[2]);
			}
			catch (NoSuchProviderException nspe)
			{
				throw new NoSuchAlgorithmException(strings[5]);
			}
		}
		byte[] passwdBytes = new byte[password.length*2];
		int index = 0;
		for (int i=0; i<password.length; i++)
		{
			passwdBytes[index++] = (byte)(password[i] >> 8);
			passwdBytes[index++] = (byte)password[i];
		}
		md.update(passwdBytes);
		for (int i = 0; i < passwdBytes.length; i++)
		{
			passwdBytes[i] = 0;
		}
		md.update(strings[4].getBytes(strings[3]));
		return md;
	}
	

	// A trusted certificate entry
	private static final class CertificateEntry
	{
		Certificate certificate;
		Date date;

		CertificateEntry(JceKeyStore store)
		{
		}
	}

	// A private key entry: the encrypted PKCS #8 key and its certificate chain
	private static final class SealedKeyEntry
	{
		Date date;
		byte[] encryptedKey;
		Certificate[] chain;

		SealedKeyEntry(JceKeyStore store)
		{
		}
	}

	// A secret key entry: the key sealed under the password
	private static final class ProtectedKeyEntry
	{
		Date date;
		SealedObject sealedKey;

		ProtectedKeyEntry(JceKeyStore store)
		{
		}
	}
}
