package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
  * AES Key Wrap cipher.
  * <p>
  * Keys whose encoded length is a multiple of 8 bytes are wrapped with the
  * initial value <code>A6A6A6A6 A6A6A6A6</code> in six rounds over the
  * 64-bit blocks of the key. Keys of any other length carry their length
  * in the initial value and are zero-padded to a multiple of 8 bytes
  * before wrapping.
  * <p>
  * Unwrapping runs the rounds in reverse order with AES decryption and
  * checks the recovered initial value (and, for padded keys, the length
  * and the padding bytes).
  * <p>
  * This cipher can only be used for wrapping and unwrapping keys.
  */
public final class AESWrapCipher extends javax.crypto.CipherSpi implements AESConstants
{
    // The standard initial value for AES key wrap
    private static final byte[] wrapIv = new byte[]{ (byte)0xA6,(byte)0xA6,(byte)0xA6,(byte)0xA6,
                                                (byte)0xA6,(byte)0xA6,(byte)0xA6,(byte)0xA6 };

    // Encoded prefix of wrapped key if key size is not multiple of 8 bytes (RFC 5649).
    private final static byte[] paddedPrefix = new byte[]{ (byte)0xA6,(byte)0x59,(byte)0x59,(byte)0xA6 };

    private static final int blockSize = 16;

    private int    blockLength = 0;
    private BlockCipher engine = null;
    private AesCrypt keyState;

    // true when initialized for unwrapping, false for wrapping
    private boolean   unwrapping = false;

// Message texts, decoded once when the class is loaded
private static final String[] messages = {
 trans(""),
 trans(""),
 trans(""),
 trans(""),
 trans(""),
 trans(""),
 trans(""),
 trans(""),
 trans(""),
 trans(""),
 trans(""),
 trans(""),
 trans(""),
 trans(""),
 trans(""),
 trans("")
};

/**
 *  Constructs a new <code>AESWrapCipher</code> object.
 */
public AESWrapCipher()
{
   if (!IBMJCE.isClassVerified(getClass()))
      throw new SecurityException (messages[3]);
    

    try {
	initKeyState();
	blockLength = AESWrapCipher.blockSize;
	EcbMode ecb = new EcbMode();
	ecb.setCipher(keyState);
	engine = ecb;
    } catch (NoSuchAlgorithmException e) {
        // not expected to happen
    }
}


// creates the AES engine used for wrapping
private void initKeyState() 
{
    keyState = new AesCrypt();
}

/****************************** CipherSpi methods **************************/

/**
 * Sets the mode of this cipher.
 *
 * @param mode the cipher mode.
 *
 * @exception NoSuchAlgorithmException if the requested cipher mode does
 * not exist.
 */
protected void engineSetMode(String mode) throws NoSuchAlgorithmException
{
    if (!mode.equalsIgnoreCase (messages[12]))
        throw new NoSuchAlgorithmException (mode + messages[6]);
}

/**
 * Sets the padding mechanism of this cipher.
 *
 * @param padding the padding mechanism.
 *
 * @exception NoSuchPaddingException if the requested padding mechanism 
 * does not exist.
 */
protected void engineSetPadding(String padding) throws NoSuchPaddingException
{
    if (!padding.equalsIgnoreCase (messages[7]))
        throw new NoSuchPaddingException (padding + messages[6]);
}


/** 
 * Returns the block size (in bytes).
 *
 * @return the block size (in bytes)
 */
protected int engineGetBlockSize()
{
    return AESWrapCipher.blockSize;
}

/**
 * Returns the output length for the given input length: 8 bytes less
 * when unwrapping, 8 bytes more when wrapping, and never below 0.
 *
 * @param inputLen the input length (in bytes)
 *
 * @return the required output buffer size (in bytes)
 */
protected int engineGetOutputSize(int inputLen)
{
    int result = 0;
    if(unwrapping)
        result = inputLen - 8;
    else
        result = inputLen + 8;

    return (result < 0) ? 0 : result;
}

/**
 * This cipher uses no initialization vector.
 *
 * @return always null
 */
protected byte[] engineGetIV()
{
    return null;
}


/**
 * Initializes this cipher with a key and a source of randomness.
 *
 * @param opmode the operation mode of this cipher, either
 * <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>
 * @param key the wrapping key
 * @param random the source of randomness (not used)
 *
 * @exception InvalidKeyException if the given key is inappropriate for
 * initializing this cipher.
 * @exception UnsupportedOperationException for any other operation mode.
 */
protected void engineInit(int opmode, java.security.Key key, java.security.SecureRandom random)
    throws InvalidKeyException
{    
        /* check cipher operation mode */
    switch (opmode) {
        case Cipher.WRAP_MODE:
            unwrapping = false;
            break;
        case Cipher.UNWRAP_MODE:
            unwrapping = true;
            break;
        default:
            throw new java.lang.UnsupportedOperationException(messages[4]);
    }

    engine.init(key);
    keyState.expandKey();
}

/**
 * Initializes this cipher with a key and a source of randomness.
 * This cipher takes no algorithm parameters.
 *
 * @param opmode the operation mode of this cipher, either
 * <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>
 * @param key the wrapping key
 * @param params the algorithm parameters, must be null
 * @param random the source of randomness (not used)
 *
 * @exception InvalidKeyException if the given key is inappropriate for
 * initializing this cipher.
 * @exception InvalidAlgorithmParameterException if <code>params</code>
 * is not null.
 */
protected void engineInit(int opmode, java.security.Key key,
                        AlgorithmParameterSpec params,
                        java.security.SecureRandom random) 
    throws InvalidKeyException, InvalidAlgorithmParameterException
{
     if (params != null)
        throw new InvalidAlgorithmParameterException (messages[11]);

    engineInit(opmode, key, random);
}
  
/**
 * Initializes this cipher with a key and a source of randomness.
 * This cipher takes no algorithm parameters.
 *
 * @param opmode the operation mode of this cipher, either
 * <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>
 * @param key the wrapping key
 * @param params the algorithm parameters, must be null
 * @param random the source of randomness (not used)
 *
 * @exception InvalidKeyException if the given key is inappropriate for
 * initializing this cipher.
 * @exception InvalidAlgorithmParameterException if <code>params</code>
 * is not null.
 */
protected void engineInit(int opmode, java.security.Key key, 
                        AlgorithmParameters params,
                        java.security.SecureRandom random) 
    throws InvalidKeyException, InvalidAlgorithmParameterException
{
    if(params != null)
        throw new InvalidAlgorithmParameterException(messages[11]);

    engineInit(opmode, key, random);
}

/**
 * Not supported by this cipher.
 *
 * @exception IllegalStateException always
 */
protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
{
    throw new IllegalStateException(messages[0]);
}

/**
 * Not supported by this cipher.
 *
 * @exception IllegalStateException always
 */
protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                         byte[] output, int outputOffset)
    throws ShortBufferException
{
    throw new IllegalStateException(messages[0]);
}

