package com.talrifen.xapi.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringUtils {

	/**
	 * Converts the string specified to an integer without throwing an
	 * exception. If the integer cannot be parsed, a default value of 0 is
	 * returned.
	 */
	public static int toInt(String str) {

		return toInt(str, 0);

	}

	/**
	 * Converts the string specified to an integer without throwing an
	 * exception. If the integer cannot be parsed, the default value
	 * <code>dflt</code> is returned.
	 */
	public static int toInt(String str, int dflt) {

		// Whitespace-only input returns dflt without parsing. Padded digits such as " 12" reach
		// parseInt, fail and also return dflt.
		if (isEmpty(str)) {
			return dflt;
		}

		try {

			return Integer.parseInt(str);

		} catch (NumberFormatException ex) {

			Log log = LogFactory
					.getLog(StringUtils.class);

			if (log.isDebugEnabled()) {

				try {

					// The input is URL-encoded, so line breaks and other special characters appear
					// escaped in the log.
					log
							.debug(new StringBuffer()
									.append("Converting to type int failed: str=")
									.append(URLEncoder.encode(str, "UTF-8"))
									.toString());

				} catch (UnsupportedEncodingException ex2) {

					// Ignore exception.

				}

			}

			return dflt;

		}

	}

	/**
	 * Returns true if the value is null, empty or only whitespace.
	 */
	public static boolean isEmpty(String str) {

		return isEmpty(str, true);

	}

	/**
	 * Returns true if the string value is null or empty, or only whitespace
	 * when <code>trim</code> is set.
	 */
	public static boolean isEmpty(String str, boolean trim) {

		if (null == str || 0 == str.length()) {
			return true;
		}

		if (trim) {
			return str.trim().length() == 0;
		}

		return false;

	}

	/**
	 * Splits a delimited string into component parts.
	 */
	public static List split(String str, char ch) {

		// Null input gives null and "" gives an empty list. Consecutive or trailing delimiters
		// produce empty entries, so "a,,b," becomes [a, "", b, ""].
		if (str == null) {
			return null;
		}

		final int length = str.length();
		final List list = new ArrayList();

		if (length == 0) {
			return list;
		}

		if (str.indexOf(ch) == -1) {

			list.add(str);

		} else {

			int start = 0;
			int pos = 0;
			do {

				pos = str.indexOf(ch, start);

				if (pos == -1) {
					list.add(str.substring(start, length));
					break;
				}

				list.add(str.substring(start, pos));

				start = pos + 1;

			} while (true);

		}

		return list;

	}

	/**
	 * Utility function to left pad a string with the character specified.
	 */
	public static String leftPad(String str, int len, char ch) {

		// Strings already at least len long are returned unchanged and never truncated. ("7", 3,
		// '0') gives "007".
		int pad = len - str.length();

		if (pad > 0) {

			StringBuffer buffer = new StringBuffer(len);

			for (int i = 0; i < pad; i++) {
				buffer.append(ch);
			}

			str = buffer.append(str).toString();

		}

		return str;

	}

	private StringUtils() {

		// Prevent instantiation.

	}

}
