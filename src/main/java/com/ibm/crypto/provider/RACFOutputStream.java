/*
 * Collects the bytes written to it in memory and, on flush, parses them as a serialized keystore
 * stream. The stream holds a label, a magic number, a version, a count of entries recorded without
 * certificate data and a count recorded with chains, then the entry objects and a trailing hash.
 * The stream is read through a DigestInputStream whose digest was first fed the password, and the
 * computed hash must match the bytes after the entries. Each entry becomes a binary record in a
 * second in-memory buffer, and chain certificates not yet recorded get extra records after the
 * entries. The whole record buffer goes to RACF.putRecords with the cached user id and profile
 * name bytes; writes and flushes throw once close has run.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Vector;

/**
 * An OutputStream that buffers a serialized keystore and writes its entries
 * as records to RACF when flushed.
 */
public class RACFOutputStream extends OutputStream {
    /**
     * The buffer used to collect the bytes written to this stream, until the
     * stream is flushed (when the RACF is written out).
     */
    ByteArrayOutputStream buffer = null;

    /* flag indicating whether stream has been opened */
    private boolean open = false;
    /* User Id to hold RACF records */
    private String userId = null;
    /* RACF Keystore Profile Name */
    private String profileName = null;
    /* Cached (converted) copies of the userId and profileName's */
    private byte[] userIdBytes = null;
    private byte[] profileNameBytes = null;

    /**
     * The keystore password, used for the integrity digest of the stream and
     * for decrypting private keys.
     */
    private char[] password = null;

    // Private objects for debugging
    private static String className;
    /**
     * Every trace call in this class is guarded by a non-null check on this field, so when it is
     * null no entry, exit or exception tracing happens anywhere.
     */
    private static Debug debug;
    private static String sourceFile;

    /**
     * Turns a string into its characters; a string shorter than two
     * characters has its first character xor'd with a constant mask.
     */
    private static char[] toXorChars(String s) {
        char[] resultChars = s.toCharArray();
        if (resultChars.length == 1) {
            // Only a one-character string is changed here; longer strings come back as their plain
            // characters.
            resultChars[0] = (char) (resultChars[0] ^ 42);
        }
        return resultChars;
    }

    /**
     * Xors each character in place with a mask chosen by its index modulo 5, so the masks 2, 13,
     * 14, 40, 42 repeat every five characters; for example, index 7 gives 7 % 5 = 2 and uses mask
     * 14. The passed array is overwritten, and the returned string is interned.
     */
    private static String decodeString(char[] chars) {
        int initialXorMask = 2; // starting xor mask

        for (int i = 0, len = chars.length; i < len; i++) {
            // the mask depends on the position of the char
            switch (i % 5) {
                case 0:
                    initialXorMask = 2;
                    break;
                case 1:
                    initialXorMask = 13;
                    break;
                case 2:
                    initialXorMask = 14;
                    break;
                case 3:
                    initialXorMask = 40;
                    break;
                default:
                    initialXorMask = 42;
            }
            chars[i] = (char) (initialXorMask ^ chars[i]);
        }

        return new String(chars).intern();
    }

    /**
     * Indexed text filled once in the static block; methods pass fixed indexes as trace names and
     * exception messages, and the digest code takes its algorithm, provider, charset and fixed
     * suffix from here.
     */
    private static final String strings[];
    /**
     * The first object read from a flushed stream must equal this label, or flush rejects the
     * whole stream.
     */
    private static final String expectedLabel;
    /**
     * Profile names longer than this many characters are rejected by the constructor; 237
     * characters pass and 238 fail.
     */
    private static final int MAX_NAME_LENGTH = 237;
    /**
     * Checked after uppercasing, so a nine-character id such as "ABCDEFGHI" fails and an
     * eight-character id passes.
     */
    private static final int MAX_USER_ID_LENGTH = 8;
    /**
     * The version field of the stream header is compared against this value in flush.
     */
    private static final int FLAG = 1;
    /**
     * The second header field of a flushed stream must equal this value for the stream to be
     * accepted.
     */
    private static final int MAGIC_NUMBER = -825308465;
    private static final int VERSION = 1;
    /**
     * Charset used to turn the user id, profile name, owners and aliases into record bytes; it is
     * set in the static block before any instance exists.
     */
    private static String charsetName;

