/*
 * Implements a Java KeyStoreSpi over PKCS #12 PFX data, keeping every entry in one table keyed by
 * lower-cased alias, with four entry kinds: named private keys, unnamed private keys, named
 * certificates and unnamed certificates. engineLoad parses and MAC-checks a PFX, turns its
 * friendly-named items into entries first, and then turns the leftover unnamed keys and
 * certificates into entries whose aliases are built from certificate fields. Each key is paired
 * with a certificate by signing a shared challenge and verifying it with the certificate's public
 * key, and a chain is grown from issuer and subject names. Keys are held as encrypted bytes
 * produced through KeyProtector2 under the load or set password. engineStore decrypts them with
 * the store password and writes keys and certificates into a fresh PFX. A static initializer fills
 * the string table used for messages and algorithm and provider names, and also sets the challenge
 * bytes and certClass.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The entries table is both the data store and the lock object: every mutating method and
 * engineStore/engineLoad synchronize on it, while lookups rely on Hashtable's own per-call
 * locking.
 */
public class PKCS12KeyStoreS extends KeyStoreSpi {
    /**
     * Keys are always alias.toLowerCase(), so lookups are case-insensitive and engineAliases
     * returns lower-cased names; values are PrivateKeyEntry2, ShroudedKeyEntry2,
     * TrustedCertificateEntry or CertificateOnlyEntry.
     */
    private Hashtable entries = new Hashtable();
    /**
     * Bytes signed with a private key and verified with a candidate certificate's public key in
     * buildChain; set once by the static initializer.
     */
    private static byte[] challenge;
    /**
     * A single shared Date at epoch zero, returned by engineGetCreationDate for every alias.
     */
    private static Date creationDate = new Date(0);
    /**
     * Stays null until engineLoad picks a factory; when non-null, the certificate getters re-parse
     * returned certificates through it.
     */
    private CertificateFactory certFactory = null;
    /**
     * Class that returned certificates are expected to be instances of; null if the static
     * initializer could not load it, which turns off re-parsing in the getters.
     */
    private static Class certClass = null;
    /**
     * Filled once by the static initializer with 22 entries, indices 0 through 21, each used for
     * an exception message or an algorithm or provider name.
     */
    private static final String[] strings;

