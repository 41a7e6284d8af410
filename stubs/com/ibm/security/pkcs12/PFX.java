// Stand-in for com.ibm.security.pkcs12.PFX (an outside package no registry serves): a PKCS #12
// PFX (RFC 7292) as the key stores use it - read one and list its certificate bags, key bags and
// shrouded key bags with their friendlyName and localKeyId attributes, or gather bags, protect
// them with a password MAC and write them. BouncyCastle's PKCS #12 classes do the parsing,
// decryption and MAC; certificates are made by the JDK's X.509 CertificateFactory.
package com.ibm.security.pkcs12;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

public class PFX {

    /** One bag: its type, its value's DER encoding, and its two attributes. */
    private static final class Bag {
        final ASN1ObjectIdentifier type;
        final byte[] der;
        final String friendlyName;
        final byte[] localKeyId;

        Bag(ASN1ObjectIdentifier type, byte[] der, String friendlyName, byte[] localKeyId) {
            this.type = type;
            this.der = der;
            this.friendlyName = friendlyName;
            this.localKeyId = localKeyId;
        }
    }

    private PKCS12PfxPdu pdu;          // the PFX read, or the one built by protect()
    private List<Bag> bags;            // the bags read (after decryption) or added
    private final List<PKCS12SafeBag> added = new ArrayList<>();

    /** An empty PFX to add bags to. */
    public PFX() {
        bags = new ArrayList<>();
    }

    /** Reads the DER encoding of a PFX. */
    public PFX(byte[] encoded) throws IOException {
        try {
            pdu = new PKCS12PfxPdu(encoded);
        } catch (RuntimeException e) {
            throw new IOException("not a PKCS #12 PFX: " + e.getMessage(), e);
        }
    }

