/*
 * Converts a String into each numeric, boolean, date and byte[] target type, chosen by an int code
 * in convert. Numeric methods strip commas (and for int and long, edge spaces), then parse; any
 * parse failure is logged at debug level and turned into zero or a DataTypes default. Date methods
 * first check the string length, then parseDate picks a DatetimeFormat pattern from that length,
 * and DateTypeConverter trims the parsed Date down to its date or time part. The logger is created
 * lazily on the first failure.
 */
package com.talrifen.xapi.data.util;

import com.talrifen.xapi.data.DataTypes;
import com.talrifen.xapi.util.DatetimeFormat;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * String타입에 대한 type conversion을 수행하는 클래스이다.
 */
class StringTypeConverter {
	
	/**
	 * Stays null until getLogger runs, so each failure path calls getLogger before touching it.
	 */
	private Log log = null;

	/**
	 * Matched with case-sensitive equals against the untrimmed value, so " yes" is not true.
	 */
	private static String[] VALUES_TRUE = { "true", "True", "TRUE", 
					"yes", "Yes", "YES", "y", "Y", 
					"on", "On", "ON", "1" };
	
	private static String[] VALUES_FALSE = { "false", "false", "false", 
					"no", "No", "NO", "n", "N", 
					"off", "Off", "OFF", "0" };

	/**
	 * One formatter whose pattern is reset on every parseDate call, so its format state carries
	 * over between calls and must be set just before each parse.
	 */
	private DatetimeFormat datetimeParser;
	
	private DateTypeConverter dateConverter;
	
	public StringTypeConverter() {
		this.datetimeParser = new DatetimeFormat();
		this.dateConverter = new DateTypeConverter();
	}
	
	/**
	 * return the Object instance with the value of the source object
	 */
	public Object toObject(String value) {
		return value;
	}
	
