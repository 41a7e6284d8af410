/*
 * Implements AES in GCM mode as a CipherSpi that passes whole messages to a HardwareGcmCipher
 * engine, so each message goes through a single doFinal call plus any additional authenticated
 * data. The engineInit overloads set the direction, choose or accept an IV and tag length, record
 * them in the AlgorithmParameters held in params, and initialize the engine. The
 * AlgorithmParameters overload unwraps to the spec overload, which falls back to the
 * SecureRandom-only overload when no IV is given. Encryption with a generated IV moves to a new
 * 12-byte IV (4-byte random prefix plus a decrementing counter) after each doFinal, while a
 * caller-supplied IV allows one encryption before the next init. Decryption reads the tag length
 * from params and splits the trailing tag off the input.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;

public class AESGCMCipherInHardware extends CipherSpi implements
        AESConstants, GCMConstants {

    /**
     * Holds the key, IV, AAD and tag between calls; every cipher operation is delegated to it.
     */
    private HardwareGcmCipher engine = null;
    /**
     * Set by each engineInit from the opmode; it picks the doFinal branch and whether
     * engineGetOutputSize adds or subtracts the tag bytes.
     */
    private boolean decrypting = false;

    // Used for IV generation
    private BigInteger invocationCounter = null;
    /**
     * Copied into bytes 0..3 of every generated IV and replaced only when nextIv is called with
     * reset true.
     */
    private byte[] fixedIvPrefix = null;
    /**
     * True after the SecureRandom-only init; each encryption then installs the next generated IV,
     * so the cipher can be reused without re-initializing.
     */
    private boolean generateIv = false;
    /**
     * Set after one encryption under a caller-supplied IV, so a second doFinal throws
     * IllegalStateException until an engineInit clears it.
     */
    private boolean ivUsed = false;

    /**
     * Current GCM parameters; the tag length for decryption and output sizing is read from here,
     * and each encryption replaces it.
     */
    private AlgorithmParameters params;

    public AESGCMCipherInHardware() {
        // Construction fails with SecurityException unless IBMJCE reports this class as verified.
        if (!IBMJCE.isClassVerified(this.getClass()))
            throw new SecurityException(strings[0]);
        engine = new HardwareGcmCipher();
    }

    /**
     * Allocates exactly the output size and delegates to the offset overload. Tag bytes are
     * getTLen() / 8, so with a 128-bit tag, 100 plaintext bytes give a 116-byte buffer and 116
     * ciphertext bytes give 100.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException, AEADBadTagException {
        try {
            GCMParameterSpec spec = params
                    .getParameterSpec(GCMParameterSpec.class);
            byte[] buf = null;

            if (!decrypting) {
                buf = new byte[inputLen + spec.getTLen() / 8];
            } else {
                // Input shorter than the tag cannot hold one, and rejecting it here also avoids a
                // negative array size.
                if (inputLen < spec.getTLen() / 8)
                    throw new AEADBadTagException(strings[1]);
                buf = new byte[inputLen - spec.getTLen() / 8];
            }
            engineDoFinal(input, inputOffset, inputLen, buf, 0);
            return buf;
        } catch (InvalidParameterSpecException ipse) {
            throw new IllegalBlockSizeException(ipse.getMessage());
        } catch (ShortBufferException sbe) {
            throw new IllegalBlockSizeException(sbe.getMessage());
        }
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException, AEADBadTagException, IllegalStateException {

        if (!decrypting) {
            // Blocks a second encryption with the same key and caller-supplied IV.
            if (ivUsed)
                throw new IllegalStateException(strings[8]);
            engine.encrypt(input, inputOffset, inputLen, output, outputOffset);
            GCMParameterSpec spec = new GCMParameterSpec(engine.getTag().length * 8, engine.getIV3());

            // nextIv(false) keeps the prefix and takes the next counter value; it throws once the
            // counter has reached zero.
            if (generateIv) {
                // generate next iv for next encryption
                engine.setIV(nextIv(false));
            } else {
                ivUsed = true;
            }

            if (output.length - outputOffset < inputLen + engine.getTag().length) {
                throw new ShortBufferException(strings[2]);
            }

            try {
                // A new AlgorithmParameters object is created for every encryption rather than the
                // old one being changed.
                params = AlgorithmParameters.getInstance(strings[4]);
                params.init(spec);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e.getMessage());
            } catch (InvalidParameterSpecException e) {
                throw new RuntimeException(e.getMessage());
            }
            // Bytes written: ciphertext plus tag, for example 100 + 128 / 8 = 116.
            return inputLen + spec.getTLen() / 8;
        } else {

            try {
                GCMParameterSpec spec = params
                        .getParameterSpec(GCMParameterSpec.class);

                if (inputLen < spec.getTLen() / 8)
                    throw new AEADBadTagException(strings[1]);

                if (output.length - outputOffset < inputLen - spec.getTLen() / 8)
                    throw new ShortBufferException(strings[3]);

                // The tag is the last getTLen() / 8 bytes of the input; with offset 0, length 116
                // and a 128-bit tag it is bytes 100..115.
                byte[] tag = new byte[spec.getTLen() / 8];

                System.arraycopy(input, inputOffset + inputLen - spec.getTLen()
                        / 8, tag, 0, tag.length);

                engine.setTag(tag);
                // The engine gets the full input including the tag, but the returned count
                // excludes the tag.
                engine.decrypt(input, inputOffset, inputLen, output, outputOffset);
                return inputLen - spec.getTLen() / 8;
            } catch (InvalidParameterSpecException ipse) {
                throw new RuntimeException(ipse.getMessage());
            }
        }
    }

    protected int engineGetBlockSize() {
        // GCM runs on AES, whose block size is 16 bytes.
        return 16;
    }

    protected byte[] engineGetIV() {
        // Read from the engine, so after an encryption with a generated IV this is the IV already
        // installed for the next call.
        return engine.getIV3();
    }

    /**
     * Adds the tag bytes when encrypting and subtracts them when decrypting, using the tag length
     * in params.
     */
    protected int engineGetOutputSize(int inputLen) {
        try {
            if (!decrypting) {
                return inputLen
                        + (params
                                .getParameterSpec(GCMParameterSpec.class))
                                .getTLen() / 8;
            }
            return inputLen
                    - (params
                            .getParameterSpec(GCMParameterSpec.class)).getTLen()
                    / 8;
        } catch (InvalidParameterSpecException ipse) {
            throw new ProviderException(strings[12]);
        }
    }

    protected AlgorithmParameters engineGetParameters() {
        return params;
    }

    /**
     * Decrypt and unwrap modes end in an exception here because no IV is supplied. Other modes
     * switch to generated IVs with a 128-bit tag.
     */
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
            throws InvalidKeyException, IllegalStateException {
        switch (opmode) {
            case Cipher.DECRYPT_MODE:
            case Cipher.UNWRAP_MODE:
                decrypting = true;
                throw new RuntimeException(strings[10]);
            default:
                decrypting = false;
                break;
        }
        generateIv = true;
        ivUsed = false;

        if (key == null)
            throw new InvalidKeyException(strings[11]);

        // Every call to this overload draws a new random prefix and restarts the counter.
        byte[] iv = nextIv(true);

        GCMParameterSpec spec = new GCMParameterSpec(128, iv);

        try {
            params = AlgorithmParameters.getInstance(strings[4]);
            params.init(spec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(e.getMessage());
        }
        try {
            engine.init(key, spec);
        } catch (InvalidAlgorithmParameterException ignore) {
            // Can't be thrown
        }
    }

    /**
     * Generate next iv from a random fixed prefix and a decrementing invocation counter.
     * @param reset whether to pick a new random prefix and restart the counter.
     * @return Generated IV
     */
    private byte[] nextIv(boolean reset) throws IllegalStateException {
        // A reset builds a new SecureRandom by the algorithm name in the table, falling back to
        // the default SecureRandom if that algorithm is missing.
        if (reset) {
            java.security.SecureRandom sr = null;
            try {
                sr = java.security.SecureRandom.getInstance(strings[7]);
            } catch (NoSuchAlgorithmException ignore) {
                sr = new java.security.SecureRandom();
            }
            this.fixedIvPrefix = new byte[4];
            sr.nextBytes(fixedIvPrefix);
            // The counter's start value is parsed from the table; it bounds how many IVs one
            // prefix can yield.
            this.invocationCounter = new BigInteger(strings[6]);
        }

        // A zero counter means this prefix is used up, so the method throws IllegalStateException
        // instead of repeating an IV.
        if (!invocationCounter.equals(BigInteger.ZERO)) {

            byte[] iv = new byte[12];

            System.arraycopy(fixedIvPrefix, 0, iv, 0, 4);

            // Big-endian two's-complement bytes, right-aligned into the 12-byte IV so that bytes
            // between the prefix and the counter stay zero. Counter 258 gives {0x01, 0x02} in
            // iv[10] and iv[11].
            byte[] counterBytes = invocationCounter.toByteArray();

            counterBytes = stripSignByte(counterBytes);

            int counterLen = counterBytes.length;
            System.arraycopy(counterBytes, 0, iv, 12
                    - counterLen, counterLen);

            // decrement invocation counter
            invocationCounter = invocationCounter.subtract(BigInteger.ONE);

            return iv;
        }
        throw new IllegalStateException(strings[8]);
    }

    /**
     * Encryption with this overload uses the caller's IV and clears the generated-IV and used
     * flags. A null spec sends encryption to the SecureRandom-only init and is rejected for
     * decryption.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec _spec,
            java.security.SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        GCMParameterSpec spec = null;

        switch (opmode) {
            case Cipher.DECRYPT_MODE:
            case Cipher.UNWRAP_MODE:
                decrypting = true;
                break;
            default:
                decrypting = false;
                generateIv = false;
                ivUsed = false;
                break;
        }

        if (key == null)
            throw new InvalidKeyException(strings[11]);

        if (_spec != null) {
            if (!(_spec instanceof GCMParameterSpec))
                throw new InvalidAlgorithmParameterException(strings[9]);
            spec = (GCMParameterSpec) _spec;

        } else {
            if (decrypting)
                throw new InvalidAlgorithmParameterException(strings[10]);
            engineInit(opmode, key, random);
            return;
        }

        // An empty IV asks for a generated one: the SecureRandom-only init runs first, then params
        // and the engine are set again with the caller's tag length and the generated IV, leaving
        // generated-IV mode on.
        if (spec.getIV().length == 0) {
            if (decrypting)
                throw new InvalidAlgorithmParameterException(strings[10]);
            engineInit(opmode, key, random);
            spec = new GCMParameterSpec(spec.getTLen(), engine.getIV3());
            try {
                params = AlgorithmParameters.getInstance(strings[4]);
                params.init(spec);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e.getMessage());
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
            engine.init(key, spec);
        } else {
            try {
                params = AlgorithmParameters.getInstance(strings[4]);
                params.init(spec);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e.getMessage());
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
            engine.init(key, spec);
        }
    }

    /**
     * Extracts a GCMParameterSpec and hands off to the spec overload, which resets the encryption
     * flags; non-GCM parameters are reported as InvalidAlgorithmParameterException.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters _params,
            java.security.SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        GCMParameterSpec spec = null;
        switch (opmode) {
            case Cipher.DECRYPT_MODE:
            case Cipher.UNWRAP_MODE:
                decrypting = true;
                break;
            default:
                decrypting = false;
                generateIv = false;
                break;
        }

        if (key == null)
            throw new InvalidKeyException(strings[11]);

        if (_params != null) {
            try {
                spec = _params
                        .getParameterSpec(GCMParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[9]);
            }
            engineInit(opmode, key, spec, random);
        } else {
            if (decrypting)
                throw new InvalidAlgorithmParameterException(strings[10]);
            engineInit(opmode, key, random);
        }
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Ignored
    }

    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        // Ignored
    }

    /**
     * Data can only pass through doFinal, so every update call fails.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Not a streaming mode
        throw new ProviderException(strings[5]);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {
        // Not a streaming mode
        throw new ProviderException(strings[5]);
    }

    /**
     * Adds additional GCM Authentication String which is used for the final tag
     *
     * @param input
     *            AAD Input
     * @param inputOffset
     *            input offset
     * @param inputLen
     *            input length
     */
    protected void engineUpdateAAD(byte[] input, int inputOffset, int inputLen) {
        // Copies exactly the requested slice so the engine receives an array of inputLen bytes.
        byte[] text = new byte[inputLen];
        System.arraycopy(input, inputOffset, text, 0, inputLen);
        engine.setAAD(text);
    }

    /**
     * Adds additional GCM Authentication String which is used for the final tag
     *
     * @param buffer
     *            AAD Input
     */
    protected void engineUpdateAAD(ByteBuffer buffer) {
        // Takes all remaining bytes, which leaves the buffer's position at its limit.
        byte[] text = new byte[buffer.remaining()];
        buffer.get(text, 0, text.length);
        engine.setAAD(text);
    }

    /**
     * Size in bits is 8 times the encoded length, so a 32-byte key gives 256; lengths AesCrypt
     * rejects throw InvalidKeyException.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        byte[] encoded = key.getEncoded();
        if (!AesCrypt.isValidKeySize(encoded.length))
            throw new InvalidKeyException(strings[14] + encoded.length + strings[13]);
        return (8 * encoded.length);
    }

    /*
     * BigInteger.toByteArray may put a leading zero sign byte in front of a value whose
     * most significant bit is set. This method strips that sign byte from the given encoding.
     */
    private byte[] stripSignByte(byte bytes[]) {
        // Strips only an odd-length array of more than one byte that starts with 0x00 followed by
        // a byte with its top bit set. For example {0x00, 0x80, 0x00} becomes {0x80, 0x00}, and
        // {0x00, 0xFF} is kept.
        if (bytes != null && bytes.length > 1 && (bytes.length % 2) == 1
                && bytes[0] == (byte) 0 && (bytes[1] & 0x80) == 0x80) {
            byte stripped[] = new byte[bytes.length - 1];
            // Remove the leading zero.
            System.arraycopy(bytes, 1, stripped, 0, stripped.length);
            bytes = stripped;
        }
        return (bytes);
    }

    /**
     * Messages and algorithm names used throughout the class, read by index.
     */
    private static final String[] strings;

    // Decodes the XOR-masked message table.
    static {
        // Each pass XORs every char with a mask chosen by position mod 5 and stores the result in
        // table[j]. Because i starts at -1, the default case fills slot 0, case k fills slot k +
        // 1, and case 13 fills slot 14 and ends the loop.
        String table[] = new String[15];
        int i = -1, j = 0;
        String s = "";
        decode:
        while (true) {
            char[] chars = s.toCharArray();
            int m = chars.length;
            for (int l = 0; m > l; l++) {
                int mask;
                switch (l % 5) {
                    case 0:
                        mask = 22;
                        break;
                    case 1:
                        mask = 19;
                        break;
                    case 2:
                        mask = 89;
                        break;
                    case 3:
                        mask = 64;
                        break;
                    default:
                        mask = 81;
                        break;
                }
                chars[l] = (char) (chars[l] ^ mask);
            }
            s = new String(chars).intern();
            switch (i) {
                case 0:
                    table[j] = s;
                    j = 2;
                    s = "";
                    break;
                case 1:
                    table[j] = s;
                    j = 3;
                    s = "";
                    break;
                case 2:
                    table[j] = s;
                    j = 4;
                    s = "";
                    break;
                case 3:
                    table[j] = s;
                    j = 5;
                    s = "";
                    break;
                case 4:
                    table[j] = s;
                    j = 6;
                    s = "";
                    break;
                case 5:
                    table[j] = s;
                    j = 7;
                    s = "";
                    break;
                case 6:
                    table[j] = s;
                    j = 8;
                    s = "";
                    break;
                case 7:
                    table[j] = s;
                    j = 9;
                    s = "";
                    break;
                case 8:
                    table[j] = s;
                    j = 10;
                    s = "";
                    break;
                case 9:
                    table[j] = s;
                    j = 11;
                    s = "";
                    break;
                case 10:
                    table[j] = s;
                    j = 12;
                    s = "";
                    break;
                case 11:
                    table[j] = s;
                    j = 13;
                    s = "";
                    break;
                case 12:
                    table[j] = s;
                    j = 14;
                    s = "";
                    break;
                case 13:
                    table[j] = s;
                    break decode;
                default:
                    table[j] = s;
                    j = 1;
                    s = "";
                    break;
            }
            i++;
        }
        strings = table;
    }
}
