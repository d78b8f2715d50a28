package com.talrifen.xapi.data;

import com.talrifen.xapi.data.datatype.DataType;
import com.talrifen.xapi.data.datatype.DataTypeFactory;
import com.talrifen.xapi.data.datatype.PlatformDataType;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A ColumnHeader describes one column in a DataSet.
 *
 *
 * @see DataSet
 * @see DataSet#addColumn(ColumnHeader)
 */
public class ColumnHeader
implements Cloneable, Serializable
{
	/*-----------------------------------------------------------------------------
	 *  NESTED
	 *-----------------------------------------------------------------------------*/
	private static final long serialVersionUID = 8469749920381404050L;

	/*-----------------------------------------------------------------------------
	 *  PUBLIC FIELDS
	 *-----------------------------------------------------------------------------*/
	/**
	 * Column type indicating the value of each row for this column is unique, i.e. each row has its own value.
	 *
	 * @see DataSet#getColumnType(int)
	 * @see #getType()
	 */
	public static final int TYPE_NORMAL         = 0;

	/**
	 * Column type indicating the value of each row for this column is a constant value.
	 *
	 * @see DataSet#getColumnType(int)
	 * @see #getType()
	 */
	public static final int TYPE_CONSTANT       = 1;

	/*-----------------------------------------------------------------------------
	 *  PRIVATE FIELDS
	 *-----------------------------------------------------------------------------*/
	private String name;
	/**
	 * Holds TYPE_NORMAL or TYPE_CONSTANT. The constructors pass only these two values, but setType
	 * itself accepts any int.
	 */
	private int type;
	/**
	 * Integer type code. When set through setDataType it is kept within 0 to 13. The DataType form
	 * is derived from it on demand.
	 */
	private int dataType;
	/**
	 * Never negative when set through setDataSize. Zero is accepted.
	 */
	private int dataSize;
	/**
	 * Only the constant-column constructors can put a value here. The normal-column constructors
	 * always pass null.
	 */
	private Object value;

	/*-----------------------------------------------------------------------------
	 *  CONSTRUCTORS
	 *-----------------------------------------------------------------------------*/
	/**
	 * Constructs a ColumnHeader with the given column name and the default data type and size.
	 * <p>
	 * Calling this constructor is equivalent to calling
	 * <code>this(name, 2, 32)</code>.
	 * <p>
	 * The name must be unique within the dataset to which it belongs
	 * and must not be empty or consist of spaces only.
	 * If an illegal name is specified, an <code>IllegalArgumentException</code> is thrown.
	 * <p>
	 * This constructor cannot be used for adding a constant column
	 * (a column for which the value of all rows is identical) to a dataset.
	 * If a constant column is desired the constructor
	 * <code>ColumnHeader(String, Object)</code> should be used instead.
	 *
	 * @param name the name of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	public ColumnHeader(String name)
	{
		// The fixed type code and size lie inside the ranges that checkDataType and checkDataSize
		// accept, so only the name can make this constructor throw.
		this(name, 2, 32);
	}

	/**
	 * Constructs a ColumnHeader with the given column name and data type.
	 * <p>
	 * Calling this constructor is equivalent to calling
	 * <code>this(name, type, DataTypes.getDefaultSize(type))</code>.
	 * <p>
	 * The name must be unique within the dataset to which it belongs
	 * and must not be empty or consist of spaces only.
	 * If an illegal name is specified, an <code>IllegalArgumentException</code> is thrown.
	 * <p>
	 * This constructor cannot be used for adding a constant column
	 * (a column for which the value of all rows is identical) to a dataset.
	 * If a constant column is desired the constructor
	 * <code>ColumnHeader(String, Object)</code> should be used instead.
	 *
	 * @param name the name of the column
	 * @param dataType the data type of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	public ColumnHeader(String name, int dataType)
	{
		// The default size is looked up before the type code reaches checkDataType, so an
		// out-of-range code is first handed to DataTypes.getDefaultSize.
		this(name, dataType, DataTypes.getDefaultSize(dataType));
	}

	/**
	 * Constructs a ColumnHeader with the given column name, data type, and size.
	 * <p>
	 * The name must be unique within the dataset to which it belongs
	 * and must not be empty or consist of spaces only.
	 * If an illegal name is specified, an <code>IllegalArgumentException</code> is thrown.
	 * <p>
	 * This constructor cannot be used for adding a constant column
	 * (a column for which the value of all rows is identical) to a dataset.
	 * If a constant column is desired the constructor
	 * <code>ColumnHeader(String, Object)</code> should be used instead.
	 *
	 * @param name the name of the column
	 * @param dataType the data type of the column
	 * @param dataSize the size of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	public ColumnHeader(String name, int dataType, int dataSize)
	{
		// Every normal-column constructor ends here, with TYPE_NORMAL and no value.
		this(name, TYPE_NORMAL, dataType, dataSize, null);
	}

	/**
	 * Constructs a ColumnHeader with the given column name and data type.
	 * <p>
	 * Calling this constructor is equivalent to calling
	 * <code>this(name, type, PlatformDataType.getDefaultSize(type))</code>.
	 * <p>
	 * The name must be unique within the dataset to which it belongs
	 * and must not be empty or consist of spaces only.
	 * If an illegal name is specified, an <code>IllegalArgumentException</code> is thrown.
	 * <p>
	 * This constructor cannot be used for adding a constant column
	 * (a column for which the value of all rows is identical) to a dataset.
	 * If a constant column is desired the constructor
	 * <code>ColumnHeader(String, Object)</code> should be used instead.
	 *
	 * @param name the name of the column
	 * @param dataType the data type of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	public ColumnHeader(String name, DataType dataType)
	{
		// PlatformDataType.getDefaultSize receives the DataType itself, before any conversion to
		// an int code.
		this(name, dataType, PlatformDataType.getDefaultSize(dataType));
	}

	/**
	 * Constructs a ColumnHeader with the given column name, data type, and size.
	 * <p>
	 * The name must be unique within the dataset to which it belongs
	 * and must not be empty or consist of spaces only.
	 * If an illegal name is specified, an <code>IllegalArgumentException</code> is thrown.
	 * <p>
	 * This constructor cannot be used for adding a constant column
	 * (a column for which the value of all rows is identical) to a dataset.
	 * If a constant column is desired the constructor
	 * <code>ColumnHeader(String, Object)</code> should be used instead.
	 *
	 * @param name the name of the column
	 * @param dataType the data type of the column
	 * @param dataSize the size of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	public ColumnHeader(String name, DataType dataType, int dataSize)
	{
		// Only the int code from PlatformDataType.getType is stored. getPlatformDataType rebuilds
		// a DataType from that code.
		this(name, TYPE_NORMAL, PlatformDataType.getType(dataType), dataSize, null);
	}

	/**
	 * Constructor used with <code>DataSet#addColumn(ColumnHeader)</code> to add a constant column.
	 * <p>
	 * This constructor will guess the column type based on the class of the <code>value</code>
	 * parameter. If the correct type cannot be determined, an <code>IllegalArgumentException</code>
	 * will be thrown.
	 *
	 * @param name the name of the column
	 * @param value the value of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataTypes#findType(Object)
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	protected ColumnHeader(String name, Object value)
	{
		// Arguments are evaluated before the delegated constructor body runs, so the type is
		// detected from the value before the name is checked.
		this(name, DataTypes.findType(value), value);
	}

	/**
	 * Constructor used with <code>DataSet#addColumn(ColumnHeader)</code> to add a constant column.
	 * <p>
	 * Calling this constructor is equivalent to calling
	 * <code>this(name, type, DataTypes.getDefaultSize(type), value)</code>.
	 * If '<code>value</code>' is <code>null</code>, the column will contain <code>null</code>.
	 *
	 * @param name the name of the column
	 * @param type the type of the column
	 * @param value the value of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	protected ColumnHeader(String name, int type, Object value)
	{
		this(name, type, DataTypes.getDefaultSize(type), value);
	}

	/**
	 * Constructor used with <code>DataSet#addColumn(ColumnHeader)</code> to add a constant column.
	 * <p>
	 * If '<code>value</code>' is <code>null</code>, the column will contain <code>null</code>.
	 *
	 * @param name the name of the column
	 * @param type the type of the column
	 * @param size the size of the column
	 * @param value the value of the column
	 * @throws IllegalArgumentException if an invalid name is specified or if the type is invalid
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	protected ColumnHeader(String name, int type, int size, Object value)
	{
		// Every constant-column path ends here, which fixes the column type to TYPE_CONSTANT.
		this(name, TYPE_CONSTANT, type, size, value);
	}

	/**
	 * Constructor used with <code>DataSet#addColumn(ColumnHeader)</code> to add a constant column.
	 * <p>
	 * Calling this constructor is equivalent to calling
	 * <code>this(name, type, PlatformDataType.getDefaultSize(type), value)</code>.
	 * If '<code>value</code>' is <code>null</code>, the column will contain <code>null</code>.
	 *
	 * @param name the name of the column
	 * @param type the type of the column
	 * @param value the value of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	protected ColumnHeader(String name, DataType type, Object value)
	{
		this(name, type, PlatformDataType.getDefaultSize(type), value);
	}

	/**
	 * Constructor used with <code>DataSet#addColumn(ColumnHeader)</code> to add a constant column.
	 * <p>
	 * If '<code>value</code>' is <code>null</code>, the column will contain <code>null</code>.
	 *
	 * @param name the name of the column
	 * @param type the type of the column
	 * @param size the size of the column
	 * @param value the value of the column
	 * @throws IllegalArgumentException if an invalid name is specified or if the type is invalid
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	protected ColumnHeader(String name, DataType type, int size, Object value)
	{
		this(name, TYPE_CONSTANT, PlatformDataType.getType(type), size, value);
	}

	/**
	 * Central Constructor.
	 */
	private ColumnHeader(String name, int columnType, int dataType, int dataSize, Object value)
	{
		// The name is validated first. If any later check throws, the constructor fails and no
		// partly set header is returned.
		setName(name);
		setType(columnType);
		setDataType(dataType);
		setDataSize(dataSize);
		// Stored as given, with no check against the data type.
		setValue(value);
	}

	/*-----------------------------------------------------------------------------
	 *  PUBLIC METHODS
	 *-----------------------------------------------------------------------------*/
	/**
	 * Returns the name of the column.
	 *
	 * @return the name of the column
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name of the column.
	 * <p>
	 * The name must be unique within the dataset to which it belongs
	 * and must not be empty or consist of spaces only.
	 * If an illegal name is specified, an <code>IllegalArgumentException</code> is thrown.
	 *
	 * @param name the new name of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 */
	void setName(String name)
	{
		// Only null, empty and blank names are rejected here. Nothing in this class compares the
		// name with other columns.
		checkName(name);
		this.name = name;
	}

	/**
	 * Returns the type of the column, either normal or constant.
	 *
	 * @return the type of the column
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Sets the type of the column.
	 *
	 * @param type the type of the column
	 */
	void setType(int type)
	{
		// No range check is made. isConstant is true only when the stored value equals
		// TYPE_CONSTANT.
		this.type = type;
	}

	/**
	 * Returns <code>true</code> if the column is a constant column and <code>false</code>
	 * if it is a normal column.
	 * <p>
	 * Equivalent to calling <code>this.getType() == ColumnHeader.TYPE_CONSTANT</code>.
	 *
	 * @return <code>true</code> if the column is a constant column
	 * @see #getType()
	 */
	public boolean isConstant()
	{
		return getType() == TYPE_CONSTANT;
	}

	/**
	 * Returns the data type of the column.
	 *
	 * @return the data type of the column
	 *
	 * @see DataTypes
	 */
	public int getDataType()
	{
		return dataType;
	}

	/**
	 * Sets the data type of the column.
	 *
	 * @param dataType the data type of the column
	 * @throws IllegalArgumentException if the data type is unknown
	 *
	 * @see DataTypes
	 */
	void setDataType(int dataType)
	{
		checkDataType(dataType);
		this.dataType = dataType;
	}

	/**
	 * Returns the data type of the column.
	 *
	 * @return the platform data type of the column
	 */
	public DataType getPlatformDataType()
	{
		// Derived from the stored int code on every call. The header keeps no DataType object.
		return DataTypeFactory.getPlatformDataType(dataType);
	}

	/**
	 * Sets the data type of the column.
	 *
	 * @param dataType the platform data type of the column
	 */
	void setPlatformDataType(DataType dataType)
	{
		this.dataType = PlatformDataType.getType(dataType);
	}

	/**
	 * Returns the size of the column.
	 *
	 * @return the size of the column
	 *
	 * @see DataTypes
	 */
	public int getDataSize()
	{
		return dataSize;
	}

	/**
	 * Sets the size of the column.
	 *
	 * @param size the size of the column
	 * @throws IllegalArgumentException if the size is invalid (&lt; 0)
	 */
	void setDataSize(int size)
	{
		checkDataSize(size);
		this.dataSize = size;
	}

	/**
	 * Returns the value of the column.
	 *
	 * @return the value of the column
	 */
	protected Object getValue()
	{
		return value;
	}

	/**
	 * Sets the value of the column.
	 *
	 * @param value the value of the column
	 */
	protected void setValue(Object value)
	{
		this.value = value;
	}

	/**
	 * Returns a clone of this object.
	 * <p>
	 * In general this method is identical to the <code>clone()</code> method,
	 * but exceptions are handled internally and <code>null</code> is returned if
	 * the cloning failed.
	 * <p>
	 * Using this method hence eliminates the need to deal with <code>CloneNotSupportedExceptions</code>
	 * that for all practical purposes never occur.
	 *
	 * @return a clone of this object
	 */
	public ColumnHeader getClone()
	{
		try
		{
			// Object.clone copies fields one to one, so the clone and this header share the same
			// value object.
			return (ColumnHeader) clone();
		}
		catch (CloneNotSupportedException exception)
		{
			Log log = LogFactory.getLog(ColumnHeader.class);
			// The failure is logged and reported as a null return, so callers must check for null.
			if (log.isErrorEnabled()) log.error("Could not clone", exception);
			return null;
		}
	}

	/**
	 * Returns a clone of this object.
	 * <p>
	 * The caller must deal with <code>CloneNotSupportedExceptions</code>.
	 * <p>
	 * If a less cumbersome clone method is desired use the <code>getClone()</code> method instead.
	 *
	 * @return a clone of this object
	 * @throws CloneNotSupportedException if the clone failed
	 *
	 * @see #getClone()
	 */
	public Object clone()
	throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * Returns whether the specified object is equal to this object.
	 * <p>
	 * Two ColumnHeader objects are equal if all its properties match.
	 *
	 * @param object the object with which to compare
	 * @return <code>true</code> if the specified object is equal to this object;
	 *         <code>false</code> otherwise
	 */
	public boolean equals(Object object)
	{
		if (object instanceof ColumnHeader)
		{
			ColumnHeader column = (ColumnHeader) object;
			// name cannot be null after construction because checkName rejects null, so this call
			// cannot throw on this side.
			return name.equals(column.name)
				&& type == column.type
				&& dataType == column.dataType
				&& dataSize == column.dataSize
				&& equalsValue(column);
		}
		
		return false;
	}

	public int hashCode()
	{
		return name.hashCode() + 31 * (type + 31 * (dataType + 31 * dataSize))
			+ (value == null ? 0 : value.hashCode());
	}

	/**
	 * Two null values count as equal. Otherwise the value's own equals decides.
	 */
	private boolean equalsValue(ColumnHeader column)
	{
		if (value == null)
		{
			return column.value == null;
		}
		return value.equals(column.value);
	}

	/*-----------------------------------------------------------------------------
	 *  PRIVATE METHODS
	 *-----------------------------------------------------------------------------*/
	private void checkName(String name)
	{
		if (name == null || "".equals(name))
		{
			throw new IllegalArgumentException("No name specified");
		}
		// A name is rejected only when it starts with a space and trim() leaves nothing. For
		// example, "   " is rejected while " a" passes.
		if (name.charAt(0) == ' ' && "".equals(name.trim()))
		{
			throw new IllegalArgumentException("Invalid name: \"" + name + "\"");
		}
	}

	private void checkDataType(int dataType)
	{
		// Accepted codes are 0 through 13 inclusive.
		if (dataType < 0 || dataType > 13)
		{
			throw new IllegalArgumentException("Invalid data type: " + dataType);
		}
	}

	private void checkDataSize(int dataSize)
	{
		// Zero is a legal size. Only negative sizes are rejected.
		if (dataSize < 0)
		{
			throw new IllegalArgumentException("Invalid data size: " + dataSize);
		}
	}
}
