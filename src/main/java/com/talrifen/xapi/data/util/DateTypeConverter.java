package com.talrifen.xapi.data.util;

import com.talrifen.xapi.data.DataTypes;
import com.talrifen.xapi.util.DatetimeFormat;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * Date타입에 대한 type conversion을 수행하는 클래스이다.
 */
class DateTypeConverter {
	
	/**
	 * Fill values for clearing fields. toTime uses year, month and day to pin every time to 1
	 * January 1970. toDate uses hour to millisecond to reset the time of day to midnight.
	 */
	private static final int DEFAULT_YEAR        = 1970;
	private static final int DEFAULT_MONTH       = Calendar.JANUARY;
	private static final int DEFAULT_DATE        = 1;
	private static final int DEFAULT_HOUR        = 0;
	private static final int DEFAULT_MINUTE      = 0;
	private static final int DEFAULT_SECOND      = 0;
	private static final int DEFAULT_MILLISECOND = 0;
	
	/**
	 * toString sets the format before every format call, so the last setFormat wins. One instance
	 * should not serve concurrent callers.
	 */
	private DatetimeFormat datetimeFormat;
	
	public DateTypeConverter() {
		this.datetimeFormat = new DatetimeFormat();
	}
	
	/**
	 * return the Object instance with the value of the source object
	 */
	public Object toObject(Date value) {
		return value;
	}
	
	/**
	 * return a String value of the source object
	 */
	public String toString(Date value) {
		// Code 11 matches neither 9 nor 10, so the no-argument form always gives date and time.
		return toString(value, 11);
	}
	
	public String toString(Date value, int targetType) {
		// Null gives the library's default string instead of throwing.
		if (value == null) {
			return DataTypes.DEFAULT_VALUE_STRING;
		}
		// 9: date, 10: time, otherwise date and time
		if (targetType == 9) {
			this.datetimeFormat.setFormat(2);
			return this.datetimeFormat.format(value);
		} else if (targetType == 10) {
			this.datetimeFormat.setFormat(3);
			return this.datetimeFormat.format(value);
		} else {
			this.datetimeFormat.setFormat(0);
			return this.datetimeFormat.format(value);
		}
	}
	
	/**
	 * return an int value of the source object
	 */
	public int toInt(Date value) {
		return 0;
	}
	
	/**
	 * return a boolean value of the source object
	 */
	public boolean toBoolean(Date value) {
		return false;
	}
	
	/**
	 * return a long value of the source object
	 */
	public long toLong(Date value) {
		// Milliseconds since the epoch. Null maps to 0, the same value as the epoch itself.
		return (value == null) ? 0 : value.getTime();
	}
	
	/**
	 * return a float value of the source object
	 */
	public float toFloat(Date value) {
		return 0.0F;
	}
	
	/**
	 * return a double value of the source object
	 */
	public double toDouble(Date value) {
		return 0.0D;
	}
	
	/**
	 * return a java.math.BigDecimal value of the source object
	 */
	public BigDecimal toBigDecimal(Date value) {
		return DataTypes.DEFAULT_VALUE_BIG_DECIMAL;
	}
	
	/**
	 * return a date value of the source object
	 */
	public Date toDate(Date value) {
		if (value == null) {
			return null;
		} else {
			// Calendar.getInstance uses the default time zone, so the result is local midnight.
			// Example: 5 March 14:30 becomes 5 March 00:00 local.
			Calendar mydate = Calendar.getInstance();
			mydate.setTime(value);
			
			// 날짜만 남기고 나머지는 0으로
			mydate.set(Calendar.HOUR_OF_DAY, DEFAULT_HOUR);
			mydate.set(Calendar.MINUTE, DEFAULT_MINUTE);
			mydate.set(Calendar.SECOND, DEFAULT_SECOND);
			mydate.set(Calendar.MILLISECOND, DEFAULT_MILLISECOND);

			return (mydate.getTime());
		}
	}
	
	/**
	 * return a time value of the source object
	 */
	public Date toTime(Date value) {
		if(value == null) {
			return null;
		} else {
			Calendar mydate = Calendar.getInstance();
			mydate.setTime(value);

			// 시간만 남기고 나머지는 1 1970으로
			mydate.set(Calendar.YEAR, DEFAULT_YEAR);
			mydate.set(Calendar.MONTH, DEFAULT_MONTH);
			mydate.set(Calendar.DATE, DEFAULT_DATE);

			return (mydate.getTime());
		}
	}
	
	/**
	 * return a byte[] value of the source object
	 */
	public byte[] toBlob(Date value) {
		return DataTypes.DEFAULT_VALUE_BLOB;
	}
	
	/**
	 * convert the source object to the target type
	 */
	public Object convert(Date value, int targetType) {
		// There is no case 11, so a date-and-time target reaches default and returns the same Date
		// object.
		switch (targetType) {
		case 2:
			return toString(value);
		case 3:
			return new Integer(this.toInt(value));
		case 4:
			return toBoolean(value) ? Boolean.TRUE : Boolean.FALSE;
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
		case 12:
			return this.toBlob(value);
		default:
			return toObject(value);
		}
	}
}
