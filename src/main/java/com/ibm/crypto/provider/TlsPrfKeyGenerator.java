/*
 * Derives pseudo-random bytes for TLS as a SecretKey from a TlsPrfParameterSpec. engineInit with
 * such a spec must come before engineGenerateKey, and the other init forms throw. V10 uses the
 * two-digest form, where the secret is split and two digest expansions are xored together. V12
 * uses a single HMAC over a digest named by the spec. Both paths end in expandPHash. It builds
 * HMAC by hand from the digest and the static 0x36 and 0x5C pads, and xors its blocks into a
 * zero-filled output, so the two expansions of V10 accumulate in one buffer.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsPrfParameterSpec;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base key generator implementing the TLS pseudo-random function, either as an
 * HMAC over a named digest or as the xor of two digest-based expansions.
 */
abstract class TlsPrfKeyGenerator extends KeyGeneratorSpi {
    /**
     * Stands in for a null secret, giving an HMAC key of all pad bytes.
     */
    private static final byte[] EMPTY_KEY;
    static final byte[] EMPTY_LABEL;
    static final byte[] EMPTY_SEED;
    static final byte[] EMPTY_SECRET;
    static final byte[] EMPTY_ALT;
    static final byte[] EMPTY_OTHER;
    
    /**
     * Set only by engineInit; while it is null, deriveKey throws IllegalStateException.
     */
    private TlsPrfParameterSpec paramSpec;
    static final byte[][] ssl3Salts;
    private static final String initErrorMessage;
    /**
     * Inner and outer HMAC pad constants sized to the digest block. They are shared by all calls,
     * so users clone them before xoring a key in.
     */
    private static final byte[] ipad64, opad64;
    private static final byte[] ipad128, opad128;
    private static final byte[] ipad384, opad384;

    private static final String[] strings;
    
    static {
        initErrorMessage = xorToString("".toCharArray());
        String[] tmp = new String[11];
        tmp[0] = xorToString("".toCharArray());
        tmp[1] = xorToString("".toCharArray());
        tmp[2] = xorToString("".toCharArray());
        tmp[3] = xorToString("".toCharArray());
        tmp[4] = xorToString("".toCharArray());
        tmp[5] = xorToString("".toCharArray());
        tmp[6] = xorToString("".toCharArray());
        tmp[7] = xorToString("".toCharArray());
        tmp[8] = xorToString("".toCharArray());
        tmp[9] = xorToString("".toCharArray());
        tmp[10] = xorToString("".toCharArray());
        strings = tmp;
        ipad64 = fillBytes((byte)0x36, 64);
        opad64 = fillBytes((byte)0x5C, 64);
        ipad128 = fillBytes((byte)0x36, 128);
        opad128 = fillBytes((byte)0x5C, 128);
        ipad384 = fillBytes((byte)0x36, 128);
        opad384 = fillBytes((byte)0x5C, 128);
        EMPTY_KEY = new byte[0];
        EMPTY_LABEL = new byte[0];
        EMPTY_SEED = new byte[0];
        EMPTY_SECRET = new byte[0];
        EMPTY_ALT = new byte[0];
        EMPTY_OTHER = new byte[0];
        ssl3Salts = buildSsl3Salts();
    }
    
    /**
     * Instances of any class that IBMJCE.isClassVerified does not accept fail here with a
     * SecurityException.
     */
    public TlsPrfKeyGenerator() {
        if (!IBMJCE.isClassVerified(getClass())) {
            throw new SecurityException(strings[8]);
        }
    }

