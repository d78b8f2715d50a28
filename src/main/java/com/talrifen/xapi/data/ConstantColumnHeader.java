package com.talrifen.xapi.data;

import com.talrifen.xapi.data.datatype.DataType;
import com.talrifen.xapi.data.datatype.PlatformDataType;

import java.math.BigDecimal;
import java.util.Date;

/**
 * <p>A Constant ColumnHeader describes one constant column in a DataSet.</p>
 * <p>This class contains the same functionality as ColumnHeader, but its value is shared by all rows.</p>
 *
 *
 * @see DataSet
 * @see DataSet#addColumn(ColumnHeader)
 */
public class ConstantColumnHeader extends ColumnHeader {

	/*-----------------------------------------------------------------------------
	 *  NESTED
	 *-----------------------------------------------------------------------------*/
	private static final long serialVersionUID = 3342450531147553941L;

	/*-----------------------------------------------------------------------------
	 *  PUBLIC METHODS
	 *-----------------------------------------------------------------------------*/
	/**
	 * Constructs a ConstantColumnHeader with the given column name and the default data type and size.
	 * <p>
	 * Calling this constructor is equivalent to calling
	 * <code>this(name, 2, 32)</code>.
	 * <p>
	 * The name must be unique within the dataset to which it belongs
	 * and must not be empty or consist of spaces only.
	 * If an illegal name is specified, an <code>IllegalArgumentException</code> is thrown.
	 * <p>
	 *
	 * @param name the name of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	public ConstantColumnHeader(String name)
	{
		// This delegates to this class's own (String, int, int) constructor, so the result is a
		// constant column whose value starts as null.
		this(name, 2, 32);
	}
	
	/**
	 * Constructs a ConstantColumnHeader with the given column name and data type.
	 * <p>
	 * Calling this constructor is equivalent to calling
	 * <code>this(name, type, DataTypes.getDefaultSize(type))</code>.
	 * <p>
	 * The name must be unique within the dataset to which it belongs
	 * and must not be empty or consist of spaces only.
	 * If an illegal name is specified, an <code>IllegalArgumentException</code> is thrown.
	 * <p>
	 *
	 * @param name the name of the column
	 * @param dataType the data type of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	public ConstantColumnHeader(String name, int dataType)
	{
		// An int argument binds to this overload, not to (String, Object). So new
		// ConstantColumnHeader("a", 5) makes a null-valued column of type code 5, not a column
		// holding 5.
		this(name, dataType, DataTypes.getDefaultSize(dataType));
	}
	
	/**
	 * Constructs a ConstantColumnHeader with the given column name, data type, and size.
	 * <p>
	 * The name must be unique within the dataset to which it belongs
	 * and must not be empty or consist of spaces only.
	 * If an illegal name is specified, an <code>IllegalArgumentException</code> is thrown.
	 * <p>
	 *
	 * @param name the name of the column
	 * @param dataType the data type of the column
	 * @param dataSize the size of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	public ConstantColumnHeader(String name, int dataType, int dataSize)
	{
		// Uses the protected ColumnHeader(String, int, int, Object) constructor, which marks the
		// column TYPE_CONSTANT. The value can be set later through setValue.
		super(name, dataType, dataSize, null);
	}
	
	/**
	 * Constructs a ConstantColumnHeader with the given column name and data type.
	 * <p>
	 * Calling this constructor is equivalent to calling
	 * <code>this(name, type, PlatformDataType.getDefaultSize(type))</code>.
	 * <p>
	 * The name must be unique within the dataset to which it belongs
	 * and must not be empty or consist of spaces only.
	 * If an illegal name is specified, an <code>IllegalArgumentException</code> is thrown.
	 * <p>
	 *
	 * @param name the name of the column
	 * @param dataType the data type of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	public ConstantColumnHeader(String name, DataType dataType)
	{
		// A DataType argument binds here rather than to (String, Object), so a DataType never
		// becomes the constant value through the two-argument form.
		this(name, dataType, PlatformDataType.getDefaultSize(dataType));
	}

	/**
	 * Constructs a ConstantColumnHeader with the given column name, data type, and size.
	 * <p>
	 * The name must be unique within the dataset to which it belongs
	 * and must not be empty or consist of spaces only.
	 * If an illegal name is specified, an <code>IllegalArgumentException</code> is thrown.
	 * <p>
	 *
	 * @param name the name of the column
	 * @param dataType the data type of the column
	 * @param dataSize the size of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	public ConstantColumnHeader(String name, DataType dataType, int dataSize)
	{
		// Same as the int form. ColumnHeader reduces the DataType to its int code before storing
		// it.
		super(name, dataType, dataSize, null);
	}

	/**
	 * Constructs a ConstantColumnHeader with the given column name and data type and constant value.
	 * <p>
	 * Calling this constructor is equivalent to calling
	 * <code>this(name, value, DataTypes.findType(value))</code>.
	 * <p>
	 * The name must be unique within the dataset to which it belongs
	 * and must not be empty or consist of spaces only.
	 * If an illegal name is specified, an <code>IllegalArgumentException</code> is thrown.
	 * If a fitting data type cannot be determined, an <code>IllegalArgumentException</code>
	 * is thrown.
	 *
	 * @param name the name of the column
	 * @param value the constant value of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	public ConstantColumnHeader(String name, Object value) {
		// A boxed Integer or any other object lands here. Its type is detected before any
		// superclass check runs, including the name check.
		this(name, value, DataTypes.findType(value));
	}
	
	/**
	 * Constructs a ConstantColumnHeader with the given column name and data type and constant value.
	 * <p>
	 * Calling this constructor is equivalent to calling
	 * <code>this(name, value, type, DataTypes.getDefaultSize(type))</code>.
	 * <p>
	 * The name must be unique within the dataset to which it belongs
	 * and must not be empty or consist of spaces only.
	 * If an illegal name is specified, an <code>IllegalArgumentException</code> is thrown.
	 *
	 * @param name the name of the column
	 * @param value the constant value of the column
	 * @param dataType the type of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	public ConstantColumnHeader(String name, Object value, int dataType) {
		// The argument order differs from ColumnHeader's protected constructors: here the value
		// comes before the type.
		this(name, value, dataType, DataTypes.getDefaultSize(dataType));
	}
	
	/**
	 * Constructs a ConstantColumnHeader with the given column name and data type and constant value and data size.
	 * <p>
	 * The name must be unique within the dataset to which it belongs
	 * and must not be empty or consist of spaces only.
	 * If an illegal name is specified, an <code>IllegalArgumentException</code> is thrown.
	 *
	 * @param name the name of the column
	 * @param value the constant value of the column
	 * @param dataType the data type of the column
	 * @param dataSize the size of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	public ConstantColumnHeader(String name, Object value, int dataType, int dataSize) {
		// The value is stored as given. Nothing checks it against dataType.
		super(name, dataType, dataSize, value);
	}
	
	/**
	 * Constructs a ConstantColumnHeader with the given column name and data type and constant value.
	 * <p>
	 * Calling this constructor is equivalent to calling
	 * <code>this(name, value, type, PlatformDataType.getDefaultSize(type))</code>.
	 * <p>
	 * The name must be unique within the dataset to which it belongs
	 * and must not be empty or consist of spaces only.
	 * If an illegal name is specified, an <code>IllegalArgumentException</code> is thrown.
	 *
	 * @param name the name of the column
	 * @param value the constant value of the column
	 * @param dataType the type of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	public ConstantColumnHeader(String name, Object value, DataType dataType) {
		this(name, value, dataType, PlatformDataType.getDefaultSize(dataType));
	}
	
	/**
	 * Constructs a ConstantColumnHeader with the given column name and data type and constant value and data size.
	 * <p>
	 * The name must be unique within the dataset to which it belongs
	 * and must not be empty or consist of spaces only.
	 * If an illegal name is specified, an <code>IllegalArgumentException</code> is thrown.
	 *
	 * @param name the name of the column
	 * @param value the constant value of the column
	 * @param dataType the data type of the column
	 * @param dataSize the size of the column
	 * @throws IllegalArgumentException if an invalid name is specified
	 *
	 * @see DataSet#addColumn(ColumnHeader)
	 */
	public ConstantColumnHeader(String name, Object value, DataType dataType, int dataSize) {
		super(name, dataType, dataSize, value);
	}

