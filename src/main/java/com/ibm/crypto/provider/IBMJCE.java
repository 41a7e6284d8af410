/*
 * Builds the provider's service table and offers two static checks. The constructor fills the
 * Provider property map with two kinds of entries. One has the form "Type.Algorithm" and names the
 * class the JCA loads by reflection for that service. The other has the form "Alg.Alias.Type.Name"
 * and sends another name to an algorithm already registered. Nothing is instantiated here; a class
 * is loaded only when a getInstance call picks this provider. isClassVerified compares code
 * sources and isAESNITracingOn reads a system property on every call, so either can be asked at
 * any time.
 */
package com.ibm.crypto.provider;

import java.security.CodeSource;
import java.security.Provider;

/**
 * The provider: registers each service of the package with the JCA, and holds the one
 * integrity gate that the service classes ask before they run.
 */
public final class IBMJCE extends Provider {

    /**
     * Provider is serializable through its Properties superclass, so this fixed serialVersionUID
     * keeps the serial form of the class from changing when the class is rebuilt.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Class names in the table must be fully qualified for reflection. Every value that names a
     * class is this prefix plus the simple name, while alias values are bare algorithm names.
     */
    private static final String PKG = "com.ibm.crypto.provider.";

    public IBMJCE() {
        // The name passed here is the one that Security.getProvider and getInstance(algorithm,
        // "IBMJCE") look up.
        super("IBMJCE", "1.0", "IBMJCE provider");

        // Block ciphers and AES
        put("Cipher.AES", PKG + "AESCipher");
        put("Cipher.AESWrap", PKG + "AESWrapCipher");
        put("SecretKeyFactory.AES", PKG + "AESKeyFactory");

        // AES-GCM
        put("Cipher.AES/GCM/NoPadding", PKG + "AESGCMCipher");
        put("AlgorithmParameters.GCM", PKG + "GCMParameters");
        put("AlgorithmParameterGenerator.GCM", PKG + "GCMParameterGenerator");

        // DES and DESede
        put("Cipher.DES", PKG + "DESCipher");
        // Only the exact transformation DES/CBC/NoPadding maps to DCNP; other DES modes and
        // paddings fall back to the "Cipher.DES" entry above.
        put("Cipher.DES/CBC/NoPadding", PKG + "DCNP");
        put("Cipher.DESede", PKG + "DESedeCipher");
        // An alias value names the target algorithm, not a class. A request for TripleDES is
        // answered by the "Cipher.DESede" entry, and the key generator and key factory aliases
        // below work the same way.
        put("Alg.Alias.Cipher.TripleDES", "DESede");
        put("KeyGenerator.DES", PKG + "DESKeyGenerator");
        put("KeyGenerator.DESede", PKG + "DESedeKeyGenerator");
        put("Alg.Alias.KeyGenerator.TripleDES", "DESede");
        put("SecretKeyFactory.DES", PKG + "DESKeyFactory");
        put("SecretKeyFactory.DESede", PKG + "DESedeKeyFactory");
        put("Alg.Alias.SecretKeyFactory.TripleDES", "DESede");

        // Blowfish, RC2, MARS
        put("KeyGenerator.Blowfish", PKG + "BlowfishKeyGenerator");
        put("Cipher.Blowfish", PKG + "BlowfishCipher");
        put("Cipher.RC2", PKG + "RC2");
        put("Cipher.MARS", PKG + "Mars");

        // RC4, ARCFOUR, SEAL
        put("Cipher.RC4", PKG + "RC4");
        put("Cipher.SEAL", PKG + "Seal");
        put("SecretKeyFactory.RC4", PKG + "RC4SecretKeyFactory");
        put("Cipher.ARCFOUR", PKG + "ARCFOUR");
        put("KeyGenerator.RC4", PKG + "RC4KeyGenerator");
        put("KeyGenerator.ARCFOUR", PKG + "ARCFOURKeyGenerator");
        put("KeyGenerator.SEAL", PKG + "SealKeyGenerator");

        // Parameters
        put("AlgorithmParameters.DES", PKG + "DESParameters");
        put("AlgorithmParameters.DESede", PKG + "DESedeParameters");
        put("Alg.Alias.AlgorithmParameters.TripleDES", "DESede");
        put("AlgorithmParameters.Blowfish", PKG + "BlowfishParameters");
        put("AlgorithmParameters.PBE", PKG + "PBEParameters");
        // These fifteen aliases send every PBE algorithm name to the one "AlgorithmParameters.PBE"
        // entry, so a single PBEParameters class serves all of them.
        put("Alg.Alias.AlgorithmParameters.PBEWithMD2AndDES", "PBE");
        put("Alg.Alias.AlgorithmParameters.PBEWithMD5AndDES", "PBE");
        put("Alg.Alias.AlgorithmParameters.PBEWithSHA1AndDES", "PBE");
        put("Alg.Alias.AlgorithmParameters.PBEWithMD2AndRC2", "PBE");
        put("Alg.Alias.AlgorithmParameters.PBEWithMD5AndRC2", "PBE");
        put("Alg.Alias.AlgorithmParameters.PBEWithSHA1AndRC2", "PBE");
        put("Alg.Alias.AlgorithmParameters.PBEWithMD2AndTripleDES", "PBE");
        put("Alg.Alias.AlgorithmParameters.PBEWithMD5AndTripleDES", "PBE");
        put("Alg.Alias.AlgorithmParameters.PBEWithSHA1AndTripleDES", "PBE");
        put("Alg.Alias.AlgorithmParameters.PBEWithSHAAnd128BitRC4", "PBE");
        put("Alg.Alias.AlgorithmParameters.PBEWithSHAAnd40BitRC4", "PBE");
        put("Alg.Alias.AlgorithmParameters.PBEWithSHAAnd3KeyTripleDES", "PBE");
        put("Alg.Alias.AlgorithmParameters.PBEWithSHAAnd2KeyTripleDES", "PBE");
        put("Alg.Alias.AlgorithmParameters.PBEWithSHAAnd128BitRC2", "PBE");
        put("Alg.Alias.AlgorithmParameters.PBEWithSHAAnd40BitRC2", "PBE");
        put("AlgorithmParameters.DSA", PKG + "DSAParameters");

        // MACs and key derivation
        put("Mac.HmacMD2", PKG + "HmacMD2");
        put("Mac.HmacSHA1", PKG + "HmacSHA1");
        put("Mac.HmacSHA224", PKG + "HmacSHA224");
        put("Mac.HmacSHA256", PKG + "HmacSHA256");
        put("Mac.HmacSHA384", PKG + "HmacSHA384");
        put("Mac.HmacSHA512", PKG + "HmacSHA512");
        put("Mac.PBM", PKG + "PBM");
        put("KeyGenerator.HmacMD2", PKG + "HmacMD2KeyGenerator");
        put("KeyGenerator.HmacMD5", PKG + "HmacMD5KeyGenerator");
        put("KeyGenerator.HmacSHA1", PKG + "HmacSHA1KeyGenerator");
        put("KeyGenerator.HmacSHA224", PKG + "HmacSHA224KeyGenerator");
        put("KeyGenerator.HmacSHA256", PKG + "HmacSHA256KeyGenerator");
        put("KeyGenerator.HmacSHA384", PKG + "HmacSHA384KeyGenerator");
        put("KeyGenerator.HmacSHA512", PKG + "HmacSHA512KeyGenerator");
        // The factory name has the same form as the string PBKDF2KeyImpl.getAlgorithm builds:
        // "PBKDF2With" plus the PRF name.
        put("SecretKeyFactory.PBKDF2WithHmacSHA1", PKG + "PBKDF2HmacSHA1Factory");
        put("SecretKeyFactory.PKCS5DerivedKey", PKG + "PKCS5DerivedKeyFactory");

        // PBE
        put("Cipher.PBEWithMD2AndDES", PKG + "PBEWithMD2AndDESCipher");
        put("Cipher.PBEWithMD5AndDES", PKG + "PBEWithMD5AndDESCipher");
        put("Cipher.PBEWithSHA1AndDES", PKG + "PBEWithSHA1AndDESCipher");
        put("Cipher.PBEWithMD2AndTripleDES", PKG + "PBEWithMD2AndTripleDESCipher");
        put("Cipher.PBEWithMD5AndTripleDES", PKG + "PBEWithMD5AndTripleDESCipher");
        put("Cipher.PBEWithSHA1AndTripleDES", PKG + "PBEWithSHA1AndTripleDESCipher");
        put("Cipher.PBEWithSHAAnd3KeyTripleDES", PKG + "PBEWithSHAAnd3KeyTripleDESCipher");
        put("Cipher.PBEWithSHAAnd2KeyTripleDES", PKG + "PBEWithSHAAnd2KeyTripleDESCipher");
        put("Cipher.PBEWithMD2AndRC2", PKG + "PBEWithMD2AndRC2");
        put("Cipher.PBEWithMD5AndRC2", PKG + "PBEWithMD5AndRC2");
        put("Cipher.PBEWithSHA1AndRC2", PKG + "PBEWithSHA1AndRC2");
        put("Cipher.PBEWithSHAAnd128BitRC2", PKG + "PBEWithSHAAnd128BitRC2");
        put("Cipher.PBEWithSHAAnd40BitRC2", PKG + "PBEWithSHAAnd40BitRC2");
        put("Cipher.PBEWithSHAAnd128BitRC4", PKG + "PBEWithSHAAnd128BitRC4");
        put("Cipher.PBEWithSHAAnd40BitRC4", PKG + "PBEWithSHAAnd40BitRC4");
        // A "$" in a value is the binary name of a nested class, the form Class.forName needs.
        // Each PBE algorithm gets its own nested class of PBEKeyFactory.
        put("SecretKeyFactory.PBE", PKG + "PBEKeyFactory$PBE");
        put("SecretKeyFactory.PBEWithMD2AndDES", PKG + "PBEKeyFactory$PBEWithMD2AndDES");
        put("SecretKeyFactory.PBEWithMD5AndDES", PKG + "PBEKeyFactory$PBEWithMD5AndDES");
        put("SecretKeyFactory.PBEWithSHA1AndDES", PKG + "PBEKeyFactory$PBEWithSHA1AndDES");
        put("SecretKeyFactory.PBEWithMD2AndRC2", PKG + "PBEKeyFactory$PBEWithMD2AndRC2");
        put("SecretKeyFactory.PBEWithMD5AndRC2", PKG + "PBEKeyFactory$PBEWithMD5AndRC2");
        put("SecretKeyFactory.PBEWithSHA1AndRC2", PKG + "PBEKeyFactory$PBEWithSHA1AndRC2");
        put("SecretKeyFactory.PBEWithMD2AndTripleDES", PKG + "PBEKeyFactory$PBEWithMD2AndTripleDES");
        put("SecretKeyFactory.PBEWithMD5AndTripleDES", PKG + "PBEKeyFactory$PBEWithMD5AndTripleDES");
        put("SecretKeyFactory.PBEWithSHA1AndTripleDES", PKG + "PBEKeyFactory$PBEWithSHA1AndTripleDES");
        put("SecretKeyFactory.PBEWithSHAAnd128BitRC4", PKG + "PBEKeyFactory$PBEWithSHAAnd128BitRC4");
        put("SecretKeyFactory.PBEWithSHAAnd40BitRC4", PKG + "PBEKeyFactory$PBEWithSHAAnd40BitRC4");
        put("SecretKeyFactory.PBEWithSHAAnd3KeyTripleDES", PKG + "PBEKeyFactory$PBEWithSHAAnd3KeyTripleDES");
        put("SecretKeyFactory.PBEWithSHAAnd2KeyTripleDES", PKG + "PBEKeyFactory$PBEWithSHAAnd2KeyTripleDES");
        put("SecretKeyFactory.PBEWithSHAAnd128BitRC2", PKG + "PBEKeyFactory$PBEWithSHAAnd128BitRC2");
        put("SecretKeyFactory.PBEWithSHAAnd40BitRC2", PKG + "PBEKeyFactory$PBEWithSHAAnd40BitRC2");

        // RSA and DSA
        put("KeyPairGenerator.RSA", PKG + "RSAKeyPairGenerator");
        put("KeyFactory.RSA", PKG + "RSAKeyFactory");
        put("Signature.RSASSA-PSS", PKG + "RSAPSSSignature");
        put("KeyPairGenerator.DSA", PKG + "DSAKeyPairGenerator");
        put("KeyFactory.DSA", PKG + "DSAKeyFactory");
        put("AlgorithmParameterGenerator.DSA", PKG + "DSAParameterGenerator");
        put("Signature.SHA1withDSA", PKG + "SHA1withDSA");
        put("Signature.RawDSA", PKG + "DatawithDSA");
        // NONEwithDSA is only an alias, so both it and RawDSA reach DatawithDSA.
        put("Alg.Alias.Signature.NONEwithDSA", "RawDSA");

        // DH, EC, ElGamal
        put("KeyAgreement.DH", PKG + "DHKeyAgreement");
        put("Alg.Alias.KeyAgreement.DiffieHellman", "DH");
        put("KeyAgreement.ECDH", PKG + "ECDHKeyAgreement");
        put("KeyFactory.DH", PKG + "DHKeyFactory");
        put("Alg.Alias.KeyFactory.DiffieHellman", "DH");
        put("KeyFactory.EC", PKG + "ECKeyFactory");
        put("Signature.SHA1withECDSA", PKG + "SHA1withECDSA");
        // Callers ask for the key names, and the classes behind them carry names of their own:
        // SHA384withECDSA is served by SHA3withECDSA and SHA512withECDSA by SHA5withECDSA.
        // Renaming a class means changing the value string here too.
        put("Signature.SHA384withECDSA", PKG + "SHA3withECDSA");
        put("Signature.SHA512withECDSA", PKG + "SHA5withECDSA");
        put("Cipher.ElGamal", PKG + "ELGamalCipher");

        // JCEKS and PKCS12 key stores
        put("KeyStore.JCEKS", PKG + "JceKeyStore");
        put("KeyStore.PKCS12", PKG + "PKCS12KeyStore");

        // RACF key store
        put("KeyStore.JCERACFKS", PKG + "JceRACFKeyStore");

        // TLS and DRBG
        put("KeyGenerator.TlsRsaPremasterSecret", PKG + "TlsRsaPremasterSecretGenerator");
        put("KeyGenerator.TlsMasterSecret", PKG + "TlsMasterSecretGenerator");
        // Both TLS PRF key generators are nested classes of one TlsPrfKeyGenerator. The key name,
        // TlsPrf or Tls12Prf, decides which one is loaded.
        put("KeyGenerator.TlsPrf", PKG + "TlsPrfKeyGenerator$V10");
        put("KeyGenerator.Tls12Prf", PKG + "TlsPrfKeyGenerator$V12");
        put("SecureRandom.HASHDRBG", PKG + "HASHDRBG");
        put("SecureRandom.SHA5DRBG", PKG + "SHA5DRBG");
    }

    /** True when {@code c} was loaded from the same code source as the provider itself. */
    static boolean isClassVerified(Class<?> c) {
        // The provider's own code source is the reference. getCodeSource may return null, and then
        // the check below gives false for every class.
        CodeSource own = IBMJCE.class.getProtectionDomain().getCodeSource();
        // A null class fails at once. Otherwise CodeSource.equals compares location and
        // certificates, so a class from another location, or from the same one signed differently,
        // gives false.
        return c != null && own != null && own.equals(c.getProtectionDomain().getCodeSource());
    }

    /** True when the system property com.ibm.crypto.provider.AESNITrace asks for AES hardware tracing. */
    static boolean isAESNITracingOn() {
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case. Any other value, or no property, means tracing is off, and the property is read
        // again on every call.
        return Boolean.getBoolean("com.ibm.crypto.provider.AESNITrace");
    }
}
