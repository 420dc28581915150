/*
 * Encodes bytes as Base64 on a single line; NO_WRAP leaves out line breaks.
 */
package com.mivenex.Utils;

import android.util.Base64;

public class Base64Encoder
{
	public static String encode(byte[] b)
	{
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}
}
