/*
 * Implements a Java KeyStore provider that holds private-key entries and trusted-certificate
 * entries in an in-memory table keyed by alias, and every alias lookup goes through findEntry,
 * which also matches without regard to case. Private keys are encrypted by KeyProtector2 when
 * stored, under the entry password or a built-in default when none is given, and are decrypted
 * only in engineGetKey. Before an existing alias is overwritten, checkEntryConsistency vets the
 * new key and certificate, and owned entries that are overwritten or deleted are kept in a second
 * table. engineStore writes both tables followed by a digest seeded from the store password.
 * engineLoad checks a magic number and version, rebuilds the table from typed records and compares
 * the digest when a password is supplied. Exception text, trace labels and the fixed algorithm,
 * provider and charset names all come from a string table built once in the static initializer.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * Multi-step updates, engineStore and engineLoad lock on entries, while single lookups rely only
 * on the per-call locking that Hashtable methods already have.
 */
public final class JceRACFKeyStore extends KeyStoreSpi
{

    /**
     * engineStore writes this value and engineLoad requires it before reading any entry; a
     * mismatch makes load throw IOException before the table is cleared.
     */
    private static final int KEYSTORE_MAGIC = -825308465;

    /**
     * engineStore always writes VERSION_1. engineLoad accepts both: version 1 reads every
     * certificate with one factory, and version 2 puts a certificate type name before each
     * certificate.
     */
    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;

    /**
     * Written by engineStore as a serialized object ahead of the magic number; built once during
     * class initialization.
     */
    private static final String keystoreHeader;

    /**
     * Trace sink. Every method here tests it for null before tracing, so a null value turns all
     * tracing off.
     */
    private static Debug debug;

    /**
     * Class label passed with every trace call.
     */
    private static String className;

    // the list of the certificate and key entries
    private Hashtable<String, Object> entries = new Hashtable<>();

    /**
     * Holds entries with a non-null certOwner that were overwritten or deleted, keyed by the alias
     * spelling the caller used. Entries built in this class always get a null certOwner, so only
     * entries read by engineLoad can end up here. engineStore writes these before the live
     * entries; engineSize, engineAliases and all lookups ignore them.
     */
    private Hashtable<String, Object> replacedEntries = new Hashtable<>();

    /**
     * Fixed text table used by position throughout the class: exception messages, trace labels,
     * the default password, and algorithm, provider and charset names. The indexes are hard-coded
     * at each use, so reordering the table changes behavior everywhere.
     */
    private static final String[] messages;

