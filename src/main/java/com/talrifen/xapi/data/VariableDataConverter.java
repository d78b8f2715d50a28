/*
 * Declares the conversions applied to a Variable's values: reading a value out as a Java type
 * (object, string, number, boolean, date, byte array) and converting a value to an int type code.
 * Each method receives the Variable along with the value, and the charset overloads name the
 * encoding for string and byte-array conversions.
 */
package com.talrifen.xapi.data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Converts the values of a Variable.
 *
 * @see DefaultVariableDataConverter
 */
public interface VariableDataConverter
{
	Object toObject(Variable var, Object value);

	String toString(Variable var, Object value);

	String toString(Variable var, Object value, int type);

	String toString(Variable var, Object value, int type, String charset);

	int toInt(Variable var, Object value);

	boolean toBoolean(Variable var, Object value);

	long toLong(Variable var, Object value);

	float toFloat(Variable var, Object value);

	double toDouble(Variable var, Object value);

	BigDecimal toBigDecimal(Variable var, Object value);

	Date toDateTime(Variable var, Object value);

	byte[] toBlob(Variable var, Object value);

	byte[] toBlob(Variable var, Object value, String charset);

	/**
	 * The Object overloads accept any value, while the typed overloads below let callers pass
	 * primitives without boxing.
	 */
	Object convert(Variable var, Object value, int type);

	Object convert(Variable var, Object value, int type, String charset);

	Object convert(Variable var, String value, int type);

	Object convert(Variable var, String value, int type, String charset);

	Object convert(Variable var, int value, int type);

	Object convert(Variable var, boolean value, int type);

	Object convert(Variable var, long value, int type);

	Object convert(Variable var, float value, int type);

	Object convert(Variable var, double value, int type);

	Object convert(Variable var, BigDecimal value, int type);

	Object convert(Variable var, Date value, int type);

	Object convert(Variable var, byte[] value, int type);

	Object convert(Variable var, byte[] value, int type, String charset);
}
