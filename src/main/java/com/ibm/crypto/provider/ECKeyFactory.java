/*
 * Converts between elliptic-curve key objects and key specifications. Private keys are built from
 * PKCS#8 encodings, ECPrivateKeySpec values or RFC5915ECPrivateKeyEncodedKeySpec. Public keys are
 * built from X.509 encodings or ECPublicKeySpec, or are derived from a private-key encoding
 * through getPublicKey. engineGetKeySpec converts in the other direction, and engineTranslateKey
 * uses both directions to turn another EC key into this package's ECPrivateKey or ECPublicKey.
 * Construction failures are rethrown as InvalidKeySpecException carrying the original message.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.RFC5915ECPrivateKeyEncodedKeySpec;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ECKeyFactory extends KeyFactorySpi {
	private static final String[] strings;

	// decode the obfuscated message strings
	static {
		// Each entry is XORed character by character with five masks that cycle by position, then
		// interned; the methods below refer to the results by fixed index.
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 78;
					break;
				case 1:
					mask = 54;
					break;
				case 2:
					mask = 125;
					break;
				case 3:
					mask = 20;
					break;
				default:
					mask = 47;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}

	/**
	 * Generate a new private key.
	 *
	 * @param keySpec
	 *            The key specification for this key.
	 * @see ECPrivateKey
	 */
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
			throws InvalidKeySpecException {
		// Unqualified ECPrivateKey and ECPublicKey resolve to this package's classes; the
		// java.security.interfaces types are written out in full wherever they are meant.
		try {
			if (keySpec instanceof PKCS8EncodedKeySpec) {
				return new ECPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
			} else if (keySpec instanceof ECPrivateKeySpec) {
				ECParameterSpec ecParams;
				BigInteger s;

				ecParams = ((ECPrivateKeySpec) keySpec).getParams();
				s = ((ECPrivateKeySpec) keySpec).getS();
				return new ECPrivateKey(s, ecParams);
			} else if (keySpec instanceof RFC5915ECPrivateKeyEncodedKeySpec) {
				return new ECPrivateKey(
						(RFC5915ECPrivateKeyEncodedKeySpec) keySpec);
			}
			// Any other spec type falls through to this rejection.
			throw new InvalidKeySpecException(strings[2]);
		} catch (InvalidKeyException e) {
			// Only the message is kept; the original exception is not attached as a cause.
			throw new InvalidKeySpecException(e.getMessage());
		} catch (InvalidParameterSpecException e2) {
			throw new InvalidKeySpecException(e2.getMessage());
		}
	}

	protected PublicKey engineGeneratePublic(KeySpec keySpec)
			throws InvalidKeySpecException {
		try {
			if (keySpec instanceof X509EncodedKeySpec) {
				return new ECPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
			} else if (keySpec instanceof ECPublicKeySpec) {
				ECParameterSpec ecParams;
				ECPoint w;

				ecParams = ((ECPublicKeySpec) keySpec).getParams();
				w = ((ECPublicKeySpec) keySpec).getW();
				return new ECPublicKey(w, ecParams);
			} else if (keySpec instanceof PKCS8EncodedKeySpec) {
				// A private-key encoding is accepted here too: the private key is parsed and its
				// public counterpart is returned.
				return (new ECPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded())).getPublicKey();
			} else if (keySpec instanceof RFC5915ECPrivateKeyEncodedKeySpec) {
				return (new ECPrivateKey(
						(RFC5915ECPrivateKeyEncodedKeySpec) keySpec))
						.getPublicKey();
			}
			throw new InvalidKeySpecException(strings[2]);
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(e.getMessage());
		} catch (InvalidParameterSpecException e2) {
			throw new InvalidKeySpecException(e2.getMessage());
		}
	}

	/**
	 * Convert a key object back to a key specification.
	 *
	 * @param key
	 *            A public or private key
	 * @param kspec
	 *            The class of the key specification desired.
	 */
	protected KeySpec engineGetKeySpec(Key key, Class kspec)
			throws InvalidKeySpecException {
		try {
			if (key instanceof java.security.interfaces.ECPrivateKey) {
				Class specECPrivateKeySpec;
				Class specPKCS8EncodedKeySpec;
				Class specRFC5915ECPrivateKeyEncodedKeySpec;

				// Target spec classes are loaded by name from the string table, and a load failure
				// ends in the final catch. isAssignableFrom accepts a kspec equal to that class or
				// a subclass of it.
				specECPrivateKeySpec = Class.forName(strings[4]);
				specPKCS8EncodedKeySpec = Class.forName(strings[3]);
				specRFC5915ECPrivateKeyEncodedKeySpec = Class
						.forName(strings[7]);
				if (specECPrivateKeySpec.isAssignableFrom(kspec)) {
					java.security.interfaces.ECPrivateKey ecKey;

					ecKey = (java.security.interfaces.ECPrivateKey) key;
					return new ECPrivateKeySpec(ecKey.getS(), ecKey.getParams());
				} else if (specPKCS8EncodedKeySpec.isAssignableFrom(kspec)) {
					return new PKCS8EncodedKeySpec(key.getEncoded());
				} else if (specRFC5915ECPrivateKeyEncodedKeySpec
						.isAssignableFrom(kspec)) {
					// This package's own keys are encoded directly with the strings[9] form; other
					// EC private keys are first re-parsed from their default encoding into this
					// package's class.
					if (key instanceof com.ibm.crypto.provider.ECPrivateKey) {
						return new RFC5915ECPrivateKeyEncodedKeySpec(
								((com.ibm.crypto.provider.ECPrivateKey) key)
										.getEncoded(strings[9]));
					}

					try {
						com.ibm.crypto.provider.ECPrivateKey convertedKey = new com.ibm.crypto.provider.ECPrivateKey(
								key.getEncoded());

						return new RFC5915ECPrivateKeyEncodedKeySpec(
								convertedKey.getEncoded(strings[9]));
					} catch (InvalidKeyException e) {
						throw new InvalidKeySpecException(e.getMessage());
					}
				}
				// No requested spec class matched this private key.
				throw new InvalidKeySpecException(strings[11]);
			} else if (key instanceof java.security.interfaces.ECPublicKey) {
				Class specECPublicKeySpec;
				Class specX509EncodedKeySpec;

				specECPublicKeySpec = Class.forName(strings[6]);
				specX509EncodedKeySpec = Class.forName(strings[10]);
				if (specECPublicKeySpec.isAssignableFrom(kspec)) {
					java.security.interfaces.ECPublicKey ecKey;

					ecKey = (java.security.interfaces.ECPublicKey) key;
					return new ECPublicKeySpec(ecKey.getW(), ecKey.getParams());
				} else if (specX509EncodedKeySpec.isAssignableFrom(kspec)) {
					return new X509EncodedKeySpec(key.getEncoded());
				}
				throw new InvalidKeySpecException(strings[11]);
			}
			// Reached when the key is neither an EC private nor an EC public key.
			throw new InvalidKeySpecException(strings[5]);
		} catch (ClassNotFoundException e) {
			throw new InvalidKeySpecException(strings[8] + e.getMessage());
		}
	}

	/**
	 * Translate a key to a key that is instance of this provider.
	 *
	 * @param key
	 *            A public or private key
	 */
	protected Key engineTranslateKey(final Key key) throws InvalidKeyException {
		try {
			if (key instanceof java.security.interfaces.ECPrivateKey) {
				// Keys already of this package's class are returned as they are; other EC keys go
				// through engineGetKeySpec and then the matching generate method.
				if (key instanceof ECPrivateKey)
					return (ECPrivateKey) key;
				else
					return engineGeneratePrivate((ECPrivateKeySpec) engineGetKeySpec(
							key, ECPrivateKeySpec.class));
			} else if (key instanceof java.security.interfaces.ECPublicKey) {
				if (key instanceof ECPublicKey)
					return (ECPublicKey) key;
				else
					return engineGeneratePublic((ECPublicKeySpec) engineGetKeySpec(
							key, ECPublicKeySpec.class));
			} else {
				throw new InvalidKeyException(strings[0]);
			}
		} catch (InvalidKeySpecException e) {
			// Spec failures during conversion are reported as InvalidKeyException, prefixed with a
			// string-table message.
			throw new InvalidKeyException(strings[1] + e.getMessage());
		}
	}
}
