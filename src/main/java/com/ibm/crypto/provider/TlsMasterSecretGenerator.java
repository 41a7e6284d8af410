/*
 * Computes the 48-byte SSL/TLS master secret from a premaster secret and the client and server
 * randoms, as a KeyGenerator engine. engineInit must be given a TlsMasterSecretParameterSpec
 * before engineGenerateKey is called. It checks the premaster key's format, accepting a
 * PKCS11SecretKey only if its bytes can be copied into a SecretKeySpec, and packs the protocol
 * version into one int. engineGenerateKey then uses that version to pick the TLS 1.2 named-hash
 * PRF, the TLS 1.0/1.1 dual-hash PRF, or the SSLv3 digest construction. The result is a
 * TlsMasterSecretKey that also carries any version bytes read from the premaster.
 */
package com.ibm.crypto.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey;

import ibm.security.internal.spec.TlsMasterSecretParameterSpec;

import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * KeyGenerator implementation for the SSL/TLS master secret computation.
 */
public final class TlsMasterSecretGenerator extends KeyGeneratorSpi {

    /**
     * Null until engineInit accepts a spec; engineGenerateKey refuses to run while it is null.
     */
    private TlsMasterSecretParameterSpec spec;
    /**
     * Major version in the high byte, minor in the low byte, e.g. major 3 and minor 1 give 0x0301.
     */
    private int protocolVersion;
    /**
     * True only when a PKCS11 premaster's bytes were copied into a SecretKeySpec at init, so
     * engineGenerateKey repeats that copy.
     */
    private boolean premasterConverted = false;

    private static final String errorMessage;

    /**
     * Instances can only be created when IBMJCE verifies the class; otherwise a SecurityException
     * is thrown.
     */
    public TlsMasterSecretGenerator()
    {
        super();
        if (!IBMJCE.isClassVerified(getClass()))
             throw new SecurityException(strings[9]);
    }

    /**
     * Only the parameter-spec form of init is supported, so this form always throws.
     */
    protected void engineInit(java.security.SecureRandom random)
    {
        throw new InvalidParameterException(errorMessage);
    }

