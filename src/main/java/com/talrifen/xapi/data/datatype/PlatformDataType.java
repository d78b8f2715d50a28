package com.talrifen.xapi.data.datatype;

import com.talrifen.xapi.data.DataTypes;

/**
 * A data type that stands for one of the type codes of DataTypes.
 */
public class PlatformDataType implements DataType
{
	private final int type;

	PlatformDataType(int type)
	{
		this.type = type;
	}

	public static int getType(DataType dataType)
	{
		return ((PlatformDataType) dataType).type;
	}

	public static int getDefaultSize(DataType dataType)
	{
		return DataTypes.getDefaultSize(getType(dataType));
	}

	public String toString()
	{
		return DataTypes.toStringType(type);
	}
}
