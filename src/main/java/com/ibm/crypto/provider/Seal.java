/*
 * Implements a stream cipher as a CipherSpi that never uses opmode, so encrypting and decrypting
 * are the same XOR. engineInit reads five little-endian key words and fills three word tables with
 * scheduleTables. encryptBlock turns a block number into 1024 keystream bytes, using those tables.
 * engineUpdate and engineDoFinal XOR input with keyStream and refill it whenever keyStreamOffset
 * reaches 1024. blockCounter and keyStreamOffset carry across update calls, and doFinal resets
 * both so the next message restarts at block 0. Wrap and unwrap run doFinal over a key's encoded
 * bytes.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class Seal
    extends CipherSpi
{
    /**
     * Block number passed to encryptBlock. It starts at 0 and grows by 4 per refill (0, 4, 8,
     * ...), so it stays a multiple of 4, which encryptBlock's sboxA reads depend on.
     */
    private int blockCounter = 0x0; // n counter
    /**
     * Index of the next unused keyStream byte. 0x400 means exhausted, which makes the first update
     * after init or doFinal generate block 0 before any XOR.
     */
    private int keyStreamOffset = 0x400;  // keystream bytes consumed

    /**
     * Holds one 1024-byte keystream block; it is allocated afresh in each engineInit.
     */
    private byte[] keyStream = null;

    /**
     * Added in the four 20-step rounds of scheduleTables, in this order.
     */
    private static final int constant1 = 0x5a827999;
    private static final int constant2 = 0x6ed9eba1;
    private static final int constant3 = 0x8f1bbcdc;
    private static final int constant4 = 0xca62c1d6;

    /**
     * Keeps bits 2..10, giving a multiple of 4 in 0..2044; dividing by 4 gives an sboxC index
     * 0..511, e.g. 0x12345678 & 0x7fc = 0x678, and 0x678 / 4 = 414.
     */
    private static final int indexMask = 0x7fc;

    // key variables
    private int[] state = null;

    // instance variables
    private int[] sboxA = null;
    /**
     * 256 words consumed four per output pass; 32 rounds of 2 passes use exactly 256.
     */
    private int[] sboxB = null;
    /**
     * 512 words, indexed only through indexMask / 4, so every lookup stays in range.
     */
    private int[] sboxC = null;

    //***************** Encryption functions ****************************
    private static int choose(int x, int y, int z)
    {
        // Takes each bit from y where x has a 1 and from z where x has a 0, e.g. x = -1 yields y.
        return z ^ (x & (y ^ z));
    }

    private static int parity(int x, int y, int z)
    {
        return x ^ y ^ z;
    }

    private static int majority(int x, int y, int z)
    {
        // Sets each bit that is set in at least two of the three inputs.
        return ((x & y) | (x & z) | (y & z));
    }

    private static int rotateLeft(int n, int x)
    {
        // The count comes first here but second in rotateRight; swapping them silently rotates by
        // the wrong amount.
        return (x << n) | (x >>> (32 - n));
    }

    private static int rotateRight(int x, int n)
    {
        // Takes the value first and the count second; every call in this class rotates by 8, 16,
        // 24 or 9.
        return (x >>> n) | (x << (32 - n));
    }

    //---------------- public functions -------------------------------------------------------------


    public Seal()
    {
        // perform runtime integrity check
        if(IBMJCE.isClassVerified(getClass()) == false)
            throw new SecurityException(strings[1]);
    }

    /**
     *
     * @param modeName String
     */
    public void engineSetMode(String modeName)
        throws NoSuchAlgorithmException
    {
        // Only a null mode name is accepted; any named mode is rejected.
        if(modeName!=null) throw new NoSuchAlgorithmException(strings[8]);
    }

    /**
     *
     * @param paddingName String
     */
    public void engineSetPadding(String paddingName)
        throws NoSuchPaddingException
    {
        // Every padding name is rejected, since output is always exactly as long as input.
        throw new NoSuchPaddingException(strings[0]);
    }

    protected int engineGetBlockSize()
    {
        // Zero marks a stream cipher, with no block alignment.
        return(0);
    }

    protected int engineGetOutputSize(int inputLen)
    {
        // One output byte per input byte, with no padding or tag.
        return(inputLen);
    }

    protected byte[] engineGetIV()
    {
        // No IV or parameters exist, so both getters return null.
        return(null);
    }

    protected AlgorithmParameters engineGetParameters()
    {
        return(null);
    }

    /**
     *
     * @param opmode int
     * @param key Key
     * @param random SecureRandom
     */
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
        throws InvalidKeyException
    {
        // Resetting here drops any keystream left from an earlier key, and offset 0x400 forces a
        // fresh block 0 on first use.
        blockCounter = 0;
        keyStreamOffset = 0x400;
        keyStream = new byte[0x400];

        // check for null object
        if(key == null)
            throw new InvalidKeyException(strings[3]);

        // check correct type
        if(key.getAlgorithm().equals(strings[5]) == false)
            throw new InvalidKeyException(strings[4]);

        // extract encoded key
        byte[] encodedKey = key.getEncoded();
        // Only the first 20 bytes are read; longer encodings pass this check and the rest is
        // ignored.
        if(encodedKey.length < 20) // 160 bit key
            throw new InvalidKeyException(strings[6]);

        // Word n comes from bytes n*4..n*4+3, lowest byte first.
        state = new int[5];
        for(int n=0; n<5; n++)
            state[n] = loadLittleEndian(encodedKey, n*4);

        //** build runtime S-boxes A, B and C
        sboxA = new int[256];
        // New arrays start at zero, and scheduleTables adds into them, so each entry ends up as
        // one compression output.
        sboxB = new int[256];
        sboxC = new int[512];

        // schedule S-boxes tables
        scheduleTables(sboxA, 0x666);
        scheduleTables(sboxB, 0x333);
        scheduleTables(sboxC, 0);
    }

    /**
     *
     * @param opmode int
     * @param key Key
     * @param params AlgorithmParameterSpec
     * @param random SecureRandom
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Parameters are ignored; only the key matters.
        engineInit(opmode, key, random);
    }

    /**
     *
     * @param opmode int
     * @param key Key
     * @param params AlgorithmParameters
     * @param random SecureRandom
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Same as above: params are dropped.
        engineInit(opmode, key, random);
    }

    /**
     *
     * @param input byte[]
     * @param inputOffset int
     * @param inputLen int
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        // The output starts at offset 0 with exactly inputLen bytes, so the size check in the
        // called overload cannot fail.
        byte[] output = new byte[inputLen];
        try {
            engineUpdate(input, inputOffset, inputLen, output, 0);
        } catch (ShortBufferException e) {
            // should not occur
        }
        return(output);
    }

    /**
     *
     * @param input byte[]
     * @param inputOffset int
     * @param inputLen int
     * @param output byte[]
     * @param outputOffset int
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException
    {

        // Counts the input bytes not yet processed.
        int count;
        byte[] buffer = null;
        int outputStart = outputOffset;

        // Checked before any keystream is used, so a rejected call leaves the stream position
        // unchanged.
        if(inputLen > output.length - outputOffset)
            throw new ShortBufferException(strings[9]);

        // copy the input first when it overlaps the output
        if(input == output &&
           (inputOffset == outputOffset ||
            (inputOffset < outputOffset && outputOffset < inputOffset+inputLen) ||
            (inputOffset > outputOffset && inputOffset < outputOffset+engineGetOutputSize(inputLen)))
        )
        {
            // When input and output share an array with overlapping ranges, writing output could
            // overwrite input not yet read, so the input is copied first.
            buffer = new byte[inputLen];
            System.arraycopy(input, inputOffset, buffer, 0, inputLen);
            input = buffer;
            inputOffset = 0;
        }

        count=inputLen;
        for(;count>0;)
        {
            if(keyStreamOffset >= 0x400)  // keystream block of 1024 bytes used up
            {
                keyStreamOffset = 0;
                // Fills all 1024 bytes and returns n+4, which becomes the next block number.
                blockCounter = encryptBlock(keyStream, blockCounter);
            }

            // Limits each chunk to the keystream left: with offset 1000 and 100 bytes to go, 24
            // are done now, then a refill, then 76.
            int numBytes = Math.min(count, 0x400-keyStreamOffset);

            count -= numBytes;
            for(;numBytes-->0;)
                output[outputOffset++] = (byte) (keyStream[keyStreamOffset++] ^ input[inputOffset++]);
        }

        // zero any critical data
        if(buffer != null)
            Arrays.fill(buffer, (byte) 0);

        // Always equals inputLen.
        return (outputOffset - outputStart); // total bytes returned
    }

    /**
     *
     * @param input byte[]
     * @param inputOffset int
     * @param inputLen int
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        byte[] output = null;
        try {
            // Exactly inputLen bytes at offset 0, so ShortBufferException cannot arise and the
            // empty catch is never reached.
            output = new byte[inputLen];
            engineDoFinal(input, inputOffset, inputLen, output,0);
        } catch (ShortBufferException e) {
        }
        return(output);
    }

    /**
     *
     * @param input byte[]
     * @param inputOffset int
     * @param inputLen int
     * @param output byte[]
     * @param outputOffset int
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
        byte[] buffer = null;
        int outputStart = outputOffset;
        // A null input is treated as empty, so the call only resets the stream.
        if (input == null) inputLen = 0;
        if((output.length - outputOffset) < inputLen)
            throw new ShortBufferException(strings[2]);

        // copy the input first when it overlaps the output
        if(input == output &&
           (inputOffset == outputOffset ||
            (inputOffset < outputOffset && outputOffset < inputOffset+inputLen) ||
            (inputOffset > outputOffset && inputOffset < outputOffset+engineGetOutputSize(inputLen)))
        )
        {
            // Same overlap copy as in engineUpdate, for the same reason.
            buffer = new byte[inputLen];
            System.arraycopy(input, inputOffset, buffer, 0, inputLen);
            input = buffer;
            inputOffset = 0;
        }

        // Continues from the current keystream position, so bytes from earlier update calls and
        // this final chunk form one stream.
        int count=inputLen;
        for(;count>0;)
        {
            if(keyStreamOffset >= 0x400)  // keystream block of 1024 bytes used up
            {
                keyStreamOffset = 0;
                blockCounter = encryptBlock(keyStream, blockCounter);
            }

            int numBytes = Math.min(count, 0x400-keyStreamOffset);

            count -= numBytes;
            for(;numBytes-->0;)
                output[outputOffset++] = (byte) (keyStream[keyStreamOffset++] ^ input[inputOffset++]);
        }

        // reset cipher to base
        blockCounter = 0;
        // With counter and offset reset and the tables unchanged, the next message reuses the
        // keystream from block 0.
        keyStreamOffset = 0x400;

        // zero any critical data
        if(buffer != null)
            Arrays.fill(buffer, (byte) 0x0);

        return (outputOffset - outputStart); // total bytes returned
    }



    //*******************************************************************
    //**** internal SEAL functions and state data **********************
    //*******************************************************************
    private static void storeLittleEndian(int x, byte[] buffer, int offset)
    {
        // Lowest byte first: 0x11223344 is stored as 44 33 22 11.
        buffer[offset++] = (byte)  x;
        buffer[offset++] = (byte) (x >> 8);
        buffer[offset++] = (byte) (x >> 16);
        buffer[offset++] = (byte) (x >> 24);
    }

    private static int loadLittleEndian(byte[] buffer, int offset)
    {
        int temp0 = (buffer[offset++] & 0xff);
        int temp1 = (buffer[offset++] & 0xff);
        int temp2 = (buffer[offset++] & 0xff);
        // The top byte is left signed because shifting it by 24 discards the sign-extension bits
        // anyway; 44 33 22 11 gives 0x11223344.
        int temp3 = (buffer[offset++]       );

        return temp0 + (temp1<<8) + (temp2<<16) + (temp3<<24);
    }

    /**
     * Fills table with five words per compression of seeds counter, counter+1, and so on, and
     * reads state, so the key words must be loaded first. The loop ends only when the write past
     * the end throws. A 256-entry table needs 52 compressions, the last writing one word; a
     * 512-entry table needs 103, the last writing two.
     */
    private void scheduleTables(int[] table, int counter)
    {
        int[] W = new int[80]; // message schedule
        int T;
        int A,B,C,D,E;
        int temp;
        int tableIndex=0;

        try{

            for( ; ; )
            {
                // expand seed to W(t)
                W[0] = counter++;
                for(T=1; T<16; T++)
                   W[T] = 0; // remaining leading words zero

                // Each later word is the XOR of four earlier ones rotated left by 1.
                for(; T<80; T++)
                    W[T] = rotateLeft(1, W[T-3] ^ W[T-8] ^ W[T-14] ^ W[T-16]);

                // collect hash chaining variables
                A = state[0];
                B = state[1];
                C = state[2];
                D = state[3];
                E = state[4];

                // four rounds of 20 cycles each
                for(T=0; T<20; T++) {
                    // Each step rotates A by 5 and adds the round function, E, the schedule word
                    // and the round constant, then shifts the registers along with B rotated by
                    // 30.
                    temp = rotateLeft(5, A) + choose(B,C,D) + E + W[T] + constant1;
                    E = D;
                    D = C;
                    C = rotateLeft(30, B);
                    B = A;
                    A = temp;
                }

                for(; T<40; T++) {
                    temp = rotateLeft(5, A) + parity(B,C,D) + E + W[T] + constant2;
                    E = D;
                    D = C;
                    C = rotateLeft(30, B);
                    B = A;
                    A = temp;
                }

                for(; T < 60; T++) {
                    temp = rotateLeft(5, A) + majority(B,C,D) + E + W[T] + constant3;
                    E = D;
                    D = C;
                    C = rotateLeft(30, B);
                    B = A;
                    A = temp;
                }

                for(; T < 80; T++) {
                    temp = rotateLeft(5, A) + parity(B,C,D) + E + W[T] + constant4;
                    E = D;
                    D = C;
                    C = rotateLeft(30, B);
                    B = A;
                    A = temp;
                }

                // Each index is written once on a zero-filled array, so += acts as a store.
                table[tableIndex++] += A;
                table[tableIndex++] += B;
                table[tableIndex++] += C;
                table[tableIndex++] += D;
                table[tableIndex++] += E;
            }

        } catch(IndexOutOfBoundsException e) {} // end of array
    }

    /**
     * Writes 1024 bytes into output[0..1023] and returns n+4. It needs the tables built and n a
     * multiple of 4.
     */
    protected int encryptBlock(byte[] output, int n)
    {
        int t0=0,t1=0,t2=0,t3=0; // defaults to mute warning

        // derive the starting registers from table A and the block number n

        int K = n / 256;
        // For n = 260, K = 1 and L = 4, so A = sboxA[4] ^ 1 and B = sboxA[5] ^ 0x01000000.
        int L = n % 256;

        // Because n is a multiple of 4, L is at most 252 and L+3 stays below 256.
        int A = sboxA[L+0x0] ^ K;
        int B = sboxA[L+0x1] ^ rotateRight(K, 8);
        int C = sboxA[L+0x2] ^ rotateRight(K, 16);
        int D = sboxA[L+0x3] ^ rotateRight(K, 24);

        // mix the registers through table C
        for(int j=0; j<4; j++) {
            // Only passes 0, 1 and 3 mix; pass 2 saves the registers, in the order D, B, A, C, for
            // later feedback.
            if(j==2) {
                // during the third pass the current registers are saved as t0..t3
                t0 = D;
                t1 = B;
                t2 = A;
                t3 = C;
            }
            else {
                // Each register is advanced by an sboxC word chosen from the previous register,
                // then rotated right by 9.
                int tempB = B + sboxC[(A & indexMask) / 4];
                int rotA = rotateRight(A, 9);
                int tempC = C + sboxC[(tempB & indexMask) / 4];
                B = rotateRight(tempB, 9);
                int tempD = D + sboxC[(tempC & indexMask) / 4];
                C = rotateRight(tempC, 9);
                A = rotA + sboxC[(tempD & indexMask) / 4];
                D = rotateRight(tempD, 9);
            }
        }

        // now generate the 1024 keystream bytes

        int offset=0;
        // Walks sboxB once, from 0 up to 255.
        int indexS=0;

        // 32 rounds × 2 passes × 16 bytes fill exactly 1024 bytes.
        for(int count=0;count<0x20;count++) {           // 32 rounds
            for(int j=0; j<2; j++) {                    // two passes per round
                // P and Q carry across steps, each adding a fresh register value and masking
                // again, so the lookups chain.
                int P = A & indexMask;
                B = B + sboxC[P / 4];
                A = rotateRight(A, 9);
                B ^= A;
                int Q = B & indexMask;
                C ^= sboxC[Q / 4];
                B = rotateRight(B, 9);
                C += B;
                P = (P + C) & indexMask;
                D += sboxC[P / 4];
                C = rotateRight(C, 9);
                D ^= C;
                Q = (Q + D) & indexMask;
                A ^= sboxC[Q / 4];
                D = rotateRight(D, 9);
                A += D;
                P = (P + A) & indexMask;
                B ^= sboxC[P / 4];
                A = rotateRight(A, 9);
                Q = (Q + B) & indexMask;
                C += sboxC[Q / 4];
                B = rotateRight(B, 9);
                P = (P + C) & indexMask;
                D ^= sboxC[P / 4];
                C = rotateRight(C, 9);
                Q = (Q + D) & indexMask;
                A += sboxC[Q / 4];
                D = rotateRight(D, 9);

                // Each pass emits four words, mixing the registers with consecutive sboxB words by
                // adding or XORing in turn.
                storeLittleEndian(B + sboxB[indexS++], output, offset);
                offset+=4;
                storeLittleEndian(C ^ sboxB[indexS++], output, offset);
                offset+=4;
                storeLittleEndian(D + sboxB[indexS++], output, offset);
                offset+=4;
                storeLittleEndian(A ^ sboxB[indexS++], output, offset);
                offset+=4;

                // update registers with the saved values
                if(j==0)
                {
                    // Even passes feed back t0/t1 and odd passes t2/t3, adding into A and B and
                    // XORing into C and D.
                    A = A + t0;
                    B = B + t1;
                    C = C ^ t0;
                    D = D ^ t1;
                }
                else
                {
                    A = A + t2;
                    B = B + t3;
                    C = C ^ t2;
                    D = D ^ t3;
                }
            }
        }

        // The caller stores this as blockCounter, keeping it a multiple of 4.
        return (n+4);
    }





    /**
    *
    * @param key Key
    */
    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        // Counts every encoded byte, e.g. 20 bytes gives 160, even though only 20 bytes are ever
        // used.
        return key.getEncoded().length * 8;
    }

    /**
    *
    * @param key Key
    */
    protected byte[] engineWrap(Key key)

        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[]  result = null;
        try {

            byte[] encodedKey = key.getEncoded();
            // A null or empty encoding has nothing to wrap.
            if(encodedKey == null || encodedKey.length == 0)
                throw new InvalidKeyException(strings[7]);
            // doFinal continues from the current keystream position and then resets the stream.
            result = engineDoFinal(encodedKey, 0, encodedKey.length);
        }
        catch(BadPaddingException e) {}
        // If BadPaddingException is caught, result stays null.
        return result;
    }

    /**
     *
     * @param wrappedKey byte[]
     * @param wrappedKeyAlgorithm String
     * @param wrappedKeyType int
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key key = null;

        byte[] buf;
        try {
            // Applying the same keystream again reverses the wrap's XOR, provided the key and
            // stream position match.
            buf = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch(BadPaddingException e) {
            // Both failures are rethrown as a message-less InvalidKeyException.
            throw new InvalidKeyException();
        } catch(IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        // Any other key type matches no case, so null is returned.
        switch(wrappedKeyType) {
            case Cipher.SECRET_KEY:
                key = ConstructKeys.makeSecretKey(buf,wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                key = ConstructKeys.decodePrivateKey(buf,wrappedKeyAlgorithm);
                break;
            case Cipher.PUBLIC_KEY:
                key = ConstructKeys.decodePublicKey(buf,wrappedKeyAlgorithm);
                break;
        }

    return key;
    }

    // message strings, decoded at class load
    static final String[] strings;

    /**
     * XORs each character with a mask picked by its position and interns the result.
     */
    static
    {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
        String[] table = new String[10];
        for(int n=0; n<table.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            for(int pos=0; pos<chars.length; pos++)
            {
                int mask;
                // The masks repeat every five characters.
                switch(pos % 5)
                {
                    case 0: mask = 1; break;
                    case 1: mask = 48; break;
                    case 2: mask = 111; break;
                    case 3: mask = 19; break;
                    default: mask = 119; break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            table[n] = new String(chars).intern();
        }
        strings = table;
    }
}
