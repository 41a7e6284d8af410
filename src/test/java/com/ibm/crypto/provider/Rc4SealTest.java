/*
 * Tests the provider's RC4, ARCFOUR and SEAL stream ciphers, together with their key generators
 * and the RC4 key factory. Each RC4 or ARCFOUR case feeds the same msg buffers to the provider and
 * to SunJCE's ARCFOUR and compares the bytes. SEAL has no reference cipher here, so it is checked
 * by restarts, keystream prefixes, decryption round trips and a bit-distance test on its
 * keystream. Each test makes its own Cipher from the shared provider instance P.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** RC4, ARCFOUR and SEAL through the JCA, checked against SunJCE's ARCFOUR. */
class Rc4SealTest {

    private static final IBMJCE P = new IBMJCE();

    /**
     * Fills n bytes with i * 31 + seed, kept to the low 8 bits; msg(4, 1) gives 1, 32, 63, 94, and
     * at i = 9 the value 280 wraps to 24.
     */
    private static byte[] msg(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }

    /** Two messages, each ended by doFinal, one cut in update + doFinal and one ended by doFinal(), as SunJCE's ARCFOUR does them. */
    private static void agreesWithJdk(String name, SecretKey key) throws Exception {
        // One provider cipher runs the whole sequence, so every later check also tests how the
        // cipher state carries across doFinal calls.
        Cipher ours = Cipher.getInstance(name, P);
        Cipher jdk = Cipher.getInstance("ARCFOUR", "SunJCE");
        ours.init(Cipher.ENCRYPT_MODE, key);
        byte[] m1 = msg(300, 1), m2 = msg(77, 9);
        for (byte[] m : new byte[][] {m1, m2}) {
            // The reference is re-initialised before each message, so it starts the keystream
            // fresh; the provider, left uninitialised, must give the same bytes on its own after
            // each doFinal.
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "ARCFOUR"));
            assertArrayEquals(jdk.doFinal(m), ours.doFinal(m), name);
        }
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "ARCFOUR"));
        byte[] part = ours.update(m1, 0, 100), rest = ours.doFinal(m1, 100, 200);
        // Joins the 100 bytes from update with the 200 from doFinal into one 300-byte buffer,
        // which must equal a single 300-byte doFinal.
        byte[] both = Arrays.copyOf(part, 300);
        System.arraycopy(rest, 0, both, 100, 200);
        assertArrayEquals(jdk.doFinal(m1), both, name);
        ours.update(m1, 0, 100);
        ours.doFinal(); // ends the message without more input: the next one starts the keystream again
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "ARCFOUR"));
        assertArrayEquals(jdk.doFinal(m2), ours.doFinal(m2), name);
        // Decrypt mode must turn the reference ciphertext of m2 back into m2.
        ours.init(Cipher.DECRYPT_MODE, key);
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "ARCFOUR"));
        assertArrayEquals(m2, ours.doFinal(jdk.doFinal(m2)), name);
    }

    @Test
    void rc4WithKeyFromRc4Generator() throws Exception {
        KeyGenerator g = KeyGenerator.getInstance("RC4", P);
        // 128 bits, so the generated key must be 16 bytes.
        g.init(128);
        SecretKey k = g.generateKey();
        assertEquals(16, k.getEncoded().length);
        agreesWithJdk("RC4", k);
    }

    @Test
    void arcfourWithKeyFromArcfourGenerator() throws Exception {
        KeyGenerator g = KeyGenerator.getInstance("ARCFOUR", P);
        assertEquals(16, g.generateKey().getEncoded().length); // default size
        // 40 bits gives a 5-byte key.
        g.init(40);
        SecretKey k = g.generateKey();
        assertEquals(5, k.getEncoded().length);
        agreesWithJdk("ARCFOUR", k);
    }

    @Test
    void rc4SecretKeyFactory() throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("RC4", P);
        byte[] raw = msg(24, 5);
        // The 24 raw bytes must come back unchanged from getEncoded, and translateKey must return
        // an equal key.
        SecretKey k = f.generateSecret(new SecretKeySpec(raw, "RC4"));
        assertArrayEquals(raw, k.getEncoded());
        assertEquals(k, f.translateKey(k));
        // the key spec classes are looked up by hidden names
        assertThrows(InvalidKeySpecException.class, () -> f.getKeySpec(k, SecretKeySpec.class));
    }

    @Test
    void standardNamedKeyAndModesRefused() throws Exception {
        for (String name : new String[] {"RC4", "ARCFOUR"}) {
            Cipher c = Cipher.getInstance(name, P);
            // A plain SecretKeySpec is refused at init, and a mode/padding transformation is not
            // found at all.
            assertThrows(InvalidKeyException.class,
                () -> c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(msg(16, 0), "RC4")));
            assertThrows(NoSuchAlgorithmException.class,
                () -> Cipher.getInstance(name + "/ECB/NoPadding", P));
        }
    }

    @Test
    void rc4WrapUnwrap() throws Exception {
        Cipher c = Cipher.getInstance("RC4", P);
        // Wraps a 16-byte AES key and unwraps it under the same key; the result must equal the
        // original spec.
        SecretKey k = AesTest.blank(msg(16, 3));
        SecretKeySpec aes = new SecretKeySpec(msg(16, 7), "AES");
        c.init(Cipher.WRAP_MODE, k);
        byte[] w = c.wrap(aes);
        c.init(Cipher.UNWRAP_MODE, k);
        assertEquals(aes, c.unwrap(w, "AES", Cipher.SECRET_KEY));
    }

    @Test
    void sealWithKeyFromSealGenerator() throws Exception {
        KeyGenerator g = KeyGenerator.getInstance("SEAL", P);
        // A 128-bit size is refused, so generateKey below uses the generator's default size.
        assertThrows(InvalidParameterException.class, () -> g.init(128));
        SecretKey k = g.generateKey();
        Cipher c = Cipher.getInstance("SEAL", P);
        byte[] m = msg(100, 2), big = msg(3000, 2);
        c.init(Cipher.ENCRYPT_MODE, k);
        byte[] ct = c.doFinal(m);
        assertFalse(Arrays.equals(m, ct));
        assertArrayEquals(ct, c.doFinal(m)); // back to the state after init
        c.update(m);
        c.doFinal(); // so does a doFinal without input
        assertArrayEquals(ct, c.doFinal(m));
        byte[] bigCt = c.doFinal(big);
        // The 3000-byte ciphertext starts with the 100-byte one, since both start from the same
        // post-init keystream.
        assertArrayEquals(ct, Arrays.copyOf(bigCt, 100));
        c.init(Cipher.DECRYPT_MODE, k);
        assertArrayEquals(m, c.doFinal(ct));
        assertArrayEquals(big, c.doFinal(bigCt));
        // A 19-byte key is refused; the keys that are accepted in these tests are 20 bytes.
        assertThrows(InvalidKeyException.class,
            () -> c.init(Cipher.ENCRYPT_MODE, AesTest.blank(msg(19, 0))));
    }

    @Test
    void sealKeystreamBlocksAreNotNearCopies() throws Exception {
        Cipher c = Cipher.getInstance("SEAL", P);
        c.init(Cipher.ENCRYPT_MODE, AesTest.blank(msg(20, 4)));
        // Encrypting 2048 zero bytes returns the raw keystream.
        ByteBuffer ks = ByteBuffer.wrap(c.doFinal(new byte[2048]));
        int near = 0; // words of the second 1024-byte block within 4 bits of the first block's
        // Compares the 256 four-byte words at the same offsets in both halves; a word pair
        // differing in 4 bits or fewer counts as near.
        for (int i = 0; i < 1024; i += 4)
            if (Integer.bitCount(ks.getInt(i) ^ ks.getInt(1024 + i)) <= 4) near++;
        assertEquals(0, near);
    }

    @Test
    void sealWrapUnwrap() throws Exception {
        Cipher c = Cipher.getInstance("SEAL", P);
        SecretKey k = AesTest.blank(msg(20, 13));
        Key aes = new SecretKeySpec(msg(32, 8), "AES");
        c.init(Cipher.WRAP_MODE, k);
        byte[] w = c.wrap(aes);
        c.init(Cipher.UNWRAP_MODE, k);
        assertEquals(aes, c.unwrap(w, "AES", Cipher.SECRET_KEY));
    }
}
