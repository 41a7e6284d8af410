/*
 * Supports only the PSS padding type. getInstance refuses every other type with
 * InvalidAlgorithmParameterException, and unpad returns what is left of a block after its leading
 * zero bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;

/**
 * RSA paddings. Type 5 is the PSS form: the encoded message is checked by the signature
 * itself, so unpadding only strips the leading zero bytes that the RSA block adds to it.
 */
final class RSAPadding {

    static final int PAD_PSS = 5;

    private RSAPadding() {
    }

    static RSAPadding getInstance(int type, int paddedSize, SecureRandom random)
        throws InvalidAlgorithmParameterException {
        if (type != PAD_PSS) {
            throw new InvalidAlgorithmParameterException("Unsupported RSA padding type " + type);
        }
        return new RSAPadding();
    }

    byte[] unpad(byte[] padded) throws BadPaddingException {
        int start = 0;
        // The loop stops at the first nonzero byte. For example, 00 00 4a 17 gives 4a 17, and an
        // empty or all-zero block gives an empty array.
        while (start < padded.length && padded[start] == 0) {
            start++;
        }
        return java.util.Arrays.copyOfRange(padded, start, padded.length);
    }
}
