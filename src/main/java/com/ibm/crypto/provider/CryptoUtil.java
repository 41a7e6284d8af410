package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.math.BigInteger;

/**
 * This class offers methods that help convert block(s) of data from
 * byte[] to BigInteger and back.
 * <P>
 * @see ElGamalEncryptor
 * @see ElGamalEncryptor#encrypt(byte[])
 */

class CryptoUtil {

    /** Optional Debug object for trace output */
    private static Debug debugger;

    /** The class name to be identified where debug output occurs */
    private static String debugClassName;

    /** Boolean flag indicating whether tracing is on or off */
    private static boolean traceEnabled;

    /**
     * lookupStrings array contains all strings used in the code
     */
    private static final String[] lookupStrings;

    static {
        lookupStrings = new String[] {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
        };
        debugger = Debug.getInstance(decode(toChars("")));
        debugClassName = decode(toChars(""));
        traceEnabled = false;
    }

    /**
     * Returns the bytes of a BigInteger without its leading zero bytes.
     *
     * @see ElGamalEncryptor
     * @param integer the value to convert
     * @return the bytes of the value with the leading zero bytes removed
     */
    protected static byte[] toUnsignedBytes(BigInteger integer) {
        int offset;

        /** The (signed) byte array representation of the BigInteger */
        byte[] returnByteArray = integer.toByteArray();

        // skip the leading zero bytes
        for (offset = 0; returnByteArray[offset] == 0; offset++) {
        ;
        }
        return copyRange(returnByteArray, offset, returnByteArray.length-offset);
    }

    /**
     * This method combines two arrays together, returning their
     * concatenation. For example, 
     * <PRE>
     * a = &lt;a, b, c&gt;
     * b = &lt;d, e, f&gt;
     * returns &lt;a, b, c, d, e, f&gt;
     * </PRE>
     * If one array is null or empty, the other one is returned.
     *
     * @param a byte[] to be concatenated
     * @param b byte[] to be concatenated
     * @return the concatenation of two byte arrays
     */
    protected static final byte[] concatBytes(final byte[] a, final byte[] b) {

        if ((a != null) && (a.length != 0) && 
                (b != null) && (b.length != 0)) {

            byte[] concatenatedByteArray = new byte[a.length + b.length];

        // put the bytes of a in the new array
            System.arraycopy(a, 0, concatenatedByteArray, 0, a.length);

        // put the bytes of b in the new array
            System.arraycopy(b, 0, concatenatedByteArray, a.length, b.length);

            return concatenatedByteArray;

        } else if ((a == null) || (a.length == 0)) {
            return b;

        } else {
            return a;
        }

    }

    /**
     * Copy a range of <i>b</i> starting at <i>start</i> into a new array
     * and return the result.
     * @param b the byte array of data
     * @param start the beginning of the part you are copying
     * @param length the length of the area you are copying
     * @return a new byte[] with a copy of the range
     */
    protected static final byte[] copyRange(byte[] b, int start, int length) {

        byte[] returnedByteArray = new byte[length];

        // put the bytes of b in the receiving array
        System.arraycopy(b, start, returnedByteArray, 0, length);

        return returnedByteArray;
    }


    /**
     * Formats a byte array into a hex dump surrounded by a header and trailer.
     * @param handle the name shown in the header
     * @param b the byte array to be formatted
     * @return the resultant String that encompasses the hex dump
     */
    protected static String formatHexDump(String handle, byte[] b) {

        String dumpString = lookupStrings[2] + handle +lookupStrings[1];
        HexDumpEncoder encoder = new HexDumpEncoder();
        dumpString += encoder.encodeBuffer(b);
        dumpString += lookupStrings[0];
        return dumpString;
    }

        /**
        * Get the value of the bit at the given index.
        *
        * @param  b the byte array that the bit is going to be read from
        * @param  index the index position, where 0 is the first bit
        *         from the left of the given byte array
        * @return the value of the bit on the given position.
        */
        protected static boolean getBit (final byte[] b, final int index) {

                boolean returnVal = false;

                if ((((b[index>>>3] >>> (7- (index&7))) & 1) ) == 1)
                        returnVal = true;

                return returnVal;
        }

    /**
     * Converts data into a non-negative BigInteger. When the top bit of the
     * data is set, a <i>zero</i> byte is prepended so that the value is
     * not read as negative.
     *
     * @see ElGamalEncryptor
     * @param b The&nbsp;byte&nbsp;array of data to convert to a BigInteger
     * @return the non-negative BigInteger for the data
     */
    protected static BigInteger toBigInteger(byte[] b) {
           if (debugger != null && traceEnabled) { 
              Object[] args = {b};
              debugger.entry (16384L, debugClassName,
	                      lookupStrings[4], args);
           }

       if ( getBit( b, 0 ) == true ) {
           BigInteger toReturn = new BigInteger( concatBytes( new byte[] {0}, b ) );
              if (debugger != null && traceEnabled) { 
                  debugger.exit (16384L, debugClassName,
	                             lookupStrings[3], toReturn);
	      }
	   return toReturn;
       } else {
           BigInteger toReturn = new BigInteger( b );
              if (debugger != null && traceEnabled) { 
                  debugger.exit (16384L, debugClassName,
	                             lookupStrings[5], toReturn);
	      }
           return toReturn;
        }

    }

    /**
     * First step of unmasking a string: a single character is xored on its own.
     */
    private static char[] toChars(String phrase) {
        char[] chars = phrase.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x15;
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
            switch (index % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
