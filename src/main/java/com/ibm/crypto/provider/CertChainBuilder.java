package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Builds the certificate chain from a given certificate and checks it.
 * It orders the certificates of the chain, verifies that each one is
 * signed by the next one and ends the chain at a self-signed certificate
 * or at a certificate from the keystore.
 */
class CertChainBuilder {

	private boolean useKeyStore = true;
	private KeyStore keyStore = null;
	private String defaultAlias = null;
	private ArrayList chain = null;
	// Root or CA cert will be inserted last in this chain
	private Certificate trustedRoot = null;

	private static Debug debug;
	private static String className;
	private static final String[] strings;

	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""
		};
		String[] str = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			str[i] = decode(toChars(encoded[i]));
		}
		strings = str;
		debug = Debug.getInstance(decode(toChars("")));
		className = decode(toChars(""));
	}

	CertChainBuilder() throws IOException {

		if (debug != null) {
			debug.entry(16384L, className, strings[0]);
		}

		chain = new ArrayList();

		try {
			keyStore = loadKeyStore();
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(16384L, className,
					strings[0], e);
			}
			throw new IOException(e.getMessage());
		}

		if (debug != null) {
			debug.exit(16384L, className, strings[0]);
		}
	}

	/**
	 * Recursively build cert chain from a Hashtable table.
	 * Return true/false whether the certChain has been constructed.
	 * @param cert the X509Certificate which needs to be verified first
	 * @param certChain a Vector table, which incldues the cert chain
	 * @param certsBySubject a Hashtable table, which includes the possible chain
	 */
	private boolean buildChain (X509Certificate cert,
		Vector certChain, Hashtable certsBySubject) {

		if (debug != null) {
			Object[] messageArgs = new Object[3];
			messageArgs[0] = cert;
			messageArgs[1] = certChain;
			messageArgs[2] = certsBySubject;
			debug.entry(16384L, className, strings[15], messageArgs);
		}

		Principal subject = cert.getSubjectDN();
		Principal issuer = cert.getIssuerDN();

		if (subject.equals(issuer)) {
			certChain.addElement(cert);
			if (debug != null) {
				debug.exit(16384L, className, strings[15]);
			}
			return true;
		}

		Vector issuerCerts = (Vector)(certsBySubject.get(issuer));
		if (issuerCerts == null) {
			return false;
		}

		Enumeration signers = issuerCerts.elements();

		while (signers.hasMoreElements()) {
			X509Certificate signer = (X509Certificate)(signers.nextElement());

			// get issuer's public key
			PublicKey signerKey = signer.getPublicKey();

			try {
				cert.verify(signerKey);
			} catch (Exception e) {
				// If verification fails, try next signer
				continue;
			}

			if (buildChain(signer, certChain, certsBySubject)) {
				certChain.addElement(cert);

				if (debug != null) {
					debug.exit(16384L, className, strings[15]);
				}

				return true;
			}
		}

		if (debug != null) {
			debug.exit(16384L, className, strings[15]);
		}

		return false;
	}


	/**
	 * Set cert chain copy, checking if they are ordered properly.
	 * @param serverCert the X509Certificate the chain starts from
	 * @param certList a ArrayList table, which incldues
	 *	the certificates of the chain.
	 */
	protected void setCertificateChain (X509Certificate serverCert,
		ArrayList certList) throws Exception {

		if (debug != null) {
			Object[] messageArgs = new Object[2];
			messageArgs[0] = serverCert;
			messageArgs[1] = certList;
			debug.entry(16384L, className, strings[2], messageArgs);
		}

		chain.clear();

		certList.trimToSize();
		Certificate[] certChain = new Certificate[certList.size()];
		for (int i = 0; i < certList.size(); i++) {
			certChain[i] = (Certificate)certList.get(i);
		}

		if (certList.isEmpty()) {
			throw (new InvalidAlgorithmParameterException (
				strings[7]));
		} else if (certList.size() == 1) {
			if (certChain[0].equals(
				serverCert)
				&& !isSelfSigned(serverCert)) {
				throw (new InvalidAlgorithmParameterException(
					strings[7]));
			}
		}

		validateChain(serverCert, certChain);

		if (debug != null) {
			debug.exit(16384L, className, strings[2]);
		}
	}

	// Order and verify the cert chain, ending it at a self-signed or
	// keystore cert; the kept chain leaves out that last cert
	private void validateChain (X509Certificate serverCert,
		Certificate[] certChain) throws Exception {

		if (debug != null) {
			Object[] messageArgs = new Object[2];
			messageArgs[0] = serverCert;
			messageArgs[1] = certChain;
			debug.entry(16384L, className, strings[2], messageArgs);
		}

		Hashtable certsBySubject = new Hashtable();

		/*
		 * Set hashtabbe for certList array elements
		 * Each element in the table is a
		 * vector of X509 certificates
		 * Key - the subject Principal
		 * Value - a vector of X509 certificates with that
		 * Principal as target
		 */
		for (int i = 0; i < certChain.length; i++) {
			Principal subjectDN = ((X509Certificate)certChain[i])
				.getSubjectDN();
			Vector subjectCerts = (Vector)(certsBySubject.get(subjectDN));
			// Unique element
			if (subjectCerts == null) {
				subjectCerts = new Vector();
				subjectCerts.addElement((X509Certificate)certChain[i]);
			} else {
				if (!(subjectCerts.contains((X509Certificate)certChain[i]))) {
					subjectCerts.addElement((X509Certificate)certChain[i]);
				}
			}

			certsBySubject.put(subjectDN, subjectCerts);
		}

		X509Certificate rootCert = null;
		Vector certificatesVector = new Vector();

		// The subject part of the original cert
		Principal subjectServerCert = serverCert.getSubjectDN();

		// Check if no chain can be built, which is a sign of the cert
		// cannot be trusted from the beginning
		if (buildChain(serverCert, certificatesVector, certsBySubject)) {
			int i = 0;
			certChain = new Certificate [certificatesVector.size()];
			for (int j = certificatesVector.size() - 1; j >= 0; j--) {
				certChain[i] = (Certificate)certificatesVector.elementAt(j);

				if (debug != null) {
					debug.text(16384L, className, strings[2],
					strings[6] + i + strings[5]
					+ (((X509Certificate)certChain[i])
					.getSubjectDN()));
				}

				i++;
			}
		} else {
			throw new CertificateException(strings[4]);
		}

		// Check that each cert is signed by the next one
		for (int i = 0; i < certChain.length - 1; i++) {
			PublicKey key =
				certChain[i + 1].getPublicKey();
			try {
				certChain[i].verify(key);
			} catch (Exception e) {
				if (debug != null) {
					debug.exception(16384L, className,
						strings[2], e);
				}
				throw (new CertificateException(strings[3]
				+ e.getMessage()));
			}
		}

		Certificate latestCert = certChain[certChain.length - 1];

		if (!(isInKeyStore(latestCert))) {
			Certificate keyStoreCert = null;
			boolean isFound = false;
			if (useKeyStore && (keyStore != null)) {
				for (Enumeration aliases = keyStore.aliases();
					aliases.hasMoreElements(); ) {
					String alias = (String)aliases.nextElement();

					if ((keyStoreCert = keyStore.getCertificate(
						alias)) != null) {
						try {
							latestCert.verify(
							keyStoreCert.getPublicKey());
							isFound = true;
							break;
						} catch (Exception e) {}
					}
				}
			}

			/*
			 * Add the keystore cert that signs the last cert
			 * at the end of this chain and keep it as the root.
			 */
			if (isFound) {
				Certificate[] newCertChain =
					new Certificate[certChain.length + 1];
				System.arraycopy(certChain, 0, newCertChain, 0,
					certChain.length);
				newCertChain[newCertChain.length - 1] = keyStoreCert;
				certChain = newCertChain;
				trustedRoot = keyStoreCert;
			}

			if (!isFound && isSelfSigned((X509Certificate)latestCert)) {
				/* No need to add the root cert to the end, because
				 * it is already there
				 */
				trustedRoot = latestCert;
			}

			if (!isFound &&
				!(isSelfSigned((X509Certificate)latestCert))) {
				throw new CertificateException(strings[1]);
			}
		} else {
			// The last element is the found CA or Root cert
			trustedRoot = latestCert;
		}

		chain = new ArrayList();
		for ( int i = 0; i < certChain.length - 1; i++) {
			chain.add(certChain[i]);
		}

		if (debug != null) {
			debug.exit(16384L, className, strings[2]);
		}
	}

	protected List getCertificateChain() {

		if (debug != null) {
			debug.entry(16384L, className, strings[8]);
		}

		if (chain != null) {
			if (debug != null) {
				debug.exit(16384L, className, strings[8]);
			}
			return chain;
		}

		if (debug != null) {
			debug.exit(16384L, className, strings[8]);
		}

		return null;
	}

	protected Certificate getRootCertificate() {

		if (debug != null) {
			debug.entry(16384L, className, strings[18]);
		}

		X509Certificate rootCert = (X509Certificate)(trustedRoot);

		if (debug != null) {
			debug.exit(16384L, className, strings[18]);
		}

		return trustedRoot;
	}

	//********************************************************************
	//********************************************************************
	//                              PRIVATE
	//********************************************************************
	//********************************************************************

	// Check if the certificate is already in keystore
	private boolean isInKeyStore(final Certificate rootChainCert)
		throws Exception {

		if (debug != null) {
			debug.entry(16384L, className, strings[17], rootChainCert);
		}

		if (useKeyStore && (keyStore != null)) {
			if (keyStore.getCertificateAlias(rootChainCert) != null) {
				if (debug != null) {
					debug.exit(16384L, className, strings[17]);
				}
				return true;
			}
		}

		if (debug != null) {
			debug.exit(16384L, className, strings[17]);
		}

		return false;
	}

	private boolean isSelfSigned (final X509Certificate cert) {

		if (debug != null) {
			debug.entry(16384L, className, strings[16], cert);
		}

		if (debug != null) {
			debug.exit(16384L, className, strings[16]);
		}

		return cert.getSubjectDN().equals(cert.getIssuerDN());
	}

	private KeyStore loadKeyStore() throws Exception {

		if (debug != null) {
			debug.entry(16384L, className, strings[13]);
		}

		final String slash = File.separator;

		File file = new File(System.getProperty(strings[14]) + slash +
			strings[9] + slash + strings[11] + slash + strings[10]);

		if (!file.exists()) {
			return null;
		}

		final FileInputStream fis = new FileInputStream(file);

		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance(strings[12]);
		} catch (KeyStoreException kse) {
			if (debug != null) {
				debug.exception(16384L, className,
					strings[13], kse);
			}
			ks = KeyStore.getInstance(strings[12]);
		}

		ks.load(fis, null);
		fis.close();

		if (debug != null) {
			debug.exit(16384L, className, strings[13]);
		}

		return ks;
	}

	// Strings shorter than two characters get their first character masked
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x43;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 10;
				break;
			case 1:
				key = 69;
				break;
			case 2:
				key = 89;
				break;
			case 3:
				key = 44;
				break;
			default:
				key = 67;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
