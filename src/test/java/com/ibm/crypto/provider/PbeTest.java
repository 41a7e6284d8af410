package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import javax.crypto.Cipher;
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

    /** Encrypts MESSAGE with the provider's cipher and checks it against the JDK's, then decrypts it back. */
    private static void agreesWithJdk(String name, String jdkName) throws Exception {
        SecretKey key = SecretKeyFactory.getInstance(name, PROVIDER).generateSecret(new PBEKeySpec(PASSWORD));
        PBEParameterSpec params = new PBEParameterSpec(SALT, 1000);
        Cipher cipher = Cipher.getInstance(name, PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, key, params);
        byte[] encrypted = cipher.doFinal(MESSAGE);

        Cipher jdk = Cipher.getInstance(jdkName, "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(jdkName, "SunJCE")
                .generateSecret(new PBEKeySpec(PASSWORD)), params);
        assertArrayEquals(jdk.doFinal(MESSAGE), encrypted, name);

        cipher.init(Cipher.DECRYPT_MODE, key, params);
        assertArrayEquals(MESSAGE, cipher.doFinal(encrypted), name);
    }

    /** The key derivation asks for a digest (and provider) by a hidden, blank name. */
    private static void stopsAtDigestName(String name) throws Exception {
        SecretKey key = SecretKeyFactory.getInstance(name, PROVIDER).generateSecret(new PBEKeySpec(PASSWORD));
        Cipher cipher = Cipher.getInstance(name, PROVIDER);
        assertThrows(IllegalArgumentException.class,
                () -> cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(SALT, 1000)), name);
    }

    @Test
    void ciphersOnANamedDigestStopAtIt() throws Exception {
        for (String name : new String[] { "PBEWithSHAAnd128BitRC4", "PBEWithSHAAnd40BitRC4",
                "PBEWithMD2AndRC2", "PBEWithMD5AndRC2", "PBEWithSHA1AndRC2",
                "PBEWithSHAAnd128BitRC2", "PBEWithSHAAnd40BitRC2" }) {
            stopsAtDigestName(name);
        }
    }

    @Test
    void keyFactoryKeepsThePasswordAsTheJdkDoes() throws Exception {
        PBEKeySpec spec = new PBEKeySpec(PASSWORD);
        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES", PROVIDER).generateSecret(spec);
        assertArrayEquals(SecretKeyFactory.getInstance("PBEWithMD5AndDES", "SunJCE").generateSecret(spec).getEncoded(),
                key.getEncoded());
        assertThrows(InvalidKeySpecException.class, () -> SecretKeyFactory.getInstance("PBE", PROVIDER)
                .generateSecret(new PBEKeySpec("caf\u00e9".toCharArray())));
        assertThrows(InvalidKeySpecException.class, () -> SecretKeyFactory.getInstance("PBE", PROVIDER)
                .generateSecret(new PKCS5KeySpec()));
    }
}
