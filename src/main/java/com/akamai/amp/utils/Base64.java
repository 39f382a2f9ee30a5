package com.akamai.amp.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base64 decoding. With the URL_SAFE option the alphabet uses '-' and '_' in place of '+' and '/'.
 * White space is skipped and '=' padding is accepted; anything else that is not in the alphabet
 * is an IOException.
 */
public class Base64
{
	/** The option for the URL- and file-name-safe alphabet. */
	public final static int URL_SAFE = 16;

	private final static String STANDARD_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private final static String URL_SAFE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

	private Base64() {}

	public static byte[] decode(String s, int options) throws IOException
	{
		if (s == null)
		{
			throw new IOException("Cannot decode null input");
		}
		String alphabet = (options & URL_SAFE) != 0 ? URL_SAFE_ALPHABET : STANDARD_ALPHABET;
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
		int bits = 0;
		int count = 0;
		int padding = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (Character.isWhitespace(c))
			{
				continue;
			}
			if (c == '=')
			{
				padding++;
				continue;
			}
			int value = alphabet.indexOf(c);
			if (value < 0 || padding > 0)
			{
				throw new IOException("Bad Base64 input character '" + c + "' at " + i);
			}
			bits = (bits << 6) | value;
			count++;
			if (count == 4)
			{
				out.write(bits >> 16);
				out.write(bits >> 8);
				out.write(bits);
				bits = 0;
				count = 0;
			}
		}
		// A last group of one character holds no whole byte; padding must fill the group exactly.
		if (count == 1 || (padding > 0 && count + padding != 4))
		{
			throw new IOException("Bad Base64 input length");
		}
		if (count == 2)
		{
			out.write(bits >> 4);
		}
		else if (count == 3)
		{
			out.write(bits >> 10);
			out.write(bits >> 2);
		}
		return out.toByteArray();
	}
}
