/*
 * Turns a byte array into the value for an integer type code. Only the string target reads the
 * bytes, decoding them with a named charset or the platform default. Numeric targets give zero,
 * boolean gives false, and the decimal and date targets return DataTypes defaults. Code 12 and
 * unknown codes return the array itself. The two-argument convert passes a null charset on to the
 * three-argument one.
 */
package com.talrifen.xapi.data.util;

import com.talrifen.xapi.data.DataTypes;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class BlobTypeConverter {
	public BlobTypeConverter() {
	}

	public Object toObject(byte[] value) {

		return value;
	}

	public String toString(byte[] value) {

		return toString(value, (String) null);

	}

	public String toString(byte[] value, String charset) {
		try {
			// A null array gives the default string before any charset is used, so a bad charset
			// only matters for non-null bytes.
			return value == null ? DataTypes.DEFAULT_VALUE_STRING : (charset == null ? new String(value) : new String(
					value, charset));
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name does not throw to the caller; the bytes fall back to
			// platform-default decoding, and the failure is logged only when debug is enabled.
			Log log = LogFactory.getLog(BlobTypeConverter.class);

			if (log.isDebugEnabled()) {
				try {
					// Value and charset are URL-encoded as UTF-8 before logging; an encoding
					// failure here is ignored and the fallback still returns.
					log.debug("Converting to type byte[] failed: value="
							+ (value != null ? URLEncoder.encode(new String(value), "UTF-8") : null) + ", charset="
							+ (charset != null ? URLEncoder.encode(charset, "UTF-8") : null), e);
				} catch (UnsupportedEncodingException e2) {
				}
			}

			return new String(value);
		}
	}

	public int toInt(byte[] value) {

		return 0;

	}

	public boolean toBoolean(byte[] value) {

		return false;
	}

	public long toLong(byte[] value) {

		return 0;
	}

	public float toFloat(byte[] value) {

		return 0;

	}

	public double toDouble(byte[] value) {

		return 0;
	}

	public BigDecimal toBigDecimal(byte[] value) {

		return DataTypes.DEFAULT_VALUE_BIG_DECIMAL;
	}

	public Date toDate(byte[] value) {

		return DataTypes.DEFAULT_VALUE_DATE;
	}

	public Date toTime(byte[] value) {

		return DataTypes.DEFAULT_VALUE_TIME;
	}

	public Date toDateTime(byte[] value) {

		return DataTypes.DEFAULT_VALUE_DATE_TIME;
	}

	public Object convert(byte[] value, int dataType) {

		return convert(value, dataType, null);
	}

	public Object convert(byte[] value, int dataType, String charset) {

		switch (dataType) {

		case 2:

			return toString(value, charset);
		case 3:

			return new Integer(this.toInt(value));
		case 4:

			return (toBoolean(value)) ? Boolean.TRUE : Boolean.FALSE;

		case 5:

			return new Long(this.toLong(value));

		case 6:
			return new Float(this.toFloat(value));
		case 7:
			return new Double(this.toDouble(value));

		case 8:

			return this.toBigDecimal(value);

		case 9:

			return this.toDate(value);
		case 10:

			return this.toTime(value);
		case 11:

			return this.toDateTime(value);

		case 12:
			return this.toObject(value);

		default:
			return this.toObject(value);

		}

	}

}
