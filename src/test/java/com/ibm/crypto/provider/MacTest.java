/*
 * Checks the provider's MAC, HMAC key generator and password-based key-derivation services through
 * the JCA. SunJCE's PBKDF2 factories serve as the reference for derived bytes. PW and SALT feed
 * both providers, so outputs can be compared byte for byte. Several tests pin the exceptions
 * raised by the HMAC Macs, the PBKDF2WithHmacSHA1 factory and PBM, so a change along those paths
 * shows up as a failure.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

/** MACs and key derivation through the JCA, checked against SunJCE. */
class MacTest {

    /**
     * One provider instance is shared by all tests, which only ask it for services.
     */
    private static final IBMJCE P = new IBMJCE();

    private static final char[] PW = "password".toCharArray();
    /**
     * SALT is 16 bytes of ASCII text.
     */
    private static final byte[] SALT = "NaCl-and-pepper!".getBytes();

    @Test
    void hmacsStopAtHiddenDigestName() {
        // each HMAC asks MessageDigest.getInstance for a hidden (blank) algorithm and provider
        for (String name : new String[] {"HmacMD2", "HmacSHA1", "HmacSHA224", "HmacSHA256",
                                          "HmacSHA384", "HmacSHA512"}) {
            // Mac.getInstance wraps the provider's failure in NoSuchAlgorithmException; the cause
            // is then checked. Passing name as the message makes a failure report which HMAC
            // broke.
            NoSuchAlgorithmException e = assertThrows(NoSuchAlgorithmException.class,
                () -> Mac.getInstance(name, P), name);
            assertInstanceOf(IllegalArgumentException.class, e.getCause(), name);
        }
    }

    @Test
    void hmacKeyGeneratorsGiveBlockSizedKeys() throws Exception {
        String[] names = {"HmacMD2", "HmacMD5", "HmacSHA1", "HmacSHA224", "HmacSHA256",
                          "HmacSHA384", "HmacSHA512"};
        int[] blockBytes = {16, 64, 64, 64, 64, 128, 128}; // the hash's block size
        for (int i = 0; i < names.length; i++) {
            KeyGenerator g = KeyGenerator.getInstance(names[i], P);
            SecretKey k = g.generateKey();
            assertEquals(blockBytes[i], k.getEncoded().length, names[i]);
            // init takes bits, so 200 bits must give 200 / 8 = 25 key bytes for every algorithm.
            g.init(200);
            assertEquals(25, g.generateKey().getEncoded().length, names[i]);
        }
    }

    /**
     * Derives with the provider's PKCS5DerivedKey factory, naming hmac as the PRF. It does the
     * same with SunJCE's "PBKDF2With" + hmac factory, for example PBKDF2WithHmacSHA256, using the
     * same password, salt, 1000 iterations and bit length. The encoded bytes must match.
     */
    private static void derivesLikeJdk(String hmac, int bits) throws Exception {
        SecretKeyFactory ours = SecretKeyFactory.getInstance("PKCS5DerivedKey", P);
        SecretKey k = ours.generateSecret(new PKCS5DerivedKeySpec(PW, SALT, 1000, bits, hmac));
        SecretKey jdk = SecretKeyFactory.getInstance("PBKDF2With" + hmac, "SunJCE")
            .generateSecret(new PBEKeySpec(PW, SALT, 1000, bits));
        assertArrayEquals(jdk.getEncoded(), k.getEncoded(), hmac + " " + bits);
    }

    @Test
    void pkcs5DerivedKeyMatchesJdkPbkdf2() throws Exception {
        // 128 bits is 16 bytes, less than one 20-byte SHA-1 output, so only part of the first
        // block is kept.
        derivesLikeJdk("HmacSHA1", 128);
        // 328 bits is 41 bytes, which is 20 + 20 + 1.
        derivesLikeJdk("HmacSHA1", 328);   // three blocks, the last one cut
        derivesLikeJdk("HmacSHA256", 256);
    }

    @Test
    void pkcs5DerivedKeyFactoryRules() throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PKCS5DerivedKey", P);
        SecretKey k = f.generateSecret(new PKCS5DerivedKeySpec(PW, SALT, 10, 128, "HmacSHA1"));
        // Translating one of the factory's own keys returns the same object.
        assertSame(k, f.translateKey(k));
        // A PBEKeySpec is not a PKCS5DerivedKeySpec, so generateSecret refuses it.
        assertThrows(InvalidKeySpecException.class, () -> f.generateSecret(new PBEKeySpec(PW)));
        // the key spec class is looked up by a hidden name: PKCS5DerivedKeyFactory.java:55
        assertThrows(InvalidKeySpecException.class,
            () -> f.getKeySpec(k, PKCS5DerivedKeySpec.class));
    }

    @Test
    void pbkdf2HmacSha1Factory() throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", P);
        PBEKeySpec spec = new PBEKeySpec(PW, SALT, 1000, 160);
        // the PRF name is hidden: PBKDF2HmacSHA1Factory.java:27
        assertThrows(InvalidKeySpecException.class, () -> f.generateSecret(spec));
        SecretKey jdk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "SunJCE").generateSecret(spec);
        // A key made by SunJCE is turned back into a PBEKeySpec that carries the same password,
        // salt, count and length.
        PBEKeySpec back = (PBEKeySpec) f.getKeySpec(jdk, PBEKeySpec.class);
        assertArrayEquals(PW, back.getPassword());
        assertArrayEquals(SALT, back.getSalt());
        assertEquals(1000, back.getIterationCount());
        assertEquals(160, back.getKeyLength());
        // A key that is not from PBKDF2, here an AES SecretKeySpec, is refused by getKeySpec.
        assertThrows(InvalidKeySpecException.class,
            () -> f.getKeySpec(new SecretKeySpec(SALT, "AES"), PBEKeySpec.class));
        // translateKey compares the key's algorithm with a hidden name: PBKDF2HmacSHA1Factory.java:46
        assertThrows(InvalidKeyException.class, () -> f.translateKey(jdk));
    }

    @Test
    void pbmStopsAtHiddenOneWayFunctionName() throws Exception {
        Mac pbm = Mac.getInstance("PBM", P);
        SecretKey k = new SecretKeySpec(SALT, "PBM");
        AlgorithmId sha1 = new AlgorithmId(new ObjectIdentifier("1.3.14.3.2.26"));
        AlgorithmId hmacSha1 = new AlgorithmId(new ObjectIdentifier("1.3.6.1.5.5.8.1.2"));
        // no PBMParameterSpec: Mac.init(key) wraps PBM's InvalidAlgorithmParameterException
        assertInstanceOf(InvalidAlgorithmParameterException.class,
            assertThrows(InvalidKeyException.class, () -> pbm.init(k)).getCause());
        // SHA-1 is compared with hidden (blank) names: PBM.java:96
        assertThrows(InvalidAlgorithmParameterException.class,
            () -> pbm.init(k, new PBMParameterSpec(SALT, sha1, 1000, hmacSha1)));
    }
}
