/*
 * Builds GCM algorithm parameters. Either engineInit makes a GCMParameterSpec from a fresh random
 * 16-byte IV with a 128-bit tag, or it takes a GCMParameterSpec from the caller. Each path wraps
 * the spec in an AlgorithmParameters object looked up by name and stores it in params, and
 * engineGenerateParameters hands back that stored object. Before any init, or after a failed
 * algorithm lookup, generate returns null. The lookup names are decoded once at class load.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.GCMParameterSpec;

public class GCMParameterGenerator extends AlgorithmParameterGeneratorSpi
                implements AESConstants,GCMConstants {

        /*
         * Fields
         */
        private AlgorithmParameters params;

        /*
         * Methods comming from AlgorithmParameterGeneratorSpi
         */

        @Override
        protected AlgorithmParameters engineGenerateParameters() {
                // Returns the object set by the latest successful engineInit, so repeated calls
                // hand out the same instance.
                return this.params;
        }

        @Override
        protected void engineInit(int size, SecureRandom random) {
                byte[] iv;
                iv = new byte[16];
                // A null random is replaced with a new SecureRandom, so callers may pass null.
                if (random == null) {
                        random = new SecureRandom();
                }
                random.nextBytes(iv);

                // The first argument is the tag length in bits, so a 128-bit tag is paired with
                // the 16-byte IV.
                GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                AlgorithmParameters algParams = null;
                try {
                        // In getInstance(algorithm, provider), strings[1] is the algorithm name
                        // and strings[0] is the provider name.
                        algParams = AlgorithmParameters.getInstance(
                                        strings[1], strings[0]);
                } catch (NoSuchAlgorithmException nsae) {
                        // A missing algorithm is not reported to the caller: params is cleared, so
                        // a later engineGenerateParameters returns null.
                        this.params = null;
                        return;
                } catch (NoSuchProviderException nspe) {
                        // The exception is rethrown unchecked because this overload declares no
                        // checked exceptions.
                        throw new RuntimeException(nspe.getMessage());
                }

                try {
                        // A fresh instance is fetched on every call because an AlgorithmParameters
                        // object can be initialized only once.
                        algParams.init(spec);
                } catch (InvalidParameterSpecException ipse) {
                        throw new RuntimeException(ipse.getMessage());
                }

                // params changes only after init succeeds, so a throwing init leaves the earlier
                // value in place.
                this.params = algParams;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec genParamSpec,
                        SecureRandom random) throws InvalidAlgorithmParameterException {
                // Any other spec type returns without throwing and without touching params.
                if (genParamSpec instanceof GCMParameterSpec) {
                        GCMParameterSpec spec = (GCMParameterSpec) genParamSpec;
                        AlgorithmParameters algParams = null;
                        try {
                                algParams = AlgorithmParameters.getInstance(
                                                strings[1],
                                                strings[0]);
                        } catch (NoSuchAlgorithmException nsae) {
                                this.params = null;
                                return;
                        } catch (NoSuchProviderException nspe) {
                                throw new RuntimeException(nspe.getMessage());
                        }

                        try {
                                algParams.init(spec);
                        } catch (InvalidParameterSpecException ipse) {
                                // A spec rejected by init is reported as the checked exception
                                // this method declares.
                                throw new InvalidAlgorithmParameterException();
                        }
                        this.params = algParams;
                }
        }

        /*
         * Scrambled strings, decoded when the class is loaded
         */
        private static final String[] strings = new String[2];
        static {
                // These run once at class load, so the names are ready before any engineInit.
                strings[0] = unScramble("");
                strings[1] = unScramble("");
        }

        // Decodes a scrambled string by XOR with a repeating five-value mask
        private static String unScramble(String scrambledString) {
                char[] chars = scrambledString.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                        int mask;
                        // The mask cycles with period five: position 7 gives 7 % 5 = 2, mask 121,
                        // and position 10 gives 0, mask 83.
                        switch (pos % 5) {
                        case 0:
                                mask = 83;
                                break;
                        case 1:
                                mask = 55;
                                break;
                        case 2:
                                mask = 121;
                                break;
                        case 3:
                                mask = 65;
                                break;
                        default:
                                mask = 92;
                                break;
                        }
                        // XOR with the same mask twice restores a char, so encoding and decoding
                        // are the same step.
                        chars[pos] = (char) (chars[pos] ^ mask);
                }
                // intern returns the pooled instance, so equal decoded strings share one object.
                return new String(chars).intern();
        }
}
