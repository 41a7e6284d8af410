/*
 * Builds, in the constructor, an in-memory keystore image from the records RACF returns for a user
 * ring, and then serves that image as a forward-only byte stream. loadEntries asks RACF for the
 * records. getEntry turns each record into a trusted-certificate entry or a private-key entry, and
 * loadEntries then extends each key entry's certificate chain with CertChainBuilder. The
 * constructor writes a header, the entries and a trailing digest through a DataOutputStream into a
 * byte buffer, and every read method hands out that buffer through one shared cursor. The
 * certificate factory cf must exist before loadEntries runs, because getEntry parses every
 * record's certificate with it.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class gathers the certificates and private keys from RACF and saves them
 * locally in an InputStream, then reads from the InputStream providing the
 * caller with a JCERACFKeystore file
 */
public class RACFInputStream extends InputStream {

    /**
     * Magic number written as the first int of the image, so a reader can recognise the layout.
     */
    private static final int JCERACFKS_MAGIC = 0xCECECACF;
    /**
     * Format version, written as the second int right after the magic number.
     */
    private static final int VERSION_2 = 2;
    /**
     * Entries returned by loadEntries, serialized in this order; each element is an HWKeyEntry or
     * a TrustedCertEntry.
     */
    Vector entries = null;
    /**
     * Buffer that receives the serialized image; it is created only when a RACF password is given.
     */
    ByteArrayOutputStream baos = null;
    /**
     * Writer over baos, wrapped in a DigestOutputStream so that each byte written into the image
     * also updates the password-seeded digest.
     */
    DataOutputStream dos = null;
    /**
     * The finished image; it stays null when no RACF password is given, and the constructor then
     * throws.
     */
    byte keystoreBytes[] = null;
    /**
     * Read cursor into keystoreBytes, advanced by every read method and never moved back.
     */
    int current = 0;
    RACF racf = null;
    /**
     * Certificate factory created in the constructor and used by getEntry to parse each record's
     * certificate bytes; it must be set before loadEntries runs.
     */
    CertificateFactory cf = null;
    /**
     * Tracing helper; every trace call checks it first, so a null value means tracing is off.
     */
    private static Debug debug;
    private static String className;
    /**
     * Message and name table filled by the static initializer; the code refers to its entries only
     * by index.
     */
    private static final String[] strings;

