package com.talrifen.xapi.data.util;

import com.talrifen.xapi.data.DataTypes;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Float타입에 대한 type conversion을 수행하는 클래스이다.
 */
class FloatTypeConverter {
	
	public FloatTypeConverter() {
	}
	
	/**
	 * return the Object instance with the value of the source object
	 */
	public Object toObject(float value) {
		return new Float(value);
	}
	
	/**
	 * return a String value of the source object
	 */
	public String toString(float value) {
		return String.valueOf(value);
	}
	
	/**
	 * return an int value of the source object
	 */
	public int toInt(float value) {
		// Truncates toward zero: 2.7f gives 2. NaN gives 0.
		return (int)value;
	}
	
	/**
	 * return a boolean value of the source object
	 */
	public boolean toBoolean(float value) {
		// Always false, even for non-zero values.
		return false;
	}
	
	/**
	 * return a long value of the source object
	 */
	public long toLong(float value) {
		return (long)value;
	}
	
	/**
	 * return a double value of the source object
	 */
	public double toDouble(float value) {
		// Widening keeps the binary value, so 0.1f becomes 0.10000000149011612, not 0.1.
		return (double)value;
	}
	
	/**
	 * return a java.math.BigDecimal value of the source object
	 */
	public BigDecimal toBigDecimal(float value) {
		// Going through the string makes 0.1f become 0.1. NaN or infinity makes the BigDecimal
		// constructor throw NumberFormatException.
		return new BigDecimal(String.valueOf(value));
	}
	
	/**
	 * return a date value of the source object
	 */
	public Date toDate(float value) {
		return DataTypes.DEFAULT_VALUE_DATE;
	}
	
	/**
	 * return a time value of the source object
	 */
	public Date toTime(float value) {
		return DataTypes.DEFAULT_VALUE_TIME;
	}
	
	/**
	 * return a date and time value of the source object
	 */
	public Date toDateTime(float value) {
		return DataTypes.DEFAULT_VALUE_DATE_TIME;
	}
	
	/**
	 * return a byte[] value of the source object
	 */
	public byte[] toBlob(float value) {
		return DataTypes.DEFAULT_VALUE_BLOB;
	}
	
	/**
	 * convert the source object to the target type
	 */
	public Object convert(float value, int targetType) {
		// Unknown target codes return the boxed Float, the same as code 6.
		switch (targetType) {
		case 2:
			return toString(value);
		case 3:
			return new Integer(toInt(value));
		case 4:
			return toBoolean(value) ? Boolean.TRUE : Boolean.FALSE;
		case 5:
			return new Long(toLong(value));
		case 6:
			return toObject(value);
		case 7:
			return new Double(toDouble(value));
		case 8:
			return toBigDecimal(value);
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
