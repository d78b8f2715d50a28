/*
 * Exposes TypeConverter's static conversions as instance methods with the same parameters, so
 * callers can hold a converter object. The class keeps no state, and each method returns
 * TypeConverter's result for the same arguments.
 */
package com.talrifen.xapi.data.util;

import java.math.BigDecimal;
import java.util.Date;

/**
 * An instance front for TypeConverter: each method hands the call to TypeConverter's static one.
 */
public class DataTypeConverter
{
	/**
	 * With no fields here, any number of instances behave alike, and every result depends only on
	 * TypeConverter.
	 */
	public Object toObject(Object value)
	{
		return TypeConverter.toObject(value);
	}

	public String toString(Object value)
	{
		return TypeConverter.toString(value);
	}

	public String toString(Object value, int type)
	{
		return TypeConverter.toString(value, type);
	}

	/**
	 * The encoding name is passed on as given, and no default is put in its place when it is null.
	 */
	public String toString(Object value, int type, String encoding)
	{
		return TypeConverter.toString(value, type, encoding);
	}

	public int toInt(Object value)
	{
		return TypeConverter.toInt(value);
	}

	public boolean toBoolean(Object value)
	{
		return TypeConverter.toBoolean(value);
	}

	public long toLong(Object value)
	{
		return TypeConverter.toLong(value);
	}

	public float toFloat(Object value)
	{
		return TypeConverter.toFloat(value);
	}

	public double toDouble(Object value)
	{
		return TypeConverter.toDouble(value);
	}

	public BigDecimal toBigDecimal(Object value)
	{
		return TypeConverter.toBigDecimal(value);
	}

	public Date toDateTime(Object value)
	{
		return TypeConverter.toDateTime(value);
	}

	public byte[] toBlob(Object value)
	{
		return TypeConverter.toBlob(value);
	}

	public byte[] toBlob(Object value, String encoding)
	{
		return TypeConverter.toBlob(value, encoding);
	}

	/**
	 * Java binds each convert call at compile time to the TypeConverter overload that fits this
	 * method's declared parameter type. A String held in an Object variable therefore takes this
	 * Object path rather than convert(String, int).
	 */
	public Object convert(Object value, int type)
	{
		return TypeConverter.convert(value, type);
	}

	public Object convert(Object value, int type, String encoding)
	{
		return TypeConverter.convert(value, type, encoding);
	}

	public Object convert(String value, int type)
	{
		return TypeConverter.convert(value, type);
	}

	public Object convert(String value, int type, String encoding)
	{
		return TypeConverter.convert(value, type, encoding);
	}

	/**
	 * The primitive overloads pass the value unboxed, so the caller's int, boolean, long, float or
	 * double reaches the most specific TypeConverter signature that applies.
	 */
	public Object convert(int value, int type)
	{
		return TypeConverter.convert(value, type);
	}

	public Object convert(boolean value, int type)
	{
		return TypeConverter.convert(value, type);
	}

	public Object convert(long value, int type)
	{
		return TypeConverter.convert(value, type);
	}

	public Object convert(float value, int type)
	{
		return TypeConverter.convert(value, type);
	}

	public Object convert(double value, int type)
	{
		return TypeConverter.convert(value, type);
	}

	public Object convert(BigDecimal value, int type)
	{
		return TypeConverter.convert(value, type);
	}

	public Object convert(Date value, int type)
	{
		return TypeConverter.convert(value, type);
	}

	public Object convert(byte[] value, int type)
	{
		return TypeConverter.convert(value, type);
	}

	public Object convert(byte[] value, int type, String encoding)
	{
		return TypeConverter.convert(value, type, encoding);
	}

}
