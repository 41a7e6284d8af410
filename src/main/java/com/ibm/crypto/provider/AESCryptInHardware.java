/*
 * Implements the AES block cipher: init checks and copies the key, expandKey builds the round
 * keys, and encrypt and decrypt each take exactly one 16-byte block through cryptBlocks. Key
 * expansion and block encryption each try the JCEToJITForAES routine first and fall back to the
 * table-driven Java code only when it returns false. The S-boxes, the round tables and rcon are
 * static, built once by the static initializer and shared by all instances. expandKey must run
 * after init and before encrypt or decrypt, since cryptBlocks reads expandedKey. Trace output is
 * capped by one shared counter.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class AESCryptInHardware extends BlockCipher implements AESConstants {
  /**
   * Twice 4*(rounds+1) words; the Java path fills the first half with the encryption round keys
   * and the second half with the decryption keys, so a 16-byte key (10 rounds) gives 44 + 44 = 88
   * words.
   */
  private int[] expandedKey = null;
  
  /**
   * Copy of the encoded key made by init; expandKey reads its length to pick the round count.
   */
  byte[] key = null;
  
  /**
   * Filled by the static initializer; invSbox is built beside it so that invSbox[sbox[b]] == b for
   * every byte b.
   */
  private static final int[] sbox = new int[256];
  
  private static final int[] invSbox = new int[256];
  
  /**
   * Rows 0 to 3 combine the S-box with the forward column mix and rows 4 to 7 combine invSbox with
   * the inverse mix; each row is the row before it rotated right by one byte.
   */
  private static final int[][] mixTables = new int[12][256];
  
  /**
   * rcon[n] is 2 raised to the n in the AES field: 1, 2, 4, ..., 128, then 27 once the reduction
   * applies.
   */
  private static final byte[] rcon = new byte[30];
  
  /**
   * Cleared by any trace site once tracingCount passes 100, so at most 101 trace lines are printed
   * in all.
   */
  static boolean tracingEnabled = IBMJCE.isAESNITracingOn();
  
  static int tracingCount;
  
  @Override
  int getBlockSize() {
    return 16;
  }
  
  @Override
  void init(Key secretKey) throws InvalidKeyException {
    // The checks run in this order, and each failure throws with its own entry of the strings
    // table.
    if (secretKey == null)
      throw new InvalidKeyException(strings[9]); 
    if (!secretKey.getAlgorithm().equalsIgnoreCase(strings[11]))
      throw new InvalidKeyException(strings[10]); 
    if (!secretKey.getFormat().equalsIgnoreCase(strings[8]))
      throw new InvalidKeyException(strings[5]); 
    byte[] encoded;
    if ((encoded = secretKey.getEncoded()) == null)
      throw new InvalidKeyException(strings[7]); 
    if (!isValidKeySize(encoded.length))
      throw new InvalidKeyException(strings[6] + encoded.length + strings[12]); 
    // Stores a copy of the encoded bytes, so later changes to the array getEncoded returned do not
    // reach the cipher; no schedule is built here.
    this.key = new byte[encoded.length];
    System.arraycopy(encoded, 0, this.key, 0, encoded.length);
  }
  
  @Override
  void init(Key secretKey, AlgorithmParameterSpec spec) throws InvalidKeyException {
    // The parameter spec is ignored, because plain AES takes only a key.
    init(secretKey);
  }
  
  @Override
  void encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException {
    // One call handles one block only, even though the loop in cryptBlocks could walk several.
    if (inputLen != 16)
      throw new IllegalBlockSizeException(strings[0] + inputLen); 
    cryptBlocks(true, input, inputOffset, inputLen, output, outputOffset);
  }
  
  @Override
  void decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException {
    if (inputLen != 16)
      throw new IllegalBlockSizeException(strings[0] + inputLen); 
    cryptBlocks(false, input, inputOffset, inputLen, output, outputOffset);
  }
  
  protected void expandKey() {
    int blockWords = 4;
    int keyWords = this.key.length / 4;
    // 4 key words give 10 rounds, 6 give 12, and anything else (8 words for a 32-byte key) gives
    // 14.
    int rounds = (keyWords == 4) ? 10 : ((keyWords == 6) ? 12 : 14);
    // Example: a 24-byte key has 6 words and 12 rounds, so 4 * 13 = 52 schedule words.
    int scheduleWords = blockWords * (rounds + 1);
    this.expandedKey = new int[scheduleWords * 2];
    // The Java expansion below runs only when the native expansion returns false.
    if (!JCEToJITForAES.expandAESKeyInHardware(this.key, this.expandedKey, rounds)) {
      if (tracingEnabled) {
        System.out.println(strings[4]);
        tracingCount++;
        if (tracingCount > 100)
          tracingEnabled = false; 
      } 
      int keyWord;
      // The first keyWords schedule words are the key itself, read big-endian.
      for (keyWord = 0; keyWord < keyWords; keyWord++)
        this.expandedKey[keyWord] = loadWord(this.key, keyWord * 4); 
      int temp = this.expandedKey[keyWord - 1];
      int word;
      for (word = keyWords; word < scheduleWords; word++) {
        if (word % keyWords == 0) {
          // The bytes are read in rotated order, so this is RotWord followed by SubWord plus the
          // round constant; rcon is a byte and may be negative, but its sign-extended bits are
          // shifted out by the << 24. For a 16-byte key, word 4 uses rcon[0] = 1.
          temp = sbox[temp >>> 16 & 0xFF] << 24 ^ sbox[temp >>> 8 & 0xFF] << 16 ^ sbox[temp & 0xFF] << 8 ^ sbox[temp >>> 24] ^ rcon[(word - keyWords) / keyWords] << 24;
        } else if (keyWords > 6 && word % keyWords == 4) {
          // Only 32-byte keys take this extra SubWord, with no rotation and no constant, at words
          // 4 mod 8.
          temp = sbox[temp >>> 24] << 24 ^ sbox[temp >>> 16 & 0xFF] << 16 ^ sbox[temp >>> 8 & 0xFF] << 8 ^ sbox[temp & 0xFF];
        } 
        this.expandedKey[word] = temp ^= this.expandedKey[word - keyWords];
      } 
      // The second half holds the decryption schedule, in reverse round order
      int reversed = 0;
      // word starts at scheduleWords and runs down to 0, so both the round keys and the words
      // inside each round key come out reversed, which matches cryptBlocks reading a block's words
      // from last to first when decrypting.
      while (--word >= 0) {
        temp = this.expandedKey[word];
        // The first and last decryption round keys are copied as they are; the others get the
        // inverse column mix, since mixTables[4..7][sbox[b]] multiplies invSbox[sbox[b]] = b by
        // the inverse coefficients.
        this.expandedKey[scheduleWords + reversed] = (reversed < blockWords || word < blockWords) ? temp : (mixTables[4][sbox[temp >>> 24]] ^ mixTables[5][sbox[temp >>> 16 & 0xFF]] ^ mixTables[6][sbox[temp >>> 8 & 0xFF]] ^ mixTables[7][sbox[temp & 0xFF]]);
        reversed++;
      } 
    } else if (tracingEnabled) {
      System.out.println(strings[3]);
      tracingCount++;
      if (tracingCount > 100)
        tracingEnabled = false; 
    } 
  }
  
  private void cryptBlocks(boolean encrypting, byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
    int blockLen = 16;
    int scheduleLength = this.expandedKey.length;
    // The round count comes from the schedule size: 88 words give 88 / 2 / 4 - 1 = 10. A false
    // result from the native routine sends the block through the table code below.
    if (!cryptInHardware(encrypting, input, inputOffset, inputLen, output, outputOffset, this.expandedKey, this.expandedKey.length / 2 / 4 - 1)) {
      int[] table0;
      int[] table1;
      int[] table2;
      int[] table3;
      int firstKeyIndex;
      int lastKeyIndex;
      int[] finalBox;
      int step1;
      int step2;
      int step3;
      if (encrypting) {
        table0 = mixTables[0];
        table1 = mixTables[1];
        table2 = mixTables[2];
        table3 = mixTables[3];
        firstKeyIndex = 0;
        // Index of the last encryption round key, for example 88 / 2 - 4 = 40.
        lastKeyIndex = scheduleLength / 2 - blockLen / 4;
        finalBox = sbox;
        step1 = 4;
        step2 = 8;
        step3 = 12;
      } else {
        table0 = mixTables[4];
        table1 = mixTables[5];
        table2 = mixTables[6];
        table3 = mixTables[7];
        // Decryption uses the second half of the schedule, for example indices 44 up to a last
        // round key at 84.
        firstKeyIndex = scheduleLength / 2;
        lastKeyIndex = scheduleLength - blockLen / 4;
        finalBox = invSbox;
        // Decryption walks the block words from the last one backwards
        int lastWord = blockLen - 4;
        // Both offsets move to the last word and the steps turn negative, so s0 holds block word
        // 3, matching the reversed word order of the decryption keys.
        inputOffset += lastWord;
        outputOffset += lastWord;
        step1 = -4;
        step2 = -8;
        step3 = -12;
      } 
      // end moves with the adjusted offset, so the loop still covers exactly inputLen bytes in
      // 16-byte steps.
      int end = inputLen + inputOffset;
      while (inputOffset < end) {
        int s0 = loadWord(input, inputOffset);
        int s1 = loadWord(input, inputOffset + step1);
        int s2 = loadWord(input, inputOffset + step2);
        int s3 = loadWord(input, inputOffset + step3);
        inputOffset += blockLen;
        int keyIndex = firstKeyIndex;
        // Each pass adds one round key; with 10 rounds, the passes from keyIndex 0 to 32 run nine
        // table rounds and the pass that reaches 40 runs the final round.
        while (true) {
          int t0 = s0 ^ this.expandedKey[keyIndex];
          int t1 = s1 ^ this.expandedKey[keyIndex + 1];
          int t2 = s2 ^ this.expandedKey[keyIndex + 2];
          keyIndex += 4;
          int t3 = s3 ^ this.expandedKey[keyIndex - 1];
          // The final round uses the plain box with no column mix and then adds the last round
          // key.
          if (keyIndex == lastKeyIndex) {
            int r0 = finalBox[t0 >>> 24] << 24 ^ finalBox[t1 >>> 16 & 0xFF] << 16 ^ finalBox[t2 >>> 8 & 0xFF] << 8 ^ finalBox[t3 & 0xFF] ^ this.expandedKey[keyIndex];
            int r1 = finalBox[t1 >>> 24] << 24 ^ finalBox[t2 >>> 16 & 0xFF] << 16 ^ finalBox[t3 >>> 8 & 0xFF] << 8 ^ finalBox[t0 & 0xFF] ^ this.expandedKey[keyIndex + 1];
            int r2 = finalBox[t2 >>> 24] << 24 ^ finalBox[t3 >>> 16 & 0xFF] << 16 ^ finalBox[t0 >>> 8 & 0xFF] << 8 ^ finalBox[t1 & 0xFF] ^ this.expandedKey[keyIndex + 2];
            int r3 = finalBox[t3 >>> 24] << 24 ^ finalBox[t0 >>> 16 & 0xFF] << 16 ^ finalBox[t1 >>> 8 & 0xFF] << 8 ^ finalBox[t2 & 0xFF] ^ this.expandedKey[keyIndex + 3];
            // With a null output nothing is written and outputOffset does not move.
            if (output != null) {
              storeWord(r0, output, outputOffset);
              storeWord(r1, output, outputOffset + step1);
              storeWord(r2, output, outputOffset + step2);
              storeWord(r3, output, outputOffset + step3);
              outputOffset += blockLen;
            } 
            break;
          } 
          // Each output word takes one byte from each of t0 to t3 in a diagonal, which performs
          // ShiftRows; applied to the reversed words of decryption, the same pattern performs the
          // inverse shift.
          s0 = table0[t0 >>> 24] ^ table1[t1 >>> 16 & 0xFF] ^ table2[t2 >>> 8 & 0xFF] ^ table3[t3 & 0xFF];
          s1 = table0[t1 >>> 24] ^ table1[t2 >>> 16 & 0xFF] ^ table2[t3 >>> 8 & 0xFF] ^ table3[t0 & 0xFF];
          s2 = table0[t2 >>> 24] ^ table1[t3 >>> 16 & 0xFF] ^ table2[t0 >>> 8 & 0xFF] ^ table3[t1 & 0xFF];
          s3 = table0[t3 >>> 24] ^ table1[t0 >>> 16 & 0xFF] ^ table2[t1 >>> 8 & 0xFF] ^ table3[t2 & 0xFF];
        } 
      } 
    } 
  }
  
  private int loadWord(byte[] bytes, int offset) {
    // Big-endian; the first byte needs no mask because its sign-extended bits are shifted out by
    // << 24.
    return bytes[offset++] << 24 | (bytes[offset++] & 0xFF) << 16 | (bytes[offset++] & 0xFF) << 8 | bytes[offset++] & 0xFF;
  }
  
  static void storeWord(int word, byte[] bytes, int offset) {
    bytes[offset++] = (byte)(word >>> 24);
    bytes[offset++] = (byte)(word >>> 16);
    bytes[offset++] = (byte)(word >>> 8);
    bytes[offset++] = (byte)word;
  }
  
  /**
   * Accepts only the lengths in AES_KEYSIZES: 16, 24 or 32.
   */
  static final boolean isValidKeySize(int keySize) {
    for (int i = 0; i < AES_KEYSIZES.length; i++) {
      if (keySize == AES_KEYSIZES[i])
        return true; 
    } 
    return false;
  }
  
  private static boolean cryptInHardware(boolean encrypting, byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset, int[] roundKeys, int rounds) {
    // The native routine gets the full schedule and the round count; its false result tells
    // cryptBlocks to fall back to Java.
    if (!JCEToJITForAES.doAESinHardware(encrypting, input, inputOffset, inputLen, output, outputOffset, roundKeys, rounds)) {
      if (tracingEnabled) {
        System.out.println(strings[1]);
        tracingCount++;
        if (tracingCount > 100)
          tracingEnabled = false; 
      } 
      return false;
    } 
    if (tracingEnabled) {
      System.out.println(strings[2]);
      tracingCount++;
      if (tracingCount > 100)
        tracingEnabled = false; 
    } 
    return true;
  }
  
  static {
    int[] expTable = new int[256];
    int[] logTable = new int[256];
    expTable[0] = 1;
    int value = 1;
    int exponent = 0;
    while (++exponent < 256) {
      // Multiplies value by 3 in the AES field, reducing by 283 when bit 8 is set, so expTable
      // runs 1, 3, 5, 15, and so on.
      value ^= value << 1;
      if (value >= 256)
        value ^= 283; 
      expTable[exponent] = value;
      logTable[value] = exponent;
    } 
    // At exponent 255 the power comes back to 1 and logTable[1] is written as 255; resetting it to
    // 0 lets the table loop below multiply by a coefficient of 1 correctly.
    logTable[1] = 0;
    for (int b = 0; b < 256; b++) {
      int affine = 99;
      int mask = 248;
      int bit = 128;
      for (int m = 0; m < 8; m++) {
        // Uses the field inverse of b (0 and 1 stand for themselves) and XORs each masked bit into
        // the output bit, giving the affine step on top of the constant; for b = 0 this leaves
        // sbox[0] = 99.
        for (int bits = mask & ((b <= 1) ? b : expTable[255 - logTable[b]]); bits > 0; bits >>>= 1)
          affine ^= (bits & 1) * bit; 
        mask = mask >>> 1 | (mask & 1) << 7;
        bit >>>= 1;
      } 
      sbox[b] = (short)affine;
      invSbox[affine] = (short)b;
    } 
    // 0x02010103 and 0x0E090D0B are the MixColumns and InvMixColumns coefficients
    int coefficients = 0;
    int logValue = 0;
    for (int entry = 0; entry < 256; entry++) {
      for (int table = 0; table < 8; table++) {
        // At tables 0 and 4 the loop takes a new base value (forward or inverse S-box) and
        // restarts its coefficient word.
        if (table % 4 == 0) {
          if (table == 0) {
            value = sbox[entry];
            coefficients = 33620227;
          } else {
            value = invSbox[entry];
            coefficients = 235474187;
          } 
          logValue = logTable[value];
        } 
        // Multiplies the base value by the four coefficient bytes through logs and exponents; a
        // zero value has no log and so gives 0.
        mixTables[table][entry] = (value == 0) ? 0 : (expTable[(logValue + logTable[coefficients >>> 24]) % 255] << 24 | expTable[(logValue + logTable[coefficients >>> 16 & 0xFF]) % 255] << 16 | expTable[(logValue + logTable[coefficients >>> 8 & 0xFF]) % 255] << 8 | expTable[(logValue + logTable[coefficients & 0xFF]) % 255]);
        // Rotating the coefficients right by a byte makes the next table the rotated copy of this
        // one.
        coefficients = coefficients >>> 8 | coefficients << 24;
      } 
    } 
    rcon[0] = 1;
    int power = 1;
    for (int n = 1; n < 30; n++) {
      power <<= 1;
      // Reducing by 283 turns 256 into 27, so rcon[8] is 27.
      if (power >= 256)
        power ^= 283; 
      rcon[n] = (byte)power;
    } 
  }
  
  // Strings are stored XOR-masked with a repeating five-value key
  private static String unmask(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 82;
          break;
        case 1:
          mask = 45;
          break;
        case 2:
          mask = 111;
          break;
        case 3:
          mask = 110;
          break;
        default:
          mask = 98;
          break;
      } 
      chars[i] = (char)(chars[i] ^ mask);
    } 
    // Interned, so equal texts share one String instance.
    return new String(chars).intern();
  }
  
  /**
   * Messages are looked up by index: 0 for block size errors, 1 to 4 for traces, and 5 to 12 for
   * key checks.
   */
  private static final String[] strings = new String[] { 
      unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), 
      unmask(""), unmask(""), unmask("") };
}