    /**
     * Checks run in this order: profile name non-null, then at least one character, then at most
     * 237 characters, then the user id at most 8 characters after uppercasing, then both names
     * encodable. Any failure throws before the buffer is created, so no usable instance results. A
     * null password is replaced by a default taken from strings, and a null user id becomes an
     * empty string.
     */
    public RACFOutputStream(String userId, String profileName, char[] password) throws java.io.IOException {
        if (debug != null) {
            // The password is masked in trace arguments so only its presence is logged.
            Object myArgs[] = { userId, profileName, (password == null) ? null : "********" };
            debug.entry(16384L, className, strings[23], myArgs);
        }

        if (profileName == null) {
            IllegalArgumentException iae = new IllegalArgumentException(strings[27]);
            if (debug != null) {
                debug.exception(16384L, className, strings[23], iae);
                debug.exit(16384L, className, strings[23]);
            }
            throw iae;
        }

        if (profileName.length() < 1) {
            IllegalArgumentException iae = new IllegalArgumentException(strings[26]);
            if (debug != null) {
                debug.exception(16384L, className, strings[23], iae);
                debug.exit(16384L, className, strings[23]);
            }
            throw iae;
        }

        if (profileName.length() > MAX_NAME_LENGTH) {
            IllegalArgumentException iae = new IllegalArgumentException(strings[21]);
            if (debug != null) {
                debug.exception(16384L, className, strings[23], iae);
                debug.exit(16384L, className, strings[23]);
            }
            throw iae;
        }

        this.profileName = new String(profileName);
        if (password == null) {
            this.password = strings[25].toCharArray();
        } else {
            // The clone gives this stream its own array, so later changes to the caller's array do
            // not affect the digest or key decryption.
            this.password = password.clone();
        }

        if (userId == null) {
            this.userId = new String("");
        } else {
            // Uppercasing happens before the length check, so the eight-character limit applies to
            // the uppercased form.
            this.userId = new String(userId.toUpperCase());
        }

        if (this.userId.length() > MAX_USER_ID_LENGTH) {
            IllegalArgumentException iae = new IllegalArgumentException(strings[22]);
            if (debug != null) {
                debug.exception(16384L, className, strings[23], iae);
                debug.exit(16384L, className, strings[23]);
            }
            throw iae;
        }

        try {
            // These cached bytes are what writeRacfRecords passes to putRecords; an unknown
            // charset is rethrown as an IOException that keeps the cause.
            userIdBytes = this.userId.getBytes(charsetName);
            profileNameBytes = this.profileName.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            IOException ioe = new IOException(strings[24] + e.getMessage(), e);
            if (debug != null) {
                debug.exception(16384L, className, strings[23], e);
                debug.exception(16384L, className, strings[23], ioe);
                debug.exit(16384L, className, strings[23]);
            }

            throw ioe;
        }
        // The buffer and the open flag are set only after every check has passed, so writes are
        // accepted only on a fully validated instance.
        buffer = new ByteArrayOutputStream();
        open = true;

        if (debug != null)
            debug.exit(16384L, className, strings[23]);
    }

    /**
     * Writes a byte of data to this output stream.
     * 
     * @param b The byte of data.
     * 
     * @exception IOException If RACF output stream has been closed or if other I/O
     *                error occurs
     */
    public void write(int b) throws java.io.IOException {

        if (debug != null) {
            Object myArgs[] = { b };
            debug.entry(16384L, className, strings[18], myArgs);
        }

        // After close, every write form throws instead of buffering.
        if (open == false) {
            IOException ioe = new IOException(strings[4]);
            if (debug != null) {
                debug.exception(16384L, className, strings[18], ioe);
                debug.exit(16384L, className, strings[18]);
            }
            throw ioe;
        }

        // Bytes only accumulate here; nothing is parsed or sent until flush.
        buffer.write(b);

        if (debug != null)
            debug.exit(16384L, className, strings[18]);
    }

