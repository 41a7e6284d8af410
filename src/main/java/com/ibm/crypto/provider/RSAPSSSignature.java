/*
 * Produces and checks RSA-PSS signatures as a JCA SignatureSpi. Bytes from the update calls go
 * into one MessageDigest. Signing hashes them, builds an EMSA-PSS encoded message from a random
 * salt and an MGF1 mask, and applies the RSA private-key operation. Verifying applies the
 * public-key operation, removes padding through RSAPadding, left-pads the result to emLength and
 * checks the encoding against a fresh hash. engineSetParameter, which the constructor calls, must
 * run before either init method, because it creates the digest that initKey resets.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

public class RSAPSSSignature extends SignatureSpi {
    /**
     * Set by whichever init method ran last: emBits is modulusBits minus one, and emLength is
     * emBits rounded up to whole bytes; for a 2048-bit modulus these are 2047 and 256.
     */
    double modulusBits = 0.0;
    private int emLength;
    private double emBits;
    private MessageDigest digest;
    private MessageDigest mgfDigest;
    private boolean digestReset;
    /**
     * Created in initKey for the key's byte length and used only on the verify path to strip
     * padding after the public-key operation.
     */
    private RSAPadding padding;
    private RSAPrivateKey privateKey;
    private RSAPublicKey publicKey;
    protected SecureRandom random;
    /**
     * Holds the digest name, MGF name and parameters, and salt length that the encode, decode and
     * mask steps read each time they run.
     */
    PSSParameterSpec pssParams = PSSParameterSpec.DEFAULT;
    private static final String[] strings;
    
    // Each entry is XOR-decoded with the repeating key 124, 120, 30, 64, 105.
    static {
        final String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        final String[] temp = new String[encoded.length];
        // Each decoded entry is interned, and the shared array is published only after every entry
        // is done, so readers never see a half-filled table.
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 124;
                        break;
                    case 1:
                        key = 120;
                        break;
                    case 2:
                        key = 30;
                        break;
                    case 3:
                        key = 64;
                        break;
                    default:
                        key = 105;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            temp[index] = new String(chars).intern();
        }
        strings = temp;
    }
    
    /**
     * Any spec rejected by engineSetParameter surfaces here as an unchecked ProviderException, so
     * a bad default fails when the object is built.
     */
    RSAPSSSignature(final PSSParameterSpec params) {
        try {
            this.engineSetParameter(params);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new ProviderException(e);
        }
    }
    
    public RSAPSSSignature() {
        // Builds its default from table entries with MGF1 over SHA-1, a 20-byte salt and trailer
        // field 1; entry 4 is also the only MGF name that maskGenerationFunction accepts.
        this(new PSSParameterSpec(RSAPSSSignature.strings[5], RSAPSSSignature.strings[4], MGF1ParameterSpec.SHA1, 20, 1));
    }
    
    @Override
    protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {
        // Clears any private key so that this instance can only verify until it is initialized
        // again; a random source is still fetched because initKey passes it to RSAPadding.
        final RSAPublicKey rsaKey = (RSAPublicKey)RSAKeyFactory.toRSAKey(publicKey);
        this.privateKey = null;
        this.publicKey = rsaKey;
        this.random = JCAUtil.getSecureRandom();
        this.modulusBits = rsaKey.getModulus().bitLength();
        this.emBits = this.modulusBits - 1.0;
        // Worked example: a 1024-bit modulus gives emBits 1023 and emLength ceil(1023 / 8) = 128.
        this.emLength = (int)Math.ceil(this.emBits / 8.0);
        this.initKey(rsaKey, this.random);
    }
    
    @Override
    protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {
        // The default random source becomes the salt source for every encodeSignature call until
        // the next init.
        this.random = JCAUtil.getSecureRandom();
        this.engineInitSign(privateKey, this.random);
    }
    
    @Override
    protected void engineInitSign(final PrivateKey privateKey, final SecureRandom random) throws InvalidKeyException {
        // Mirrors engineInitVerify but stores only the private key, and keeps the caller's random
        // source for salt generation.
        final RSAPrivateKey rsaKey = (RSAPrivateKey)RSAKeyFactory.toRSAKey(privateKey);
        this.modulusBits = rsaKey.getModulus().bitLength();
        this.emBits = this.modulusBits - 1.0;
        this.emLength = (int)Math.ceil(this.emBits / 8.0);
        this.privateKey = rsaKey;
        this.publicKey = null;
        this.random = random;
        this.initKey(rsaKey, random);
    }
    
    private void initKey(final RSAKey rsaKey, final SecureRandom random) throws InvalidKeyException {
        // A padding setup failure becomes an InvalidKeyException, so callers of either init method
        // only see key errors.
        final int byteLength = RSACore.getByteLength(rsaKey);
        try {
            this.padding = RSAPadding.getInstance(RSAPadding.PAD_PSS, byteLength, random);
        }
        catch (InvalidAlgorithmParameterException ex) {
            throw new InvalidKeyException(ex.getMessage());
        }
        // Discards any bytes hashed under an earlier key, so each init starts a new message.
        this.resetDigest();
    }
    
    private void resetDigest() {
        this.digest.reset();
        this.digestReset = true;
    }
    
    /**
     * MessageDigest.digest() resets the digest, so after sign or verify the next message starts
     * from empty input.
     */
    private byte[] finishDigest() {
        this.digestReset = true;
        return this.digest.digest();
    }
    
    @Override
    protected void engineUpdate(final byte b) throws SignatureException {
        // All three update forms only feed the digest; nothing is signed until engineSign or
        // engineVerify runs.
        this.digest.update(b);
        this.digestReset = false;
    }
    
    @Override
    protected void engineUpdate(final byte[] input, final int inputOffset, final int inputLen) throws SignatureException {
        this.digest.update(input, inputOffset, inputLen);
        this.digestReset = false;
    }
    
    @Override
    protected void engineUpdate(final ByteBuffer byteBuffer) {
        this.digest.update(byteBuffer);
        this.digestReset = false;
    }
    
    @Override
    protected byte[] engineSign() throws SignatureException {
        // The message hash is taken first, because encodeSignature then reuses the same digest
        // object to compute H.
        final byte[] mHash = this.finishDigest();
        try {
            final byte[] encoded = this.encodeSignature(mHash);
            // The encoded message is fed straight to the raw private-key operation; it has
            // emLength bytes, which equals the modulus byte length whenever modulusBits is not one
            // more than a multiple of 8.
            final byte[] signature = RSACore.rsa(encoded, this.privateKey);
            final int modulusLength = ((int)this.modulusBits + 7) / 8;
            return signature;
        }
        catch (GeneralSecurityException ex) {
            // Only checked security exceptions are wrapped here; the SecurityException from the
            // length check in encodeSignature is unchecked and passes through unwrapped.
            throw new SignatureException(RSAPSSSignature.strings[2], ex);
        }
    }
    
    @Override
    protected boolean engineVerify(final byte[] signature) throws SignatureException {
        // A signature whose length differs from the key's byte length is rejected with an
        // exception rather than a false result.
        if (signature.length != RSACore.getByteLength(this.publicKey)) {
            throw new SignatureException(RSAPSSSignature.strings[8] + signature.length + RSAPSSSignature.strings[7] + RSACore.getByteLength(this.publicKey));
        }
        final int modulusLength = ((int)this.modulusBits + 7) / 8;
        if (signature.length != modulusLength) {
            throw new SignatureException(RSAPSSSignature.strings[8] + signature.length + RSAPSSSignature.strings[7] + RSACore.getByteLength(this.publicKey));
        }
        // Hashing is finished before any check that can fail, so the digest is reset whether
        // verification succeeds or not.
        final byte[] mHash = this.finishDigest();
        try {
            final byte[] decrypted = RSACore.rsa(signature, this.publicKey);
            // The recovered integer may have lost leading zero bytes, which is why the result is
            // checked against emLength next.
            final byte[] unpadded = this.padding.unpad(decrypted);
            byte[] em = unpadded;
            // Longer than emLength cannot be a valid encoding, so it is a plain mismatch rather
            // than an error.
            if (unpadded.length > this.emLength) {
                return false;
            }
            // Restores stripped leading zeros: an unpadded length of 254 with emLength 256 is
            // copied to offset 2 of a zero-filled 256-byte array.
            if (unpadded.length < this.emLength) {
                em = new byte[this.emLength];
                System.arraycopy(unpadded, 0, em, this.emLength - unpadded.length, unpadded.length);
            }
            return this.decodeSignature(em, mHash);
        }
        catch (BadPaddingException ex) {
            return false;
        }
        catch (InvalidKeyException ex2) {
            return false;
        }
        catch (InvalidAlgorithmParameterException ex3) {
            return false;
        }
        catch (IOException ex4) {
            throw new SignatureException(RSAPSSSignature.strings[6], ex4);
        }
    }
    
    // EMSA-PSS encoding of a message hash: maskedDB || H || 0xBC
    public byte[] encodeSignature(final byte[] mHash) throws InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException {
        // The encoding needs the hash, the salt, the 0x01 separator and the 0xBC trailer to fit;
        // with a 32-byte hash and a 20-byte salt, emLength must be at least 54.
        if (this.emLength < mHash.length + this.pssParams.getSaltLength() + 2) {
            throw new SecurityException(RSAPSSSignature.strings[10]);
        }
        // A new salt of the configured length is drawn for each signature, so signing the same
        // message twice gives different results.
        final byte[] salt = new byte[this.pssParams.getSaltLength()];
        this.random.nextBytes(salt);
        final byte[] zeroPrefix = { 0, 0, 0, 0, 0, 0, 0, 0 };
        // M' is eight zero bytes, then mHash, then the salt; the leading zeros come from Java's
        // zero-filled new array, so only mHash and the salt are copied in.
        final byte[] mPrime = new byte[zeroPrefix.length + mHash.length + salt.length];
        System.arraycopy(mHash, 0, mPrime, zeroPrefix.length, mHash.length);
        System.arraycopy(salt, 0, mPrime, zeroPrefix.length + mHash.length, salt.length);
        this.digest.reset();
        this.digest.update(mPrime);
        final byte[] h = this.digest.digest();
        // Worked example: emLength 256, a 32-byte H and a 32-byte salt leave 256 - 32 - 32 - 2 =
        // 190 zero bytes of padding.
        final byte[] ps = new byte[this.emLength - h.length - salt.length - 2];
        int i = 0;
        int pos = 0;
        while (i < ps.length) {
            ps[pos++] = 0;
            ++i;
        }
        // DB is PS || 0x01 || salt, which is emLength - hLen - 1 bytes: 190 + 1 + 32 = 223 in the
        // example.
        final byte[] db = new byte[this.emLength - h.length - 1];
        if (ps.length > 0) {
            System.arraycopy(ps, 0, db, 0, ps.length);
        }
        // After the padding loop pos equals ps.length, so the 0x01 separator lands directly after
        // the zero run.
        db[pos++] = 1;
        System.arraycopy(salt, 0, db, pos, salt.length);
        // The mask is derived from H and is as long as DB, so every DB byte is XORed with exactly
        // one mask byte.
        final byte[] dbMask = this.maskGenerationFunction(h, new byte[ps.length + 1 + salt.length].length);
        final byte[] maskedDb = new byte[ps.length + 1 + salt.length];
        int index = 0;
        for (final byte b : dbMask) {
            maskedDb[index] = (byte)(b ^ db[index++]);
        }
        // Clears the high bits of the first byte that lie above emBits; for a 2048-bit modulus
        // this is 8 * 256 - 2047 = 1 bit, masked with 0x7F, which keeps the encoded value below
        // the modulus.
        final int unusedBits = 8 * this.emLength - (int)this.emBits;
        if (unusedBits > 0) {
            maskedDb[0] &= (byte)(255 >>> unusedBits);
        }
        final byte[] em = new byte[this.emLength];
        System.arraycopy(maskedDb, 0, em, 0, maskedDb.length);
        System.arraycopy(h, 0, em, maskedDb.length, h.length);
        // The byte -68 is 0xBC, the PSS trailer that closes the encoding after maskedDB and H.
        em[maskedDb.length + h.length] = -68;
        return em;
    }
    
    // EMSA-PSS verification of an encoded message against a message hash
    public boolean decodeSignature(final byte[] em, final byte[] mHash) throws IOException, SignatureException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException {
        // The same size rule as in encoding, checked before any bytes of em are read.
        if (this.emLength < mHash.length + 2 + this.pssParams.getSaltLength()) {
            throw new SecurityException(RSAPSSSignature.strings[0]);
        }
        // The trailer byte is tested first, because it is the cheapest way to reject a wrong key
        // or a corrupt signature.
        if ((em[this.emLength - 1] & 0xFF) != 0xBC) {
            return false;
        }
        // The hash length is taken from mHash because H in em comes from the same digest; maskedDB
        // is everything before H and the trailer.
        final byte[] maskedDb = Arrays.copyOfRange(em, 0, this.emLength - mHash.length - 1);
        final byte[] h = Arrays.copyOfRange(em, maskedDb.length, this.emLength - 1);
        int index = 0;
        // Tests the bits above emBits: 7 used bits give the byte mask 0x80, so a set top bit
        // raises a SignatureException, while 8 used bits give mask 0 and the check always passes.
        final int usedBits = 8 - (8 * this.emLength - (int)this.emBits);
        if (usedBits > 0 && ((maskedDb[0] & (byte)(255 << usedBits)) & 0xFF) != 0x0) {
            throw new SignatureException(RSAPSSSignature.strings[1]);
        }
        // The mask is regenerated from the recovered H, so a changed H produces a different DB and
        // the checks below fail.
        final byte[] dbMask = this.maskGenerationFunction(h, new byte[this.emLength - h.length - 1].length);
        final byte[] db = new byte[dbMask.length];
        for (byte b : dbMask) {
            db[index] = (byte)(b ^ maskedDb[index]);
            ++index;
        }
        // Repeats the encoder's clearing of high bits, so DB is compared exactly as it was before
        // masking.
        final int unusedBits = 8 * this.emLength - (int)this.emBits;
        if (unusedBits > 0) {
            db[0] &= (byte)(255 >>> unusedBits);
        }
        // The padding length follows from the configured salt length; a signature made with
        // another salt length puts its 0x01 elsewhere and fails.
        final int psLength = this.emLength - h.length - this.pssParams.getSaltLength() - 2;
        if (psLength > 0) {
            int i = 0;
            while (true) {
                index = i;
                if (index >= psLength) {
                    break;
                }
                if (db[index] != 0) {
                    return false;
                }
                ++i;
            }
        }
        // The separator must directly follow the zero run; any other byte rejects the signature.
        if (db[psLength] != 1) {
            return false;
        }
        // What follows the separator is the salt, needed to rebuild M' exactly as the signer did.
        final byte[] salt = Arrays.copyOfRange(db, psLength + 1, db.length);
        final byte[] zeroPrefix = { 0, 0, 0, 0, 0, 0, 0, 0 };
        final byte[] mPrime = new byte[zeroPrefix.length + mHash.length + salt.length];
        System.arraycopy(zeroPrefix, 0, mPrime, 0, zeroPrefix.length);
        System.arraycopy(mHash, 0, mPrime, zeroPrefix.length, mHash.length);
        System.arraycopy(salt, 0, mPrime, zeroPrefix.length + mHash.length, salt.length);
        this.digest.reset();
        this.digest.update(mPrime);
        // H must equal the hash of M' = 8 zero bytes || mHash || salt, compared with
        // MessageDigest.isEqual.
        return MessageDigest.isEqual(h, this.digest.digest());
    }
    
    @Override
    @Deprecated
    protected void engineSetParameter(final String s, final Object o) throws InvalidParameterException {
        // Only the AlgorithmParameterSpec form of parameter setting is supported.
        throw new UnsupportedOperationException(RSAPSSSignature.strings[11]);
    }
    
    @Override
    @Deprecated
    protected Object engineGetParameter(final String s) throws InvalidParameterException {
        throw new UnsupportedOperationException(RSAPSSSignature.strings[3]);
    }
    
    @Override
    protected void engineSetParameter(final AlgorithmParameterSpec algorithmParameterSpec) throws InvalidAlgorithmParameterException {
        // A null spec also fails this instanceof test and is rejected.
        if (!(algorithmParameterSpec instanceof PSSParameterSpec)) {
            throw new InvalidAlgorithmParameterException();
        }
        this.pssParams = (PSSParameterSpec)algorithmParameterSpec;
        try {
            // Changing parameters replaces the message digest, so any bytes hashed before this
            // call are discarded.
            this.digest = MessageDigest.getInstance(this.pssParams.getDigestAlgorithm());
        }
        catch (NoSuchAlgorithmException ex) {
            throw new InvalidAlgorithmParameterException(ex);
        }
        this.digestReset = true;
    }
    
    // MGF1 mask generation with a 32-bit big-endian counter starting at zero
    private byte[] maskGenerationFunction(final byte[] seed, final int maskLength) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException {
        final String digestAlgorithm = this.pssParams.getDigestAlgorithm();
        final String mgfAlgorithm = this.pssParams.getMGFAlgorithm();
        // Only the MGF name held in table entry 4 is accepted; anything else is rejected before
        // any hashing.
        if (!mgfAlgorithm.equalsIgnoreCase(RSAPSSSignature.strings[4])) {
            throw new InvalidAlgorithmParameterException(RSAPSSSignature.strings[18] + mgfAlgorithm);
        }
        Object mgfDigestAlgorithm = null;
        // Without MGF parameters the mask uses the message digest algorithm; otherwise it uses the
        // digest named in the MGF1 spec.
        if (this.pssParams.getMGFParameters() == null) {
            mgfDigestAlgorithm = digestAlgorithm;
        }
        else {
            mgfDigestAlgorithm = ((MGF1ParameterSpec)this.pssParams.getMGFParameters()).getDigestAlgorithm();
        }
        try {
            this.mgfDigest = MessageDigest.getInstance((String)mgfDigestAlgorithm);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new InvalidKeyException(RSAPSSSignature.strings[19] + digestAlgorithm + RSAPSSSignature.strings[17], ex);
        }
        final byte[] mask = new byte[maskLength];
        final int digestLength = this.mgfDigest.getDigestLength();
        // Rounds the block count up: a 223-byte mask with a 32-byte digest needs 6 full blocks
        // plus one more, 7 in total.
        int blockCount = maskLength / digestLength;
        if (maskLength % digestLength > 0) {
            ++blockCount;
        }
        final byte[] counter = new byte[4];
        final byte[] hashBlock = new byte[digestLength];
        // Block i hashes the seed followed by i as four big-endian bytes, so blocks 0, 1, 2 use
        // counters 00000000, 00000001, 00000002.
        for (int i = 0; i < blockCount; ++i) {
            counter[0] = (byte)(i >>> 24);
            counter[1] = (byte)(i >>> 16);
            counter[2] = (byte)(i >>> 8);
            counter[3] = (byte)i;
            this.mgfDigest.update(seed, 0, seed.length);
            this.mgfDigest.update(counter);
            try {
                // Calling digest also resets mgfDigest, so each block hashes only its own seed and
                // counter.
                this.mgfDigest.digest(hashBlock, 0, hashBlock.length);
            }
            catch (DigestException ex2) {
                throw new BadPaddingException(ex2.toString());
            }
            // The last block is cut short: in the 223-byte example block 6 copies only 31 of its
            // 32 bytes.
            for (int j = 0; j < hashBlock.length && i * digestLength + j < maskLength; ++j) {
                mask[i * digestLength + j] = hashBlock[j];
            }
        }
        return mask;
    }
    
    @Override
    protected AlgorithmParameters engineGetParameters() throws InvalidParameterException {
        AlgorithmParameters instance = null;
        if (this.pssParams == null) {
            return null;
        }
        try {
            // Algorithm and provider names come from the table; either lookup failing becomes an
            // unchecked RuntimeException.
            instance = AlgorithmParameters.getInstance(RSAPSSSignature.strings[16], RSAPSSSignature.strings[13]);
        }
        catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            throw new RuntimeException(RSAPSSSignature.strings[15] + ex.getMessage());
        }
        catch (NoSuchProviderException ex2) {
            throw new RuntimeException(RSAPSSSignature.strings[12]);
        }
        try {
            // The returned parameters reflect whatever spec was last set, including the
            // constructor's default.
            instance.init(this.pssParams);
        }
        catch (InvalidParameterSpecException ex3) {
            ex3.printStackTrace();
            throw new RuntimeException(RSAPSSSignature.strings[14] + ex3.getMessage());
        }
        return instance;
    }
    
    /**
     * Each byte becomes two characters, high nibble then low, used as indexes into table entry 9,
     * which therefore needs at least 16 characters.
     */
    String toHex(final byte[] array) {
        final String s = RSAPSSSignature.strings[9];
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            final int n = array[i] & 0xFF;
            sb.append(s.charAt(n >> 4));
            sb.append(s.charAt(n & 0xF));
        }
        return sb.toString();
    }
}
