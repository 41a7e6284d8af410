/*
 * Checks the provider's DH, EC, ECDH, ECDSA and ElGamal services against the JDK's default
 * providers. Keys come from JDK generators and reach the provider's key factories as X.509 and
 * PKCS#8 encodings, whose key values and re-encodings must match. Each agreement is run by the
 * provider from one side and by the JDK from the other, and the secrets must be byte-equal.
 * ElGamal ciphertext is undone with BigInteger arithmetic on the DH private value. Other tests pin
 * the exceptions for keys from another group or curve, for short buffers, and for services that
 * end at getInstance or init.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.*;

import ibm.security.internal.spec.RFC5915ECPrivateKeyEncodedKeySpec;

import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.*;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import org.junit.jupiter.api.Test;

class DhEcTest {
    private static final Provider P = new IBMJCE();

    /**
     * Uses the JDK's default providers, as dh and ec do, so no test key is generated by P.
     */
    private static KeyPair pair(String alg, AlgorithmParameterSpec spec) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
        g.initialize(spec);
        return g.generateKeyPair();
    }

    private static KeyPair dh(int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DH");
        g.initialize(bits);
        return g.generateKeyPair();
    }

    private static KeyPair ec(String curve) throws Exception {
        return pair("EC", new ECGenParameterSpec(curve));
    }

    private static byte[] jdkSecret(String alg, Key priv, Key pub) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance(alg);
        ka.init(priv);
        ka.doPhase(pub, true);
        return ka.generateSecret();
    }

    private static byte[] ownSecret(String alg, Key priv, Key pub) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance(alg, P);
        ka.init(priv);
        ka.doPhase(pub, true);
        return ka.generateSecret();
    }

    @Test
    void dhKeyFactoryTakesJdkEncodings() throws Exception {
        KeyPair kp = dh(2048);
        KeyFactory kf = KeyFactory.getInstance("DiffieHellman", P);
        DHPublicKey pub = (DHPublicKey) kf.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
        DHPrivateKey priv = (DHPrivateKey) kf.generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded()));
        DHPublicKey jpub = (DHPublicKey) kp.getPublic();
        assertEquals(jpub.getY(), pub.getY());
        assertEquals(jpub.getParams().getP(), pub.getParams().getP());
        assertEquals(jpub.getParams().getG(), priv.getParams().getG());
        assertEquals(((DHPrivateKey) kp.getPrivate()).getX(), priv.getX());
        // Byte-equal encodings show that the factory re-encodes what it parsed exactly as the JDK
        // does.
        assertArrayEquals(kp.getPublic().getEncoded(), pub.getEncoded());
        assertArrayEquals(kp.getPrivate().getEncoded(), priv.getEncoded());
    }

    @Test
    void dhKeyFactoryRefusesOtherKeys() throws Exception {
        KeyFactory kf = KeyFactory.getInstance("DH", P);
        byte[] ecPub = ec("secp256r1").getPublic().getEncoded();
        assertThrows(InvalidKeySpecException.class, () -> kf.generatePublic(new X509EncodedKeySpec(ecPub)));
        // getKeySpec names the spec classes by hidden text: Class.forName("") fails
        Key k = dh(512).getPublic();
        // Even a valid DH public key is refused by getKeySpec with InvalidKeySpecException.
        assertThrows(InvalidKeySpecException.class, () -> kf.getKeySpec(k, DHPublicKeySpec.class));
    }

    @Test
    void ecKeyFactoryTakesJdkEncodings() throws Exception {
        KeyPair kp = ec("secp256r1");
        KeyFactory kf = KeyFactory.getInstance("EC", P);
        ECPublicKey pub = (ECPublicKey) kf.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
        ECPrivateKey priv = (ECPrivateKey) kf.generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded()));
        ECPublicKey jpub = (ECPublicKey) kp.getPublic();
        assertEquals(jpub.getW(), pub.getW());
        assertEquals(jpub.getParams().getCurve(), priv.getParams().getCurve());
        assertEquals(jpub.getParams().getGenerator(), pub.getParams().getGenerator());
        assertEquals(((ECPrivateKey) kp.getPrivate()).getS(), priv.getS());
        assertArrayEquals(kp.getPublic().getEncoded(), pub.getEncoded());
        // the public key derived from a PKCS#8 private key is the JDK's public point
        PublicKey derived = kf.generatePublic(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded()));
        assertEquals(jpub.getW(), ((ECPublicKey) derived).getW());
        // own encodings are read back by the JDK
        KeyFactory jkf = KeyFactory.getInstance("EC");
        assertEquals(priv.getS(), ((ECPrivateKey) jkf.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()))).getS());
        // RFC 5915 form: SEQUENCE { 1, OCTET STRING s, [0] OID secp256r1 }
        byte[] p8 = kp.getPrivate().getEncoded();
        // Assumes that the JDK's PKCS#8 encoding for P-256 ends with the 32-byte private scalar;
        // the getS comparison below fails if it does not.
        String s = HexFormat.of().formatHex(Arrays.copyOfRange(p8, p8.length - 32, p8.length));
        // The outer length 0x31 = 49 counts 3 bytes for the version, 34 for the octet string with
        // its 32 bytes, and 12 for the tagged curve identifier.
        byte[] rfc = HexFormat.of().parseHex("3031020101" + "0420" + s + "a00a06082a8648ce3d030107");
        assertEquals(priv.getS(), ((ECPrivateKey) kf.generatePrivate(new RFC5915ECPrivateKeyEncodedKeySpec(rfc))).getS());
        // The same encoding also yields the public point, derived from the private scalar.
        assertEquals(jpub.getW(), ((ECPublicKey) kf.generatePublic(new RFC5915ECPrivateKeyEncodedKeySpec(rfc))).getW());
    }

    @Test
    void ecKeyFactoryFromSpecsOnP384() throws Exception {
        KeyPair kp = ec("secp384r1");
        ECPrivateKey jpriv = (ECPrivateKey) kp.getPrivate();
        KeyFactory kf = KeyFactory.getInstance("EC", P);
        // The private key is built from s and the curve parameters alone. Its own PKCS#8 encoding
        // then yields a public key whose X.509 bytes must equal the JDK's.
        Key priv = kf.generatePrivate(new ECPrivateKeySpec(jpriv.getS(), jpriv.getParams()));
        Key pub = kf.generatePublic(new PKCS8EncodedKeySpec(priv.getEncoded()));
        assertArrayEquals(kp.getPublic().getEncoded(), pub.getEncoded());
    }

    @Test
    void dhAgreementMatchesJdk() throws Exception {
        KeyPair a = dh(2048);
        DHParameterSpec params = ((DHPublicKey) a.getPublic()).getParams();
        // b is generated in a's group, because both sides must share p and g for the secrets to
        // match.
        KeyPair b = pair("DH", params);
        // The JDK computes from b's side and the provider from a's side; equal bytes show that
        // both ends of the exchange agree.
        byte[] expected = jdkSecret("DH", b.getPrivate(), a.getPublic());
        assertArrayEquals(expected, ownSecret("DH", a.getPrivate(), b.getPublic()));
        // the same with the provider's own keys, under the alias
        KeyFactory kf = KeyFactory.getInstance("DH", P);
        Key ownPriv = kf.generatePrivate(new PKCS8EncodedKeySpec(a.getPrivate().getEncoded()));
        Key ownPub = kf.generatePublic(new X509EncodedKeySpec(b.getPublic().getEncoded()));
        assertArrayEquals(expected, ownSecret("DiffieHellman", ownPriv, ownPub));
    }

    @Test
    void dhAgreementRefusesOtherGroupAndBadValue() throws Exception {
        KeyPair a = dh(512);
        KeyPair other = dh(1024);
        KeyAgreement ka = KeyAgreement.getInstance("DH", P);
        ka.init(a.getPrivate());
        // A 1024-bit public key is not in a's 512-bit group, and the value 1 is refused even
        // inside the group.
        assertThrows(InvalidKeyException.class, () -> ka.doPhase(other.getPublic(), true));
        DHParameterSpec ps = ((DHPublicKey) a.getPublic()).getParams();
        PublicKey one = KeyFactory.getInstance("DH", P)
                .generatePublic(new DHPublicKeySpec(BigInteger.ONE, ps.getP(), ps.getG()));
        assertThrows(InvalidKeyException.class, () -> ka.doPhase(one, true));
        // Both doPhase calls failed, so no phase is complete and there is no secret to generate.
        assertThrows(IllegalStateException.class, ka::generateSecret);
    }

    @Test
    void dhSecretKeyByNameStopsAtHiddenNames() throws Exception {
        KeyPair a = dh(512);
        KeyAgreement ka = KeyAgreement.getInstance("DH", P);
        ka.init(a.getPrivate());
        // Agreeing a key pair with its own public half is enough to reach generateSecret.
        ka.doPhase(a.getPublic(), true);
        assertThrows(NoSuchAlgorithmException.class, () -> ka.generateSecret("AES"));
    }

    @Test
    void ecdhAgreementMatchesJdk() throws Exception {
        KeyPair a = ec("secp256r1"), b = ec("secp256r1");
        byte[] expected = jdkSecret("ECDH", b.getPrivate(), a.getPublic());
        assertArrayEquals(expected, ownSecret("ECDH", a.getPrivate(), b.getPublic()));
        KeyFactory kf = KeyFactory.getInstance("EC", P);
        Key ownPriv = kf.generatePrivate(new PKCS8EncodedKeySpec(a.getPrivate().getEncoded()));
        Key ownPub = kf.generatePublic(new X509EncodedKeySpec(b.getPublic().getEncoded()));
        assertArrayEquals(expected, ownSecret("ECDH", ownPriv, ownPub));
        // P-521 secrets are 66 bytes, so this also covers a secret length that is not a multiple
        // of 8.
        KeyPair c = ec("secp521r1"), d = ec("secp521r1");
        assertArrayEquals(jdkSecret("ECDH", c.getPrivate(), d.getPublic()),
                ownSecret("ECDH", d.getPrivate(), c.getPublic()));
    }

    @Test
    void ecdhShortBufferRefusedBeforeTheSecretIsSpent() throws Exception {
        KeyPair a = ec("secp256r1"), b = ec("secp256r1");
        KeyAgreement ka = KeyAgreement.getInstance("ECDH", P);
        ka.init(a.getPrivate());
        ka.doPhase(b.getPublic(), true);
        // Offset 10 in 40 bytes leaves 30, short of the 32-byte P-256 secret. Offset 8 leaves
        // exactly 32, and that later success shows the refused call did not use up the agreement.
        assertThrows(ShortBufferException.class, () -> ka.generateSecret(new byte[40], 10));
        byte[] out = new byte[40];
        assertEquals(32, ka.generateSecret(out, 8));
        assertArrayEquals(jdkSecret("ECDH", b.getPrivate(), a.getPublic()), Arrays.copyOfRange(out, 8, 40));
    }

    @Test
    void ecdhRefusesKeyOnOtherCurve() throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH", P);
        ka.init(ec("secp256r1").getPrivate());
        assertThrows(InvalidKeyException.class, () -> ka.doPhase(ec("secp384r1").getPublic(), true));
    }

    @Test
    void ecdsaStopsAtHiddenDigestName() {
        // Each of these three ECDSA names fails at getInstance with NoSuchAlgorithmException.
        for (String alg : new String[] {"SHA1withECDSA", "SHA384withECDSA", "SHA512withECDSA"})
            assertThrows(NoSuchAlgorithmException.class, () -> Signature.getInstance(alg, P), alg);
    }

    @Test
    void elGamalEncryptsAndDecryptionStops() throws Exception {
        KeyPair kp = dh(2048);
        DHParameterSpec ps = ((DHPublicKey) kp.getPublic()).getParams();
        BigInteger p = ps.getP(), x = ((DHPrivateKey) kp.getPrivate()).getX();
        byte[] msg = new byte[300];
        new SecureRandom().nextBytes(msg);
        Cipher c = Cipher.getInstance("ElGamal", P);
        c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
        byte[] ct = c.doFinal(msg);
        // A 2048-bit p gives 256-byte blocks. The test takes the first block as the shared value a
        // that serves for every later block.
        int n = 256;
        assertEquals(0, ct.length % n);
        // decrypt by hand: each block m = c * a^-x mod p, then 00 02 <nonzero> 00 <data>
        BigInteger aInv = new BigInteger(1, Arrays.copyOf(ct, n)).modPow(x, p).modInverse(p);
        byte[] out = new byte[0];
        for (int i = n; i < ct.length; i += n) {
            BigInteger m = new BigInteger(1, Arrays.copyOfRange(ct, i, i + n)).multiply(aInv).mod(p);
            byte[] blk = new byte[n];
            byte[] mb = m.toByteArray();
            // A block that starts 00 02 makes m at most 255 bytes, so toByteArray never exceeds n.
            // Copying m to the right end of blk restores the leading zeros that toByteArray drops.
            System.arraycopy(mb, 0, blk, n - mb.length, mb.length);
            assertEquals(0, blk[0]);
            assertEquals(2, blk[1]);
            // z stops at the zero separator after the nonzero padding; for z = 10, the block
            // carries 256 - 10 - 1 = 245 data bytes.
            int z = 2;
            while (blk[z] != 0) z++;
            // Blocks are appended in order, with no assumption about how many blocks the provider
            // used for the 300 bytes.
            byte[] joined = Arrays.copyOf(out, out.length + n - z - 1);
            System.arraycopy(blk, z + 1, joined, out.length, n - z - 1);
            out = joined;
        }
        assertArrayEquals(msg, out);
        // Decryption init throws LinkageError, so only encryption is checked through the cipher.
        Cipher d = Cipher.getInstance("ElGamal", P);
        // RsaBlindedDecryptor's hidden constant new BigInteger("") stops its class load
        assertThrows(LinkageError.class, () -> d.init(Cipher.DECRYPT_MODE, kp.getPrivate()));
    }

    @Test
    void elGamalRefusesSmallGroup() throws Exception {
        Cipher c = Cipher.getInstance("ElGamal", P);
        // A 512-bit DH public key is refused for ElGamal encryption with InvalidKeyException.
        assertThrows(InvalidKeyException.class, () -> c.init(Cipher.ENCRYPT_MODE, dh(512).getPublic()));
    }
}
