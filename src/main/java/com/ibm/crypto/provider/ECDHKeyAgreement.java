/*
 * Computes an elliptic-curve Diffie-Hellman shared secret from one local private key and one peer
 * public key, as a JCE key-agreement service. engineInit stores the curve, generator, order,
 * cofactor and private scalar from the private key, after checking them against any supplied
 * parameters. engineDoPhase checks that the peer key has the same domain parameters and stores its
 * point. engineGenerateSecret multiplies that point by the scalar and returns the x-coordinate at
 * field width. The phaseDone flag keeps the order init, doPhase, generate: each generate consumes
 * the phase, so another doPhase is needed before the next secret.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.KeyUtil;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class ECDHKeyAgreement extends KeyAgreementSpi implements CipherVariant2 {

    /**
     * Set by engineDoPhase and cleared by engineInit and by each call to engineGenerateSecret(),
     * so one stored peer point yields at most one secret.
     */
    private boolean phaseDone = false;
    private BigInteger privateScalar;
    private ECPoint peerPoint; // peer public key
    private EllipticCurve curve = null;
    private ECPoint generator = null;
    private BigInteger order = null;
    /**
     * Stays 1 unless params or the private key supply a value; engineDoPhase compares the peer's
     * cofactor with no null escape, unlike the other parameters.
     */
    private int cofactor = 1; // default is 1
    private ECParameterSpec spec;

    /**
     * Exception message texts, filled once by the static initializer and referenced by fixed index
     * below.
     */
    private static final String[] strings;

    // decode the obfuscated message strings
    static {
        String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "" };
        String[] decoded = new String[encoded.length];
        // Each character is XORed with a mask chosen by its position modulo 5, so the five masks
        // repeat every five characters; each result is interned.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                case 0:
                    mask = 95;
                    break;
                case 1:
                    mask = 125;
                    break;
                case 2:
                    mask = 12;
                    break;
                case 3:
                    mask = 90;
                    break;
                default:
                    mask = 57;
                    break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    public ECDHKeyAgreement() {
        // Construction fails with SecurityException unless IBMJCE.isClassVerified accepts the
        // runtime class.
        if (IBMJCE.isClassVerified(this.getClass())) {
        } else {
            throw new SecurityException(strings[19]);
        }
    }

    protected Key engineDoPhase(Key key, boolean lastPhase)
            throws InvalidKeyException, IllegalStateException {
        if (!(key instanceof java.security.interfaces.ECPublicKey)) {
            throw new InvalidKeyException(strings[18]);
        }

        java.security.interfaces.ECPublicKey keyParsed = (java.security.interfaces.ECPublicKey) key;

        // These fields are set only by a successful engineInit, so calling doPhase before init
        // fails here.
        if (curve == null || generator == null || order == null) {
            throw new IllegalStateException(strings[17]);
        }

        EllipticCurve curveOfKey = keyParsed.getParams().getCurve();
        ECPoint generatorOfKey = keyParsed.getParams().getGenerator();
        BigInteger orderOfKey = keyParsed.getParams().getOrder();
        int cofactorOfKey = keyParsed.getParams().getCofactor();

        // A null component in the peer's parameters skips that comparison; any non-null mismatch
        // rejects the key before its point is used.
        if (curveOfKey != null && !curve.equals(curveOfKey)) {
            throw new InvalidKeyException(strings[15]);
        }
        if (generatorOfKey != null && !generator.equals(generatorOfKey)) {
            throw new InvalidKeyException(strings[15]);
        }
        if (orderOfKey != null && !order.equals(orderOfKey)) {
            throw new InvalidKeyException(strings[15]);
        }
        if (cofactor != cofactorOfKey) {
            throw new InvalidKeyException(strings[15]);
        }

        // Validation runs before peerPoint is replaced, so a key rejected here leaves any earlier
        // peer point in place.
        KeyUtil.validate(keyParsed);
        peerPoint = keyParsed.getW();

        phaseDone = true;

        // For a non-final phase the secret is computed now, read as an unsigned integer and
        // multiplied by the generator, giving a public key on the same curve; this also consumes
        // the phase through engineGenerateSecret.
        if (!lastPhase) {
            byte[] intermediate = engineGenerateSecret();

            try {
                return new ECPublicKey(ECUtils.scalarMultiply(new BigInteger(1,
                        intermediate), generator, curve), new ECParameterSpec(
                        curve, generator, order, cofactor));
            } catch (InvalidParameterSpecException e) {
                throw new InvalidKeyException(strings[16]);
            }
        }
        // The final phase returns no key; the caller then asks for the secret.
        return null;
    }

    protected byte[] engineGenerateSecret() throws IllegalStateException {
        // Clearing the flag here makes a second generate without a new doPhase throw
        // IllegalStateException.
        if (phaseDone == false)
            throw new IllegalStateException(strings[10]);
        else
            phaseDone = false;

        BigInteger hz = order;

        // The shared point is the private scalar times the peer's point; only its affine
        // x-coordinate becomes the secret.
        ECPoint sharedPoint = ECUtils.scalarMultiply(privateScalar, peerPoint, curve);
        BigInteger z = sharedPoint.getAffineX();

        byte[] result = z.toByteArray();
        // toByteArray adds a leading sign byte when the bit length is a multiple of 8; for
        // example, a 256-bit x gives 33 bytes, trimmed here to 32.
        if (z.bitLength() % 8 == 0) { // z will get sign bit..result has one extra byte than actual length
            byte[] temp = new byte[result.length-1];
            System.arraycopy(result, 1, temp, 0, temp.length);
            result = temp;
        }

        //now pad with 0 if it is less than actual length
        int fieldLength;
        // Field size in bits rounded up to whole bytes: 256 gives 32, and 521 gives (521+7)/8 =
        // 66.
        fieldLength = (curve.getField().getFieldSize() + 7)/8;
        // Short values are left-padded with zeros. On a 256-bit field an x of 248 bits gives 32
        // bytes from toByteArray, 31 after the trim, then 32 again here.
        if (result.length < fieldLength) {
            byte[] padded = new byte[fieldLength];
            for (int i=0;i<fieldLength-result.length;i++)
                padded[i]=0;
            System.arraycopy(result, 0, padded, fieldLength-result.length, result.length);

        if (new BigInteger(result).compareTo(new BigInteger(padded))!=0)
            return padded;
            else 
                return padded;
        }
        
        // attempt to leave unaltered if possible
        return result;
    }

    /**
     * Builds a SecretKey from the raw secret. The name is matched case-insensitively against
     * string-table entries, except in the last branch, which compares exactly.
     */
    protected SecretKey engineGenerateSecret(String algorithm)
            throws IllegalStateException, NoSuchAlgorithmException,
            InvalidKeyException {
        if (algorithm == null) {
            throw new NoSuchAlgorithmException(strings[3]);
        }

        // The secret is computed before the name is matched, so an unrecognised name still
        // consumes the phase.
        byte[] intermediate = engineGenerateSecret();

        if (algorithm.equalsIgnoreCase(strings[7])) {
            return new DESKey(intermediate);
        } else if (algorithm.equalsIgnoreCase(strings[0])
                || algorithm.equalsIgnoreCase(strings[5])) {
            return new DESedeKey(intermediate);
        } else if (algorithm.equalsIgnoreCase(strings[6])) {
            int len;
            // Caps the key at 56 bytes: a 66-byte secret gives 56, and a 32-byte one keeps all 32.
            len = (intermediate.length < 56) ? intermediate.length : 56;
            return new SecretKeySpec(intermediate, 0, len, strings[6]);
        } else if (algorithm.equalsIgnoreCase(strings[2])) {
            int len;
            len = intermediate.length;
            SecretKeySpec key = null;

            // Scans AESConstants.AES_KEYSIZES from its last entry towards its first and takes the
            // first size the secret length reaches, using that many leading bytes; the loop stops
            // once key is set.
            for (int idx = AESConstants.AES_KEYSIZES.length - 1; key == null
                    && idx >= 0; --idx) {
                if (len >= AESConstants.AES_KEYSIZES[idx]) {
                    len = AESConstants.AES_KEYSIZES[idx];
                    key = new SecretKeySpec(intermediate, 0, len, strings[2]);
                }
            }

            // Reached only when the secret is shorter than every entry in the table.
            if (key == null) {
                throw new InvalidKeyException(strings[8]);
            }
            return key;
        } else if (algorithm.equals(strings[4])) {
            // Wraps the whole secret without truncation.
            return new SecretKeySpec(intermediate, strings[4]);
        } else {
            throw new NoSuchAlgorithmException(strings[1] + algorithm);
        }
    }

    protected int engineGenerateSecret(byte[] sharedsecret, int offset)
            throws IllegalStateException, ShortBufferException {
        if (phaseDone == false) {
            throw new IllegalStateException(strings[10]);
        }
        byte[] temp;

        // Space is checked against the padded field width before the secret is computed, so a null
        // or short buffer leaves the phase unconsumed.
        if (sharedsecret == null || sharedsecret.length - offset < (curve.getField().getFieldSize() + 7)/8) {
            throw new ShortBufferException(strings[9]);
        }
        temp = engineGenerateSecret();
        System.arraycopy(temp, 0, sharedsecret, offset, temp.length);
        // Returns the number of bytes written starting at offset.
        return temp.length;
    }

    protected void engineInit(Key key, java.security.SecureRandom random)
            throws InvalidKeyException {
        try {
            engineInit(key, null, random);
        } catch (InvalidAlgorithmParameterException e) {
            // cannot happen
        }
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params,
            java.security.SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        // reset state from any earlier initialization
        phaseDone = false;
        curve = null;
        generator = null;
        order = null;
        cofactor = 1;

        // Only null, ECParameterSpec or ECGenParameterSpec are accepted; a named spec is resolved
        // through ECNamedCurve, and an unknown name fails.
        if ((params != null) && !(params instanceof ECParameterSpec)
                && !(params instanceof ECGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException(strings[13]);
        }

        if (params instanceof ECGenParameterSpec) {
            ECParameterSpec tempSpec;
            tempSpec = ECNamedCurve.getECParameterSpec(((ECGenParameterSpec) params)
                    .getName());
            if (tempSpec != null) {
                params = tempSpec;
            } else {
                throw new InvalidAlgorithmParameterException(strings[12]);
            }
        }

        if (!(key instanceof java.security.interfaces.ECPrivateKey)) {
            throw new InvalidKeyException(strings[14]);
        }

        if (params != null) {
            curve = ((ECParameterSpec) params).getCurve();
            generator = ((ECParameterSpec) params).getGenerator();
            order = ((ECParameterSpec) params).getOrder();
            cofactor = ((ECParameterSpec) params).getCofactor();
        }

        java.security.interfaces.ECPrivateKey keyParsed = (java.security.interfaces.ECPrivateKey) key;
        EllipticCurve curveOfKey = keyParsed.getParams().getCurve();
        ECPoint generatorOfKey = keyParsed.getParams().getGenerator();
        BigInteger orderOfKey = keyParsed.getParams().getOrder();
        int cofactorOfKey = keyParsed.getParams().getCofactor();

        // Each supplied parameter must equal the key's own when both are present; the cofactor is
        // compared only when params were given.
        if ((curve != null) && (curveOfKey != null)
                && !(curve.equals(curveOfKey))) {
            throw new InvalidKeyException(strings[15]);
        }
        if ((generator != null) && (generatorOfKey != null)
                && !(generator.equals(generatorOfKey))) {
            throw new InvalidKeyException(strings[15]);
        }

        if ((order != null) && (orderOfKey != null)
                && !(order.equals(orderOfKey))) {
            throw new InvalidKeyException(strings[15]);
        }
        if ((params != null) && (cofactor != cofactorOfKey))
        {
            throw new InvalidKeyException(strings[15]);
        }

        // Curve, generator and order must each be available from params or from the key.
        if ((curve != null || curveOfKey != null) && (generator != null || generatorOfKey != null)
                && (order != null || orderOfKey != null)) {
        } else {
            throw new InvalidKeyException(strings[11]);
        }

        // do not modify into local privates till all values are deemed right
        curve = curveOfKey;
        generator = generatorOfKey;
        order = orderOfKey;
        cofactor = cofactorOfKey;
        // The stored values are the key's own, taken only after every check has passed; the
        // private scalar is set last.
        privateScalar = keyParsed.getS();
    }
}
