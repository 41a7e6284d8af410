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

    private final int paddedSize;

    private RSAPadding(int paddedSize) {
        this.paddedSize = paddedSize;
    }

    static RSAPadding getInstance(int type, int paddedSize, SecureRandom random)
        throws InvalidAlgorithmParameterException {
        if (type != PAD_PSS) {
            throw new InvalidAlgorithmParameterException("Unsupported RSA padding type " + type);
        }
        return new RSAPadding(paddedSize);
    }

    byte[] unpad(byte[] padded) throws BadPaddingException {
        if (padded.length != paddedSize) {
            throw new BadPaddingException("RSA block is " + padded.length + " bytes, expected "
                + paddedSize);
        }
        int start = 0;
        while (start < padded.length && padded[start] == 0) {
            start++;
        }
        byte[] result = new byte[padded.length - start];
        System.arraycopy(padded, start, result, 0, result.length);
        return result;
    }
}
