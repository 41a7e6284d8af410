package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

/**
 * Derives key material from a password and a salt with the
 * PKCS #12 key derivation scheme.
 */

class PKCS12KeyDerivation
{

    /** Diversifier for key material. */
    static final byte keyId = 0x01;

    /** Diversifier for initialization vectors. */
    static final byte ivId = 0x02;

    /** Name of the provider used to look up the digest. */
    final static String providerName;

    private static final String[] strings;

    static {
        String[] decoded = new String[13];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = 12;
        String provider = null;
        while (true) {
            final int state = next;
            final char[] chars = encoded.toCharArray();
            final int length = chars.length;
            for (int k = 0; k < length; k++) {
                int mask;
                switch (k % 5) {
                    case 0:
                        mask = 42;
                        break;
                    case 1:
                        mask = 116;
                        break;
                    case 2:
                        mask = 96;
                        break;
                    case 3:
                        mask = 33;
                        break;
                    default:
                        mask = 114;
                        break;
                }
                chars[k] ^= (char) mask;
            }
            String decodedString = new String(chars).intern();
            switch (state) {
                case 0: target[index] = decodedString; target = decoded; index = 2; encoded = ""; next = 1; continue;
                case 1: target[index] = decodedString; target = decoded; index = 3; encoded = ""; next = 2; continue;
                case 2: target[index] = decodedString; target = decoded; index = 4; encoded = ""; next = 3; continue;
                case 3: target[index] = decodedString; target = decoded; index = 5; encoded = ""; next = 4; continue;
                case 4: target[index] = decodedString; target = decoded; index = 6; encoded = ""; next = 5; continue;
                case 5: target[index] = decodedString; target = decoded; index = 7; encoded = ""; next = 6; continue;
                case 6: target[index] = decodedString; target = decoded; index = 8; encoded = ""; next = 7; continue;
                case 7: target[index] = decodedString; target = decoded; index = 9; encoded = ""; next = 8; continue;
                case 8: target[index] = decodedString; target = decoded; index = 10; encoded = ""; next = 9; continue;
                case 9: target[index] = decodedString; target = decoded; index = 11; encoded = ""; next = 10; continue;
                case 10: target[index] = decodedString; target = decoded; index = 12; encoded = ""; next = 11; continue;
                case 11: target[index] = decodedString; strings = decoded; break;
                case 12: provider = decodedString; encoded = ""; next = -1; continue;
                default: target[index] = decodedString; target = decoded; index = 1; encoded = ""; next = 0; continue;
            }
            break;
        }
        providerName = provider;
    }

