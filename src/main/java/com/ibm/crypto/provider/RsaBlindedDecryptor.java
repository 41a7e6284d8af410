/*
 * Removes a blinding factor from a value modulo a fixed modulus. setA must first supply the
 * blinding value. decrypt then raises it to the stored exponent modulo the modulus and obtains the
 * modular inverse of that power through computeModInverse, which stores its answer in the shared
 * inverse field instead of returning it. decrypt multiplies the input by that inverse, reduces
 * modulo the modulus and returns the big-endian bytes. Tracing through the static Debug object
 * happens only when it exists and debugEnabled is set, with method and message texts taken from
 * the strings table.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Removes a blinding factor from a value: the blinding value raised to the
 * exponent is inverted modulo the modulus with the binary extended Euclidean
 * algorithm and multiplied into the input.
 */
class RsaBlindedDecryptor {
    
    /**
     * The exponent and modulus are fixed by the constructor; message is overwritten by every
     * decrypt call.
     */
    private BigInteger exponent, modulus, message;
    
    // inverse of (blindingValue^exponent mod modulus)
    private BigInteger inverse;
    
    // blinding value
    private BigInteger blindingValue;
    private static final BigInteger TWO; 
    private static final String[] strings;
        
    /**
     * Both values are stored without checks, so a null or unusable modulus only shows up later,
     * inside modPow in decrypt.
     */
    public RsaBlindedDecryptor(BigInteger exp, BigInteger mod) {
        if(debug != null && debugEnabled) {
            Object[] o = {exp, mod};
            debug.entry(16384L,debugClassName, strings[7],o);
            debug.text(16384L, debugClassName, strings[7], strings[3]);
            debug.text(16384L, debugClassName, strings[7], strings[0]);
        }
        exponent = exp;
        modulus = mod;
        if(debug != null && debugEnabled) {
            debug.exit(16384L,debugClassName, strings[7]);
        }
    }
    
    public byte[] decrypt(byte[] inputValue) {
        if(debug != null && debugEnabled) {
            Object[] o = {inputValue};
            debug.entry(16384L,debugClassName, strings[2],o);
            debug.text(16384L, debugClassName, strings[2], strings[3]);
            debug.text(16384L, debugClassName, strings[2], strings[0]);
        }
        // leading zero byte, prepended when the result starts with 0x02
        byte[] padder = new byte[1];
        padder[0] = 0;
        //used to store the value of (blindingValue^exponent) mod modulus
        BigInteger blindTemp = blindingValue.modPow(exponent, modulus);
        //find the inverse using euclid
        computeModInverse(blindTemp, modulus);
        message = CryptoUtil.toBigInteger(inputValue);
        message = message.multiply(inverse);
        message = message.mod(modulus);
        // toByteArray gives the shortest two's-complement big-endian form, so a leading zero byte
        // of the value is dropped; for example a value 0x02AB.. yields [0x02, 0xAB, ..], which
        // becomes [0x00, 0x02, 0xAB, ..] below.
        byte[] retval = message.toByteArray();
        if(retval[0] == (byte)0x02) {
            if(debug != null && debugEnabled) {
                debug.text(16384L, debugClassName, strings[2], strings[1]);
            }
            byte[] newBuf = CryptoUtil.concatBytes(padder,retval);
            // The shorter buffer is zeroed before it is dropped so its copy of the result does not
            // linger in memory.
            Arrays.fill(retval,(byte)0x00);
            retval = newBuf;
        }
        if(debug != null && debugEnabled) {
            debug.exit(16384L,debugClassName, strings[2], retval);
        }
        return retval;
    }
    
    //Sets the blinding value from its bytes
    public void setA(byte[] val) {
        if(debug != null && debugEnabled) {
            Object[] o = new Object[1];
            o[0] = val;
            debug.entry(16384L,debugClassName, strings[4],o);
        }
        // Whatever was set last is used by every later decrypt call until it is replaced.
        blindingValue = CryptoUtil.toBigInteger(val);
        if(debug != null && debugEnabled) {
            debug.exit(16384L,debugClassName, strings[4]);
        }
    }
    
