/*
 * Turns a BigDecimal into the value for an integer type code: convert picks one per-type helper
 * and boxes its result. Numeric targets narrow with BigDecimal's intValue, longValue, floatValue
 * or doubleValue, and a null input gives zero. The boolean target is always false, and the date,
 * time and blob targets ignore the input and return DataTypes defaults. The converter holds no
 * state.
 */
package com.talrifen.xapi.data.util;

import com.talrifen.xapi.data.DataTypes;

import java.math.BigDecimal;
import java.util.Date;

class BigDecimalTypeConverter {
	public BigDecimalTypeConverter() {
	}

	public Object toObject(BigDecimal value) {

		return value;
	}

	public String toString(BigDecimal value) {

		return (value == null) ? DataTypes.DEFAULT_VALUE_STRING : value.toString();

	}

	/**
	 * intValue drops the fraction and keeps only the low-order bits on overflow, so 12.9 gives 12.
	 */
	public int toInt(BigDecimal value) {

		return (value == null) ? 0 : value.intValue();

	}

	public boolean toBoolean(BigDecimal value) {
		return false;

	}

	public long toLong(BigDecimal value) {

		return (value == null) ? 0 : value.longValue();
	}

	public float toFloat(BigDecimal value) {

		return (value == null) ? 0 : value.floatValue();

	}

	public double toDouble(BigDecimal value) {
		return (value == null) ? 0 : value.doubleValue();
	}

	public Date toDate(BigDecimal value) {

		return DataTypes.DEFAULT_VALUE_DATE;
	}

	public Date toTime(BigDecimal value) {

		return DataTypes.DEFAULT_VALUE_TIME;

	}

	public Date toDateTime(BigDecimal value) {

		return DataTypes.DEFAULT_VALUE_DATE_TIME;
	}

	public byte[] toBlob(BigDecimal value) {

		return DataTypes.DEFAULT_VALUE_BLOB;
	}

	public Object convert(BigDecimal value, int dataType) {

		// Code 8 and any unlisted code both return the BigDecimal unchanged, null included; code 2
		// keeps the scale, so 1.50 becomes "1.50".
		switch (dataType) {

		case 2:

			return toString(value);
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

			return this.toObject(value);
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