/**
 * Not supported by this cipher.
 *
 * @exception IllegalStateException always
 */
protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
{
    throw new IllegalStateException(messages[0]);
}

/**
 * Not supported by this cipher.
 *
 * @exception IllegalStateException always
 */
protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                          byte[] output, int outputOffset) 
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
{
    throw new IllegalStateException(messages[0]);
}

/**
 * This cipher uses no algorithm parameters.
 *
 * @return always null
 */
protected AlgorithmParameters engineGetParameters()
{
    return null;
}

/**
 * Determines the keysize for the given
 * key.
 *
 * @param key the key
 *
 * @return the key strength of the given key object, in number of 
 * bits
 *
 * @exception InvalidKeyException if the length of the given key is not
 * a valid AES key length.
 */
protected int engineGetKeySize(java.security.Key key)
    throws InvalidKeyException
{
    byte[] encodedKey = key.getEncoded();
    if (!AesCrypt.isValidKeySize(encodedKey.length))
        throw new InvalidKeyException(messages[1]+encodedKey.length +
                                      messages[2]);
    return encodedKey.length*8;
}

/********************************* Wrap mode ********************************/

/**
 * Wraps the given key. An 8-byte key is encrypted together with the
 * initial value in a single AES block; a key whose length is a multiple
 * of 8 bytes runs through the six wrapping rounds; any other length is
 * wrapped with its length in the initial value and zero padding.
 *
 * @param key the <code>Key</code> to be wrapped.
 *
 * @return the wrapped key
 *
 * @exception IllegalBlockSizeException if the key cannot be wrapped.
 * @exception InvalidKeyException if the key has no encoding or an empty one.
 */
protected byte[] engineWrap(java.security.Key key) 
    throws IllegalBlockSizeException, InvalidKeyException
{
    byte[] operand = key.getEncoded();
    
    if (operand == null || operand.length == 0) {
            throw new InvalidKeyException(messages[5]);
    }

    byte[] result = new byte[operand.length+8];

    if (operand.length == 8) {
        System.arraycopy(wrapIv, 0, result, 0, wrapIv.length);
        System.arraycopy(operand, 0, result, wrapIv.length, 8);
        engine.encrypt(result, 0, result.length, result, 0);
    } else if (operand.length % 8 != 0) {
        result = wrapPadded(key); 
    }else{
        wrapBlocks(AESWrapCipher.wrapIv, operand, result);
    }
    return result;
}

