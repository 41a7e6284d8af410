/*
 * Checks the provider's TLS key generators and its Hash DRBG against SunJCE and the SUN provider.
 * Where the JCA path throws during setup, the tests call the package-level cores directly.
 * TlsPrfKeyGenerator's PRF functions are compared with SunJCE's TLS PRF through jdkPrf. HASHDRBG
 * is given by sha256Drbg the state its init would set, then compared with the JDK's Hash_DRBG fed
 * the same entropy and nonce. The remaining tests pin the exception each service raises and, where
 * it is wrapped, its cause.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.*;

import ibm.security.internal.interfaces.TlsMasterSecret;
import ibm.security.internal.spec.TlsMasterSecretParameterSpec;
import ibm.security.internal.spec.TlsPrfParameterSpec;
import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.DrbgParameters;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.SecureRandomParameters;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class TlsDrbgTest {

    private final IBMJCE provider = new IBMJCE();

    private static byte[] bytes(int n, int start) {
        // Byte i is start + 7*i, truncated to a byte; e.g. bytes(3, 1) is 1, 8, 15.
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (start + 7 * i);
        return b;
    }

    /** The JDK's own TLS PRF (SunJCE) over the same input. */
    private static byte[] jdkPrf(String name, byte[] secret, String label, byte[] seed, int len,
            String hash, int hashLen, int block) throws Exception {
        // The JDK's spec class is internal, so it is built by reflection; the TLS 1.0 calls pass
        // null, 0 and 0 for the hash fields.
        AlgorithmParameterSpec spec = (AlgorithmParameterSpec) Class
                .forName("sun.security.internal.spec.TlsPrfParameterSpec")
                .getConstructor(SecretKey.class, String.class, byte[].class, int.class, String.class,
                        int.class, int.class)
                .newInstance(new SecretKeySpec(secret, "TlsPrf"), label, seed, len, hash, hashLen, block);
        KeyGenerator g = KeyGenerator.getInstance(name, "SunJCE");
        g.init(spec);
        return g.generateKey().getEncoded();
    }

    @Test
    void premasterSecretIs48BytesStartingWithTheVersion() throws Exception {
        KeyGenerator g = KeyGenerator.getInstance("TlsRsaPremasterSecret", provider);
        // Version 3.2 with no secret supplied, so the first two bytes must carry major 3 and minor
        // 2.
        g.init(new TlsRsaPremasterSecretParameterSpec(3, 2, null));
        byte[] s = g.generateKey().getEncoded();
        assertEquals(48, s.length);
        assertEquals(3, s[0]);
        assertEquals(2, s[1]);
        byte[] given = bytes(48, 1);
        g.init(new TlsRsaPremasterSecretParameterSpec(3, 3, given));
        // A supplied secret is returned unchanged.
        assertArrayEquals(given, g.generateKey().getEncoded());
        // Any other parameter spec type is refused.
        assertThrows(InvalidAlgorithmParameterException.class, () -> g.init(new IvParameterSpec(given)));
    }

    @Test
    void tls10PrfCoreMatchesSunTlsPrf() throws Exception {
        byte[] seed = bytes(64, 3);
        // 47 bytes splits into halves of 24 that share byte 23; 201 gives halves longer than the
        // 64-byte HMAC block, which are hashed first.
        for (int n : new int[] {47, 48, 201}) { // odd halves share the middle byte; long halves are hashed
            byte[] secret = bytes(n, n);
            byte[] ours = TlsPrfKeyGenerator.prfDualHashDigests(secret, "key expansion".getBytes(StandardCharsets.US_ASCII),
                    seed, 104, MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"));
            assertArrayEquals(jdkPrf("SunTlsPrf", secret, "key expansion", seed, 104, null, 0, 0), ours);
        }
    }

    @Test
    void tls12PrfCoreMatchesSunTls12Prf() throws Exception {
        byte[] seed = bytes(64, 5);
        // 200 bytes exceeds both the 64-byte and the 128-byte block.
        for (int n : new int[] {48, 200}) { // a secret longer than the block is hashed first
            byte[] secret = bytes(n, n);
            byte[] label = "key expansion".getBytes(StandardCharsets.US_ASCII);
            assertArrayEquals(jdkPrf("SunTls12Prf", secret, "key expansion", seed, 100, "SHA-256", 32, 64),
                    TlsPrfKeyGenerator.prfNamedHash(secret, label, seed, 100, "SHA-256", 32, 64));
            assertArrayEquals(jdkPrf("SunTls12Prf", secret, "key expansion", seed, 100, "SHA-384", 48, 128),
                    TlsPrfKeyGenerator.prfNamedHash(secret, label, seed, 100, "SHA-384", 48, 128));
        }
        // A null hash name cannot be resolved and throws NoSuchAlgorithmException.
        assertThrows(NoSuchAlgorithmException.class,
                () -> TlsPrfKeyGenerator.prfNamedHash(seed, seed, seed, 10, null, 32, 64));
    }

    @Test
    void prfGeneratorsStopAtTheHiddenCharsetName() throws Exception {
        for (String name : new String[] {"TlsPrf", "Tls12Prf"}) {
            KeyGenerator g = KeyGenerator.getInstance(name, provider);
            // generateKey before init throws IllegalStateException.
            assertThrows(IllegalStateException.class, g::generateKey);
            // A plain SecretKeySpec is refused as the secret, while the key from AesTest.blank is
            // taken.
            assertThrows(InvalidAlgorithmParameterException.class, () -> g.init(new TlsPrfParameterSpec(
                    new SecretKeySpec(bytes(48, 0), "TlsPrf"), "key expansion", bytes(64, 0), 32, "SHA-256", 32, 64)));
            g.init(new TlsPrfParameterSpec(AesTest.blank(bytes(48, 0)), "key expansion", bytes(64, 0), 32, "SHA-256", 32, 64));
            ProviderException e = assertThrows(ProviderException.class, g::generateKey);
            // Key generation then throws ProviderException with an UnsupportedEncodingException as
            // its cause.
            assertInstanceOf(UnsupportedEncodingException.class, e.getCause());
        }
    }

    private static TlsMasterSecretParameterSpec masterSpec(SecretKey premaster, int minor, String cipher) {
        // Major version 3, client random bytes(32, 1), server random bytes(32, 2), and the SHA-256
        // PRF with 32-byte output and a 64-byte block.
        return new TlsMasterSecretParameterSpec(premaster, 3, minor, bytes(32, 1), bytes(32, 2), cipher,
                "SHA-256", 32, 64);
    }

    @Test
    void tls12MasterSecretIsTheJdkPrfWithTheBlankLabel() throws Exception {
        byte[] premaster = bytes(48, 9);
        // The premaster starts with version 3.3, matching minor 3 in the spec.
        premaster[0] = 3;
        premaster[1] = 3;
        KeyGenerator g = KeyGenerator.getInstance("TlsMasterSecret", provider);
        g.init(masterSpec(AesTest.blank(premaster), 3, "TLS_RSA_WITH_AES_128_CBC_SHA"));
        TlsMasterSecret master = (TlsMasterSecret) g.generateKey();
        assertEquals(3, master.getMajorVersion());
        assertEquals(3, master.getMinorVersion());
        // The seed is the client random followed by the server random, 64 bytes in all.
        byte[] seed = ByteBuffer.allocate(64).put(bytes(32, 1)).put(bytes(32, 2)).array();
        // The expected 48 bytes come from SunJCE's TLS 1.2 PRF with an empty label.
        assertArrayEquals(jdkPrf("SunTls12Prf", premaster, "", seed, 48, "SHA-256", 32, 64), master.getEncoded());
    }

    @Test
    void masterSecretRulesAndStops() throws Exception {
        KeyGenerator g = KeyGenerator.getInstance("TlsMasterSecret", provider);
        SecretKey premaster = AesTest.blank(bytes(48, 4));
        assertThrows(InvalidAlgorithmParameterException.class, // only blank-format premaster keys
                () -> g.init(masterSpec(new SecretKeySpec(bytes(48, 4), "TlsRsaPremasterSecret"), 3, "c")));
        // Minor version 4 is refused at init.
        assertThrows(InvalidAlgorithmParameterException.class, () -> g.init(masterSpec(premaster, 4, "c")));
        for (int minor : new int[] {0, 1, 2}) { // SSLv3 digests and the TLS 1.0 PRF digests are hidden names
            g.init(masterSpec(premaster, minor, "c"));
            // Init is accepted for minor versions 0 to 2; the exception comes only at key
            // generation.
            ProviderException e = assertThrows(ProviderException.class, g::generateKey);
            assertInstanceOf(NoSuchAlgorithmException.class, e.getCause());
        }
    }

    @Test
    void drbgsStopAtTheirHiddenNames() throws Exception {
        SecureRandom hash = SecureRandom.getInstance("HASHDRBG", provider);
        // The DRBG built through the JCA throws on nextBytes and on setSeed.
        assertThrows(IllegalStateException.class, () -> hash.nextBytes(new byte[16]));
        assertThrows(IllegalArgumentException.class, () -> hash.setSeed(bytes(32, 0)));
        NoSuchAlgorithmException e = assertThrows(NoSuchAlgorithmException.class,
                () -> SecureRandom.getInstance("SHA5DRBG", provider));
        // SHA5DRBG cannot be created, and its IllegalArgumentException comes back as the cause.
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
    }

    /** The state that init sets for SHA-256 and strength 256 (init stops at the hidden provider name). */
    private static HASHDRBG sha256Drbg(byte[] entropy) throws Exception {
        HASHDRBG drbg = new HASHDRBG();
        drbg.hash = MessageDigest.getInstance("SHA-256");
        // Strength 256 means 32 bytes, and the seed byte count 55 is the 440-bit seed length
        // divided by 8.
        drbg.ss_bytes = 32;
        drbg.seed_byte_count = 55;
        // A null entropy leaves the buffer unset, as setSeedWithALongSupplementsTheState relies
        // on.
        drbg.entropy = entropy == null ? null : ByteBuffer.wrap(entropy);
        // Marks init as done, so instantiate and generate run on the state set here.
        drbg.initDone = true;
        // seedlen and outlenbits are private, so reflection sets them to 440 and 256, the
        // Hash_DRBG sizes for SHA-256.
        for (String[] f : new String[][] {{"seedlen", "440"}, {"outlenbits", "256"}}) {
            Field field = HASHDRBG.class.getDeclaredField(f[0]);
            field.setAccessible(true);
            field.setInt(drbg, Integer.parseInt(f[1]));
        }
        return drbg;
    }

    @Test
    void hashDrbgMatchesTheJdkHashDrbg() throws Exception {
        byte[] entropy = bytes(64, 11);
        byte[] nonce = bytes(16, 5);
        // A one-element array lets the lambda move its read position: each entropy request takes
        // the next bytes, as many as its second argument asks for.
        int[] used = {0};
        Class<?> source = Class.forName("sun.security.provider.EntropySource");
        Object jdkEntropy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {source},
                (p, m, a) -> Arrays.copyOfRange(entropy, used[0], used[0] += (Integer) a[1]));
        // The JDK's internal parameters class is built by reflection: this entropy source,
        // Hash_DRBG over SHA-256, the same nonce and strength 256 with reseeding only.
        SecureRandomParameters params = (SecureRandomParameters) Class
                .forName("sun.security.provider.MoreDrbgParameters").getConstructors()[0]
                .newInstance(jdkEntropy, "Hash_DRBG", "SHA-256", nonce, false,
                        DrbgParameters.instantiation(256, DrbgParameters.Capability.RESEED_ONLY, null));
        SecureRandom jdk = SecureRandom.getInstance("DRBG", params, "SUN");
        byte[] expected = new byte[80];
        jdk.nextBytes(expected);
        HASHDRBG drbg = sha256Drbg(entropy);
        // Both sides read entropy from the start of the same array, the JDK through the proxy and
        // this DRBG through its wrapped buffer, so their states must match.
        drbg.instantiate(null, nonce);
        assertArrayEquals(expected, drbg.generate(80, false, null));
        jdk.reseed();
        // After a reseed, both sides take the same 20 bytes of additional input for the next 80
        // bytes.
        jdk.nextBytes(expected, DrbgParameters.nextBytes(256, false, bytes(20, 1)));
        drbg.reseed(null);
        assertArrayEquals(expected, drbg.generate(80, false, bytes(20, 1)));
    }

    @Test
    void setSeedWithALongSupplementsTheState() throws Exception {
        // The anonymous subclass reaches SecureRandom's protected constructor, putting the
        // hand-built HASHDRBG behind a SecureRandom without entropy.
        SecureRandom random = new SecureRandom(sha256Drbg(null), provider) { };
        random.setSeed(42L); // 8 bytes: fewer than the seed length
        byte[] first = new byte[40];
        random.nextBytes(first);
        random.setSeed(43L);
        byte[] second = new byte[40];
        random.nextBytes(second);
        // Different seeds give different output, so setSeed with a long reached the DRBG state.
        assertFalse(Arrays.equals(first, second));
    }
}
