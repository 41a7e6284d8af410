/*
 * Adds any number of big-endian unsigned byte arrays, aligned at their last byte, into a new array
 * of maxLen bytes. A null array, or one shorter than the current position, adds nothing there.
 */
package com.ibm.crypto.provider;

public class ByteAdder {

    private ByteAdder()	{}

	private static final String strings;
	// XOR-decodes the message string
	static {
char[] chars = "".toCharArray();
		int c = chars.length;
		for(int i=0;c>i;i++) {
			char[] cs = chars;
			int idx = i;
			char ch = cs[idx];
			int mod = i % 5;
			int off;
			switch(mod) {
				case 0:
					off = 0xf;
					break;
				case 1:
					off = 0x1a;
					break;
				case 2:
					off = 0x7d;
					break;
				case 3:
					off = 0x16;
					break;
				default:
					off = 0x6e;
					break;
			}
			char ret = (char) (ch ^ off);
			cs[idx] = ret;
		}
		
String str = new String(chars);
String tmp = str.intern();
int op = c;
strings = tmp;		
		};

    public static byte[] add(int maxLen, byte[]... nums) {
        byte[] out = new byte[maxLen];
        long carry = 0;
		int idx = 0;
		long prevCarry;
        // Works from the least significant byte. For maxLen 2 and inputs {0x01,0xFF} and {0x01},
        // position 1 sums to 0x100, stores 0x00 and carries 1; position 0 then stores 0x02, giving
        // {0x02,0x00}. A carry left after the top byte is dropped.
        while (idx < maxLen) {
            for (byte[] num : nums) {
                if (num != null && num.length > idx)
				{
					prevCarry = carry;
					carry += num[num.length-1 - idx] & 0xFF;
					//carry overflow check
					if (prevCarry > carry) {
						throw new IllegalStateException(strings);
					}
				}
            }
            out[maxLen-1 - idx] = (byte) carry;
            carry >>= 8;
            idx++;
        }
        return out;
    }
}