    static {
        // Decode the obfuscated string table.
        keystoreHeader = decode(prepare(""));
        // Seventy slots, indexes 0 to 69, which cover every messages[n] used below; each slot
        // passes through prepare and then decode.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", // 00-09
            "", "", "", "", "", "", "", "", "", "", // 10-19
            "", "", "", "", "", "", "", "", "", "", // 20-29
            "", "", "", "", "", "", "", "", "", "", // 30-39
            "", "", "", "", "", "", "", "", "", "", // 40-49
            "", "", "", "", "", "", "", "", "", "", // 50-59
            "", "", "", "", "", "", "", "", "", ""  // 60-69
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            decoded[i] = decode(prepare(encoded[i]));
        }
        // Assigned only after every slot is built, so the final field is set exactly once with a
        // complete table.
        messages = decoded;
        // debug is looked up by a built name and may come back null, which turns tracing off;
        // className is set last, after the table it would be traced with.
        debug = Debug.getInstance(decode(prepare("")));
        className = decode(prepare(""));
    }

    // The KeyStore interface methods follow.

    /**
     * 
     * @param alias the alias whose key you want to retrieve
     * @param password the password used to unlock the key; a default is used
     *                 when null.
     * @return the decrypted key for the alias, or null if the alias is, e.g.,
     *         for a certificate.
     */
    @Override
    public Key engineGetKey(String alias, char[] password)
        throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // The trace arguments show a placeholder instead of the password, so password characters
        // never reach trace output.
        if (debug != null)
        {
            Object[] args = new Object[] { alias, (password == null) ? null : "********" };
            debug.entry(16384L, className, messages[17], args); 
        }
        // Sanity check.
        if (alias == null)
        {
            IllegalArgumentException e = new IllegalArgumentException(
                messages[1]); 

            if (debug != null)
            {
                debug.exception(16384L, className, messages[17], e); 
                debug.exit(16384L, className, messages[17]); 
            }
            throw e;
        }

        Key returnValue = null;

        // A null password becomes the fixed default from messages[19]. engineSetKeyEntry uses the
        // same default, so a key stored without a password can be read back without one.
        char[] chPasswd = (password == null ? messages[19]
            .toCharArray() : password);
        // findEntry falls back to a case-insensitive match, so aliases differing only in case
        // reach the same entry.
        Object entry = findEntry(alias);
        // save time, bail out early if the entry is a cert or no entry exists
        if (entry == null || entry instanceof TrustedCertEntryRACF)
        {
            return null;
        }

        // The protector is built from the chosen password and is used only when the entry turns
        // out to hold a private key.
        KeyProtector2 protector = new KeyProtector2(chPasswd);

        EncryptedPrivateKeyInfo keyInfo;
        if (entry instanceof PrivateKeyEntryRACF)
        {
            // protectedKey holds the encoded EncryptedPrivateKeyInfo produced by
            // createPrivateKeyEntry, or the raw bytes read by engineLoad.
            byte[] protectedKey = ((PrivateKeyEntryRACF)entry).protectedKey;

            try
            {
                keyInfo = new EncryptedPrivateKeyInfo(protectedKey);
            }
            catch (IOException e)
            {
                // A malformed encoding is reported as UnrecoverableKeyException because the method
                // signature cannot throw IOException.
                throw new UnrecoverableKeyException(messages[18]); 
            }
            // Any exception from decryptPrivateKey goes straight to the caller, with no trace
            // exit.
            returnValue = protector.decryptPrivateKey(keyInfo);
        }

        if (debug != null)
        {
            debug.exit(16384L, className, messages[17], returnValue); 
        }
        return returnValue;
    }

    /**
     * Gets the certificate chain indicated by the alias.
     * 
     * @param alias the alias whose chain you want to retrieve
     * @return a copy of the certificate chain associated with the alias, or
     *         null if the alias is not a private key entry with a chain
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias)
    {

        if (debug != null)
        {
            debug.entry(16384L, className, messages[38], alias); 
        }

        if (alias == null)
        {
            IllegalArgumentException e = new IllegalArgumentException(
                messages[1]); 
            if (debug != null)
            {
                debug.exception(16384L, className, messages[38], e); 
                debug.exit(16384L, className, messages[38]); 
            }
            throw e;
        }

        Certificate[] returnValue = null;

        // Uses the same case-insensitive lookup as every other getter.
        Object entry = findEntry(alias);
        // Trusted-certificate entries have no chain, so they yield null here even though
        // engineGetCertificate returns their certificate.
        if (entry != null
            && entry instanceof PrivateKeyEntryRACF
            && ((PrivateKeyEntryRACF)entry).chain != null)
        {
            // clone the array
            returnValue = ((PrivateKeyEntryRACF)entry).chain
                .clone();
        }
        if (debug != null)
        {
            debug.exit(16384L, className, messages[38], returnValue); 
        }
        return returnValue;
    }

    /**
     * Retrieves the certificate at the top of the chain for an alias.
     * 
     * @param alias the alias whose certificate you want
     * @return the first certificate in the chain.
     */
    @Override
    public Certificate engineGetCertificate(String alias)
    {

        if (debug != null)
        {
            debug.entry(16384L, className, messages[44], alias); 
        }

        if (alias == null)
        {
            IllegalArgumentException e = new IllegalArgumentException(
                messages[1]); 
            if (debug != null)
            {
                debug.exception(16384L, className, messages[44], e); 
                debug.exit(16384L, className, messages[44]); 
            }
            throw e;
        }

        Certificate returnValue = null;

        Object entry = findEntry(alias);
        if (entry != null)
        {
            // A trusted entry returns its single certificate. A key entry returns the first
            // element of its chain, the same element engineGetCertificateAlias compares and
            // checkEntryConsistency validates.
            if (entry instanceof TrustedCertEntryRACF)
            {
                returnValue = ((TrustedCertEntryRACF)entry).cert;
            }
            else if (entry instanceof PrivateKeyEntryRACF
                && ((PrivateKeyEntryRACF)entry).chain != null)
            {
                // chain[0] exists here because engineSetKeyEntry refuses empty chains and
                // engineLoad turns an empty chain into null.
                returnValue = ((PrivateKeyEntryRACF)entry).chain[0];
            }
        }
        if (debug != null)
        {
            debug.exit(16384L, className, messages[44], returnValue); 
        }
        return returnValue;
    }

    /**
     * Gets the creation date for an entry.
     * 
     * @param alias the alias whose date you want
     * @return the creation date of the entry keyed by the alias.
     */
    @Override
    public Date engineGetCreationDate(String alias)
    {
        if (debug != null)
        {
            debug.entry(16384L, className, messages[30], alias); 
        }
        if (alias == null)
        {
            IllegalArgumentException e = new IllegalArgumentException(
                messages[1]); 
            if (debug != null)
            {
                debug.exception(16384L, className, messages[30], e); 
                debug.exit(16384L, className, messages[30]); 
            }
            throw e;
        }

        Date returnValue = null;

        Object entry = findEntry(alias);
        if (entry != null)
        {
            if (entry instanceof TrustedCertEntryRACF)
            {
                TrustedCertEntryRACF certEntry = (TrustedCertEntryRACF)entry;
                // A fresh Date is returned so a caller that changes it cannot alter the stored
                // creation time.
                returnValue = new Date(certEntry.date.getTime());
            }
            else if (entry instanceof PrivateKeyEntryRACF)
            {
                PrivateKeyEntryRACF keyEntry = (PrivateKeyEntryRACF)entry;
                returnValue = new Date(keyEntry.date.getTime());
            }
        }

        if (debug != null)
        {
            debug.exit(16384L, className, messages[30], returnValue); 
        }
        return returnValue;
    }

    /*
     * Validates the alias and, when an entry with that alias already exists,
     * checks the new entry for consistency with it before delegating to the
     * default implementation.
     * @param alias the alias of the entry
     * @param entry the new entry to set
     * @param param the protection parameter to protect the entry
     */
    @Override
    public void engineSetEntry(String alias,
                               KeyStore.Entry entry,
                               KeyStore.ProtectionParameter param)
        throws KeyStoreException
    {

        if (debug != null)
        {
            Object[] args = new Object[] { alias, entry, param };
            debug.entry(16384L, className, messages[65], args); 
        }
        // Alias rules apply before anything else, so an empty or 33-character alias fails here
        // with IllegalArgumentException, whatever the entry type.
        checkAlias(alias);
        // The consistency check runs only when an alias is being overwritten; a new alias goes
        // straight to the default dispatch.
        if (engineContainsAlias(alias))
        {
            PrivateKey key = null;
            Certificate cert = null;
            // For any entry kind other than these two, key and cert stay null.
            // checkEntryConsistency then rejects the overwrite, either for the missing key when
            // the old entry holds a key or for the missing certificate otherwise.
            if (entry instanceof KeyStore.TrustedCertificateEntry)
            {
                cert = ((KeyStore.TrustedCertificateEntry)entry)
                    .getTrustedCertificate();
            }
            else if (entry instanceof KeyStore.PrivateKeyEntry)
            {
                key = ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
                cert = ((KeyStore.PrivateKeyEntry)entry).getCertificate();
            }
            checkEntryConsistency(alias, key, cert, messages[66]); 
        }

        // The default KeyStoreSpi implementation hands the entry on to engineSetKeyEntry or
        // engineSetCertificateEntry. Those methods check the alias again and repeat the
        // consistency check.
        super.engineSetEntry(alias, entry, param);

        if (debug != null)
        {
            debug.exit(16384L, className, messages[65]); 
        }
    }

    /**
     * Sets a key entry, with the indicated certificate chain, in the KeyStore
     * 
     * @param alias the alias of the entry to be set
     * @param key the key
     * @param password the password protecting the key; a default is used when null
     * @param chain the certificate chain for the key
     */
    @Override
    public void engineSetKeyEntry(String alias,
                                  Key key,
                                  char[] password,
                                  Certificate[] chain) throws KeyStoreException
    {

        if (debug != null)
        {
            Object[] args = new Object[] { alias, key, (password == null) ? null : "********", chain };
            debug.entry(16384L, className, messages[47], args); 
        }

        // Secret keys are refused before the alias is even checked, because entries only take
        // private-key and trusted-certificate records.
        if (key instanceof SecretKey)
        {
            IllegalArgumentException e = new IllegalArgumentException(
                messages[51]); 
            if (debug != null)
            {
                debug.exception(16384L, className, messages[47], e); 
                debug.exit(16384L, className, messages[47]); 
            }
            throw e;
        }
        checkAlias(alias);
        if (chain == null)
        {
            IllegalArgumentException e = new IllegalArgumentException(
                messages[49]); 
            if (debug != null)
            {
                debug.exception(16384L, className, messages[47], e); 
                debug.exit(16384L, className, messages[47]); 
            }
            throw e;
        }
        // Refusing an empty chain makes sure that chain[0] exists for the consistency check below
        // and for later calls to engineGetCertificate.
        if (chain.length == 0)
        {
            IllegalArgumentException e = new IllegalArgumentException(
                messages[45]); 
            if (debug != null)
            {
                debug.exception(16384L, className, messages[47], e); 
                debug.exit(16384L, className, messages[47]); 
            }
            throw e;
        }

        // Sanity check.
        if (key == null)
        {
            IllegalArgumentException e = new IllegalArgumentException(
                messages[52]); 

            if (debug != null)
            {
                debug.exception(16384L, className, messages[47], e); 
                debug.exit(16384L, className, messages[47]); 
            }
            throw e;
        }

        // The same default as engineGetKey, so the matching read-back also works when both calls
        // pass null.
        char[] chPasswd = (password == null ? messages[19]
            .toCharArray() : password);

        // When overwriting, the key is cast to PrivateKey and checked together with the new
        // chain's first certificate against the stored entry.
        if (engineContainsAlias(alias))
        {
            checkEntryConsistency(
                alias,
                (PrivateKey)key,
                chain[0],
                messages[46]); 
        }

        // Type dispatch, encryption and the table update all run under the entries lock, so a
        // concurrent engineStore or engineLoad sees either the old entry or the new one.
        synchronized (entries)
        {

            PrivateKeyEntryRACF pkEntry = null;

            // RSA (plain or CRT) and EC private keys are encrypted into a new entry; DSA keys get
            // their own rejection message, and any other key type gets a general one.
            if ((key instanceof RSAPrivateKey)
                || (key instanceof RSAPrivateCrtKey)
                || (key instanceof ECPrivateKey))
            {
                pkEntry = createPrivateKeyEntry(alias, key, chPasswd, chain);
            }
            else if (key instanceof DSAPrivateKey)
            {
                KeyStoreException e = new java.security.KeyStoreException(
                    messages[48]); 

                if (debug != null)
                {
                    debug.exception(16384L, className, messages[47], e); 
                    debug.exit(16384L, className, messages[47]); 
                }
                throw e;
            }
            else
            {
                KeyStoreException e = new java.security.KeyStoreException(
                    messages[50]);

                if (debug != null)
                {
                    debug.exception(16384L, className, messages[47], e); 
                    debug.exit(16384L, className, messages[47]); 
                }
                throw e;
            }

            // Reached only when one of the accepted key types built pkEntry, because both other
            // branches throw.
            if (pkEntry != null)
            {
                // The old entry is found case-insensitively. If it has a certOwner, which means it
                // came from a loaded keystore, it is kept in replacedEntries under the caller's
                // alias so that engineStore still writes it.
                Object entry = findEntry(alias);
                if (entry != null)
                {
                    String certOwner = null;
                    if (entry instanceof TrustedCertEntryRACF)
                    {
                        certOwner = ((TrustedCertEntryRACF)entry).certOwner;
                    }
                    else if (entry instanceof PrivateKeyEntryRACF)
                    {
                        certOwner = ((PrivateKeyEntryRACF)entry).certOwner;
                    }
                    if (certOwner != null)
                    {
                        replacedEntries.put(alias, entry);
                    }
                }
                // The entry is stored under the caller's spelling. If the old entry matched only
                // case-insensitively, its original key stays in entries next to the new one.
                entries.put(alias, pkEntry);
            }
        }

        if (debug != null)
        {
            debug.exit(16384L, className, messages[47]); 
        }
    }

    private PrivateKeyEntryRACF createPrivateKeyEntry(String alias,
                                                      Key key,
                                                      char[] chPassword,
                                                      Certificate[] chain)
        throws KeyStoreException
    {

        if (debug != null)
        {
            Object[] args = new Object[] { alias, key, (chPassword == null) ? null : "********", chain };
            debug.entry(16384L, className, messages[40], args); 
        }

        // The protector owns the encryption; this method only fills the entry fields and wraps
        // failures.
        KeyProtector2 protector = new KeyProtector2(chPassword);
        PrivateKeyEntryRACF entry = new PrivateKeyEntryRACF();

        // The entry holds its own String copy of the alias.
        entry.alias = new String(alias);

        // A null certOwner marks an entry created in this process. Such entries are never put into
        // replacedEntries when they are later overwritten or deleted.
        entry.certOwner = null;
        entry.date = new Date(); // "now."

        // Encrypt the private key.
        try
        {
            // The stored bytes are what engineGetKey later parses as an EncryptedPrivateKeyInfo.
            entry.protectedKey = protector
                .encryptPrivateKeyMd5((PrivateKey)key);
        }
        catch (Exception e)
        {
            // Any failure, checked or unchecked, is turned into KeyStoreException with the
            // original cause kept, and both exceptions are traced.
            KeyStoreException ex = new KeyStoreException(messages[41], e); 
            if (debug != null)
            {
                debug.exception(16384L, className, messages[40], e); 
                debug.exception(16384L, className, messages[40], ex); 
                debug.exit(16384L, className, messages[40]); 
            }
            throw ex;
        }
        // clone the array so later changes to the caller's array do not
        // affect the entry
        entry.chain = chain.clone();
        if (debug != null)
        {
            debug.exit(16384L, className, messages[40], entry); 
        }
        return entry;
    }

    /* Rejects null aliases and aliases outside 1 to 32 characters. */
    private void checkAlias(String alias)
    {
        if (debug != null)
        {
            debug.entry(16384L, className, messages[69], alias); 
        }
        if (alias == null)
        {
            IllegalArgumentException e = new IllegalArgumentException(
                messages[1]); 
            if (debug != null)
            {
                debug.exception(16384L, className, messages[69], e); 
                debug.exit(16384L, className, messages[69]); 
            }
            throw e;
        }
        // Length counts UTF-16 code units as String.length does, so a character outside the Basic
        // Multilingual Plane uses two of the 32.
        if (alias.length() < 1)
        {
            IllegalArgumentException e = new IllegalArgumentException(
                messages[68]); 
            if (debug != null)
            {
                debug.exception(16384L, className, messages[69], e); 
                debug.exit(16384L, className, messages[69]); 
            }
            throw e;
        }
        // Example: an alias of 32 characters passes and one of 33 characters is refused.
        if (alias.length() > 32)
        {
            IllegalArgumentException e = new IllegalArgumentException(
                messages[67]); 
            if (debug != null)
            {
                debug.exception(16384L, className, messages[69], e); 
                debug.exit(16384L, className, messages[69]); 
            }
            throw e;
        }
        if (debug != null)
        {
            debug.exit(16384L, className, messages[69]); 
        }
    }

    /**
     * Setting a key entry from an already-encoded key is not supported;
     * this always throws a KeyStoreException.
     * 
     * @param alias the alias of the entry to be set
     * @param key the encoded encrypted key to be set
     * @param chain the certificate chain to associate with the key
     */
    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException
    {
        if (debug != null)
        {
            Object[] args = new Object[] { alias, key, chain };
            debug.entry(16384L, className, messages[47], args); 
        }

        // The entry is never stored: every call ends in this exception after tracing its
        // arguments.
        KeyStoreException e = new KeyStoreException(
            messages[63]); 
        if (debug != null)
        {
            debug.exception(16384L, className, messages[47], e); 
            debug.exit(16384L, className, messages[47]); 
        }
        throw e;
    }

    /**
     * Sets a certificate entry into the KeyStore, with the specified alias.
     * 
     * @param alias - the entry's alias
     * @param cert - the certificate to put in the entry
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException
    {
        if (debug != null)
        {
            debug.entry(16384L, className, messages[22],
                alias,
                cert); 
        }
        // Here the alias check, the consistency check and the update all run under the lock.
        // engineSetKeyEntry checks the alias before locking.
        synchronized (entries)
        {
            // Validate the alias.
            checkAlias(alias);
            // Overwriting a key entry with a certificate fails in checkEntryConsistency because no
            // private key is passed.
            if (engineContainsAlias(alias))
            {
                // throws if the existing entry is inconsistent with the new one
                checkEntryConsistency(alias, null, cert, messages[24]); 
            }

            // Sanity check.
            if (cert == null)
            {
                // When the alias already exists, checkEntryConsistency has already refused a null
                // certificate with KeyStoreException; this check covers new aliases and throws
                // IllegalArgumentException instead.
                IllegalArgumentException e = new IllegalArgumentException(
                    messages[21]);
                if (debug != null)
                {
                    debug.exception(16384L, className, messages[23], e);
                    debug.exit(16384L, className, messages[23]);
                }
                throw e;
            }

            Object entry = findEntry(alias);

            // check if an entry of a different type got passed in
            // this means caller is trying to overwrite a private key entry
            if (entry != null && !(entry instanceof TrustedCertEntryRACF))
            {
                KeyStoreException e = new KeyStoreException(messages[20]);
                if (debug != null)
                {
                    debug.exception(16384L, className, messages[23], e);
                    debug.exit(16384L, className, messages[23]);
                }
                throw e;
            }

            // build the new entry
            TrustedCertEntryRACF certEntry = new TrustedCertEntryRACF();
            // The new entry gets a copy of the alias, a null certOwner, the current time and the
            // caller's certificate object, which is not copied.
            certEntry.alias = new String(alias);

            // new entries have no certowner
            certEntry.certOwner = null;
            certEntry.date = new Date(); // "now."
            certEntry.cert = cert;

            // keep the replaced entry if it has an owner
            if (entry != null && ((TrustedCertEntryRACF)entry).certOwner != null)
            {
                // The cast holds because the branch above threw for any entry that is not a
                // trusted certificate.
                replacedEntries.put(alias, entry);
            }
            entries.put(alias, certEntry);
        }
        if (debug != null)
        {
            debug.exit(16384L, className, messages[23]);
        }
    }

    /* Checks a new key and certificate against the existing entry for an alias
     * before it is replaced; throws if they do not fit or a certificate is
     * invalid.
     * 
     * @param alias the keystore alias for the entry being checked
     * @param privKey the new private key, or null for a certificate entry
     * @param cert the new certificate
     * @param caller text naming the calling operation, used in messages
     */
    private void checkEntryConsistency(String alias,
                                       PrivateKey privKey,
                                       Certificate cert,
                                       String caller)
        throws KeyStoreException
    {

        if (debug != null)
        {
            // caller is a label chosen by each calling method and is joined into every exception
            // message built below.
            debug.entry(16384L, className, messages[16], caller); 
            new HexDumpEncoder();
        }

        // Check that private key and first certificate match
        if (true == this.engineIsKeyEntry(alias) && null == privKey)
        {
            // Checks run in a fixed order: the entry kind must match, the new certificate must be
            // present and X.509 and currently valid, then the stored certificate must be currently
            // valid. A key entry can only be overwritten by a private key, and a certificate entry
            // only by a certificate.
            KeyStoreException e = new KeyStoreException(
                messages[14] + caller + messages[6]
                    + messages[9]); 
            if (debug != null)
            {
                debug.exception(16384L, className, messages[16], e); 
                debug.exit(16384L, className, messages[16], messages[15]); 
            }
            throw e;
        }
        else if (true == this.engineIsCertificateEntry(alias) && null != privKey)
        {
            KeyStoreException e = new KeyStoreException(
                messages[14] + caller + messages[6]
                	+ messages[8]);
            if (debug != null)
            {
                debug.exception(16384L, className, messages[16], e); 
                debug.exit(16384L, className, messages[16], messages[15]); 
            }
            throw e;
        }

        // Make sure we have nothing null
        if (null == cert)
        {
            // A null certificate is refused even for a key overwrite, because the later validity
            // check needs it.
            KeyStoreException e = new KeyStoreException(
                messages[14] + caller + messages[6]
                	+ messages[13]);
            if (debug != null)
            {
                debug.exception(16384L, className, messages[16], e); 
                debug.exit(16384L, className, messages[16], messages[15]); 
            }
            throw e;
        }

        // Check first certificate is an X509 certificate
        if (!(cert instanceof X509Certificate))
        {
            // A certificate that is not X.509 has no validity dates to check, so it is refused
            // with KeyStoreException.
            KeyStoreException e = new KeyStoreException(
                messages[4] + caller + messages[6]
                    + messages[3]); 
            if (debug != null)
            {
                debug.exception(16384L, className, messages[16], e); 
                debug.exit(16384L, className, messages[16], messages[15]); 
            }
            throw e;
        }

        // Check first certificate is valid
        try
        {
            ((X509Certificate)cert).checkValidity();
        }
        catch (Exception e)
        {
            // checkValidity compares against the current time. An expired certificate becomes a
            // KeyStoreException; any other failure, such as CertificateNotYetValidException, is
            // wrapped in an unchecked RuntimeException with the cause kept.
            if (e instanceof CertificateExpiredException)
            {
                KeyStoreException kse = new KeyStoreException(
                    messages[14] + caller + messages[6]
                    	+ messages[12]);
                if (debug != null)
                {
                    debug.exception(16384L, className, messages[16], kse); 
                    debug.exit(16384L, className, messages[16], messages[15]); 
                }
                throw kse;
            }
            else
            {
                RuntimeException rtex = new RuntimeException(
                    messages[10] + caller
                    + "", e); 
                if (debug != null)
                {
                    debug.exception(16384L, className, messages[16], rtex); 
                    debug.exit(16384L, className, messages[16], messages[5]); 
                }
                throw rtex;
            }
        }

        // Check the certificate already stored under the alias is valid
        try
        {
            ((X509Certificate)engineGetCertificate(alias)).checkValidity();
        }
        catch (Exception e)
        {
            // The stored side is read through engineGetCertificate. A key entry without a chain
            // yields null, and a stored certificate that is not X.509 fails the cast; both land in
            // the non-expiry branch as RuntimeException. Because an expired stored certificate
            // also throws, an entry whose certificate has expired cannot be overwritten through
            // these methods.
            if (e instanceof CertificateExpiredException)
            {
                KeyStoreException kse = new KeyStoreException(
                    messages[14] + caller + messages[6]
                    	+ messages[2]); 
                if (debug != null)
                {
                    debug.exception(16384L, className, messages[16], kse); 
                    debug.exit(16384L, className, messages[16], messages[15]); 
                }
                throw kse;
            }
            else
            {
                RuntimeException rtex = new RuntimeException(
                    messages[7] + caller
                    + "", e); 
                if (debug != null)
                {
                    debug.exception(16384L, className, messages[16], rtex); 
                    debug.exit(16384L, className, messages[16], messages[15]); 
                }
                throw rtex;
            }
        }

        if (debug != null)
        {
            // Reached only when every check passed; the method returns nothing and the caller goes
            // on to overwrite the entry.
            debug.exit(16384L, className, messages[16], messages[11]); 
        }

        return;
    }

    /**
     * Deletes the entry identified by the specified alias from this keystore.
     * 
     * @param alias - the alias for the entry to be deleted
     */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException
    {
        if (debug != null)
        {
            debug.entry(16384L, className, messages[53], alias); 
        }
        // Sanity check.
        if (alias == null)
        {
            IllegalArgumentException e = new IllegalArgumentException(
                messages[1]); 

            if (debug != null)
            {
                debug.exception(16384L, className, messages[53], e); 
                debug.exit(16384L, className, messages[53]); 
            }
            throw e;
        }
        // Find it.
        synchronized (entries)
        {

            // The lookup is case-insensitive, like every other alias lookup.
            Object entry = findEntry(alias);

            // An unknown alias is ignored without an exception.
            if (entry != null)
            {
                String certOwner = null;
                if (entry instanceof TrustedCertEntryRACF)
                {
                    certOwner = ((TrustedCertEntryRACF)entry).certOwner;
                }
                else if (entry instanceof PrivateKeyEntryRACF)
                {
                    certOwner = ((PrivateKeyEntryRACF)entry).certOwner;
                }
                if (certOwner != null)
                {
                    // An owned entry is kept so that engineStore still writes it after the delete.
                    replacedEntries.put(alias, entry);
                }
                // Removing by value deletes the first mapping whose value equals this entry, so a
                // case-insensitive match removes the stored key rather than the caller's spelling.
                entries.values().remove(entry);
            }
        }
        if (debug != null)
        {
            debug.exit(16384L, className, messages[53]); 
        }
    }

    /**
     * @returns the aliases in the keystore
     */
    @Override
    public Enumeration engineAliases()
    {
        if (debug != null)
        {
            debug.entry(16384L, className, messages[39]); 
            debug.exit(16384L, className, messages[39], entries.keys()); 
        }
        // Aliases appear in the spelling they were stored under, and replaced or deleted entries
        // are not included.
        return entries.keys();
    }

    /*
     * @param alias the alias to check
     * 
     * @return true if there's an entry with the specified alias
     */
    @Override
    public boolean engineContainsAlias(String alias)
    {

        if (debug != null)
        {
            debug.entry(16384L, className, messages[62], alias); 
        }

        if (alias == null)
        {
            IllegalArgumentException e = new IllegalArgumentException(
                messages[1]); 
            if (debug != null)
            {
                debug.exception(16384L, className, messages[62], e); 
                debug.exit(16384L, className, messages[62]); 
            }
            throw e;
        }

        boolean returnValue = false;

        // The result is true for any case-insensitive match, so engineContainsAlias("A") is true
        // when only "a" is stored.
        Object entry = findEntry(alias);
        if (entry != null)
        {
            returnValue = true;
        }

        if (debug != null)
        {
            debug.exit(
                16384L,
                className,
                messages[62], new Boolean(returnValue)); 
        }
        return returnValue;
    }

    /**
     * @returns the number of entries in the keystore
     */
    @Override
    public int engineSize()
    {
        if (debug != null)
        {
            debug.entry(16384L, className, messages[37]); 
            debug.exit(16384L, className, messages[37], entries.size()); 
        }
        // Only live entries are counted; replacedEntries is not.
        return entries.size();
    }

    /**
     * @return true if the entry keyed by the alias is a real key, not just a
     *         certificate entry.
     * @param alias the alias of the entry to check
     */
    @Override
    public boolean engineIsKeyEntry(String alias)
    {
        if (debug != null)
        {
            debug.entry(16384L, className, messages[0], alias); 
        }

        if (alias == null)
        {
            IllegalArgumentException e = new IllegalArgumentException(
                messages[1]); 
            if (debug != null)
            {
                debug.exception(16384L, className, messages[0], e); 
                debug.exit(16384L, className, messages[0]); 
            }
            throw e;
        }
        boolean returnValue = false;

        // True only for records built by engineSetKeyEntry or read as type 1 by engineLoad.
        Object entry = findEntry(alias);
        if (entry != null && entry instanceof PrivateKeyEntryRACF)
        {
            returnValue = true;
        }

        if (debug != null)
        {
            debug.exit(16384L, className, messages[0], returnValue); 
        }
        return returnValue;
    }

    /**
     * @return true if the entry keyed by the alias is just a certificate,
     *         false if it is not any sort of entry, or not just a certificate.
     * @param alias the alias of the entry to check
     */
    @Override
    public boolean engineIsCertificateEntry(String alias)
    {
        if (debug != null)
        {
            debug.entry(16384L, className, messages[31], alias); 
        }
        if (alias == null)
        {
            IllegalArgumentException e = new IllegalArgumentException(
                messages[1]); 
            if (debug != null)
            {
                debug.exception(16384L, className, messages[31], e); 
                debug.exit(16384L, className, messages[31]); 
            }
            throw e;
        }
        boolean returnValue = false;

        // True only for records built by engineSetCertificateEntry or read as type 2 by
        // engineLoad.
        Object entry = findEntry(alias);
        if (entry != null && entry instanceof TrustedCertEntryRACF)
        {
            returnValue = true;
        }

        if (debug != null)
        {
            debug.exit(16384L, className, messages[31], returnValue); 
        }
        return returnValue;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert)
    {
        if (debug != null)
        {
            debug.entry(16384L, className, messages[64], cert); 
        }

        String returnValue = null;

        // Scans in Hashtable order and returns the first alias whose certificate matches. That
        // certificate is the trusted certificate or the first element of a key entry's chain;
        // later matches are never reported.
        for (Enumeration e = entries.keys(); e.hasMoreElements();)
        {
            String sAlias = (String)e.nextElement();
            Certificate certificate;
            Object entry = entries.get(sAlias);
            if (entry instanceof TrustedCertEntryRACF)
            {
                certificate = ((TrustedCertEntryRACF)entry).cert;
            }
            else
            {
                if (entry instanceof PrivateKeyEntryRACF
                    && ((PrivateKeyEntryRACF)entry).chain != null)
                {
                    certificate = ((PrivateKeyEntryRACF)entry).chain[0];
                }
                // the alias does not correspond to a cert, move on to the next
                else
                {
                    // Key entries whose chain is null have nothing to compare, so they are
                    // skipped.
                    continue;
                }
            }
            // Certificate.equals compares encoded forms, and equals(null) is false, so a null
            // argument matches nothing and the method returns null.
            if (certificate.equals(cert))
            {
                if (debug != null)
                {
                    debug.exit(16384L, className, messages[64], sAlias); 
                }
                return sAlias;
            }
        }
        if (debug != null)
        {
            debug.exit(16384L, className, messages[64], null); 
        }
        return returnValue;
    }

    /**
     * Writes the entire keystore to the given stream, followed by an
     * integrity digest.
     */
    @Override
    public void engineStore(OutputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException,
        CertificateException
    {

        if (debug != null)
        {
            debug.entry(16384L, className, messages[43], stream, (password == null) ? null : "********"); 
        }

        // A null stream is refused here, while engineLoad treats a null stream as having nothing
        // to read.
        if (stream == null)
        {
            IllegalArgumentException e = new IllegalArgumentException(
                messages[42]); 
            if (debug != null)
            {
                debug.exception(16384L, className, messages[43], e); 
                debug.exit(16384L, className, messages[43]); 
            }
            throw e;
        }

        synchronized (entries)
        {
            // A null password falls back to the same default used for key entries; otherwise a
            // clone of the caller's array is used.
            char[] thePassword = password != null ? password.clone()
                : messages[19].toCharArray();

            // The digest is seeded with the password and a fixed string before any keystore byte
            // is written, and the DigestOutputStream then feeds every byte that reaches it into
            // the same digest.
            MessageDigest md = createIntegrityDigest(thePassword);
            ObjectOutputStream ostream = new ObjectOutputStream(
                new DigestOutputStream(stream, md));

            // Layout: header object, magic number, version, count of replaced entries, count of
            // live entries, each replaced entry, each live entry, and finally the digest bytes.
            ostream.writeObject(keystoreHeader);
            ostream.writeInt(KEYSTORE_MAGIC);
            ostream.writeInt(VERSION_1);

            // write number of entries
            ostream.writeInt(replacedEntries.size());
            ostream.writeInt(entries.size());

            // Write the replaced entries first.
            for (Enumeration e = replacedEntries.keys(); e.hasMoreElements();)
            {
                // Replaced entries are written before the live ones, so the two counts written
                // above tell a reader where one group ends and the next begins.
                ostream.writeObject(replacedEntries.get(e.nextElement()));
            }
            // Write all the entries.
            for (Enumeration e = entries.keys(); e.hasMoreElements();)
            {
                ostream.writeObject(entries.get(e.nextElement()));
            }

            // Append the integrity digest.
            ostream.write(md.digest());
            // Flushing pushes the object stream's buffered bytes into the caller's stream; the
            // caller's stream is left open.
            ostream.flush();            
        } // end synchronized block

        if (debug != null)
        {
            debug.exit(16384L, className, messages[43]); 
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException,
        CertificateException
    {

        if (debug != null)
        {
            debug.entry(16384L, className, messages[54], stream, (password == null) ? null : "********"); 
        }

        synchronized (entries)
        {
            DataInputStream dstream = null;
            MessageDigest md = null;
            CertificateFactory cf = null;
            Hashtable certType = null;
            Object entry;

            // A null stream means to start with a blank keystore, no password
            // necessary.
            if (stream == null)
            {
                return;
            }
            // integrity is only verified when a password is given
            else if (password != null)
            {
                // With a password, the DigestInputStream feeds every byte read into md. Without
                // one, nothing is verified and the trailing digest is never read.
                md = createIntegrityDigest(password);
                dstream = new DataInputStream(new DigestInputStream(stream, md));
            }
            else
            {
                dstream = new DataInputStream(stream);
            }

            // The magic number and version come first, and any version other than 1 or 2 is
            // refused with IOException.
            int magic = dstream.readInt();
            int version = dstream.readInt();
            if (!(magic == KEYSTORE_MAGIC && (version == VERSION_1 || version == VERSION_2)))
            {
                throw new IOException(
                    messages[58]); 
            }

            // Version 1 uses a single certificate factory; version 2 names the
            // certificate type before each certificate.
            if (version == VERSION_1)
            {
                try
                {
                    // Version 1 uses one factory for the type named by messages[59]. It prefers
                    // the provider named by messages[35] and falls back to any installed provider.
                    cf = CertificateFactory.getInstance(
                        messages[59],
                        messages[35]); 
                }
                catch (NoSuchProviderException e)
                {
                    cf = CertificateFactory.getInstance(messages[59]); 
                }
            }
            else // version == VERSION_2)
            {
                // Version 2 caches one factory per type name read from the stream, so a repeated
                // type reuses the same factory.
                certType = new Hashtable(3);
            }

            // Clear the table now that magic and version are OK.
            entries.clear();

            // Read all the entries.
            int count = dstream.readInt();
            // entries is cleared only after the header passes, so a bad header keeps the old
            // contents, and an error later leaves only the entries read so far. Each record starts
            // with a type int: 1 for a private key, 2 for a trusted certificate, and anything else
            // aborts the load.
            for (int i = 0; i < count; i++)
            {
                int entryType = dstream.readInt();
                if (entryType == 1)
                {
                    entry = new PrivateKeyEntryRACF();
                    // Key record: alias, certOwner, date as milliseconds, key length and bytes,
                    // chain length, then for each certificate an optional type name, a length and
                    // the encoded bytes. certOwner is always a non-null string here, so every
                    // loaded entry counts as owned.
                    String alias = dstream.readUTF();
                    ((PrivateKeyEntryRACF)entry).alias = new String(alias);
                    ((PrivateKeyEntryRACF)entry).certOwner = new String(
                        dstream.readUTF());
                    ((PrivateKeyEntryRACF)entry).date = new Date(
                        dstream.readLong());
                    // A huge length from a damaged stream would exhaust memory during allocation,
                    // so OutOfMemoryError is turned into IOException.
                    try
                    {
                        ((PrivateKeyEntryRACF)entry).protectedKey = new byte[dstream
                            .readInt()];
                    }
                    catch (java.lang.OutOfMemoryError e)
                    {
                        throw new IOException(
                            messages[61], e); 
                    }
                    // readFully throws EOFException if the stream ends before the declared key
                    // length.
                    dstream.readFully(((PrivateKeyEntryRACF)entry).protectedKey);
                    try
                    {
                        ((PrivateKeyEntryRACF)entry).chain = new Certificate[dstream
                            .readInt()];
                    }
                    catch (java.lang.OutOfMemoryError e)
                    {
                        throw new IOException(
                            messages[60], e); 
                    }
                    for (int c = 0; c < ((PrivateKeyEntryRACF)entry).chain.length; ++c)
                    {
                        // we wrote out the cert type in version 2
                        if (version == VERSION_2)
                        {
                            // Each certificate names its own type, so one chain may mix factories.
                            String certKey = dstream.readUTF();
                            if (certType.containsKey(certKey))
                            {
                                cf = (CertificateFactory)certType
                                    .get(certKey);
                            }
                            else
                            {
                                try
                                {
                                    cf = CertificateFactory.getInstance(
                                        certKey,
                                        messages[35]); 
                                }
                                catch (NoSuchProviderException e)
                                {
                                    cf = CertificateFactory
                                        .getInstance(certKey);
                                }
                                certType.put(certKey, cf);
                            }
                        }

                        byte[] encodedCert = null;
                        try
                        {
                            encodedCert = new byte[dstream.readInt()];
                        }
                        catch (java.lang.OutOfMemoryError e)
                        {
                            throw new IOException(
                                messages[55], e); 
                        }
                        dstream.readFully(encodedCert);
                        ByteArrayInputStream encCertStream = new ByteArrayInputStream(
                            encodedCert);
                        ((PrivateKeyEntryRACF)entry).chain[c] = cf
                            .generateCertificate(encCertStream);
                        // Each certificate is parsed from its own byte slice, so a factory cannot
                        // read past that certificate's declared length.
                        encCertStream.close();
                    }
                    // An empty chain is stored as null, so getters report no chain instead of
                    // failing on chain[0].
                    if (((PrivateKeyEntryRACF)entry).chain.length == 0)
                    {
                        ((PrivateKeyEntryRACF)entry).chain = null;
                    }
                    // The entry is stored under the alias exactly as it was read, replacing any
                    // earlier record with the same key.
                    entries.put(alias, entry);
                }
                else if (entryType == 2) // TrustedCertEntryRACF
                {
                    // Trusted-certificate record: alias, certOwner, date, an optional type name in
                    // version 2, then a length and the encoded certificate.
                    entry = new TrustedCertEntryRACF();

                    String alias = dstream.readUTF();
                    ((TrustedCertEntryRACF)entry).alias = new String(alias);
                    ((TrustedCertEntryRACF)entry).certOwner = new String(
                        dstream.readUTF());
                    ((TrustedCertEntryRACF)entry).date = new Date(
                        dstream.readLong());
                    if (version == VERSION_2)
                    {
                        String certKey = dstream.readUTF();
                        if (certType.containsKey(certKey))
                        {
                            cf = (CertificateFactory)certType.get(certKey);
                        }
                        else
                        {
                            try
                            {
                                cf = CertificateFactory.getInstance(
                                    certKey,
                                    messages[35]); 
                            }
                            catch (NoSuchProviderException e)
                            {
                                cf = CertificateFactory.getInstance(certKey);
                            }
                            certType.put(certKey, cf);
                        }
                    }

                    byte[] encodedCert = null;
                    try
                    {
                        encodedCert = new byte[dstream.readInt()];
                    }
                    catch (java.lang.OutOfMemoryError e)
                    {
                        throw new IOException(
                            messages[55], e); 
                    }
                    dstream.readFully(encodedCert);
                    ByteArrayInputStream encCertStream = new ByteArrayInputStream(
                        encodedCert);
                    ((TrustedCertEntryRACF)entry).cert = cf
                        .generateCertificate(encCertStream);
                    // Closing has no effect on the underlying stream; the byte slice was copied
                    // out of it.
                    encCertStream.close();

                    entries.put(alias, entry);
                }
                else
                {
                    throw new IOException(
                        messages[57]); 
                }
            }
            
            // md.digest() is taken before the stored digest is read, so the trailing bytes are
            // kept out of the hash. Exactly as many bytes as the digest length are read. Any
            // differing byte throws IOException, and a short stream throws EOFException, by which
            // time entries already holds the loaded data.
            if (password != null)
            {
                // Checking consistency
                byte[] computed = md.digest();
                byte actual[] = new byte[computed.length];
                dstream.readFully(actual);
                for (int i = 0; i < computed.length; ++i)
                {
                    if (computed[i] != actual[i])
                    {
                        throw new IOException(
                            messages[56]); 
                    }
                }
            }
        }
        if (debug != null)
        {
            debug.exit(16384L, className, messages[54]); 
        }
    }

    private MessageDigest createIntegrityDigest(char[] password)
        throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        if (debug != null)
        {
            debug.entry(16384L, className, messages[34], (password == null) ? null : "********"); 
        }

        MessageDigest md = null;
        try
        {
            // Prefers the provider named by messages[35] for algorithm messages[33] and falls back
            // to any installed provider that offers it.
            md = MessageDigest.getInstance(
                messages[33],
                messages[35]); 
        }
        catch (NoSuchProviderException e)
        {
            md = MessageDigest.getInstance(messages[33]); 
        }
        // convert to bytes, two per char, high byte first
        byte passBytes[] = new byte[password.length * 2];
        // Example: 'A' (0x0041) becomes 0x00 then 0x41, so a 3-character password gives 6 bytes. A
        // null password would throw at password.length; both callers pass a non-null array.
        int pos = 0;
        for (int i = 0; i < password.length; ++i)
        {
            passBytes[pos++] = (byte)(password[i] >> 8);
            passBytes[pos++] = (byte)password[i];
        }

        // Only the byte copy is cleared afterwards; the caller's char array is left unchanged.
        md.update(passBytes);
        // clear the copied password from the byte array
        for (int i = 0; i < passBytes.length; ++i)
        {
            passBytes[i] = 0;
        }
        // add the fixed string
        md.update(messages[32].getBytes(messages[36]));

        // The returned digest already holds the password and the fixed string. Callers keep
        // updating it with keystore bytes and finish it with digest().
        if (debug != null)
        {
            debug.exit(16384L, className, messages[34], md); 
        }
        return md;
    }

    /*
     * Looks up an entry by exact alias, then falls back to a
     * case-insensitive match.
     */
    private Object findEntry(String alias)
    {

        if (debug != null)
        {
            debug.entry(16384L, className, messages[29], alias); 
        }

        // An exact match costs one hash lookup. Only on a miss does the scan below compare every
        // key, so lookups in the wrong case take longer as the table grows. Callers reject null
        // aliases first, since Hashtable.get throws NullPointerException on null.
        Object returnValue = entries.get(alias); // maybe exact match

        if (returnValue == null) 
        {
            for (Enumeration aliases = entries.keys(); 
                 aliases.hasMoreElements();)
            {
                String sAlias = (String)aliases.nextElement();
                if (debug != null)
                {
                    debug.text(16384L, className, messages[25], sAlias); 
                }
                // The first case-insensitive match in Hashtable iteration order wins; if two
                // stored aliases differ only by case, this code does not define which one is
                // returned.
                if (alias.compareToIgnoreCase(sAlias) == 0)
                {
                    Object entry = entries.get(sAlias);
                    if (debug != null)
                    {
                        debug
                            .exit(
                                16384L,
                                className,
                                messages[26], entry); 
                    }
                    return entry;
                }
            }
            if (debug != null)
            {
                debug.exit(16384L, className, messages[28], null); 
            }
            return null;
        }

        if (debug != null)
        {
            debug.exit(16384L, className, messages[27], returnValue); 
        }

        return returnValue;
    }

    // First step of string decoding: single-char strings get an extra mask.
    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        // Only an array of exactly one char gets this extra XOR; empty and longer strings go to
        // decode unchanged.
        if (chars.length == 1)
        {
            chars[0] ^= 0x46;
        }
        return chars;
    }

    // Second step of string decoding: XOR with a repeating five-value key.
    private static String decode(char[] chars)
    {
        int length = chars.length;
        for (int i = 0; i < length; i++)
        {
            int key;
            // The value XORed into each char depends only on its index modulo 5, so indexes 0, 5
            // and 10 share one value and the cycle repeats every five chars.
            switch (i % 5)
            {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 70;
                    break;
            }
            // The array is changed in place; prepare passes a fresh array from toCharArray, so the
            // source literal is not altered.
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interning returns the shared canonical instance for each built string.
        return new String(chars).intern();
    }
}
