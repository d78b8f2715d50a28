/*
 * Declares the conversions a DataSet applies to cell values, passing the DataSet, row and column
 * with each call so an implementation can vary the result by cell. The to methods read a value out
 * as one Java type. The convert overloads turn an incoming value into the form for a target type
 * code from DataTypes. DefaultDataSetDataConverter ignores the cell arguments and forwards every
 * call to one DataTypeConverter.
 */
package com.talrifen.xapi.data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Converts the values of a DataSet's cells; rowIndex is -1 for a constant column.
 *
 * @see DefaultDataSetDataConverter
 */
public interface DataSetDataConverter
{
	Object toObject(DataSet dataSet, int rowIndex, int columnIndex, Object value);

	String toString(DataSet dataSet, int rowIndex, int columnIndex, Object value);

	/**
	 * type is a DataTypes code, for example 2 for string or 12 for blob.
	 */
	String toString(DataSet dataSet, int rowIndex, int columnIndex, Object value, int type);

	String toString(DataSet dataSet, int rowIndex, int columnIndex, Object value, int type, String charset);

	int toInt(DataSet dataSet, int rowIndex, int columnIndex, Object value);

	boolean toBoolean(DataSet dataSet, int rowIndex, int columnIndex, Object value);

	long toLong(DataSet dataSet, int rowIndex, int columnIndex, Object value);

	float toFloat(DataSet dataSet, int rowIndex, int columnIndex, Object value);

	double toDouble(DataSet dataSet, int rowIndex, int columnIndex, Object value);

	BigDecimal toBigDecimal(DataSet dataSet, int rowIndex, int columnIndex, Object value);

	/**
	 * DataTypes.findType maps any Date to code 11, datetime, which is the Java type this method
	 * returns.
	 */
	Date toDateTime(DataSet dataSet, int rowIndex, int columnIndex, Object value);

	byte[] toBlob(DataSet dataSet, int rowIndex, int columnIndex, Object value);

	byte[] toBlob(DataSet dataSet, int rowIndex, int columnIndex, Object value, String charset);

	Object convert(DataSet dataSet, int rowIndex, int columnIndex, Object value, int type);

	Object convert(DataSet dataSet, int rowIndex, int columnIndex, Object value, int type, String charset);

	Object convert(DataSet dataSet, int rowIndex, int columnIndex, String value, int type);

	Object convert(DataSet dataSet, int rowIndex, int columnIndex, String value, int type, String charset);

	/**
	 * The primitive overloads take unboxed values; the Object form above accepts any value,
	 * including null.
	 */
	Object convert(DataSet dataSet, int rowIndex, int columnIndex, int value, int type);

	Object convert(DataSet dataSet, int rowIndex, int columnIndex, boolean value, int type);

	Object convert(DataSet dataSet, int rowIndex, int columnIndex, long value, int type);

	Object convert(DataSet dataSet, int rowIndex, int columnIndex, float value, int type);

	Object convert(DataSet dataSet, int rowIndex, int columnIndex, double value, int type);

	Object convert(DataSet dataSet, int rowIndex, int columnIndex, BigDecimal value, int type);

	Object convert(DataSet dataSet, int rowIndex, int columnIndex, Date value, int type);

	Object convert(DataSet dataSet, int rowIndex, int columnIndex, byte[] value, int type);

	Object convert(DataSet dataSet, int rowIndex, int columnIndex, byte[] value, int type, String charset);
}