    /** Checks the password MAC; a PFX without a MAC passes. */
    public boolean verifyMac(char[] password) throws IOException {
        if (!pdu.hasMac())
            return true;
        try {
            return pdu.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE),
                    password);
        } catch (PKCSException e) {
            throw new IOException("cannot check the PFX MAC: " + e.getMessage(), e);
        }
    }

    // The bags of the PFX read, the encrypted contents decrypted with the password.
    private List<Bag> bags(char[] password) throws IOException {
        if (bags != null)
            return bags;
        List<Bag> list = new ArrayList<>();
        try {
            InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder()
                    .setProvider(new BouncyCastleProvider()).build(password);
            for (ContentInfo info : pdu.getContentInfos()) {
                PKCS12SafeBagFactory factory = PKCSObjectIdentifiers.encryptedData.equals(info.getContentType())
                        ? new PKCS12SafeBagFactory(info, decryptor) : new PKCS12SafeBagFactory(info);
                for (PKCS12SafeBag bag : factory.getSafeBags())
                    list.add(toBag(bag));
            }
        } catch (PKCSException | RuntimeException e) {
            throw new IOException("cannot read the PFX contents: " + e.getMessage(), e);
        }
        bags = list;
        return list;
    }

    private static Bag toBag(PKCS12SafeBag bag) throws IOException {
        String name = null;
        byte[] id = null;
        Attribute[] attrs = bag.getAttributes();
        if (attrs != null) {
            for (Attribute a : attrs) {
                ASN1Encodable v = a.getAttrValues().size() > 0 ? a.getAttrValues().getObjectAt(0) : null;
                if (PKCSObjectIdentifiers.pkcs_9_at_friendlyName.equals(a.getAttrType()) && v instanceof ASN1String)
                    name = ((ASN1String) v).getString();
                else if (PKCSObjectIdentifiers.pkcs_9_at_localKeyId.equals(a.getAttrType()) && v instanceof ASN1OctetString)
                    id = ((ASN1OctetString) v).getOctets();
            }
        }
        Object value = bag.getBagValue();
        byte[] der;
        if (value instanceof X509CertificateHolder)
            der = ((X509CertificateHolder) value).getEncoded();
        else if (value instanceof PKCS8EncryptedPrivateKeyInfo)
            der = ((PKCS8EncryptedPrivateKeyInfo) value).getEncoded();
        else if (value instanceof org.bouncycastle.asn1.pkcs.PrivateKeyInfo)
            der = ((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) value).getEncoded(ASN1Encoding.DER);
        else
            der = null;   // CRLs, secrets and other bags: not used here
        return new Bag(bag.getType(), der, name, id);
    }

    // The bags of one type, optionally only those of a friendly name or local key id.
    private List<Bag> select(char[] password, ASN1ObjectIdentifier type, String name, byte[] id) throws IOException {
        List<Bag> out = new ArrayList<>();
        for (Bag b : bags(password)) {
            if (b.der != null && b.type.equals(type)
                    && (name == null || name.equals(b.friendlyName))
                    && (id == null || Arrays.equals(id, b.localKeyId)))
                out.add(b);
        }
        return out;
    }

    private static Certificate[] certificates(List<Bag> list) throws IOException {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate[] certs = new Certificate[list.size()];
            for (int i = 0; i < certs.length; i++)
                certs[i] = cf.generateCertificate(new ByteArrayInputStream(list.get(i).der));
            return certs;
        } catch (CertificateException e) {
            throw new IOException("bad certificate in PFX: " + e.getMessage(), e);
        }
    }

    private static PrivateKeyInfo[] privateKeys(List<Bag> list) throws IOException {
        PrivateKeyInfo[] keys = new PrivateKeyInfo[list.size()];
        for (int i = 0; i < keys.length; i++)
            keys[i] = new PrivateKeyInfo(list.get(i).der);
        return keys;
    }

    private static EncryptedPrivateKeyInfo[] shroudedKeys(List<Bag> list) throws IOException {
        EncryptedPrivateKeyInfo[] keys = new EncryptedPrivateKeyInfo[list.size()];
        for (int i = 0; i < keys.length; i++)
            keys[i] = new EncryptedPrivateKeyInfo(list.get(i).der);
        return keys;
    }

    /** The distinct friendly names of all bags, in the order met. */
    public String[] getFriendlyNames(char[] password) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (Bag b : bags(password)) {
            if (b.friendlyName != null)
                names.add(b.friendlyName);
        }
        return names.toArray(new String[0]);
    }

    public Certificate[] getCertificates(char[] password) throws IOException {
        return certificates(select(password, PKCSObjectIdentifiers.certBag, null, null));
    }

    public PrivateKeyInfo[] getPrivateKeys(char[] password) throws IOException {
        return privateKeys(select(password, PKCSObjectIdentifiers.keyBag, null, null));
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password) throws IOException {
        return shroudedKeys(select(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, null, null));
    }

    public Certificate[] getCertificatesByFriendlyName(char[] password, String name) throws IOException {
        return certificates(select(password, PKCSObjectIdentifiers.certBag, name, null));
    }

    public PrivateKeyInfo[] getPrivateKeysByFriendlyName(char[] password, String name) throws IOException {
        return privateKeys(select(password, PKCSObjectIdentifiers.keyBag, name, null));
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeysByFriendlyName(char[] password, String name)
            throws IOException {
        return shroudedKeys(select(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, name, null));
    }

    public Certificate[] getCertificatesByLocalKeyId(char[] password, byte[] localKeyId) throws IOException {
        return certificates(select(password, PKCSObjectIdentifiers.certBag, null, localKeyId));
    }

    // The bag of a type whose value has this encoding, or null.
    private Bag find(char[] password, ASN1ObjectIdentifier type, byte[] der) throws IOException {
        for (Bag b : select(password, type, null, null)) {
            if (Arrays.equals(b.der, der))
                return b;
        }
        return null;
    }

    public byte[] getLocalKeyIdOfPrivateKey(PrivateKeyInfo key, char[] password) throws IOException {
        Bag b = find(password, PKCSObjectIdentifiers.keyBag, key.getEncoded());
        return b == null || b.localKeyId == null ? null : b.localKeyId.clone();
    }

    public byte[] getLocalKeyIdOfShroudedKey(EncryptedPrivateKeyInfo key, char[] password) throws IOException {
        Bag b = find(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, key.encode());
        return b == null || b.localKeyId == null ? null : b.localKeyId.clone();
    }

    public String getFriendlyNameOfShroudedKey(EncryptedPrivateKeyInfo key, char[] password) throws IOException {
        Bag b = find(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, key.encode());
        return b == null ? null : b.friendlyName;
    }

    private static DERSet attributes(String name, byte[] localKeyId) {
        List<Attribute> attrs = new ArrayList<>();
        if (name != null)
            attrs.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERSet(new DERBMPString(name))));
        if (localKeyId != null)
            attrs.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DERSet(new DEROctetString(localKeyId))));
        return attrs.isEmpty() ? null : new DERSet(attrs.toArray(new ASN1Encodable[0]));
    }

    private void add(ASN1ObjectIdentifier type, ASN1Encodable value, String name, byte[] localKeyId) throws IOException {
        added.add(new PKCS12SafeBag(new SafeBag(type, value, attributes(name, localKeyId))));
        bags.add(new Bag(type, value.toASN1Primitive().getEncoded(ASN1Encoding.DER), name, localKeyId));
        pdu = null;
    }

    /** Adds a pkcs8ShroudedKeyBag; name and localKeyId may be null. */
    public void addShroudedKey(EncryptedPrivateKeyInfo key, String name, byte[] localKeyId) throws IOException {
        add(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag,
                org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(key.encode()), name, localKeyId);
    }

    /** Adds a keyBag (the key's PKCS #8 encoding, unencrypted inside the PFX). */
    public void addPrivateKey(PrivateKey key, String name, byte[] localKeyId) throws IOException {
        add(PKCSObjectIdentifiers.keyBag, org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(key.getEncoded()),
                name, localKeyId);
    }

    /** Adds an X.509 certBag. */
    public void addCertificate(Certificate cert, String name, byte[] localKeyId)
            throws IOException, CertificateException {
        add(PKCSObjectIdentifiers.certBag,
                new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(cert.getEncoded())),
                name, localKeyId);
    }

    /**
     * Puts the added bags in the PFX and protects it with a password MAC (RFC 7292 appendix B
     * key derivation) over the digest named by macAlg: SHA1 (also SHA, SHA-1, HmacSHA1),
     * SHA224, SHA256, SHA384 or SHA512.
     */
    public void protect(String macAlg, char[] password) throws IOException, NoSuchAlgorithmException {
        AlgorithmIdentifier digest = new AlgorithmIdentifier(digestOid(macAlg), DERNull.INSTANCE);
        try {
            PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
            for (PKCS12SafeBag bag : added)
                builder.addData(bag);
            pdu = builder.build(new BcPKCS12MacCalculatorBuilder(
                    BcDefaultDigestProvider.INSTANCE.get(digest), digest), password);
        } catch (PKCSException | org.bouncycastle.operator.OperatorCreationException e) {
            throw new IOException("cannot protect the PFX: " + e.getMessage(), e);
        }
    }

    private static ASN1ObjectIdentifier digestOid(String macAlg) throws NoSuchAlgorithmException {
        String n = macAlg == null ? "" : macAlg.toUpperCase(Locale.ROOT).replace("-", "");
        if (n.startsWith("HMAC"))
            n = n.substring(4);
        switch (n) {
            case "SHA": case "SHA1": return OIWObjectIdentifiers.idSHA1;
            case "SHA224": return NISTObjectIdentifiers.id_sha224;
            case "SHA256": return NISTObjectIdentifiers.id_sha256;
            case "SHA384": return NISTObjectIdentifiers.id_sha384;
            case "SHA512": return NISTObjectIdentifiers.id_sha512;
            default: throw new NoSuchAlgorithmException("unknown PFX MAC algorithm: " + macAlg);
        }
    }

    /** Writes the DER encoding of the protected PFX. */
    public void encode(OutputStream out) throws IOException {
        if (pdu == null)
            throw new IOException("PFX not protected");
        out.write(pdu.getEncoded(ASN1Encoding.DER));
    }
}
