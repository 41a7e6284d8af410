/*
 * Performs one ElGamal encryption in two calls that must come in order. calculateA draws a fresh
 * random exponent and returns generator raised to it modulo prime. encrypt then multiplies a block
 * by publicKey raised to that same exponent. The exponent is kept in a field between the calls, so
 * a second calculateA replaces it, and encrypt before any calculateA has no exponent. The random
 * source is created in generateRandomExponent when none was given. Trace output goes through the
 * static Debug instance and only happens when it exists and traceEnabled is set.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;

/**
 * This class implements ElGamal encryption of a single block of data.
 * <P>
 * {@link #calculateA()} chooses a new random exponent and returns
 * <i>generator^exponent mod prime</i>. {@link #encrypt(byte[])} then returns
 * the block multiplied by <i>publicKey^exponent mod prime</i>.
 * <P>
 * The block passed to <i>encrypt</i> should be smaller than the prime.
 *
 * @see CryptoUtil
 */

class ElGamalEncryptor {

    /** The random exponent chosen by <I>generateRandomExponent</I> */
    private BigInteger randomExponent;
    
    /** The prime modulus */
    private BigInteger prime;
    
    /** The generator */
    private BigInteger generator;

    /** The public key value */
    private BigInteger publicKey;

    /** The encrypted block, i.e. publicKey^randomExponent * plainBlock mod prime */
    private BigInteger sharedSecret;

    /**
     * The last block given to encrypt, as a number; it stays in the field after encrypt returns.
     */
    private BigInteger plainBlock;

   /**
     * The public value computed by <i>calculateA()</i>,
     * i.e. <i>generator^randomExponent mod prime</i>.
     */
    private BigInteger publicValue;

    /**
     * The number of random bytes used to build the exponent.
     */
    private int keySize = 0;

    /**
     * The secure random generator to use with ElGamal; created on first use if none was given.
     */
    private java.security.SecureRandom random = null;

    /**
     * Boolean flag indicating whether tracing is on or off.
     */
    private boolean traceEnabled = false;

    /** Optional Debug object for trace output */
    private static Debug debugger;

    /** The class name to be identified where debug output occurs */
    private static String debugClassName;

    /**
     * lookupStrings array contains all strings used in the code
     */
    private static final String[] lookupStrings;

    static {
        // Built once at class load. Entries 3, 5, 7 and 13 serve as method labels for trace calls,
        // and entries 4 and 2 are passed to SecureRandom.getInstance as the algorithm and the
        // provider.
        lookupStrings = new String[] {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
        };
        // Every trace call first checks debugger for null, so a missing Debug instance only
        // suppresses output.
        debugger = Debug.getInstance(decode(toChars("")));
        debugClassName = decode(toChars(""));
    }


    //-------------------------------------------------------------------//

    /**
     * Creates the cipher from the public key, prime, generator, the number
     * of random bytes to use for the exponent and a random generator.
     *
     * @param publicKey the public key value
     * @param prime the prime modulus
     * @param generator the generator
     * @param keySize the number of random bytes used for the exponent
     * @param random the random generator, or null to create one on first use
     *
     * @see ElGamalEncryptor#encrypt(byte[])
     */
    public ElGamalEncryptor(final BigInteger publicKey, final BigInteger prime,
                         final BigInteger generator, int keySize,
                         java.security.SecureRandom random) {
           // Nothing is checked here; a null or unsuitable value only shows up when calculateA or
           // encrypt uses it.
           if (debugger != null && traceEnabled) { 
              Object[] args = {publicKey, prime,
                               generator, keySize,
                               random};
              debugger.entry (16384L, debugClassName,
	                      lookupStrings[7], args);
	   }

    // Now assign the given values to the instance specific variables
    this.publicKey = publicKey;
    this.prime = prime;
    this.generator = generator;

    // Sets the length of the random buffer that each exponent draw fills.
    this.keySize = keySize;
    this.random = random;

        if (debugger != null && traceEnabled) {
            debugger.exit (16384L, debugClassName,
                           lookupStrings[7]);
        }

    }


    /**
     * Encrypts a block with the exponent chosen by the last call to
     * <I>calculateA</I>. If the result is shorter than the input, leading
     * zero bytes are added.
     *
     * @see CryptoUtil#toUnsignedBytes(BigInteger)
     * @see CryptoUtil#toBigInteger(byte[])
     * @param b the block to encrypt
     * @return the encrypted block
     */
    public byte[] encrypt( byte[] b ) {
           if (debugger != null && traceEnabled) { 
              Object[] args = {b};
              debugger.entry (16384L, debugClassName,
	                      lookupStrings[13], args);
           }

            if (debugger != null && traceEnabled) { 
               debugger.text (16384L, debugClassName,
  	                      lookupStrings[13],
                              lookupStrings[10]);
               debugger.text (16384L, debugClassName,
  	                      lookupStrings[13],
                              lookupStrings[8]);
            }
        // Get the block into a BigInteger
        plainBlock = CryptoUtil.toBigInteger( b );
        // Example: with prime 23, publicKey 8 and exponent 3, 8^3 = 512 and 512 mod 23 = 6.
        sharedSecret = publicKey.modPow( randomExponent, prime );
        sharedSecret = sharedSecret.multiply( plainBlock );
        // Continuing the example, a block value of 10 gives 6 × 10 = 60, and 60 mod 23 = 14.
        sharedSecret = sharedSecret.mod( prime );

        byte[] dataToReturn = CryptoUtil.toUnsignedBytes( sharedSecret );

        // A 4-byte block whose result is 2 bytes gets 2 zero bytes in front, so the output is
        // never shorter than the input.
        if (b.length > dataToReturn.length) {
               if (debugger != null && traceEnabled) { 
                  debugger.text (16384L, debugClassName,
  	                      lookupStrings[13],
                              lookupStrings[9]);

                  debugger.exit (16384L, debugClassName,
		      lookupStrings[11]);
               }

           dataToReturn = CryptoUtil.concatBytes( new byte[b.length - dataToReturn.length],
                                                   dataToReturn );
        } else {
	            if (debugger != null && traceEnabled) { 
		           debugger.exit (16384L, debugClassName,
		                          lookupStrings[12]);
	            } 
        }
        // The output length is the larger of the input length and the result's byte length.
        return dataToReturn;
    }

