/*
 * Tests the provider's Blowfish, RC2 and MARS ciphers. roundTrip encrypts, checks that decryption
 * restores the input and returns the ciphertext. That ciphertext is then compared either with
 * SunJCE's ECB/PKCS5Padding output or with a fixed known-answer block. RC2 and MARS keys come from
 * AesTest.blank, and Blowfish keys from the provider's own key generator. The last tests pin which
 * keys, inputs and transformation names are refused.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.HexFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class BlowfishRc2MarsTest {

    private static final Provider P = new IBMJCE();
    private static final byte[] MSG = bytes(53, 7);

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // Same pattern as AesTest.bytes: bytes(2, 7) gives 7 and 44.
        for (int i = 0; i < n; i++) b[i] = (byte) (seed + 37 * i);
        return b;
    }

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    /** Encrypts with the provider, checks that it decrypts back, and returns the ciphertext. */
    private static byte[] roundTrip(String alg, SecretKey key, RC2ParameterSpec spec, byte[] msg) throws Exception {
        Cipher c = Cipher.getInstance(alg, P);
        // The Blowfish and MARS callers pass a null spec, so init gets null parameters for them.
        c.init(Cipher.ENCRYPT_MODE, key, spec);
        byte[] ct = c.doFinal(msg);
        c.init(Cipher.DECRYPT_MODE, key, spec);
        assertArrayEquals(msg, c.doFinal(ct), alg);
        return ct;
    }

    private static byte[] jdk(String t, byte[] k, RC2ParameterSpec spec, byte[] msg) throws Exception {
        Cipher c = Cipher.getInstance(t, "SunJCE");
        // The JDK key's algorithm is the transformation up to its first slash, so
        // "RC2/ECB/PKCS5Padding" gives "RC2".
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, t.substring(0, t.indexOf('/'))), spec);
        return c.doFinal(msg);
    }

    @Test
    void blowfishWithOwnGeneratorKeyAgreesWithJdk() throws Exception {
        KeyGenerator g = KeyGenerator.getInstance("Blowfish", P);
        // Generates 8-, 16- and 56-byte keys, the largest being Blowfish's 448-bit maximum.
        for (int bits : new int[] {64, 128, 448}) {
            g.init(bits);
            SecretKey key = g.generateKey();
            assertArrayEquals(jdk("Blowfish/ECB/PKCS5Padding", key.getEncoded(), null, MSG),
                roundTrip("Blowfish", key, null, MSG), "bits " + bits);
        }
    }

    @Test
    void rc2WithBlankKeyAgreesWithJdk() throws Exception {
        byte[] k = bytes(16, 3);
        // The same 16-byte key runs with 128 and 40 effective bits and with no spec, and SunJCE
        // must agree in each case.
        for (RC2ParameterSpec spec : new RC2ParameterSpec[] {new RC2ParameterSpec(128), new RC2ParameterSpec(40), null}) {
            assertArrayEquals(jdk("RC2/ECB/PKCS5Padding", k, spec, MSG), roundTrip("RC2", AesTest.blank(k), spec, MSG));
        }
        byte[] k5 = bytes(5, 9);   // a 40-bit key; no spec: the key's own length in bits
        assertArrayEquals(jdk("RC2/ECB/PKCS5Padding", k5, null, MSG), roundTrip("RC2", AesTest.blank(k5), null, MSG));
    }

    @Test
    void rc2EngineMatchesRfc2268Vectors() throws Exception {
        // Each row holds a key, its effective key bits, one plaintext block and the expected
        // ciphertext block, all in hex.
        String[][] v = {{"0000000000000000", "63", "0000000000000000", "ebb773f993278eff"},
            {"ffffffffffffffff", "64", "ffffffffffffffff", "278b27e42e2f0d49"},
            {"88bca90e90875a7f0f79c384627bafb2", "128", "0000000000000000", "2269552ab0f85ca6"}};
        for (String[] t : v) {
            // RC2Core is driven directly, with no mode or padding, so it encrypts exactly one
            // 8-byte block.
            RC2Core e = new RC2Core();
            e.init(AesTest.blank(hex(t[0])), new RC2ParameterSpec(Integer.parseInt(t[1])));
            byte[] out = new byte[8];
            e.encrypt(hex(t[2]), 0, 8, out, 0);
            assertArrayEquals(hex(t[3]), out);
        }
    }

    @Test
    void marsMatchesPublishedVectors() throws Exception {
        // known-answer vectors of the MARS AES submission (128-, 192- and 256-bit keys)
        String[][] v = {{"00000000000000000000000000000000", "00000000000000000000000000000000",
            "dcc07b8dfb0738d6e30a22dfcf27e886"},
            {"cb14a1776abbc1cdafe7243def2cea02", "f94512a9b42d034ec4792204d708a69b",
            "225da2cb64b73f79069f21a5e3cb8522"},
            {"000000000000000000000000000000000000000000000000", "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa",
            "97778747d60e425c2b4202599db856fb"},
            {"fba167983e7aef22317ce28c02aae1a3e8e5cc3cedbea82a99dbc39ad65e7227",
            "1344aba4d3c44708a8a72116d4f49384", "458335d95ea42a9f4dccd41aecc2390d"}};
        for (String[] t : v) {
            // MARS output here is as long as its 16-byte input, with no padding, so one block in
            // must give exactly the one-block vector.
            assertArrayEquals(hex(t[2]), roundTrip("MARS", AesTest.blank(hex(t[0])), null, hex(t[1])));
        }
    }

    @Test
    void multiPartUpdatesGiveTheJdksResult() throws Exception {
        SecretKey key = AesTest.blank(bytes(16, 3));
        byte[] whole = jdk("RC2/ECB/PKCS5Padding", bytes(16, 3), null, MSG);
        Cipher c = Cipher.getInstance("RC2", P);
        c.init(Cipher.ENCRYPT_MODE, key);
        // Chunks of 5, 20 and 28 bytes split the 53-byte message off the 8-byte boundaries, so the
        // cipher must carry partial blocks between calls. Joined, the pieces must equal SunJCE's
        // one-shot result.
        byte[] a = c.update(MSG, 0, 5), b = c.update(MSG, 5, 20), d = c.doFinal(MSG, 25, 28);
        byte[] parts = new byte[a.length + b.length + d.length];
        System.arraycopy(a, 0, parts, 0, a.length);
        System.arraycopy(b, 0, parts, a.length, b.length);
        System.arraycopy(d, 0, parts, a.length + b.length, d.length);
        assertArrayEquals(whole, parts);
    }

    @Test
    void badInputIsRefused() throws Exception {
        Cipher bf = Cipher.getInstance("Blowfish", P);
        assertThrows(InvalidKeyException.class, () -> bf.init(Cipher.ENCRYPT_MODE, AesTest.blank(new byte[3])));
        // a last block that does not end in PKCS#5 padding
        byte[] k = bytes(8, 1);
        bf.init(Cipher.DECRYPT_MODE, AesTest.blank(k));
        // An all-zero block encrypted without padding decrypts to a last byte of 0, which no
        // PKCS#5 pad can end with.
        byte[] bad = jdk("Blowfish/ECB/NoPadding", k, null, new byte[8]);
        assertThrows(BadPaddingException.class, () -> bf.doFinal(bad));
        Cipher rc2 = Cipher.getInstance("RC2", P);
        // RC2 allows 1 to 1024 effective key bits, so 2000 must fail as a parameter error, not a
        // key error.
        assertThrows(InvalidAlgorithmParameterException.class,
            () -> rc2.init(Cipher.ENCRYPT_MODE, AesTest.blank(k), new RC2ParameterSpec(2000)));
        Cipher mars = Cipher.getInstance("MARS", P);
        // The provider refuses a 15-byte MARS key and accepts 16. With no padding, a 17-byte input
        // then fails on block size.
        assertThrows(InvalidKeyException.class, () -> mars.init(Cipher.ENCRYPT_MODE, AesTest.blank(new byte[15])));
        mars.init(Cipher.ENCRYPT_MODE, AesTest.blank(new byte[16]));
        assertThrows(IllegalBlockSizeException.class, () -> mars.doFinal(new byte[17]));   // no padding
    }

    @Test
    void modeAndPaddingNamesStopAtTheHiddenNames() {
        // each mode name is read as the hidden CFB prefix followed by a bit count
        for (String t : new String[] {"Blowfish/ECB/PKCS5Padding", "RC2/CBC/NoPadding", "MARS/ECB/NoPadding"}) {
            assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance(t, P), t);
        }
        // a bit count passes as CFB; then every padding name meets a hidden one
        for (String t : new String[] {"Blowfish/64/PKCS5Padding", "RC2/64/NoPadding", "MARS/128/NoPadding"}) {
            assertThrows(NoSuchPaddingException.class, () -> Cipher.getInstance(t, P), t);
        }
    }
}
