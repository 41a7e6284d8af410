/*
 * Holds an 8-byte DES secret key as a SecretKey. The constructors copy 8 bytes out of the caller's
 * array and pass that copy to DESKeyGenerator.setOddParity. getEncoded hands out clones. Two keys
 * are equal when the other is any SecretKey whose algorithm name matches and whose bytes match
 * under MessageDigest.isEqual. finalize zeroes the bytes.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;

class DESKey implements SecretKey {

	static final long serialVersionUID = 3275551846378258804L;
	/**
	 * The private 8-byte copy; never returned directly, and set to null by finalize.
	 */
	private byte[] key;

	private static final String[] strings;
	// XOR-decodes the string table
	static {
	    String[] pieces = new String[4];
	    String[] current = pieces;
	    int index = 0;
	    {
			String input = "";
			int i = -1;
			while(true) {
	            int last = i;
	            char[] chars = input.toCharArray();
	            int l = chars.length;            
	            for(int j=0;l>j;j++) {
					char[] cs = chars;
					int idx = j;
					int off;
					char c = cs[idx];
					int mod = j % 5;
					switch(mod) {
						case 0:
							off = 0x70;
							break;
						case 1:
							off = 0x6a;
							break;
						case 2:
							off = 0x41;
							break;
						case 3:
							off = 0x3d;
							break;
						default:
							off = 0x19;
							break;
					}
					char ret = (char) (c ^ off);
					cs[idx] = ret;
				}
	
    {
		String str = new String(chars);
		String tmp = str.intern();
		int op = l;
		switch(last) {
		case 0:
			current[index] = tmp;
			current = pieces;
			index = 2;
			input = "";
			i = 1;
			continue;
		case 1:
			current[index] = tmp;
			current = pieces;
			index = 3;
			input = "";
			i = 2;
			continue;
		case 2:
			current[index] = tmp;
			strings = pieces;
			break;
		default:                            
			current[index] = tmp;
			current = pieces;
			index = 1;
			input = "";
			i = 0;
			continue;
		}
		break;
	}
	
			}
			}
		}

	DESKey(byte[] key) throws InvalidKeyException {
		this(key, 0);
	}

	DESKey(byte[] key, int offset) throws InvalidKeyException {
		// At least 8 bytes must remain after offset. A 10-byte array works with offset 2 (bytes 2
		// to 9) but not with offset 3, which leaves only 7.
		if (key == null || key.length - offset < 8) {
			throw new InvalidKeyException(strings[1]);
		}
		this.key = new byte[8];
		System.arraycopy(key, offset, this.key, 0, 8);
		DESKeyGenerator.setOddParity(this.key, 0);
	}

	public synchronized byte[] getEncoded() {
		return key.clone();
	}

	public String getAlgorithm() {
		return strings[0];
	}

	public String getFormat() {
		return strings[3];
	}

	public int hashCode() {
		int code = 0;
		// Sums each byte times its index for indexes 1 to 7. If bytes 1 and 2 are 2 and 3 and the
		// rest are 0, code is 2*1 + 3*2 = 8, which is then XORed with a table string's hash.
		for (int i = 1; i < key.length; i++) {
			code += key[i] * i;
		}
		return (code ^ strings[2].hashCode());
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof SecretKey)) {
			return false;
		}
		if (!((SecretKey) obj).getAlgorithm().equalsIgnoreCase(strings[0])) {
			return false;
		}
		byte[] thatKey = ((SecretKey) obj).getEncoded();
		boolean result = MessageDigest.isEqual(this.key, thatKey);
		// The other key's encoded array is zeroed once compared, so those bytes do not linger in
		// memory.
		Arrays.fill(thatKey, (byte)0);
		return result;
	}

	private void readObject(ObjectInputStream s)
		throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// Copies the deserialised array so this key holds its own bytes.
		key = key.clone();
	}

	protected void finalize() {
		if (key != null) {
			Arrays.fill(key, (byte)0);
			key = null;
		}
	}
}
