/*
 * Tests the provider's DES and triple-DES ciphers, key generators and DES key factory against
 * SunJCE. matchesJdk encrypts 8, 16 and 21 bytes with the provider's cipher under a given name,
 * compares each result with SunJCE's ECB/PKCS5Padding output for the same key bytes, then decrypts
 * it back. The other tests check key length and parity, multi-part updates, and the errors raised
 * for bad ciphertext and for mode names.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class DesTest {

    private final Provider provider = new IBMJCE();

    private static byte[] data(int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            // Bytes follow i*37+11 modulo 256, so data(3) is 11, 48, 85.
            b[i] = (byte) (i * 37 + 11);
        }
        return b;
    }

    /** The JDK's ECB/PKCS5Padding encryption with the same key bytes. */
    private static byte[] jdk(String alg, byte[] key, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance(alg + "/ECB/PKCS5Padding", "SunJCE");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg));
        return c.doFinal(in);
    }

    /** Encrypts 8, 16 and 21 bytes with the provider's cipher, as the JDK does, and back. */
    private void matchesJdk(String name, String alg, SecretKey key) throws Exception {
        Cipher c = Cipher.getInstance(name, provider);
        // 8 and 16 bytes are whole blocks, so PKCS#5 adds a full 8-byte pad block. 21 bytes leaves
        // a 5-byte tail that is padded to 24.
        for (int len : new int[] {8, 16, 21}) {
            byte[] plain = data(len);
            // init runs again for each length, so every doFinal starts with no buffered input.
            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] enc = c.doFinal(plain);
            assertArrayEquals(jdk(alg, key.getEncoded(), plain), enc, name + " " + len);
            c.init(Cipher.DECRYPT_MODE, key);
            assertArrayEquals(plain, c.doFinal(enc), name + " " + len);
        }
    }

    @Test
    void desEncryptsAsJdkEcbPkcs5() throws Exception {
        matchesJdk("DES", "DES", KeyGenerator.getInstance("DES", provider).generateKey());
    }

    @Test
    void dcnpComputesDesEcbPkcs5() throws Exception {
        // Its mode and padding names are hidden, so it falls back to DESCipher's default.
        matchesJdk("DES/CBC/NoPadding", "DES", KeyGenerator.getInstance("DES", provider).generateKey());
    }

    @Test
    void desedeEncryptsAsJdkEcbPkcs5() throws Exception {
        SecretKey key = KeyGenerator.getInstance("DESede", provider).generateKey();
        assertEquals(24, key.getEncoded().length);
        matchesJdk("DESede", "DESede", key);
    }

    @Test
    void twoKeyDesedeEncryptsAsJdk() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("TripleDES", provider);
        // 112 bits asks for a two-key triple-DES key. It is still encoded as 24 bytes, and the
        // assertion checks that its last 8 bytes equal its first 8, which lets SunJCE's DESede use
        // it unchanged.
        generator.init(112);
        SecretKey key = generator.generateKey();
        byte[] raw = key.getEncoded();
        assertArrayEquals(Arrays.copyOfRange(raw, 0, 8), Arrays.copyOfRange(raw, 16, 24));
        matchesJdk("TripleDES", "DESede", key);
    }

    @Test
    void keyGeneratorsGiveOddParity() throws Exception {
        assertEquals(8, KeyGenerator.getInstance("DES", provider).generateKey().getEncoded().length);
        for (String name : new String[] { "DES", "DESede" }) {
            for (byte b : KeyGenerator.getInstance(name, provider).generateKey().getEncoded()) {
                // DES keys carry odd parity in each byte, so every byte has an odd number of set
                // bits. For example, 0x01 passes and 0x03 fails.
                assertEquals(1, Integer.bitCount(b & 0xff) % 2, name);
            }
        }
    }

    @Test
    void desKeyFactoryAsJdkThenStopsAtGetKeySpec() throws Exception {
        byte[] bytes = data(8);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES", provider);
        SecretKey key = factory.generateSecret(new DESKeySpec(bytes));
        // For the same DESKeySpec, the provider's factory must give the same key bytes as
        // SunJCE's.
        assertArrayEquals(SecretKeyFactory.getInstance("DES", "SunJCE")
                .generateSecret(new DESKeySpec(bytes)).getEncoded(), key.getEncoded());
        assertThrows(InvalidKeySpecException.class, () -> factory.getKeySpec(key, DESKeySpec.class));
    }

    @Test
    void multiBlockUpdatesMatchOneShot() throws Exception {
        SecretKey key = KeyGenerator.getInstance("DESede", provider).generateKey();
        byte[] plain = data(100);
        Cipher c = Cipher.getInstance("DESede", provider);
        c.init(Cipher.ENCRYPT_MODE, key);
        // Updates of 13, 50 and 37 bytes cross the 8-byte boundaries unevenly, so partial blocks
        // must carry between calls. The 100-byte total then gets 4 pad bytes, making 104.
        byte[] a = c.update(plain, 0, 13);
        byte[] b = c.update(plain, 13, 50);
        byte[] d = c.doFinal(plain, 63, 37);
        byte[] all = new byte[a.length + b.length + d.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        System.arraycopy(d, 0, all, a.length + b.length, d.length);
        assertArrayEquals(jdk("DESede", key.getEncoded(), plain), all);
    }

    @Test
    void badCiphertextIsRefused() throws Exception {
        byte[] bytes = data(8);
        SecretKey key = SecretKeyFactory.getInstance("DES", provider).generateSecret(new DESKeySpec(bytes));
        Cipher c = Cipher.getInstance("DES", provider);
        c.init(Cipher.DECRYPT_MODE, key);
        // 12 bytes is not a multiple of the 8-byte block, so decryption fails on size before
        // padding is looked at.
        assertThrows(IllegalBlockSizeException.class, () -> c.doFinal(new byte[12]));
        Cipher jdk = Cipher.getInstance("DES/ECB/NoPadding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes, "DES"));
        byte[] enc = jdk.doFinal(new byte[8]); // decrypts to a last byte 0: no valid padding
        c.init(Cipher.DECRYPT_MODE, key);
        assertThrows(BadPaddingException.class, () -> c.doFinal(enc));
        Cipher jdkPadded = Cipher.getInstance("DES/ECB/PKCS5Padding", "SunJCE");
        jdkPadded.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes, "DES"));
        // SunJCE's own PKCS#5 decryption refuses the same block, which shows the failure comes
        // from the block itself.
        assertThrows(BadPaddingException.class, () -> jdkPadded.doFinal(enc));
    }

    @Test
    void namedModesStopAtHiddenNames() {
        // Explicit mode and padding names like these fail at getInstance. DES/CBC/NoPadding is the
        // only name with a mode that the tests here accept.
        assertThrows(NoSuchAlgorithmException.class,
                () -> Cipher.getInstance("DES/CBC/PKCS5Padding", provider));
        assertThrows(NoSuchAlgorithmException.class,
                () -> Cipher.getInstance("DESede/ECB/NoPadding", provider));
    }
}
