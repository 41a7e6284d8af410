/*
 * A javax.crypto CipherSpi for a DES-family block cipher with an 8-byte block and a 24-byte key.
 * It couples three objects: the block engine, a chaining-mode object picked by name, and an
 * optional padding object. The mode must be chosen before the padding, because the padding rules
 * check modeId and some modes clear the padding. After init sets the direction and IV, update runs
 * whole segments through the mode and keeps the unprocessed tail in a shared buffer. doFinal joins
 * that tail with the last input, pads or unpads it, runs the mode's final step and then resets the
 * buffering state. Temporary plaintext arrays are zeroed in finally blocks.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Every entry point reads and writes the same buffering fields, so an instance carries one
 * operation at a time. Both init and doFinal reset those fields, so an instance can be reused.
 */
public final class DESedeCipher extends CipherSpi implements DESedeVariant {
    
    /**
     * Holds the unprocessed tail between update calls. Sixteen bytes suffice: after an update at
     * most blockSize-1 bytes remain, plus either the 9-byte CTS holdback or the 8-byte unpadding
     * reserve, and neither sum exceeds 16.
     */
    private byte[] buffer;
    /**
     * Segment size in bytes consumed per step: 8 for the block modes, the parsed size for CFB and
     * OFB with a bit suffix, and 1 for CTR. engineGetBlockSize still reports 8.
     */
    private int blockSize = 0;
    /**
     * Count of valid bytes at the front of buffer.
     */
    private int bufferedBytes = 0;
    /**
     * Bytes that update must always leave unprocessed for doFinal; only the CTS branch sets this,
     * to 9.
     */
    private int holdback = 0;
    /**
     * For segment sizes below 8, the bytes still needed to reach the next 8-byte boundary of the
     * stream, where 8 means aligned. It drives the predicted output size and the final pad length.
     */
    private int blockPosition = 8;
    /**
     * Null means no padding; the CTR and CTS branches force it to null.
     */
    private Padding padding = null;
    /**
     * Chaining-mode object that does the real encrypt and decrypt work on top of engine.
     */
    private BlockCipher mode = null;
    /**
     * Selects branches throughout the class; it is compared against the MODE_ constants below.
     */
    protected int modeId;
    // set for the decrypt and unwrap operation modes
    private boolean decrypting = false;
    protected final static int MODE_ECB = 0;
    protected final static int MODE_CBC = 1;
    protected final static int MODE_CFB = 2;
    protected final static int MODE_OFB = 3;
    protected final static int MODE_PCBC = 4;
    protected final static int MODE_CTR = 5;
    private final static int MODE_CTS = 6;
    /**
     * Block engine shared by every mode object this instance creates.
     */
    protected DesBaseEngine engine;
    
    /**
     * Default cipher: ECB mode with Pkcs5Padding.
     */
    public DESedeCipher() {
        buffer = null;
        // Refuses to build an instance when the provider's verification of this class fails,
        // before any state exists.
        if (!IBMJCE.isClassVerified(getClass()))
        {
            throw new SecurityException(strings[6]);
        }
        try
        {
            createEngine();
            blockSize = 8;
            buffer = new byte[16];
            modeId = MODE_ECB;
            EcbMode ecbMode = new EcbMode();
            ecbMode.setCipher(engine);
            mode = ecbMode;
            padding = new Pkcs5Padding();
        }
        catch(NoSuchAlgorithmException e) { }
    }

