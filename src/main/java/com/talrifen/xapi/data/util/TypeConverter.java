/*
 * Converts values among String, int, boolean, long, float, double, BigDecimal, Date and byte
 * arrays, using static methods that each hand the value to one per-source-type converter. Methods
 * taking Object find the runtime type with a chain of instanceof checks, then cast or unbox the
 * value and pass it to the matching converter. Typed overloads skip that chain, because the
 * argument's static type picks the converter at compile time. The converters are static singletons
 * created when the class loads and shared by every call, so the class holds no other state and
 * needs no call order. Null input and types outside the set get a fixed fallback for each target
 * type, either a literal or a DataTypes default.
 */
package com.talrifen.xapi.data.util;

import com.talrifen.xapi.data.DataTypes;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Holds only static members, and the private constructor at the end prevents instances.
 */
public class TypeConverter
{
	/**
	 * One converter for each supported source type, nine in all, built once at class
	 * initialization. Each dispatch below selects one of them by the source value's type. The
	 * fields are final, so the same instances serve every call for the life of the class.
	 */
	private static final StringTypeConverter STRING_CONVERTER = new StringTypeConverter();
	private static final IntegerTypeConverter INT_CONVERTER = new IntegerTypeConverter();
	private static final BooleanTypeConverter BOOLEAN_CONVERTER = new BooleanTypeConverter();
	private static final LongTypeConverter LONG_CONVERTER = new LongTypeConverter();
	private static final FloatTypeConverter FLOAT_CONVERTER = new FloatTypeConverter();
	private static final DoubleTypeConverter DOUBLE_CONVERTER = new DoubleTypeConverter();
	private static final BigDecimalTypeConverter BIG_DECIMAL_CONVERTER = new BigDecimalTypeConverter();
	private static final DateTypeConverter DATE_CONVERTER = new DateTypeConverter();
	private static final BlobTypeConverter BLOB_CONVERTER = new BlobTypeConverter();


	/**
	 * Returns the argument itself, and null stays null. An argument whose static type is String,
	 * int, boolean and so on picks the typed toObject overloads further down instead, and those do
	 * go through a converter.
	 */
	public static Object toObject(Object value)
	{
		return value;
	}

	/**
	 * Uses format 0 and a null encoding. The three-argument form shows that format matters only
	 * for a Date and encoding only for a byte array.
	 */
	public static String toString(Object value)
	{
		return toString(value, 0);
	}

	public static String toString(Object value, int format)
	{
		return toString(value, format, null);
	}

	/**
	 * Null gives null rather than text, and a String comes back as the same instance. None of the
	 * listed types is a supertype of another, so the order of the checks does not change which
	 * branch a value takes. Subclasses of Date, such as java.sql.Timestamp, take the Date branch.
	 */
	public static String toString(Object value, int format, String encoding)
	{
		if (value == null) {
			return null;
		}

		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof Integer) {
			return INT_CONVERTER.toString(((Integer)value).intValue());
		}
		if (value instanceof Boolean) {
			return BOOLEAN_CONVERTER.toString(((Boolean)value).booleanValue());
		}
		if (value instanceof Long) {
			return LONG_CONVERTER.toString(((Long)value).longValue());
		}
		if (value instanceof Float) {
			return FLOAT_CONVERTER.toString(((Float)value).floatValue());
		}
		if (value instanceof Double) {
			return DOUBLE_CONVERTER.toString(((Double)value).doubleValue());
		}
		if (value instanceof BigDecimal) {
			return BIG_DECIMAL_CONVERTER.toString((BigDecimal)value);
		}
		// This is the only branch that uses format.
		if (value instanceof Date) {
			return DATE_CONVERTER.toString((Date)value, format);
		}
		// This is the only branch that uses encoding.
		if (value instanceof byte[]) {
			return BLOB_CONVERTER.toString((byte[])value, encoding);
		}