    static {
        // strArr2 is the one array that gets filled; strArr always points back to it, so each
        // state writes into the same table.
        String[] strArr2 = new String[22];
        String[] strArr = strArr2;
        String text = "";
        int i = 0;
        int i2 = -1;
        // A state machine: i2 starts at -1, so the first pass takes the default branch, and each
        // branch stores the current result at index i, sets the next index and moves i2 forward
        // until case 20 leaves the loop.
        decode:
        while (true) {
            // Every pass runs the current text through xorChars and then charsToString, and stores
            // the result at strArr[i] in whichever branch i2 selects.
            String charsToString = charsToString(xorChars(text));
            switch (i2) {
                // Case k stores index k+1: for example case 0 fills index 1 and sets i2 to 1, so
                // cases 0 to 19 fill indices 1 to 20 in order.
                case 0:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 2;
                    text = "";
                    i2 = 1;
                    continue;
                case 1:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 3;
                    text = "";
                    i2 = 2;
                    continue;
                case 2:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 4;
                    text = "";
                    i2 = 3;
                    continue;
                case 3:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 5;
                    text = "";
                    i2 = 4;
                    continue;
                case 4:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 6;
                    text = "";
                    i2 = 5;
                    continue;
                case 5:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 7;
                    text = "";
                    i2 = 6;
                    continue;
                case 6:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 8;
                    text = "";
                    i2 = 7;
                    continue;
                case 7:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 9;
                    text = "";
                    i2 = 8;
                    continue;
                case 8:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 10;
                    text = "";
                    i2 = 9;
                    continue;
                case 9:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 11;
                    text = "";
                    i2 = 10;
                    continue;
                case 10:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 12;
                    text = "";
                    i2 = 11;
                    continue;
                case 11:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 13;
                    text = "";
                    i2 = 12;
                    continue;
                case 12:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 14;
                    text = "";
                    i2 = 13;
                    continue;
                case 13:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 15;
                    text = "";
                    i2 = 14;
                    continue;
                case 14:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 16;
                    text = "";
                    i2 = 15;
                    continue;
                case 15:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 17;
                    text = "";
                    i2 = 16;
                    continue;
                case 16:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 18;
                    text = "";
                    i2 = 17;
                    continue;
                case 17:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 19;
                    text = "";
                    i2 = 18;
                    continue;
                case 18:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 20;
                    text = "";
                    i2 = 19;
                    continue;
                case 19:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 21;
                    text = "";
                    i2 = 20;
                    continue;
                // The last state fills index 21, so all 22 slots are set before the array is
                // published to strings.
                case 20: {
                    strArr[i] = charsToString;
                    strings = strArr2;
                    // second pass decodes the signing challenge, then the certificate class name
                    String text2 = "";
                    // i3 starts at -1, so the default branch runs first to set challenge and case
                    // 0 runs second to load certClass.
                    int i3 = -1;
                    while (true) {
                        String decoded = charsToString(xorChars(text2));
                        switch (i3) {
                            case 0:
                                try {
                                    // If the class cannot be found or loaded, the exception is
                                    // swallowed and certClass keeps the null set in the first
                                    // pass, which disables the certificate re-parsing in the
                                    // getters.
                                    certClass = Class.forName(decoded);
                                } catch (Exception unused) {
                                }
                                // Exits the outer labelled loop, ending the whole initializer.
                                break decode;
                            default:
                                // String.getBytes() uses the platform default charset, so these
                                // bytes follow that charset.
                                challenge = decoded.getBytes();
                                certClass = null;
                                text2 = "";
                                i3 = 0;
                                continue;
                        }
                    }
                }
                // The first pass (i2 == -1) fills index 0 and hands over to case 0 for index 1.
                default:
                    strArr[i] = charsToString;
                    strArr = strArr2;
                    i = 1;
                    text = "";
                    i2 = 0;
                    continue;
            }
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Key key = null;
        Object obj = this.entries.get(alias.toLowerCase());
        if (obj == null || (obj instanceof TrustedCertificateEntry) || (obj instanceof CertificateOnlyEntry)) {
            return null;
        }
        KeyProtector2 keyProtector2 = new KeyProtector2(password);
        if (obj instanceof PrivateKeyEntry2) {
            EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = null;
            try {
                // The stored bytes are parsed back into EncryptedPrivateKeyInfo; a parse failure
                // is reported as an unrecoverable key, not as an I/O error.
                encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(((PrivateKeyEntry2) obj).encryptedKey);
            } catch (IOException unused) {
                throw new UnrecoverableKeyException(strings[8]);
            }
            // Decryption goes through KeyProtector2.decryptPrivateKey, and whatever that method
            // throws for a wrong password reaches the caller unchanged.
            key = keyProtector2.decryptPrivateKey(encryptedPrivateKeyInfo);
        } else if (obj instanceof ShroudedKeyEntry2) {
            EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = null;
            try {
                encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(((ShroudedKeyEntry2) obj).encryptedKey);
            } catch (IOException unused) {
                throw new UnrecoverableKeyException(strings[8]);
            }
            key = keyProtector2.decryptPrivateKey(encryptedPrivateKeyInfo);
        }
        return key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] chain = null;
        Object obj = this.entries.get(alias.toLowerCase());
        if (obj != null) {
            if (obj instanceof PrivateKeyEntry2) {
                if (((PrivateKeyEntry2) obj).certificateChain != null) {
                    // Cloning keeps the stored array intact when elements are replaced by
                    // re-parsed certificates below.
                    chain = ((PrivateKeyEntry2) obj).certificateChain.clone();
                }
            } else if ((obj instanceof ShroudedKeyEntry2) && ((ShroudedKeyEntry2) obj).certificateChain != null) {
                chain = ((ShroudedKeyEntry2) obj).certificateChain.clone();
            }
        }
        // Re-parsing happens only when engineLoad set a factory, certClass loaded, and the first
        // certificate is not already a certClass instance; the check looks only at chain[0], but
        // the loop then converts every non-null element.
        if (chain != null && this.certFactory != null && chain[0] != null && certClass != null && !certClass.isInstance(chain[0])) {
            for (int i = 0; i < chain.length; i++) {
                if (chain[i] != null) {
                    Certificate original = chain[i];
                    try {
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(chain[i].getEncoded());
                        // Round-trips the encoding through certFactory so the caller gets that
                        // factory's certificate object; if conversion fails, the original object
                        // is put back and the rest of the chain is still processed.
                        chain[i] = this.certFactory.generateCertificate(byteArrayInputStream);
                    } catch (Exception unused) {
                        chain[i] = original;
                    }
                }
            }
        }
        return chain;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Certificate certificate = null;
        Object obj = this.entries.get(alias.toLowerCase());
        if (obj != null) {
            if (obj instanceof TrustedCertificateEntry) {
                certificate = ((TrustedCertificateEntry) obj).certificate;
            } else if (obj instanceof CertificateOnlyEntry) {
                certificate = ((CertificateOnlyEntry) obj).certificate;
            } else if ((obj instanceof PrivateKeyEntry2) && ((PrivateKeyEntry2) obj).certificateChain != null) {
                certificate = ((PrivateKeyEntry2) obj).certificateChain[0];
            } else if ((obj instanceof ShroudedKeyEntry2) && ((ShroudedKeyEntry2) obj).certificateChain != null) {
                certificate = ((ShroudedKeyEntry2) obj).certificateChain[0];
            }
        }
        if (certificate != null && this.certFactory != null && certClass != null && !certClass.isInstance(certificate)) {
            Certificate original = certificate;
            try {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(certificate.getEncoded());
                certificate = this.certFactory.generateCertificate(byteArrayInputStream);
            } catch (Exception unused) {
                certificate = original;
            }
        }
        return certificate;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        // The alias is ignored, so even an unknown alias gets the epoch-zero date instead of null.
        return creationDate;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        synchronized (this.entries) {
            try {
                KeyProtector2 keyProtector2 = new KeyProtector2(password);
                if (key instanceof PrivateKey) {
                    PrivateKeyEntry2 privateKeyEntry2 = new PrivateKeyEntry2(this);
                    privateKeyEntry2.encryptedKey = keyProtector2.encryptPrivateKeySha((PrivateKey) key);
                    if (chain != null) {
                        // A chain of zero or one certificate is taken as is; longer chains must be
                        // ordered leaf first with no repeats, so [leaf, issuer] passes and
                        // [issuer, leaf] is rejected.
                        if (chain.length <= 1 || isOrderedChain(chain)) {
                            // Stores a copy so later changes to the caller's array do not reach
                            // the entry.
                            privateKeyEntry2.certificateChain = chain.clone();
                        } else {
                            throw new KeyStoreException(strings[17]);
                        }
                    }
                    this.entries.put(alias.toLowerCase(), privateKeyEntry2);
                } else {
                    throw new KeyStoreException(strings[21]);
                }
            } catch (Exception e) {
                // Every failure, including the KeyStoreExceptions thrown just above, is rewrapped
                // with only its message, so callers see the same text but without the original
                // cause.
                throw new KeyStoreException(e.getMessage());
            }
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        // Pre-encoded key bytes are not supported; this overload always throws.
        throw new KeyStoreException(strings[21]);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
        synchronized (this.entries) {
            Object obj = this.entries.get(alias.toLowerCase());
            if (obj == null || !(obj instanceof PrivateKeyEntry2)) {
                TrustedCertificateEntry trustedCertificateEntry = new TrustedCertificateEntry(this);
                trustedCertificateEntry.certificate = certificate;
                this.entries.put(alias.toLowerCase(), trustedCertificateEntry);
            } else {
                throw new KeyStoreException(strings[0]);
            }
        }
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        synchronized (this.entries) {
            // Removing an alias that is not present is a silent no-op.
            this.entries.remove(alias.toLowerCase());
        }
    }

    @Override
    public Enumeration engineAliases() {
        // Enumerates the lower-cased table keys, including the generated aliases for unnamed
        // entries created by engineLoad.
        return this.entries.keys();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return this.entries.containsKey(alias.toLowerCase());
    }

    @Override
    public int engineSize() {
        // Counts all four entry kinds.
        return this.entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        Object obj = this.entries.get(alias.toLowerCase());
        return obj != null && ((obj instanceof PrivateKeyEntry2) || (obj instanceof ShroudedKeyEntry2));
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        Object obj = this.entries.get(alias.toLowerCase());
        return obj != null && ((obj instanceof TrustedCertificateEntry) || (obj instanceof CertificateOnlyEntry));
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
        Enumeration aliases = this.entries.keys();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            Object obj = this.entries.get(alias);
            Certificate entryCertificate;
            if (obj instanceof TrustedCertificateEntry) {
                entryCertificate = ((TrustedCertificateEntry) obj).certificate;
            } else if (obj instanceof CertificateOnlyEntry) {
                entryCertificate = ((CertificateOnlyEntry) obj).certificate;
            } else if ((obj instanceof PrivateKeyEntry2) && ((PrivateKeyEntry2) obj).certificateChain != null) {
                entryCertificate = ((PrivateKeyEntry2) obj).certificateChain[0];
            } else if ((obj instanceof ShroudedKeyEntry2) && ((ShroudedKeyEntry2) obj).certificateChain != null) {
                entryCertificate = ((ShroudedKeyEntry2) obj).certificateChain[0];
            } else {
                // Key entries without a chain have no certificate to compare and are skipped.
                continue;
            }
            if (entryCertificate.equals(certificate)) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        synchronized (this.entries) {
            if (password == null) {
                // Thrown before the try block, so a null password gives IllegalArgumentException
                // and not the wrapped IOException.
                throw new IllegalArgumentException(strings[20]);
            }
            // Local key ids are decimal strings of a counter seeded from the current time in
            // milliseconds and raised by one for every id handed out, so ids are distinct within
            // one store call.
            long nextKeyId = new Date().getTime();
            try {
                PFX pfx = new PFX();
                Enumeration aliases = this.entries.keys();
                while (aliases.hasMoreElements()) {
                    String alias = (String) aliases.nextElement();
                    Object obj = this.entries.get(alias);
                    if (obj instanceof PrivateKeyEntry2) {
                        long keyId = nextKeyId;
                        nextKeyId = keyId + 1;
                        byte[] localKeyId = String.valueOf(keyId).getBytes();
                        KeyProtector2 keyProtector2 = new KeyProtector2(password);
                        EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(((PrivateKeyEntry2) obj).encryptedKey);
                        PrivateKey privateKey = (PrivateKey) keyProtector2.decryptPrivateKey(encryptedPrivateKeyInfo);
                        // Named keys keep their alias as the friendly name so engineLoad can match
                        // them by name later.
                        pfx.addPrivateKey(privateKey, alias, localKeyId);
                        Certificate[] chain = ((PrivateKeyEntry2) obj).certificateChain;
                        if (chain != null) {
                            int i = 0;
                            // The first certificate shares the key's id and later ones get new
                            // ids: with the counter at 1000, the key and chain[0] get "1000",
                            // chain[1] gets "1001", and the counter ends at 1003.
                            while (i < chain.length) {
                                pfx.addCertificate(chain[i], alias, localKeyId);
                                i++;
                                long certKeyId = nextKeyId;
                                nextKeyId = certKeyId + 1;
                                localKeyId = String.valueOf(certKeyId).getBytes();
                            }
                        }
                    } else if (obj instanceof ShroudedKeyEntry2) {
                        long keyId = nextKeyId;
                        nextKeyId = keyId + 1;
                        byte[] localKeyId = String.valueOf(keyId).getBytes();
                        KeyProtector2 keyProtector2 = new KeyProtector2(password);
                        EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(((ShroudedKeyEntry2) obj).encryptedKey);
                        PrivateKey privateKey = (PrivateKey) keyProtector2.decryptPrivateKey(encryptedPrivateKeyInfo);
                        // Unnamed keys are written with no friendly name, so reloading sends them
                        // back through engineLoad's unnamed-key path.
                        pfx.addPrivateKey(privateKey, null, localKeyId);
                        Certificate[] chain = ((ShroudedKeyEntry2) obj).certificateChain;
                        if (chain != null) {
                            int i = 0;
                            while (i < chain.length) {
                                pfx.addCertificate(chain[i], null, localKeyId);
                                i++;
                                long certKeyId = nextKeyId;
                                nextKeyId = certKeyId + 1;
                                localKeyId = String.valueOf(certKeyId).getBytes();
                            }
                        }
                    } else if (obj instanceof TrustedCertificateEntry) {
                        long keyId = nextKeyId;
                        nextKeyId = keyId + 1;
                        pfx.addCertificate(((TrustedCertificateEntry) obj).certificate, alias, String.valueOf(keyId).getBytes());
                    } else if (obj instanceof CertificateOnlyEntry) {
                        long keyId = nextKeyId;
                        nextKeyId = keyId + 1;
                        // Certificate-only entries are also written without a friendly name, while
                        // trusted entries above keep their alias.
                        pfx.addCertificate(((CertificateOnlyEntry) obj).certificate, null, String.valueOf(keyId).getBytes());
                    }
                }
                // protect must run after all items are added and before encode, so the written
                // data is protected under the store password.
                pfx.protect(strings[19], password);
                pfx.encode(stream);
            } catch (Exception e) {
                // Any failure while building or writing is reported as IOException with a fixed
                // prefix and the cause's message.
                throw new IOException(strings[18] + e.getMessage());
            }
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            // Picks the CertificateFactory used by the getters: only when the system property
            // compares lexicographically below the reference string; a missing provider or a
            // SecurityException leaves certFactory null.
            if (System.getProperty(strings[6]).compareTo(strings[5]) < 0) {
                try {
                    this.certFactory = CertificateFactory.getInstance(strings[4], strings[3]);
                } catch (NoSuchProviderException unused) {
                    this.certFactory = null;
                }
            }
        } catch (SecurityException unused) {
            this.certFactory = null;
        }
        synchronized (this.entries) {
            // A null stream or null password returns with the table unchanged; the factory choice
            // above has still been made.
            if (stream == null) {
                return;
            }
            if (password == null) {
                return;
            }
            byte[] data = stream.readAllBytes();
            PFX pfx = null;
            try {
                pfx = new PFX(data);
            } catch (IOException e) {
                throw new IOException(strings[7], e);
            }
            // The MAC is checked before any content is read, so a wrong password fails here with a
            // fixed message.
            if (!pfx.verifyMac(password)) {
                throw new IOException(strings[1]);
            }
            String[] aliases = null;
            try {
                // If friendly names cannot be read, aliases stays null and every key and
                // certificate is handled by the unnamed paths below.
                aliases = pfx.getFriendlyNames(password);
            } catch (Exception unused) {
            }
            // allCertsVector, allKeysVector and allShroudedVector collect the items reached by
            // friendly name; chainedCertsVector collects the first certificate of each chain
            // built. Both sets are excluded when unnamed entries are made later.
            Vector allCertsVector = new Vector();
            Vector allKeysVector = new Vector();
            Vector allShroudedVector = new Vector();
            Vector chainedCertsVector = new Vector();
            Certificate[] certificates;
            PrivateKeyInfo[] privateKeys;
            EncryptedPrivateKeyInfo[] shroudedKeys;
            try {
                certificates = pfx.getCertificates(password);
                privateKeys = pfx.getPrivateKeys(password);
                shroudedKeys = pfx.getShroudedKeys(password);
            } catch (Exception e) {
                throw new IOException(strings[2] + e.getMessage());
            }
            if (aliases != null) {
                try {
                    // For each friendly name, a plain key wins over an encrypted one, and either
                    // wins over certificates; only the first key under the name is used.
                    for (int i = 0; i < aliases.length; i++) {
                        PrivateKeyInfo[] privateKeysByFriendlyName = pfx.getPrivateKeysByFriendlyName(password, aliases[i]);
                        EncryptedPrivateKeyInfo[] shroudedKeysByFriendlyName = pfx.getShroudedKeysByFriendlyName(password, aliases[i]);
                        Certificate[] certificatesByFriendlyName = pfx.getCertificatesByFriendlyName(password, aliases[i]);
                        if (certificatesByFriendlyName != null) {
                            for (int j = 0; j < certificatesByFriendlyName.length; j++) {
                                allCertsVector.add(certificatesByFriendlyName[j]);
                            }
                        }
                        if (privateKeysByFriendlyName != null) {
                            for (int j = 0; j < privateKeysByFriendlyName.length; j++) {
                                allKeysVector.add(privateKeysByFriendlyName[j]);
                            }
                        }
                        if (shroudedKeysByFriendlyName != null) {
                            for (int j = 0; j < shroudedKeysByFriendlyName.length; j++) {
                                allShroudedVector.add(shroudedKeysByFriendlyName[j]);
                            }
                        }
                        if (privateKeysByFriendlyName == null || privateKeysByFriendlyName.length == 0) {
                            if (shroudedKeysByFriendlyName == null || shroudedKeysByFriendlyName.length == 0) {
                                Certificate[] certificateArr2 = certificatesByFriendlyName;
                                if (certificateArr2 != null && certificateArr2.length != 0) {
                                    TrustedCertificateEntry trustedCertificateEntry = new TrustedCertificateEntry(this);
                                    // A name with only certificates keeps just the last one
                                    // returned for that name.
                                    trustedCertificateEntry.certificate = certificateArr2[certificateArr2.length - 1];
                                    this.entries.put(aliases[i].toLowerCase(), trustedCertificateEntry);
                                }
                            } else {
                                // The first encrypted key is decrypted with the load password,
                                // then rebuilt through the key factory before matching; the
                                // candidate certificates are fetched from the PFX again here
                                // rather than reusing the certificates array.
                                PrivateKey rebuiltKey = rebuildPrivateKey(new PrivateKeyInfo(shroudedKeysByFriendlyName[0].decrypt(password)));
                                Certificate[] chain = buildChain(rebuiltKey, pfx.getCertificates(password));
                                PrivateKeyEntry2 privateKeyEntry2 = new PrivateKeyEntry2(this);
                                if (chain != null) {
                                    privateKeyEntry2.certificateChain = chain.clone();
                                    chainedCertsVector.add(privateKeyEntry2.certificateChain[0]);
                                }
                                // The stored key is re-encrypted under the load password, which
                                // makes that password the one engineGetKey needs for this entry.
                                privateKeyEntry2.encryptedKey = new KeyProtector2(password).encryptPrivateKeySha(rebuiltKey);
                                this.entries.put(aliases[i].toLowerCase(), privateKeyEntry2);
                            }
                        } else {
                            // The chain is searched among every certificate in the PFX, not only
                            // those under this name; with no match, the entry is stored without a
                            // chain.
                            Certificate[] chain = buildChain(rebuildPrivateKey(privateKeysByFriendlyName[0]), certificates);
                            PrivateKeyEntry2 privateKeyEntry2 = new PrivateKeyEntry2(this);
                            if (chain != null) {
                                privateKeyEntry2.certificateChain = chain.clone();
                                chainedCertsVector.add(privateKeyEntry2.certificateChain[0]);
                            }
                            privateKeyEntry2.encryptedKey = new KeyProtector2(password).encryptPrivateKeySha(privateKeysByFriendlyName[0]);
                            this.entries.put(aliases[i].toLowerCase(), privateKeyEntry2);
                        }
                    }
                } catch (Exception e) {
                    // One failing name aborts the load; entries already added in this call stay in
                    // the table.
                    throw new IOException(strings[2] + e.getMessage());
                }
            }
            if (privateKeys != null && privateKeys.length != 0) {
                // With no named plain keys at all, every plain key is treated as unnamed; a key
                // for which no certificate verifies is dropped, and any exception aborts the load.
                if (allKeysVector.size() == 0) {
                    for (int i = 0; i < privateKeys.length; i++) {
                        try {
                            Certificate[] chain = buildChain(rebuildPrivateKey(privateKeys[i]), certificates);
                            ShroudedKeyEntry2 shroudedKeyEntry2 = new ShroudedKeyEntry2(this);
                            if (chain != null) {
                                shroudedKeyEntry2.certificateChain = chain.clone();
                                chainedCertsVector.add(shroudedKeyEntry2.certificateChain[0]);
                                shroudedKeyEntry2.encryptedKey = new KeyProtector2(password).encryptPrivateKeySha(privateKeys[i]);
                                // Generated alias: serial number, then subject name, then issuer
                                // name, concatenated; it is lower-cased when stored.
                                String alias = "" + ((X509Certificate) shroudedKeyEntry2.certificateChain[0]).getSerialNumber().toString() + ((X509Certificate) shroudedKeyEntry2.certificateChain[0]).getSubjectDN().toString() + ((X509Certificate) shroudedKeyEntry2.certificateChain[0]).getIssuerDN().toString();
                                this.entries.put(alias.toLowerCase(), shroudedKeyEntry2);
                            }
                        } catch (Exception e) {
                            throw new IOException(e.getMessage());
                        }
                    }
                } else if (allKeysVector.size() < privateKeys.length) {
                    Vector unnamedKeys = new Vector();
                    int k = 0;
                    while (k < privateKeys.length) {
                        unnamedKeys.add(privateKeys[k]);
                        k++;
                    }
                    Enumeration namedKeys = allKeysVector.elements();
                    while (namedKeys.hasMoreElements()) {
                        PrivateKey namedKey = (PrivateKey) namedKeys.nextElement();
                        for (int j = 0; j < unnamedKeys.size(); j++) {
                            if (bytesEqual(namedKey.getEncoded(), ((PrivateKey) unnamedKeys.elementAt(j)).getEncoded())) {
                                unnamedKeys.remove(j);
                                // Setting j to the size ends the inner scan after the first match,
                                // so each named key removes at most one copy.
                                j = unnamedKeys.size();
                            }
                        }
                    }
                    if (unnamedKeys.size() != 0) {
                        for (int i = 0; i < unnamedKeys.size(); i++) {
                            try {
                                PrivateKey rebuiltKey = rebuildPrivateKey((PrivateKey) unnamedKeys.elementAt(i));
                                Certificate[] chain = buildChain(rebuiltKey, certificates);
                                ShroudedKeyEntry2 shroudedKeyEntry2 = new ShroudedKeyEntry2(this);
                                if (chain != null) {
                                    shroudedKeyEntry2.certificateChain = chain.clone();
                                    chainedCertsVector.add(shroudedKeyEntry2.certificateChain[0]);
                                    shroudedKeyEntry2.encryptedKey = new KeyProtector2(password).encryptPrivateKeySha(rebuiltKey);
                                    String alias = "" + ((X509Certificate) shroudedKeyEntry2.certificateChain[0]).getSerialNumber().toString() + ((X509Certificate) shroudedKeyEntry2.certificateChain[0]).getSubjectDN().toString() + ((X509Certificate) shroudedKeyEntry2.certificateChain[0]).getIssuerDN().toString();
                                    this.entries.put(alias.toLowerCase(), shroudedKeyEntry2);
                                }
                            } catch (Exception unused) {
                            }
                        }
                    }
                }
            }
            if (shroudedKeys != null && shroudedKeys.length != 0) {
                // Same treatment as plain keys, but each encrypted key is first decrypted with the
                // load password.
                if (allShroudedVector.size() == 0) {
                    for (int i = 0; i < shroudedKeys.length; i++) {
                        try {
                            PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(shroudedKeys[i].decrypt(password));
                            Certificate[] chain = buildChain(rebuildPrivateKey(privateKeyInfo), certificates);
                            ShroudedKeyEntry2 shroudedKeyEntry2 = new ShroudedKeyEntry2(this);
                            if (chain != null) {
                                shroudedKeyEntry2.certificateChain = chain.clone();
                                chainedCertsVector.add(shroudedKeyEntry2.certificateChain[0]);
                                shroudedKeyEntry2.encryptedKey = new KeyProtector2(password).encryptPrivateKeySha(privateKeyInfo);
                                String alias = "" + ((X509Certificate) shroudedKeyEntry2.certificateChain[0]).getSerialNumber().toString() + ((X509Certificate) shroudedKeyEntry2.certificateChain[0]).getSubjectDN().toString() + ((X509Certificate) shroudedKeyEntry2.certificateChain[0]).getIssuerDN().toString();
                                this.entries.put(alias.toLowerCase(), shroudedKeyEntry2);
                            }
                        } catch (Exception e) {
                            throw new IOException(e.getMessage());
                        }
                    }
                } else if (allShroudedVector.size() < shroudedKeys.length) {
                    Vector unnamedShroudedKeys = new Vector();
                    int k = 0;
                    while (k < shroudedKeys.length) {
                        unnamedShroudedKeys.add(shroudedKeys[k]);
                        k++;
                    }
                    Enumeration namedShroudedKeys = allShroudedVector.elements();
                    while (namedShroudedKeys.hasMoreElements()) {
                        EncryptedPrivateKeyInfo namedShroudedKey = (EncryptedPrivateKeyInfo) namedShroudedKeys.nextElement();
                        for (int j = 0; j < unnamedShroudedKeys.size(); j++) {
                            // Encrypted keys are matched by their whole encoded form, so the same
                            // key encrypted differently does not count as a match.
                            if (bytesEqual(namedShroudedKey.encode(), ((EncryptedPrivateKeyInfo) unnamedShroudedKeys.elementAt(j)).encode())) {
                                unnamedShroudedKeys.remove(j);
                                j = unnamedShroudedKeys.size();
                            }
                        }
                    }
                    if (unnamedShroudedKeys.size() != 0) {
                        for (int i = 0; i < unnamedShroudedKeys.size(); i++) {
                            try {
                                PrivateKey rebuiltKey = rebuildPrivateKey(new PrivateKeyInfo(((EncryptedPrivateKeyInfo) unnamedShroudedKeys.elementAt(i)).decrypt(password)));
                                Certificate[] chain = buildChain(rebuiltKey, certificates);
                                ShroudedKeyEntry2 shroudedKeyEntry2 = new ShroudedKeyEntry2(this);
                                if (chain != null) {
                                    shroudedKeyEntry2.certificateChain = chain.clone();
                                    chainedCertsVector.add(shroudedKeyEntry2.certificateChain[0]);
                                    shroudedKeyEntry2.encryptedKey = new KeyProtector2(password).encryptPrivateKeySha(rebuiltKey);
                                    String alias = "" + ((X509Certificate) shroudedKeyEntry2.certificateChain[0]).getSerialNumber().toString() + ((X509Certificate) shroudedKeyEntry2.certificateChain[0]).getSubjectDN().toString() + ((X509Certificate) shroudedKeyEntry2.certificateChain[0]).getIssuerDN().toString();
                                    this.entries.put(alias.toLowerCase(), shroudedKeyEntry2);
                                }
                            } catch (Exception unused) {
                            }
                        }
                    }
                }
            }
            if (certificates != null && certificates.length != 0) {
                // With no named certificates and no chain built, every certificate becomes an
                // unnamed entry under the serial, subject and issuer alias.
                if (allCertsVector.size() == 0 && chainedCertsVector.size() == 0) {
                    for (int i = 0; i < certificates.length; i++) {
                        try {
                            CertificateOnlyEntry certificateOnlyEntry = new CertificateOnlyEntry(this);
                            certificateOnlyEntry.certificate = certificates[i];
                            String alias = "" + ((X509Certificate) certificateOnlyEntry.certificate).getSerialNumber().toString() + ((X509Certificate) certificateOnlyEntry.certificate).getSubjectDN().toString() + ((X509Certificate) certificateOnlyEntry.certificate).getIssuerDN().toString();
                            this.entries.put(alias.toLowerCase(), certificateOnlyEntry);
                        } catch (Exception e) {
                            throw new IOException(e.getMessage());
                        }
                    }
                } else if (allCertsVector.size() < certificates.length) {
                    Vector unnamedCerts = new Vector();
                    int k = 0;
                    while (k < certificates.length) {
                        unnamedCerts.add(certificates[k]);
                        k++;
                    }
                    Enumeration namedCerts = allCertsVector.elements();
                    while (namedCerts.hasMoreElements()) {
                        Certificate namedCert = (Certificate) namedCerts.nextElement();
                        for (int j = 0; j < unnamedCerts.size(); j++) {
                            // A certificate counts as a match only if both the serial number and
                            // the full encoding agree.
                            if (((X509Certificate) namedCert).getSerialNumber().compareTo(((X509Certificate) unnamedCerts.elementAt(j)).getSerialNumber()) == 0 && bytesEqual(namedCert.getEncoded(), ((X509Certificate) unnamedCerts.elementAt(j)).getEncoded())) {
                                unnamedCerts.remove(j);
                            }
                        }
                    }
                    if (chainedCertsVector.size() != 0) {
                        Enumeration chainedCerts = chainedCertsVector.elements();
                        while (chainedCerts.hasMoreElements()) {
                            Certificate chainedCert = (Certificate) chainedCerts.nextElement();
                            for (int j = 0; j < unnamedCerts.size(); j++) {
                                if (((X509Certificate) chainedCert).getSerialNumber().compareTo(((X509Certificate) unnamedCerts.elementAt(j)).getSerialNumber()) == 0 && bytesEqual(chainedCert.getEncoded(), ((X509Certificate) unnamedCerts.elementAt(j)).getEncoded())) {
                                    unnamedCerts.remove(j);
                                }
                            }
                        }
                    }
                    if (unnamedCerts.size() != 0) {
                        for (int i = 0; i < unnamedCerts.size(); i++) {
                            CertificateOnlyEntry certificateOnlyEntry = new CertificateOnlyEntry(this);
                            certificateOnlyEntry.certificate = (Certificate) unnamedCerts.elementAt(i);
                            // This alias is serial plus issuer only, without the subject, unlike
                            // the other generated aliases; two certificates with the same serial
                            // and issuer end up under one alias, the later replacing the earlier.
                            String alias = "" + ((X509Certificate) certificateOnlyEntry.certificate).getSerialNumber().toString() + ((X509Certificate) certificateOnlyEntry.certificate).getIssuerDN().toString();
                            this.entries.put(alias.toLowerCase(), certificateOnlyEntry);
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-creates the key through a KeyFactory for its own algorithm from a fixed provider, using
     * its PKCS #8 encoding, so later signing uses that provider's key object.
     */
    private PrivateKey rebuildPrivateKey(PrivateKey privateKey) throws Exception {
        return KeyFactory.getInstance(privateKey.getAlgorithm(), strings[9]).generatePrivate(new PKCS8EncodedKeySpec(privateKey.getEncoded()));
    }

    /**
     * Compares length first, then each byte; both arrays must be non-null.
     */
    private boolean bytesEqual(byte[] b1, byte[] b2) {
        if (b1.length != b2.length) {
            return false;
        }
        for (int i = 0; i < b1.length; i++) {
            if (b1[i] != b2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the certificate matching privateKey by a sign-then-verify test over challenge, then
     * grows a chain from it; returns null if no certificate matches.
     */
    private Certificate[] buildChain(PrivateKey privateKey, Certificate[] certs) throws Exception {
        Signature signature = null;
        boolean found = false;
        Certificate certificate = null;
        String algorithm = privateKey.getAlgorithm();
        for (int i = 0; !found && i < certs.length; i++) {
            // The signature algorithm is picked from the key's algorithm name; if none of the
            // names match, signature stays null, initSign throws inside the try, and no
            // certificate can match.
            if (algorithm.equalsIgnoreCase(strings[16]) || algorithm.equalsIgnoreCase(strings[15])) {
                signature = Signature.getInstance(strings[12], strings[9]);
            } else if (algorithm.equalsIgnoreCase(strings[14])) {
                signature = Signature.getInstance(strings[10], strings[9]);
            } else if (algorithm.equalsIgnoreCase(strings[13])) {
                signature = Signature.getInstance(strings[11], strings[9]);
            }
            try {
                // Signing and verifying the same bytes proves the certificate's public key pairs
                // with this private key; errors for one certificate are swallowed and the next one
                // is tried.
                signature.initSign(privateKey);
                signature.update(challenge);
                byte[] sign = signature.sign();
                signature.initVerify(certs[i].getPublicKey());
                signature.update(challenge);
                if (signature.verify(sign)) {
                    found = true;
                    certificate = certs[i];
                }
            } catch (Exception unused) {
            }
        }
        if (!found) {
            return null;
        }
        try {
            // A certificate that verifies under its own public key is self-signed, so the chain is
            // just that certificate.
            certificate.verify(certificate.getPublicKey());
            return new Certificate[]{certificate};
        } catch (Exception unused) {
            int i = 0;
            boolean reachedRoot = false;
            Vector chain = new Vector();
            chain.addElement(certificate);
            Principal issuerDN = ((X509Certificate) certificate).getIssuerDN();
            // Walks upward by name: finds a certificate whose subject equals the current issuer,
            // appends it, and restarts the scan at index 0. For leaf, CA1, Root this gives [leaf,
            // CA1, Root], stopping when Root's subject equals its issuer.
            while (!reachedRoot && i < certs.length) {
                Principal subjectDN = ((X509Certificate) certs[i]).getSubjectDN();
                if (subjectDN.equals(issuerDN)) {
                    if (chain.isEmpty() || !chain.contains(certs[i])) {
                        chain.addElement(certs[i]);
                        issuerDN = ((X509Certificate) certs[i]).getIssuerDN();
                        if (subjectDN.equals(issuerDN)) {
                            reachedRoot = true;
                        }
                        // Setting i to -1 makes the i++ below restart the scan at 0 for the new
                        // issuer.
                        i = -1;
                    } else {
                        // Meeting a certificate already in the chain stops the walk, so a naming
                        // loop cannot add it twice or run forever.
                        break;
                    }
                }
                i++;
            }
            // If no issuer is found, the walk ends when the scan runs off the end, and the partial
            // chain built so far is returned.
            Certificate[] result = new Certificate[chain.size()];
            for (int j = 0; j < result.length; j++) {
                result[j] = (Certificate) chain.elementAt(j);
            }
            chain.removeAllElements();
            return result;
        }
    }

    /**
     * Returns true only if each certificate's issuer name equals the next one's subject name and
     * no certificate appears twice, duplicates being found through Certificate equality in a
     * HashSet.
     */
    private boolean isOrderedChain(Certificate[] chain) {
        for (int i = 0; i < chain.length - 1; i++) {
            if (!((X509Certificate) chain[i]).getIssuerX500Principal().equals(((X509Certificate) chain[i + 1]).getSubjectX500Principal())) {
                return false;
            }
        }
        return new HashSet<>(Arrays.asList(chain)).size() == chain.length;
    }

    /**
     * Only a one-character string is changed, by XOR with 3; longer strings pass through as they
     * are and are transformed only by charsToString.
     */
    private static char[] xorChars(String text) {
        char[] cArr = text.toCharArray();
        if (cArr.length == 1) {
            cArr[0] = (char) (cArr[0] ^ 3);
        }
        return cArr;
    }

    /**
     * XORs each character with a key chosen by its position modulo 5, keys 5, 99, 69, 77 and 3;
     * for example position 7 gives 7 % 5 = 2, so XOR 69. The result is interned.
     */
    private static String charsToString(char[] cArr) {
        int length = cArr.length;
        int i = 0;
        while (length > i) {
            char c = cArr[i];
            int i2 = 3;
            switch (i % 5) {
                case 0:
                    i2 = 5;
                    break;
                case 1:
                    i2 = 99;
                    break;
                case 2:
                    i2 = 69;
                    break;
                case 3:
                    i2 = 77;
                    break;
            }
            cArr[i] = (char) (c ^ i2);
            length = cArr.length;
            i++;
        }
        return new String(cArr).intern();
    }

    // A private key (encrypted PKCS #8) stored under a friendly name, with its chain
    private static class PrivateKeyEntry2 {
        /**
         * Bytes produced by KeyProtector2.encryptPrivateKeySha, parsed back as
         * EncryptedPrivateKeyInfo by engineGetKey and engineStore.
         */
        byte[] encryptedKey;
        /**
         * Element 0 is the certificate matched to the key; null when no chain was given or found.
         */
        Certificate[] certificateChain;

        PrivateKeyEntry2(PKCS12KeyStoreS store) {
        }
    }

    // A private key found without a friendly name, with its chain
    private static class ShroudedKeyEntry2 {
        /**
         * Same format as in PrivateKeyEntry2, produced under the password given to engineLoad.
         */
        byte[] encryptedKey;
        /**
         * Always set for entries made by engineLoad, since an unnamed key with no matching
         * certificate is never stored.
         */
        Certificate[] certificateChain;

        ShroudedKeyEntry2(PKCS12KeyStoreS store) {
        }
    }

    // A certificate stored under a friendly name
    private static class TrustedCertificateEntry {
        /**
         * Returned directly by engineGetCertificate and matched by engineGetCertificateAlias.
         */
        Certificate certificate;

        TrustedCertificateEntry(PKCS12KeyStoreS store) {
        }
    }

    // A certificate found without a friendly name
    private static class CertificateOnlyEntry {
        /**
         * Stored under a generated alias built from its serial number and issuer, and sometimes
         * its subject.
         */
        Certificate certificate;

        CertificateOnlyEntry(PKCS12KeyStoreS store) {
        }
    }
}
