/*
 * Checks three provider-level behaviours. IBMJCE's class check accepts the provider's own service
 * classes and nothing else. The TripleDES key factory returns the key bytes it was given. DSA
 * parameter generation throws while its class is being set up.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.AlgorithmParameterGenerator;
import java.security.Provider;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import org.junit.jupiter.api.Test;

class ProviderTest {

    private final Provider provider = new IBMJCE();

    @Test
    void gateAdmitsOnlyTheProvidersOwnClasses() {
        assertTrue(IBMJCE.isClassVerified(DESKeyGenerator.class));
        assertFalse(IBMJCE.isClassVerified(ProviderTest.class));
        assertFalse(IBMJCE.isClassVerified(String.class));
        // A null class is answered with false rather than an exception.
        assertFalse(IBMJCE.isClassVerified(null));
    }

    @Test
    void desedeKeyFactoryRoundTripsItsKeyBytes() throws Exception {
        byte[] bytes = new byte[24];
        for (int i = 0; i < bytes.length; i++) {
            // The low bit is cleared, then set again when needed so every byte has an odd number
            // of one bits; e.g. i = 1 gives 22, which has three bits and is kept.
            int b = (i * 22) & 0xfe;
            bytes[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b); // odd parity
        }
        SecretKeyFactory factory = SecretKeyFactory.getInstance("TripleDES", provider);
        assertArrayEquals(bytes, factory.generateSecret(new DESedeKeySpec(bytes)).getEncoded());
    }

    @Test
    void dsaParameterGeneratorStopsAtItsHiddenConstants() {
        // ExceptionInInitializerError the first time, NoClassDefFoundError after
        assertThrows(LinkageError.class, () -> AlgorithmParameterGenerator.getInstance("DSA", provider));
    }
}