    /**
     * Writes an array of bytes to this output stream.
     * 
     * @param b The array of bytes.
     * 
     * @exception IOException If RACF output stream has been closed or if other I/O
     *                error occurs
     */
    public void write(byte[] b) throws java.io.IOException {
        if (debug != null) {
            HexDumpEncoder enc = new HexDumpEncoder();
            Object myArgs[] = { (null == b) ? "" : enc.encodeBuffer(b) };
            debug.entry(16384L, className, strings[18], myArgs);
        }

        if (open == false) {
            IOException ioe = new IOException(strings[4]);
            if (debug != null) {
                debug.exception(16384L, className, strings[18], ioe);
                debug.exit(16384L, className, strings[18]);
            }
            throw ioe;
        }

        // A null array makes ByteArrayOutputStream.write throw NullPointerException after the open
        // check.
        buffer.write(b);

        if (debug != null)
            debug.exit(16384L, className, strings[18]);
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array starting at
     * offset <code>off</code> to this output stream.
     * 
     * @param b The array of bytes.
     * @param off The offset into the array of bytes at which the data is written.
     * @param len The number of bytes to be written.
     * 
     * @exception IOException If RACF output stream has been closed or if other I/O
     *                error occurs
     */
    public void write(byte[] b, int off, int len) throws java.io.IOException {

        if (debug != null) {
            HexDumpEncoder enc = new HexDumpEncoder();
            Object myArgs[] = { (null == b) ? "" : enc.encodeBuffer(b), off, len };
            debug.entry(16384L, className, strings[18], myArgs);
        }

        if (open == false) {
            IOException ioe = new IOException(strings[4]);
            if (debug != null) {
                debug.exception(16384L, className, strings[18], ioe);
                debug.exit(16384L, className, strings[18]);
            }
            throw ioe;
        }
        buffer.write(b, off, len);

        if (debug != null)
            debug.exit(16384L, className, strings[18]);

    }

    /**
     * Closes this output stream and releases any system resources associated with
     * the stream.
     * 
     * @exception IOException If an I/O error occurs
     */
    public void close() throws java.io.IOException {
        if (debug != null)
            debug.entry(16384L, className, strings[44]);

        // Only the first close changes state; later calls do nothing. Closing a
        // ByteArrayOutputStream keeps its contents, but the cleared flag makes every later write
        // and flush throw.
        if (open == true) {
            open = false;
            if (buffer != null) {
                buffer.close();
            }
        }

        if (debug != null)
            debug.exit(16384L, className, strings[44]);
    }

    /**
     * Flushes the output stream and forces any buffered output bytes to be written
     * out. This will make the RACF entry.
     * 
     * @exception IOException If RACF output stream has been closed or if other I/O
     *                error occurs
     */
    public void flush() throws java.io.IOException {
        if (debug != null)
            debug.entry(16384L, className, strings[3]);

        // A closed stream cannot flush, even if bytes are still buffered.
        if (open == false) {
            IOException ioe = new IOException(strings[4]);
            if (debug != null) {
                debug.exception(16384L, className, strings[3], ioe);
                debug.exit(16384L, className, strings[3]);
            }
            throw ioe;
        }

        if (buffer == null) {
            IOException ioe = new IOException(strings[7]);
            if (debug != null) {
                debug.exception(16384L, className, strings[3], ioe);
                debug.exit(16384L, className, strings[3]);
            }
            throw ioe;
        }

        // if there is nothing to write, return immediately;
        // otherwise, finish writing a RACF database
        if (buffer.size() == 0) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[13]);
                debug.exit(16384L, className, strings[3]);
            }
            return;
        }

        // The buffered stream is read through a digest keyed with the
        // password, so its integrity can be checked at the end.
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer.toByteArray());

        MessageDigest md;
        try {
            // The digest already holds the password and the fixed suffix before any stream byte is
            // read, so the final hash covers those plus the bytes the object stream pulls from the
            // buffer.
            md = createDigest(password);
        } catch (NoSuchAlgorithmException nsae) {
            IOException ioe = new IOException(strings[9] + nsae.getMessage(), nsae);
            if (debug != null) {
                debug.exception(16384L, className, strings[3], nsae);
                debug.exception(16384L, className, strings[3], ioe);
                debug.exit(16384L, className, strings[3]);
            }
            throw ioe;
        }

        ObjectInputStream ois;
        try {
            // Constructing an ObjectInputStream reads the serialization header at once, so a
            // buffer that is not a serialization stream fails here.
            ois = new ObjectInputStream(new DigestInputStream(bais, md));
        } catch (Exception e) // io errors from creating objectinputstream
        {
            IOException ioe = new IOException(strings[11] + e.getMessage(), e);
            if (debug != null) {
                debug.exception(16384L, className, strings[3], e);
                debug.exception(16384L, className, strings[3], ioe);
                debug.exit(16384L, className, strings[3]);
            }
            throw ioe;
        }

        String label;
        int magicNo;
        int version;
        int numSelf;
        int numChain;
        try {
            // load the header
            label = (String) ois.readObject();
            // After the label, the header must hold four ints in this order: magic number,
            // version, the count of entries recorded without certificate data, and the count
            // recorded with certificates and chains.
            magicNo = ois.readInt();
            version = ois.readInt();
            numSelf = ois.readInt();
            numChain = ois.readInt();
        } catch (Exception e) {
            IOException ioe = new IOException(strings[10] + e.getMessage(), e);
            if (debug != null) {
                debug.exception(16384L, className, strings[3], e);
                debug.exception(16384L, className, strings[3], ioe);
                debug.exit(16384L, className, strings[3]);
            }
            throw ioe;
        }

        // The number of entry objects that follow the header; for example, 2 self entries and 3
        // chain entries mean 5 objects are read.
        int writeCnt = numSelf + numChain; // number of writes/records being written to racf.

        // validate the stream
        if ((magicNo != MAGIC_NUMBER) || (version != FLAG) || (label.equals(expectedLabel) != true)) {
            // the stream is not valid
            IOException ioe = new IOException(strings[12]);
            if (debug != null) {
                debug.exception(16384L, className, strings[3], ioe);
                debug.exit(16384L, className, strings[3]);
            }
            throw ioe;
        } else // the stream is good, so proceed to : load the keystore
        {
            // Records are assembled in memory first, so nothing is sent to RACF unless every entry
            // parses, every key decrypts and the hash matches.
            ByteArrayOutputStream racfBos = new ByteArrayOutputStream();
            DataOutputStream racfDos = new DataOutputStream(racfBos);
            // certificates already written as records, and chain
            // certificates that may still need a record of their own
            Vector certsInRacf = new Vector();
            Vector chainCerts = new Vector();

            Object obj = null;

            // Objects with index below numSelf go to writeEntry and the rest to
            // writeEntryWithChain, which also fills the two vectors; with numSelf 2 and numChain
            // 1, objects 0 and 1 are self entries and object 2 is a chain entry.
            for (int x = 0; x < writeCnt; x++) {
                if (debug != null) {
                    debug.text(16384L, className, strings[3], strings[8] + x + "");
                }
                try {
                    obj = ois.readObject();
                } catch (Exception e) {
                    IOException ioe = new IOException(strings[5] + e.getMessage(), e);
                    if (debug != null) {
                        debug.exception(16384L, className, strings[3], e);
                        debug.exception(16384L, className, strings[3], ioe);
                        debug.exit(16384L, className, strings[3]);
                    }
                    throw ioe;
                }
                if (x < numSelf)
                    writeEntry(obj, racfDos);
                else
                    writeEntryWithChain(obj, racfDos, certsInRacf, chainCerts);
            }

            // if any records were read from the stream, check
            // the hash stored at the end of the stream
            if ((password != null) && (writeCnt != 0)) {
                // digest() finalizes and resets the digest, so it is taken once, after the last
                // entry object has been read.
                byte[] digest = md.digest();

                byte[] computedHash = new byte[digest.length];
                // The stored hash must follow the entries directly and be as long as the digest
                // output; a stream that ends early makes readFully throw EOFException.
                ois.readFully(computedHash);

                // Compared byte by byte; the first difference throws, and nothing is sent to RACF.
                for (int x = 0; x < digest.length; x++) {
                    if (digest[x] != computedHash[x]) {
                        // IOException needs to be thrown
                        IOException ioe = new IOException(strings[6]);
                        if (debug != null) {
                            debug.exception(16384L, className, strings[3], ioe);
                            debug.exit(16384L, className, strings[3]);
                        }
                        throw ioe;
                    }
                }
            }

            // The input buffer is cleared before the records are sent, so a failure in putRecords
            // loses the buffered keystore, while any earlier failure keeps it for a later flush.
            buffer.reset();

            // Extra chain certificate records come after all entry records, and their count is
            // added to the chain count passed to putRecords.
            int newCertCnt = writeNewCertificates(racfDos, certsInRacf, chainCerts);
            // What we have written to our db temp holding array is good.
            writeRacfRecords(racfBos, numSelf, numChain + newCertCnt);
        }

        if (debug != null)
            debug.exit(16384L, className, strings[3]);
    }

    // Write a self signed cert entry to the outputstream.
    private void writeEntry(Object obj, DataOutputStream dos) throws java.io.IOException {
        if (debug != null) {
            Object myArgs[] = { obj, dos };
            debug.entry(16384L, className, strings[17], myArgs);
        }

        // Only trusted-certificate and private-key entries are accepted; the record gets id 0 with
        // the owner and alias, while encodedCert stays null and no key is passed, so both lengths
        // are written as zero.
        byte[] encodedCert = null;
        String alias = null;
        String certOwner = null;
        if (obj instanceof TrustedCertEntryRACF) {
            certOwner = ((TrustedCertEntryRACF) obj).certOwner;
            alias = ((TrustedCertEntryRACF) obj).alias;
        } else if (obj instanceof PrivateKeyEntryRACF) {
            certOwner = ((PrivateKeyEntryRACF) obj).certOwner;
            alias = ((PrivateKeyEntryRACF) obj).alias;
        } else {
            IOException ioe = new IOException(strings[16]);
            if (debug != null) {
                debug.exception(16384L, className, strings[17], ioe);
                debug.exit(16384L, className, strings[17]);
            }
            throw ioe;
        }

        writeRecord(dos, 0, certOwner, alias, encodedCert, null);

        if (debug != null)
            debug.exit(16384L, className, strings[17]);

    }

    /**
     * Builds one record per entry: id 2 carrying a trusted certificate, or id 8 carrying the first
     * chain certificate plus the decrypted key encoding. The recorded certificate goes into
     * certsInRacf and chain certificates from index 1 onward go into chainCerts, so
     * writeNewCertificates can later add records for those not yet seen. A trusted entry keeps
     * depth 1, so it adds nothing to chainCerts.
     */
    private void writeEntryWithChain(Object obj, DataOutputStream dos, Vector certsInRacf, Vector chainCerts)
            throws java.io.IOException {
        if (debug != null) {
            Object myArgs[] = { obj, dos, certsInRacf, chainCerts };
            debug.entry(16384L, className, strings[45], myArgs);
        }

        int certDepth = 1;
        byte[] encodedCert = null;
        String alias = null;
        byte[] unprotectedOrPlaintextKey = null;
        String certOwner = null;
        Certificate[] chain = null;
        Certificate cert = null;
        int recordId = 0;

        if (obj instanceof TrustedCertEntryRACF) {
            recordId = 2; // certificate record
            certOwner = ((TrustedCertEntryRACF) obj).certOwner;
            alias = ((TrustedCertEntryRACF) obj).alias;
            cert = ((TrustedCertEntryRACF) obj).cert;
        } else if (obj instanceof PrivateKeyEntryRACF) {
            recordId = 8; // certificate with private key record
            certOwner = ((PrivateKeyEntryRACF) obj).certOwner;
            alias = ((PrivateKeyEntryRACF) obj).alias;
            // chain[0] is the entry's own certificate; a chain of length 3 puts chain[1] and
            // chain[2] into chainCerts.
            certDepth = ((PrivateKeyEntryRACF) obj).chain.length;
            cert = ((PrivateKeyEntryRACF) obj).chain[0];
            chain = ((PrivateKeyEntryRACF) obj).chain;
            // Decryption happens here, so a wrong password fails the flush with an IOException
            // before any record is sent.
            unprotectedOrPlaintextKey = decryptKey(((PrivateKeyEntryRACF) obj).protectedKey);
        } else {
            IOException ioe = new IOException(strings[16]);
            if (debug != null) {
                debug.exception(16384L, className, strings[45], ioe);
                debug.exit(16384L, className, strings[45]);
            }
            throw ioe;
        }

        try {
            // The DER encoding becomes the record's certificate bytes; an encoding failure is
            // rethrown as an IOException that keeps the cause.
            encodedCert = cert.getEncoded();
        } catch (CertificateEncodingException e) {
            IOException ioe = new IOException(strings[20] + e.getMessage(), e);
            if (debug != null) {
                debug.exception(16384L, className, strings[45], e);
                debug.exception(16384L, className, strings[45], ioe);
                debug.exit(16384L, className, strings[45]);
            }
            throw ioe;
        }

        // Registering the leading certificate lets writeNewCertificates skip a chain certificate
        // that already has its own record.
        certsInRacf.add(cert);
        for (int x = 1; x < certDepth; x++)
            chainCerts.add(chain[x]);
        writeRecord(dos, recordId, certOwner, alias, encodedCert, unprotectedOrPlaintextKey);

        if (debug != null)
            debug.exit(16384L, className, strings[46]);

    }

    /**
     * Parses the bytes as an EncryptedPrivateKeyInfo, decrypts it with a KeyProtector2 built from
     * the stored password, and returns the key's encoded form, which the caller writes into a
     * record.
     */
    private byte[] decryptKey(byte[] protectedPrivateKey) throws java.io.IOException {

        if (debug != null)
            debug.entry(16384L, className, strings[2], protectedPrivateKey);
        Key key = null;
        byte[] encoded = null;

        // the private key is protected with the keystore password
        KeyProtector2 keyProtector = new KeyProtector2(password);

        try {
            key = keyProtector.decryptPrivateKey(new EncryptedPrivateKeyInfo(protectedPrivateKey));
        } catch (UnrecoverableKeyException e) {
            IOException ioe = new IOException(strings[0] + e.getMessage(), e);
            if (debug != null) {
                debug.exception(16384L, className, strings[2], e);
                debug.exception(16384L, className, strings[2], ioe);
                debug.exit(16384L, className, strings[2]);
            }
            throw ioe;
        } catch (NoSuchAlgorithmException e) {
            IOException ioe = new IOException(strings[1] + e.getMessage(), e);
            if (debug != null) {
                debug.exception(16384L, className, strings[2], e);
                debug.exception(16384L, className, strings[2], ioe);
                debug.exit(16384L, className, strings[2]);
            }
            throw ioe;
        }

        // Key.getEncoded may return null when the key has no encoding; writeRecord then writes a
        // key length of zero.
        encoded = key.getEncoded();

        if (debug != null)
            debug.exit(16384L, className, strings[2], (encoded == null) ? null : "********");

        return encoded;
    }

    /**
     * Walks chainCerts in order and, for each certificate not yet in certsInRacf by equals,
     * appends an id 2 record with no owner or alias and returns the number added. For example,
     * chains [A,B] and [C,B] with A and C already recorded give chainCerts [B,B]; B is written
     * once and 1 is returned.
     */
    private int writeNewCertificates(DataOutputStream dos, Vector certsInRacf, Vector chainCerts)
            throws java.io.IOException {
        if (debug != null) {
            Object myArgs[] = { dos, certsInRacf, chainCerts };
            debug.entry(16384L, className, strings[19], myArgs);
        }
        
        int counter = 0;

        for (int x = 0; x < chainCerts.size(); x++) {
            if (certsInRacf.contains(chainCerts.elementAt(x)) != true) {
                counter++;

                // Added before encoding so a later duplicate in chainCerts is skipped.
                certsInRacf.add(chainCerts.elementAt(x));

                byte[] encoded = null;
                try {
                    encoded = ((Certificate) chainCerts.elementAt(x)).getEncoded();
                } catch (CertificateEncodingException e) {
                    IOException ioe = new IOException(strings[20] + e.getMessage(), e);
                    if (debug != null) {
                        debug.exception(16384L, className, strings[19], e);
                        debug.exception(16384L, className, strings[19], ioe);
                        debug.exit(16384L, className, strings[19]);
                    }
                    throw ioe;
                }

                // chain certificates are written without owner or alias
                writeRecord(dos, 2, null, null, encoded, null);
            }
        }

        if (debug != null)
            debug.exit(16384L, className, strings[19], counter);

        return counter;
    }

    // Write as a record to the output stream.
    private void writeRecord(DataOutputStream dos, int recordId, String owner, String alias,
            byte[] encodedCert, byte[] unprotectedOrPlaintextKey) throws java.io.IOException {
        if (debug != null) {
            Object myArgs[] = { dos, recordId, owner, alias, encodedCert,
                    (null == unprotectedOrPlaintextKey) ? null : "********" };
            debug.entry(16384L, className, strings[34], myArgs);
        }
        // Record layout: five big-endian ints (id, owner length, alias length, certificate length,
        // key length), then the owner, alias, certificate and key bytes in that order, each left
        // out when its length is zero. For example, owner "AB", alias "x", a 300-byte certificate
        // and no key give 20 header bytes followed by 2 + 1 + 300 bytes.
        int ownerLen = (null == owner) ? 0 : owner.length();
        int aliasLen = (null == alias) ? 0 : alias.length();
        int certLen = (null == encodedCert) ? 0 : encodedCert.length;
        int unprotectedOrPlaintextKeyLen = (null == unprotectedOrPlaintextKey) ? 0 : unprotectedOrPlaintextKey.length;

        if (debug != null) {
            debug.text(16384L, className, strings[34],
                    strings[36] + alias + strings[42] + recordId + strings[43] + owner + strings[38] + ownerLen + strings[33]
                            + aliasLen + strings[40] + certLen + strings[39] + unprotectedOrPlaintextKeyLen + "");
        }
        dos.writeInt(recordId);

        dos.writeInt(ownerLen);
        dos.writeInt(aliasLen);
        dos.writeInt(certLen);
        dos.writeInt(unprotectedOrPlaintextKeyLen);

        if (ownerLen > 0) { // owner has length
            try {
                // The owner and alias lengths count characters, and that many bytes of the encoded
                // string are written.
                dos.write(owner.getBytes(charsetName), 0, owner.length());
            } catch (UnsupportedEncodingException uee) {
                IOException ioe = new IOException(strings[41] + owner + strings[35] + uee.getMessage());
                if (debug != null) {
                    debug.exception(16384L, className, strings[34], uee);
                    debug.exception(16384L, className, strings[34], ioe);
                    debug.exit(16384L, className, strings[34]);
                }
                throw ioe;
            }
        }
        if (aliasLen > 0) { // alias has length
            try {
                dos.write(alias.getBytes(charsetName), 0, alias.length());
            } catch (UnsupportedEncodingException uee) {
                IOException ioe = new IOException(strings[37] + alias + strings[35] + uee.getMessage());
                if (debug != null) {
                    debug.exception(16384L, className, strings[34], uee);
                    debug.exception(16384L, className, strings[34], ioe);
                    debug.exit(16384L, className, strings[34]);
                }
                throw ioe;
            }
        }
        if (certLen > 0) { // cert has length
            // The lengths above were taken from these same arrays, so the header always matches
            // the bytes that follow.
            dos.write(encodedCert, 0, encodedCert.length);
        }
        if (unprotectedOrPlaintextKeyLen > 0) { // unprotected key has length
            dos.write(unprotectedOrPlaintextKey, 0, unprotectedOrPlaintextKeyLen);
        }

        if (debug != null)
            debug.exit(16384L, className, strings[34]);

    }

    /**
     * Sends the whole record buffer in one putRecords call with the cached user id and profile
     * name bytes, numSelf, and the count of remaining records. Any exception from that call
     * becomes an IOException that keeps the cause, and results.checkResults then examines what
     * putRecords left in results.
     */
    private void writeRacfRecords(ByteArrayOutputStream bos, int numSelf, int recordCount)
            throws java.io.IOException {
        if (debug != null) {
            Object myArgs[] = { bos, numSelf, recordCount };
            debug.entry(16384L, className, strings[15], myArgs);
        }

        RACFResults results = new RACFResults();

        RACF racf = new RACF();

        if (debug != null) {
            // RACF-side tracing is turned on only when this class is tracing.
            racf.setDebug(true);
        }

        int rc = 0;
        try {
            racf.putRecords(results, userIdBytes, profileNameBytes, numSelf, recordCount, bos.toByteArray());
        } catch (Exception e) {
            IOException ioe = new IOException(strings[14] + e.getMessage(), e);
            if (debug != null) {
                debug.exception(16384L, className, strings[15], e);
                debug.exception(16384L, className, strings[15], ioe);
                debug.exit(16384L, className, strings[15]);
            }
            throw ioe;
        }

        // now check for the codes in the results
        // class and report the return code(s) if needed.
        results.checkResults();

        if (debug != null)
            debug.exit(16384L, className, strings[15]);

    }

    // Creates a digest primed with the password bytes and a fixed string.
    private java.security.MessageDigest createDigest(char[] password) throws java.security.NoSuchAlgorithmException,
            java.io.UnsupportedEncodingException {

        if (debug != null)
            debug.entry(16384L, className, strings[28], (password == null) ? null : "********");

        MessageDigest md;
        try {
            // The algorithm is requested from the named provider first, with a fall back to any
            // installed provider if that provider is missing; a missing algorithm still reaches
            // flush as NoSuchAlgorithmException.
            md = MessageDigest.getInstance(strings[30], strings[32]);
        } catch (NoSuchProviderException nspe) {
            md = MessageDigest.getInstance(strings[30]);
        }
        // Update the digest
        byte[] passwdBytes = new byte[password.length * 2];
        int pos = 0;
        // Each char becomes two bytes, high byte first; for example, 'A' (0x0041) gives 0x00 then
        // 0x41, so an n-character password feeds 2n bytes.
        for (int j = 0; j < password.length; j++) {
            passwdBytes[pos++] = (byte) (password[j] >> 8);
            passwdBytes[pos++] = (byte) password[j];
        }
        md.update(passwdBytes);
        // The temporary byte copy of the password is zeroed once the digest has consumed it.
        for (int j = 0; j < passwdBytes.length; j++) {
            passwdBytes[j] = 0;
        }
        // A fixed suffix is fed after the password, encoded with the charset named in strings, so
        // both sides of the hash check must add the same suffix in the same order.
        md.update(strings[31].getBytes(strings[29]));

        if (debug != null)
            debug.exit(16384L, className, strings[28], md);

        return md;
    }

    static {
        // Runs once at class load and fills the label, the text table, the charset name and the
        // trace names before any constructor or write can use them.
        expectedLabel = decodeString(toXorChars(""));

        strings = new String[] {
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")) };

        charsetName = decodeString(toXorChars(""));
        sourceFile = decodeString(toXorChars(""));
        // Whatever Debug.getInstance returns here decides whether any method in this class traces,
        // because every trace call checks this field for null first.
        debug = Debug.getInstance(decodeString(toXorChars("")));
        className = decodeString(toXorChars(""));
    }
}