    /**
     * The <I>generateRandomExponent</I> method generates the random exponent used in
     * the <I>calculateA</I> and <I>encrypt</I> methods.
     *
     * @see ElGamalEncryptor#calculateA
     */
    private void generateRandomExponent() {
           if (debugger != null && traceEnabled) { 
               debugger.entry (16384L, debugClassName,
  	                   lookupStrings[3]);

               debugger.text (16384L, debugClassName,
  	                   lookupStrings[3],
                           lookupStrings[0]);
           }

        // Create the random generator if none was given
        try {
           // The generator is made once and kept for all later draws.
           if (random == null) {
              random = java.security.SecureRandom.getInstance(
                  lookupStrings[4], lookupStrings[2]);
           }
        } catch (Exception e) {
              if (debugger != null && traceEnabled) { 
                 debugger.exit (16384L, debugClassName,
  	                      lookupStrings[3]);

                 debugger.exception (16384L, debugClassName,
  	                      lookupStrings[3], e);
				}
        }

        // The buffer is reused for every redraw inside the loop below.
        byte[] tempBuffer = new byte[keySize];
        random.nextBytes( tempBuffer );

        // grab the current array of bytes and transforms it to a BigInteger
        randomExponent = CryptoUtil.toBigInteger( tempBuffer );

        // ensure that the BigInteger is positive
        randomExponent = randomExponent.abs();

        // the exponent must be below prime-1 and relatively prime with it
        BigInteger primeLessOne = prime.subtract( BigInteger.ONE );

        // while the exponent is larger than or equal to prime-1 or
        // the exponent is not relatively prime with prime-1
        // generate new random bytes
        while( ( randomExponent.compareTo(primeLessOne) != -1 ) || ( randomExponent.gcd( primeLessOne ).compareTo(BigInteger.ONE)!=0) ) {

              if (debugger != null && traceEnabled) { 
                 debugger.text (16384L, debugClassName,
   	                   lookupStrings[3],
                           lookupStrings[1]);
		    }

           // Rejected draws are refilled and tested again. Example with prime 23 (p - 1 = 22): 22
           // fails the bound, 10 shares the factor 2 with 22, and 7 is accepted. Zero is always
           // rejected, since gcd(0, p - 1) = p - 1.
           random.nextBytes( tempBuffer );

           // grab the current array of bytes and transforms it into a BigInteger
           randomExponent = CryptoUtil.toBigInteger( tempBuffer );

           // ensure that the BigInteger is positive 
           randomExponent = randomExponent.abs();
        }

           if (debugger != null && traceEnabled) { 
              debugger.exit (16384L, debugClassName,
                             lookupStrings[3]);
		   }
    }


    /**
     * <I>Calculate A</I> generates the <I>A</I> value, i.e.
     * <I>generator^randomExponent mod prime</I>. It is important to note here
     * that a new randomExponent is generated <I>each time this method is
     * called</I>.
     *
     * @return the unsigned bytes of the <I>A</I> value
     */
    public byte[] calculateA() {
           if (debugger != null && traceEnabled) { 
              debugger.entry (16384L, debugClassName,
	                      lookupStrings[5]);
	   }

        // Every call draws a new exponent, replacing the one encrypt would otherwise have used.
        generateRandomExponent();

           if (debugger != null && traceEnabled) { 
              debugger.text (16384L, debugClassName,
  	                      lookupStrings[5],
                              lookupStrings[6]);
		   }
        // What is returned is <<generator^randomExponent mod prime>>
        publicValue = generator.modPow( randomExponent, prime );
        // The value is also kept in publicValue. Example: generator 5, exponent 3 and prime 23
        // give 125 mod 23 = 10.
        byte[] returnValue = CryptoUtil.toUnsignedBytes( publicValue );

           if (debugger != null && traceEnabled) { 
              debugger.exit (16384L, debugClassName,
	                     lookupStrings[5], returnValue);
	   }
        return returnValue;
    }

    /**
     * First step of unmasking a string: a single character is xored on its own.
     */
    private static char[] toChars(String phrase) {
        // toCharArray returns a new array, so the in-place changes here and in decode never touch
        // the string passed in.
        char[] chars = phrase.toCharArray();
        // Only one-character input gets this extra XOR; its character is then changed again by
        // decode at index 0.
        if (chars.length == 1) {
            chars[0] ^= 0x3e;
        }
        return chars;
    }

    /**
     * Second step of unmasking a string: each character is xored with a
     * repeating five-value key.
     */
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five positions, so index 5 uses the same key as index 0.
            switch (index % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
