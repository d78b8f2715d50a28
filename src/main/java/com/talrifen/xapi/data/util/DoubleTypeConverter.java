package com.talrifen.xapi.data.util;

import com.talrifen.xapi.data.DataTypes;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Double타입에 대한 type conversion을 수행하는 클래스이다.
 */
class DoubleTypeConverter {
	
	public DoubleTypeConverter() {
	}
	
	/**
	 * return the Object instance with the value of the source object
	 */
	public Object toObject(double value) {
		return new Double(value);
	}
	
	/**
	 * return a String value of the source object
	 */
	public String toString(double value) {
		return String.valueOf(value);
	}
	
	/**
	 * return an int value of the source object
	 */
	public int toInt(double value) {
		// The cast truncates toward zero: 3.9 gives 3 and -3.9 gives -3. NaN gives 0, and
		// out-of-range values clamp to Integer.MIN_VALUE or MAX_VALUE.
		return (int)value;
	}
	
	/**
	 * return a boolean value of the source object
	 */
	public boolean toBoolean(double value) {
		// Always false, even for non-zero values, unlike the int and long converters.
		return false;
	}
	
	/**
	 * return a long value of the source object
	 */
	public long toLong(double value) {
		return (long)value;
	}
	
	/**
	 * return a float value of the source object
	 */
	public float toFloat(double value) {
		return (float)value;
	}
	
	/**
	 * return a java.math.BigDecimal value of the source object
	 */
	public BigDecimal toBigDecimal(double value) {
		// Going through the decimal string makes 0.1 become 0.1 rather than its exact binary
		// expansion. NaN or infinity makes the BigDecimal constructor throw NumberFormatException.
		return new BigDecimal(String.valueOf(value));
	}
	
	/**
	 * return a date value of the source object
	 */
	public Date toDate(double value) {
		return DataTypes.DEFAULT_VALUE_DATE;
	}
	
	/**
	 * return a time value of the source object
	 */
	public Date toTime(double value) {
		return DataTypes.DEFAULT_VALUE_TIME;
	}
	
	/**
	 * return a date and time value of the source object
	 */
	public Date toDateTime(double value) {
		return DataTypes.DEFAULT_VALUE_DATE_TIME;
	}
	
	/**
	 * return a byte[] value of the source object
	 */
	public byte[] toBlob(double value) {
		return DataTypes.DEFAULT_VALUE_BLOB;
	}
	
	/**
	 * convert the source object to the target type
	 */
	public Object convert(double value, int targetType) {
		// Unknown target codes return the boxed Double, the same as code 7.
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
			return new Float(toFloat(value));
		case 7:
			return toObject(value);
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
