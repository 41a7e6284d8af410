/*
 * Declares integer codes for key and certificate kinds, loads a native library once when the class
 * is initialized, and exposes native methods for reading and writing records and checking
 * certificate trust. IsAvailable records whether the load worked, so callers should check it
 * before any native call. The RACFentries table is handed out by reference through
 * getRACFHashtable.
 */
package com.ibm.crypto.provider;

import java.util.Hashtable;

public class RACF {

    public static final int RACF_SOFTWARE_KEY = 1;
    public static final int RACF_ICSF_KEY = 2;
    public static final int RACF_PCICC_KEY = 3;
    public static final int RACF_DSA_KEY = 4;
    public static final int RACF_DH_KEY = 6;
    public static final int RACF_SOFTWARE_ECC_KEY = 7;
    public static final int RACF_PKDS_ECC_KEY = 9;
    public static final int RACF_TKDS_RSA_KEY = 11;
    public static final int RACF_TKDS_ECC_KEY = 13;
    public static final int RACF_TKDS_DSA_KEY = 14;
    /**
     * RACF_CERTAUTH has the same value, 2, as RACF_ICSF_KEY, so an int alone doesn't tell which
     * group it belongs to.
     */
    public static final int RACF_CERTAUTH = 2;
    public static final int RACF_PERSONAL = 8;


    private byte[] mycert = null;
    private byte[] mykey  = null;
    private int mykeytype = 0;
    private Hashtable certentries = new Hashtable();
    private Hashtable keyentries = new Hashtable();
    private Hashtable RACFentries = new Hashtable();

    public boolean debug = false;
    public static boolean IsAvailable;

    /*
     * Loads the native library; IsAvailable records whether that succeeded.
     */
    static {
    	// The library name is stored XOR-encoded
    	String libraryName = new String(decrypt("".toCharArray())).intern();
    	
        // Catching Throwable keeps a failed load from failing class initialization. A native
        // method called after a failed load throws UnsatisfiedLinkError.
        try {
            System.loadLibrary(libraryName);
            IsAvailable = true;
        } catch ( Throwable t ) {
            IsAvailable = false;
        }
    }

    /*
     * Decodes the library name in place by XOR-ing each character with a
     * value that cycles every five positions.
     */
    private static char[] decrypt(final char[] encrypted)
    {
    	int len = encrypted.length;
    	for ( int i = 0 ; i < len ; i++) {
    		int key;
    		// The key repeats every five positions. For example, index 7 gives 7 % 5 = 2, so the
    		// key is 37. XOR-ing twice with the same key restores the input.
    		switch (i % 5) {
    			case 0:
    				key = 13;
    				break;
    			case 1:
    				key = 61;
    				break;
    			case 2:
    				key = 37;
    				break;
    			case 3:
    				key = 20;
    				break;
    			default:
    				key = 2;
    				break;
    		}
    		// Every key is below 64, so XOR changes only the low bits and the cast back to char
    		// loses nothing.
    		encrypted[i] = (char) (encrypted[i] ^ key);
    	}
    	return encrypted;
    }
    
    public native int getRecords(String owner, String certLabel, String whichStash);

    public native int putRecords(RACFResults rr, byte[] privateKeyName, byte[] password, int type, int expiration, byte[] label);

    public native boolean isTrusted(String owner, String certLabel, byte[] cert);

    public native void TestLibrary();


    public Hashtable getRACFHashtable()
    {
		// Returns the live table, so changes the caller makes are seen by this object.
		return RACFentries;
    }

    public void setDebug( boolean state )
    {
		debug = state;
    }
}
