package com.ibm.crypto.provider;

import java.security.DigestException;
import java.security.MessageDigestSpi;

/**
 * A basic implementation of the GHASH message digest, used by the GCM cipher mode
 */
public final class GhashMD extends MessageDigestSpi {

	private static final byte reductionByte=(byte) 0xE1;
	private static final byte blockBitsByte=(byte) 0x40;
	
	private static final int blockSize=16;
	private static final int digestLength=16;
	
	private static byte[][] reduceTable;
	
	private byte[] state;
	private byte[] buffer;
	
	private int bufferLen;
	
	private byte[] temp;
	
	private byte[] hashKey;
	
	private byte[][] multTable;
	
	/**
	 * Preprocesses a table to be used in quick multiplication.
	 */
	static {
		reduceTable=new byte[256][2]; // Left-over nibble and bit from reduction
		for(int i=0; i<256; i++) { // 8 bits
			byte[] block = new byte[16];
			block[0]=(byte)i;
			System.arraycopy(gfMultiply(block, reductionByte), 0, reduceTable[i], 0, 2);
		}
	}
	
	/**
	 * Constructs a new instance of this implementation
	 */
	public GhashMD(){
		this.state = new byte[blockSize];
		this.temp = new byte[blockSize];
		this.hashKey = new byte[blockSize];
		reset();
	}
	
	private void reset(){
		this.state=new byte[blockSize];
		this.buffer=new byte[blockSize];
		this.bufferLen=0;
	}
	
	/* (non-Javadoc)
	 * @see java.security.MessageDigestSpi#engineGetDigestLength()
	 */
	@Override
	protected int engineGetDigestLength() {
		return digestLength;
	}
	
	/* (non-Javadoc)
	 * @see java.security.MessageDigestSpi#engineDigest()
	 */
	@Override
	protected byte[] engineDigest() {
		byte[] digest=new byte[digestLength];
		try {
			engineDigest(digest, 0, digestLength);
		} catch (DigestException e) {
			//Will not occur
			e.printStackTrace();
		}
		return digest;
	}
	
	/* (non-Javadoc)
	 * @see java.security.MessageDigestSpi#engineDigest(byte[], int, int)
	 */
	@Override
	protected int engineDigest(byte[] digest, int offset, int len)
			throws DigestException {
		if(len<digestLength){
			throw new DigestException(strings[1]);
		} else if((digest.length-offset)<digestLength){
			throw new DigestException(strings[0]);
		}
		if(bufferLen!=0){ // Finish the hash for this block
			processBlock(buffer);
		}
		System.arraycopy(this.state, 0, digest, offset, digestLength);
		reset();
		return digestLength;
		
	}
	
	/* (non-Javadoc)
	 * @see java.security.MessageDigestSpi#engineReset()
	 */
	@Override
	protected void engineReset() {
		reset();
		
	}
	