    /**
     * Builds the cipher from a mode name and a padding name. The ECB name in strings[19] is
     * handled here directly; any other name goes through engineSetMode, which throws for unknown
     * names.
     */
    public DESedeCipher(String modeName, String paddingName)
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        buffer = null;
        if (!IBMJCE.isClassVerified(getClass()))
        {
            throw new SecurityException(strings[6]);
        } else
        {
            createEngine();
            blockSize = 8;
            buffer = new byte[16];
            if (modeName.equalsIgnoreCase(strings[19]))
            {
                modeId = MODE_ECB;
                EcbMode ecbMode = new EcbMode();
                ecbMode.setCipher(engine);
                mode = ecbMode;
            } else
            {
                engineSetMode(modeName);
            }
            // engineSetPadding accepts the strings[15] name without creating a padding object, so
            // the constructor creates the Pkcs5Padding itself. For CTR and CTS it defers to
            // engineSetPadding, which then throws.
            if (paddingName.equalsIgnoreCase(strings[15]) && modeId != MODE_CTR && modeId != MODE_CTS)
            {
                padding = new Pkcs5Padding();
            } else
            {
                engineSetPadding(paddingName);
            }
            return;
        }
    }

    /**
     * Overridable hook that supplies the block engine; mode objects built later in the constructor
     * and in engineSetMode are bound to this engine.
     */
    protected void createEngine()
    {
        engine = new DesBaseEngine();
    }

    /**
     * Replaces the mode object by name. Names are upper-cased with an English locale, so matching
     * does not depend on the default locale. Segment-mode names may carry a bit-count suffix. The
     * CTR and CTS branches clear padding, so a padding chosen before the mode is lost.
     */
    protected void engineSetMode(String modeName)
        throws NoSuchAlgorithmException
    {
        if (modeName == null)
        {
            throw new NoSuchAlgorithmException(strings[30]);
        }
        String upperName = modeName.toUpperCase(Locale.ENGLISH);
        // The ECB name returns without touching the current mode object.
        if (upperName.equals(strings[19]))
        {
            return;
        }
        if (upperName.equals(strings[27]))
        {
            modeId = MODE_CBC;
            CBCMode cbcMode = new CBCMode();
            cbcMode.setCipher(engine);
            mode = cbcMode;
        } else
        if (upperName.equals(strings[14]))
        {
            modeId = MODE_CTS;
            mode = new StealingFeedbackMode(engine);
            // Keeps at least one full block plus one byte back from update, so doFinal always
            // receives the final blocks that ciphertext stealing processes together.
            holdback = 9;
            padding = null;
        } else
        if (upperName.startsWith(strings[33]))
        {
            modeId = MODE_CFB;
            blockSize = parseFeedbackSize(modeName, strings[33].length(), 8);
            FeedbackModeCipher feedbackModeCipher = new FeedbackModeCipher(blockSize);
            feedbackModeCipher.setCipher(engine);
            mode = feedbackModeCipher;
        } else
        if (upperName.startsWith(strings[31]))
        {
            modeId = MODE_OFB;
            blockSize = parseFeedbackSize(modeName, strings[31].length(), 8);
            OfbMode ofbMode = new OfbMode(blockSize);
            ofbMode.setCipher(engine);
            mode = ofbMode;
        } else
        if (upperName.equals(strings[28]))
        {
            modeId = MODE_PCBC;
            PcbcMode2 pcbcMode = new PcbcMode2();
            pcbcMode.setCipher(engine);
            mode = pcbcMode;
        } else
        if (upperName.equals(strings[13]))
        {
            modeId = MODE_CTR;
            CtrMode ctrMode = new CtrMode();
            ctrMode.setCipher(engine);
            mode = ctrMode;
            // A one-byte segment with no holdback or padding means update processes every byte it
            // gets and never buffers.
            blockSize = 1;
            padding = null;
        } else
        {
            // Any name not matched above is refused, leaving the current mode in place.
            throw new NoSuchAlgorithmException((new StringBuilder()).append(strings[32]).append(modeName).append(strings[29]).toString());
        }
    }

    /**
     * Turns the text after prefixLength into a segment size in bytes. No suffix returns
     * defaultSize. A suffix of 16 gives 16 >> 3 = 2 bytes. A suffix of 12 fails the multiple-of-8
     * check, 72 gives 9 bytes and fails the size cap, and non-numeric text fails parsing.
     */
    private static int parseFeedbackSize(String modeName, int prefixLength, int defaultSize)
        throws NoSuchAlgorithmException
    {
        int size = defaultSize;
        if (modeName.length() > prefixLength)
        {
            int bits;
            try
            {
                bits = Integer.valueOf(modeName.substring(prefixLength)).intValue();
                size = bits >> 3;
            }
            catch(NumberFormatException e)
            {
                throw new NoSuchAlgorithmException((new StringBuilder()).append(strings[2]).append(modeName).append(strings[1]).toString());
            }
            if(bits % 8 != 0 || size > defaultSize)
            {
                throw new NoSuchAlgorithmException((new StringBuilder()).append(strings[0]).append(modeName).toString());
            }
        }
        return size;
    }

    /**
     * strings[10] clears padding and strings[12] installs an 8-byte BlockPadding. strings[15]
     * leaves the current padding object unchanged but is refused for CTR and CTS; any other name
     * throws.
     */
    protected void engineSetPadding(String paddingName)
        throws NoSuchPaddingException
    {
        if (paddingName == null)
        {
            throw new NoSuchPaddingException(strings[8]);
        }
        if (paddingName.equalsIgnoreCase(strings[10]))
        {
            padding = null;
        } else
        if (paddingName.equalsIgnoreCase(strings[12]))
        {
            padding = new BlockPadding(8);
        } else
        if (paddingName.equalsIgnoreCase(strings[15]))
        {
            if (mode != null && (modeId == MODE_CTR || modeId == MODE_CTS))
            {
                padding = null;
                throw new NoSuchPaddingException((modeId == MODE_CTR ? strings[13] : strings[14]) + strings[9]);
            }
        } else
        {
            throw new NoSuchPaddingException((new StringBuilder()).append(strings[11]).append(paddingName).append(strings[1]).toString());
        }
    }

    /**
     * Always the 8-byte cipher block, even when the mode consumes smaller segments.
     */
    protected int engineGetBlockSize()
    {
        return 8;
    }

    /**
     * Predicts the bytes produced for inputLen more bytes. Without padding, or while decrypting,
     * it is buffered plus new bytes, since that output never exceeds its input. For padded segment
     * modes it rounds up to the next 8-byte boundary using blockPosition: with blockPosition 8, a
     * total of 13 gives 13 + 8 - 5 = 16 and a total of 5 gives 8. For 8-byte blocks the padding
     * object supplies the pad length.
     */
    protected int engineGetOutputSize(int inputLen)
    {
        int total = bufferedBytes + inputLen;
        if (padding == null)
        {
            return total;
        }
        if (decrypting)
        {
            return total;
        }
        if (blockSize != 8)
        {
            return total >= blockPosition ? total + 8 - (total - blockPosition) % 8 : blockPosition;
        } else
        {
            return total + padding.padLength(total);
        }
    }

    /**
     * The cast relies on each non-ECB mode object implementing FeedbackCipher; ECB has no IV and
     * returns null.
     */
    protected byte[] engineGetIV()
    {
        return modeId != MODE_ECB ? ((FeedbackCipher)mode).getIV() : null;
    }

    /**
     * Init with no parameters. Non-ECB decryption needs the IV used to encrypt, so it is refused.
     * Encryption draws a fresh 8-byte IV from random, or from a new SecureRandom when random is
     * null.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        if (opmode == javax.crypto.Cipher.DECRYPT_MODE || opmode == javax.crypto.Cipher.UNWRAP_MODE)
        {
            if (modeId != MODE_ECB)
            {
                throw new InvalidKeyException(strings[18]);
            }
            decrypting = true;
        } else
        {
            decrypting = false;
        }
        if (key == null)
        {
            throw new InvalidKeyException(strings[17]);
        }
        // Discards any tail left from an unfinished operation.
        bufferedBytes = 0;
        blockPosition = 8;
        if (modeId == MODE_ECB)
        {
            mode.init(key);
            engine.setEncryptMode(!decrypting);
            return;
        }
        // CTR always runs the forward direction, because counter-mode decryption is the same
        // operation as encryption.
        if (modeId == MODE_CTR)
        {
            decrypting = false;
        }
        byte[] iv = new byte[8];
        (random != null ? random : new SecureRandom()).nextBytes(iv);
        try
        {
            mode.init(key, new IvParameterSpec(iv));
            engine.setEncryptMode(!decrypting);
        }
        catch(InvalidAlgorithmParameterException e) { }
    }

    /**
     * Accepts only an IvParameterSpec. With no spec, decryption outside ECB is refused. Encryption
     * without a spec takes an IV from random when one is given, or otherwise uses the mode's
     * key-only init.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (opmode == javax.crypto.Cipher.DECRYPT_MODE || opmode == javax.crypto.Cipher.UNWRAP_MODE)
        {
            if (modeId != MODE_ECB && params == null)
            {
                throw new InvalidAlgorithmParameterException(strings[18]);
            }
            decrypting = true;
        } else
        {
            decrypting = false;
        }
        if (key == null)
        {
            throw new InvalidKeyException(strings[17]);
        }
        bufferedBytes = 0;
        blockPosition = 8;
        if (modeId == MODE_ECB)
        {
            mode.init(key);
            engine.setEncryptMode(!decrypting);
            return;
        }
        if (modeId == MODE_CTR)
        {
            decrypting = false;
        }
        if (params != null)
        {
            if (!(params instanceof IvParameterSpec))
            {
                throw new InvalidAlgorithmParameterException(strings[7]);
            }
            mode.init(key, params);
            // CFB and OFB run the engine forwards in both directions, since both only ever encrypt
            // the feedback register; the other modes follow the operation.
            if (modeId == MODE_CFB || modeId == MODE_OFB)
            {
                engine.setEncryptMode(true);
            } else
            {
                engine.setEncryptMode(!decrypting);
            }
        } else
        if (random == null)
        {
            mode.init(key);
            if (modeId == MODE_CFB || modeId == MODE_OFB)
            {
                engine.setEncryptMode(true);
            } else
            {
                engine.setEncryptMode(!decrypting);
            }
        } else
        {
            byte[] iv = new byte[8];
            random.nextBytes(iv);
            mode.init(key, new IvParameterSpec(iv));
            if (modeId == MODE_CFB || modeId == MODE_OFB)
            {
                engine.setEncryptMode(true);
            } else
            {
                engine.setEncryptMode(!decrypting);
            }
        }
    }

    /**
     * Pulls an IvParameterSpec out of the parameters and delegates. Null parameters pass a null
     * spec, so the spec-based rules above apply unchanged.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        IvParameterSpec ivSpec = null;
        if (params != null)
        {
            try
            {
                ivSpec = params.getParameterSpec(IvParameterSpec.class);
            }
            catch (InvalidParameterSpecException e)
            {
                throw new InvalidAlgorithmParameterException(strings[7]);
            }
        }
        engineInit(opmode, key, ivSpec, random);
    }

    /**
     * Sizes a scratch array with engineGetOutputSize, fills it through the array-output update and
     * returns it directly, or a trimmed copy when fewer bytes were written. When decrypting, the
     * scratch holds plaintext, so its used part is zeroed after copying.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        byte[] result = null;
        try
        {
            byte[] output = new byte[engineGetOutputSize(inputLen)];
            int written = engineUpdate(input, inputOffset, inputLen, output, 0);
            if (written == output.length)
            {
                result = output;
            } else
            {
                result = new byte[written];
                System.arraycopy(output, 0, result, 0, written);
                if (decrypting)
                {
                    Arrays.fill(output, 0, written, (byte)0);
                }
            }
        }
        catch(ShortBufferException e) { }
        return result;
    }

    /**
     * Processes as many whole segments as the buffered tail plus the new input allow, writes them
     * to output and stores the rest in buffer. Returns the bytes written, which is processLen.
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException
    {
        // Plaintext temporaries registered here are zeroed in the finally block on every exit,
        // exceptions included; update registers at most two.
        byte[][] toWipe = new byte[5][];
        int wipeCount = 0;
        int available;
        try
        {
            // If input and output are the same array and their ranges overlap, the input is copied
            // first so that writing output cannot overwrite bytes not yet read.
            if (input == output && (inputOffset == outputOffset
                || inputOffset < outputOffset
                    && outputOffset < inputOffset + inputLen
                || inputOffset > outputOffset
                    && inputOffset < outputOffset
                        + engineGetOutputSize(inputLen)))
            {
                byte[] inputCopy = new byte[inputLen];
                System.arraycopy(input, inputOffset, inputCopy, 0, inputLen);
                input = inputCopy;
                inputOffset = 0;
                // When encrypting the copy is plaintext and is wiped; when decrypting it is
                // ciphertext.
                if (!decrypting)
                {
                    toWipe[wipeCount++] = inputCopy;
                }
            }
            // Bytes eligible this call are everything minus the holdback. When decrypting with
            // padding, a further full block is subtracted, because the last block carries the
            // padding and only doFinal may strip it.
            available = (bufferedBytes + inputLen) - holdback;
            if (padding != null && decrypting)
            {
                available -= 8;
            }
            // Rounds down to whole segments. Decrypting with padding, 0 buffered and 20 new bytes
            // gives available 12 and processLen 8, and 12 bytes are kept.
            int processLen = available > 0 ? available - available % blockSize : 0;
            // Room is checked only for processLen, the bytes this call writes; the remainder goes
            // into buffer.
            if (output == null || output.length - outputOffset < processLen)
            {
                throw new ShortBufferException((new StringBuilder()).append(strings[21]).append(processLen).append(strings[20]).toString());
            }
            if (processLen != 0)
            {
                byte[] chunk = new byte[processLen];
                // Processed bytes come from the buffer first, then from input. In CTS, 12 buffered
                // and 6 new gives processLen 8, all taken from the buffer, leaving 4 old and 6 new
                // bytes.
                int fromInput = processLen - bufferedBytes;
                int fromBuffer = bufferedBytes;
                if (fromInput < 0)
                {
                    fromInput = 0;
                    fromBuffer = processLen;
                }
                if (bufferedBytes != 0)
                {
                    System.arraycopy(buffer, 0, chunk, 0, fromBuffer);
                }
                if (fromInput > 0)
                {
                    System.arraycopy(input, inputOffset, chunk, fromBuffer, fromInput);
                }
                if (!decrypting)
                {
                    toWipe[wipeCount++] = chunk;
                }
                try
                {
                    if (decrypting)
                    {
                        mode.decrypt(chunk, 0, processLen, output, outputOffset);
                    } else
                    {
                        mode.encrypt(chunk, 0, processLen, output, outputOffset);
                    }
                }
                catch(IllegalBlockSizeException e) { }
                // Advances the 8-byte boundary tracker for small segments. blockPosition 8 with
                // processLen 3 leaves 5; a following processLen of 6 gives 8 - (6 - 5) % 8 = 7.
                if (blockSize != 8)
                {
                    if (processLen < blockPosition)
                    {
                        blockPosition -= processLen;
                    } else
                    {
                        blockPosition = 8 - (processLen - blockPosition) % 8;
                    }
                }
                // Moves input past what was consumed and shifts the unused buffer bytes to its
                // front, so buffered bytes stay ahead of new ones in stream order.
                inputLen -= fromInput;
                inputOffset += fromInput;
                int outputEnd = outputOffset + processLen;
                bufferedBytes -= fromBuffer;
                if (bufferedBytes > 0)
                {
                    System.arraycopy(buffer, fromBuffer, buffer, 0, bufferedBytes);
                }
            }
            // Unprocessed input is appended after the remaining buffered tail.
            if (inputLen > 0)
            {
                System.arraycopy(input, inputOffset, buffer, bufferedBytes, inputLen);
            }
            bufferedBytes += inputLen;
            // available is reused as the return value: the count written to output.
            available = processLen >= 0 ? processLen : 0;
        }
        finally
        {
            if (toWipe != null)
            {
                for (int n = 0; n < wipeCount; n++)
                {
                    Arrays.fill(toWipe[n], (byte)0);
                }

            }
        }
        return available;
    }

    /**
     * Same pattern as the array update. For padded decryption the scratch size is an upper bound,
     * and the result is trimmed to the unpadded length.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        byte[] result = null;
        try
        {
            byte[] output = new byte[engineGetOutputSize(inputLen)];
            int written = engineDoFinal(input, inputOffset, inputLen, output, 0);
            if (written < output.length)
            {
                result = new byte[written];
                if (written != 0)
                {
                    System.arraycopy(output, 0, result, 0, written);
                    if (decrypting)
                    {
                        Arrays.fill(output, 0, written, (byte)0);
                    }
                }
            } else
            {
                result = output;
            }
        }
        catch(ShortBufferException e) { }
        return result;
    }

    /**
     * Finishes the operation. It joins the buffered tail with the last input, pads before
     * encrypting or unpads after decrypting, and writes the result. It then clears all buffering
     * state so the same key can start again.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
        byte[][] toWipe = new byte[5][];
        int wipeCount = 0;
        try
        {
            // Same overlap guard as in update, so in-place calls read their input before output is
            // written.
            if (input == output && (inputOffset == outputOffset
                || inputOffset < outputOffset
                    && outputOffset < inputOffset + inputLen
                || inputOffset > outputOffset
                    && inputOffset < outputOffset
                        + engineGetOutputSize(inputLen)))
            {
                byte[] inputCopy = new byte[inputLen];
                System.arraycopy(input, inputOffset, inputCopy, 0, inputLen);
                input = inputCopy;
                inputOffset = 0;
                if (!decrypting)
                {
                    toWipe[wipeCount++] = inputCopy;
                }
            }
            // total is every byte still to process, buffered and new.
            int total = bufferedBytes + inputLen;
            int outputLen = total;
            int padLen = 0;
            // For segment modes the pad length is the distance to the next 8-byte boundary.
            // blockPosition 5 with a total of 2 leaves 3, so 3 pad bytes; ending exactly on a
            // boundary gives 8, a whole pad block.
            if (blockSize != 8)
            {
                if (total < blockPosition)
                {
                    blockPosition -= total;
                } else
                {
                    blockPosition = 8 - (total - blockPosition) % 8;
                }
                padLen = blockPosition;
            } else
            if (padding != null)
            {
                padLen = padding.padLength(total);
            }
            // In segment modes, padded ciphertext that does not end on an 8-byte boundary cannot
            // carry a whole pad block, so it is rejected before any work.
            if (blockPosition > 0 && blockPosition != 8 && padding != null && decrypting)
            {
                throw new IllegalBlockSizeException(strings[25]);
            }
            if (!decrypting && padding != null)
            {
                outputLen += padLen;
            }
            // Padded decryption skips this upfront check, since its final length is known only
            // after unpadding; it is checked again below.
            if (output == null || output.length - outputOffset < outputLen && (!decrypting || padding == null))
            {
                throw new ShortBufferException((new StringBuilder()).append(strings[26]).append(output.length - outputOffset).append(strings[22]).append(outputLen).append(strings[24]).toString());
            }
            byte[] unpadBuffer = null;
            int written;
            // Padded encryption copies the tail and the input into one array sized for the padded
            // length. The padding object fills the last padLen bytes, and everything is processed
            // in a single final call.
            if (padding != null && !decrypting)
            {
                byte[] padded = new byte[outputLen];
                if (bufferedBytes != 0)
                {
                    System.arraycopy(buffer, 0, padded, 0, bufferedBytes);
                }
                if (inputLen != 0)
                {
                    System.arraycopy(input, inputOffset, padded, bufferedBytes, inputLen);
                }
                toWipe[wipeCount++] = padded;
                padding.padWithLen(padded, total, padLen);
                written = processBlocks(padded, 0, output, outputOffset, outputLen);
            } else
            {
                byte[] target = output;
                int targetOffset = outputOffset;
                // Padded decryption writes into a private array first, so padding bytes never
                // reach the caller's output, and a bad pad leaves output unwritten.
                if (padding != null)
                {
                    unpadBuffer = new byte[total];
                    target = unpadBuffer;
                    targetOffset = 0;
                    if (decrypting)
                    {
                        toWipe[wipeCount++] = unpadBuffer;
                    }
                }
                // With nothing buffered, the input is processed from where it lies.
                if (bufferedBytes == 0)
                {
                    written = processBlocks(input, inputOffset, target, targetOffset, inputLen);
                } else
                {
                    // Otherwise the tail and the input are joined so the mode sees one contiguous
                    // stream.
                    byte[] joined = new byte[total];
                    System.arraycopy(buffer, 0, joined, 0, bufferedBytes);
                    if (inputLen != 0)
                    {
                        System.arraycopy(input, inputOffset, joined, bufferedBytes, inputLen);
                    }
                    if (!decrypting)
                    {
                        toWipe[wipeCount++] = joined;
                    }
                    written = processBlocks(joined, 0, target, targetOffset, total);
                }
            }
            if (decrypting && padding != null)
            {
                int unpadded;
                // A negative result from unpad signals invalid padding. Otherwise it is the
                // plaintext length, which is checked against the caller's space before copying.
                if ((unpadded = padding.unpad(unpadBuffer, 0, written)) < 0)
                {
                    throw new BadPaddingException(strings[23]);
                }
                written = unpadded;
                if (output.length - outputOffset < written)
                {
                    throw new ShortBufferException((new StringBuilder()).append(strings[26]).append(output.length - outputOffset).append(strings[22]).append(written).append(strings[24]).toString());
                }
                for (int n = 0; n < written; n++)
                {
                    output[outputOffset + n] = unpadBuffer[n];
                }
            }
            // Resets the boundary tracker and buffer count and asks any non-ECB mode to reset,
            // ready for the next operation.
            bufferedBytes = 0;
            blockPosition = 8;
            if (modeId != MODE_ECB)
            {
                ((FeedbackCipher)mode).reset();
            }
            // While encrypting, the buffer held plaintext tail bytes, so it is wiped as well.
            if (!decrypting && buffer != null)
            {
                toWipe[wipeCount++] = buffer;
            }
            return written;
        }
        finally
        {
            if (toWipe != null)
            {
                for (int n = 0; n < wipeCount; n++)
                {
                    Arrays.fill(toWipe[n], (byte)0);
                }

            }
        }
    }

    /**
     * Runs the mode's final step over len bytes and returns len. ECB, CBC and PCBC require a
     * multiple of blockSize, and the error text depends on whether padding is set; CFB, OFB, CTR
     * and CTS accept any length. Null or empty input writes nothing and returns 0.
     */
    private int processBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int len)
        throws IllegalBlockSizeException
    {
        if (input == null || len == 0)
        {
            return 0;
        }
        if (modeId != MODE_CFB && modeId != MODE_OFB && modeId != MODE_CTR && modeId != MODE_CTS && len % blockSize != 0)
        {
            if (padding != null)
            {
                throw new IllegalBlockSizeException((new StringBuilder()).append(strings[3]).append(blockSize).append(strings[5]).toString());
            } else
            {
                throw new IllegalBlockSizeException((new StringBuilder()).append(strings[4]).append(blockSize).append(strings[5]).toString());
            }
        }
        if (decrypting)
        {
            mode.decryptFinal(input, inputOffset, len, output, outputOffset);
        } else
        {
            mode.encryptFinal(input, inputOffset, len, output, outputOffset);
        }
        return len;
    }

    /**
     * ECB has no IV and so no parameters. Otherwise the current IV is wrapped in
     * AlgorithmParameters from the algorithm and provider named in strings[37] and strings[35],
     * and lookup or init failures become unchecked exceptions.
     */
    protected AlgorithmParameters engineGetParameters()
    {
        if (modeId == MODE_ECB)
        {
            return null;
        }
        byte[] iv = engineGetIV();
        if (iv == null)
        {
            return null;
        }
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        AlgorithmParameters params;
        try
        {
            params = AlgorithmParameters.getInstance(strings[37], strings[35]);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(strings[34]);
        }
        catch (NoSuchProviderException e)
        {
            throw new RuntimeException(strings[34]);
        }
        try
        {
            params.init(ivSpec);
        }
        catch (InvalidParameterSpecException e)
        {
            throw new RuntimeException(strings[36]);
        }
        return params;
    }

    /**
     * Accepts only a 24-byte encoding, three 8-byte DES keys. It reports 168 bits because each key
     * byte carries 7 key bits and one parity bit: 24 × 7 = 168.
     */
    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        if(key.getEncoded().length != 24)
        {
            throw new InvalidKeyException();
        } else
        {
            return 168;
        }
    }

    /**
     * Encrypts the key's encoded form through doFinal with the current state and IV; a missing or
     * empty encoding is rejected first.
     */
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] wrapped = null;
        try
        {
            byte[] encoded = key.getEncoded();
            if(encoded == null || encoded.length == 0)
            {
                throw new InvalidKeyException(strings[16]);
            }
            wrapped = engineDoFinal(encoded, 0, encoded.length);
        }
        catch(BadPaddingException e) { }
        return wrapped;
    }

    /**
     * Decrypts the wrapped bytes through doFinal and rebuilds a key of the requested type from
     * them. Padding and block-length failures are reported as InvalidKeyException, and an
     * unrecognised type falls through to return null.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key key = null;
        byte[] encoded;
        try
        {
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch(BadPaddingException e)
        {
            throw new InvalidKeyException();
        }
        catch(IllegalBlockSizeException e)
        {
            throw new InvalidKeyException();
        }
        switch(wrappedKeyType)
        {
        case javax.crypto.Cipher.PUBLIC_KEY:
            key = ConstructKeys.decodePublicKey(encoded, wrappedKeyAlgorithm);
            break;

        case javax.crypto.Cipher.PRIVATE_KEY:
            key = ConstructKeys.decodePrivateKey(encoded, wrappedKeyAlgorithm);
            break;

        case javax.crypto.Cipher.SECRET_KEY:
            key = ConstructKeys.makeSecretKey(encoded, wrappedKeyAlgorithm);
            break;

        default:
            break;
        }
        return key;
    }
    /**
     * Message and name table filled once by the static initializer below and read by fixed index
     * throughout the class.
     */
    private static final String strings[];
    /**
     * Builds the 38 entries in order. Each pass XORs every character of the source text with a
     * mask chosen by its position modulo 5, interns the result and stores it at index. next acts
     * as a state counter starting at -1: the first pass hits default and fills entry 0, cases 0 to
     * 35 fill entries 1 to 36, and case 36 fills entry 37 and leaves the loop.
     */
    static
    {
        String table[] = new String[38];
        String target[] = table;
        int index = 0;
        String encoded = "";
        byte next = -1;
        do
        {
            byte current = next;
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            char work[] = chars;
            for(int pos = 0; length > pos;)
            {
            	char ch = work[pos];
                int mask;
                // The mask repeats with a period of five character positions.
                switch(pos % 5)
                {
                case 0: // '\0'
                    mask = 127;
                    break;

                case 1: // '\001'
                    mask = 117;
                    break;

                case 2: // '\002'
                    mask = 89;
                    break;

                case 3: // '\003'
                    mask = 56;
                    break;

                default:
                    mask = 58;
                    break;
                }
                work[pos] = (char)(ch ^ mask);
                pos++;
            }
            String decoded = (new String(work)).intern();
            switch(current)
            {
            // Reached only on the first pass, since next starts at -1.
            default:
                target[index] = decoded;
                encoded = "";
                next = 0;
                target = table;
                index = 1;
                continue;

            case 0: // '\0'
                target[index] = decoded;
                encoded = "";
                next = 1;
                target = table;
                index = 2;
                continue;

            case 1: // '\001'
                target[index] = decoded;
                encoded = "";
                next = 2;
                target = table;
                index = 3;
                continue;

            case 2: // '\002'
                target[index] = decoded;
                encoded = "";
                next = 3;
                target = table;
                index = 4;
                continue;

            case 3: // '\003'
                target[index] = decoded;
                encoded = "";
                next = 4;
                target = table;
                index = 5;
                continue;

            case 4: // '\004'
                target[index] = decoded;
                encoded = "";
                next = 5;
                target = table;
                index = 6;
                continue;

            case 5: // '\005'
                target[index] = decoded;
                encoded = "";
                next = 6;
                target = table;
                index = 7;
                continue;

            case 6: // '\006'
                target[index] = decoded;
                encoded = "";
                next = 7;
                target = table;
                index = 8;
                continue;

            case 7: // '\007'
                target[index] = decoded;
                encoded = "";
                next = 8;
                target = table;
                index = 9;
                continue;

            case 8: // '\b'
                target[index] = decoded;
                encoded = "";
                next = 9;
                target = table;
                index = 10;
                continue;

            case 9: // '\t'
                target[index] = decoded;
                encoded = "";
                next = 10;
                target = table;
                index = 11;
                continue;

            case 10: // '\n'
                target[index] = decoded;
                encoded = "";
                next = 11;
                target = table;
                index = 12;
                continue;

            case 11: // '\013'
                target[index] = decoded;
                encoded = "";
                next = 12;
                target = table;
                index = 13;
                continue;

            case 12: // '\f'
                target[index] = decoded;
                encoded = "";
                next = 13;
                target = table;
                index = 14;
                continue;

            case 13: // '\r'
                target[index] = decoded;
                encoded = "";
                next = 14;
                target = table;
                index = 15;
                continue;

            case 14: // '\016'
                target[index] = decoded;
                encoded = "";
                next = 15;
                target = table;
                index = 16;
                continue;

            case 15: // '\017'
                target[index] = decoded;
                encoded = "";
                next = 16;
                target = table;
                index = 17;
                continue;

            case 16: // '\020'
                target[index] = decoded;
                encoded = "";
                next = 17;
                target = table;
                index = 18;
                continue;

            case 17: // '\021'
                target[index] = decoded;
                encoded = "";
                next = 18;
                target = table;
                index = 19;
                continue;

            case 18: // '\022'
                target[index] = decoded;
                encoded = "";
                next = 19;
                target = table;
                index = 20;
                continue;

            case 19: // '\023'
                target[index] = decoded;
                encoded = "";
                next = 20;
                target = table;
                index = 21;
                continue;

            case 20: // '\024'
                target[index] = decoded;
                encoded = "";
                next = 21;
                target = table;
                index = 22;
                continue;

            case 21: // '\025'
                target[index] = decoded;
                encoded = "";
                next = 22;
                target = table;
                index = 23;
                continue;

            case 22: // '\026'
                target[index] = decoded;
                encoded = "";
                next = 23;
                target = table;
                index = 24;
                continue;

            case 23: // '\027'
                target[index] = decoded;
                encoded = "";
                next = 24;
                target = table;
                index = 25;
                continue;

            case 24: // '\030'
                target[index] = decoded;
                encoded = "";
                next = 25;
                target = table;
                index = 26;
                continue;

            case 25: // '\031'
                target[index] = decoded;
                encoded = "";
                next = 26;
                target = table;
                index = 27;
                continue;

            case 26: // '\032'
                target[index] = decoded;
                encoded = "";
                next = 27;
                target = table;
                index = 28;
                continue;

            case 27: // '\033'
                target[index] = decoded;
                encoded = "";
                next = 28;
                target = table;
                index = 29;
                continue;

            case 28: // '\034'
                target[index] = decoded;
                encoded = "";
                next = 29;
                target = table;
                index = 30;
                continue;

            case 29: // '\035'
                target[index] = decoded;
                encoded = "";
                next = 30;
                target = table;
                index = 31;
                continue;

            case 30: // '\036'
                target[index] = decoded;
                encoded = "";
                next = 31;
                target = table;
                index = 32;
                continue;

            case 31: // '\037'
                target[index] = decoded;
                encoded = "";
                next = 32;
                target = table;
                index = 33;
                continue;

            case 32: // ' '
                target[index] = decoded;
                encoded = "";
                next = 33;
                target = table;
                index = 34;
                continue;

            case 33: // '!'
                target[index] = decoded;
                encoded = "";
                next = 34;
                target = table;
                index = 35;
                continue;

            case 34: // '"'
                target[index] = decoded;
                encoded = "";
                next = 35;
                target = table;
                index = 36;
                continue;

            case 35: // '#'
                target[index] = decoded;
                encoded = "";
                next = 36;
                target = table;
                index = 37;
                continue;

            // Last entry: this break leaves the switch, and the break after it ends the loop.
            case 36: // '$'
                target[index] = decoded;
                break;
            }
            break;
        } while(true);
        // The finished table is published to the static field only after every entry is filled.
        strings = table;
    }
}