    @Override
    protected void engineInit(SecureRandom random) {
        throw new InvalidParameterException(initErrorMessage);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
        throws InvalidAlgorithmParameterException {
        // Only this spec type is accepted; a secret, if present, must report the format held in
        // strings[9], and a null secret is allowed and later treated as empty.
        if (!(spec instanceof TlsPrfParameterSpec)) {
            throw new InvalidAlgorithmParameterException(initErrorMessage);
        }
        paramSpec = (TlsPrfParameterSpec)spec;
        SecretKey secret = paramSpec.getSecret();
        if ((secret != null)
                && !strings[9].equals(secret.getFormat())) {
            throw new InvalidAlgorithmParameterException(strings[10]);
        }
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        throw new InvalidParameterException(initErrorMessage);
    }

    /**
     * Derives a {@code SecretKey} from the {@code TlsPrfParameterSpec}, using the
     * named-hash PRF when {@code isPRFHash} is true and the two-digest PRF otherwise.
     */
    SecretKey deriveKey(boolean isPRFHash) {                
        // Guards against generating a key before engineInit has supplied parameters.
        if (paramSpec == null) {
            throw new IllegalStateException(strings[4]);
        }
        
        SecretKey secret = paramSpec.getSecret();
        byte[] secretBytes = (secret == null) ? null : secret.getEncoded();
        try {            
            // The label is converted with the charset named in strings[6]; a failed conversion is
            // rethrown as ProviderException, like digest errors.
            byte[] label = paramSpec.getLabel().getBytes(strings[6]);
            int outLen = paramSpec.getOutputLength();
            byte[] out = (!isPRFHash) 
                        ? prfDualHash(secretBytes, label, paramSpec.getSeed(), outLen)
                        : prfNamedHash(secretBytes, label, paramSpec.getSeed(), outLen, paramSpec.getPRFHashAlg(),
                                        paramSpec.getPRFHashLength(), paramSpec.getPRFBlockSize());
            
            // Each call derives again from the stored spec, so repeated calls with the same
            // parameters give equal keys.
            return new SecretKeySpec(out, strings[3]);
        }
        catch (GeneralSecurityException gse) {
            throw new ProviderException(strings[5], gse);
        } catch (UnsupportedEncodingException e) {
            throw new ProviderException(strings[5], e);
        }
    }

    
    /**
     * PRF built as an HMAC over the digest with the given name.
     *
     * @throws NoSuchAlgorithmException if no digest name is given or it is unknown
     */
    static byte[] prfNamedHash(byte[] secret, byte[] label, byte[] seed, 
                            int outLen, String digestName, int hashLength, int blockSize)
        throws NoSuchAlgorithmException, DigestException {
        // A null name fails here, before any digest lookup is attempted.
        if (digestName == null) {
            throw new NoSuchAlgorithmException(strings[7]);
        }
        
        return hmacPrf(secret, label, seed, outLen, MessageDigest.getInstance(digestName), hashLength, blockSize);
    }
    
    /*
     * PRF built as an HMAC over the given digest; secrets longer than the
     * block size are hashed first.
     */
    static byte[] hmacPrf(byte[] secret, byte[] label, byte[] seed, int outLen, 
                           MessageDigest hash, int hashLength, int blockSize)
        throws DigestException {
        
        byte[] output;
        byte[] ipad;
        byte[] opad;
        
        // A null secret is treated as an empty key.
        if (secret == null) {
            secret = EMPTY_KEY;
        }
        
        // As HMAC requires, a key longer than the block is replaced by its digest; for example,
        // with a 64-byte block a 100-byte secret shrinks to the digest length.
        if (secret.length > blockSize) {
            secret = hash.digest(secret);
        }
       
        output = new byte[outLen];
        // The block size selects the pad pair, and any other value throws DigestException. The
        // pads are cloned because expandPHash xors the key into them in place, which would
        // otherwise alter the shared constants for later calls.
        switch (blockSize) {
            case 64:
                ipad = ipad64.clone();
                opad = opad64.clone();
                break;
            case 128:
                ipad = ipad128.clone();
                opad = opad128.clone();
                break;
            case 384:
                ipad = ipad384.clone();
                opad = opad384.clone();
                break;
            default:
                throw new DigestException(strings[0]);
        }
        expandPHash(hash, hashLength, secret, 0, secret.length, label, seed, output, ipad, opad);
        
       return output;
    }

    /**
      * PRF that xors the expansions of two digests, each keyed with one half
      * of the secret.
      * @throws NoSuchAlgorithmException if a digest is not available
      */
    static byte[] prfDualHash(byte[] secret, byte[] label, byte[] seed, int outLen)
        throws NoSuchAlgorithmException, DigestException {
         MessageDigest firstDigest = MessageDigest.getInstance(strings[2]);
         MessageDigest secondDigest = MessageDigest.getInstance(strings[1]);
         
         return prfDualHashDigests(secret, label, seed, outLen, firstDigest, secondDigest);
    }
    
    static byte[] prfDualHashDigests(byte[] secret, byte[] label, byte[] seed, int outLen,
            MessageDigest firstDigest, MessageDigest secondDigest) throws DigestException {
        if (secret == null) {
            secret = EMPTY_KEY;
        }

        int len = secret.length;
        // split secret into two halves that share the middle byte when the length is odd
        int off2 = len >> 1;
        int secLen = off2 + (len & 1);
        
        byte[] key = secret;
        int keyLen = secLen;
        byte[] output = new byte[outLen];
    
        // A half longer than the 64-byte pad is replaced by its digest, so the key never overruns
        // the pad in expandPHash.
        if (secLen > 64) {
            firstDigest.update(secret, 0, secLen);
            key = firstDigest.digest();
            keyLen = key.length;
        }

        // 16 and 20 below are the block lengths each expansion digests into, taken as the output
        // sizes of the two digests.
        expandPHash(firstDigest, 16, key, 0, keyLen, label, seed, output, ipad64.clone(), opad64.clone());

        if (secLen > 64) {
            // Hashing the second half gives a fresh key, so off2 is reset to read it from its
            // start.
            secondDigest.update(secret, off2, secLen);
            key = secondDigest.digest();
            keyLen = key.length;
            off2 = 0;
        }

        // The second expansion is xored onto the first in the same output buffer.
        expandPHash(secondDigest, 20, key, off2, keyLen, label, seed, output, ipad64.clone(), opad64.clone());
        
        return output;
    }

    /*
     * Computes the P_hash expansion with an HMAC built from the digest and the
     * given pads, xoring the result into output.
     */
    private static void expandPHash(MessageDigest hash, int outputLength, byte[] secret, int offset, int secLen,
            byte[] label, byte[] seed, byte[] output, byte[] ipad, byte[] opad) throws DigestException {
        // Xoring the key into the first secLen pad bytes leaves the rest unchanged, which matches
        // padding the key with zeros; secLen must not exceed the pad length.
        for (int i = 0; i < secLen; i++) {
            ipad[i] ^= secret[i + offset];
            opad[i] ^= secret[i + offset];
        }

        byte[] block = new byte[outputLength];
        byte[] aBytes = null;
        int off = 0;
        // The loop runs once per block and truncates the last one; with 48 output bytes and
        // 20-byte blocks it xors 20, 20 and then 8 bytes.
        int remaining = output.length;
        int blockLen;
        while (remaining > 0) {
            // inner hash over label and seed in the first round, over the previous A(i) afterwards
            hash.update(ipad);
            if (aBytes == null) {
                hash.update(label);
                hash.update(seed);
            }
            else {
                hash.update(aBytes);
            }
            // digest(buf, off, len) writes the result and resets the digest, so each following
            // update starts a new hash.
            hash.digest(block, 0, outputLength);

            // outer hash gives the next A(i)
            hash.update(opad);
            hash.update(block);
            if (aBytes == null) {
                // Allocated once and then overwritten each round with A(i).
                aBytes = new byte[outputLength];
            }
            hash.digest(aBytes, 0, outputLength);

            // hmac(secret, A(i) + label + seed) is the next output block
            hash.update(ipad);
            hash.update(aBytes);
            hash.update(label);
            hash.update(seed);
            hash.digest(block, 0, outputLength);

            hash.update(opad);
            hash.update(block);
            hash.digest(block, 0, outputLength);

            // xor the block into the output
            blockLen = Math.min(outputLength, remaining);
            for (int i = 0; i < blockLen; i++) {
                output[off++] ^= block[i];
            }
            remaining -= blockLen;
        }
    }
    
    /**
     * Entry i holds i + 1 copies of the letter 'A' + i, giving "A", "BB", "CCC" and so on up to
     * ten entries.
     */
    private static byte[][] buildSsl3Salts() {
        byte[][] s = new byte[10][];
        for (int i = 0; i < 10; i++) {
            byte[] b = new byte[i + 1];
            Arrays.fill(b, (byte)('A' + i));
            s[i] = b;
        }
        return s;
    }

    static byte[] fillBytes(byte v, int length) {
        byte[] temp = new byte[length];
        Arrays.fill(temp, v);
        return temp;
    }

    /**
     * Copies into a new array, first then second, and changes neither input.
     */
    static byte[] concatBytes(byte[] first, byte[] second) {
        int firstLen = first.length;
        int secondLen = second.length;
        byte[] result = new byte[firstLen + secondLen];
        System.arraycopy(first, 0, result, 0, firstLen);
        System.arraycopy(second, 0, result, firstLen, secondLen);
        return result;
    }

/**
 * Changes the array in place, xoring each char with one of five key values chosen by its position
 * modulo 5, and interns the result.
 */
private static String xorToString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
        chars[i] ^= (i % 5 == 0) ? 0x25 : (i % 5 == 1) ? 0x3e : (i % 5 == 2) ? 0x44 : (i % 5 == 3) ? 0x0a : 0x6f;
    }
    return new String(chars).intern();
}

    /**
     * KeyGenerator for the TLS 1.0 and 1.1 PRF (the xor of the MD5 and SHA-1 expansions).
     */
    public static final class V10 extends TlsPrfKeyGenerator {

        @Override
        protected SecretKey engineGenerateKey() {
            // false selects the two-digest expansion in deriveKey.
            return deriveKey(false);
        }
    }

    /**
     * KeyGenerator for the TLS 1.2 PRF (an HMAC expansion over the digest that the parameters name).
     */
    public static final class V12 extends TlsPrfKeyGenerator {

        @Override
        protected SecretKey engineGenerateKey() {
            // true selects the HMAC expansion over the digest and the lengths given by the spec.
            return deriveKey(true);
        }
    }
}