// Wraps a key whose length is not a multiple of 8 bytes: the initial
// value holds the prefix and the key length (big endian), the key is
// zero-padded to a whole number of 8-byte blocks.
private byte[] wrapPadded(java.security.Key key) 
    throws InvalidKeyException, IllegalBlockSizeException
{
    final byte[] operand = key.getEncoded();
    if(operand == null || operand.length == 0)
        throw new InvalidKeyException(messages[5]);

    int keyLen = operand.length;
    byte[] iv = new byte[8];

    // prepare for the prefix to the key with actual length of key
    System.arraycopy(paddedPrefix, 0, iv, 0, paddedPrefix.length);
    byte[] klenArray = null;

    // convert key size to bytes in big endian           
    byte[] lenBytes = intToBytes(keyLen);
    System.arraycopy(lenBytes, 0, iv, paddedPrefix.length, lenBytes.length);

    // prepare for the padded operand to be the intermediate
    // input of the wrapping iteration.

    int blockCount = keyLen / 8;
    // padding if length of key is not multiple of 8 bytes.
    if (keyLen % 8 != 0) blockCount++;

    byte[] wrapped = new byte[blockCount*8+8]; // 16bytes min
    byte[] paddedKey = new byte[8*blockCount];

    // zeroize prior to padding
    Arrays.fill(paddedKey, (byte)0);
    // pack the key (and padding bytes if necessary)
    System.arraycopy(operand, 0, paddedKey, 0, operand.length);

    if(blockCount == 1) {
        // Special case: a single padded block is encrypted together
        // with the initial value in one AES block.
        //      |A[0]|R[1]|
        byte[] result = new byte[16];
        System.arraycopy(iv,0,result,0,iv.length);
        System.arraycopy(paddedKey,0,result,iv.length,8);
        engine.encrypt(result, 0, result.length, wrapped, 0);
    }else
        wrapBlocks(iv, paddedKey, wrapped);
 
    return wrapped;
}

// Runs the six wrapping rounds: wrapped receives prefix || operand and is
// transformed in place.
private void wrapBlocks(byte[] prefix, byte[] operand, byte[] wrapped) 
    throws IllegalBlockSizeException, InvalidKeyException
{
    System.arraycopy(prefix, 0, wrapped, 0, prefix.length);
    System.arraycopy(operand, 0, wrapped, prefix.length, operand.length);
    int blockCount = operand.length/8;
    byte[] temp = new byte[16];
    int t = 0;

    for (int round = 0; round < 6; round++) {
        for (int i = 1; i <= blockCount; i++){
            t = i + round * blockCount;
            // A
            System.arraycopy(wrapped, 0, temp, 0, prefix.length);
            // R[i]
            System.arraycopy(wrapped, i<<3, temp, prefix.length, 8);
            engine.encrypt(temp, 0, temp.length, temp, 0);
                            
            // A = MSB(64, B) ^ t
            int pos = 1;
            while (t != 0) {
                temp[prefix.length - pos] ^= (byte) t;
                t >>>= 8;
                pos++;
            }
            System.arraycopy(temp, 0, wrapped, 0, prefix.length);
            // R[i] = LSB(64, B)
            System.arraycopy(temp, 8, wrapped, i<<3, 8);
        }
    }
}

/********************************* Wrap mode ********************************/

/********************************* Unwrap mode ********************************/
/** 
 * Unwraps the wrapped key and builds a key of the given algorithm and type
 * from the result.
 *
 * @param encodedKey the wrapped key
 * @param algorithm the algorithm associated with the key
 * @param encodedKeyType the type of the key (i.e., 
 *                      <code>Cipher.SECRET_KEY</code>,
 *                      <code>Cipher.PRIVATE_KEY</code> or
 *                      <code>Cipher.PUBLIC_KEY</code>)
 *
 * @return the unwrapped key
 *
 * @exception InvalidKeyException if the wrapped key is empty, not a
 *                               multiple of 8 bytes, or fails the checks
 *                               of the recovered initial value.
 * @exception NoSuchAlgorithmException if no installed providers can create keys 
 *                              of type <code>encodedKeyType</code> for the 
 *                              <code>algorithm</code>.
 */
