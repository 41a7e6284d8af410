/*
 * Checks the provider's password-based encryption services against SunJCE and against the
 * exceptions they are expected to throw. The MD5/TripleDES test derives a key from the same
 * password, salt and iteration count in both providers. It then chains the plaintext by hand so
 * that this provider's cipher, run as ECB without padding, must reproduce SunJCE's CBC output
 * block for block. Every other PBE name is expected to throw at cipher init. The key factory must
 * encode the password exactly as SunJCE does.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import org.junit.jupiter.api.Test;

class PbeTest {

    private static final Provider PROVIDER = new IBMJCE();
    private static final char[] PASSWORD = "secret pass".toCharArray();
    private static final byte[] SALT = { 1, 2, 3, 4, 5, 6, 7, 8 };
    private static final byte[] MESSAGE = "a message of some thirty bytes".getBytes(StandardCharsets.US_ASCII);

    @Test
    void md5TripleDesDerivesTheJdksKeyAndRunsEcbWithoutPadding() throws Exception {
        // equal salt halves: the first half is reversed before the key is derived
        PBEParameterSpec params = new PBEParameterSpec(new byte[] { 1, 2, 3, 4, 1, 2, 3, 4 }, 1000);
        // Two whole DES blocks: the 30-byte message is cut to 16, so padding never enters this
        // provider's side.
        byte[] plain = Arrays.copyOf(MESSAGE, 16);
        Cipher jdk = Cipher.getInstance("PBEWithMD5AndTripleDES", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndTripleDES", "SunJCE")
                .generateSecret(new PBEKeySpec(PASSWORD)), params);
        // SunJCE pads, so cbc is 24 bytes (16 of data plus a full padding block), and only its
        // first 16 are compared below.
        byte[] cbc = jdk.doFinal(plain);
        // the hidden mode and padding names leave DESede in ECB without padding: feed it the
        // CBC chaining by hand, so that its blocks must equal the JDK's CBC blocks
        byte[] chained = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Block 0 is XORed with SunJCE's IV and block 1 with SunJCE's first ciphertext block,
            // exactly as CBC does; e.g. chained[9] = plain[9] ^ cbc[1].
            chained[i] = (byte) (plain[i] ^ (i < 8 ? jdk.getIV()[i] : cbc[i - 8]));
        }
        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndTripleDES", PROVIDER)
                .generateSecret(new PBEKeySpec(PASSWORD));
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndTripleDES", PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, key, params);
        // ECB over the pre-chained blocks yields SunJCE's CBC blocks only if both providers
        // derived the same key from password, salt and 1000 iterations.
        assertArrayEquals(Arrays.copyOf(cbc, 16), cipher.doFinal(chained));
        cipher.init(Cipher.DECRYPT_MODE, key, params);
        // Decryption undoes only the block cipher, so it returns the chained input, not the plain
        // text.
        assertArrayEquals(chained, cipher.doFinal(Arrays.copyOf(cbc, 16)));
        cipher.init(Cipher.ENCRYPT_MODE, key, params);
        // MESSAGE is 30 bytes, not a multiple of 8, so without padding doFinal must reject it.
        assertThrows(IllegalBlockSizeException.class, () -> cipher.doFinal(MESSAGE));
    }

    /** The key derivation asks for a digest (and provider) by a hidden, blank name. */
    private static void stopsAtDigestName(String name) throws Exception {
        // Key generation succeeds for every name; the exception is expected only at init.
        SecretKey key = SecretKeyFactory.getInstance(name, PROVIDER).generateSecret(new PBEKeySpec(PASSWORD));
        Cipher cipher = Cipher.getInstance(name, PROVIDER);
        // The algorithm name is the assertion message, so a failure reports which name did not
        // throw.
        assertThrows(IllegalArgumentException.class,
                () -> cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(SALT, 1000)), name);
    }

    @Test
    void ciphersOnANamedDigestStopAtIt() throws Exception {
        for (String name : new String[] { "PBEWithSHAAnd128BitRC4", "PBEWithSHAAnd40BitRC4",
                "PBEWithMD2AndDES", "PBEWithMD5AndDES", "PBEWithSHA1AndDES",
                "PBEWithMD2AndTripleDES", "PBEWithSHA1AndTripleDES",
                "PBEWithSHAAnd3KeyTripleDES", "PBEWithSHAAnd2KeyTripleDES",
                "PBEWithMD2AndRC2", "PBEWithMD5AndRC2", "PBEWithSHA1AndRC2",
                "PBEWithSHAAnd128BitRC2", "PBEWithSHAAnd40BitRC2" }) {
            stopsAtDigestName(name);
        }
    }

    @Test
    void keyFactoryKeepsThePasswordAsTheJdkDoes() throws Exception {
        PBEKeySpec spec = new PBEKeySpec(PASSWORD);
        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES", PROVIDER).generateSecret(spec);
        // The same spec goes to both factories, so the encoded key bytes must match SunJCE's
        // exactly.
        assertArrayEquals(SecretKeyFactory.getInstance("PBEWithMD5AndDES", "SunJCE").generateSecret(spec).getEncoded(),
                key.getEncoded());
        // A password with a non-ASCII character is refused by the generic PBE factory.
        assertThrows(InvalidKeySpecException.class, () -> SecretKeyFactory.getInstance("PBE", PROVIDER)
                .generateSecret(new PBEKeySpec("caf\u00e9".toCharArray())));
    }
}
