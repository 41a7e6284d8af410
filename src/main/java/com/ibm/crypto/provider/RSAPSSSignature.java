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
    double modulusBits = 0.0;
    private int emLength;
    private double emBits;
    private MessageDigest digest;
    private MessageDigest mgfDigest;
    private boolean digestReset;
    private RSAPadding padding;
    private RSAPrivateKey privateKey;
    private RSAPublicKey publicKey;
    protected SecureRandom random;
    PSSParameterSpec pssParams = PSSParameterSpec.DEFAULT;
    private static final String[] strings;
    
    // Each entry is XOR-decoded with the repeating key 124, 120, 30, 64, 105.
    static {
        final String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        final String[] temp = new String[encoded.length];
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
    
    RSAPSSSignature(final PSSParameterSpec params) {
        try {
            this.engineSetParameter(params);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new ProviderException(e);
        }
    }
    
    public RSAPSSSignature() {
        this(new PSSParameterSpec(RSAPSSSignature.strings[5], RSAPSSSignature.strings[4], MGF1ParameterSpec.SHA1, 20, 1));
    }
    
    @Override
    protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {
        final RSAPublicKey rsaKey = (RSAPublicKey)RSAKeyFactory.toRSAKey(publicKey);
        this.privateKey = null;
        this.publicKey = rsaKey;
        this.random = JCAUtil.getSecureRandom();
        this.modulusBits = rsaKey.getModulus().bitLength();
        this.emBits = this.modulusBits - 1.0;
        this.emLength = (int)Math.ceil(this.emBits / 8.0);
        this.initKey(rsaKey, this.random);
    }
    
    @Override
    protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {
        this.random = JCAUtil.getSecureRandom();
        this.engineInitSign(privateKey, this.random);
    }
    
    @Override
    protected void engineInitSign(final PrivateKey privateKey, final SecureRandom random) throws InvalidKeyException {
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
        final int n = RSACore.getByteLength(rsaKey);
        try {
            this.padding = RSAPadding.getInstance(5, n, random);
        }
        catch (InvalidAlgorithmParameterException ex) {
            throw new InvalidKeyException(ex.getMessage());
        }
        this.resetDigest();
    }
    
    private void resetDigest() {
        this.digest.reset();
        this.digestReset = true;
    }
    
    private byte[] finishDigest() {
        this.digestReset = true;
        return this.digest.digest();
    }
    
    @Override
    protected void engineUpdate(final byte b) throws SignatureException {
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
        final byte[] finishDigest = this.finishDigest();
        try {
            final byte[] encodeSignature = this.encodeSignature(finishDigest);
            final byte[] rsa = RSACore.rsa(encodeSignature, this.privateKey);
            final int n = ((int)this.modulusBits + 7) / 8;
            return rsa;
        }
        catch (GeneralSecurityException ex) {
            throw new SignatureException(RSAPSSSignature.strings[2], ex);
        }
    }
    
    @Override
    protected boolean engineVerify(final byte[] signature) throws SignatureException {
        if (signature.length != RSACore.getByteLength(this.publicKey)) {
            throw new SignatureException(RSAPSSSignature.strings[8] + signature.length + RSAPSSSignature.strings[7] + RSACore.getByteLength(this.publicKey));
        }
        final int n = ((int)this.modulusBits + 7) / 8;
        if (signature.length != n) {
            throw new SignatureException(RSAPSSSignature.strings[8] + signature.length + RSAPSSSignature.strings[7] + RSACore.getByteLength(this.publicKey));
        }
        final byte[] finishDigest = this.finishDigest();
        try {
            final byte[] rsa = RSACore.rsa(signature, this.publicKey);
            final byte[] unpad = this.padding.unpad(rsa);
            byte[] array = unpad;
            if (unpad.length > this.emLength) {
                return false;
            }
            if (unpad.length < this.emLength) {
                array = new byte[this.emLength];
                System.arraycopy(unpad, 0, array, this.emLength - unpad.length, unpad.length);
            }
            return this.decodeSignature(array, finishDigest);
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
    public byte[] encodeSignature(final byte[] array) throws InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException {
        if (this.emLength < array.length + this.pssParams.getSaltLength() + 2) {
            throw new SecurityException(RSAPSSSignature.strings[10]);
        }
        final byte[] array2 = new byte[this.pssParams.getSaltLength()];
        this.random.nextBytes(array2);
        final byte[] array3 = { 0, 0, 0, 0, 0, 0, 0, 0 };
        final byte[] array4 = new byte[array3.length + array.length + array2.length];
        System.arraycopy(array, 0, array4, array3.length, array.length);
        System.arraycopy(array2, 0, array4, array3.length + array.length, array2.length);
        this.digest.reset();
        this.digest.update(array4);
        final byte[] digest = this.digest.digest();
        final byte[] array5 = new byte[this.emLength - digest.length - array2.length - 2];
        int i = 0;
        int n = 0;
        while (i < array5.length) {
            array5[n++] = 0;
            ++i;
        }
        final byte[] array6 = new byte[this.emLength - digest.length - 1];
        if (array5.length > 0) {
            System.arraycopy(array5, 0, array6, 0, array5.length);
        }
        array6[n++] = 1;
        System.arraycopy(array2, 0, array6, n, array2.length);
        final byte[] maskGenerationFunction = this.maskGenerationFunction(digest, new byte[array5.length + 1 + array2.length].length);
        final byte[] array7 = new byte[array5.length + 1 + array2.length];
        int n2 = 0;
        for (final byte b : maskGenerationFunction) {
            array7[n2] = (byte)(b ^ array6[n2++]);
        }
        final int n3 = 8 * this.emLength - (int)this.emBits;
        if (n3 > 0) {
            final int n4 = 0;
            array7[n4] &= (byte)(255 >>> n3);
        }
        final byte[] array8 = new byte[this.emLength];
        System.arraycopy(array7, 0, array8, 0, array7.length);
        System.arraycopy(digest, 0, array8, array7.length, digest.length);
        array8[array7.length + digest.length] = -68;
        return array8;
    }
    
    // EMSA-PSS verification of an encoded message against a message hash
    public boolean decodeSignature(final byte[] array, final byte[] array2) throws IOException, SignatureException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException {
        if (this.emLength < array2.length + 2 + this.pssParams.getSaltLength()) {
            throw new SecurityException(RSAPSSSignature.strings[0]);
        }
        if ((array[this.emLength - 1] & 0xFF) != 0xBC) {
            throw new SecurityException(RSAPSSSignature.strings[0]);
        }
        final byte[] copyOfRange = Arrays.copyOfRange(array, 0, this.emLength - array2.length - 1);
        final byte[] copyOfRange2 = Arrays.copyOfRange(array, copyOfRange.length, this.emLength - 1);
        int n = 0;
        final int n2 = 8 - (8 * this.emLength - (int)this.emBits);
        if (n2 > 0 && ((copyOfRange[0] & (byte)(255 << n2)) & 0xFF) != 0x0) {
            throw new SignatureException(RSAPSSSignature.strings[1]);
        }
        final byte[] maskGenerationFunction = this.maskGenerationFunction(copyOfRange2, new byte[this.emLength - copyOfRange2.length - 1].length);
        final byte[] array3 = new byte[maskGenerationFunction.length];
        for (byte b : maskGenerationFunction) {
            array3[n] = (byte)(b ^ copyOfRange[n]);
            ++n;
        }
        final int n3 = 8 * this.emLength - (int)this.emBits;
        if (n3 > 0) {
            final int n4 = 0;
            array3[n4] &= (byte)(255 >>> n3);
        }
        final int n5 = this.emLength - copyOfRange2.length - this.pssParams.getSaltLength() - 2;
        if (n5 > 0) {
            int n6 = 0;
            while (true) {
                n = n6;
                if (n >= n5) {
                    break;
                }
                if (array3[n] != 0) {
                    throw new SecurityException(RSAPSSSignature.strings[1]);
                }
                ++n6;
            }
        }
        if (array3[n5] != 1) {
            throw new SecurityException(RSAPSSSignature.strings[1]);
        }
        final byte[] copyOfRange3 = Arrays.copyOfRange(array3, n5 + 1, array3.length);
        final byte[] array4 = { 0, 0, 0, 0, 0, 0, 0, 0 };
        final byte[] array5 = new byte[array4.length + array2.length + copyOfRange3.length];
        System.arraycopy(array4, 0, array5, 0, array4.length);
        System.arraycopy(array2, 0, array5, array4.length, array2.length);
        System.arraycopy(copyOfRange3, 0, array5, array4.length + array2.length, copyOfRange3.length);
        this.digest.reset();
        this.digest.update(array5);
        return MessageDigest.isEqual(copyOfRange2, this.digest.digest());
    }
    
    @Override
    @Deprecated
    protected void engineSetParameter(final String s, final Object o) throws InvalidParameterException {
        throw new UnsupportedOperationException(RSAPSSSignature.strings[11]);
    }
    
    @Override
    @Deprecated
    protected Object engineGetParameter(final String s) throws InvalidParameterException {
        throw new UnsupportedOperationException(RSAPSSSignature.strings[3]);
    }
    
    @Override
    protected void engineSetParameter(final AlgorithmParameterSpec algorithmParameterSpec) throws InvalidAlgorithmParameterException {
        if (!(algorithmParameterSpec instanceof PSSParameterSpec)) {
            throw new InvalidAlgorithmParameterException();
        }
        this.pssParams = (PSSParameterSpec)algorithmParameterSpec;
        try {
            this.digest = MessageDigest.getInstance(this.pssParams.getDigestAlgorithm());
        }
        catch (NoSuchAlgorithmException ex) {
            throw new InvalidAlgorithmParameterException(ex);
        }
        this.digestReset = true;
    }
    
    // MGF1 mask generation with a 32-bit big-endian counter starting at zero
    private byte[] maskGenerationFunction(final byte[] array, final int n) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException {
        final String digestAlgorithm = this.pssParams.getDigestAlgorithm();
        final String mgfAlgorithm = this.pssParams.getMGFAlgorithm();
        if (!mgfAlgorithm.equalsIgnoreCase(RSAPSSSignature.strings[4])) {
            throw new InvalidAlgorithmParameterException(RSAPSSSignature.strings[18] + mgfAlgorithm);
        }
        Object o = null;
        if (this.pssParams.getMGFParameters() == null) {
            o = digestAlgorithm;
        }
        else {
            o = ((MGF1ParameterSpec)this.pssParams.getMGFParameters()).getDigestAlgorithm();
        }
        try {
            this.mgfDigest = MessageDigest.getInstance((String)o);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new InvalidKeyException(RSAPSSSignature.strings[19] + digestAlgorithm + RSAPSSSignature.strings[17], ex);
        }
        final byte[] array2 = new byte[n];
        final int digestLength = this.mgfDigest.getDigestLength();
        int n2 = n / digestLength;
        if (n % digestLength > 0) {
            ++n2;
        }
        final byte[] array3 = new byte[4];
        final byte[] array4 = new byte[digestLength];
        for (int i = 0; i < n2; ++i) {
            array3[0] = (byte)(i >>> 24);
            array3[1] = (byte)(i >>> 16);
            array3[2] = (byte)(i >>> 8);
            array3[3] = (byte)i;
            this.mgfDigest.update(array, 0, array.length);
            this.mgfDigest.update(array3);
            try {
                this.mgfDigest.digest(array4, 0, array4.length);
            }
            catch (DigestException ex2) {
                throw new BadPaddingException(ex2.toString());
            }
            for (int j = 0; j < array4.length && i * digestLength + j < n; ++j) {
                array2[i * digestLength + j] = array4[j];
            }
        }
        return array2;
    }
    
    @Override
    protected AlgorithmParameters engineGetParameters() throws InvalidParameterException {
        AlgorithmParameters instance = null;
        if (this.pssParams == null) {
            return null;
        }
        try {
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
            instance.init(this.pssParams);
        }
        catch (InvalidParameterSpecException ex3) {
            ex3.printStackTrace();
            throw new RuntimeException(RSAPSSSignature.strings[14] + ex3.getMessage());
        }
        return instance;
    }
    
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
