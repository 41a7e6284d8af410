/*
 * A read-only view of one key ring record. The class has no setters, so only the native side fills
 * its fields.
 */
package com.ibm.crypto.provider;

/**
 * One record of a RACF key ring; the native RACF.getRecords sets its fields:
 * the encoded certificate, its usage (2 certificate authority, 8 personal),
 * the owner, and for a personal certificate the key's type (RACF.RACF_*_KEY),
 * length and PKCS#8 encoding.
 */
public class RACFObject {

    private byte[] cert;
    private int usage;
    private String certOwner;
    private int keyLength;
    private int keyType;
    private byte[] key;

    /**
     * These getters return the stored arrays themselves, not copies, so any change a caller makes
     * shows up in the record.
     */
    public byte[] getCert() {
        return cert;
    }

    public int getUsage() {
        return usage;
    }

    public String getCertOwner() {
        return certOwner;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public int getKeyType() {
        return keyType;
    }

    public byte[] getKey() {
        return key;
    }
}
