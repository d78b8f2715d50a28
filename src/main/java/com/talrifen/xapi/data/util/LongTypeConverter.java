package com.talrifen.xapi.data.util;

import com.talrifen.xapi.data.DataTypes;

import java.math.BigDecimal;
import java.util.Date;

/**
 * long타입에 대한 type conversion을 수행하는 클래스이다.
 */
class LongTypeConverter {
	
	/**
	 * Delegating keeps the long-to-date rules identical to those for Date values.
	 */
	private DateTypeConverter dateConverter;
	
	public LongTypeConverter() {
		this.dateConverter = new DateTypeConverter();
	}
	
	/**
	 * return the Object instance with the value of the source object
	 */
	public Object toObject(long value) {
		return new Long(value);
	}
	
	/**
	 * return a String value of the source object
	 */
	public String toString(long value) {
		return String.valueOf(value);
	}
	
	/**
	 * return an int value of the source object
	 */
	public int toInt(long value) {
		// Keeps only the low 32 bits: 4294967297L (2^32 + 1) becomes 1.
		return (int)value;
	}
	
	/**
	 * return a boolean value of the source object
	 */
	public boolean toBoolean(long value) {
		// Any non-zero value, negative ones included, is true.
		return (value == 0) ? false : true;
	}
	
	/**
	 * return a float value of the source object
	 */
	public float toFloat(long value) {
		return (float)value;
	}
	
	/**
	 * return a double value of the source object
	 */
	public double toDouble(long value) {
		// A double holds 53 significant bits, so values above 2^53 may lose their lowest digits.
		return (double)value;
	}
	
	/**
	 * return a java.math.BigDecimal value of the source object
	 */
	public BigDecimal toBigDecimal(long value) {
		return new BigDecimal(String.valueOf(value));
	}
	
	/**
	 * return a date value of the source object
	 */
	public Date toDate(long value) {
		// The value is read as epoch milliseconds, then the local time of day is cleared. In a
		// zone behind UTC, 0 gives midnight of 31 December 1969.
		return this.dateConverter.toDate(new Date(value));
	}
	
	/**
	 * return a time value of the source object
	 */
	public Date toTime(long value) {
		return this.dateConverter.toTime(new Date(value));
	}
	
	/**
	 * return a date and time value of the source object
	 */
	public Date toDateTime(long value) {
		// Unlike toDate and toTime, the full instant is kept.
		return new Date(value);
	}
	
	/**
	 * return a byte[] value of the source object
	 */
	public byte[] toBlob(long value) {
		return DataTypes.DEFAULT_VALUE_BLOB;
	}
	
	/**
	 * convert the source object to the target type
	 */
	public Object convert(long value, int targetType) {
		switch (targetType) {
		case 2:
			return this.toString(value);
		case 3:
			return new Integer(this.toInt(value));
		case 4:
			return this.toBoolean(value) ? Boolean.TRUE : Boolean.FALSE;
		case 5:
			return this.toObject(value);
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
			return this.toBlob(value);
		default:
			return this.toObject(value);
		}
	}
}
