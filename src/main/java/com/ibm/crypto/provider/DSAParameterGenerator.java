/*
 * Generates DSA domain parameters as an AlgorithmParameterGenerator engine: a prime q from a
 * hashed random seed, a prime p with q dividing p - 1, and a generator g of the order-q subgroup.
 * The size-based engineInit only records keySize and random and clears params, so the first
 * engineGenerateParameters call runs generateParams and caches the result. The spec-based
 * engineInit builds params at once from the given spec. The instance fields params, random and
 * keySize are shared by these paths, and provider and algorithm names come from stringTable.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi {
	/**
	 * Cached result; null means the next engineGenerateParameters call must generate fresh
	 * parameters.
	 */
	private AlgorithmParameters params;
	private SecureRandom random;
	private int keySize = 2048;



	@Override
	protected AlgorithmParameters engineGenerateParameters() {
		if (params == null) {
			generateParams();
		}
		// Repeated calls return the same cached object until engineInit is called again.
		return params;
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random) throws InvalidAlgorithmParameterException {
		this.random = random;
		initParams(genParamSpec);
	}

	private void initParams(AlgorithmParameterSpec genParamSpec) throws InvalidAlgorithmParameterException {
		AlgorithmParameters params;
		try {
			// If the algorithm is missing, params is set to null, so engineGenerateParameters
			// falls back to generating with the current keySize.
			params = AlgorithmParameters.getInstance(stringTable[4], stringTable[1]);
		} catch (NoSuchAlgorithmException e) {
			this.params = null;
			return;
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e.getMessage());
		}

		try {
			params.init(genParamSpec);
		} catch (InvalidParameterSpecException e) {
			// The original exception's message is not carried over.
			throw new InvalidAlgorithmParameterException();
		}
		this.params = params;
	}

	@Override
	protected void engineInit(int modlen, SecureRandom random) {
		// Accepted sizes: 512 to 2048 in steps of 64
		if (modlen >= 512 && modlen <= 2048 && modlen % 64 == 0) {
			this.keySize = modlen;
			this.random = random;
			// Clearing the cache forces regeneration at the new size; for example, 1024 is
			// accepted while 1000 fails the multiple-of-64 test.
			params = null;
			return;
		}

		throw new InvalidParameterException(stringTable[3]);
	}

	/**
	 * Fixed p, q, g triples for four sizes, parsed as base-16 text from stringTable entries when
	 * the class loads.
	 */
	static final BigInteger p512;
	static final BigInteger q512;
	static final BigInteger g512;
	static final BigInteger p768;
	static final BigInteger q768;
	static final BigInteger g768;
	static final BigInteger p1024;
	static final BigInteger q1024;
	static final BigInteger g1024;
	static final BigInteger p2048;
	static final BigInteger q2048;
	static final BigInteger g2048;


	private BigInteger findGenerator(final BigInteger modulus, final BigInteger divisor) {
		BigInteger result;
		// Raising h to (p - 1) / q lands in the subgroup of order q, since q divides p - 1.
		final BigInteger exponent = modulus.subtract(BigInteger.ONE).divide(divisor);

		do {
			BigInteger h;
			do {
				h = new BigInteger(modulus.bitLength(), random);
			} while (!(h.compareTo(modulus) < 0 && h.compareTo(BigInteger.ONE) > 0));
			result = h.modPow(exponent, modulus);
		} while (result.compareTo(BigInteger.ONE) == 0);

		return result;
	}

	private void initFromValues(final BigInteger p, final BigInteger q, final BigInteger g) {
		try {
			// The spec goes through the same AlgorithmParameters path as the spec-based
			// engineInit, and its checked exception is rewrapped as unchecked.
			initParams(new DSAParameterSpec(p, q, g));
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e.toString());
		}
	}

	private byte[] xorBytes(final byte[] a, final byte[] b) {
		// Output length follows a, so b must be at least as long; both callers pass digests of the
		// same algorithm.
		final byte[] result = new byte[a.length];

		for (int i = 0; i < result.length; ++i) {
			result[i] = (byte) (a[i] ^ b[i]);
		}

		return result;
	}

	// Derives a prime q from a random seed, then searches for a prime p with q dividing p - 1
	private void generateParams() {
		if (random == null) {
			random = new SecureRandom();
		}
		BigInteger q, p;
		byte[] s;

		final BigInteger two = BigInteger.valueOf(2);

		// 2048-bit keys get a 256-bit q; every other accepted size gets a 160-bit q.
		final int firstStageCount = keySize == 2048 ? 256 : 160;
		final int primeChoicesForQ = firstStageCount;
		final int primeNumCertainty = 80;

		final BigInteger qFactor = two.pow(firstStageCount);
		final BigInteger pUpperBound = two.pow(keySize - 1);

		final int secondStageCount = keySize;
		final int primeChoicesForP = secondStageCount;

		final String algName = (keySize == 2048) ? stringTable[2] : stringTable[0];

		// For keySize 1024 with 160-bit q: t = 1023 / 160 = 6 and u = 1023 - 960 = 63, so p is
		// built from six full 160-bit blocks plus 63 bits, 1023 bits in all.
		final int t = ((primeChoicesForP - 1) / primeChoicesForQ);
		final int u = (primeChoicesForP - 1 - primeChoicesForQ * t);
		final BigInteger pFactor = two.pow(u);

		while (true) {
			BigInteger temp;
			MessageDigest messageDigest;

			do {
				// The seed has as many bytes as q has bits divided by 8, such as 20 bytes for a
				// 160-bit q.
				s = new byte[primeChoicesForQ / 8];
				random.nextBytes(s);

				temp = new BigInteger(1, s);


				try {
					messageDigest = MessageDigest.getInstance(algName, stringTable[1]);
				} catch (NoSuchAlgorithmException e) {
					throw new RuntimeException(e.getMessage());
				} catch (NoSuchProviderException e) {
					throw new RuntimeException(e.getMessage());
				}

				messageDigest.update(s, 0, s.length);
				final byte[] U = messageDigest.digest();

				// The second hash input is (seed + 1) mod 2^firstStageCount; XORing the two
				// digests gives q's candidate bits.
				BigInteger Z = temp.add(BigInteger.ONE).mod(qFactor);
				messageDigest.reset();
				byte[] data = Z.toByteArray();
				messageDigest.update(data, 0, data.length);
				final byte[] V = messageDigest.digest();
				data = xorBytes(U, V);

				// Setting bit 0 makes q odd, and setting bit firstStageCount - 1 makes q at least
				// 2^(firstStageCount - 1).
				q = new BigInteger(1, data).setBit(0);
				q = q.setBit(firstStageCount - 1);
			} while (!q.isProbablePrime(primeNumCertainty));

			BigInteger p0;

			BigInteger offset = two;
			int r = 0;

			do {
				final BigInteger s_plus_offset = temp.add(offset);
				final BigInteger[] V2 = new BigInteger[t + 1];

				for (int i = 0; i <= t; i++) {
					final BigInteger V_i = s_plus_offset.add(BigInteger.valueOf(i));
					// Each block hashes (seed + offset + i) mod 2^firstStageCount; digest(byte[])
					// also resets the digest for the next block.
					V2[i] = new BigInteger(1, messageDigest.digest(V_i.mod(qFactor).toByteArray()));
				}

				BigInteger W0 = V2[0];

				// Blocks 1 to t - 1 are placed firstStageCount bits apart, and block t is handled
				// separately so that only u of its bits are kept.
				for (int i = 1; i < t; ++i) {
					final BigInteger term = V2[i].shiftLeft(firstStageCount * i);
					W0 = W0.add(term);
				}

				final BigInteger term2 = V2[t].mod(pFactor);
				final BigInteger W1 = term2.shiftLeft(firstStageCount * t);

				p0 = W0.add(W1);
				// Adding 2^(keySize - 1) sets the top bit of the candidate.
				p = p0.add(pUpperBound);
				BigInteger pMinusRemainder = p.mod((two.multiply(q)));
				pMinusRemainder = pMinusRemainder.subtract(BigInteger.ONE);
				// Subtracting (p mod 2q) - 1 makes p congruent to 1 mod 2q, so q divides p - 1.
				p = p.subtract(pMinusRemainder);

				// The subtraction can drop p below 2^(keySize - 1), so such candidates are
				// rejected before the primality test.
				if (p.compareTo(pUpperBound) >= 0 && p.isProbablePrime(primeNumCertainty)) {
					final BigInteger g = findGenerator(p, q);
					initFromValues(p, q, g);
					return;
				}

				r++;
				// Offset grows as 2 * offset + t + 1; for t = 6 it goes 2, 9, 23, and so on.
				offset = offset.add(offset).add(BigInteger.valueOf(t)).add(BigInteger.ONE);
			} while (r != 4096);
		}
	}


	private static final String[] stringTable;
	static {
		// Seventeen slots filled one per pass of the decode loop below.
		String[] strings = new String[17];
		String[] stringList = strings;
		String s = "";
		int listIndex = 0;
		int stateSeed = -1;
		decode:
		while (true) {
			char[] imageChars = s.toCharArray();
			int length = imageChars.length;
			for (int i = 0; i < length; i++) {
				// Each character is XORed with a five-character key chosen by its position modulo
				// 5.
				imageChars[i] = (char) (imageChars[i] ^
					switch (i % 5) {
						case 0 -> 'S';
						case 1 -> 'Y';
						case 2 -> '1';
						case 3 -> '\"';
						default -> '\u0012';
					}
					);
			}
			s = (new String(imageChars)).intern();

			// stateSeed starts at -1, so the default branch fills slot 0, cases 0 to 14 fill slots
			// 1 to 15, and case 15 fills slot 16 and leaves the loop.
			switch (stateSeed) {
				case 0:
					stringList[listIndex] = s;
					listIndex = 2;
					stringList = strings;
					s = "";
					stateSeed = 1;
					continue;
				case 1:
					stringList[listIndex] = s;
					listIndex = 3;
					stringList = strings;
					s = "";
					stateSeed = 2;
					continue;
				case 2:
					stringList[listIndex] = s;
					listIndex = 4;
					stringList = strings;
					s = "";
					stateSeed = 3;
					continue;
				case 3:
					stringList[listIndex] = s;
					listIndex = 5;
					stringList = strings;
					s = "";
					stateSeed = 4;
					continue;
				case 4:
					stringList[listIndex] = s;
					listIndex = 6;
					stringList = strings;
					s = "";
					stateSeed = 5;
					continue;
				case 5:
					stringList[listIndex] = s;
					listIndex = 7;
					stringList = strings;
					s = "";
					stateSeed = 6;
					continue;
				case 6:
					stringList[listIndex] = s;
					listIndex = 8;
					stringList = strings;
					s = "";
					stateSeed = 7;
					continue;
				case 7:
					stringList[listIndex] = s;
					listIndex = 9;
					stringList = strings;
					s = "";
					stateSeed = 8;
					continue;
				case 8:
					stringList[listIndex] = s;
					listIndex = 10;
					stringList = strings;
					s = "";
					stateSeed = 9;
					continue;
				case 9:
					stringList[listIndex] = s;
					listIndex = 11;
					stringList = strings;
					s = "";
					stateSeed = 10;
					continue;
				case 10:
					stringList[listIndex] = s;
					listIndex = 12;
					stringList = strings;
					s = "";
					stateSeed = 11;
					continue;
				case 11:
					stringList[listIndex] = s;
					listIndex = 13;
					stringList = strings;
					s = "";
					stateSeed = 12;
					continue;
				case 12:
					stringList[listIndex] = s;
					listIndex = 14;
					stringList = strings;
					s = "";
					stateSeed = 13;
					continue;
				case 13:
					stringList[listIndex] = s;
					listIndex = 15;
					stringList = strings;
					s = "";
					stateSeed = 14;
					continue;
				case 14:
					stringList[listIndex] = s;
					listIndex = 16;
					stringList = strings;
					s = "";
					stateSeed = 15;
					continue;
				case 15:
					stringList[listIndex] = s;
					break decode;
				default:
					stringList[listIndex] = s;
					listIndex = 1;
					stringList = strings;
					s = "";
					stateSeed = 0;
					continue;
			}
		}

		stringTable = strings;

		// Parsing happens during class initialization, so a malformed entry throws
		// NumberFormatException there, and the class then fails to initialize.
		p512 = new BigInteger(stringTable[16], 16);
		q512 = new BigInteger(stringTable[13], 16);
		g512 = new BigInteger(stringTable[10], 16);
		p768 = new BigInteger(stringTable[15], 16);
		q768 = new BigInteger(stringTable[7], 16);
		g768 = new BigInteger(stringTable[9], 16);
		p1024 = new BigInteger(stringTable[6], 16);
		q1024 = new BigInteger(stringTable[8], 16);
		g1024 = new BigInteger(stringTable[11], 16);
		p2048 = new BigInteger(stringTable[5], 16);
		q2048 = new BigInteger(stringTable[12], 16);
		g2048 = new BigInteger(stringTable[14], 16);
	}

}
