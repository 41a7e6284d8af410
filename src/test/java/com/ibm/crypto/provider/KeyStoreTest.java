/*
 * Exercises the provider's JCEKS and PKCS12 key stores in three ways: entry handling in memory,
 * reading stores written by the JDK's SunJCE JCEKS and SUN PKCS12, and the exceptions at which
 * storing, key protection and some loads end. The static block fills KEY, CERT_A and CERT_B once,
 * from a temporary file that it then deletes. ours() gives an empty store from the provider.
 * jdkStore() chooses which kinds of entry a reference store holds.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class KeyStoreTest {

    private static final Provider provider = new IBMJCE();
    private static final char[] PW = "changeit".toCharArray();
    private static final PrivateKey KEY;
    private static final X509Certificate CERT_A, CERT_B;

    // Two self-signed certificates and the first one's private key, made by the JDK's keytool.
    static {
        try {
            // createTempFile leaves an empty file, and deleting it keeps only a fresh path,
            // because keytool refuses an existing empty file as a key store.
            Path file = Files.createTempFile("keys", ".p12");
            Files.delete(file);
            // Both runs write into the same file, so one load yields aliases A and B. "-validity
            // 2" keeps each certificate valid for two days.
            for (String cn : new String[] { "A", "B" }) {
                Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool")
                        .toString(), "-genkeypair", "-keystore", file.toString(), "-storepass", "changeit",
                        "-alias", cn, "-dname", "CN=" + cn, "-keyalg", "RSA", "-validity", "2").inheritIO().start();
                // A nonzero keytool exit fails class initialisation, and with it every test in the
                // class.
                assertEquals(0, keytool.waitFor());
            }
            KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = Files.newInputStream(file)) {
                jdk.load(in, PW);
            }
            Files.delete(file);
            KEY = (PrivateKey) jdk.getKey("A", PW);
            CERT_A = (X509Certificate) jdk.getCertificate("A");
            CERT_B = (X509Certificate) jdk.getCertificate("B");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static KeyStore ours(String type) throws Exception {
        KeyStore ks = KeyStore.getInstance(type, provider);
        // load(null, null) makes an empty store; a KeyStore refuses other calls until it has been
        // loaded.
        ks.load(null, null);
        return ks;
    }

    /** A key store of the JDK's own (SunJCE JCEKS, SUN PKCS12), stored with PW. */
    private static byte[] jdkStore(String type, boolean cert, boolean privateKey, boolean secretKey) throws Exception {
        KeyStore ks = KeyStore.getInstance(type, "JCEKS".equals(type) ? "SunJCE" : "SUN");
        ks.load(null, null);
        if (cert) {
            ks.setCertificateEntry("ca", CERT_A);
            ks.setCertificateEntry("cb", CERT_B);
        }
        if (privateKey)
            ks.setKeyEntry("k", KEY, PW, new Certificate[] {CERT_A});
        if (secretKey)
            ks.setKeyEntry("s", new SecretKeySpec(new byte[16], "AES"), PW, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PW);
        return out.toByteArray();
    }

    private static Set<String> aliases(KeyStore ks) throws KeyStoreException {
        // A TreeSet makes the comparison independent of the order of enumeration.
        return new TreeSet<>(Collections.list(ks.aliases()));
    }

    /** The bytes as two streams in a row, so that available() counts only the first half. */
    private static InputStream halves(byte[] b) {
        // For 11 bytes the halves are 5 and 6 bytes, so a reader that takes available() as the
        // total length sees only the first half.
        return new SequenceInputStream(new ByteArrayInputStream(b, 0, b.length / 2),
                new ByteArrayInputStream(b, b.length / 2, b.length - b.length / 2));
    }

    @Test
    void jceksHoldsCertificatesAndProtectedKeys() throws Exception {
        KeyStore ks = ours("JCEKS");
        ks.setCertificateEntry("A", CERT_A);
        ks.setCertificateEntry("b", CERT_B);
        // The key is given as already-protected bytes with no password, and its chain is kept with
        // it.
        ks.setKeyEntry("k", new byte[] {0x30, 0}, new Certificate[] {CERT_A});
        // Aliases come back lower-cased, so "A" is listed as "a", and lookups ignore case, as with
        // "K" and "B".
        assertEquals(Set.of("a", "b", "k"), aliases(ks));
        assertTrue(ks.isCertificateEntry("a"));
        assertFalse(ks.isKeyEntry("b"));
        assertTrue(ks.isKeyEntry("K"));
        assertEquals(CERT_B, ks.getCertificate("B"));
        // For a key entry, getCertificate gives the first certificate of its chain.
        assertEquals(CERT_A, ks.getCertificate("k"));
        assertArrayEquals(new Certificate[] {CERT_A}, ks.getCertificateChain("k"));
        assertEquals("b", ks.getCertificateAlias(CERT_B));
        // A certificate may not overwrite a key entry.
        assertThrows(KeyStoreException.class, () -> ks.setCertificateEntry("k", CERT_B));
        ks.deleteEntry("a");
        assertFalse(ks.containsAlias("a"));
        assertEquals(2, ks.size());
    }

    @Test
    void jceksStoreAndPasswordLoadStopAtPasswordDigest() throws Exception {
        KeyStore ks = ours("JCEKS");
        ks.setCertificateEntry("a", CERT_A);
        // MessageDigest.getInstance(hidden, hidden) at JceKeyStore:837
        assertThrows(IllegalArgumentException.class, () -> ks.store(new ByteArrayOutputStream(), PW));
        assertThrows(IllegalArgumentException.class, () -> ks.store(new ByteArrayOutputStream(), null));
        // The next test loads this same kind of store without a password and succeeds, so the load
        // ends here only when PW is given.
        byte[] jdk = jdkStore("JCEKS", false, false, true);
        assertThrows(IllegalArgumentException.class,
                () -> KeyStore.getInstance("JCEKS", provider).load(new ByteArrayInputStream(jdk), PW));
    }

    @Test
    void jceksReadsJdkSecretKeyEntryWithoutPassword() throws Exception {
        byte[] jdk = jdkStore("JCEKS", false, false, true);
        KeyStore theirs = KeyStore.getInstance("JCEKS", "SunJCE");
        theirs.load(new ByteArrayInputStream(jdk), PW);
        KeyStore ks = KeyStore.getInstance("JCEKS", provider);
        // With a null password the load skips the integrity check, which is how this JDK-written
        // store is read.
        ks.load(new ByteArrayInputStream(jdk), null);
        assertEquals(Set.of("s"), aliases(ks));
        assertTrue(ks.isKeyEntry("s"));
        // Equal dates show that the creation date is taken from the stream.
        assertEquals(theirs.getCreationDate("s"), ks.getCreationDate("s"));
        // KeyProtector2:334, the sealing cipher's provider is looked up by a hidden name (null)
        assertThrows(NullPointerException.class, () -> ks.getKey("s", PW));
        // a certificate's factory is asked for by a hidden provider name: JceKeyStore:747
        byte[] certs = jdkStore("JCEKS", true, false, false);
        assertThrows(IllegalArgumentException.class,
                () -> KeyStore.getInstance("JCEKS", provider).load(new ByteArrayInputStream(certs), null));
    }

    @Test
    void jceksKeyEntryWithoutChain() throws Exception {
        KeyStore jdk = KeyStore.getInstance("JCEKS", "SunJCE");
        jdk.load(null, null);
        // The JDK allows a byte-array key entry with a null chain, and the provider must read it
        // back with no certificate and no chain.
        jdk.setKeyEntry("k", new byte[] {0x30, 0}, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        jdk.store(out, PW);
        KeyStore ks = KeyStore.getInstance("JCEKS", provider);
        ks.load(new ByteArrayInputStream(out.toByteArray()), null);
        assertTrue(ks.isKeyEntry("k"));
        assertNull(ks.getCertificate("k"));
        assertNull(ks.getCertificateChain("k"));
        assertNull(ks.getCertificateAlias(CERT_A));
        // An empty chain array is treated like no chain: no certificate comes back.
        ks.setKeyEntry("e", new byte[] {0x30, 0}, new Certificate[0]);
        assertNull(ks.getCertificate("e"));
    }

    @Test
    void jceksKeyEntriesStop() throws Exception {
        KeyStore ks = ours("JCEKS");
        // JceKeyStore:273, a hidden class name matches every private key
        assertThrows(KeyStoreException.class,
                () -> ks.setKeyEntry("k", KEY, PW, new Certificate[] {CERT_A}));
        // KeyProtector2:306, the sealing cipher's provider is looked up by a hidden name (null)
        assertThrows(KeyStoreException.class,
                () -> ks.setKeyEntry("s", new SecretKeySpec(new byte[16], "AES"), PW, null));
        // Neither refused setKeyEntry call left an entry behind.
        assertEquals(0, ks.size());
    }

    @Test
    void pkcs12HoldsCertificates() throws Exception {
        KeyStore ks = ours("PKCS12");
        ks.setCertificateEntry("A", CERT_A);
        ks.setCertificateEntry("b", CERT_B);
        assertEquals(Set.of("a", "b"), aliases(ks));
        assertTrue(ks.isCertificateEntry("a"));
        assertFalse(ks.isKeyEntry("a"));
        assertEquals(CERT_A, ks.getCertificate("a"));
        assertEquals("b", ks.getCertificateAlias(CERT_B));
        // getKey on a certificate entry gives null, not an exception.
        assertNull(ks.getKey("a", PW));
        // Unlike JCEKS, PKCS12 refuses a key given as raw bytes.
        assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("k", new byte[] {0x30, 0}, null));
        ks.deleteEntry("b");
        assertEquals(Set.of("a"), aliases(ks));
        // the PFX MAC is named by a hidden string: PKCS12KeyStore:346
        assertThrows(IOException.class, () -> ks.store(new ByteArrayOutputStream(), PW));
        // PKCS12KeyDerivation:109 (from KeyProtector2:137), the digest name is hidden
        assertThrows(KeyStoreException.class,
                () -> ks.setKeyEntry("k", KEY, PW, new Certificate[] {CERT_A}));
        // a secret key is refused, not dropped
        assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("s", new SecretKeySpec(new byte[16], "AES"), PW, null));
        // After the failed store and the two refused key entries, the store still holds only "a".
        assertEquals(Set.of("a"), aliases(ks));
    }

    @Test
    void pkcs12ReadsJdkCertificates() throws Exception {
        // This JDK store holds only certificates, so loading it needs no key handling.
        byte[] jdk = jdkStore("PKCS12", true, false, false);
        KeyStore ks = KeyStore.getInstance("PKCS12", provider);
        ks.load(new ByteArrayInputStream(jdk), PW);
        assertEquals(Set.of("ca", "cb"), aliases(ks));
        assertTrue(ks.isCertificateEntry("cb"));
        assertEquals(CERT_A, ks.getCertificate("ca"));
        assertEquals(CERT_B, ks.getCertificate("cb"));
        KeyStore split = KeyStore.getInstance("PKCS12", provider);
        // The split stream must load the same two aliases, which shows that parsing does not
        // depend on available().
        split.load(halves(jdk), PW);
        assertEquals(Set.of("ca", "cb"), aliases(split));
        assertDoesNotThrow(() -> new PKCS12KeyStoreV2().engineLoad(halves(jdk), PW)); // a twin that keeps key entries only
        // wrong password: the MAC check fails
        assertThrows(IOException.class,
                () -> KeyStore.getInstance("PKCS12", provider).load(new ByteArrayInputStream(jdk), "x".toCharArray()));
    }

    @Test
    void pkcs12JdkPrivateKeyStopsAtKeyFactory() throws Exception {
        byte[] jdk = jdkStore("PKCS12", false, true, false);
        // the key decrypts; KeyFactory.getInstance(alg, hidden) at PKCS12KeyStore:662
        IOException e = assertThrows(IOException.class,
                () -> KeyStore.getInstance("PKCS12", provider).load(new ByteArrayInputStream(jdk), PW));
        // The message check pins which failure ended the load.
        assertTrue(e.getMessage().contains("missing provider"));
    }
}
