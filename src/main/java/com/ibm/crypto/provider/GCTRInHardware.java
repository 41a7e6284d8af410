/*
 * Gives GCTR its block engine: a new AESCryptInHardware that gets the key through init and then
 * expandKey, in that order, before it is returned for use.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;

/**
 * The GCM core of HardwareGcmCipher: GCTR on the hardware-aware AES engine AESCryptInHardware.
 */
final class GCTRInHardware extends GCTR {

    @Override
    BlockCipher newCipher(Key key) throws InvalidKeyException {
        AESCryptInHardware cipher = new AESCryptInHardware();
        cipher.init(key);
        cipher.expandKey();
        return cipher;
    }
}