	/**
	 * Widens the inherited protected accessor to public, so code outside the package can read the
	 * constant.
	 */
	@Override
	public Object getValue() {
		return super.getValue();
	}
	
	/**
	 * Widens the inherited protected setter to public. The class describes this one stored value
	 * as shared by all rows.
	 */
	@Override
	public void setValue(Object value) {
		super.setValue(value);
	}
	
	/**
	 * Returns the value of the column converted by the current data converter of the specified dataset.
	 * 
	 * <p><strong>Note:</strong> This header is looked up among the columns of the specified dataset
	 * by identity; if it is not found, the column index <code>-1</code> is used.
	 *
	 * @param dataSet the dataset from which the column values should be retrieved
	 * @return the value of the column in the current row of the given DataSet
	 */
	public String getStringValue(DataSet dataSet) {
		// The row argument is always -1 because the value belongs to this header, not to a row.
		// dataSet is dereferenced before findColumnIndex runs, so a null dataset throws
		// NullPointerException here.
		return dataSet.getCurrentDataConverter().toString(dataSet, -1, findColumnIndex(dataSet), this.getValue(), this.getDataType());
	}

	/**
	 * Returns the value of the column converted by the current data converter of the specified dataset.
	 * 
	 * <p><strong>Note:</strong> This header is looked up among the columns of the specified dataset
	 * by identity; if it is not found, the column index <code>-1</code> is used.
	 *
	 * @param dataSet the dataset from which the column values should be retrieved
	 * @return the value of the column in the current row of the given DataSet
	 */
	public int getIntValue(DataSet dataSet) {
		// Unlike toString, this converter call receives no data type; only the value is converted.
		return dataSet.getCurrentDataConverter().toInt(dataSet, -1, findColumnIndex(dataSet), this.getValue());
	}
	