	/* (non-Javadoc)
	 * @see java.security.MessageDigestSpi#engineUpdate(byte)
	 */
	@Override
	protected void engineUpdate(byte input) {
		engineUpdate(new byte[]{input}, 0, 1);
	}
	/**
	 * Hashes the input. To be hashed via GHASH, it must be a multiple of 128 bits, 
	 * otherwise it will be padded with zeros
	 */
	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		int done=0;
		int spaceLeft=blockSize-bufferLen;
		while(done<len){
			if(spaceLeft<=len-done){ // Enough letters to fill the buffer, after padding as needed. May have left over input data
				System.arraycopy(input, done+offset, buffer, bufferLen, spaceLeft);
				processBlock(buffer);
				for(int k=0; k<blockSize; k++) {
					buffer[k]=0; // Reset the buffer
				}
				done+=spaceLeft;
				bufferLen=0;
				spaceLeft=blockSize;
			} else { // All remaining data will be in the buffer
				System.arraycopy(input, done+offset, buffer, bufferLen, len-done); // collect remaining data in the buffer
				this.bufferLen+=(len-done);
				spaceLeft=blockSize-bufferLen;
				done=len;
			}
		}
	}
	
	private void processBlock(byte[] block) {
		System.arraycopy(block, 0, this.temp, 0, 16);
		for(int i=0; i<this.temp.length; i++){
			this.state[i]=((byte) (this.state[i] ^ this.temp[i]));
		}
		this.state=multiplyByH(this.state);
	}

	/**
	 * Sets the value of H (encryption of the zero block). This must be called first
	 * before hashing any data.
	 */
	public void setupH(byte[] h) {
		if(this.hashKey==null){
			this.hashKey=new byte[h.length];
		}
		System.arraycopy(h, 0, this.hashKey, 0, this.hashKey.length);
		buildTables();
	}
	
	private void buildTables() {
		this.multTable=new byte[256][16];
		System.arraycopy(this.hashKey, 0, multTable[128], 0, 16);
		// Fill in next to powers of 2 down to 1
		int z=64; // 00000...00000001000000
		while(z>0){ 
			multTable[z] = gfMultiply(multTable[(z << 1)], blockBitsByte);
			z>>=1;
		}
		for(z=2; z<multTable.length; z = (z << 1)){ //power of 2
			for(int x=1; x<z; x++){ //0 to 1 less than power of 2
				for(int i=0; i<multTable[z+x].length; i++){
					multTable[z+x][i]=(byte) ((multTable[z][i] ^ multTable[x][i]) & 0xFF); //Use byte[128]^byte[i](where i<128)
				}
			}
		}
	}
	
	/**
	 * Multiplies a block by H.
	 * @param block An array of 16 bytes in network byte ordering
	 * @return An array of 16 bytes in network byte ordering
	 */
	private byte[] multiplyByH(byte[] block) {
		byte[] result=new byte[16];
		for(int i=15; i>0; i--){
			for(int k=0; k<result.length; k++){ // Xor result
				result[k]^=multTable[block[i]&0xff][k]; // Value of the end block, or previous result, times H
			}
			int shiftedOut=result[15]&0xff;
			// Shift result one byte to the right
			for(int j=15; j>0; j--){
				result[j]=result[j-1];
			}
			result[0]=reduceTable[shiftedOut][0];
			result[1]^=reduceTable[shiftedOut][1]; // Left of second byte comes from reduction
		}
		
		for(int i=0; i<result.length; i++){ // Do X0 times H
			result[i]^=multTable[block[0]&0xff][i];
		}
		return result;
	}
	
	/**
	 * Multiplies two 16 byte unsigned integers in a GF(2^128) field in network byte ordering. 
	 * Uses the polynomial x^128 + x^7 + x^2 + x + 1.
	 * This is the standard algorithm, not Karatsuba.
	 * @param block A 16 byte bit string in network byte ordering
	 * @param zeroByte A byte for the Y vector in network byte ordering, the rest of the string is blank
	 */
	private static byte[] gfMultiply(byte[] block, byte zeroByte) {
		byte[] newVal=new byte[16];
		byte[] y=new byte[16]; // Y vector, shifted every round and added when a bit of block is set
		y[0]=zeroByte;
		boolean doXor;
		boolean oldBit;
		for(int i=0; i<128; i++){
			doXor=getBit(block, i);
			
			if(doXor) { //When a 1 is detected, add y
				for(int k=0; k<newVal.length; k++){ // Xor result
					newVal[k]^=y[k];
				}
			}
						
			oldBit=getBit(y, 127); //Rotate y
			shiftRight(y);
			if(oldBit){ // Add the reduction polynomial
				y[0]^=0xE1; //The result of 0x87 and the shift right
			}

		}
		return newVal;
	}
	
	private static boolean getBit(byte[] value, int bitPos){
		int byteIndex=bitPos/8;
		int bitIndex=bitPos%8;
		return ((value[byteIndex] >>> (7-bitIndex)) & 1)!=0;
	}	
	
	/**
	 * Shifts a string one bit to the right.
	 * Shifted in bits are 0.
	 * @param value A byte array
	 */
	private static void shiftRight(byte[] value){
		byte oldBit=0;
		byte nextBit;
		for(int i=0; i<value.length; i++){ // Shift bit string
			nextBit=(byte) ((value[i] & 1) << 7);
			value[i]=(byte) ((value[i] & 0xFF) >>> 1); // Shift bit right
			value[i]|=oldBit;
			oldBit=nextBit;
		}
	}
	
	/*
     * Scrambled strings, decoded when the class is loaded
     */
    private static final String[] strings = new String[2];
    static {
        strings[0] = unScramble("");
        strings[1] = unScramble("");
    }

    // Decodes a scrambled string by XOR with a repeating five-value mask
    private static String unScramble(String scrambledString) {
        char[] chars = scrambledString.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
            case 0:
                mask = 68;
                break;
            case 1:
                mask = 43;
                break;
            case 2:
                mask = 126;
                break;
            case 3:
                mask = 103;
                break;
            default:
                mask = 118;
                break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        return new String(chars).intern();
    }
}
