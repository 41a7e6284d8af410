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

public class PKCS12KeyStoreS extends KeyStoreSpi {
    private Hashtable entries = new Hashtable();
    private static byte[] challenge;
    private static Date creationDate = new Date(0);
    private CertificateFactory certFactory = null;
    private static Class certClass = null;
    private static final String[] strings;

    static {
        String[] strArr2 = new String[22];
        String[] strArr = strArr2;
        String text = "";
        int i = 0;
        int i2 = -1;
        decode:
        while (true) {
            String charsToString = charsToString(xorChars(text));
            switch (i2) {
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
                case 20: {
                    strArr[i] = charsToString;
                    strings = strArr2;
                    // second pass decodes the signing challenge, then the certificate class name
                    String text2 = "";
                    int i3 = -1;
                    while (true) {
                        String decoded = charsToString(xorChars(text2));
                        switch (i3) {
                            case 0:
                                try {
                                    certClass = Class.forName(decoded);
                                } catch (Exception unused) {
                                }
                                break decode;
                            default:
                                challenge = decoded.getBytes();
                                certClass = null;
                                text2 = "";
                                i3 = 0;
                                continue;
                        }
                    }
                }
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
    public Key engineGetKey(String str, char[] cArr) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Key key = null;
        Object obj = this.entries.get(str.toLowerCase());
        if (obj == null || (obj instanceof TrustedCertificateEntry) || (obj instanceof CertificateOnlyEntry)) {
            return null;
        }
        KeyProtector2 keyProtector2 = new KeyProtector2(cArr);
        if (obj instanceof PrivateKeyEntry2) {
            byte[] bArr = ((PrivateKeyEntry2) obj).encryptedKey;
            EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = null;
            try {
                encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(bArr);
            } catch (IOException unused) {
                throw new UnrecoverableKeyException(strings[8]);
            }
            key = keyProtector2.decryptPrivateKey(encryptedPrivateKeyInfo);
        } else if (obj instanceof ShroudedKeyEntry2) {
            byte[] bArr2 = ((ShroudedKeyEntry2) obj).encryptedKey;
            EncryptedPrivateKeyInfo encryptedPrivateKeyInfo2 = null;
            try {
                encryptedPrivateKeyInfo2 = new EncryptedPrivateKeyInfo(bArr2);
            } catch (IOException unused2) {
                throw new UnrecoverableKeyException(strings[8]);
            }
            key = keyProtector2.decryptPrivateKey(encryptedPrivateKeyInfo2);
        }
        return key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String str) {
        Certificate[] certificateArr = null;
        Object obj = this.entries.get(str.toLowerCase());
        if (obj != null) {
            if (obj instanceof PrivateKeyEntry2) {
                if (((PrivateKeyEntry2) obj).certificateChain != null) {
                    certificateArr = (Certificate[]) ((PrivateKeyEntry2) obj).certificateChain.clone();
                }
            } else if ((obj instanceof ShroudedKeyEntry2) && ((ShroudedKeyEntry2) obj).certificateChain != null) {
                certificateArr = (Certificate[]) ((ShroudedKeyEntry2) obj).certificateChain.clone();
            }
        }
        if (certificateArr != null && this.certFactory != null && certificateArr[0] != null && certClass != null && !certClass.isInstance(certificateArr[0])) {
            for (int i = 0; i < certificateArr.length; i++) {
                if (certificateArr[i] != null) {
                    Certificate certificate = certificateArr[i];
                    try {
                        byte[] encoded = certificateArr[i].getEncoded();
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(encoded);
                        certificateArr[i] = this.certFactory.generateCertificate(byteArrayInputStream);
                    } catch (Exception unused) {
                        certificateArr[i] = certificate;
                    }
                }
            }
        }
        return certificateArr;
    }

    @Override
    public Certificate engineGetCertificate(String str) {
        Certificate certificate = null;
        Object obj = this.entries.get(str.toLowerCase());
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
            Certificate certificate2 = certificate;
            try {
                byte[] encoded = certificate.getEncoded();
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(encoded);
                certificate = this.certFactory.generateCertificate(byteArrayInputStream);
            } catch (Exception unused) {
                certificate = certificate2;
            }
        }
        return certificate;
    }

    @Override
    public Date engineGetCreationDate(String str) {
        return creationDate;
    }

    @Override
    public void engineSetKeyEntry(String str, Key key, char[] cArr, Certificate[] certificateArr) throws KeyStoreException {
        synchronized (this.entries) {
            try {
                KeyProtector2 keyProtector2 = new KeyProtector2(cArr);
                if (key instanceof PrivateKey) {
                    PrivateKeyEntry2 privateKeyEntry2 = new PrivateKeyEntry2(this);
                    privateKeyEntry2.encryptedKey = keyProtector2.encryptPrivateKeySha((PrivateKey) key);
                    if (certificateArr != null) {
                        if (certificateArr.length <= 1 || isOrderedChain(certificateArr)) {
                            privateKeyEntry2.certificateChain = (Certificate[]) certificateArr.clone();
                        } else {
                            throw new KeyStoreException(strings[17]);
                        }
                    }
                    this.entries.put(str.toLowerCase(), privateKeyEntry2);
                }
            } catch (Exception e) {
                throw new KeyStoreException(e.getMessage());
            }
        }
    }

    @Override
    public void engineSetKeyEntry(String str, byte[] bArr, Certificate[] certificateArr) throws KeyStoreException {
        throw new KeyStoreException(strings[21]);
    }

    @Override
    public void engineSetCertificateEntry(String str, Certificate certificate) throws KeyStoreException {
        synchronized (this.entries) {
            Object obj = this.entries.get(str.toLowerCase());
            if (obj == null || !(obj instanceof PrivateKeyEntry2)) {
                TrustedCertificateEntry trustedCertificateEntry = new TrustedCertificateEntry(this);
                trustedCertificateEntry.certificate = certificate;
                this.entries.put(str.toLowerCase(), trustedCertificateEntry);
            } else {
                throw new KeyStoreException(strings[0]);
            }
        }
    }

    @Override
    public void engineDeleteEntry(String str) throws KeyStoreException {
        synchronized (this.entries) {
            this.entries.remove(str.toLowerCase());
        }
    }

    @Override
    public Enumeration engineAliases() {
        return this.entries.keys();
    }

    @Override
    public boolean engineContainsAlias(String str) {
        return this.entries.containsKey(str.toLowerCase());
    }

    @Override
    public int engineSize() {
        return this.entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String str) {
        Object obj = this.entries.get(str.toLowerCase());
        return obj != null && ((obj instanceof PrivateKeyEntry2) || (obj instanceof ShroudedKeyEntry2));
    }

    @Override
    public boolean engineIsCertificateEntry(String str) {
        Object obj = this.entries.get(str.toLowerCase());
        return obj != null && ((obj instanceof TrustedCertificateEntry) || (obj instanceof CertificateOnlyEntry));
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
        Enumeration keys = this.entries.keys();
        while (keys.hasMoreElements()) {
            String str = (String) keys.nextElement();
            Object obj = this.entries.get(str);
            Certificate certificate2;
            if (obj instanceof TrustedCertificateEntry) {
                certificate2 = ((TrustedCertificateEntry) obj).certificate;
            } else if (obj instanceof CertificateOnlyEntry) {
                certificate2 = ((CertificateOnlyEntry) obj).certificate;
            } else if ((obj instanceof PrivateKeyEntry2) && ((PrivateKeyEntry2) obj).certificateChain != null) {
                certificate2 = ((PrivateKeyEntry2) obj).certificateChain[0];
            } else if ((obj instanceof ShroudedKeyEntry2) && ((ShroudedKeyEntry2) obj).certificateChain != null) {
                certificate2 = ((ShroudedKeyEntry2) obj).certificateChain[0];
            } else {
                continue;
            }
            if (certificate2.equals(certificate)) {
                return str;
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream outputStream, char[] cArr) throws IOException, NoSuchAlgorithmException, CertificateException {
        synchronized (this.entries) {
            if (cArr == null) {
                throw new IllegalArgumentException(strings[20]);
            }
            long time = new Date().getTime();
            try {
                PFX pfx = new PFX();
                Enumeration keys = this.entries.keys();
                while (keys.hasMoreElements()) {
                    String str = (String) keys.nextElement();
                    Object obj = this.entries.get(str);
                    if (obj instanceof PrivateKeyEntry2) {
                        long j = time;
                        time = j + 1;
                        byte[] bytes = String.valueOf(j).getBytes();
                        KeyProtector2 keyProtector2 = new KeyProtector2(cArr);
                        byte[] bArr = ((PrivateKeyEntry2) obj).encryptedKey;
                        EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(bArr);
                        PrivateKey privateKey = (PrivateKey) keyProtector2.decryptPrivateKey(encryptedPrivateKeyInfo);
                        pfx.addPrivateKey(privateKey, str, bytes);
                        Certificate[] certificateArr = ((PrivateKeyEntry2) obj).certificateChain;
                        if (certificateArr != null) {
                            int i = 0;
                            while (i < certificateArr.length) {
                                pfx.addCertificate(certificateArr[i], str, bytes);
                                i++;
                                long j2 = time;
                                time = j2 + 1;
                                bytes = String.valueOf(j2).getBytes();
                            }
                        }
                    } else if (obj instanceof ShroudedKeyEntry2) {
                        long j3 = time;
                        time = j3 + 1;
                        byte[] bytes2 = String.valueOf(j3).getBytes();
                        KeyProtector2 keyProtector22 = new KeyProtector2(cArr);
                        byte[] bArr2 = ((ShroudedKeyEntry2) obj).encryptedKey;
                        EncryptedPrivateKeyInfo encryptedPrivateKeyInfo2 = new EncryptedPrivateKeyInfo(bArr2);
                        PrivateKey privateKey2 = (PrivateKey) keyProtector22.decryptPrivateKey(encryptedPrivateKeyInfo2);
                        pfx.addPrivateKey(privateKey2, null, bytes2);
                        Certificate[] certificateArr2 = ((ShroudedKeyEntry2) obj).certificateChain;
                        if (certificateArr2 != null) {
                            int i2 = 0;
                            while (i2 < certificateArr2.length) {
                                pfx.addCertificate(certificateArr2[i2], null, bytes2);
                                i2++;
                                long j4 = time;
                                time = j4 + 1;
                                bytes2 = String.valueOf(j4).getBytes();
                            }
                        }
                    } else if (obj instanceof TrustedCertificateEntry) {
                        long j5 = time;
                        time = j5 + 1;
                        pfx.addCertificate(((TrustedCertificateEntry) obj).certificate, str, String.valueOf(j5).getBytes());
                    } else if (obj instanceof CertificateOnlyEntry) {
                        long j6 = time;
                        time = j6 + 1;
                        pfx.addCertificate(((CertificateOnlyEntry) obj).certificate, null, String.valueOf(j6).getBytes());
                    }
                }
                pfx.protect(strings[19], cArr);
                pfx.encode(outputStream);
            } catch (Exception e) {
                throw new IOException(strings[18] + e.getMessage());
            }
        }
    }

    @Override
    public void engineLoad(InputStream inputStream, char[] cArr) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            if (System.getProperty(strings[6]).compareTo(strings[5]) < 0) {
                try {
                    this.certFactory = CertificateFactory.getInstance(strings[4], strings[3]);
                } catch (NoSuchProviderException unused) {
                    this.certFactory = null;
                }
            }
        } catch (SecurityException unused2) {
            this.certFactory = null;
        }
        synchronized (this.entries) {
            if (inputStream == null) {
                return;
            }
            if (cArr == null) {
                return;
            }
            byte[] bArr = new byte[inputStream.available()];
            inputStream.read(bArr);
            PFX pfx = null;
            try {
                pfx = new PFX(bArr);
            } catch (IOException e6) {
                throw new IOException(strings[7], e6);
            }
            if (!pfx.verifyMac(cArr)) {
                throw new IOException(strings[1]);
            }
            String[] strArr = null;
            try {
                strArr = pfx.getFriendlyNames(cArr);
            } catch (Exception unused3) {
            }
            Vector vector = new Vector();
            Vector vector2 = new Vector();
            Vector vector3 = new Vector();
            Vector vector4 = new Vector();
            Certificate[] certificates;
            PrivateKeyInfo[] privateKeyArr;
            EncryptedPrivateKeyInfo[] encryptedPrivateKeyInfoArr;
            try {
                certificates = pfx.getCertificates(cArr);
                privateKeyArr = pfx.getPrivateKeys(cArr);
                encryptedPrivateKeyInfoArr = pfx.getShroudedKeys(cArr);
            } catch (Exception e5) {
                throw new IOException(strings[2] + e5.getMessage());
            }
            if (strArr != null) {
                try {
                    for (int i = 0; i < strArr.length; i++) {
                        PrivateKeyInfo[] privateKeysByFriendlyName = pfx.getPrivateKeysByFriendlyName(cArr, strArr[i]);
                        EncryptedPrivateKeyInfo[] shroudedKeysByFriendlyName = pfx.getShroudedKeysByFriendlyName(cArr, strArr[i]);
                        Certificate[] certificatesByFriendlyName = pfx.getCertificatesByFriendlyName(cArr, strArr[i]);
                        if (certificatesByFriendlyName != null) {
                            for (int i2 = 0; i2 < certificatesByFriendlyName.length; i2++) {
                                vector.add(certificatesByFriendlyName[i2]);
                            }
                        }
                        if (privateKeysByFriendlyName != null) {
                            for (int i3 = 0; i3 < privateKeysByFriendlyName.length; i3++) {
                                vector2.add(privateKeysByFriendlyName[i3]);
                            }
                        }
                        if (shroudedKeysByFriendlyName != null) {
                            for (int i4 = 0; i4 < shroudedKeysByFriendlyName.length; i4++) {
                                vector3.add(shroudedKeysByFriendlyName[i4]);
                            }
                        }
                        if (privateKeysByFriendlyName == null || privateKeysByFriendlyName.length == 0) {
                            if (shroudedKeysByFriendlyName == null || shroudedKeysByFriendlyName.length == 0) {
                                Certificate[] certificateArr2 = certificatesByFriendlyName;
                                if (certificateArr2 != null && certificateArr2.length != 0) {
                                    TrustedCertificateEntry trustedCertificateEntry = new TrustedCertificateEntry(this);
                                    trustedCertificateEntry.certificate = certificateArr2[certificateArr2.length - 1];
                                    this.entries.put(strArr[i].toLowerCase(), trustedCertificateEntry);
                                }
                            } else {
                                PrivateKey rebuiltKey = rebuildPrivateKey(new PrivateKeyInfo(shroudedKeysByFriendlyName[0].decrypt(cArr)));
                                Certificate[] buildChain = buildChain(rebuiltKey, pfx.getCertificates(cArr));
                                PrivateKeyEntry2 privateKeyEntry2 = new PrivateKeyEntry2(this);
                                if (buildChain != null) {
                                    privateKeyEntry2.certificateChain = (Certificate[]) buildChain.clone();
                                    vector4.add(privateKeyEntry2.certificateChain[0]);
                                }
                                privateKeyEntry2.encryptedKey = new KeyProtector2(cArr).encryptPrivateKeySha(rebuiltKey);
                                this.entries.put(strArr[i].toLowerCase(), privateKeyEntry2);
                            }
                        } else {
                            Certificate[] certificateArr = buildChain(rebuildPrivateKey(privateKeysByFriendlyName[0]), certificates);
                            PrivateKeyEntry2 privateKeyEntry2 = new PrivateKeyEntry2(this);
                            if (certificateArr != null) {
                                privateKeyEntry2.certificateChain = (Certificate[]) certificateArr.clone();
                                vector4.add(privateKeyEntry2.certificateChain[0]);
                            }
                            privateKeyEntry2.encryptedKey = new KeyProtector2(cArr).encryptPrivateKeySha(privateKeysByFriendlyName[0]);
                            this.entries.put(strArr[i].toLowerCase(), privateKeyEntry2);
                        }
                    }
                } catch (Exception e) {
                    throw new IOException(strings[2] + e.getMessage());
                }
            }
            if (privateKeyArr != null && privateKeyArr.length != 0) {
                if (vector2.size() == 0) {
                    for (int i5 = 0; i5 < privateKeyArr.length; i5++) {
                        try {
                            Certificate[] buildChain2 = buildChain(rebuildPrivateKey(privateKeyArr[i5]), certificates);
                            ShroudedKeyEntry2 shroudedKeyEntry2 = new ShroudedKeyEntry2(this);
                            if (buildChain2 != null) {
                                shroudedKeyEntry2.certificateChain = (Certificate[]) buildChain2.clone();
                                vector4.add(shroudedKeyEntry2.certificateChain[0]);
                                shroudedKeyEntry2.encryptedKey = new KeyProtector2(cArr).encryptPrivateKeySha(privateKeyArr[i5]);
                                String str = "" + ((X509Certificate) shroudedKeyEntry2.certificateChain[0]).getSerialNumber().toString() + ((X509Certificate) shroudedKeyEntry2.certificateChain[0]).getSubjectDN().toString() + ((X509Certificate) shroudedKeyEntry2.certificateChain[0]).getIssuerDN().toString();
                                this.entries.put(str.toLowerCase(), shroudedKeyEntry2);
                            }
                        } catch (Exception e2) {
                            throw new IOException(e2.getMessage());
                        }
                    }
                } else if (vector2.size() < privateKeyArr.length) {
                    Vector vector5 = new Vector();
                    int i6 = 0;
                    while (i6 < privateKeyArr.length) {
                        vector5.add(privateKeyArr[i6]);
                        i6++;
                    }
                    Enumeration elements = vector2.elements();
                    while (elements.hasMoreElements()) {
                        PrivateKey privateKey2 = (PrivateKey) elements.nextElement();
                        for (int i7 = 0; i7 < vector5.size(); i7++) {
                            if (bytesEqual(privateKey2.getEncoded(), ((PrivateKey) vector5.elementAt(i7)).getEncoded())) {
                                vector5.remove(i7);
                                i7 = vector5.size();
                            }
                        }
                    }
                    if (vector5.size() != 0) {
                        for (int i8 = 0; i8 < vector5.size(); i8++) {
                            try {
                                PrivateKey rebuiltKey2 = rebuildPrivateKey((PrivateKey) vector5.elementAt(i8));
                                Certificate[] buildChain3 = buildChain(rebuiltKey2, certificates);
                                ShroudedKeyEntry2 shroudedKeyEntry23 = new ShroudedKeyEntry2(this);
                                if (buildChain3 != null) {
                                    shroudedKeyEntry23.certificateChain = (Certificate[]) buildChain3.clone();
                                    vector4.add(shroudedKeyEntry23.certificateChain[0]);
                                    shroudedKeyEntry23.encryptedKey = new KeyProtector2(cArr).encryptPrivateKeySha(rebuiltKey2);
                                    String str2 = "" + ((X509Certificate) shroudedKeyEntry23.certificateChain[0]).getSerialNumber().toString() + ((X509Certificate) shroudedKeyEntry23.certificateChain[0]).getSubjectDN().toString() + ((X509Certificate) shroudedKeyEntry23.certificateChain[0]).getIssuerDN().toString();
                                    this.entries.put(str2.toLowerCase(), shroudedKeyEntry23);
                                }
                            } catch (Exception unused4) {
                            }
                        }
                    }
                }
            }
            if (encryptedPrivateKeyInfoArr != null && encryptedPrivateKeyInfoArr.length != 0) {
                if (vector3.size() == 0) {
                    for (int i9 = 0; i9 < encryptedPrivateKeyInfoArr.length; i9++) {
                        try {
                            PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(encryptedPrivateKeyInfoArr[i9].decrypt(cArr));
                            Certificate[] buildChain4 = buildChain(rebuildPrivateKey(privateKeyInfo), certificates);
                            ShroudedKeyEntry2 shroudedKeyEntry25 = new ShroudedKeyEntry2(this);
                            if (buildChain4 != null) {
                                shroudedKeyEntry25.certificateChain = (Certificate[]) buildChain4.clone();
                                vector4.add(shroudedKeyEntry25.certificateChain[0]);
                                shroudedKeyEntry25.encryptedKey = new KeyProtector2(cArr).encryptPrivateKeySha(privateKeyInfo);
                                String str3 = "" + ((X509Certificate) shroudedKeyEntry25.certificateChain[0]).getSerialNumber().toString() + ((X509Certificate) shroudedKeyEntry25.certificateChain[0]).getSubjectDN().toString() + ((X509Certificate) shroudedKeyEntry25.certificateChain[0]).getIssuerDN().toString();
                                this.entries.put(str3.toLowerCase(), shroudedKeyEntry25);
                            }
                        } catch (Exception e3) {
                            throw new IOException(e3.getMessage());
                        }
                    }
                } else if (vector3.size() < encryptedPrivateKeyInfoArr.length) {
                    Vector vector6 = new Vector();
                    int i10 = 0;
                    while (i10 < encryptedPrivateKeyInfoArr.length) {
                        vector6.add(encryptedPrivateKeyInfoArr[i10]);
                        i10++;
                    }
                    Enumeration elements2 = vector3.elements();
                    while (elements2.hasMoreElements()) {
                        EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = (EncryptedPrivateKeyInfo) elements2.nextElement();
                        for (int i11 = 0; i11 < vector6.size(); i11++) {
                            if (bytesEqual(encryptedPrivateKeyInfo.encode(), ((EncryptedPrivateKeyInfo) vector6.elementAt(i11)).encode())) {
                                vector6.remove(i11);
                                i11 = vector6.size();
                            }
                        }
                    }
                    if (vector6.size() != 0) {
                        for (int i12 = 0; i12 < vector6.size(); i12++) {
                            try {
                                PrivateKey rebuiltKey4 = rebuildPrivateKey(new PrivateKeyInfo(((EncryptedPrivateKeyInfo) vector6.elementAt(i12)).decrypt(cArr)));
                                Certificate[] buildChain5 = buildChain(rebuiltKey4, certificates);
                                ShroudedKeyEntry2 shroudedKeyEntry26 = new ShroudedKeyEntry2(this);
                                if (buildChain5 != null) {
                                    shroudedKeyEntry26.certificateChain = (Certificate[]) buildChain5.clone();
                                    vector4.add(shroudedKeyEntry26.certificateChain[0]);
                                    shroudedKeyEntry26.encryptedKey = new KeyProtector2(cArr).encryptPrivateKeySha(rebuiltKey4);
                                    String str4 = "" + ((X509Certificate) shroudedKeyEntry26.certificateChain[0]).getSerialNumber().toString() + ((X509Certificate) shroudedKeyEntry26.certificateChain[0]).getSubjectDN().toString() + ((X509Certificate) shroudedKeyEntry26.certificateChain[0]).getIssuerDN().toString();
                                    this.entries.put(str4.toLowerCase(), shroudedKeyEntry26);
                                }
                            } catch (Exception unused5) {
                            }
                        }
                    }
                }
            }
            if (certificates != null && certificates.length != 0) {
                if (vector.size() == 0 && vector4.size() == 0) {
                    for (int i13 = 0; i13 < certificates.length; i13++) {
                        try {
                            CertificateOnlyEntry certificateOnlyEntry = new CertificateOnlyEntry(this);
                            certificateOnlyEntry.certificate = certificates[i13];
                            String str5 = "" + ((X509Certificate) certificateOnlyEntry.certificate).getSerialNumber().toString() + ((X509Certificate) certificateOnlyEntry.certificate).getSubjectDN().toString() + ((X509Certificate) certificateOnlyEntry.certificate).getIssuerDN().toString();
                            this.entries.put(str5.toLowerCase(), certificateOnlyEntry);
                        } catch (Exception e4) {
                            throw new IOException(e4.getMessage());
                        }
                    }
                } else if (vector.size() < certificates.length) {
                    Vector vector7 = new Vector();
                    int i14 = 0;
                    while (i14 < certificates.length) {
                        vector7.add(certificates[i14]);
                        i14++;
                    }
                    Enumeration elements3 = vector.elements();
                    while (elements3.hasMoreElements()) {
                        Certificate certificate = (Certificate) elements3.nextElement();
                        for (int i15 = 0; i15 < vector7.size(); i15++) {
                            if (((X509Certificate) certificate).getSerialNumber().compareTo(((X509Certificate) vector7.elementAt(i15)).getSerialNumber()) == 0 && bytesEqual(certificate.getEncoded(), ((X509Certificate) vector7.elementAt(i15)).getEncoded())) {
                                vector7.remove(i15);
                            }
                        }
                    }
                    if (vector4.size() != 0) {
                        Enumeration elements4 = vector4.elements();
                        while (elements4.hasMoreElements()) {
                            Certificate certificate2 = (Certificate) elements4.nextElement();
                            for (int i16 = 0; i16 < vector7.size(); i16++) {
                                if (((X509Certificate) certificate2).getSerialNumber().compareTo(((X509Certificate) vector7.elementAt(i16)).getSerialNumber()) == 0 && bytesEqual(certificate2.getEncoded(), ((X509Certificate) vector7.elementAt(i16)).getEncoded())) {
                                    vector7.remove(i16);
                                }
                            }
                        }
                    }
                    if (vector7.size() != 0) {
                        for (int i17 = 0; i17 < vector7.size(); i17++) {
                            CertificateOnlyEntry certificateOnlyEntry2 = new CertificateOnlyEntry(this);
                            certificateOnlyEntry2.certificate = (Certificate) vector7.elementAt(i17);
                            String str6 = "" + ((X509Certificate) certificateOnlyEntry2.certificate).getSerialNumber().toString() + ((X509Certificate) certificateOnlyEntry2.certificate).getIssuerDN().toString();
                            this.entries.put(str6.toLowerCase(), certificateOnlyEntry2);
                        }
                    }
                }
            }
        }
    }

    private PrivateKey rebuildPrivateKey(PrivateKey privateKey) throws Exception {
        return KeyFactory.getInstance(privateKey.getAlgorithm(), strings[9]).generatePrivate(new PKCS8EncodedKeySpec(privateKey.getEncoded()));
    }

    private boolean bytesEqual(byte[] bArr, byte[] bArr2) {
        if (bArr.length != bArr2.length) {
            return false;
        }
        for (int i = 0; i < bArr.length; i++) {
            if (bArr[i] != bArr2[i]) {
                return false;
            }
        }
        return true;
    }

    private Certificate[] buildChain(PrivateKey privateKey, Certificate[] certificateArr) throws Exception {
        Signature signature = null;
        boolean found = false;
        Certificate certificate = null;
        String algorithm = privateKey.getAlgorithm();
        for (int i = 0; !found && i < certificateArr.length; i++) {
            if (algorithm.equalsIgnoreCase(strings[16]) || algorithm.equalsIgnoreCase(strings[15])) {
                signature = Signature.getInstance(strings[12], strings[9]);
            } else if (algorithm.equalsIgnoreCase(strings[14])) {
                signature = Signature.getInstance(strings[10], strings[9]);
            } else if (algorithm.equalsIgnoreCase(strings[13])) {
                signature = Signature.getInstance(strings[11], strings[9]);
            }
            try {
                signature.initSign(privateKey);
                signature.update(challenge);
                byte[] sign = signature.sign();
                signature.initVerify(certificateArr[i].getPublicKey());
                signature.update(challenge);
                if (signature.verify(sign)) {
                    found = true;
                    certificate = certificateArr[i];
                }
            } catch (Exception unused) {
            }
        }
        if (!found) {
            return null;
        }
        try {
            certificate.verify(certificate.getPublicKey());
            return new Certificate[]{certificate};
        } catch (Exception unused2) {
            int i2 = 0;
            boolean reachedRoot = false;
            Certificate certificate2 = certificate;
            Vector vector = new Vector();
            vector.addElement(certificate);
            Principal issuerDN = ((X509Certificate) certificate2).getIssuerDN();
            while (!reachedRoot && i2 < certificateArr.length) {
                Principal subjectDN = ((X509Certificate) certificateArr[i2]).getSubjectDN();
                if (subjectDN.equals(issuerDN)) {
                    if (vector.isEmpty() || !vector.contains(certificateArr[i2])) {
                        vector.addElement(certificateArr[i2]);
                        issuerDN = ((X509Certificate) certificateArr[i2]).getIssuerDN();
                        if (subjectDN.equals(issuerDN)) {
                            reachedRoot = true;
                        }
                        i2 = -1;
                    } else {
                        break;
                    }
                }
                i2++;
            }
            Certificate[] certificateArr2 = new Certificate[vector.size()];
            for (int i3 = 0; i3 < certificateArr2.length; i3++) {
                certificateArr2[i3] = (Certificate) vector.elementAt(i3);
            }
            vector.removeAllElements();
            return certificateArr2;
        }
    }

    private boolean isOrderedChain(Certificate[] certificateArr) {
        for (int i = 0; i < certificateArr.length - 1; i++) {
            if (!((X509Certificate) certificateArr[i]).getIssuerX500Principal().equals(((X509Certificate) certificateArr[i + 1]).getSubjectX500Principal())) {
                return false;
            }
        }
        return new HashSet<>(Arrays.asList(certificateArr)).size() == certificateArr.length;
    }

    private static char[] xorChars(String text) {
        char[] cArr = text.toCharArray();
        if (cArr.length == 1) {
            cArr[0] = (char) (cArr[0] ^ 3);
        }
        return cArr;
    }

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
        byte[] encryptedKey;
        Certificate[] certificateChain;

        PrivateKeyEntry2(PKCS12KeyStoreS store) {
        }
    }

    // A private key found without a friendly name, with its chain
    private static class ShroudedKeyEntry2 {
        byte[] encryptedKey;
        Certificate[] certificateChain;

        ShroudedKeyEntry2(PKCS12KeyStoreS store) {
        }
    }

    // A certificate stored under a friendly name
    private static class TrustedCertificateEntry {
        Certificate certificate;

        TrustedCertificateEntry(PKCS12KeyStoreS store) {
        }
    }

    // A certificate found without a friendly name
    private static class CertificateOnlyEntry {
        Certificate certificate;

        CertificateOnlyEntry(PKCS12KeyStoreS store) {
        }
    }
}
