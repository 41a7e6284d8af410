/*
 * Compares the provider's AlgorithmParameters encodings for DES, DESede, Blowfish, PBE and DSA
 * with those of SunJCE or SUN, and checks that wrong specs and malformed encodings are refused.
 * sameAsJdk is the shared path. Both providers are initialised from the same spec and must give
 * identical getEncoded output. A fresh provider instance then decodes that output and must
 * re-encode it unchanged. The last test pins the exception getParameterSpec raises.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import org.junit.jupiter.api.Test;

class ParametersTest {

    private final Provider provider = new IBMJCE();
    /**
     * Eight bytes fits the DES and Blowfish block size. 0xF8 is negative as a Java byte, so a
     * value above 0x7F is encoded too.
     */
    private static final byte[] IV = {1, 2, 3, 4, 5, 6, 7, (byte) 0xF8};

    /**
     * name is the provider's algorithm name and jdkName the JDK's; they differ for TripleDES and
     * DESede. jdk is the provider name of the reference.
     */
    private byte[] sameAsJdk(String name, String jdkName, String jdk, AlgorithmParameterSpec spec)
            throws Exception {
        AlgorithmParameters ours = AlgorithmParameters.getInstance(name, provider);
        ours.init(spec);
        AlgorithmParameters theirs = AlgorithmParameters.getInstance(jdkName, jdk);
        theirs.init(spec);
        byte[] enc = ours.getEncoded();
        assertArrayEquals(theirs.getEncoded(), enc);
        // A new instance is needed because an AlgorithmParameters object can be initialised only
        // once.
        AlgorithmParameters back = AlgorithmParameters.getInstance(name, provider);
        back.init(enc);
        assertArrayEquals(enc, back.getEncoded());
        return enc;
    }

    @Test
    void desParametersEncodeAsSunJce() throws Exception {
        sameAsJdk("DES", "DES", "SunJCE", new IvParameterSpec(IV));
    }

    @Test
    void desedeParametersEncodeAsSunJce() throws Exception {
        sameAsJdk("TripleDES", "DESede", "SunJCE", new IvParameterSpec(IV));
    }

    @Test
    void blowfishParametersEncodeAsSunJce() throws Exception {
        sameAsJdk("Blowfish", "Blowfish", "SunJCE", new IvParameterSpec(IV));
    }

    @Test
    void pbeParametersEncodeAsSunJce() throws Exception {
        // The IV array serves as an 8-byte salt here, with iteration count 2048.
        sameAsJdk("PBEWithMD5AndDES", "PBEWithMD5AndDES", "SunJCE", new PBEParameterSpec(IV, 2048));
    }

    @Test
    void dsaParametersEncodeAsSun() throws Exception {
        // Taking p, q and g from a SUN-generated 1024-bit key gives a real parameter set.
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA", "SUN");
        g.initialize(1024);
        DSAParams d = ((DSAPublicKey) g.generateKeyPair().getPublic()).getParams();
        sameAsJdk("DSA", "DSA", "SUN", new DSAParameterSpec(d.getP(), d.getQ(), d.getG()));
    }

    @Test
    void ivOfWrongLengthOrTypeIsRefused() throws Exception {
        AlgorithmParameters p = AlgorithmParameters.getInstance("DES", provider);
        // A 16-byte IV and a PBE spec are both refused for DES, and DSA refuses an IV spec.
        assertThrows(InvalidParameterSpecException.class, () -> p.init(new IvParameterSpec(new byte[16])));
        assertThrows(InvalidParameterSpecException.class, () -> p.init(new PBEParameterSpec(IV, 1)));
        AlgorithmParameters d = AlgorithmParameters.getInstance("DSA", provider);
        assertThrows(InvalidParameterSpecException.class, () -> d.init(new IvParameterSpec(IV)));
    }

    @Test
    void badEncodingsAreRefused() throws Exception {
        // octet string of 7 bytes; trailing byte after the octet string; a SEQUENCE instead
        byte[][] bad = {
            {4, 7, 1, 2, 3, 4, 5, 6, 7},
            {4, 8, 1, 2, 3, 4, 5, 6, 7, 8, 0},
            {0x30, 3, 2, 1, 5},
            {4, 9, 1, 2},
        };
        // The fourth entry declares 9 content bytes but carries only 2, so truncated input must
        // also raise IOException. Each entry gets a fresh instance, so one failed init cannot
        // affect the next.
        for (byte[] b : bad) {
            AlgorithmParameters p = AlgorithmParameters.getInstance("Blowfish", provider);
            assertThrows(IOException.class, () -> p.init(b));
        }
        // DSA: not a SEQUENCE; and one INTEGER too many
        AlgorithmParameters d = AlgorithmParameters.getInstance("DSA", provider);
        // Tag 4 is an OCTET STRING, not the SEQUENCE that DSA parameters use.
        assertThrows(IOException.class, () -> d.init(new byte[] {4, 1, 0}));
        AlgorithmParameters d2 = AlgorithmParameters.getInstance("DSA", provider);
        // A SEQUENCE of 12 bytes holding four one-byte INTEGERs, 23, 11, 4 and 1, where p, q and g
        // take only three.
        assertThrows(IOException.class,
                () -> d2.init(new byte[] {0x30, 12, 2, 1, 23, 2, 1, 11, 2, 1, 4, 2, 1, 1}));
    }

    @Test
    void dsaParametersDecodeLongFormLengths() throws Exception {
        // p = 2^1023 + 1155 has its top bit set, so its DER INTEGER needs a leading zero and 129
        // content bytes. Since 129 is over 127, both it and the enclosing SEQUENCE need long-form
        // lengths.
        BigInteger p = BigInteger.ONE.shiftLeft(1023).add(BigInteger.valueOf(1155));
        DSAParameterSpec spec = new DSAParameterSpec(p, BigInteger.valueOf(1021), BigInteger.TWO);
        AlgorithmParameters sun = AlgorithmParameters.getInstance("DSA", "SUN");
        sun.init(spec);
        AlgorithmParameters ours = AlgorithmParameters.getInstance("DSA", provider);
        ours.init(sun.getEncoded());
        // The decimal p appearing in toString shows that decoding recovered the full 1024-bit
        // value.
        assertTrue(ours.toString().contains(p.toString()));
        assertArrayEquals(sun.getEncoded(), ours.getEncoded());
    }

    @Test
    void getParameterSpecStopsAtHiddenClassName() throws Exception {
        // each class looks up its spec class by a hidden (blank) name
        for (String name : new String[] {"DES", "DESede", "Blowfish"}) {
            AlgorithmParameters p = AlgorithmParameters.getInstance(name, provider);
            p.init(new IvParameterSpec(IV));
            // Even after a successful init, asking for the matching spec class is expected to
            // throw for each cipher.
            assertThrows(InvalidParameterSpecException.class, () -> p.getParameterSpec(IvParameterSpec.class));
        }
        AlgorithmParameters pbe = AlgorithmParameters.getInstance("PBE", provider);
        pbe.init(new PBEParameterSpec(IV, 5));
        assertThrows(InvalidParameterSpecException.class, () -> pbe.getParameterSpec(PBEParameterSpec.class));
        AlgorithmParameters dsa = AlgorithmParameters.getInstance("DSA", provider);
        dsa.init(new DSAParameterSpec(BigInteger.valueOf(23), BigInteger.valueOf(11), BigInteger.valueOf(4)));
        assertThrows(InvalidParameterSpecException.class, () -> dsa.getParameterSpec(DSAParameterSpec.class));
    }
}
