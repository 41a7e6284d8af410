/*
 * A CipherSpi with a fixed setup that hands every operation to one DESCipher, built in the
 * constructor from two strings in the table. Calls for mode, padding, init, update, final and key
 * wrapping pass straight through. State such as the IV and any buffered partial block therefore
 * lives only in that inner cipher. The block size is the one answer given here, as the constant 8.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class DCNP extends CipherSpi {

    /**
     * The single delegate; this class keeps no other state, so its behaviour is whatever this
     * object gives.
     */
    private DESCipher cipher;

	/**
	 * Two entries, both passed to the DESCipher constructor, filled by the static block as slot 0
	 * and then slot 1.
	 */
	private static final String[] strings;
	// XOR-decodes the string table
	static {
	    String[] pieces = new String[2];
	    String[] current = pieces;
	    int index = 0;
	    {
			String input = "";
			int i = -1;
			// The first pass runs with last -1 and fills slot 0 through the default branch. The
			// second runs with last 0, fills slot 1, publishes the array and stops.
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
							off = 0x67;
							break;
						case 1:
							off = 0x56;
							break;
						case 2:
							off = 0x44;
							break;
						case 3:
							off = 0x2b;
							break;
						default:
							off = 0x4a;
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



	public
	DCNP() {
		try {
			// Built once per instance, so each DCNP has its own DESCipher and instances share no
			// cipher state.
			cipher = new DESCipher(strings[1], strings[0]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void
	engineSetMode(String mode)
		throws NoSuchAlgorithmException
	{
		// Nothing is checked here, so any NoSuchAlgorithmException comes from the delegate.
		cipher.engineSetMode(mode);
	}

	protected void
	engineSetPadding(String padding)
		throws NoSuchPaddingException
	{
		cipher.engineSetPadding(padding);
	}


	protected int
	engineGetBlockSize()
	{
		// DES works on 64-bit blocks, so 8 bytes is returned without asking the delegate.
		return 8;
	}

	protected int
	engineGetOutputSize(int inputLen)
	{
		// Output size depends on buffered input and padding, which only the delegate tracks.
		return cipher.engineGetOutputSize(inputLen);
	}

	protected byte[]
	engineGetIV()
	{
		return cipher.engineGetIV();
	}

	protected AlgorithmParameters
	engineGetParameters()
	{
		return cipher.engineGetParameters();
	}

	protected void
	engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException
	{
		cipher.engineInit(opmode, key, random);
	}

	protected void
	engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		cipher.engineInit(opmode, key, params, random);
	}

	protected void
	engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		cipher.engineInit(opmode, key, params, random);
	}

	protected byte[]
	engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		// Partial blocks carried between update calls are buffered inside the delegate.
		return cipher.engineUpdate(input, inputOffset, inputLen);
	}

	protected int
	engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws ShortBufferException
	{
		return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
	}

	protected byte[]
	engineDoFinal(byte[] input, int inputOffset, int inputLen)
		throws IllegalBlockSizeException, BadPaddingException
	{
		return cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	protected int
	engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
	{
		return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	protected int
	engineGetKeySize(Key key)
		throws InvalidKeyException
	{
		return cipher.engineGetKeySize(key);
	}

	protected byte[]
	engineWrap(Key key)
		throws IllegalBlockSizeException, InvalidKeyException
	{
		// Wrapping uses the delegate's own implementation with the key and mode it was initialised
		// with.
		return cipher.engineWrap(key);
	}

	protected Key
	engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		return cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
	}
}