    private boolean isEven(BigInteger value) {
        if(debug != null && debugEnabled) {
            Object[] o = {value};
            debug.entry(16384L,debugClassName, strings[6],o);
        }
        // getLowestSetBit returns the index of the lowest one bit, or -1 for zero, so 6 (binary
        // 110) gives 1 and counts as even, 5 gives 0 and counts as odd, and zero also counts as
        // even.
        int lowestSetBit = value.getLowestSetBit();
        if(debug != null && debugEnabled) {
            debug.exit(16384L,debugClassName, strings[6]);
        }
        return 0 != lowestSetBit;
    }

    
/**
 * Binary extended Euclidean algorithm. The inputs are first ordered so that u is the larger, which
 * makes u the modulus when called from decrypt. Common factors of two are then stripped, with
 * twopow counting them from a start of one. Two triples are reduced by halving and subtraction
 * until t3 is no longer positive. u2 is then brought below u and the inverse is taken as u minus
 * u2.
 */
private void computeModInverse(BigInteger u, BigInteger v) {
    if(debug != null && debugEnabled) {
        Object[] o = {u, v};
        debug.entry(16384L,debugClassName, strings[5],o);
    }
    if(u.compareTo(v) == -1) {
        BigInteger tmp = u;
        u = v;
        v = tmp;
    }
    BigInteger twopow = BigInteger.ONE;
    //remove the common even parts
    while(isEven(u) && isEven(v)) {
        u = u.divide(TWO);
        v = v.divide(TWO);
        twopow = twopow.add(BigInteger.ONE);
    }
    BigInteger u1 = BigInteger.ONE, u2 = BigInteger.ZERO, u3 = u;
    BigInteger t1 = v, t2 = u.subtract(BigInteger.ONE), t3 = v;
    while(true) {
        if(isEven(u3)) {
            //remove a factor of two
            if(!isEven(u1) || !isEven(u2)) {
                // When u1 or u2 is odd, adding v and u keeps the pair consistent while making both
                // even, so the halving below is exact.
                u1 = u1.add(v);
                u2 = u2.add(u);
            }
            u1 = u1.divide(TWO);
            u2 = u2.divide(TWO);
            u3 = u3.divide(TWO);
        }
        // Keeping the larger odd remainder in the u triple means the subtraction below never
        // drives u3 negative.
        if(isEven(t3) || u3.compareTo(t3) == -1) {
            // swap the two triples
            BigInteger tmp  = u1;
            u1 = t1;
            t1 = tmp;
            tmp = u2;
            u2  = t2;
            t2 = tmp;
            tmp = u3;
            u3 = t3;
            t3 = tmp;
        }
        if(!isEven(u3)) {
            // Adding v and u until u1 and u2 are at least t1 and t2 keeps both coefficients
            // non-negative after the subtraction.
            while(u1.compareTo(t1) == -1 || u2.compareTo(t2) == -1) {
                //ensure non-negative results
                u1 = u1.add(v);
                u2 = u2.add(u);
            }
            u1 = u1.subtract(t1);
            u2 = u2.subtract(t2);
            u3 = u3.subtract(t3);
            if((t3.compareTo(BigInteger.ZERO)) != 1) {
                // Subtracts v and u together while both still fit, leaving u2 below u before the
                // final step.
                while(v.compareTo(u1) != 1 && u.compareTo(u2) != 1) {
                    u1 = u1.subtract(v);
                    u2 = u2.subtract(u);
                }
                u1.multiply(twopow);
                u2 = u2.multiply(twopow);
                u3.multiply(twopow);
                
                inverse = u.subtract(u2);
                if(debug != null && debugEnabled) {
                    debug.exit(16384L,debugClassName, strings[5]);
                }
                return;
            }
        }
    }
}

    //  private attributes
    private boolean debugEnabled = false;
    static byte[] emptyBytes;
    BigInteger spareValue;
    byte [] spareBytes;
    int spareCount;
    // Trace debugging class and method
    private static Debug debug;
    private static String debugClassName;
      
    static {
        // Entries are indexed by use: 7 for the constructor, 2 for decrypt, 4 for setA, 6 for
        // isEven and 5 for computeModInverse, with 0, 1 and 3 used as trace messages.
        String[] tmp = new String[8];
        tmp[0] = xorToString(xorToChars(""));
        tmp[1] = xorToString(xorToChars(""));
        tmp[2] = xorToString(xorToChars(""));
        tmp[3] = xorToString(xorToChars(""));
        tmp[4] = xorToString(xorToChars(""));
        tmp[5] = xorToString(xorToChars(""));
        tmp[6] = xorToString(xorToChars(""));
        tmp[7] = xorToString(xorToChars(""));
        strings = tmp;
        TWO = new BigInteger("");
        emptyBytes = new byte[0];
        //Setup the debug trace
        debug = Debug.getInstance(xorToString(xorToChars("")));
        debugClassName = xorToString(xorToChars(""));
    }
    
    /**
     * Only a one-character input is changed, by an xor with 0x4c; longer inputs are returned as
     * they are.
     */
    private static char[] xorToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4c;
        }
        return chars;
    }
    
    /**
     * The array is changed in place, xoring each char with one of five key values chosen by its
     * position modulo 5, and the interned result lets equal strings share one instance.
     */
    private static String xorToString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (i % 5 == 0) ? 0x19 : (i % 5 == 1) ? 0x2f : (i % 5 == 2) ? 0x07 : (i % 5 == 3) ? 0x5c : 0x4c;
        }
        return new String(chars).intern();
    }

}
