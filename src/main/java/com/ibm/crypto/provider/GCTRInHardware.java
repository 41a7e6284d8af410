package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;

/**
 * The GCM core of HardwareGcmCipher: GCTR on the hardware-aware AES engine AESCrypt.
 */
final class GCTRInHardware extends GCTR {

    @Override
    BlockCipher newCipher(Key key) throws InvalidKeyException {
        AESCrypt cipher = new AESCrypt();
        cipher.init(key);
        cipher.expandKey();
        return cipher;
    }
}