    /**
     * Builds the whole image eagerly, so nothing is fetched from RACF after construction. A null
     * RACF password skips all the work and ends in an IOException. Any failure while loading the
     * entries, parsing a certificate or writing the image also ends in an IOException.
     */
    public RACFInputStream(String user, String password, char[] storepass) throws IOException {

        if (debug != null) {
            // Passwords are masked before tracing, so only whether they are present is logged.
            Object parms[] = { user, (password == null) ? null : "********", (storepass == null) ? null : "********" };
            debug.entry(16384L, className, strings[29], parms);
        }

        MessageDigest digest = null;
        char[] passwordChars;
        // A null storepass falls back to a built-in default, so the digest and the key protection
        // still get a password; getEntry uses the same default.
        if (storepass == null) {
            passwordChars = strings[24].toCharArray();
        } else {
            // The clone keeps later changes to the caller's array from affecting the digest or the
            // key protection.
            passwordChars = storepass.clone();
        }
        String racfUser = null;
        // The user name is upper-cased before it reaches RACF; a null user is passed on as null.
        if (user != null)
            racfUser = user.toUpperCase();

        if (password != null) {
            baos = new ByteArrayOutputStream();
            if (passwordChars != null) {
                try {
                    // The digest is created and seeded with the password first, so the digest
                    // appended at the end covers the password plus every image byte.
                    digest = createDigest(passwordChars);
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, className, strings[29], e);
                    }
                    throw new IOException(e.getMessage(), e);
                }
            }
            try {
                // A failure to obtain the factory, like a failure to create the digest, is
                // rethrown as an IOException with the cause kept.
                cf = CertificateFactory.getInstance(strings[27], strings[9]);
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[29], e);
                }
                throw new IOException(e.getMessage(), e);
            }
            if (passwordChars != null) {
                // Wrapping baos in a DigestOutputStream means the digest sees exactly the bytes
                // that land in the image, in the same order.
                dos = new DataOutputStream(new DigestOutputStream(baos, digest));
            } else {
                dos = new DataOutputStream(baos);
            }
            racf = new RACF();
            if (debug != null) {
                racf.setDebug(true);
            }

            // Entries are loaded before any header bytes are written, because the header needs the
            // entry count.
            entries = loadEntries(racfUser, password, passwordChars);
            // The header is three 4-byte big-endian ints: the magic, the version and the entry
            // count. With three entries, for example, the first twelve bytes hold the magic, 2 and
            // 3.
            dos.writeInt(JCERACFKS_MAGIC);
            dos.writeInt(VERSION_2);
            dos.writeInt(entries.size());
            int i = 0;
            try {
                for (i = 0; i < entries.size(); i++) {
                    Object entry = entries.elementAt(i);
                    if (entry instanceof HWKeyEntry) {
                        HWKeyEntry keyEntry = (HWKeyEntry)entry;
                        String alias = keyEntry.alias;
                        String certOwner = keyEntry.certOwner;
                        // Tag 1 marks a private-key entry. Its layout is alias, owner, creation
                        // time in milliseconds, token length and token bytes, then the chain
                        // length followed by type, length and encoding for each certificate.
                        // Strings go through writeUTF, so each one carries a two-byte length
                        // prefix.
                        dos.writeInt(1);
                        dos.writeUTF(alias);
                        dos.writeUTF(certOwner);
                        dos.writeLong(keyEntry.date.getTime());
                        dos.writeInt(keyEntry.encToken.length);
                        dos.write(keyEntry.encToken);
                        int chainlen;
                        // A null chain is written as length zero, so the reader still finds a
                        // count.
                        if (keyEntry.chain == null) {
                            chainlen = 0;
                        } else {
                            chainlen = keyEntry.chain.length;
                        }
                        dos.writeInt(chainlen);
                        // Certificates are written in the order the chain array holds them, leaf
                        // first.
                        for (int j = 0; j < chainlen; j++) {
                            byte[] encoded = keyEntry.chain[j].getEncoded();
                            dos.writeUTF(keyEntry.chain[j].getType());
                            dos.writeInt(encoded.length);
                            dos.write(encoded);
                        }
                    } else {
                        if (entry instanceof TrustedCertEntry) {
                            TrustedCertEntry certEntry =
                                (TrustedCertEntry)entry;
                            String alias = certEntry.alias;
                            String certOwner = certEntry.certOwner;
                            // Tag 2 marks a trusted certificate: alias, owner and time, then one
                            // certificate as type, length and encoding, with no key token.
                            dos.writeInt(2);
                            dos.writeUTF(alias);
                            dos.writeUTF(certOwner);
                            dos.writeLong(certEntry.date.getTime());
                            byte[] encoded = certEntry.cert.getEncoded();
                            dos.writeUTF(certEntry.cert.getType());
                            dos.writeInt(encoded.length);
                            dos.write(encoded);
                        }
                    }
                }
                // The digest is finalized only after every entry is written, then appended raw as
                // the trailer. Writing it through dos feeds a digest that digest() has already
                // reset and that is never read again.
                if (passwordChars != null) {
                    byte[] digestBytes = digest.digest();
                    dos.write(digestBytes);
                }
                // flush pushes any buffered bytes through to baos before the buffer is copied out.
                dos.flush();
                keystoreBytes = baos.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
                if (debug != null) {
                    debug.text(16384L, className, strings[29], strings[26] +
                        e.toString() + strings[25]);
                }
                // Any failure while writing, such as a certificate that cannot be encoded, ends
                // construction before keystoreBytes is assigned, so no partial image is kept.
                throw new IOException(e.toString(), e);
            }
        }
        // The image is null here only when no RACF password was given, because every other failure
        // has already thrown.
        if (keystoreBytes == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[29], strings[28]);
            }
            throw new IOException(strings[28]);
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[29]);
        }

    }

    /**
     * Method to read the entire stream
     */
    public int read(byte[] b) throws IOException {
        if (debug != null) {
            Object parms[] = { b };
            debug.entry(16384L, className, strings[11], parms);
        }
        // Delegates to the three-argument read over the whole array, so both methods share the
        // same cursor.
        return read(b, 0, b.length);
    }

    /**
     * Method to read part of the stream
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (debug != null) {
            Object parms[] = { b, new Integer(off), new Integer(len) };
            debug.entry(16384L, className, strings[11], parms);
        }
        // Once the cursor reaches the end of the image, -1 signals end of stream.
        if (b.length < len || keystoreBytes.length <= current) { return (-1); }
        // Clamps the request to what remains. With a 100-byte image, the cursor at 90 and len 32,
        // ten bytes are copied, the cursor becomes 100 and the next call returns -1.
        len = Math.min(len, keystoreBytes.length - current);
        System.arraycopy(keystoreBytes, current, b, off, len);
        current += len;
        if (debug != null) {
            debug.exit(16384L, className, strings[11], len);
        }
        return (len);
    }

    /**
     * Method to read next byte from the stream
     */
    public int read() throws IOException {
        if (debug != null) {
            debug.entry(16384L, className, strings[11]);
        }
        if (keystoreBytes.length <= current) { return (-1); }
        // Masking with 0xff returns the byte as 0 to 255, so a stored 0xFF reads as 255 and not as
        // -1, which would look like end of stream.
        int result = keystoreBytes[current] & 0xff;
        current++;
        if (debug != null) {
            debug.exit(16384L, className, strings[11], result);
        }
        return (result);
    }

    /**
     * get number of bytes remaining in the stream
     */
    public int available() {
        // The count is exact because the whole image is already in memory.
        return (keystoreBytes.length - current);
    }

    public boolean markSupported() {
        return (false);
    }

    /**
     * Close the input stream
     */
    public void close() throws IOException {
        // keystoreBytes is a separate array produced by toByteArray, so closing the buffer does
        // not remove the image.
        baos.close();
    }

    public synchronized void mark(int readlimit) {
        // mark does nothing, which matches markSupported returning false.
        return;
    }

    /**
     * cannot reset input stream
     */
    public synchronized void reset() throws IOException {
        // Always fails, because the cursor only moves forward.
        throw new IOException(strings[60]);
    }

    /**
     * Reads every record in the RACF ring for racfUser and returns them as entries, with each key
     * entry's chain extended where possible. Records that getEntry turns into null are dropped,
     * but an IOException from getEntry ends the whole load. The order of the result follows the
     * enumeration of the ring hashtable's keys, which has no defined order.
     */
    private Vector loadEntries(String racfUser, 
        String racfPassword, char[] storepass) throws IOException {

       Vector    loadedEntries = new Vector();
       Vector    realEntries = new Vector();

       if (debug != null) {
           Object parms[] = { racfUser, (racfPassword == null) ? null : "********" };
           debug.entry(16384L, className, strings[18], parms);
       }
       // load entries from RACF
       RACF racf = new RACF();
       int returnValue = -1;
       try {
           // Errors from the RACF lookup are rethrown as IOException with the cause kept.
           returnValue =
               racf.getRecords(racfUser, strings[15], racfPassword);
       } catch (Exception e) {
           if (debug != null) {
               debug.exception(16384L, className,
                     strings[18], e);
           }
           throw new IOException(e.getMessage(), e);
        }
       // Return values up to 8 let the record table be read. Any higher value leaves loadedEntries
       // empty, so the result is an empty keystore and not an exception.
       if (returnValue <= 8) {
          Hashtable rings = racf.getRACFHashtable();
          Enumeration e = rings.keys();
          while (e.hasMoreElements()) {
              String alias = (String)e.nextElement();
              Object entry;
              if (debug != null) {
                  debug.text(16384L, className, strings[18],
                      strings[23] + alias);
              }
              // getEntry decides the entry type. A null result means the record was skipped, for
              // example one with no certificate or a key type that is only traced.
              entry = getEntry(rings, alias, storepass);
              if (entry != null) {
                 loadedEntries.addElement(entry);
                 continue;
              }
              if (debug != null) {
                  debug.text(16384L, className, strings[18],
                     strings[16] + alias +
                        strings[20]);
              }
          } // while e
       }
       // end loading entries from RACF

       // do certificate chain
       HashSet trustAnchors = null;
       ArrayList intermediateCerts = null;

       // Pass one collects candidate issuers: each key entry's leaf and each trusted certificate
       // go into intermediateCerts, so the chain for one key can be built from the certificates of
       // all the other entries.
       try {
           intermediateCerts = new ArrayList();
           trustAnchors = new HashSet();
           Enumeration e = loadedEntries.elements();
           while (e.hasMoreElements()) {
              Object entry = e.nextElement();
              if (entry instanceof HWKeyEntry) {
                   if (debug != null) {
                       debug.text(16384L, className, strings[18],
                          strings[21] +
                          ((HWKeyEntry)entry).chain[0].getClass().getName());
                       debug.text(16384L, className, strings[18],
                           strings[14] +
                           ((HWKeyEntry)entry).alias);
                   }
                intermediateCerts.add(((HWKeyEntry)entry).chain[0]);
              } else {
                 if (entry instanceof TrustedCertEntry) {
                     if (debug != null) {
                         debug.text(16384L, className, strings[18],
                            strings[21] +
                            ((TrustedCertEntry)entry).cert.getClass().
                                getName());
                         debug.text(16384L, className, strings[18],
                                 strings[14] +
                                 ((TrustedCertEntry)entry).alias);
                     }
                    // treat as trusted
                    trustAnchors.add(new TrustAnchor(
                      ((TrustedCertEntry)entry).cert, null));
                    intermediateCerts.add(((TrustedCertEntry)entry).cert);
                 }
              }
           }

           // Pass two rebuilds each key entry's chain; trusted certificates are passed through
           // unchanged.
           e = loadedEntries.elements();
           while (e.hasMoreElements()) {
              Object entry = e.nextElement();
              if (entry instanceof HWKeyEntry) {
                 CertChainBuilder builder = null;
                 if (debug != null) {
                     debug.text(16384L, className, strings[18],
                         strings[13] +
                         ((HWKeyEntry)entry).alias);
                 }
                 try {
                     X509Certificate cert =
                        ((HWKeyEntry)entry).chain[0];
                     builder = new CertChainBuilder();
                     // The leaf is chain[0], which getEntry set as the only certificate, and the
                     // candidate list also contains that leaf.
                     builder.setCertificateChain(cert, intermediateCerts);
                     if (builder != null) {
                        // build certificate chain for key entries
                        if (entry instanceof HWKeyEntry) {
                           List verifiedCertChain = builder.getCertificateChain();
                           int pos = 0;
                           ((HWKeyEntry)entry).chain = new X509Certificate[verifiedCertChain.size() + 1];
                           for (Iterator it = verifiedCertChain.iterator(); it.hasNext(); ) {
                             X509Certificate c = (X509Certificate) it.next();
                             ((HWKeyEntry)entry).chain[pos++] = c;
                           }
                           ((HWKeyEntry)entry).chain[pos] = (X509Certificate) builder.getRootCertificate();
                        }
                        if (debug != null) {
                            debug.text(16384L, className, strings[18],
                                strings[12] +
                                ((HWKeyEntry) entry).alias);
                        }
                        realEntries.addElement(entry);
                     } else {
                        if (debug != null) {
                            debug.text(16384L, className, strings[18],
                               strings[12] +
                               ((HWKeyEntry) entry).alias);
                        }
                        realEntries.addElement(entry);
                     }
                 } catch (CertificateException ce) {
                       // On a CertificateException the entry is kept with its original
                       // single-certificate chain, so a key whose issuers are absent still appears
                       // in the keystore.
                       if (debug != null) {
                          debug.exception(16384L, className,
                              strings[18], ce);
                          debug.text(16384L, className, strings[18],
                              strings[22] + ce.getMessage());
                       }
                       if (debug != null) {
                          debug.text(16384L, className, strings[18],
                             strings[12] +
                             ((HWKeyEntry) entry).alias);
                       }
                       realEntries.addElement(entry);
                 }
             } else {
                if (entry instanceof TrustedCertEntry) {
                      if (debug != null) {
                         debug.text(16384L, className, strings[18],
                            strings[19] +
                            ((TrustedCertEntry)entry).alias);
                      }
                      // Trusted certificates always reach the result, whatever happened to the key
                      // entries.
                      realEntries.addElement(entry);
                }
             }
           } // while e
           // end building cert chain
       } catch (InvalidAlgorithmParameterException e) {
          // InvalidAlgorithmParameterException gets its own fixed message. Any other exception in
          // either pass, including a runtime exception, also ends the load with an IOException.
          if (debug != null) {
             debug.exception(16384L, className, strings[18], e);
             debug.text(16384L, className, strings[18], strings[17]);
          }
          throw new IOException(strings[17], e);
       } catch (Exception e) {
          if (debug != null) {
             debug.exception(16384L, className, strings[18], e);
             debug.text(16384L, className, strings[18], e.getMessage());
          }
          throw new IOException(e.getMessage(), e);
       }
       if (debug != null) {
           debug.exit(16384L, className, strings[18], realEntries);
       }
       return realEntries;
    }

    /**
     * Formats bytes as a hex dump: a header with the byte count, then rows of sixteen bytes
     * printed as two hex digits each, with a space after every four bytes and the same bytes
     * decoded as text at the end of each row. Decoding errors are only traced, so a row may lack
     * its text.
     */
    public String x2c(byte[] bytes) {

        StringBuffer dump = new StringBuffer(bytes.length + 100);
        String hexChars = strings[4];

        dump.append(strings[3] +
            bytes.length + strings[5]
            + strings[1]);

        for (int i = 0; i < bytes.length; i++) {
            // Masking gives 0 to 255, so negative bytes print as two hex digits and not as a
            // sign-extended value.
            int unsignedByte = new Byte(bytes[i]).intValue() & 0xff;

            if (unsignedByte < 16) {
                // prepend a "0" to make two digits
                dump.append("0");
            }
            dump.append(Integer.toHexString(unsignedByte));

            try {
                // Each full row of sixteen is followed by those same bytes, i-15 through i,
                // decoded as text.
                if (i % 16 == 15) {
                    dump.append(strings[2] +
                        new String(bytes, i - 15, 16, strings[6]) +
                        strings[1]);
                } else if ((i + 1) == bytes.length) {
                    // end of buffer, pad before the text
                    dump.append(hexChars.substring((i % 16) * 2 + (i % 16) / 4));
                    // The text of the short last row covers bytes i - i%16 through i; in the
                    // 5-byte case that is bytes 0 to 4.
                    dump.append(new String(bytes, i - i % 16, i % 16 + 1,
                        strings[6]) + strings[1]);
                } else if (i % 4 == 3) {
                    // A space separates groups of four inside a row; after the last group of a
                    // full row the text follows instead.
                    dump.append(" ");
                }
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[0],
                        e);
                }
            }
        }
        return dump.toString();
    } // end x2c

    /**
     * Turns the RACF record stored under alias into a TrustedCertEntry for usage 2, or into an
     * HWKeyEntry for usage 8 with key type 1 or 7. It returns null when the alias is missing, when
     * the record has no certificate, or for key types 2, 3 and 9, which are only traced. Other
     * usages, a zero key length and the remaining key types throw IOException. It parses with cf,
     * so it can run only after the constructor has created the factory.
     */
    public Object getEntry(Hashtable rings, String alias,
        char[] keystorePass) throws IOException {

        X509Certificate   cert = null;
        HWKeyEntry        entry = null;
        char[] keyPass;

        if (debug != null) {
            debug.entry(16384L, className, strings[34], rings, alias);
        }
        // This default matches the constructor's, so a null password still protects keys the same
        // way.
        if (keystorePass == null) {
            keyPass = strings[24].toCharArray();
        } else {
            // The caller's array is used directly and is not copied.
            keyPass = keystorePass;
        }
        RACFObject gotEntry = (RACFObject)rings.get(alias);
        if (gotEntry == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[34], strings[52] +
                    alias);
                debug.exit(16384L, className, strings[58],
                    null);
            }
            return (null);
        }
        if (gotEntry.getCert() == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[34], strings[39] +
                       alias);
                debug.exit(16384L, className, strings[35],
                      null);
            }
            return (null);
        }
        // get certs
        try {
            // A parse failure aborts with IOException instead of skipping the record, so one bad
            // certificate fails the whole load.
            cert = (X509Certificate)
                cf.generateCertificate(new ByteArrayInputStream(gotEntry.getCert()));
        } catch (Exception e) {
            if (debug != null) {
                debug.text(16384L, className, strings[34], strings[36] +
                      e.toString() + strings[59]);
                debug.exception(16384L, className, strings[34], e);
            }
            throw new IOException(e.getMessage(), e);
        }
        if (debug != null) {
            debug.text(16384L, className, strings[34], strings[16] + alias +
                       strings[37]);
            debug.text(16384L, className, strings[34], strings[16] + alias +
                       strings[42] + gotEntry.getUsage());
        }
        // usage 2: trusted certificate entry
        if (gotEntry.getUsage() == 2) {
           TrustedCertEntry newEntry = null;
           if (debug != null) {
                debug.text(16384L, className, strings[34], strings[16] + alias +
                   strings[46]);
           }
           newEntry = new TrustedCertEntry();
           newEntry.alias = new String(alias);
           newEntry.certOwner = gotEntry.getCertOwner();
           // The creation time is the load time and not a value from RACF, so it changes with each
           // construction.
           newEntry.date = new Date();
           newEntry.cert = cert;
           if (debug != null) {
              debug.exit(16384L, className, strings[50], newEntry);
           }

           return newEntry;
        } else if (gotEntry.getUsage() == 8) {
             // usage 8: private key entry
             if (gotEntry.getKeyLength() == 0) {
                 if (debug != null) {
                     debug.text(16384L, className, strings[34], strings[51] +
                       alias + strings[57]);
                 }
                 throw new IOException(strings[51] +
                   alias + strings[57]);
             }
             if (debug != null) {
                 debug.text(16384L, className, strings[34], strings[16] + alias +
                    strings[45]);
             }
             // These key types get no entry. entry stays null and is returned, so loadEntries
             // drops the record.
             if (gotEntry.getKeyType() == 2 ||
                 gotEntry.getKeyType() == 3 ||
                 gotEntry.getKeyType() == 9) {
                 if (debug != null) {
                    debug.text(16384L, className, strings[34], strings[16] + alias +
                       strings[54] + gotEntry.getKeyType() +
                       strings[31]);
                    debug.text(16384L, className, strings[34], strings[48] + alias);
                 }
             } else {
                if (gotEntry.getKeyType() == 1) {
                    if (debug != null) {
                       debug.text(16384L, className, strings[34], strings[16] + alias +
                               strings[55]);
                    }
                    try {

                        // Key types 1 and 7 follow the same steps: decode the PKCS#8 key bytes,
                        // protect the private key with keyPass through KeyProtector2, and store
                        // only the protected token.
                        entry = new HWKeyEntry();
                        entry.date = new Date();
                        entry.alias = new String(alias);
                        entry.certOwner = gotEntry.getCertOwner();
                        entry.chain = new X509Certificate[1];
                        entry.chain[0] = cert;
                        entry.keyType = gotEntry.getKeyType();
                        KeyProtector2 keyProtector = new KeyProtector2(keyPass);
                        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(gotEntry.getKey());
                        // The key factory is requested from the provider named by the same table
                        // entry used for the certificate factory and the digest.
                        KeyFactory keyFactory = KeyFactory.getInstance(strings[44], strings[9]);
                        PrivateKey privKey = keyFactory.generatePrivate(keySpec);
                        // encToken is what the constructor writes after the token length; the
                        // entry does not keep the unprotected key.
                        entry.encToken = keyProtector.encryptPrivateKeyMd5(privKey);
                    } catch (Exception ie) {
                        if (debug != null) {
                           debug.text(16384L, className, strings[34], 
                                 strings[36] + ie.toString() + strings[59]);
                           debug.exception(16384L, className, strings[34], ie);
                        }
                        throw new IOException(ie.getMessage(), ie);
                    }
                } else if (gotEntry.getKeyType() == 7) {
                    IOException e;
                    if (debug != null) {
                        debug.text(16384L, className, strings[34], 
                            strings[16] + alias + strings[40]);
                    }
                    try {

                        entry = new HWKeyEntry();
                        entry.date = new Date();
                        entry.alias = new String(alias);
                        entry.certOwner = gotEntry.getCertOwner();
                        entry.chain = new X509Certificate[1];
                        entry.chain[0] = cert;
                        entry.keyType = gotEntry.getKeyType();
                        KeyProtector2 keyProtector = new KeyProtector2(keyPass);
                        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(gotEntry.getKey());
                        // Only the KeyFactory algorithm name differs from the type 1 branch.
                        KeyFactory keyFactory = KeyFactory.getInstance(strings[56], strings[9]);
                        PrivateKey privKey = keyFactory.generatePrivate(keySpec);
                        entry.encToken = keyProtector.encryptPrivateKeyMd5(privKey);
                    } catch (Exception ie) {
                        // The wrapping exception is built before tracing, so the same object is
                        // both logged and thrown.
                        e = new IOException(ie.getMessage(), ie);
                        if (debug != null) {
                           debug.text(16384L, className, strings[34], strings[36] +
                               ie.toString() + strings[49]);
                           debug.exception(16384L, className, strings[34], ie);
                           debug.exception(16384L, className, strings[34], e);
                           debug.exit(16384L, className, strings[34]);
                        }
                        throw e;
                    }
                } else if (gotEntry.getKeyType() == 4 ||
                       gotEntry.getKeyType() == 6) {
                    IOException e;
                    // Key types 4 and 6 fail with one message, and types 14, 11 and 13 fail with
                    // another.
                    e = new IOException(strings[51] + alias + strings[43] +
                       strings[32]);
                    if (debug != null) {
                       debug.exception(16384L, className, strings[34], e);
                       debug.exit(16384L, className, strings[34]);
                    }
                    throw e;
                } else if (gotEntry.getKeyType() == 14 ||
                       gotEntry.getKeyType() == 11 ||
                       gotEntry.getKeyType() == 13) {
                    IOException e;
                    e = new IOException(strings[51] + alias + strings[41] +
                       strings[47]);
                    if (debug != null) {
                       debug.exception(16384L, className, strings[34], e);
                       debug.exit(16384L, className, strings[34]);
                    }
                    throw e;
                } else {
                    // Any key type not tested above ends up here and throws.
                    if (debug != null) {
                        debug.text(16384L, className, strings[34], strings[51] +
                            alias + strings[53]);
                    }
                    throw new IOException(strings[51] +
                      alias + strings[38]);
                }
            }
            if (debug != null) {
                debug.exit(16384L, className, strings[34], entry);
            }
            // May be null, for key types 2, 3 and 9.
            return entry;
        } else {
           if (debug != null) {
               debug.text(16384L, className, strings[34], strings[30] + alias +
                  strings[33]);
           }
           // unknown
           throw new IOException(strings[30] +
              alias + strings[33]);
        }
    }

    /**
     * Returns a digest already fed with the password and a fixed suffix, ready to absorb the image
     * bytes. It first asks for the provider named in the table and falls back to the default
     * lookup only when that provider is missing; a missing algorithm still throws.
     */
    private MessageDigest createDigest(char[] password) throws
            NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(strings[10],
                strings[9]);
        } catch (NoSuchProviderException nspe) {
            digest = MessageDigest.getInstance(strings[10]);
        }
        // Each char becomes two bytes, high byte first, so the password "ab" yields 00 61 00 62.
        byte passwdBytes[] = new byte[password.length * 2];
        int pos = 0;
        for (int i = 0; i < password.length; i++) {
            passwdBytes[pos++] = (byte) (password[i] >> 8);
            passwdBytes[pos++] = (byte) password[i];
        }
        digest.update(passwdBytes);
        // The byte copy of the password is zeroed once the digest has absorbed it.
        for (int i = 0; i < passwdBytes.length; i++) {
            passwdBytes[i] = (byte) 0;
        }
        // The suffix is encoded with a named charset, which is why this method declares
        // UnsupportedEncodingException.
        digest.update(strings[7].getBytes
                      (strings[8]));
        return digest;
    }

    /**
     * Returns the characters of inputString and XORs the character only when the string has
     * exactly one; strings of any other length pass through unchanged.
     */
    private static char[] xorChars(String inputString) {
       char[] x = inputString.toCharArray();
       if (x.length == 1) {
           x[0] ^= 0x7d;
       }
       return x;
    }

    /**
     * XORs each character in place with a value chosen by its position modulo 5, so the pattern
     * repeats every five characters. It then interns the result, so equal entries share one
     * String. The caller's array is modified.
     */
    private static String xorToString(char[] inChars) {
       for (int i = 0, n = inChars.length; i < n; i++) {
           inChars[i] ^= (char)((i%5 == 0) ? 0x0f :
                         (i%5 == 1) ? 0x22 :
                         (i%5 == 2) ? 0x7f :
                         (i%5 == 3) ? 0x6d : 0x7d);
       }
       return ((new String(inChars)).intern());
    }

    static {

        // decode the string table
        String[] encryptedStrings = new String[61];
        // counter steps once per slot, so the fill order fixes each entry's index in strings. The
        // table has 61 slots, indices 0 to 60, and strings[60] in reset is the highest index used.
        int counter = 0;

        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));
        encryptedStrings[counter++] = xorToString(xorChars(""));

        // The table is published only after every slot has been set.
        strings = encryptedStrings;

        debug = Debug.getInstance(xorToString(xorChars("")));
        // className is passed to every trace call, together with the method name from the table.
        className = xorToString(xorChars(""));
    }

    // A private key entry read from RACF: the key protected with the store's
    // password, its certificate chain and the RACF key type
    static class HWKeyEntry {
        String alias;
        /**
         * Owner name as RACF reports it, written right after the alias.
         */
        String certOwner;
        /**
         * Load time set by getEntry, written as milliseconds.
         */
        Date date;
        /**
         * The private key as protected by KeyProtector2 with the store password; the constructor
         * writes its length before it.
         */
        byte[] encToken;
        /**
         * Leaf first. It holds only the leaf until loadEntries replaces it with the built path
         * plus the root.
         */
        X509Certificate[] chain;
        /**
         * RACF key type, 1 or 7 for every entry getEntry creates; it is not written to the image.
         */
        int keyType;
    }

    // A certificate authority entry read from RACF
    static class TrustedCertEntry {
        String alias;
        String certOwner;
        /**
         * Load time, set the same way as HWKeyEntry.date.
         */
        Date date;
        /**
         * The single certificate written for this entry; loadEntries also offers it as an issuer
         * when it builds key chains.
         */
        X509Certificate cert;
    }
}