	/**
	 * Returns the value of the column converted by the current data converter of the specified dataset.
	 * 
	 * <p><strong>Note:</strong> This header is looked up among the columns of the specified dataset
	 * by identity; if it is not found, the column index <code>-1</code> is used.
	 *
	 * @param dataSet the dataset from which the column values should be retrieved
	 * @return the value of the column in the current row of the given DataSet
	 */
	public boolean getBooleanValue(DataSet dataSet) {
		return dataSet.getCurrentDataConverter().toBoolean(dataSet, -1, findColumnIndex(dataSet), this.getValue());
	}

	/**
	 * Returns the value of the column converted by the current data converter of the specified dataset.
	 * 
	 * <p><strong>Note:</strong> This header is looked up among the columns of the specified dataset
	 * by identity; if it is not found, the column index <code>-1</code> is used.
	 *
	 * @param dataSet the dataset from which the column values should be retrieved
	 * @return the value of the column in the current row of the given DataSet
	 */
	public long getLongValue(DataSet dataSet) {
		return dataSet.getCurrentDataConverter().toLong(dataSet, -1, findColumnIndex(dataSet), this.getValue());
	}

	/**
	 * Returns the value of the column converted by the current data converter of the specified dataset.
	 * 
	 * <p><strong>Note:</strong> This header is looked up among the columns of the specified dataset
	 * by identity; if it is not found, the column index <code>-1</code> is used.
	 *
	 * @param dataSet the dataset from which the column values should be retrieved
	 * @return the value of the column in the current row of the given DataSet
	 */
	public float getFloatValue(DataSet dataSet) {
		return dataSet.getCurrentDataConverter().toFloat(dataSet, -1, findColumnIndex(dataSet), this.getValue());
	}

