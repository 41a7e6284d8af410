package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * An RSA private key, as defined in the PKCS#1 standard, using
 * the Chinese Remainder Theorem (CRT) information values for efficiency.
 * 
 * @see         java.security.Key
 * @see         java.security.Signature
 *
 */
final class RSAPrivateCrtKey extends PrivateKeyInfo
implements java.security.interfaces.RSAPrivateCrtKey, Serializable {

    /* use serialVersionUID */
    static final long serialVersionUID = 4979297236007557055L;

    // version - INTEGER
    private BigInteger version = BigInteger.ZERO;  

    // Public Key Integers - PKCS#1
    private BigInteger modulus, publicExponent;

    // Private Key Integers - PKCS#1
    private BigInteger privateExponent, primeP, primeQ, primeExponentP,
            primeExponentQ, crtCoefficient;

    /* Exception message texts, decoded when the class is loaded */
    private static final String[] errorMessages;

    static {
        String[] strings = new String[4];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int next = -1;
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int i = 0; length > i; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 103;
                        break;
                    case 1:
                        mask = 38;
                        break;
                    case 2:
                        mask = 88;
                        break;
                    case 3:
                        mask = 64;
                        break;
                    default:
                        mask = 86;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            String decoded = new String(chars).intern();
            switch (current) {
                case 0:
                    target[index] = decoded;
                    target = strings;
                    index = 2;
                    encoded = "";
                    next = 1;
                    continue;
                case 1:
                    target[index] = decoded;
                    target = strings;
                    index = 3;
                    encoded = "";
                    next = 2;
                    continue;
                case 2:
                    target[index] = decoded;
                    break;
                default:
                    target[index] = decoded;
                    target = strings;
                    index = 1;
                    encoded = "";
                    next = 0;
                    continue;
            }
            break;
        }
        errorMessages = strings;
    }

    /**
     * Make a Private RSA key from its components.
     *
     * @param modulus The RSA modulus.
     * @param privateExponent The RSA private exponent.
     * @param publicExponent The RSA public exponent.
     * @param primeP The prime factor, <code>p</code>.
     * @param primeQ The prime factor, <code>q</code>.
     * @param primeExponentP The private exponent for <code>p</code>.
     * @param primeExponentQ The private exponent for <code>q</code>.
     * @param crtCoefficient The CRT coefficient.
     */
    public RSAPrivateCrtKey(BigInteger modulus, BigInteger privateExponent,
            BigInteger publicExponent, BigInteger primeP, BigInteger primeQ,
            BigInteger primeExponentP, BigInteger primeExponentQ,
            BigInteger crtCoefficient) throws InvalidKeyException {

        // Algorithm identifier (RSA)
        algid = new AlgIdRSA();

        // Convert values; zero marks a missing component
        byte[] mod = modulus.compareTo(BigInteger.ZERO) == 0 ? null
                : modulus.toByteArray();
        byte[] privExp = privateExponent.compareTo(BigInteger.ZERO) == 0 ? null
                : privateExponent.toByteArray();
        byte[] pubExp = publicExponent.compareTo(BigInteger.ZERO) == 0 ? null
                : publicExponent.toByteArray();
        byte[] p = primeP.compareTo(BigInteger.ZERO) == 0 ? null : primeP
                .toByteArray();
        byte[] q = primeQ.compareTo(BigInteger.ZERO) == 0 ? null : primeQ
                .toByteArray();
        byte[] exP = primeExponentP.compareTo(BigInteger.ZERO) == 0 ? null
                : primeExponentP.toByteArray();
        byte[] exQ = primeExponentQ.compareTo(BigInteger.ZERO) == 0 ? null
                : primeExponentQ.toByteArray();
        byte[] crt = crtCoefficient.compareTo(BigInteger.ZERO) == 0 ? null
                : crtCoefficient.toByteArray();

        byte[][] components = {mod, privExp, pubExp, p, q, exP, exQ, crt};

        // Fill missing keys
        try {
            fillMissingComponents(components);
        } catch(Exception e) {
            throw new InvalidKeyException(errorMessages[3] + e.getMessage());
        }

        // Set final values
        this.modulus = new BigInteger(components[0]);
        this.privateExponent = new BigInteger(components[1]);
        this.publicExponent = new BigInteger(components[2]);
        this.primeP = new BigInteger(components[3]);
        this.primeQ = new BigInteger(components[4]);
        this.primeExponentP = new BigInteger(components[5]);
        this.primeExponentQ = new BigInteger(components[6]);
        this.crtCoefficient = new BigInteger(components[7]);

        // Validate bitlength
        RSAKeyFactory.checkBitLength(this.modulus.bitLength(),
                this.publicExponent);

        try {
            DerValue[] sequence = new DerValue[9];
            sequence[0] = new DerValue(DerValue.tag_Integer, this.version
                    .toByteArray());
            sequence[1] = new DerValue(DerValue.tag_Integer, this.modulus
                    .toByteArray());
            sequence[2] = new DerValue(DerValue.tag_Integer, this.publicExponent
                    .toByteArray());
            sequence[3] = new DerValue(DerValue.tag_Integer, this.privateExponent
                    .toByteArray());
            sequence[4] = new DerValue(DerValue.tag_Integer, this.primeP
                    .toByteArray());
            sequence[5] = new DerValue(DerValue.tag_Integer, this.primeQ
                    .toByteArray());
            sequence[6] = new DerValue(DerValue.tag_Integer, this.primeExponentP
                    .toByteArray());
            sequence[7] = new DerValue(DerValue.tag_Integer, this.primeExponentQ
                    .toByteArray());
            sequence[8] = new DerValue(DerValue.tag_Integer, this.crtCoefficient
                    .toByteArray());

            /* Create the SEQUENCE of DerValues */
            DerOutputStream out = new DerOutputStream();
            out.putSequence(sequence);

            /* Create the key from the DER stream */
            key = out.toByteArray();

            /* Create the PrivateKeyInfo from the RSA prvKey */
            encode();
        } catch(IOException e) {
            throw new InvalidKeyException(errorMessages[2] + e.getMessage());
        }
    }

    /**
     * Make an RSA private CRT key from the DER encoding.
     *
     * @param encoded	The DER encoding of the RSA private CRT key.
     * @exception InvalidKeyException If the encoded key is not a valid key.
     */
    public RSAPrivateCrtKey(byte[] encoded) throws InvalidKeyException {

        try {
            decode(encoded);

            // Validate bitlength
            RSAKeyFactory.checkBitLength(this.modulus.bitLength(),
                    this.publicExponent);
        } catch(IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    /**
     * Returns the modulus.
     *
     * @return the modulus
     */
    public BigInteger getModulus() {
        return modulus;
    }

    /**
     * Returns the private exponent.
     *
     * @return the private exponent
     */
    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    /**
     * Returns the public exponent.
     *
     * @return the public exponent
     */
    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    /**
     * Returns the prime factor <code>p</code>.
     *
     * @return the prime <code>p</code>
     */
    public BigInteger getPrimeP() {
        return primeP;
    }

    /**
     * Returns the prime factor <code>q</code>.
     *
     * @return the prime <code>q</code>
     */
    public BigInteger getPrimeQ() {
        return primeQ;
    }

    /**
     * Returns the private exponent for <code>p</code>.
     *
     * @return the private exponent of <code>p</code>
     */
    public BigInteger getPrimeExponentP() {
        return primeExponentP;
    }

    /**
     * Returns the private exponent for <code>q</code>.
     *
     * @return the private exponent of <code>q</code>
     */
    public BigInteger getPrimeExponentQ() {
        return primeExponentQ;
    }

    /**
     * Returns the <code>p</code> and <code>q</code> CRT coefficient.
     *
     * @return the CRT coefficient of <code>p</code> and <code>q</code>
     */
    public BigInteger getCrtCoefficient() {
        return crtCoefficient;
    }

    /**
     * Parse the keyBits of the RSA private CRT key.
     * This method is called by the decode method of 
     * it superclass PrivateKeyInfo.
     */
    protected void parseKeyBits() throws IOException {
        try {
            DerValue tmpKey = new DerValue(key);
            this.version = tmpKey.getData().getInteger();
            this.modulus = tmpKey.getData().getInteger();
            this.publicExponent = tmpKey.getData().getInteger();
            this.privateExponent = tmpKey.getData().getInteger();
            this.primeP = tmpKey.getData().getInteger();
            this.primeQ = tmpKey.getData().getInteger();
            this.primeExponentP = tmpKey.getData().getInteger();
            this.primeExponentQ = tmpKey.getData().getInteger();
            this.crtCoefficient = tmpKey.getData().getInteger();

            /* No extra data must be in parsed key data */
            if(tmpKey.getData().available() != 0)
                throw new IOException(errorMessages[1]);
        }
        /* A number of things could happen. None are desirable results */
        catch(Exception e) {
            throw new IOException(errorMessages[0] + e.getMessage());
        }
    }

    /**
     * Compute missing key components from the given ones.
     * 
     * @param components the key components; null entries are filled in.
     */
    private static void fillMissingComponents(byte[][] components) {

        BigInteger aux[] = new BigInteger[8];

        // Collect non-null components
        for(int i = 0; i < 8; i++) {
            if (components[i] != null)
                aux[i] = new BigInteger(1, components[i]);
        }

        // Rearrange values
        if(aux[3].compareTo(aux[4]) < 0) {
            BigInteger temp = aux[3];
            aux[3] = aux[4];
            aux[4] = temp;
            temp = aux[5];
            aux[5] = aux[6];
            aux[6] = temp;
            aux[7] = null;
        }

        // Compute missing information
        if(aux[7] == null)
            aux[7] = aux[4].modInverse(aux[3]);

        if(aux[0] == null)
            aux[0] = aux[3].multiply(aux[4]);

        if(aux[1] == null)
            aux[1] = aux[2].modInverse(aux[3].subtract(BigInteger.ONE).multiply(
                    aux[4].subtract(BigInteger.ONE)));

        if(aux[5] == null)
            aux[5] = aux[1].mod(aux[3].subtract(BigInteger.ONE));

        if(aux[6] == null)
            aux[6] = aux[1].mod(aux[4].subtract(BigInteger.ONE));

        // Fill-up again
        for(int i = 0; i < 8; i++) {
            components[i] = aux[i].toByteArray();
        }
    }
}