		// Any other type, such as Short, Character or BigInteger, falls back to its own
		// toString(). For example, a Short holding 7 gives "7" without any converter.
		return value.toString();
	}

	/**
	 * Null and unlisted types both give 0, so a 0 result can't tell a real zero from a missing or
	 * unsupported value. For example, a Short holding 42 matches none of the checks and yields 0,
	 * while an Integer 42 is unboxed and returned as 42.
	 */
	public static int toInt(Object value)
	{
		if (value == null) {
			return 0;
		}

		if (value instanceof String) {
			return STRING_CONVERTER.toInt((String)value);
		}
		if (value instanceof Integer) {
			return ((Integer)value).intValue();
		}
		if (value instanceof Boolean) {
			return BOOLEAN_CONVERTER.toInt((Boolean)value);
		}
		if (value instanceof Long) {
			return LONG_CONVERTER.toInt((Long)value);
		}
		if (value instanceof Float) {
			return FLOAT_CONVERTER.toInt((Float)value);
		}
		if (value instanceof Double) {
			return DOUBLE_CONVERTER.toInt((Double)value);
		}
		if (value instanceof BigDecimal) {
			return BIG_DECIMAL_CONVERTER.toInt((BigDecimal)value);
		}
		if (value instanceof Date) {
			return DATE_CONVERTER.toInt((Date)value);
		}
		if (value instanceof byte[]) {
			return BLOB_CONVERTER.toInt((byte[])value);
		}

		return 0;
	}

	/**
	 * Null and unlisted types give false. A Boolean is unboxed as it is, and every other listed
	 * type follows its converter's own rule for truth.
	 */
	public static boolean toBoolean(Object value)
	{
		if (value == null) {
			return false;
		}

		if (value instanceof String) {
			return STRING_CONVERTER.toBoolean((String)value);
		}
		if (value instanceof Integer) {
			return INT_CONVERTER.toBoolean((Integer)value);
		}
		if (value instanceof Boolean) {
			return ((Boolean)value).booleanValue();
		}
		if (value instanceof Long) {
			return LONG_CONVERTER.toBoolean((Long)value);
		}
		if (value instanceof Float) {
			return FLOAT_CONVERTER.toBoolean((Float)value);
		}
		if (value instanceof Double) {
			return DOUBLE_CONVERTER.toBoolean((Double)value);
		}
		if (value instanceof BigDecimal) {
			return BIG_DECIMAL_CONVERTER.toBoolean((BigDecimal)value);
		}
		if (value instanceof Date) {
			return DATE_CONVERTER.toBoolean((Date)value);
		}
		if (value instanceof byte[]) {
			// There is no toBoolean(byte[]) overload, so a byte[] argument always resolves to this
			// Object method and reaches this branch.
			return BLOB_CONVERTER.toBoolean((byte[])value);
		}

		return false;
	}

	/**
	 * Same dispatch as toInt but with a long result. Null and unlisted types give 0L, and a Long
	 * is unboxed without a converter.
	 */
	public static long toLong(Object value)
	{
		if (value == null) {
			return 0L;
		}

		if (value instanceof String) {
			return STRING_CONVERTER.toLong((String)value);
		}
		if (value instanceof Integer) {
			return INT_CONVERTER.toLong((Integer)value);
		}
		if (value instanceof Boolean) {
			return BOOLEAN_CONVERTER.toLong((Boolean)value);
		}
		if (value instanceof Long) {
			return ((Long)value).longValue();
		}
		if (value instanceof Float) {
			return FLOAT_CONVERTER.toLong((Float)value);
		}
		if (value instanceof Double) {
			return DOUBLE_CONVERTER.toLong((Double)value);
		}
		if (value instanceof BigDecimal) {
			return BIG_DECIMAL_CONVERTER.toLong((BigDecimal)value);
		}
		if (value instanceof Date) {
			return DATE_CONVERTER.toLong((Date)value);
		}
		if (value instanceof byte[]) {
			return BLOB_CONVERTER.toLong((byte[])value);
		}

		return 0L;
	}

	/**
	 * Same dispatch with a float result. Null and unlisted types give 0.0F, and a Float is unboxed
	 * directly.
	 */
	public static float toFloat(Object value)
	{
		if (value == null) {
			return 0.0F;
		}

		if (value instanceof String) {
			return STRING_CONVERTER.toFloat((String)value);
		}
		if (value instanceof Integer) {
			return INT_CONVERTER.toFloat((Integer)value);
		}
		if (value instanceof Boolean) {
			return BOOLEAN_CONVERTER.toFloat((Boolean)value);
		}
		if (value instanceof Long) {
			return LONG_CONVERTER.toFloat((Long)value);
		}
		if (value instanceof Float) {
			return ((Float)value).floatValue();
		}
		if (value instanceof Double) {
			return DOUBLE_CONVERTER.toFloat((Double)value);
		}
		if (value instanceof BigDecimal) {
			return BIG_DECIMAL_CONVERTER.toFloat((BigDecimal)value);
		}
		if (value instanceof Date) {
			return DATE_CONVERTER.toFloat((Date)value);
		}
		if (value instanceof byte[]) {
			return BLOB_CONVERTER.toFloat((byte[])value);
		}

		return 0.0F;
	}

	public static double toDouble(Object value)
	{
		if (value == null) {
			return 0.0D;
		}

		if (value instanceof String) {
			return STRING_CONVERTER.toDouble((String)value);
		}
		if (value instanceof Integer) {
			return INT_CONVERTER.toDouble((Integer)value);
		}
		if (value instanceof Boolean) {
			return BOOLEAN_CONVERTER.toDouble((Boolean)value);
		}
		if (value instanceof Long) {
			return LONG_CONVERTER.toDouble((Long)value);
		}
		if (value instanceof Float) {
			return FLOAT_CONVERTER.toDouble((Float)value);
		}
		if (value instanceof Double) {
			return ((Double)value).doubleValue();
		}
		if (value instanceof BigDecimal) {
			return BIG_DECIMAL_CONVERTER.toDouble((BigDecimal)value);
		}
		if (value instanceof Date) {
			return DATE_CONVERTER.toDouble((Date)value);
		}
		if (value instanceof byte[]) {
			return BLOB_CONVERTER.toDouble((byte[])value);
		}

		return 0.0D;
	}

	/**
	 * Null gives null, but an unlisted type gives DataTypes.DEFAULT_VALUE_BIG_DECIMAL, so the two
	 * cases come back differently. A BigDecimal input is returned as the same instance, not passed
	 * through a converter.
	 */
	public static BigDecimal toBigDecimal(Object value)
	{
		if (value == null) {
			return null;
		}

		if (value instanceof String) {
			return STRING_CONVERTER.toBigDecimal((String)value);
		}
		if (value instanceof Integer) {
			return INT_CONVERTER.toBigDecimal((Integer)value);
		}
		if (value instanceof Boolean) {
			return BOOLEAN_CONVERTER.toBigDecimal((Boolean)value);
		}
		if (value instanceof Long) {
			return LONG_CONVERTER.toBigDecimal((Long)value);
		}
		if (value instanceof Float) {
			return FLOAT_CONVERTER.toBigDecimal((Float)value);
		}
		if (value instanceof Double) {
			return DOUBLE_CONVERTER.toBigDecimal((Double)value);
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal)value;
		}
		if (value instanceof Date) {
			return DATE_CONVERTER.toBigDecimal((Date)value);
		}
		if (value instanceof byte[]) {
			return BLOB_CONVERTER.toBigDecimal((byte[])value);
		}

		// This is reached only for a non-null value of a type outside the listed nine.
		return DataTypes.DEFAULT_VALUE_BIG_DECIMAL;
	}

	/**
	 * Null gives null, and unlisted types give DataTypes.DEFAULT_VALUE_DATE. Unlike toDateTime, a
	 * Date input still passes through DATE_CONVERTER.toDate here instead of being returned
	 * directly.
	 */
	public static Date toDate(Object value)
	{
		if (value == null) {
			return null;
		}

		if (value instanceof String) {
			return STRING_CONVERTER.toDate((String)value);
		}
		if (value instanceof Integer) {
			return INT_CONVERTER.toDate((Integer)value);
		}
		if (value instanceof Boolean) {
			return BOOLEAN_CONVERTER.toDate((Boolean)value);
		}
		if (value instanceof Long) {
			return LONG_CONVERTER.toDate((Long)value);
		}
		if (value instanceof Float) {
			return FLOAT_CONVERTER.toDate((Float)value);
		}
		if (value instanceof Double) {
			return DOUBLE_CONVERTER.toDate((Double)value);
		}
		if (value instanceof BigDecimal) {
			return BIG_DECIMAL_CONVERTER.toDate((BigDecimal)value);
		}
		if (value instanceof Date) {
			return DATE_CONVERTER.toDate((Date)value);
		}
		if (value instanceof byte[]) {
			return BLOB_CONVERTER.toDate((byte[])value);
		}

		return DataTypes.DEFAULT_VALUE_DATE;
	}

	/**
	 * Same shape as toDate, but a Date goes through DATE_CONVERTER.toTime, and unlisted types fall
	 * back to DataTypes.DEFAULT_VALUE_TIME.
	 */
	public static Date toTime(Object value)
	{
		if (value == null) {
			return null;
		}

		if (value instanceof String) {
			return STRING_CONVERTER.toTime((String)value);
		}
		if (value instanceof Integer) {
			return INT_CONVERTER.toTime((Integer)value);
		}
		if (value instanceof Boolean) {
			return BOOLEAN_CONVERTER.toTime((Boolean)value);
		}
		if (value instanceof Long) {
			return LONG_CONVERTER.toTime((Long)value);
		}
		if (value instanceof Float) {
			return FLOAT_CONVERTER.toTime((Float)value);
		}
		if (value instanceof Double) {
			return DOUBLE_CONVERTER.toTime((Double)value);
		}
		if (value instanceof BigDecimal) {
			return BIG_DECIMAL_CONVERTER.toTime((BigDecimal)value);
		}
		if (value instanceof Date) {
			return DATE_CONVERTER.toTime((Date)value);
		}
		if (value instanceof byte[]) {
			return BLOB_CONVERTER.toTime((byte[])value);
		}

		return DataTypes.DEFAULT_VALUE_TIME;
	}

	/**
	 * Null gives null, and unlisted types give DataTypes.DEFAULT_VALUE_DATE_TIME. A Date,
	 * including subclasses, is returned as the same instance, so a later setTime on either
	 * reference changes both. No toDateTime(Date) overload exists, so any Date-typed argument
	 * resolves to this method.
	 */
	public static Date toDateTime(Object value)
	{
		if (value == null) {
			return null;
		}

		if (value instanceof String) {
			return STRING_CONVERTER.toDateTime((String)value);
		}
		if (value instanceof Integer) {
			return INT_CONVERTER.toDateTime((Integer)value);
		}
		if (value instanceof Boolean) {
			return BOOLEAN_CONVERTER.toDateTime((Boolean)value);
		}
		if (value instanceof Long) {
			return LONG_CONVERTER.toDateTime((Long)value);
		}
		if (value instanceof Float) {
			return FLOAT_CONVERTER.toDateTime((Float)value);
		}
		if (value instanceof Double) {
			return DOUBLE_CONVERTER.toDateTime((Double)value);
		}
		if (value instanceof BigDecimal) {
			return BIG_DECIMAL_CONVERTER.toDateTime((BigDecimal)value);
		}
		if (value instanceof Date) {
			return (Date)value;
		}
		if (value instanceof byte[]) {
			return BLOB_CONVERTER.toDateTime((byte[])value);
		}

		return DataTypes.DEFAULT_VALUE_DATE_TIME;
	}

	/**
	 * Passes a null encoding, which only the String branch forwards.
	 */
	public static byte[] toBlob(Object value)
	{
		return toBlob(value, null);
	}

	/**
	 * Unlike the other Object overloads, null does not give null here. It gives
	 * DataTypes.DEFAULT_VALUE_BLOB, the same value an unlisted type gets. A byte array is returned
	 * as the same array, not a copy, so writes to the result change the input. No toBlob(byte[])
	 * overload exists, so every byte[] argument comes through here.
	 */
	public static byte[] toBlob(Object value, String encoding)
	{
		if (value == null) {
			return DataTypes.DEFAULT_VALUE_BLOB;
		}

		if (value instanceof String) {
			return STRING_CONVERTER.toBlob((String)value, encoding);
		}
		if (value instanceof Integer) {
			return INT_CONVERTER.toBlob((Integer)value);
		}
		if (value instanceof Boolean) {
			return BOOLEAN_CONVERTER.toBlob((Boolean)value);
		}
		if (value instanceof Long) {
			return LONG_CONVERTER.toBlob((Long)value);
		}
		if (value instanceof Float) {
			return FLOAT_CONVERTER.toBlob((Float)value);
		}
		if (value instanceof Double) {
			return DOUBLE_CONVERTER.toBlob((Double)value);
		}
		if (value instanceof BigDecimal) {
			return BIG_DECIMAL_CONVERTER.toBlob((BigDecimal)value);
		}
		if (value instanceof Date) {
			return DATE_CONVERTER.toBlob((Date)value);
		}
		if (value instanceof byte[]) {
			return (byte[])value;
		}

		return DataTypes.DEFAULT_VALUE_BLOB;
	}


	/**
	 * No null check is made here, so a null String goes straight to STRING_CONVERTER and its
	 * handling is left to that converter.
	 */
	public static Object toObject(String value)
	{
		return STRING_CONVERTER.toObject(value);
	}

	public static int toInt(String value)
	{
		return STRING_CONVERTER.toInt(value);
	}

	public static boolean toBoolean(String value)
	{
		return STRING_CONVERTER.toBoolean(value);
	}

	public static long toLong(String value)
	{
		return STRING_CONVERTER.toLong(value);
	}

	public static float toFloat(String value)
	{
		return STRING_CONVERTER.toFloat(value);
	}

	public static double toDouble(String value)
	{
		return STRING_CONVERTER.toDouble(value);
	}

	public static BigDecimal toBigDecimal(String value)
	{
		return STRING_CONVERTER.toBigDecimal(value);
	}

	public static Date toDate(String value)
	{
		return STRING_CONVERTER.toDate(value);
	}

	public static Date toTime(String value)
	{
		return STRING_CONVERTER.toTime(value);
	}

	public static Date toDateTime(String value)
	{
		return STRING_CONVERTER.toDateTime(value);
	}

	/**
	 * Forwards a null encoding to the two-argument form.
	 */
	public static byte[] toBlob(String value)
	{
		return toBlob(value, null);
	}

	public static byte[] toBlob(String value, String encoding)
	{
		return STRING_CONVERTER.toBlob(value, encoding);
	}

	/**
	 * Each method in this group hands the value to INT_CONVERTER. There is no toInt(int), so an
	 * int passed to toInt widens to long and resolves to toInt(long), which uses LONG_CONVERTER.
	 */
	public static Object toObject(int value)
	{
		return INT_CONVERTER.toObject(value);
	}

	public static String toString(int value)
	{
		return INT_CONVERTER.toString(value);
	}

	public static boolean toBoolean(int value)
	{
		return INT_CONVERTER.toBoolean(value);
	}

	public static long toLong(int value)
	{
		return INT_CONVERTER.toLong(value);
	}

	public static float toFloat(int value)
	{
		return INT_CONVERTER.toFloat(value);
	}

	public static double toDouble(int value)
	{
		return INT_CONVERTER.toDouble(value);
	}

	public static BigDecimal toBigDecimal(int value)
	{
		return INT_CONVERTER.toBigDecimal(value);
	}

	public static Date toDate(int value)
	{
		return INT_CONVERTER.toDate(value);
	}

	public static Date toTime(int value)
	{
		return INT_CONVERTER.toTime(value);
	}

	public static Date toDateTime(int value)
	{
		return INT_CONVERTER.toDateTime(value);
	}

	public static byte[] toBlob(int value)
	{
		return INT_CONVERTER.toBlob(value);
	}

	/**
	 * Each method in this group goes to BOOLEAN_CONVERTER. A boolean passed to toBoolean has no
	 * primitive match, because boolean never widens, so it boxes into toBoolean(Object), which
	 * unboxes it back.
	 */
	public static Object toObject(boolean value)
	{
		return BOOLEAN_CONVERTER.toObject(value);
	}

	public static String toString(boolean value)
	{
		return BOOLEAN_CONVERTER.toString(value);
	}

	public static int toInt(boolean value)
	{
		return BOOLEAN_CONVERTER.toInt(value);
	}

	public static long toLong(boolean value)
	{
		return BOOLEAN_CONVERTER.toLong(value);
	}

	public static float toFloat(boolean value)
	{
		return BOOLEAN_CONVERTER.toFloat(value);
	}

	public static double toDouble(boolean value)
	{
		return BOOLEAN_CONVERTER.toDouble(value);
	}

	public static BigDecimal toBigDecimal(boolean value)
	{
		return BOOLEAN_CONVERTER.toBigDecimal(value);
	}

	public static Date toDate(boolean value)
	{
		return BOOLEAN_CONVERTER.toDate(value);
	}

	public static Date toTime(boolean value)
	{
		return BOOLEAN_CONVERTER.toTime(value);
	}

	public static Date toDateTime(boolean value)
	{
		return BOOLEAN_CONVERTER.toDateTime(value);
	}

	public static byte[] toBlob(boolean value)
	{
		return BOOLEAN_CONVERTER.toBlob(value);
	}

	/**
	 * Each method in this group goes to LONG_CONVERTER.
	 */
	public static Object toObject(long value)
	{
		return LONG_CONVERTER.toObject(value);
	}

	public static String toString(long value)
	{
		return LONG_CONVERTER.toString(value);
	}

	/**
	 * Because no toInt(int) exists, plain int arguments to toInt also land here, so
	 * LONG_CONVERTER.toInt decides the result for both int and long.
	 */
	public static int toInt(long value)
	{
		return LONG_CONVERTER.toInt(value);
	}

	public static boolean toBoolean(long value)
	{
		return LONG_CONVERTER.toBoolean(value);
	}

	public static float toFloat(long value)
	{
		return LONG_CONVERTER.toFloat(value);
	}

	public static double toDouble(long value)
	{
		return LONG_CONVERTER.toDouble(value);
	}

	public static BigDecimal toBigDecimal(long value)
	{
		return LONG_CONVERTER.toBigDecimal(value);
	}

	public static Date toDate(long value)
	{
		return LONG_CONVERTER.toDate(value);
	}

	public static Date toTime(long value)
	{
		return LONG_CONVERTER.toTime(value);
	}

	public static Date toDateTime(long value)
	{
		return LONG_CONVERTER.toDateTime(value);
	}

	public static byte[] toBlob(long value)
	{
		return LONG_CONVERTER.toBlob(value);
	}

	/**
	 * Each method in this group goes to FLOAT_CONVERTER.
	 */
	public static Object toObject(float value)
	{
		return FLOAT_CONVERTER.toObject(value);
	}

	public static String toString(float value)
	{
		return FLOAT_CONVERTER.toString(value);
	}

	public static int toInt(float value)
	{
		return FLOAT_CONVERTER.toInt(value);
	}

	public static boolean toBoolean(float value)
	{
		return FLOAT_CONVERTER.toBoolean(value);
	}

	public static long toLong(float value)
	{
		return FLOAT_CONVERTER.toLong(value);
	}

	public static double toDouble(float value)
	{
		return FLOAT_CONVERTER.toDouble(value);
	}

	public static BigDecimal toBigDecimal(float value)
	{
		return FLOAT_CONVERTER.toBigDecimal(value);
	}

	public static Date toDate(float value)
	{
		return FLOAT_CONVERTER.toDate(value);
	}

	public static Date toTime(float value)
	{
		return FLOAT_CONVERTER.toTime(value);
	}

	public static Date toDateTime(float value)
	{
		return FLOAT_CONVERTER.toDateTime(value);
	}

	public static byte[] toBlob(float value)
	{
		return FLOAT_CONVERTER.toBlob(value);
	}

	/**
	 * Each method in this group goes to DOUBLE_CONVERTER.
	 */
	public static Object toObject(double value)
	{
		return DOUBLE_CONVERTER.toObject(value);
	}

	public static String toString(double value)
	{
		return DOUBLE_CONVERTER.toString(value);
	}

	public static int toInt(double value)
	{
		return DOUBLE_CONVERTER.toInt(value);
	}

	public static boolean toBoolean(double value)
	{
		return DOUBLE_CONVERTER.toBoolean(value);
	}

	public static long toLong(double value)
	{
		return DOUBLE_CONVERTER.toLong(value);
	}

	/**
	 * Also receives float arguments to toFloat, which widen to double because no toFloat(float)
	 * exists, so DOUBLE_CONVERTER.toFloat handles them.
	 */
	public static float toFloat(double value)
	{
		return DOUBLE_CONVERTER.toFloat(value);
	}

	public static BigDecimal toBigDecimal(double value)
	{
		return DOUBLE_CONVERTER.toBigDecimal(value);
	}

	public static Date toDate(double value)
	{
		return DOUBLE_CONVERTER.toDate(value);
	}

	public static Date toTime(double value)
	{
		return DOUBLE_CONVERTER.toTime(value);
	}

	public static Date toDateTime(double value)
	{
		return DOUBLE_CONVERTER.toDateTime(value);
	}

	public static byte[] toBlob(double value)
	{
		return DOUBLE_CONVERTER.toBlob(value);
	}

	/**
	 * Each method in this group goes to BIG_DECIMAL_CONVERTER with no null check of its own,
	 * unlike toBigDecimal(Object), which returns null before any converter call.
	 */
	public static Object toObject(BigDecimal value)
	{
		return BIG_DECIMAL_CONVERTER.toObject(value);
	}

	public static String toString(BigDecimal value)
	{
		return BIG_DECIMAL_CONVERTER.toString(value);
	}

	public static int toInt(BigDecimal value)
	{
		return BIG_DECIMAL_CONVERTER.toInt(value);
	}

	public static boolean toBoolean(BigDecimal value)
	{
		return BIG_DECIMAL_CONVERTER.toBoolean(value);
	}

	public static long toLong(BigDecimal value)
	{
		return BIG_DECIMAL_CONVERTER.toLong(value);
	}

	public static float toFloat(BigDecimal value)
	{
		return BIG_DECIMAL_CONVERTER.toFloat(value);
	}

	public static double toDouble(BigDecimal value)
	{
		return BIG_DECIMAL_CONVERTER.toDouble(value);
	}

	public static Date toDate(BigDecimal value)
	{
		return BIG_DECIMAL_CONVERTER.toDate(value);
	}

	public static Date toTime(BigDecimal value)
	{
		return BIG_DECIMAL_CONVERTER.toTime(value);
	}

	public static Date toDateTime(BigDecimal value)
	{
		return BIG_DECIMAL_CONVERTER.toDateTime(value);
	}

	public static byte[] toBlob(BigDecimal value)
	{
		return BIG_DECIMAL_CONVERTER.toBlob(value);
	}

	/**
	 * Each method in this group goes to DATE_CONVERTER. A Date given to toDateTime still resolves
	 * to toDateTime(Object), which returns the input without calling the converter.
	 */
	public static Object toObject(Date value)
	{
		return DATE_CONVERTER.toObject(value);
	}

	/**
	 * Calls the one-argument DATE_CONVERTER.toString. A Date held in an Object-typed variable
	 * instead reaches toString(Object), which calls the two-argument form with format 0, so the
	 * static type decides which converter method runs.
	 */
	public static String toString(Date value)
	{
		return DATE_CONVERTER.toString(value);
	}

	public static int toInt(Date value)
	{
		return DATE_CONVERTER.toInt(value);
	}

	public static boolean toBoolean(Date value)
	{
		return DATE_CONVERTER.toBoolean(value);
	}

	public static long toLong(Date value)
	{
		return DATE_CONVERTER.toLong(value);
	}

	public static float toFloat(Date value)
	{
		return DATE_CONVERTER.toFloat(value);
	}

	public static double toDouble(Date value)
	{
		return DATE_CONVERTER.toDouble(value);
	}

	public static BigDecimal toBigDecimal(Date value)
	{
		return DATE_CONVERTER.toBigDecimal(value);
	}

	public static Date toDate(Date value)
	{
		return DATE_CONVERTER.toDate(value);
	}

	public static Date toTime(Date value)
	{
		return DATE_CONVERTER.toTime(value);
	}

	public static byte[] toBlob(Date value)
	{
		return DATE_CONVERTER.toBlob(value);
	}

	/**
	 * Each method in this group goes to BLOB_CONVERTER. toBoolean and toBlob for byte[] go through
	 * the Object overloads instead.
	 */
	public static Object toObject(byte[] value)
	{
		return BLOB_CONVERTER.toObject(value);
	}

	/**
	 * Uses a null encoding, the same default toString(Object) gives arrays.
	 */
	public static String toString(byte[] value)
	{
		return toString(value, null);
	}

	public static String toString(byte[] value, String encoding)
	{
		return BLOB_CONVERTER.toString(value, encoding);
	}

	public static int toInt(byte[] value)
	{
		return BLOB_CONVERTER.toInt(value);
	}

	public static long toLong(byte[] value)
	{
		return BLOB_CONVERTER.toLong(value);
	}

	public static float toFloat(byte[] value)
	{
		return BLOB_CONVERTER.toFloat(value);
	}

	public static double toDouble(byte[] value)
	{
		return BLOB_CONVERTER.toDouble(value);
	}

	public static BigDecimal toBigDecimal(byte[] value)
	{
		return BLOB_CONVERTER.toBigDecimal(value);
	}

	public static Date toDate(byte[] value)
	{
		return BLOB_CONVERTER.toDate(value);
	}

	public static Date toTime(byte[] value)
	{
		return BLOB_CONVERTER.toTime(value);
	}

	public static Date toDateTime(byte[] value)
	{
		return BLOB_CONVERTER.toDateTime(value);
	}


	/**
	 * Same as the three-argument form with a null encoding. dataType is passed through untouched
	 * to the chosen converter, which alone interprets it.
	 */
	public static Object convert(Object value, int dataType)
	{
		return convert(value, dataType, null);
	}

	/**
	 * Unlike the toX methods, an unlisted type is returned unchanged rather than replaced by a
	 * default, and null stays null. Each branch casts or unboxes first. That static type is what
	 * makes Java pick a typed overload; without it the call would resolve back to this Object
	 * method and recurse until the stack overflows. Encoding is forwarded only for String and
	 * byte[], since the other converters take none.
	 */
	public static Object convert(Object value, int dataType, String encoding)
	{
		if (value == null) {
			return null;
		}

		if (value instanceof String) {
			return convert((String) value, dataType, encoding);
		}
		if (value instanceof Integer) {
			// Unboxing to int selects convert(int, int). For example, Integer 5 becomes
			// INT_CONVERTER.convert(5, dataType).
			return convert(((Integer)value).intValue(), dataType);
		}
		if (value instanceof Boolean) {
			return convert(((Boolean)value).booleanValue(), dataType);
		}
		if (value instanceof Long) {
			return convert(((Long)value).longValue(), dataType);
		}
		if (value instanceof Float) {
			return convert(((Float)value).floatValue(), dataType);
		}
		if (value instanceof Double) {
			return convert(((Double)value).doubleValue(), dataType);
		}
		if (value instanceof BigDecimal) {
			return convert((BigDecimal)value, dataType);
		}
		if (value instanceof Date) {
			return convert((Date)value, dataType);
		}
		if (value instanceof byte[]) {
			return convert((byte[])value, dataType, encoding);
		}

		return value;
	}

	/**
	 * Reached directly or through the Object overload's String branch, with a null encoding.
	 */
	public static Object convert(String value, int dataType)
	{
		return convert(value, dataType, null);
	}

	public static Object convert(String value, int dataType, String encoding)
	{
		return STRING_CONVERTER.convert(value, dataType, encoding);
	}

	/**
	 * Also chosen for char, byte and short arguments, which widen to int before long, float or
	 * double.
	 */
	public static Object convert(int value, int dataType)
	{
		return INT_CONVERTER.convert(value, dataType);
	}

	public static Object convert(boolean value, int dataType)
	{
		return BOOLEAN_CONVERTER.convert(value, dataType);
	}

	public static Object convert(long value, int dataType)
	{
		return LONG_CONVERTER.convert(value, dataType);
	}

	public static Object convert(float value, int dataType)
	{
		return FLOAT_CONVERTER.convert(value, dataType);
	}

	public static Object convert(double value, int dataType)
	{
		return DOUBLE_CONVERTER.convert(value, dataType);
	}

	public static Object convert(BigDecimal value, int dataType)
	{
		return BIG_DECIMAL_CONVERTER.convert(value, dataType);
	}

	public static Object convert(Date value, int dataType)
	{
		return DATE_CONVERTER.convert(value, dataType);
	}

	/**
	 * Forwards a null encoding. The Object form skips this method and passes its own encoding
	 * straight to the three-argument byte[] form.
	 */
	public static Object convert(byte[] value, int dataType)
	{
		return convert(value, dataType, null);
	}

	public static Object convert(byte[] value, int dataType, String encoding)
	{
		return BLOB_CONVERTER.convert(value, dataType, encoding);
	}


	/**
	 * A private constructor, so code outside the class can't create instances and all use goes
	 * through the static methods.
	 */
	private TypeConverter() {}
}
