package com.talrifen.xapi.data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The data type codes of variables and columns, their wire names, default sizes and default
 * values. Codes: 0 undefined, 1 null, 2 string, 3 int, 4 boolean, 5 long, 6 float, 7 double,
 * 8 BigDecimal, 9 date, 10 time, 11 datetime, 12 blob, 13 file (the value is a temp-file path).
 */
public final class DataTypes
{
	public static final Object DEFAULT_VALUE_OBJECT = null;
	public static final String DEFAULT_VALUE_STRING = null;
	public static final BigDecimal DEFAULT_VALUE_BIG_DECIMAL = new BigDecimal(0);
	public static final Date DEFAULT_VALUE_DATE = new Date(0L);
	public static final Date DEFAULT_VALUE_TIME = new Date(0L);
	public static final Date DEFAULT_VALUE_DATE_TIME = new Date(0L);
	public static final byte[] DEFAULT_VALUE_BLOB = new byte[0];

	private static final String[] NAMES = { "UNDEFINED", "NULL", "STRING", "INT", "BOOLEAN", "LONG",
			"FLOAT", "DOUBLE", "BIGDECIMAL", "DATE", "TIME", "DATETIME", "BLOB", "FILE" };

	private static final int[] SIZES = { 0, 0, 32, 4, 2, 8, 4, 8, 16, 8, 8, 8, 0, 0 };

	private DataTypes()
	{
	}

	public static boolean isBinary(int type)
	{
		return type == 12;
	}

	public static String toStringType(int type)
	{
		return (type >= 0 && type < NAMES.length) ? NAMES[type] : NAMES[0];
	}

	public static int toIntType(String type)
	{
		if (type == null) {
			return 0;
		}
		String name = type.trim();
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return 0;
	}

	public static int getDefaultSize(int type)
	{
		return (type >= 0 && type < SIZES.length) ? SIZES[type] : 0;
	}

	/**
	 * Finds the type code of a value's class.
	 *
	 * @throws IllegalArgumentException if the class has no type code
	 */
	public static int findType(Object value)
	{
		return findType(value, true);
	}

	/**
	 * Finds the type code of a value's class; null or an unknown class gives 0 unless
	 * <code>strict</code> is set, in which case an unknown class is refused.
	 */
	public static int findType(Object value, boolean strict)
	{
		if (value == null) {
			return 0;
		} else if (value instanceof String) {
			return 2;
		} else if (value instanceof Integer) {
			return 3;
		} else if (value instanceof Boolean) {
			return 4;
		} else if (value instanceof Long) {
			return 5;
		} else if (value instanceof Float) {
			return 6;
		} else if (value instanceof Double) {
			return 7;
		} else if (value instanceof BigDecimal) {
			return 8;
		} else if (value instanceof Date) {
			return 11;
		} else if (value instanceof byte[]) {
			return 12;
		} else if (strict) {
			throw new IllegalArgumentException("Unknown data type: " + value.getClass().getName());
		}
		return 0;
	}
}