    protected void engineInit(AlgorithmParameterSpec params,
                              java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException
    {
        // A null params also fails instanceof, so it is rejected with the same exception.
        if (!(params instanceof TlsMasterSecretParameterSpec)) {
            throw new InvalidAlgorithmParameterException(errorMessage);
        }
        spec = (TlsMasterSecretParameterSpec)params;
        // A premaster whose format differs from the expected one is accepted only if it is a
        // PKCS11SecretKey whose bytes can be re-wrapped; any other key type is rejected.
        if (strings[8].equals(spec.getPremasterSecret().getFormat()) == false) {
            SecretKey premasterSecret = spec.getPremasterSecret();
            if (premasterSecret instanceof PKCS11SecretKey) {
                try {
                    // Any exception here, such as getEncoded failing or returning no bytes, ends
                    // in the same InvalidAlgorithmParameterException; the spec still holds the
                    // original key.
                    premasterSecret = new SecretKeySpec(premasterSecret.getEncoded(), premasterSecret.getAlgorithm());
                    if (strings[8].equals(premasterSecret.getFormat()) == true) {
                        premasterConverted = true;
                    } else {
                        throw new InvalidAlgorithmParameterException(strings[6]);
                    }
                } catch (Exception e) {
                    throw new InvalidAlgorithmParameterException(strings[6]);
                }
            } else {
                throw new InvalidAlgorithmParameterException(strings[6]);
            }
        }
        // E.g. major 3, minor 3 gives 0x0303; anything below 0x0300 or above 0x0303 is rejected.
        protocolVersion = (spec.getMajorVersion() << 8) | spec.getMinorVersion();
        if ((protocolVersion < 0x0300) || (protocolVersion > 0x0303)) {
            throw new InvalidAlgorithmParameterException(strings[7]);
        }
    }

    /**
     * Key sizes are not supported; the master secret length is fixed at 48 bytes.
     */
    protected void engineInit(int keysize, java.security.SecureRandom random)
    {
        throw new InvalidParameterException(errorMessage);
    }

    protected SecretKey engineGenerateKey() {
        // Reached when engineInit was never called with a valid spec.
        if (spec == null) {
            throw new IllegalStateException(strings[2]);
        }
        SecretKey premasterKey = spec.getPremasterSecret();
        //if it is a pkcs11 secret key whose bytes were found readable at init, re-wrap it in a
        // SecretKeySpec and use the new SecretKey to get the encoded bytes.
        if ((premasterConverted == true) && (premasterKey instanceof PKCS11SecretKey)) {
            try {
                premasterKey = new SecretKeySpec(premasterKey.getEncoded(), premasterKey.getAlgorithm());
            } catch (Exception e) {
                //keep the original key
            }
        }

        byte premaster[] = premasterKey.getEncoded();

        int premasterMajor = -1;
        int premasterMinor = -1;
        //for the matching premaster algorithm the first two bytes carry the version
        if (premasterKey.getAlgorithm().equals(strings[1])) {
            premasterMajor = premaster[0] & 0xff;
            premasterMinor = premaster[1] & 0xff;
        }
        try {
            byte clientRandom[] = spec.getClientRandom();
            byte serverRandom[] = spec.getServerRandom();
            String cipher = spec.getCipherName();

            byte master[];
            // The TLS PRF is used for TLS 1.0 and later, and also for two particular cipher names
            // even under SSLv3.
            if ((protocolVersion >= 0x0301) || (cipher.toString().equals(strings[5])) ||
                (cipher.toString().equals(strings[3]))) {
                // The seed is the client random followed by the server random.
                byte[] seed = TlsPrfKeyGenerator.concatBytes(clientRandom, serverRandom);
                if (protocolVersion >= 0x0303) {
                    // Version 0x0303 uses the PRF with the hash algorithm, length and block size
                    // given in the spec.
                    master = TlsPrfKeyGenerator.prfNamedHash(premaster, TlsPrfKeyGenerator.EMPTY_LABEL, seed,
                                                             48, spec.getPRFHashAlg(),
                                                             spec.getPRFHashLength(),
                                                             spec.getPRFBlockSize());
                } else {
                    // Versions 0x0301 and 0x0302 use the PRF built from two hashes.
                    master = TlsPrfKeyGenerator.prfDualHash(premaster, TlsPrfKeyGenerator.EMPTY_LABEL, seed, 48);
                }
            } else {
                //SSLv3
                master = new byte[48];
                MessageDigest md5 = MessageDigest.getInstance(strings[0]);
                MessageDigest sha1 = MessageDigest.getInstance(strings[4]);
                // Holds the 20-byte inner digest of each round.
                byte[] tmp = new byte[20];
                // iterate 3 times
                for (int i = 0, offset = 0; i < 3; i++, offset += 16) {
                    // update with ith salt, premaster, and R_C and R_S
                    sha1.update(TlsPrfKeyGenerator.ssl3Salts[i]);
                    // Round i computes inner = sha1(salt_i, premaster, clientRandom,
                    // serverRandom), then md5(premaster, inner) as the i-th 16-byte block.
                    sha1.update(premaster);
                    sha1.update(clientRandom);
                    sha1.update(serverRandom);
                    sha1.digest(tmp,0,20);

                    md5.update(premaster);
                    md5.update(tmp);
                    // digest writes 16 bytes at offsets 0, 16 and 32, filling all 48 bytes, and
                    // resets md5 for the next round.
                    md5.digest(master, offset, 16);
                }
            }
            // The premaster version is passed along, or -1 for both parts when it was not read.
            return new TlsMasterSecretKey(master, premasterMajor, premasterMinor);
        } catch (NoSuchAlgorithmException e) {
            // A missing digest algorithm or a too-small output buffer becomes an unchecked
            // ProviderException.
            throw new ProviderException(e);
        } catch (DigestException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Indexes 0 to 9 are filled by the static block below and used throughout the class.
     */
    private static final String[] strings;
    static {
        // local variable to hold all the strings
        String[] t_strings = new String[10];

        // decoded value that becomes the shared error message
        String message = null;

        // position of the next string, -1 for the error message
        int i = -1;

        // local string used while decoding
        String sA = "";

        // Each character is XORed with the mask at its position modulo 5. The first pass sets the
        // error message, and the next ten fill indexes 0 to 9, ending once index 9 is written.
        int[] masks = {57, 32, 69, 66, 101};
        while (true) {
            char[] chars = sA.toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] ^= masks[pos % 5];
            }
            String value = new String(chars).intern();
            // the first value is the error message, the rest fill the table in order
            if (i < 0) {
                message = value;
            } else {
                t_strings[i] = value;
            }
            if (i == t_strings.length - 1) {
                break;
            }
            i++;
            sA = "";
        }
        strings = t_strings;
        errorMessage = message;
    }

    /**
     * Holds the finished master secret bytes together with the premaster's version numbers.
     */
    static final class TlsMasterSecretKey
            implements ibm.security.internal.interfaces.TlsMasterSecret {
        /**
         * Stored as passed in by the constructor; only getEncoded hands out copies.
         */
        private byte[] key;
        /**
         * -1 when the premaster's version bytes were not read.
         */
        private final int majorVersion;
        private final int minorVersion;

        TlsMasterSecretKey(byte[] key, int majorVersion, int minorVersion) {
            this.key = key;
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
        }

        public int getMajorVersion() {
            return majorVersion;
        }

        public int getMinorVersion() {
            return minorVersion;
        }

        public String getAlgorithm() {
            return strings[0];
        }

        public String getFormat() {
            return strings[1];
        }

        public byte[] getEncoded() {
            // Returns a copy so that callers cannot change the stored secret.
            return key.clone();
        }
        private static final String[] strings;
        static {
            // local variable to hold all the strings
            String[] t_strings = new String[2];

            // local integer used while decoding
            int i = 0;

            // local string used while decoding
            String sA = "";

            // Same decoding scheme, but with only two entries and no error message.
            int[] masks = {8, 18, 104, 106, 111};
            while (true) {
                char[] chars = sA.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    chars[pos] ^= masks[pos % 5];
                }
                t_strings[i] = new String(chars).intern();
                if (i == t_strings.length - 1) {
                    break;
                }
                i++;
                sA = "";
            }
            strings = t_strings;
        }
    }
}