    /**
     * Calculates the key/iv based on a keyId
     *
     * @param keyId the diversifier of the material to generate (1, 2 or 3)
     * @param hashAlgorithmName required String value for the hash
     *                          algorithm
     * @param password the password
     * @param salt the salt
     * @param iterationCount the number of digest iterations
     * @param requiredKeyLength total amount of bytes of key material
     *                          needed
     *
     * @exception NoSuchAlgorithmException if input hash algorithm is
     *   not supported
     */
    protected static byte[] deriveKey(byte keyId,
                          String hashAlgorithmName,
                          char[] password,
                          byte[] salt,
                          int iterationCount,
                          int requiredKeyLength)
        throws NoSuchAlgorithmException
    {

        if (keyId != 1 && keyId != 2 && keyId != 3)
            throw new IllegalArgumentException( strings[7] + keyId + strings[0]);
        if (hashAlgorithmName == null || hashAlgorithmName.length() == 0)
            throw new IllegalArgumentException(strings[9]);
        if (iterationCount <= 0)
            throw new IllegalArgumentException( strings[3]);
        if (requiredKeyLength <= 0)
            throw new IllegalArgumentException( strings[8]);

        int u;
        int v;
        // u is the digest output size, v the digest block size (in bytes)
        if (hashAlgorithmName.equalsIgnoreCase( strings[4]) ||
            hashAlgorithmName.equalsIgnoreCase( strings[2]) ||
            hashAlgorithmName.equalsIgnoreCase( strings[12])) {
            u = 20;
            v = 64; // 64 bytes
        } else if (hashAlgorithmName.equalsIgnoreCase( strings[1]) ||
                   hashAlgorithmName.equalsIgnoreCase( strings[6])) {
            u = 16;
            v = 64;  // 64 bytes
        } else {
            throw new IllegalArgumentException(strings[5] +
                hashAlgorithmName + strings[10]);
        }

        // Conversion of password into a byte array
        byte[] normalizedPassword = toUnicodeBytes(password);

        MessageDigest hashAlgorithm;
        try {
            hashAlgorithm = MessageDigest.getInstance(
                    hashAlgorithmName, providerName);
        } catch (NoSuchProviderException e) {
             throw new RuntimeException( strings[11]);
        }

        // The number of digest-sized blocks needed for the key
        int c = (requiredKeyLength + (u - 1) ) / u;
        byte[] diversifier = new byte[v];
        int saltPaddedLength = roundUp(salt.length, v);
        int passwdPaddedLength = roundUp(normalizedPassword.length, v);

        // The concatenation of the salt and the password
        byte[] msgToHash = new byte[saltPaddedLength + passwdPaddedLength];
        byte[] dk = new byte[requiredKeyLength];

        Arrays.fill(diversifier, keyId);

        fillRepeated(salt, msgToHash, 0, saltPaddedLength);
        fillRepeated(normalizedPassword, msgToHash,
                     saltPaddedLength, passwdPaddedLength);

        // Start of the MAIN LOOP
        byte[] word = new byte[v];
        byte[] Ai = new byte[v];
        int offset = 0;
        int excess;

        for (int i=0; ; i++) {
            //ui = digest(diversifier+msgToHash)
            hashAlgorithm.update(diversifier);
            hashAlgorithm.update(msgToHash);
            byte[] ui = hashAlgorithm.digest();

            for (int j = 1; j < iterationCount; j++) {
                ui = hashAlgorithm.digest(ui);
            }

            System.arraycopy(ui, 0, dk, offset,
                             Math.min(requiredKeyLength, u));

            if (i + 1 == c) {
                break;
            }

            fillRepeated(ui, Ai, 0, Ai.length);

            //treat Ai as an integer, and increment
            BigInteger aIBigInteger = new BigInteger(1, Ai);
            BigInteger aiPlusOne = aIBigInteger.add(BigInteger.ONE);

            for (int j = 0; j < msgToHash.length; j += v) {
                if (word.length != v) {
                    word = new byte[v];
                }
                System.arraycopy(msgToHash, j, word, 0, v);
                BigInteger aBigInteger = new BigInteger(1, word);
                BigInteger sum = aBigInteger.add(aiPlusOne);
                byte[] sumBytes = sum.toByteArray();
                if ((excess = sumBytes.length - v) >= 0) {
                    System.arraycopy(sumBytes, excess, msgToHash, j, v);
                } else if (excess < 0) {
                    Arrays.fill(msgToHash, j, j + -excess, (byte) 0);
                    System.arraycopy(sumBytes, 0, msgToHash, j+-excess,
                                     sumBytes.length);
                }

            }

            // advance to the next block
            requiredKeyLength -= u;
            offset += u;

        } // end of MAIN LOOP

        Arrays.fill(normalizedPassword, (byte) 0);
        return dk;
    }



    /*
     * Returns "i" rounded up to the nearest multiple of "j".
     */
    private static int roundUp(int i, int j) {
        return ((i + j - 1) / j) * j;
    }

    /*
     * Fill "len" bytes of byte array "dest", starting at dest[start],
     * with repeated copies of "src".
     */
    private static void fillRepeated(byte[] src, byte[] dest,
                             int start, int len) {
        int pstart = 0;
        if (src.length > 0)
            for (pstart = 0; pstart < len/(src.length)*(src.length);
                 pstart+=src.length) {
                System.arraycopy(src, 0, dest, pstart + start, src.length);
            }
        System.arraycopy(src, 0, dest, pstart + start, len - pstart);
    }

    /*
     * Convert password into big-endian two-byte characters followed by
     * a two-byte zero terminator
     */
    private static byte[] toUnicodeBytes(char[] pwd) {
        byte[] pwdBytes = new byte[0];
        if (pwd == null)
          return pwdBytes;
        if (pwd.length > 0)
          pwdBytes = new byte[(pwd.length + 1) * 2];

        for (int i = 0, j = 0; i < pwd.length; i += 1, j += 2) {
            pwdBytes[j] = (byte) ((pwd[i] >>> 8) & 0xff);
            pwdBytes[j + 1] = (byte) (pwd[i] & 0xff);
        }
        return pwdBytes;
    }

}
