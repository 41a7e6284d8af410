package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacSHA1 extends MacSpi implements Cloneable {
    private MessageDigest digest;
    private byte[] innerPad;
    private byte[] outerPad;
    private boolean innerPadPending = true;
    private static final int DIGEST_LENGTH = 20;
    private static final int BLOCK_LENGTH = 64;
    private static final String[] stringTable;

    public HmacSHA1()
            throws NoSuchAlgorithmException {
        try {
            digest = MessageDigest.getInstance(stringTable[5], stringTable[3]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }

        innerPad = new byte[BLOCK_LENGTH];
        outerPad = new byte[BLOCK_LENGTH];
        if (!IBMJCE.isClassVerified(getClass())) {
            throw new SecurityException(stringTable[4]);
        }
    }

    /**
     * Returns the length of the MAC in bytes.
     *
     * @return the MAC length in bytes.
     */
    @Override
    protected int engineGetMacLength() {
        return digest.getDigestLength();
    }

    /**
     * Initializes the MAC with the given (secret) key and algorithm parameters.
     *
     * @param key    the (secret) key.
     * @param params the algorithm parameters.
     * @exception InvalidKeyException  if the given key is inappropriate for
     * initializing this MAC.
     * @exception InvalidAlgorithmParameterException  if the given algorithm
     * parameters are inappropriate for this MAC.
     */
    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineReset(); // a new key starts a new MAC: drop any partial input
        if (params != null)
            throw new InvalidAlgorithmParameterException(stringTable[0]);

        if (key == null || !(key instanceof SecretKey))
            throw new InvalidKeyException(stringTable[1]);

        byte[] k = key.getEncoded();
        if (k == null || k.length == 0)
            throw new InvalidKeyException(stringTable[2]);

        if (k.length > BLOCK_LENGTH) {
            k = digest.digest(k);
        }

        byte[] keyBytes;
        if (k.length == BLOCK_LENGTH) {
            keyBytes = k;
        } else {
            keyBytes = new byte[BLOCK_LENGTH];
            System.arraycopy(k, 0, keyBytes, 0, k.length);
            for (int i = k.length; i < BLOCK_LENGTH; i++)
                keyBytes[i] = 0;
        }

        for (int i = 0; i < BLOCK_LENGTH; i++) {
            innerPad[i] = (byte) (keyBytes[i] ^ 0x36);
            outerPad[i] = (byte) (keyBytes[i] ^ 0x5C);
        }

        for (int i = 0; i < k.length; i++) {
            k[i] = 0;
        }
        if (keyBytes != k) {
            for (int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = 0;
            }
        }
        keyBytes = null;
        k = null;
    }

    /**
     * Processes the given byte.
     *
     * @param input the input byte to be processed.
     */
    @Override
    protected void engineUpdate(byte input) {
        if (innerPadPending) {
            digest.update(innerPad);
            innerPadPending = false;
        }
        digest.update(input);
    }

    /**
     * Processes the first <code>len</code> bytes in <code>input</code>,
     * starting at <code>offset</code> inclusive.
     *
     * @param input the input buffer.
     * @param offset the offset in <code>input</code> where the input starts.
     * @param len the number of bytes to process.
     */
    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        if (innerPadPending) {
            digest.update(innerPad);
            innerPadPending = false;
        }
        digest.update(input, offset, len);
    }

    /**
     * Completes the HMAC computation and resets the MAC for further use,
     * maintaining the secret key that the MAC was initialized with.
     *
     * @return the HMAC result.
     */
    @Override
    protected byte[] engineDoFinal() {
        if (innerPadPending)
            digest.update(innerPad);
        else
            innerPadPending = true;
        byte[] tmp = digest.digest();
        digest.update(outerPad);
        return digest.digest(tmp);
    }

    /**
     * Resets the MAC for further use, maintaining the secret key that the
     * MAC was initialized with.
     */
    @Override
    protected void engineReset() {
        digest.reset();
        innerPadPending = true;
    }

    /**
     * Returns a clone if the implementation is cloneable.
     * @return Object
     */
    @Override
    public Object clone() {
        Object obj = null;

        try
        {
            obj = super.clone();
            HmacSHA1 hmacObj = (HmacSHA1) obj;
            hmacObj.digest = (MessageDigest)digest.clone();
            hmacObj.innerPad = innerPad.clone();
            hmacObj.outerPad = outerPad.clone();
            hmacObj.innerPadPending = innerPadPending;
        }
        catch (CloneNotSupportedException ex)
        {
            // no operation
        }
        return obj;
    }

    // Builds the XOR-decoded string table.
    static {
        String[] strings = new String[6];
        String[] stringsDec = strings;
        int stringsCnt = 0;
        String stringsTmp = "";
        int stringsKey = -1;
        decode:
        while (true) {
            int stringsOrdApp = stringsKey;
            char[] toDecrypt = stringsTmp.toCharArray();
            for (int i = 0, n = toDecrypt.length; i < n; i++) {
                toDecrypt[i] = (char) (toDecrypt[i] ^ "1;'\u0016d".charAt(i % 5));
            }
            String decStr = (new String(toDecrypt)).intern();
            switch (stringsOrdApp) {
                case 0:
                    stringsDec[stringsCnt] = decStr;
                    stringsKey = 1;
                    stringsDec = strings;
                    stringsCnt = 2;
                    stringsTmp = "";
                    break;
                case 1:
                    stringsDec[stringsCnt] = decStr;
                    stringsKey = 2;
                    stringsDec = strings;
                    stringsCnt = 3;
                    stringsTmp = "";
                    break;
                case 2:
                    stringsDec[stringsCnt] = decStr;
                    stringsKey = 3;
                    stringsDec = strings;
                    stringsCnt = 4;
                    stringsTmp = "";
                    break;
                case 3:
                    stringsDec[stringsCnt] = decStr;
                    stringsKey = 4;
                    stringsDec = strings;
                    stringsCnt = 5;
                    stringsTmp = "";
                    break;
                case 4:
                    stringsDec[stringsCnt] = decStr;
                    stringTable = strings;
                    break decode;
                default:
                    stringsDec[stringsCnt] = decStr;
                    stringsKey = 0;
                    stringsDec = strings;
                    stringsCnt = 1;
                    stringsTmp = "";
            }
        }
    }
}
