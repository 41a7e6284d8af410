package com.ibm.crypto.provider;

import ibm.security.internal.interfaces.TlsMasterSecret;

final class TlsMasterSecretGenerator$TlsMasterSecretKey
        implements TlsMasterSecret {
    private byte[] key;
    private final int majorVersion;
    private final int minorVersion;

    TlsMasterSecretGenerator$TlsMasterSecretKey(byte[] key, int majorVersion, int minorVersion) {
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
