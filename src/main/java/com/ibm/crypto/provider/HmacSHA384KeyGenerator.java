/*
 * Builds an HMAC key generator by passing name entry 1 of its strings table and the value 128 to
 * the RandomKeyGenerator base. If the class check fails, it throws SecurityException with entry 0
 * of that table.
 */
package com.ibm.crypto.provider;

final public class HmacSHA384KeyGenerator extends RandomKeyGenerator {

    public HmacSHA384KeyGenerator () {
        super (strings[1], 128);
        
        if (!IBMJCE.isClassVerified(this.getClass())) {
            throw new SecurityException(strings[0]);
        }
    }
    
    // String intern & encryption support 
    private static final String[] strings;
    static {
        String s0 = "";
        String s1 = "";
        strings = new String[] { s0, s1 };
        // each string is XOR-masked with a repeating five-value key
        for (int n = 0; n < strings.length; n++) {
            char[] chars = strings[n].toCharArray();
            // Each character is XORed with the mask chosen by its index modulo 5 before the entry
            // is interned.
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0: mask = 109; break;
                    case 1: mask = 81; break;
                    case 2: mask = 116; break;
                    case 3: mask = 113; break;
                    default: mask = 17; break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            strings[n] = new String(chars).intern();
        }
    }
}