protected java.security.Key engineUnwrap(byte[] encodedKey, String algorithm,
                           int encodedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
{
    final int ekLength = encodedKey.length;
    if(ekLength == 0)
	throw new InvalidKeyException(messages[8]);
	
    // check to see if the wrapped key has multiple of 8 bytes.
    if (ekLength % 8 != 0)
	throw new InvalidKeyException(messages[10]);

    byte[] result = new byte[ekLength-8];
    byte[] temp = new byte[16];

    if(ekLength == AESWrapCipher.blockSize) {
      // directly undo the special case of a single key block
      try{
        engine.decrypt(encodedKey, 0, encodedKey.length, temp, 0);
      }catch(javax.crypto.IllegalBlockSizeException e){
        throw new InvalidKeyException(messages[9]);
      }
      final byte[] iv = new byte[wrapIv.length];
      System.arraycopy(temp, 0, iv, 0, wrapIv.length);
      System.arraycopy(temp, iv.length, result, 0, result.length);

      if(!Arrays.equals(AESWrapCipher.wrapIv, iv))
        result = verifyAndStrip(iv, result);
    } else {
      // A = first 8 bytes of the wrapped key
      System.arraycopy(encodedKey, 0, temp, 0, wrapIv.length);
      // load R[1] .. R[n]
      System.arraycopy(encodedKey, wrapIv.length, result, 0,
                       result.length);

      // run the wrapping rounds in reverse order
      byte[] recoveredIv = new byte[wrapIv.length];

      int step = 0, bcount;
      int base = result.length/8;

      bcount=base;
      for(int i=5;i>=0; i--) {
          for(int j=bcount;j>0;j--) {
              // mix in the 'i' step into LSBs of A
              step = j+i*base;
              System.arraycopy(result, (j-1)<<3, temp, wrapIv.length, 8);
              int t = step;
              int b = 1;
              while (t != 0) {
                  temp[wrapIv.length - b] ^= (byte)t;
                  t >>>= 8;
                  b++;
              }
              try{
                  engine.decrypt(temp, 0, temp.length, temp, 0);
              }catch(javax.crypto.IllegalBlockSizeException e){
                  throw new InvalidKeyException(messages[9]);
              }
              System.arraycopy(temp, wrapIv.length, result,(j-1)<<3,8);
          }
      }
      // recovered initial value, first 64 bits of A.
      System.arraycopy(temp, 0, recoveredIv, 0, wrapIv.length);
      if(!Arrays.equals(AESWrapCipher.wrapIv, recoveredIv))
        result = verifyAndStrip(recoveredIv, result);
    }
    return ConstructKeys.constructKey(result,algorithm,
                                            encodedKeyType);
}

// Checks the prefix and key length held in iv and strips the zero padding
// from the unwrapped key.
private byte[] verifyAndStrip(byte[] iv, byte[] wrapped)
    throws InvalidKeyException, NoSuchAlgorithmException
{
    // first, verify the prefix
    for (int i =0; i<paddedPrefix.length; i++) {
        if (paddedPrefix[i] != iv[i]) {
            throw new InvalidKeyException(messages[13]);
        }
    }
    byte[] lenBytes = new byte[4];
    System.arraycopy(iv, paddedPrefix.length, lenBytes, 0, lenBytes.length);
    int trueLen = bytesToInt(lenBytes);
    if (trueLen > wrapped.length
 || trueLen <= (wrapped.length - 8)) {
        // the key length must not exceed the recovered bytes
        // and must lie within the last block
        throw new InvalidKeyException(messages[14]);
    }
    // check that the padding bytes, if any, are zeros
    for (int i = trueLen; i<wrapped.length; i++) {
        if (wrapped[i] != 0)  {
            throw new InvalidKeyException(messages[15]);
        }
    }
    byte[] newWrapped = new byte[trueLen];
    System.arraycopy(wrapped, 0, newWrapped, 0, trueLen);
    return newWrapped;
}

// converts an int to a byte array in big endian
static byte[] intToBytes(int value) {
    byte[] result = new byte[4]; // number of bytes in an int
    for (int i=0; i < 4; i++) {
        // the most significant byte first
        result[i] = (byte) ((value >>> (8 * (3-i))) & 0x000000ff);
    }
    return result;
}

// converts 4 bytes in big endian form into an int
static final int bytesToInt(byte[] b) {
    return (b[0] << 24) + ((b[1] & 0xff) << 16) + ((b[2] & 0xff) << 8) +
           (b[3] & 0xff);
}

// decodes a message text by XOR with a repeating 5-value key
private static String trans(String src) {
    char[] tmpArray = src.toCharArray();
    for (int j=0; tmpArray.length > j; j++) {
        char aChar = tmpArray [j];
        int aKey = 0;
        
        switch (j % 5) {
        case 0: aKey = 0x30; break;
        case 1: aKey = 0x3f; break;
        case 2: aKey = 0x3c; break;
        case 3: aKey = 0x2a; break;
        case 4: aKey = 0x29; break;
        }
        tmpArray [j] = (char)(aChar ^ aKey);
    }
    return new String(tmpArray).intern();
}
/********************************* Unwrap mode ********************************/
}
