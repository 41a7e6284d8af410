/*
 * Holds the state that the IV-driven modes share. setCipher must run first: it takes the engine
 * and sizes the register from the engine's block size. An init call then sets the key and IV and
 * copies the IV into the register, and the subclasses' encrypt and decrypt advance that register
 * block by block. reset rewinds the register to the IV, so the next message starts over under the
 * same key.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

/**
 * The common part of the modes written here that start from an IV (OFB, CTR, PCBC):
 * the engine, the IV and the register that carries state from block to block.
 * The IV comes in an IvParameterSpec, or in an RC2 or RC5 parameter spec that is
 * handed on to the engine as well.
 */
abstract class IvFeedbackMode extends BlockCipher implements FeedbackCipher {

    BlockCipher cipher;
    int blockSize;
    /**
     * Carries the chaining state between blocks. It is always blockSize bytes once setCipher has
     * run, and subclasses change it in place.
     */
    byte[] register;
    private byte[] iv;
    private final String name;

    IvFeedbackMode(String name) {
        this.name = name;
    }

    /** Attaches the block cipher engine. */
    void setCipher(BlockCipher cipher) throws NoSuchAlgorithmException {
        if (cipher == null || cipher.getBlockSize() <= 0) {
            throw new NoSuchAlgorithmException("No block cipher for " + name + " mode");
        }
        this.cipher = cipher;
        this.blockSize = cipher.getBlockSize();
        this.register = new byte[blockSize];
    }

    @Override
    int getBlockSize() {
        return blockSize;
    }

    @Override
    public String getFeedback() {
        return name;
    }

    @Override
    public byte[] getIV() {
        // Returns a copy, so a caller cannot change the IV in use; the result is null until an
        // init has run.
        return iv == null ? null : iv.clone();
    }

    @Override
    public void reset() {
        System.arraycopy(iv, 0, register, 0, blockSize);
    }

    /** Sets the key and starts with a random IV. */
    @Override
    void init(Key key) throws InvalidKeyException {
        cipher.init(key);
        iv = new byte[blockSize];
        // With no IV given, a random one comes from the shared SecureRandom; the caller must read
        // it through getIV to decrypt later.
        JCAUtil.getSecureRandom().nextBytes(iv);
        reset();
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] v;
        if (params instanceof IvParameterSpec) {
            v = ((IvParameterSpec) params).getIV();
        } else if (params instanceof RC2ParameterSpec) {
            v = ((RC2ParameterSpec) params).getIV();
        } else if (params instanceof RC5ParameterSpec) {
            v = ((RC5ParameterSpec) params).getIV();
        } else {
            throw new InvalidAlgorithmParameterException(name + " mode needs an IV");
        }
        // The IV must match the block size exactly, e.g. 8 bytes under an engine with 8-byte
        // blocks. The check comes before the engine is touched, so a rejected IV leaves the
        // engine's key as it was.
        if (v == null || v.length != blockSize) {
            throw new InvalidAlgorithmParameterException(
                name + " mode needs an IV of " + blockSize + " bytes");
        }
        // An RC2 or RC5 spec also carries settings for the engine, such as RC2 effective key bits,
        // so it is handed on. A plain IV spec holds nothing for the engine.
        if (params instanceof IvParameterSpec) {
            cipher.init(key);
        } else {
            cipher.init(key, params);
        }
        // Copied, so later changes to the caller's array do not reach this mode.
        iv = v.clone();
        reset();
    }
}