	/**
	 * Returns the value of the column converted by the current data converter of the specified dataset.
	 * 
	 * <p><strong>Note:</strong> This header is looked up among the columns of the specified dataset
	 * by identity; if it is not found, the column index <code>-1</code> is used.
	 *
	 * @param dataSet the dataset from which the column values should be retrieved
	 * @return the value of the column in the current row of the given DataSet
	 */
	public double getDoubleValue(DataSet dataSet) {
		return dataSet.getCurrentDataConverter().toDouble(dataSet, -1, findColumnIndex(dataSet), this.getValue());
	}
	
	/**
	 * Returns the value of the column converted by the current data converter of the specified dataset.
	 * 
	 * <p><strong>Note:</strong> This header is looked up among the columns of the specified dataset
	 * by identity; if it is not found, the column index <code>-1</code> is used.
	 *
	 * @param dataSet the dataset from which the column values should be retrieved
	 * @return the value of the column in the current row of the given DataSet
	 */
	public BigDecimal getBigDecimalValue(DataSet dataSet) {
		return dataSet.getCurrentDataConverter().toBigDecimal(dataSet, -1, findColumnIndex(dataSet), this.getValue());
	}
	
	/**
	 * Returns the value of the column converted by the current data converter of the specified dataset.
	 * 
	 * <p><strong>Note:</strong> This header is looked up among the columns of the specified dataset
	 * by identity; if it is not found, the column index <code>-1</code> is used.
	 *
	 * @param dataSet the dataset from which the column values should be retrieved
	 * @return the value of the column in the current row of the given DataSet
	 */
	public BigDecimal getDecimalValue(DataSet dataSet) {
		// Alias of getBigDecimalValue; both return the same result.
		return getBigDecimalValue(dataSet);
	}
	
	/**
	 * Returns the value of the column converted by the current data converter of the specified dataset.
	 * 
	 * <p><strong>Note:</strong> This header is looked up among the columns of the specified dataset
	 * by identity; if it is not found, the column index <code>-1</code> is used.
	 *
	 * @param dataSet the dataset from which the column values should be retrieved
	 * @return the value of the column in the current row of the given DataSet
	 */
	public Date getDateTimeValue(DataSet dataSet) {
		return dataSet.getCurrentDataConverter().toDateTime(dataSet, -1, findColumnIndex(dataSet), this.getValue());
	}
	
	/**
	 * Returns the value of the column converted by the current data converter of the specified dataset.
	 * 
	 * <p><strong>Note:</strong> This header is looked up among the columns of the specified dataset
	 * by identity; if it is not found, the column index <code>-1</code> is used.
	 *
	 * @param dataSet the dataset from which the column values should be retrieved
	 * @return the value of the column in the current row of the given DataSet
	 */
	public byte[] getBlobValue(DataSet dataSet) {
		return dataSet.getCurrentDataConverter().toBlob(dataSet, -1, findColumnIndex(dataSet), this.getValue());
	}
	
	/*-----------------------------------------------------------------------------
	 *  PRIVATE METHODS
	 *-----------------------------------------------------------------------------*/
	private int findColumnIndex(DataSet dataSet) {
		// A null dataset is treated like a dataset that does not hold this header.
		if (dataSet == null) {
			return -1;
		}
		
		final int columnCount = dataSet.getColumnCount();
		// Linear scan over all columns on every getter call, so each conversion costs O(columns).
		for (int index = 0; index < columnCount; index++) {
			// Compared by identity, not equals. ColumnHeader.equals also matches a clone or any
			// header with the same properties, which could report the wrong column.
			if (dataSet.getColumn(index) == this) {
				return index;
			}
		}
		return -1;
	}
	
}
