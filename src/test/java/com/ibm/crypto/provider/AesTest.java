package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class AesTest {

    private static final byte[] K = bytes(32, 1);
    private static final byte[] IV = bytes(16, 100);
    private static final byte[] MSG = bytes(64, 7);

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
        byte[] msg = Arrays.copyOf(MSG, len), out = new byte[len], back = new byte[len];
        mode.init(blank(K), new IvParameterSpec(IV));
        aes.expandKey();
        mode.encryptFinal(msg, 0, len, out, 0);
        assertArrayEquals(jdk(t, Cipher.ENCRYPT_MODE, K, IV, msg), out, t);
        ((FeedbackCipher) mode).reset();
        mode.decryptFinal(out, 0, len, back, 0);
        assertArrayEquals(msg, back, t);
        assertArrayEquals(IV, ((FeedbackCipher) mode).getIV());
    }

    @Test
    void ofbCtrPcbcCfbModesAgreeWithJdk() throws Exception {
        AesCrypt aes = new AesCrypt();
        OfbMode ofb = new OfbMode(16);
        ofb.setCipher(aes);
        agree("AES/OFB/NoPadding", ofb, aes, 53);
        OfbMode2 ofb8 = new OfbMode2(1);
        ofb8.setCipher(aes);
        agree("AES/OFB8/NoPadding", ofb8, aes, 53);
        CtsMode ctr = new CtsMode();
        ctr.setCipher(aes);
        agree("AES/CTR/NoPadding", ctr, aes, 53);
        CtrMode pcbc = new CtrMode();
        pcbc.setCipher(aes);
        agree("AES/PCBC/NoPadding", pcbc, aes, 64);
        CtsMode2 pcbc2 = new CtsMode2();
        pcbc2.setCipher(aes);
        agree("AES/PCBC/NoPadding", pcbc2, aes, 64);
        FeedbackModeParamCipher cfb = new FeedbackModeParamCipher(16);
        cfb.setCipher(aes);
        agree("AES/CFB/NoPadding", cfb, aes, 53);
    }

    @Test
    void ctrCounterCarriesAcrossBytes() throws Exception {
        AesCrypt aes = new AesCrypt();
        CtsMode ctr = new CtsMode();
        ctr.setCipher(aes);
        byte[] iv = new byte[16];
        Arrays.fill(iv, 8, 16, (byte) 0xff);
        ctr.init(blank(K), new IvParameterSpec(iv));
        aes.expandKey();
        byte[] out = new byte[40];
        ctr.encrypt(MSG, 0, 7, out, 0); // byte-wise: the key stream goes on across calls
        ctr.encrypt(MSG, 7, 33, out, 7);
        assertArrayEquals(jdk("AES/CTR/NoPadding", Cipher.ENCRYPT_MODE, K, iv, Arrays.copyOf(MSG, 40)), out);
    }

    @Test
    void pkcs5PaddingRules() {
        Pkcs5Padding p = new Pkcs5Padding();
        assertEquals(8, p.padLength(16));
        byte[] b = new byte[11];
        p.padWithLen(b, 8, 3);
        assertEquals(8, p.unpad(b, 0, 11));
        b[9] = 2;
        assertTrue(p.unpad(b, 0, 11) < 0);
        b[10] = 9;
        assertTrue(p.unpad(b, 0, 11) < 0);
    }
}
