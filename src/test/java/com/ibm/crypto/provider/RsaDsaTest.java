/*
 * Tests the provider's DSA key factory, raw DSA signatures and RSACore against SunRsaSign, SUN and
 * SunJCE, and pins down where its other DSA and RSA services stop. One DSA pair and one RSA pair,
 * both 1024-bit and made by JDK providers, are built once in static fields and shared by every
 * test. Keys move between providers through their X.509 and PKCS#8 encodings or their numbers, and
 * signatures and raw RSA results are compared byte for byte or cross-verified. Several tests
 * assert only the exception type and cause that a service lookup or call ends in.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.spec.*;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class RsaDsaTest {

    private static final Provider provider = new IBMJCE();
    private static final KeyPair DSA_KEYS = jdkPair("DSA", "SUN", 1024);
    private static final KeyPair RSA_KEYS = jdkPair("RSA", "SunRsaSign", 1024);
    private static final byte[] MSG = "the quick brown fox".getBytes();

    /**
     * Turns checked failures into AssertionError so the static key fields can call it in their
     * initialisers.
     */
    private static KeyPair jdkPair(String alg, String prov, int bits) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance(alg, prov);
            g.initialize(bits);
            return g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    // RSAKeyFactory's class initialiser reads a property by a blank name: the first use throws
    // ExceptionInInitializerError (IllegalArgumentException), every later use NoClassDefFoundError.
    private static void stopsInRsaKeyFactoryInit(Executable run) {
        // Either error type is accepted, so the result does not depend on which test reaches the
        // class first.
        LinkageError e = assertThrows(LinkageError.class, run);
        if (e instanceof ExceptionInInitializerError) {
            assertInstanceOf(IllegalArgumentException.class, e.getCause());
        } else {
            assertTrue(e.getMessage().contains("RSAKeyFactory"), e.getMessage());
        }
    }

    /**
     * The digest is what NONEwithDSA signs, so a raw signature over sha1(MSG) must verify as
     * SHA1withDSA over MSG.
     */
    private static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    @Test
    void dsaKeyFactoryTakesJdkEncodedKeys() throws Exception {
        KeyFactory kf = KeyFactory.getInstance("DSA", provider);
        var jPub = (java.security.interfaces.DSAPublicKey) DSA_KEYS.getPublic();
        var jPriv = (java.security.interfaces.DSAPrivateKey) DSA_KEYS.getPrivate();
        // Decodes the JDK's encodings, then checks y, x, all three domain parameters and a
        // byte-for-byte re-encoding.
        var pub = (java.security.interfaces.DSAPublicKey) kf.generatePublic(new X509EncodedKeySpec(jPub.getEncoded()));
        var priv = (java.security.interfaces.DSAPrivateKey) kf.generatePrivate(new PKCS8EncodedKeySpec(jPriv.getEncoded()));
        assertEquals(jPub.getY(), pub.getY());
        assertEquals(jPriv.getX(), priv.getX());
        for (DSAParams p : new DSAParams[] {pub.getParams(), priv.getParams()}) {
            assertEquals(jPub.getParams().getP(), p.getP());
            assertEquals(jPub.getParams().getQ(), p.getQ());
            assertEquals(jPub.getParams().getG(), p.getG());
        }
        assertArrayEquals(jPub.getEncoded(), pub.getEncoded());
        assertArrayEquals(jPriv.getEncoded(), priv.getEncoded());
    }

    @Test
    void dsaKeyFactoryBuildsTheJdkEncodingFromNumbers() throws Exception {
        KeyFactory kf = KeyFactory.getInstance("DSA", provider);
        var jPub = (java.security.interfaces.DSAPublicKey) DSA_KEYS.getPublic();
        var jPriv = (java.security.interfaces.DSAPrivateKey) DSA_KEYS.getPrivate();
        DSAParams p = jPub.getParams();
        // Keys built from y or x plus p, q and g must encode exactly as the JDK keys do.
        assertArrayEquals(jPub.getEncoded(),
                kf.generatePublic(new DSAPublicKeySpec(jPub.getY(), p.getP(), p.getQ(), p.getG())).getEncoded());
        assertArrayEquals(jPriv.getEncoded(),
                kf.generatePrivate(new DSAPrivateKeySpec(jPriv.getX(), p.getP(), p.getQ(), p.getG())).getEncoded());
        assertThrows(InvalidKeySpecException.class, () -> kf.generatePublic(new RSAPublicKeySpec(BigInteger.TEN, BigInteger.TWO)));
        // A DER SEQUENCE of length zero holds no key and must be refused.
        assertThrows(InvalidKeySpecException.class, () -> kf.generatePublic(new X509EncodedKeySpec(new byte[] {48, 0})));
    }

    @Test
    void dsaKeyFactoryGetKeySpecAndTranslateStopAtHiddenClassName() throws Exception {
        KeyFactory kf = KeyFactory.getInstance("DSA", provider); // DSAKeyFactory.java:106 Class.forName("")
        // Both calls are expected to fail, each with its own exception type.
        assertThrows(InvalidKeySpecException.class, () -> kf.getKeySpec(DSA_KEYS.getPublic(), DSAPublicKeySpec.class));
        assertThrows(InvalidKeyException.class, () -> kf.translateKey(DSA_KEYS.getPublic()));
    }

    @Test
    void rawDsaSignaturesAgreeWithJdkSha1WithDsa() throws Exception {
        KeyFactory kf = KeyFactory.getInstance("DSA", provider);
        PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(DSA_KEYS.getPrivate().getEncoded()));
        PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(DSA_KEYS.getPublic().getEncoded()));
        Signature raw = Signature.getInstance("NONEwithDSA", provider);
        raw.initSign(priv);
        raw.update(sha1(MSG));
        // Signed here and verified by SUN, then the reverse further down.
        byte[] sig = raw.sign();
        Signature jdk = Signature.getInstance("SHA1withDSA", "SUN");
        jdk.initVerify(DSA_KEYS.getPublic());
        jdk.update(MSG);
        assertTrue(jdk.verify(sig));

        jdk.initSign(DSA_KEYS.getPrivate());
        jdk.update(MSG);
        byte[] jsig = jdk.sign();
        raw.initVerify(pub);
        raw.update(sha1(MSG));
        assertTrue(raw.verify(jsig));
        // Each verify consumes the buffered digest, so every check feeds the data again.
        raw.update(sha1("another message".getBytes()));
        assertFalse(raw.verify(jsig));
        raw.update(sha1("another message".getBytes()));
        assertFalse(raw.verify(new byte[] {0x30, 6, 2, 1, 0, 2, 1, 1})); // r = 0: false, and the data is dropped
        raw.update(sha1(MSG));
        assertTrue(raw.verify(jsig));
        raw.update(sha1(MSG));
        // Bytes that are not a DER signature throw rather than return false.
        assertThrows(SignatureException.class, () -> raw.verify(new byte[] {1, 2, 3}));
        // An RSA private key is refused at initSign.
        assertThrows(InvalidKeyException.class, () -> raw.initSign(RSA_KEYS.getPrivate()));
    }

    @Test
    void sha1WithDsaStopsAtHiddenProviderName() {
        NoSuchAlgorithmException e = assertThrows(NoSuchAlgorithmException.class, // SHA1withDSA.java:106
                () -> Signature.getInstance("SHA1withDSA", provider));
        // The lookup itself fails, with IllegalArgumentException as its cause.
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
    }

    @Test
    void dsaKeyPairGeneratorStopsAtHiddenDigestProvider() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA", provider);
        // A 1000-bit size is refused, while explicit domain parameters from the JDK key are
        // accepted.
        assertThrows(InvalidParameterException.class, () -> g.initialize(1000));
        DSAParams p = ((DSAKey) DSA_KEYS.getPublic()).getParams();
        g.initialize(new DSAParameterSpec(p.getP(), p.getQ(), p.getG()));
        assertThrows(IllegalArgumentException.class, g::generateKeyPair); // DSAKeyPairGenerator.java:120
    }

    @Test
    void rsaServicesStopInRsaKeyFactoryInitialiser() throws Exception {
        // Both the key factory lookup and the key pair generator's initialize run into the
        // RSAKeyFactory initialiser.
        stopsInRsaKeyFactoryInit(() -> KeyFactory.getInstance("RSA", provider));
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", provider);
        stopsInRsaKeyFactoryInit(() -> g.initialize(1024));
        NoSuchAlgorithmException e = assertThrows(NoSuchAlgorithmException.class, // RSAPSSSignature.java:85
                () -> Signature.getInstance("RSASSA-PSS", provider));
        assertInstanceOf(ProviderException.class, e.getCause());
    }

    @Test
    void rsaCoreMatchesJdkRawRsa() throws Exception {
        var crt = (java.security.interfaces.RSAPrivateCrtKey) RSA_KEYS.getPrivate();
        var pub = (java.security.interfaces.RSAPublicKey) RSA_KEYS.getPublic();
        // Built from modulus and private exponent alone, this key has no CRT parts, so both key
        // forms must give the same result.
        var plain = (java.security.interfaces.RSAPrivateKey) KeyFactory.getInstance("RSA", "SunRsaSign")
                .generatePrivate(new RSAPrivateKeySpec(crt.getModulus(), crt.getPrivateExponent()));
        Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding", "SunJCE");
        byte[] msg = new byte[128];
        new SecureRandom().nextBytes(msg);
        // A zero top byte keeps the 128-byte value below any 1024-bit modulus, which has its top
        // bit set.
        msg[0] = 0; // below the modulus
        raw.init(Cipher.DECRYPT_MODE, crt);
        byte[] expected = raw.doFinal(msg);
        for (int i = 0; i < 3; i++) { // blinding factors change at each use
            assertArrayEquals(expected, RSACore.rsa(msg, crt, true));
            assertArrayEquals(expected, RSACore.rsa(msg, plain, true));
        }
        raw.init(Cipher.ENCRYPT_MODE, pub);
        assertArrayEquals(raw.doFinal(msg), RSACore.rsa(msg, pub));
        // Applying the public key to the private result must give msg back.
        assertArrayEquals(msg, RSACore.rsa(expected, pub));
        // The modulus itself is not below the modulus and must be refused.
        assertThrows(BadPaddingException.class, () -> RSACore.rsa(crt.getModulus().toByteArray(), pub));
    }

    @Test
    void rsaCoreCrtCheckCatchesAFaultyKey() throws Exception {
        var k = (java.security.interfaces.RSAPrivateCrtKey) RSA_KEYS.getPrivate();
        // Same key, but with the CRT coefficient increased by one, so a CRT result from it is
        // wrong.
        var bad = (java.security.interfaces.RSAPrivateCrtKey) KeyFactory.getInstance("RSA", "SunRsaSign")
                .generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(),
                        k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
                        k.getPrimeExponentQ(), k.getCrtCoefficient().add(BigInteger.ONE)));
        byte[] msg = {1, 2, 3, 4, 5};
        // With the third argument true the wrong result is caught; with false a full-length result
        // is still returned.
        assertThrows(BadPaddingException.class, () -> RSACore.rsa(msg, bad, true));
        assertEquals(RSACore.getByteLength(k), RSACore.rsa(msg, bad, false).length);
    }
}