	/**
	 * return the <code>int</code> with the value of the source object
	 */
	public int toInt(String value) {
		// Null and "" both give 0 before any trimming, which also meets the non-empty precondition
		// of needTrim.
		if (!isValid(value)) {
			return 0;
		}
		
		if (needTrim(value)) {
			value = value.trim();
		}
		
		// Commas are removed anywhere in the string, so "1,234" parses as 1234.
		value = removeGroupingSeparator(value);
		try {
			// A value with a dot goes through BigDecimal, which truncates: "1,234.56" becomes
			// "1234.56" and then 1234.
			if (value.indexOf('.') == -1) {
				// Only a leading lowercase or uppercase 0x marks hex: "0x1F" parses "1F" in base
				// 16 to 31, while "-0x10" fails and yields 0.
				if (value.startsWith("0x") || value.startsWith("0X")) {
					return Integer.parseInt(value.substring(2), 16);
				} else {
					return Integer.parseInt(value);
				}
			} else {
				return new BigDecimal(value).intValue();
			}
		} catch (NumberFormatException ex) {
			getLogger();
			
			if (this.log.isDebugEnabled()) {
				try {
					// The value is URL-encoded so arbitrary characters print as one readable token
					// in the log.
					this.log.debug("Converting to type int failed: value="
							+ URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					;
				}
			}
			return 0;
		}
	}
	
	/**
	 * return the <code>boolean</code> with the value of the source object
	 */
	public boolean toBoolean(String value) {
		// Any valid string found in neither list falls through to the final false.
		if (isValid(value)) {
			int i;
			for (i = 0; i < StringTypeConverter.VALUES_TRUE.length; i++) {
				if (StringTypeConverter.VALUES_TRUE[i].equals(value)) {
					return true;
				}
			}
			for (i = 0; i < StringTypeConverter.VALUES_FALSE.length; i++) {
				if (StringTypeConverter.VALUES_FALSE[i].equals(value)) {
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * return the <code>long</code> with the value of the source object
	 */
	public long toLong(String value) {
		if (!isValid(value)) {
			return 0;
		}

		if (needTrim(value)) {
			value = value.trim();
		}
		
		// Same cleanup as toInt but with no hex branch, so "0x1F" fails and returns 0.
		value = removeGroupingSeparator(value);
		try {
			if (value.indexOf('.') == -1) {
				return Long.parseLong(value);
			} else {
				return new BigDecimal(value).longValue();
			}
		} catch (NumberFormatException ex) {
			getLogger();
			if (this.log.isDebugEnabled()) {
				try {
					this.log.debug("Converting to type long failed: value="
							+ URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
			}
			return 0;
		}
	}
	
	/**
	 * return the <code>float</code> with the value of the source object
	 */
	public float toFloat(String value) {
		if (isValid(value)) {
			// No trimming here; Float.parseFloat itself ignores leading and trailing whitespace.
			value = removeGroupingSeparator(value);
			try {
				return Float.parseFloat(value);
			} catch (NumberFormatException ex) {
				getLogger();
				if (this.log.isDebugEnabled()) {
					try {
						this.log.debug("Converting to type float failed: value="							
								+ URLEncoder.encode(value, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						;
					}
				}
				return (float) 0;
			}
		}
		return (float) 0;
	}
	
	/**
	 * return the <code>double</code> with the value of the source object
	 */
	public double toDouble(String value) {
		if (isValid(value)) {
			value = removeGroupingSeparator(value);
			try {
				return Double.parseDouble(value);
			} catch (NumberFormatException ex) {
				getLogger();
				if (this.log.isDebugEnabled()) {
					try {
						this.log.debug("Converting to type double failed: value="							
								+ URLEncoder.encode(value, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						;
					}
				}
				return (double) 0;
			}
		}
		return (double) 0;
	}
	
	/**
	 * return the <code>java.math.BigDecimal</code> with the value of the source object
	 */
	public BigDecimal toBigDecimal(String value) {
		if (isValid(value)) {
			value = removeGroupingSeparator(value);
			try {
				return new BigDecimal(value);
			} catch (NumberFormatException ex) {
				getLogger();
				if (this.log.isDebugEnabled()) {
					try {
						this.log.debug("Converting to type java.math.BigDecimal failed: value="
								+ URLEncoder.encode(value, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						;
					}
				}
			}
		}
		// Reached both for null or empty input and after a failed parse.
		return DataTypes.DEFAULT_VALUE_BIG_DECIMAL;
	}
	
	/**
	 * return the date with the value of the source object
	 */
	public Date toDate(String value) {
		// Only lengths 17, 14, 8, 9 and 6 are parsed; any other length returns the default date
		// without parsing.
		if (this.isValidDate(value)) {
			return this.dateConverter.toDate(parseDate(value));
		} else {
			return DataTypes.DEFAULT_VALUE_DATE;
		}
	}

	/**
	 * return the time with the value of the source object
	 */
	public Date toTime(String value) {
		if (this.isValidDate(value)) {
			return this.dateConverter.toTime(parseDate(value));
		} else {
			return DataTypes.DEFAULT_VALUE_TIME;
		}
	}
	
	/**
	 * return the date and time with the value of the source object
	 */
	public Date toDateTime(String value) {
		if (this.isValidDate(value)) {
			return parseDate(value);
		} else {
			return DataTypes.DEFAULT_VALUE_DATE_TIME;
		}
	}
	
	/**
	 * return the byte array with the value of the source object
	 */
	public byte[] toBlob(String value) {
		return toBlob(value, null);
	}
	
	/**
	 * return the byte array with the value of the source object with the given charset
	 */
	public byte[] toBlob(String value, String charset) {
		// The exception is thrown only by getBytes(charset), so in the catch both value and
		// charset are non-null.
		try {
			if (value == null) {
				return DataTypes.DEFAULT_VALUE_BLOB;
			} else if (charset == null) {
				return value.getBytes();
			} else {
				return value.getBytes(charset);
			}
		} catch (UnsupportedEncodingException e) {
			getLogger();
			if (this.log.isDebugEnabled()) {
				try {
					this.log.debug("Converting to type byte[] failed: value="
							+ URLEncoder.encode(value, "UTF-8") + ", charset="
							+ URLEncoder.encode(charset, "UTF-8"), e);
				} catch (UnsupportedEncodingException ex) {
					;
				}
			}
			// On an unknown charset, falls back to the platform default encoding instead of
			// failing.
			return value.getBytes();
		}
	}
	
	/**
	 * type conversion
	 */
	public Object convert(String value, int targetType) {
		return convert(value, targetType, null);
	}
	
	/**
	 * type conversion with charset
	 */
	public Object convert(String value, int targetType, String charset) {
		// Null gives null for every target type, unlike the typed methods, which return 0 or
		// defaults.
		if (value == null) {
			return null;
		}
		
		switch (targetType) {
		// Code 2 and any unknown code return the string unchanged.
		case 2:
			return value;
		case 3:
			return new Integer(this.toInt(value));
		case 4:
			return this.toBoolean(value) ? Boolean.TRUE : Boolean.FALSE;
		case 5:
			return new Long(this.toLong(value));
		case 6:
			return new Float(this.toFloat(value));
		case 7:
			return new Double(this.toDouble(value));
		case 8:
			return toBigDecimal(value);
		case 9:
			return toDate(value);
		case 10:
			return toTime(value);
		case 11:
			return toDateTime(value);
		case 12:
			return toBlob(value, charset);
		default:
			return value;
		}
	}
	
	private Date parseDate(String value) {
		int length = value.length();
		
		// the parse format is chosen by the length of the value
		if (length == 17) {
			this.datetimeParser.setFormat(0);
		} else if (length == 14) {
			this.datetimeParser.setFormat(1);
		} else if (length == 8) {
			this.datetimeParser.setFormat(2);
		} else if (length == 9) {
			this.datetimeParser.setFormat(3);
		} else {
			this.datetimeParser.setFormat(4);
		}
		Date mydate = this.datetimeParser.parse(value);

		// A null parse result means the text did not fit the pattern; it is replaced by the
		// default date-time, so callers never receive null.
		if (mydate == null) {
			this.getLogger();
			if (this.log.isDebugEnabled()) {
				try {
					this.log.debug("Parsing date failed: value=" + URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					;
				}
			}
			mydate = DataTypes.DEFAULT_VALUE_DATE_TIME;
		}
		return mydate;
	}	
	
	private String removeGroupingSeparator(String value) {
		if (value == null) {
			return value;
		}

		if (value.indexOf(',') == -1) {
			return value;
		}

		char[] valueArray = value.toCharArray();
		// Output is at most the input length; targetIdx counts the kept characters, so "1,2,3"
		// yields "123".
		char[] targetArray = new char[valueArray.length];
		int targetIdx = 0;
		for (int srcIdx = 0; srcIdx < valueArray.length; srcIdx++) {
			if (valueArray[srcIdx] != ',') {
				targetArray[targetIdx++] = valueArray[srcIdx];
			}
		}
		return new String(targetArray, 0, targetIdx);
	}
	
	private boolean isValid(String value) {
		return (value != null && !"".equals(value));
	}

	private boolean isValidDate(String value) {
		if (isValid(value)) {
			int length = value.length();
			return (length == 17 || length == 14
					|| length == 8 || length == 9 || length == 6);
		} else {
			return false;
		}
	}
	
	/**
	 * Needs a non-empty string; a lone " " returns true, trims to "", and the later parse fails to
	 * 0.
	 */
	private boolean needTrim(String value) {
		if (value.charAt(0) == ' ') {
			return true;
		}
		
		int len = value.length();
		// A one-character string has the same first and last character, already checked above.
		if (len == 1) {
			return false;
		} else if (value.charAt(len-1) == ' ') {
			return true;
		}
		
		return false;
	}
	
	private void getLogger() {
		if (this.log == null) {
			this.log = LogFactory.getLog(StringTypeConverter.class);
		}
	}
}
