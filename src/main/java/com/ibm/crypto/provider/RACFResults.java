/*
 * Turns a 16-byte ICSF and RACF result block into either a silent return or an IOException whose
 * text names the failure. checkResults reads four big-endian ints from resultsBytes and returns
 * when the three status codes are zero. Otherwise it picks a message, first from the general ICSF
 * 8/8 table and then from a table chosen by the function code, with later matches replacing
 * earlier ones. zByteArrayToString renders the user and ring byte arrays for that message. All
 * message text, trace names and the code page name come from the static strings table, filled once
 * when the class loads.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class RACFResults {

    /**
     * Raw status block read by checkResults; when null, checkResults returns without checking
     * anything.
     */
    private byte[]  resultsBytes = null;
    /**
     * Byte form of the user name, converted by zByteArrayToString; null leaves the user part out
     * of the error text.
     */
    private byte[]  useridBytes  = null;
    /**
     * Byte form of the ring name, handled like useridBytes; null leaves the ring part out of the
     * error text.
     */
    private byte[]  aliasBytes   = null;
    
    // ICSF Function Codes
    private static final int functionNewRing = 7;
    /**
     * Matched against the first int of resultsBytes to choose a function-specific message table;
     * any other function code keeps the general message.
     */
    private static final int functionDataPut = 8;
    private static final int functionDataRemove = 9;
    private static final int functionDataRefresh = 11;

    /**
     * Trace sink; each method checks it for null before every trace call, so tracing is skipped
     * when it is null.
     */
    private static com.ibm.misc.Debug debug = null;
    private static String className;
    
    /**
     * Charset name passed to new String(bytes, name) in zByteArrayToString; a name the runtime
     * does not support turns every conversion into an IOException.
     */
    private static String CodePage_Cp1047;

    /**
     * Texts addressed by fixed index throughout the class; the table holds 55 entries, so every
     * index used must stay below 55.
     */
    private static final String[] strings;
    
    // Every message, the debug component name, the class name and the code page
    // are stored encoded and decoded once here
    static {
    String[] s = new String[55];
    for (int i = 0; i < s.length; i++) {
        // decodeChars interns its result, so equal entries share one String instance.
        s[i] = decodeChars(prepareChars(""));
    }
    strings = s;
    debug = com.ibm.misc.Debug.getInstance(decodeChars(prepareChars("")));
    className = decodeChars(prepareChars(""));
    CodePage_Cp1047 = decodeChars(prepareChars(""));
    }

    /**
     * Only traces entry and exit; the three byte arrays start as null, so checkResults on a fresh
     * instance returns at once.
     */
    public RACFResults () {
        if (debug != null) debug.entry(16384L, className, strings[54]);

        if (debug != null) debug.exit(16384L, className, strings[54]);
    }

    /**
     * Check ICSF results and throw an IOException if an error was indicated.
     *
     * @exception IOException Thrown if ICSF requests returned an error
     */
    public void checkResults() throws IOException {
    
        if (debug != null) debug.entry(16384L, className, strings[18]);

        // Missing results are not treated as an error.
        if (resultsBytes == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[18], strings[15]);
                debug.exit(16384L, className, strings[18]);
            }
            return;
        }
        
        // DataInputStream reads big-endian ints, so the block is four 4-byte fields: function
        // code, ICSF return code, ICSF reason code and RACF return code. For example, bytes 00 00
        // 00 08 00 00 00 08 00 00 00 08 00 00 00 20 give function 8 with codes 8, 8 and 32; any
        // bytes past the sixteenth are ignored.
        ByteArrayInputStream byteStream = new ByteArrayInputStream(resultsBytes);
        DataInputStream dataStream = new DataInputStream(byteStream);
        
        int function_code         = 0;
        int ICSF_return_code      = 0;
        int ICSF_reason_code      = 0;
        int racf_return_code      = 0;
        
        try {
            function_code = dataStream.readInt();
            
            ICSF_return_code = dataStream.readInt();
            ICSF_reason_code = dataStream.readInt();
            
            racf_return_code = dataStream.readInt();
            
            dataStream.close();
        }
        catch (IOException ioe) {
            // A block shorter than 16 bytes makes readInt throw EOFException, an IOException
            // subtype, which is rethrown with the cause's message appended to a fixed prefix.
            if (debug != null) debug.exception(16384L, className, strings[18], ioe);
            throw new IOException(strings[11] + ioe.getMessage());
        }
        
        // Success needs all three status codes at zero; the function code plays no part in this
        // test.
        if (ICSF_return_code == 0 && ICSF_reason_code == 0 && racf_return_code == 0) {
            if (debug != null) {
                debug.text(16384L, className, strings[18], strings[44]);
                debug.exit(16384L, className, strings[18]);
            }
            return;
        }
        
        // Joins return, reason and RACF code with strings[10] between each; for example, codes 8,
        // 8 and 32 give 8, separator, 8, separator, 32.
        String value = "" + ICSF_return_code + strings[10] + ICSF_reason_code + strings[10] + racf_return_code + "";
        
        String userName = zByteArrayToString(useridBytes);
        String ringName = zByteArrayToString(aliasBytes);
        
        // A null name gives an empty part, so the message omits it.
        String userInfo = userName == null ? "" : strings[19] + userName + "";
        String ringInfo = ringName == null ? "" : strings[25] + ringName + "";

        String RACFMsg    = null;
        // The action text defaults to strings[21]; only a refresh request (function 11) replaces
        // it.
        String RACFAction = new String(strings[21]);
        
        // Basic info
        if (ICSF_return_code == 4 && ICSF_reason_code == 0 && racf_return_code == 0) {
            RACFMsg = new String(strings[40]);
        }
        else if (ICSF_return_code == 8 && (ICSF_reason_code == 8)) {
            // General 8/8 table keyed on the RACF return code; unlisted codes leave RACFMsg null
            // here, so the function tables or the default can fill it.
            switch (racf_return_code) {
                case 4:
                    RACFMsg = new String(strings[32]);
                    break;
                case 8:
                    RACFMsg = new String(strings[37]);
                    break;
                case 12:
                    RACFMsg = new String(strings[29]);
                    break;
                case 16:
                    RACFMsg = new String(strings[9]);
                    break;
                case 20:
                    RACFMsg = new String(strings[34]);
                    break;
                case 24:
                    RACFMsg = new String(strings[16]);
                    break;
                case 28:
                    RACFMsg = new String(strings[6]);
                    break;
                case 72:
                    RACFMsg = new String(strings[45]);
                    break;
            }
        }

        // More detailed info depending on the function code
        switch (function_code) {
            // Function-specific matches overwrite the general message. For function 7 with codes
            // 8, 8 and 4, the general table sets strings[32] and no case here matches, so that
            // message stays; RACF code 32 instead sets strings[39].
            case functionNewRing:
                if (ICSF_return_code == 8 && ICSF_reason_code == 8) {
                    switch (racf_return_code) {
                        case 32:
                            RACFMsg = new String(strings[39]);
                            break;
                        case 36:
                            RACFMsg = new String(strings[46]);
                            break;
                        case 40:
                            RACFMsg = new String(strings[17]);
                            break;
                        case 44:
                            RACFMsg = new String(strings[22]);
                            break;
                    }
                }
                break;
            
            case functionDataPut:
                // ICSF 4/4 covers RACF codes 0 to 16; the break below leaves the outer switch
                // directly, with the same effect as the break after the else branch.
                if (ICSF_return_code == 4 && ICSF_reason_code == 4) {
                    switch (racf_return_code) {
                        case 0:
                            RACFMsg = new String(strings[49]);
                            break;
                        case 4:
                            RACFMsg = new String(strings[38]);
                            break;
                        case 8:
                            RACFMsg = new String(strings[51]);
                            break;
                        case 12:
                            RACFMsg = new String(strings[47]);
                            break;
                        case 16:
                            RACFMsg = new String(strings[52]);
                            break;
                    }
                    break;
                }
                else if (ICSF_return_code == 8 && ICSF_reason_code == 8) {
                    // Covers RACF codes 32 upward in steps of four, with 72 and 88 absent; code 72
                    // keeps the general message set earlier.
                    switch (racf_return_code) {
                        case 32:
                            RACFMsg = new String(strings[53]);
                            break;
                        case 36:
                            RACFMsg = new String(strings[24]);
                            break;
                        case 40:
                            RACFMsg = new String(strings[7]);
                            break;
                        case 44:
                            RACFMsg = new String(strings[14]);
                            break;
                        case 48:
                            RACFMsg = new String(strings[48]);
                            break;
                        case 52:
                            RACFMsg = new String(strings[43]);
                            break;
                        case 56:
                            RACFMsg = new String(strings[12]);
                            break;
                        case 60:
                            RACFMsg = new String(strings[41]);
                            break;
                        case 64:
                            RACFMsg = new String(strings[35]);
                            break;
                        case 68:
                            RACFMsg = new String(strings[3]);
                            break;
                        case 76:
                            RACFMsg = new String(strings[30]);
                            break;
                        case 80:
                            RACFMsg = new String(strings[33]);
                            break;
                        case 84:
                            RACFMsg = new String(strings[23]);
                            break;
                        case 92:
                            RACFMsg = new String(strings[50]);
                            break;
                    }
                }
                break;
            
            case functionDataRemove:
                if (ICSF_return_code == 4 && ICSF_reason_code == 4) {
                    switch (racf_return_code) {
                        case 0:
                            RACFMsg = new String(strings[8]);
                            break;
                        case 4:
                            RACFMsg = new String(strings[26]);
                            break;
                        case 8:
                            RACFMsg = new String(strings[36]);
                            break;
                        case 12:
                            RACFMsg = new String(strings[28]);
                            break;
                    }
                }
                else if (ICSF_return_code == 8 && (ICSF_reason_code == 8)) {
                    // For function 9, codes 8, 8 and 40 find no general entry and get strings[23],
                    // the same text that put uses for RACF code 84.
                    switch (racf_return_code) {
                        case 32:
                            RACFMsg = new String(strings[53]);
                            break;
                        case 36:
                            RACFMsg = new String(strings[27]);
                            break;
                        case 40:
                            RACFMsg = new String(strings[23]);
                            break;
                    }
                }
                break;
            
            case functionDataRefresh:
                // The action text changes for every refresh result, but the message is set only
                // for codes 4, 4, 0; other refresh failures keep the general message or fall back
                // to the default.
                RACFAction = new String(strings[5]);
                if (ICSF_return_code == 4 && ICSF_reason_code == 4 && racf_return_code == 0) {
                    RACFMsg = new String(strings[42]);
                }
                break;
        }

        // Default message when no specific one was set
        if (RACFMsg == null) {
            // Reached for any failure that no table matches, such as ICSF return code 12.
            RACFMsg = new String(strings[4]);
        }
        
        // Parts appear in this order: prefix, action, message, function code, ring part, user
        // part, then the joined code triple.
        String errMsg = new String(strings[20] + RACFAction + RACFMsg + strings[31] + function_code + "" + ringInfo + userInfo + strings[13] + value);
        
        if (debug != null) {
            debug.text(16384L, className, strings[18], errMsg);
            debug.exit(16384L, className, strings[18]);
        }
        // Every nonzero status reaches this throw, including return code 4 paired with nonzero
        // reason codes.
        throw new IOException(errMsg);
    }
    
    
    /**
     * Convert a byte array to a string using the code page held in
     * CodePage_Cp1047.
     *
     * @param bytes If null, this method returns null.
     * @return The input byte array as a String or null if bytes is null.
     */
    public static String zByteArrayToString(byte[] bytes) throws IOException {
    
        if (debug != null) debug.entry(16384L, className, strings[1]);

        String str = null;

        if (bytes == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[1], strings[0]);
                debug.exit(16384L, className, strings[1]);
            }
            // Null input passes through as null, which checkResults turns into an empty name part.
            return null;
        }
        
        try {
            // Decodes with the charset named in CodePage_Cp1047; an unsupported name is rethrown
            // as an IOException carrying the original exception text.
            str = new String(bytes, CodePage_Cp1047);
        }
        catch (UnsupportedEncodingException e) {
            if (debug != null) debug.exception(16384L, className, strings[1], e);
            throw new IOException(strings[2] + e);
        }
        
        if (debug != null) debug.exit(16384L, className, strings[1], str);

        return str;
    }

    /**
     * Only one-character inputs change: their single char is XORed with 0x7d before decodeChars
     * applies its own key, so such a char is XORed twice in total. Longer or empty inputs pass
     * through as the char array of s.
     */
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7d;
        }
        return chars;
    }

    // XORs each char with a key cycling over five values
    private static String decodeChars(char[] chars) {
        // The key depends on i % 5, so chars 0, 5 and 10 use 29, chars 1, 6 and 11 use 120, and so
        // on through the five keys.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The array is changed in place and then copied into the String; interning makes equal
        // results share one instance.
        return new String(chars).intern();
    }
}
