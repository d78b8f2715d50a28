package com.talrifen.xapi.data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The data type codes of variables and columns, their wire names, default sizes and default
 * values.
 */
public final class DataTypes
{
	public static final int UNDEFINED = 0;
	public static final int NULL = 1;
	public static final int STRING = 2;
	public static final int INT = 3;
	public static final int BOOLEAN = 4;
	public static final int LONG = 5;
	public static final int FLOAT = 6;
	public static final int DOUBLE = 7;
	public static final int BIG_DECIMAL = 8;
	public static final int DATE = 9;
	public static final int TIME = 10;
	public static final int DATE_TIME = 11;
	public static final int BLOB = 12;
	/** The value is the path of a temporary file. */
	public static final int FILE = 13;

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
		return type == BLOB;
	}

	public static String toStringType(int type)
	{
		return (type >= 0 && type < NAMES.length) ? NAMES[type] : NAMES[UNDEFINED];
	}

	public static int toIntType(String type)
	{
		if (type == null) {
			return UNDEFINED;
		}
		String name = type.trim();
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return UNDEFINED;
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
		int type = findType(value, false);
		if (type == UNDEFINED && value != null) {
			throw new IllegalArgumentException("Unknown data type: " + value.getClass().getName());
		}
		return type;
	}

	/**
	 * Finds the type code of a value's class; null or an unknown class gives UNDEFINED unless
	 * <code>strict</code> is set, in which case an unknown class is refused.
	 */
	public static int findType(Object value, boolean strict)
	{
		if (value == null) {
			return UNDEFINED;
		} else if (value instanceof String) {
			return STRING;
		} else if (value instanceof Integer) {
			return INT;
		} else if (value instanceof Boolean) {
			return BOOLEAN;
		} else if (value instanceof Long) {
			return LONG;
		} else if (value instanceof Float) {
			return FLOAT;
		} else if (value instanceof Double) {
			return DOUBLE;
		} else if (value instanceof BigDecimal) {
			return BIG_DECIMAL;
		} else if (value instanceof Date) {
			return DATE_TIME;
		} else if (value instanceof byte[]) {
			return BLOB;
		} else if (strict) {
			throw new IllegalArgumentException("Unknown data type: " + value.getClass().getName());
		}
		return UNDEFINED;
	}
}
