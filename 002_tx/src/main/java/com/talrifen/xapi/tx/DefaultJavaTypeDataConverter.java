package com.talrifen.xapi.tx;

import com.talrifen.xapi.data.util.TypeConverter;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Implements JavaTypeDataConverter by delegating every conversion to TypeConverter, so null and
 * unconvertible input follow TypeConverter's rules.
 */
public class DefaultJavaTypeDataConverter implements JavaTypeDataConverter {

	public String toString(Object o) {
		return TypeConverter.toString(o);
	}

	public String toString(Object o, String encoding) {
		return TypeConverter.toString(o, 0, encoding);
	}

	public int toInt(Object o) {
		return TypeConverter.toInt(o);
	}

	public boolean toBoolean(Object o) {
		return TypeConverter.toBoolean(o);
	}

	public long toLong(Object o) {
		return TypeConverter.toLong(o);
	}

	public float toFloat(Object o) {
		return TypeConverter.toFloat(o);
	}

	public double toDouble(Object o) {
		return TypeConverter.toDouble(o);
	}

	public BigDecimal toBigDecimal(Object o) {
		return TypeConverter.toBigDecimal(o);
	}

	public Date toDateTime(Object o) {
		return TypeConverter.toDateTime(o);
	}

	public byte[] toBlob(Object o) {
		return TypeConverter.toBlob(o);
	}

	public byte[] toBlob(Object o, String encoding) {
		return TypeConverter.toBlob(o, encoding);
	}
}
