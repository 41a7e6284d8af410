// Stand-in for com.ibm.security.pkcs8.EncryptedPrivateKeyInfo (an outside package no registry
// serves): PKCS #8 EncryptedPrivateKeyInfo, SEQUENCE { AlgorithmIdentifier, OCTET STRING }.
// decrypt() runs the password-based cipher that the identifier names through the installed
// JCA providers (the JDK's SunJCE knows the PKCS #5 and PKCS #12 PBE identifiers).
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

public class EncryptedPrivateKeyInfo {
    private final AlgorithmId algid;
    private final byte[] encryptedData;

    /** Parses the DER encoding. */
    public EncryptedPrivateKeyInfo(byte[] encoded) throws IOException {
        DerValue seq = new DerValue(encoded);
        if (seq.getTag() != DerValue.tag_Sequence)
            throw new IOException("EncryptedPrivateKeyInfo is not a SEQUENCE");
        DerInputStream in = seq.toDerInputStream();
        algid = AlgorithmId.parse(in.getDerValue());
        encryptedData = in.getOctetString();
        if (in.available() != 0)
            throw new IOException("extra data in EncryptedPrivateKeyInfo");
    }

    public EncryptedPrivateKeyInfo(AlgorithmId algid, byte[] encryptedData) {
        this.algid = algid;
        this.encryptedData = encryptedData.clone();
    }

    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream body = new DerOutputStream();
        algid.encode(body);
        body.putOctetString(encryptedData);
        out.write(DerValue.tag_Sequence, body);
    }

    public byte[] encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        encode(out);
        return out.toByteArray();
    }

    /** Decrypts with the password; the result is the PKCS #8 PrivateKeyInfo encoding. */
    public byte[] decrypt(char[] password) throws IOException, GeneralSecurityException {
        String name = algid.getName();
        AlgorithmParameters params = algid.getAlgParameters();
        if (params != null && "PBES2".equals(name))
            name = params.toString();   // SunJCE names a PBES2 scheme by its parts, e.g. PBEWithHmacSHA256AndAES_256
        SecretKey pbeKey = SecretKeyFactory.getInstance(name).generateSecret(new PBEKeySpec(password));
        Cipher c = Cipher.getInstance(name);
        c.init(Cipher.DECRYPT_MODE, pbeKey, params);
        return c.doFinal(encryptedData);
    }

    public AlgorithmId getAlgorithmId() {
        return algid;
    }

    public byte[] getEncryptedData() {
        return encryptedData.clone();
    }
}
