/*
 * Checks the provider's AES cipher, key wrap, key factory and mode classes against the JDK's
 * SunJCE provider by running both on the same key, IV and message and comparing the bytes. Inputs
 * are fixed patterns from bytes(). blank() and factoryKey() give the key forms the provider's
 * cipher takes; a plain SecretKeySpec is refused. Mode classes are driven directly by agree(),
 * which inits the mode, expands the AesCrypt key, encrypts, resets and decrypts, so it checks both
 * the ciphertext and the round trip.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class AesTest {

    /**
     * Passed by instance to every getInstance call, so it need not be installed in
     * java.security.Security.
     */
    private static final IBMJCE PROVIDER = new IBMJCE();
    /**
     * K is an AES-256 key whose prefixes give the 128- and 192-bit keys. IV is one 16-byte block
     * and MSG is four blocks, of which the tests take prefixes.
     */
    private static final byte[] K = bytes(32, 1);
    private static final byte[] IV = bytes(16, 100);
    private static final byte[] MSG = bytes(64, 7);

    /**
     * Fills b[i] = seed + 37·i cut to a byte, so values wrap past 127: bytes(5, 1) gives 1, 38,
     * 75, 112, -107, the last being 149 - 256.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (seed + 37 * i);
        return b;
    }

    /** A key with the blank algorithm and format names that the code compares against. */
    static SecretKey blank(byte[] k) {
        return new SecretKey() {
            public String getAlgorithm() { return ""; }
            public String getFormat() { return ""; }
            public byte[] getEncoded() { return k.clone(); }
        };
    }

    private static byte[] jdk(String t, int mode, byte[] k, byte[] iv, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance(t, "SunJCE");
        SecretKeySpec ks = new SecretKeySpec(k, "AES");
        if (iv == null) c.init(mode, ks); else c.init(mode, ks, new IvParameterSpec(iv));
        return c.doFinal(in);
    }

    /** Drives a mode class over AesCrypt and compares it with the JDK's AES in that mode. */
    private static void agree(String t, BlockCipher mode, AesCrypt aes, int len) throws Exception {
        // Each mode used here keeps the length under NoPadding, CTS included when the last block
        // is partial, so out and back are len bytes.
        byte[] msg = Arrays.copyOf(MSG, len), out = new byte[len], back = new byte[len];
        mode.init(blank(K), new IvParameterSpec(IV));
        aes.expandKey();
        mode.encryptFinal(msg, 0, len, out, 0);
        assertArrayEquals(jdk(t, Cipher.ENCRYPT_MODE, K, IV, msg), out, t);
        ((FeedbackCipher) mode).reset();
        // Decryption must start from the state that encryption started from, and the reset() on
        // the FeedbackCipher view is relied on to restore it. Every mode passed in must therefore
        // be a FeedbackCipher.
        mode.decryptFinal(out, 0, len, back, 0);
        assertArrayEquals(msg, back, t);
    }

    /** The provider's own AES key, from its AES key factory. */
    private static SecretKey factoryKey(byte[] k) throws Exception {
        return javax.crypto.SecretKeyFactory.getInstance("AES", PROVIDER).generateSecret(new SecretKeySpec(k, "AES"));
    }

    @Test
    void aesThroughProviderIsEcbPkcs5() throws Exception {
        for (int ks : new int[] {16, 24, 32}) {
            byte[] k = Arrays.copyOf(K, ks);
            SecretKey key = factoryKey(k);
            // 5 is under one block. 16 fills a block and gains a whole pad block, giving 32 bytes
            // out. 37 ends mid-block and pads to 48.
            for (int len : new int[] {5, 16, 37}) {
                byte[] msg = Arrays.copyOf(MSG, len);
                Cipher c = Cipher.getInstance("AES", PROVIDER);
                c.init(Cipher.ENCRYPT_MODE, key);
                byte[] ct = c.doFinal(msg);
                assertArrayEquals(jdk("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, k, null, msg), ct);
                c.init(Cipher.DECRYPT_MODE, key);
                assertArrayEquals(msg, c.doFinal(ct));
            }
        }
    }

    @Test
    void standardKeyAndOtherTransformationsAreRefused() throws Exception {
        // The bare name resolves, but a plain SecretKeySpec is refused at init. All three full
        // transformations, ECB/PKCS5Padding included, fail at getInstance with some
        // GeneralSecurityException.
        Cipher c = Cipher.getInstance("AES", PROVIDER);
        // AesCrypt.java:29 compares the key's algorithm with a blank name
        assertThrows(java.security.InvalidKeyException.class,
            () -> c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(K, "AES")));
        for (String t : new String[] {"AES/ECB/PKCS5Padding", "AES/CBC/NoPadding", "AES/128/NoPadding"}) {
            assertThrows(java.security.GeneralSecurityException.class, () -> Cipher.getInstance(t, PROVIDER), t);
        }
    }

    @Test
    void badPkcs5PadIsBadPaddingException() throws Exception {
        byte[] block = Arrays.copyOf(MSG, 16);
        block[15] = 0; // a pad value of zero is never valid
        // Encrypting without padding gives a ciphertext that decrypts to a block ending in zero,
        // which the provider's unpadding must reject.
        byte[] ct = jdk("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, K, null, block);
        Cipher c = Cipher.getInstance("AES", PROVIDER);
        c.init(Cipher.DECRYPT_MODE, blank(K));
        assertThrows(javax.crypto.BadPaddingException.class, () -> c.doFinal(ct));
        // 20 bytes is not a multiple of 16, and that is reported as IllegalBlockSizeException, not
        // as bad padding.
        assertThrows(javax.crypto.IllegalBlockSizeException.class, () -> c.doFinal(new byte[20]));
    }

    @Test
    void aesWrapAgreesWithJdk() throws Exception {
        byte[] k = Arrays.copyOf(K, 16);
        SecretKey key = factoryKey(k);
        // Both keys are multiples of 8 bytes (32 and 24), the lengths that SunJCE's plain AESWrap
        // takes.
        for (SecretKey toWrap : new SecretKey[] {new SecretKeySpec(bytes(32, 9), "AES"),
                new SecretKeySpec(bytes(24, 9), "DESede")}) {
            Cipher w = Cipher.getInstance("AESWrap", PROVIDER);
            w.init(Cipher.WRAP_MODE, key);
            byte[] wrapped = w.wrap(toWrap);
            Cipher j = Cipher.getInstance("AESWrap", "SunJCE");
            j.init(Cipher.WRAP_MODE, new SecretKeySpec(k, "AES"));
            assertArrayEquals(j.wrap(toWrap), wrapped);
            w.init(Cipher.UNWRAP_MODE, key);
            assertArrayEquals(toWrap.getEncoded(), w.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
            // Flipping one bit after the comparison must make unwrap's integrity check fail.
            wrapped[3] ^= 1;
            assertThrows(java.security.InvalidKeyException.class, () -> w.unwrap(wrapped, "AES", Cipher.SECRET_KEY));
        }
    }

    @Test
    void aesWrapOfOddLengthKeysIsRfc5649() throws Exception {
        byte[] k = Arrays.copyOf(K, 16);
        // Neither 5 nor 20 is a multiple of 8, so the provider's AESWrap must give the padded form
        // that SunJCE calls AES/KWP/NoPadding.
        for (int len : new int[] {5, 20}) {
            SecretKey toWrap = new SecretKeySpec(bytes(len, 9), "HmacSHA1");
            Cipher w = Cipher.getInstance("AESWrap", PROVIDER);
            w.init(Cipher.WRAP_MODE, factoryKey(k));
            byte[] wrapped = w.wrap(toWrap);
            Cipher j = Cipher.getInstance("AES/KWP/NoPadding", "SunJCE");
            j.init(Cipher.WRAP_MODE, new SecretKeySpec(k, "AES"));
            assertArrayEquals(j.wrap(toWrap), wrapped, "length " + len);
            w.init(Cipher.UNWRAP_MODE, factoryKey(k));
            assertArrayEquals(toWrap.getEncoded(), w.unwrap(wrapped, "HmacSHA1", Cipher.SECRET_KEY).getEncoded());
        }
    }

    @Test
    void keyFactoryMakesKeysAndStopsAtKeySpecLookup() throws Exception {
        javax.crypto.SecretKeyFactory f = javax.crypto.SecretKeyFactory.getInstance("AES", PROVIDER);
        SecretKey made = f.generateSecret(new SecretKeySpec(K, "AES"));
        assertArrayEquals(K, made.getEncoded());
        // translateKey returns the provider's own key object itself but refuses a foreign
        // SecretKeySpec. The 5-byte key below is no AES key length.
        assertSame(made, f.translateKey(made));
        assertThrows(java.security.InvalidKeyException.class, () -> f.translateKey(new SecretKeySpec(K, "AES")));
        assertThrows(java.security.spec.InvalidKeySpecException.class,
            () -> f.generateSecret(new SecretKeySpec(new byte[5], "AES")));
        // AESKeyFactory.java:49 loads the key spec class by a blank name
        assertThrows(java.security.spec.InvalidKeySpecException.class, () -> f.getKeySpec(made, AESKeySpec.class));
    }

    @Test
    void modesAgreeWithJdk() throws Exception {
        // One AesCrypt serves every mode, and each agree call re-inits the mode and re-expands the
        // key. CBC and PCBC without padding need whole blocks, so they get 64 bytes. The rest get
        // 53 = 3·16 + 5, which covers a partial last block, and CTS is run on both lengths.
        AesCrypt aes = new AesCrypt();
        CipherBlockChainingMode cbc = new CipherBlockChainingMode();
        cbc.setCipher(aes);
        agree("AES/CBC/NoPadding", cbc, aes, 64);
        StealingFeedbackMode cts = new StealingFeedbackMode(aes);
        agree("AES/CTS/NoPadding", cts, aes, 53);
        agree("AES/CTS/NoPadding", cts, aes, 64);
        // The size argument matches the reference: 16 bytes for full-block OFB, 1 byte for OFB8,
        // and 16 for CFB below.
        OfbMode ofb = new OfbMode(16);
        ofb.setCipher(aes);
        agree("AES/OFB/NoPadding", ofb, aes, 53);
        OfbMode2 ofb8 = new OfbMode2(1);
        ofb8.setCipher(aes);
        agree("AES/OFB8/NoPadding", ofb8, aes, 53);
        CtrMode ctr = new CtrMode();
        ctr.setCipher(aes);
        agree("AES/CTR/NoPadding", ctr, aes, 53);
        PcbcMode pcbc = new PcbcMode();
        pcbc.setCipher(aes);
        agree("AES/PCBC/NoPadding", pcbc, aes, 64);
        FeedbackModeParamCipher cfb = new FeedbackModeParamCipher(16);
        cfb.setCipher(aes);
        agree("AES/CFB/NoPadding", cfb, aes, 53);
    }

    @Test
    void hardwareTwinRunsItsJavaPath() throws Exception {
        // AESCipherInHardware on AESCryptInHardware, whose hardware stand-in always says no
        AESCipherInHardware hw = new AESCipherInHardware();
        // The SPI methods are called directly, with a null SecureRandom. The 37 bytes must come
        // out as SunJCE's 48-byte ECB/PKCS5 ciphertext.
        hw.engineInit(Cipher.ENCRYPT_MODE, blank(K), (java.security.SecureRandom) null);
        byte[] msg = Arrays.copyOf(MSG, 37);
        assertArrayEquals(jdk("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, K, null, msg), hw.engineDoFinal(msg, 0, 37));
    }

    @Test
    void ctrCounterCarriesAcrossBytes() throws Exception {
        AesCrypt aes = new AesCrypt();
        CtrMode ctr = new CtrMode();
        ctr.setCipher(aes);
        byte[] iv = new byte[16];
        // Setting the low eight bytes to 0xff puts the counter at its wrap point. After the first
        // block those bytes become zero and byte 7 goes from 00 to 01. Only a counter that carries
        // across all 16 bytes, as SunJCE's does, matches over the three blocks.
        Arrays.fill(iv, 8, 16, (byte) 0xff);
        ctr.init(blank(K), new IvParameterSpec(iv));
        aes.expandKey();
        byte[] out = new byte[40];
        ctr.encrypt(MSG, 0, 7, out, 0); // byte-wise: the key stream goes on across calls
        // 7 + 33 = 40. This call starts 7 bytes into the first key-stream block, so that block's
        // remaining 9 bytes must be used before a new block is made.
        ctr.encrypt(MSG, 7, 33, out, 7);
        assertArrayEquals(jdk("AES/CTR/NoPadding", Cipher.ENCRYPT_MODE, K, iv, Arrays.copyOf(MSG, 40)), out);
    }
}
