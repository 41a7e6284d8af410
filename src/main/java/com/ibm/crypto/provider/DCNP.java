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

    private DESCipher cipher;

	private static final String[] strings;
	// XOR-decodes the string table
	static {
	    String[] pieces = new String[2];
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
			cipher = new DESCipher(strings[1], strings[0]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void
	engineSetMode(String paramString)
		throws NoSuchAlgorithmException
	{
		cipher.engineSetMode(paramString);
	}

	protected void
	engineSetPadding(String paramString)
		throws NoSuchPaddingException
	{
		cipher.engineSetPadding(paramString);
	}


	protected int
	engineGetBlockSize()
	{
		return 8;
	}

	protected int
	engineGetOutputSize(int paramInt)
	{
		return cipher.engineGetOutputSize(paramInt);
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
	engineInit(int paramInt, Key paramKey, SecureRandom random)
		throws InvalidKeyException
	{
		cipher.engineInit(paramInt, paramKey, random);
	}

	protected void
	engineInit(int paramInt, Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		cipher.engineInit(paramInt, paramKey, paramAlgorithmParameterSpec, random);
	}

	protected void
	engineInit(int paramInt, Key paramKey, AlgorithmParameters paramAlgorithmParameters, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		cipher.engineInit(paramInt, paramKey, paramAlgorithmParameters, random);
	}

	protected byte[]
	engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
	{
		return cipher.engineUpdate(paramArrayOfByte, paramInt1, paramInt2);
	}

	protected int
	engineUpdate(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
		throws ShortBufferException
	{
		return cipher.engineUpdate(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
	}

	protected byte[]
	engineDoFinal(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
		throws IllegalBlockSizeException, BadPaddingException
	{
		return cipher.engineDoFinal(paramArrayOfByte, paramInt1, paramInt2);
	}

	protected int
	engineDoFinal(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
		throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
	{
		return cipher.engineDoFinal(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
	}

	protected int
	engineGetKeySize(Key paramKey)
		throws InvalidKeyException
	{
		return cipher.engineGetKeySize(paramKey);
	}

	protected byte[]
	engineWrap(Key paramKey)
		throws IllegalBlockSizeException, InvalidKeyException
	{
		return cipher.engineWrap(paramKey);
	}

	protected Key
	engineUnwrap(byte[] paramArrayOfByte, String paramString, int paramInt)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		return cipher.engineUnwrap(paramArrayOfByte, paramString, paramInt);
	}
}
