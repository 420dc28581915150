/*
 * Converts between hex text and bytes or chars, two hex digits per byte, and decodes hex to UTF-8
 * text.
 */
package com.mivenex.Utils;

import java.nio.charset.StandardCharsets;

public class Hex
{
	public static char[] hex2char(String s)
	{
		// An odd trailing digit is ignored: "ABC" gives one char, 0xAB.
		char[] c = new char[s.length() / 2];
		for (int i = 0; i < c.length; i++) c[i] = (char) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return c;
	}

	public static byte[] hex2byte(String s)
	{
		char[] c = hex2char(s);
		byte[] b = new byte[c.length];
		for (int i = 0; i < c.length; i++) b[i] = (byte) c[i];
		return b;
	}

	public static String byte2hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		// Masking with 0xff keeps negative bytes at two digits: -1 prints as FF.
		for (byte x : b) sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}

	public static String hexStringToString(String s)
	{
		// trim drops surrounding characters up to U+0020, which includes zero padding bytes.
		return new String(hex2byte(s), StandardCharsets.UTF_8).trim();
	}
}
