package com.talrifen.xapi.data.datatype;

/**
 * Hands out the one PlatformDataType of each type code.
 */
public class DataTypeFactory
{
	private static final PlatformDataType[] TYPES = new PlatformDataType[14];

	static {
		for (int i = 0; i < TYPES.length; i++) {
			TYPES[i] = new PlatformDataType(i);
		}
	}

	private DataTypeFactory()
	{
	}

	public static DataType getPlatformDataType(int type)
	{
		return (type >= 0 && type < TYPES.length) ? TYPES[type] : new PlatformDataType(type);
	}
}
