package com.ibm.crypto.provider;

/**
 * A padding scheme for block ciphers.
 */
interface Padding {

    /** Returns how many bytes of padding a message of {@code len} bytes needs. */
    int padLength(int len);

    /** Writes {@code len} bytes of padding into {@code in} at {@code off}. */
    void padWithLen(byte[] in, int off, int len);

    /**
     * Returns the index in {@code in} where the padding starts, for the padded data
     * at {@code off} of {@code len} bytes, or a negative value when the padding is bad.
     */
    int unpad(byte[] in, int off, int len);
}
