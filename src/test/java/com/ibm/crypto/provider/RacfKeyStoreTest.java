/*
 * Covers the provider's JCERACFKS key store: certificate entries in memory, the rules for what may
 * be set, and loading from a byte stream that racfStream builds. It also pins the exceptions at
 * which key protection, storing, password-checked loads and the RACFInputStream, RACFOutputStream
 * and RACF classes end. cert() parses each certificate fresh with the JDK's X.509 factory.
 * racfStream writes type 1 as a protected key with an empty chain, and any other type as
 * certificate A. The last test swaps the private static debug fields of RACFInputStream and
 * JceRACFKeyStore and captures System.err, to check that passwords stay out of the trace.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.security.*;
import java.security.cert.*;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class RacfKeyStoreTest {
    private static final Provider P = new IBMJCE();
    private static final char[] PW = "secret".toCharArray();
    /**
     * Written as each entry's creation date by racfStream and read back as exactly this Date.
     */
    private static final long DATE = 1_600_000_000_000L;
    // self-signed P-256 certificates: CN=a and CN=b valid 2020-2119, CN=old expired in 2001
    private static final String A = "MIIBLzCB16ADAgECAggKq1bqCFgjcDAKBggqhkjOPQQDAjAMMQowCAYDVQQDEwFhMCAXDTIwMDEwMTAxNDIzNVoYDzIxMTkx"
        + "MjA4MDE0MjM1WjAMMQowCAYDVQQDEwFhMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETe6KspxV41bcoysSQZHQayv9KbuC"
        + "MUb86H4coTMp3H/InNK4T9wTrmUz6s+9eEtzhkpHx8udmZoGc+zRcWMlbKMhMB8wHQYDVR0OBBYEFMGp2B5DG/PGnABV7x6s"
        + "cQK8eTnYMAoGCCqGSM49BAMCA0cAMEQCIG5sDXAOB9fndx/mRXjtc5zOb75m40OLU0VG+qBuKC82AiA39TSK6jgWZtjGbtQZ"
        + "bGuiD2a5VGqPJU/8iW3bWVKbvQ==";
    private static final String B = "MIIBMTCB2KADAgECAgkApgw+/R4eEXAwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAxMBYjAgFw0yMDAxMDEwMTQyMzZaGA8yMTE5"
        + "MTIwODAxNDIzNlowDDEKMAgGA1UEAxMBYjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABNKtIpvtkKteee1MlUAX4BNeA8yx"
        + "7gtbGj05/cihRvqeENaU23QpN3OeSGxkWo8rlLek21uxCbNXrGoy24rkPJ+jITAfMB0GA1UdDgQWBBR2uax5AGefmouapefQ"
        + "t56z/CyJoTAKBggqhkjOPQQDAgNIADBFAiEA0t/ngMkwybnR8eLh9gQXPz+L/l7Z8+j2dnC8jV6PFnMCIHNIUdx8iWIxrf9G"
        + "aQ6L13eVzVVxl1tWDzXFJBRYEWvl";
    private static final String OLD = "MIIBMzCB2qADAgECAgkA/jPJ83XYVKQwCgYIKoZIzj0EAwIwDjEMMAoGA1UEAxMDb2xkMB4XDTAxMDEwMTAxNDIzNloXDTAx"
        + "MDEwMjAxNDIzNlowDjEMMAoGA1UEAxMDb2xkMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEt7usf4+8s3kBzhADiqVVulcw"
        + "JzfbY/rGPvMJfoHrTykIThzGaQVnK9jEkkTz5VfBA2rmya40yvC8kDflGRdJ96MhMB8wHQYDVR0OBBYEFHtnCwi+n0oRo++c"
        + "zSCU0oyK3iYwMAoGCCqGSM49BAMCA0gAMEUCICT202dIGs1y/qoMT2azbSvdohLRo3b10fxdMZUORFOfAiEAgutwiVlqBRfM"
        + "ShNmFRoH0P9zBj6oAyOEiXOlxkZ5/eI=";

    /**
     * Each call parses a new object, and X509Certificate.equals compares encodings, so separate
     * parses compare equal.
     */
    private static X509Certificate cert(String b64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
    }

    private static KeyStore store() throws Exception {
        KeyStore ks = KeyStore.getInstance("JCERACFKS", P);
        // load(null, null) creates an empty store; without it the KeyStore refuses other calls.
        ks.load(null, null);
        return ks;
    }

    // a stream in RACFInputStream's layout: magic, version, count, then each entry
    private static InputStream racfStream(int version, int... types) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // With no types given, as in racfStream(2), the count is 0 and no entries follow.
        d.writeInt(0xCECECACF);
        d.writeInt(version);
        d.writeInt(types.length);
        byte[] a = cert(A).getEncoded();
        for (int t : types) {
            d.writeInt(t);
            // Each alias is "k" plus its type, so two entries of one type would share an alias; no
            // test passes that.
            d.writeUTF("k" + t);
            d.writeUTF("OWNER");
            d.writeLong(DATE);
            if (t == 1) { // protected key, then a chain of no certificates
                // The protected key is written as a length of 3 and three zero bytes, followed by
                // 0 as the chain count.
                d.writeInt(3);
                d.write(new byte[3]);
                d.writeInt(0);
            } else {
                // Any type other than 1 is written as a certificate entry: the type name "X.509",
                // then the DER length and the bytes of certificate A.
                d.writeUTF("X.509");
                d.writeInt(a.length);
                d.write(a);
            }
        }
        return new ByteArrayInputStream(b.toByteArray());
    }

    @Test
    void certificateEntriesInMemory() throws Exception {
        KeyStore ks = store();
        // t0 is taken before the entry is set, so the creation date must lie between t0 and the
        // time read afterwards.
        long t0 = System.currentTimeMillis();
        ks.setCertificateEntry("a", cert(A));
        ks.setCertificateEntry("b", cert(B));
        assertEquals(Set.of("a", "b"), new HashSet<>(Collections.list(ks.aliases())));
        assertTrue(ks.containsAlias("a"));
        assertTrue(ks.containsAlias("B")); // aliases match without regard to case
        assertFalse(ks.containsAlias("c"));
        assertTrue(ks.isCertificateEntry("a"));
        assertFalse(ks.isKeyEntry("a"));
        assertEquals(cert(B), ks.getCertificate("b"));
        assertEquals("b", ks.getCertificateAlias(cert(B)));
        assertNull(ks.getKey("a", PW));
        long d = ks.getCreationDate("a").getTime();
        assertTrue(d >= t0 && d <= System.currentTimeMillis());
        ks.setCertificateEntry("a", cert(B)); // replacing a valid entry with a valid certificate
        assertEquals(cert(B), ks.getCertificate("a"));
        ks.deleteEntry("A");
        assertFalse(ks.containsAlias("a"));
        // After "A" is deleted with a different case, only "b" is left.
        assertEquals(1, ks.size());
        assertNull(ks.getCertificate("a"));
    }

    @Test
    void entryRules() throws Exception {
        KeyStore ks = store();
        ks.setCertificateEntry("a", cert(A));
        // an expired certificate may not replace an entry
        assertThrows(KeyStoreException.class, () -> ks.setCertificateEntry("a", cert(OLD)));
        // An empty alias and a 33-character alias are both refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ks.setCertificateEntry("", cert(A)));
        assertThrows(IllegalArgumentException.class, () -> ks.setCertificateEntry("x".repeat(33), cert(A)));
        Certificate[] chain = { cert(A) };
        // A key given as raw bytes is refused with KeyStoreException, and a secret key with
        // IllegalArgumentException.
        assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("k", new byte[8], chain));
        assertThrows(IllegalArgumentException.class,
            () -> ks.setKeyEntry("k", new SecretKeySpec(new byte[16], "AES"), PW, chain));
        // only this provider's RSA and EC private keys are taken
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        g.initialize(1024);
        PrivateKey jdk = g.generateKeyPair().getPrivate();
        assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("k", jdk, PW, chain));
        // None of the refused calls added an entry, so only "a" remains.
        assertEquals(1, ks.size());
    }

    @Test
    void keyEntryStopsAtKeyProtection() throws Exception {
        KeyStore ks = store();
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "SunEC");
        g.initialize(new ECGenParameterSpec("secp384r1"));
        // The SunEC key is re-read through P's factory so that it is one of P's EC keys, passes
        // the type check and reaches key protection.
        PrivateKey own = KeyFactory.getInstance("EC", P)
            .generatePrivate(new PKCS8EncodedKeySpec(g.generateKeyPair().getPrivate().getEncoded()));
        // the key is protected under a hidden algorithm identifier (KeyProtector2:116)
        KeyStoreException e = assertThrows(KeyStoreException.class,
            () -> ks.setKeyEntry("k", own, PW, new Certificate[] { cert(A) }));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
        // A failed protection step leaves no entry under "k".
        assertFalse(ks.containsAlias("k"));
    }

    @Test
    void loadFromRacfLayout() throws Exception {
        KeyStore ks = KeyStore.getInstance("JCERACFKS", P);
        // racfStream(2, 1) is a version-2 stream with one key entry named k1, read without a
        // password.
        ks.load(racfStream(2, 1), null);
        assertTrue(ks.isKeyEntry("k1"));
        // Looking up "K1" shows that case is ignored for creation dates as well.
        assertEquals(new Date(DATE), ks.getCreationDate("K1"));
        assertEquals(1, ks.size());
        assertNull(ks.getCertificate("k1")); // a chain of no certificates is none
        assertNull(ks.getCertificateAlias(cert(A)));
        // The bytes racfStream wrote as the protected key are not recovered, so getKey throws
        // UnrecoverableKeyException.
        assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("k1", PW));
        // the certificate factory's provider name is hidden (JceRACFKeyStore:1325, :1201)
        assertThrows(IllegalArgumentException.class, () -> ks.load(racfStream(2, 2), null));
        // An empty version-1 stream ends the load with IllegalArgumentException, as a certificate
        // entry does.
        assertThrows(IllegalArgumentException.class, () -> ks.load(racfStream(1), null));
        // an integrity check needs the hidden digest name (JceRACFKeyStore:1396)
        assertThrows(IllegalArgumentException.class, () -> ks.load(racfStream(2), PW));
        // A type-3 entry and a version-3 header are each refused with IOException.
        assertThrows(IOException.class, () -> ks.load(racfStream(2, 3), null));
        assertThrows(IOException.class, () -> ks.load(racfStream(3), null));
    }

    @Test
    void storeStopsAtHiddenDigestName() throws Exception {
        KeyStore ks = store();
        ks.setCertificateEntry("a", cert(A));
        assertThrows(IllegalArgumentException.class, () -> ks.store(new ByteArrayOutputStream(), PW));
    }

    @Test
    void racfStreamsDoNotReachRacf() throws Exception {
        KeyStore ks = KeyStore.getInstance("JCERACFKS", P);
        // the digest name is hidden (RACFInputStream:662); without a password there is no data (:167)
        IOException e = assertThrows(IOException.class, () -> ks.load(new RACFInputStream("user", "pw", PW), PW));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
        // A null password is refused by the constructor with IOException.
        assertThrows(IOException.class, () -> new RACFInputStream("user", null, PW));
        // the code page name is hidden (RACFOutputStream:160)
        e = assertThrows(IOException.class, () -> new RACFOutputStream("user", "ring", PW));
        assertInstanceOf(UnsupportedEncodingException.class, e.getCause());
        // getRecords ends in UnsatisfiedLinkError, the error Java raises for a native method with
        // no loaded implementation.
        assertThrows(UnsatisfiedLinkError.class, () -> new RACF().getRecords("user", "ring", "pw"));
    }

    @Test
    void traceLeavesPasswordsOut() throws Exception {
        // tracing as -Dcom.ibm.misc.Debug=all turns it on, for the RACF stream and the key store
        String was = System.setProperty("com.ibm.misc.Debug", "all");
        // The Debug instance is made while the property reads "all", and the previous value is put
        // back at once, so only this instance traces and the setting does not outlast it.
        com.ibm.misc.Debug on = com.ibm.misc.Debug.getInstance("");
        if (was == null) System.clearProperty("com.ibm.misc.Debug"); else System.setProperty("com.ibm.misc.Debug", was);
        KeyStore ks = KeyStore.getInstance("JCERACFKS", P);
        // The debug fields are private statics, so reflection with setAccessible reads and swaps
        // them; their old values are kept for the finally block.
        java.lang.reflect.Field in = RACFInputStream.class.getDeclaredField("debug");
        java.lang.reflect.Field st = JceRACFKeyStore.class.getDeclaredField("debug");
        in.setAccessible(true);
        st.setAccessible(true);
        Object inWas = in.get(null), stWas = st.get(null);
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        try {
            in.set(null, on);
            st.set(null, on);
            // An auto-flushing PrintStream over trace catches everything written to System.err
            // while the fields are swapped.
            System.setErr(new PrintStream(trace, true));
            // "racfpw" appears nowhere else in the test, so its absence from the trace is a clear
            // check.
            assertThrows(IOException.class, () -> new RACFInputStream("user", "racfpw", PW));
            ks.load(racfStream(2, 1), null);
            assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("k1", PW));
            assertThrows(IllegalArgumentException.class, () -> ks.store(new ByteArrayOutputStream(), PW));
            assertThrows(IllegalArgumentException.class, () -> ks.load(racfStream(2), PW));
        } finally {
            // Restoring in finally keeps the swapped fields and System.err from carrying into
            // other tests when an assertion above fails.
            System.setErr(err);
            in.set(null, inWas);
            st.set(null, stWas);
        }
        // Finding "user" proves that tracing was on, so the two absence checks below mean
        // something.
        assertTrue(trace.toString().contains("user"));
        assertFalse(trace.toString().contains("racfpw"));
        // Arrays.toString(PW) is the "[s, e, c, r, e, t]" form that the char array takes when
        // printed that way.
        assertFalse(trace.toString().contains(Arrays.toString(PW)));
    }
}
