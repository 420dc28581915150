/*
 * Runs AES-128 in ECB mode without padding over char arrays whose low bytes hold the data, and
 * returns uppercase hex. Key1 is fixed. Key2 equals key1 until AES_Chang_Key2 replaces it.
 */
package com.mivenex.ble.jbs;

import com.mivenex.Utils.Hex;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class HMAes
{
	static final char[] KEY1 = Hex.hex2char("3A5C19E2B7044D8F61A0C3D95E27B846");
	static char[] _key2 = KEY1;

	public static void AES_Chang_Key2(char[] key)
	{
		// Stores the caller's array itself, so later changes to that array change key2.
		_key2 = key;
	}

	public static String AES_Key1_Encryption(char[] data, int len)
	{
		return aes(KEY1, Cipher.ENCRYPT_MODE, data, len);
	}

	public static String AES_Key1_Decryption(char[] data, int len)
	{
		return aes(KEY1, Cipher.DECRYPT_MODE, data, len);
	}

	public static String AES_Key2_Encryption(char[] data, int len)
	{
		return aes(_key2, Cipher.ENCRYPT_MODE, data, len);
	}

	public static String AES_Key2_Decryption(char[] data, int len)
	{
		return aes(_key2, Cipher.DECRYPT_MODE, data, len);
	}

	static byte[] bytes(char[] c, int len)
	{
		// Only the low 8 bits of each char count. A len past the array's end throws.
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) b[i] = (byte) c[i];
		return b;
	}

	static String aes(char[] key, int mode, char[] data, int len)
	{
		try
		{
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			// Only the first 16 chars of the key are used; a shorter key array throws.
			c.init(mode, new SecretKeySpec(bytes(key, 16), "AES"));
			// With NoPadding, len must be a multiple of 16, or doFinal fails and the failure
			// surfaces as IllegalStateException.
			return Hex.byte2hex(c.doFinal(bytes(data, len)));
		} catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
