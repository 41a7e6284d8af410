/*
 * Stand-in for the CPU's AES instructions, which the JIT compiler offers to AESCryptInHardware
 * on machines that have them. There is no AES hardware here: both calls answer
 * false ("not done in hardware"), so AESCryptInHardware takes its Java path.
 */
package com.ibm.crypto.provider;

final class JCEToJITForAES {

    private JCEToJITForAES() {
    }

    /** Would expand the AES key into the hardware key schedule; never does here. */
    static boolean expandAESKeyInHardware(byte[] key, int[] expandedKey, int rounds) {
        return false;
    }

    /** Would encrypt or decrypt whole blocks with the AES instructions; never does here. */
    static boolean doAESinHardware(boolean encrypt, byte[] in, int inOfs, int len,
                                   byte[] out, int outOfs, int[] expandedKey, int rounds) {
        return false;
    }
}
