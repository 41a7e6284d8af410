package com.ibm.crypto.provider;

import java.security.CodeSource;
import java.security.Provider;

/**
 * The provider: registers each service of the package with the JCA, and holds the one
 * integrity gate that the service classes ask before they run.
 */
public final class IBMJCE extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String PKG = "com.ibm.crypto.provider.";

    public IBMJCE() {
        super("IBMJCE", "1.0", "IBMJCE provider");

        // 1. Block ciphers and AES

        // 2. AES-GCM
        put("Cipher.AES/GCM/NoPadding", PKG + "AESGCMCipher");
        put("AlgorithmParameters.GCM", PKG + "GCMParameters");
        put("AlgorithmParameterGenerator.GCM", PKG + "GCMParameterGenerator");

        // 3. DES and DESede
        put("KeyGenerator.DES", PKG + "DESKeyGenerator");
        put("KeyGenerator.DESede", PKG + "DESedeKeyGenerator");
        put("Alg.Alias.KeyGenerator.TripleDES", "DESede");
        put("SecretKeyFactory.DES", PKG + "DESKeyFactory");
        put("SecretKeyFactory.DESede", PKG + "DESedeKeyFactory");
        put("Alg.Alias.SecretKeyFactory.TripleDES", "DESede");

        // 4. Blowfish, RC2, MARS
        put("KeyGenerator.Blowfish", PKG + "BlowfishKeyGenerator");

        // 4b. RC4, ARCFOUR, SEAL
        put("Cipher.RC4", PKG + "RC4");
        put("Cipher.SEAL", PKG + "Seal");
        put("SecretKeyFactory.RC4", PKG + "RC4SecretKeyFactory");

        // 5. Parameters

        // 6. MACs and key derivation
        put("Mac.HmacMD2", PKG + "HmacMD2");
        put("Mac.HmacSHA1", PKG + "HmacSHA1");
        put("Mac.HmacSHA224", PKG + "HmacSHA224");
        put("Mac.HmacSHA256", PKG + "HmacSHA256");
        put("Mac.HmacSHA384", PKG + "HmacSHA384");
        put("Mac.HmacSHA512", PKG + "HmacSHA512");
        put("KeyGenerator.HmacMD2", PKG + "HmacMD2KeyGenerator");
        put("KeyGenerator.HmacMD5", PKG + "HmacMD5KeyGenerator");
        put("KeyGenerator.HmacSHA1", PKG + "HmacSHA1KeyGenerator");
        put("KeyGenerator.HmacSHA224", PKG + "HmacSHA224KeyGenerator");
        put("KeyGenerator.HmacSHA256", PKG + "HmacSHA256KeyGenerator");
        put("KeyGenerator.HmacSHA384", PKG + "HmacSHA384KeyGenerator");
        put("KeyGenerator.HmacSHA512", PKG + "HmacSHA512KeyGenerator");

        // 7. PBE

        // 8. RSA and DSA
        put("AlgorithmParameterGenerator.DSA", PKG + "DSAParameterGenerator");

        // 9. DH, EC, ElGamal

        // 10. JCEKS and PKCS12 key stores

        // 11. RACF key store

        // 12. TLS and DRBG
    }

    /** True when {@code c} was loaded from the same code source as the provider itself. */
    static boolean isClassVerified(Class<?> c) {
        CodeSource own = IBMJCE.class.getProtectionDomain().getCodeSource();
        return c != null && own != null && own.equals(c.getProtectionDomain().getCodeSource());
    }

    /** True when the system property com.ibm.crypto.provider.AESNITrace asks for AES hardware tracing. */
    static boolean isAESNITracingOn() {
        return Boolean.getBoolean("com.ibm.crypto.provider.AESNITrace");
    }
}
