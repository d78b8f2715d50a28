package com.talrifen.xapi.data;

/**
 * Base64 text of binary values, handed to java.util.Base64.
 */
class Base64
{
	private Base64()
	{
	}

	/** The text has no line breaks, whatever the options. */
	static String encodeBytes(byte[] source, int options)
	{
		return java.util.Base64.getEncoder().encodeToString(source == null ? new byte[0] : source);
	}

	/**
	 * Decodes Base64 text; white space and line breaks are ignored.
	 *
	 * @throws IllegalArgumentException if the text is not Base64
	 */
	static byte[] decode(String s)
	{
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
