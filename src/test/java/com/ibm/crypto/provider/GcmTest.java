/*
 * Checks the provider's AES-GCM code against SunJCE's AES/GCM/NoPadding output, which the jdk
 * helper computes from the same key, IV, tag length and AAD. The low-level GCTR and GCTRInHardware
 * classes are driven through initKey, setT, gcm_ae and gcm_ad. The SoftwareGcmCipher and
 * HardwareGcmCipher engines are driven through init, setAAD, encrypt and decrypt. bytes builds
 * fixed inputs, so every run compares the same vectors. The last tests pin the exceptions and
 * results of the provider's JCA-facing Cipher, AlgorithmParameters and AlgorithmParameterGenerator
 * entries for GCM.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.Provider;
import java.util.Arrays;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class GcmTest {

    /**
     * JUnit creates a new test instance per test method, so each test gets its own IBMJCE.
     */
    private final Provider provider = new IBMJCE();

    /**
     * Fills len bytes with seed + 7 * i, cut to a byte; for example bytes(3, 5) gives {5, 12, 19}.
     * Different seeds give different vectors, and len 0 gives an empty array.
     */
    private static byte[] bytes(int len, int seed) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (seed + 7 * i);
        }
        return b;
    }

    /**
     * Builds the reference result. Each AAD array is fed to SunJCE in the order given, before
     * doFinal, so the return is the ciphertext followed by tagBits / 8 tag bytes. Passing no aads
     * means the message has no AAD.
     */
    private static byte[] jdk(byte[] k, int tagBits, byte[] iv, byte[] plain, byte[]... aads)
            throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(tagBits, iv));
        for (byte[] a : aads) {
            c.updateAAD(a);
        }
        return c.doFinal(plain);
    }

    @Test
    void gctrAgreesWithJdk() throws Exception {
        // 37 bytes is two full 16-byte blocks plus 5 bytes, so the last counter block is used only
        // in part.
        byte[] plain = bytes(37, 3);
        for (int keyLen : new int[] {16, 24, 32}) {
            for (byte[] aad : new byte[][] {new byte[0], bytes(20, 9)}) {
                // A 12-byte IV is used directly as the initial counter block. IVs of 16 bytes and
                // 1 byte must first be hashed through GHASH, so both derivations are compared.
                for (byte[] iv : new byte[][] {bytes(12, 5), bytes(16, 6), bytes(1, 2)}) {
                    // With 96 bits, gcm_ae must return exactly 12 tag bytes for the concatenation
                    // to equal SunJCE's output.
                    for (int tagBits : new int[] {128, 96}) {
                        byte[] k = bytes(keyLen, keyLen);
                        for (GCTR g : new GCTR[] {new GCTR(), new GCTRInHardware()}) {
                            g.initKey(AesTest.blank(k));
                            g.setT(tagBits);
                            byte[] out = new byte[plain.length];
                            // gcm_ae writes the ciphertext into out, which is sized to the
                            // plaintext, and returns the tag separately.
                            byte[] tag = g.gcm_ae(iv, plain, aad, out);
                            assertArrayEquals(jdk(k, tagBits, iv, plain, aad), CryptoUtil.concatBytes(out, tag));
                            // Decrypting with the same IV, AAD and returned tag must give back the
                            // plaintext.
                            assertArrayEquals(plain, g.gcm_ad(iv, out, aad, tag));
                        }
                    }
                }
            }
        }
    }

    @Test
    void changedTagByteIsRefused() throws Exception {
        GCTR g = new GCTR();
        g.initKey(AesTest.blank(bytes(16, 1)));
        g.setT(128);
        byte[] iv = bytes(12, 4);
        byte[] out = new byte[21];
        byte[] tag = g.gcm_ae(iv, bytes(21, 8), bytes(5, 0), out);
        // Flipping the low bit of the last tag byte must make gcm_ad throw rather than return
        // data.
        tag[15] ^= 1;
        assertThrows(AEADBadTagException.class, () -> g.gcm_ad(iv, out, bytes(5, 0), tag));
    }

    @Test
    void engineAppendsAadAndClearsItAfterEachMessage() throws Exception {
        byte[] k = bytes(16, 2), iv = bytes(12, 1), plain = bytes(19, 5);
        byte[] a1 = bytes(7, 1), a2 = bytes(30, 2);
        SoftwareGcmCipher e = new SoftwareGcmCipher();
        e.init(AesTest.blank(k), new GCMParameterSpec(128, iv));
        // Two setAAD calls are expected to be joined in call order, matching SunJCE fed a1 and
        // then a2.
        e.setAAD(a1);
        e.setAAD(a2);
        // The output holds the ciphertext followed by the full 16-byte tag.
        byte[] out = new byte[plain.length + 16];
        e.encrypt(plain, 0, plain.length, out, 0);
        assertArrayEquals(jdk(k, 128, iv, plain, a1, a2), out);
        // The same engine and IV are reused with no setAAD in between. The result must equal a
        // no-AAD encryption, so AAD does not carry over to the next message.
        e.encrypt(plain, 0, plain.length, out, 0);
        assertArrayEquals(jdk(k, 128, iv, plain), out);

        // The tag is handed over through setTag. The full out buffer, tag bytes included, is
        // passed as input, while back is sized to the plaintext only.
        e.setTag(Arrays.copyOfRange(out, plain.length, out.length));
        byte[] back = new byte[plain.length];
        e.decrypt(out, 0, out.length, back, 0);
        assertArrayEquals(plain, back);
    }

    @Test
    void hardwareTwinAppendsAadAndClearsItToo() throws Exception {
        // A 32-byte key selects AES-256, and 33 bytes leave a 1-byte final block.
        byte[] k = bytes(32, 4), iv = bytes(12, 9), plain = bytes(33, 1);
        HardwareGcmCipher e = new HardwareGcmCipher();
        e.init(AesTest.blank(k), new GCMParameterSpec(128, iv));
        e.setAAD(bytes(3, 3));
        e.setAAD(bytes(17, 4));
        byte[] out = new byte[plain.length + 16];
        e.encrypt(plain, 0, plain.length, out, 0);
        assertArrayEquals(jdk(k, 128, iv, plain, bytes(3, 3), bytes(17, 4)), out);
        e.encrypt(plain, 0, plain.length, out, 0);
        assertArrayEquals(jdk(k, 128, iv, plain), out);
    }

    @Test
    void cipherStopsAtHiddenParameterName() throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding", provider);
        SecretKey key = AesTest.blank(bytes(16, 0));
        // The test pins the current outcomes: a RuntimeException when init is given a
        // GCMParameterSpec, and a NumberFormatException when no parameters are given.
        assertThrows(RuntimeException.class, () -> c.init(Cipher.ENCRYPT_MODE, key,
                new GCMParameterSpec(128, bytes(12, 0))));
        assertThrows(NumberFormatException.class, () -> c.init(Cipher.ENCRYPT_MODE, key));
    }

    @Test
    void gcmParametersKeepTheSpec() throws Exception {
        AlgorithmParameters p = AlgorithmParameters.getInstance("GCM", provider);
        p.init(new GCMParameterSpec(96, bytes(12, 3)));
        // The tag length and IV given to init must come back unchanged, while getEncoded is
        // expected to throw IOException.
        GCMParameterSpec spec = p.getParameterSpec(GCMParameterSpec.class);
        assertEquals(96, spec.getTLen());
        assertArrayEquals(bytes(12, 3), spec.getIV());
        assertThrows(IOException.class, p::getEncoded);
    }

    @Test
    void gcmParameterGeneratorStopsAtHiddenProviderName() throws Exception {
        AlgorithmParameterGenerator g = AlgorithmParameterGenerator.getInstance("GCM", provider);
        // Before init, generateParameters is expected to return null, and init(128) to throw
        // IllegalArgumentException.
        assertNull(g.generateParameters());
        assertThrows(IllegalArgumentException.class, () -> g.init(128));
    }
}
