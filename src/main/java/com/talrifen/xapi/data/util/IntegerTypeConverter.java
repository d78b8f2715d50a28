package com.talrifen.xapi.data.util;

import com.talrifen.xapi.data.DataTypes;

import java.math.BigDecimal;
import java.util.Date;

/**
 * int타입에 대한 type conversion을 수행하는 클래스이다.
 */
class IntegerTypeConverter {

	public IntegerTypeConverter() {
	}

	/**
	 * return the Object instance with the value of the source object
	 */
	public Object toObject(int value) {
		return new Integer(value);
	}

	/**
	 * return a String value of the source object
	 */
	public String toString(int value) {
		return String.valueOf(value);
	}

	/**
	 * return a boolean value of the source object
	 */
	public boolean toBoolean(int value) {
		// Any non-zero value, negative ones included, is true.
		return (value == 0) ? false : true;
	}

	/**
	 * return a long value of the source object
	 */
	public long toLong(int value) {
		return (long) value;
	}

	/**
	 * return a float value of the source object
	 */
	public float toFloat(int value) {
		// A float holds 24 significant bits, so ints above 16777216 may round. Example: 16777217
		// gives 16777216.0.
		return (float) value;
	}

	/**
	 * return a double value of the source object
	 */
	public double toDouble(int value) {
		return (double) value;
	}

	/**
	 * return a java.math.BigDecimal value of the source object
	 */
	public BigDecimal toBigDecimal(int value) {
		// The result always has scale 0.
		return new BigDecimal(String.valueOf(value));
	}

	/**
	 * return a date value of the source object
	 */
	public Date toDate(int value) {
		// The value is ignored. An int is never read as a timestamp here, unlike in
		// LongTypeConverter.
		return DataTypes.DEFAULT_VALUE_DATE;
	}

	/**
	 * return a time value of the source object
	 */
	public Date toTime(int value) {
		return DataTypes.DEFAULT_VALUE_TIME;
	}

	/**
	 * return a date and time value of the source object
	 */
	public Date toDateTime(int value) {
		return DataTypes.DEFAULT_VALUE_DATE_TIME;
	}

	/**
	 * return a byte[] value of the source object
	 */
	public byte[] toBlob(int value) {
		return DataTypes.DEFAULT_VALUE_BLOB;
	}

	/**
	 * convert the source object to the target type
	 */
	public Object convert(int value, int targetType) {
		// Unknown target codes return the boxed Integer, the same as code 3.
		switch (targetType) {
		case 2:
			return toString(value);
		case 3:
			return toObject(value);
		case 4:
			return toBoolean(value) ? Boolean.TRUE : Boolean.FALSE;
		case 5:
			return new Long(toLong(value));
		case 6:
			return new Float(toFloat(value));
		case 7:
			return new Double(toDouble(value));
		case 8:
			return this.toBigDecimal(value);
		case 9:
			return toDate(value);
		case 10:
			return toTime(value);
		case 11:
			return toDateTime(value);
		case 12:
			return toBlob(value);
		default:
			return toObject(value);
		}
	}
}
