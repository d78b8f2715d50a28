/*
 * Stores one dataset row as a row type plus a list with one value slot per column, each slot
 * starting as null. Adding or dropping a column goes through increase and decrease, which shift
 * the later slots, while remove only nulls a slot so the row keeps its width. Copying between rows
 * covers only the columns both rows have. Clone gives the new row its own list, but the value
 * objects in it are shared with the original.
 */
package com.talrifen.xapi.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class DataRow
implements Cloneable, Serializable
{
	/*-----------------------------------------------------------------------------
	 *  NESTED
	 *-----------------------------------------------------------------------------*/
	private static final long serialVersionUID = -3549819208790286520L;
	
	/*-----------------------------------------------------------------------------
	 *  PRIVATE FIELDS
	 *-----------------------------------------------------------------------------*/
	private static final boolean CHECK_INDEX = false;

	private int type;
	/**
	 * Always created as an ArrayList, which clone depends on because it casts this list to
	 * ArrayList.
	 */
	private List values;

	/*-----------------------------------------------------------------------------
	 *  PUBLIC METHODS
	 *-----------------------------------------------------------------------------*/
	public DataRow(int columnCount)
	{
		// The row type defaults to normal.
		this(columnCount, DataSet.ROW_TYPE_NORMAL);
	}

	public DataRow(int columnCount, int type)
	{
		this.type = type;
		values = createEmptyValues(columnCount);
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public Object get(int columnIndex)
	{
		return values.get(columnIndex);
	}

	public void set(int columnIndex, Object value)
	{
		values.set(columnIndex, value);
	}

	public Object remove(int columnIndex)
	{
		// Returns the old value but keeps the slot, so the indexes of the following columns stay
		// the same; decrease is the call that actually drops a column.
		return values.set(columnIndex, null);
	}

	public void clear()
	{
		if (values == null)
		{
			return;
		}

		// Each slot is reset to null rather than removed, so size still matches the column count
		// afterwards.
		int valuesSize = values.size();
		for (int index = 0; index < valuesSize; index++)
		{
			values.set(index, null);
		}
	}

	public int size()
	{
		return values.size();
	}

	public void copyTo(DataRow other)
	{
		copy(this, other);
	}

	public void copyFrom(DataRow other)
	{
		copy(other, this);
	}

	public DataRow getClone()
	{
		try
		{
			return (DataRow) clone();
		}
		catch (CloneNotSupportedException exception)
		{
			Log log = LogFactory.getLog(DataRow.class);
			if (log.isErrorEnabled()) log.error("Could not clone", exception);
			return null;
		}
	}

	public Object clone()
	throws CloneNotSupportedException
	{
		DataRow clone = (DataRow) super.clone();
		// The list is copied so the clone can set its own slots without changing this row, but the
		// value objects themselves are shared.
		clone.values = (List) ((ArrayList) values).clone();
		return clone;
	}

	public boolean equals(Object object)
	{
		if (object instanceof DataRow)
		{
			DataRow row = (DataRow) object;
			return type == row.type && equalsValues(row);
		}

		return false;
	}

	public int hashCode()
	{
		// List.hashCode compares elements the same way equalsValues does, so rows that are equal
		// also hash alike.
		return 31 * type + values.hashCode();
	}

	void increase()
	{
		values.add(null);
	}

	void increase(int columnIndex)
	{
		// Slots at and after columnIndex move up by one; for example, [a, b] with index 1 becomes
		// [a, null, b].
		values.add(columnIndex, null);
	}

	void decrease()
	{
		values.remove(values.size() - 1);
	}

	void decrease(int columnIndex)
	{
		values.remove(columnIndex);
	}

	/*-----------------------------------------------------------------------------
	 *  PRIVATE METHODS
	 *-----------------------------------------------------------------------------*/
	private boolean equalsValues(DataRow other)
	{
		if (values.size() != other.values.size())
		{
			return false;
		}

		int valuesSize = values.size();
		for (int index = 0; index < valuesSize; index++)
		{
			if (!equalsValue(values.get(index), other.values.get(index)))
			{
				return false;
			}
		}

		return true;
	}

	private boolean equalsValue(Object value1, Object value2)
	{
		if (value1 == null)
		{
			return value2 == null;
		}
		return value1.equals(value2);
	}

	private void copy(DataRow source, DataRow target)
	{
		int sourceSize = source.size();
		int targetSize = target.size();

		// For example, a source with 3 columns and a target with 5 copies columns 0 to 2 and
		// leaves target columns 3 and 4 unchanged.
		if (sourceSize == 0 || targetSize == 0)
		{
			return;
		}

		int minSize = Math.min(sourceSize, targetSize);
		for (int columnIndex = 0; columnIndex < minSize; columnIndex++)
		{
			target.set(columnIndex, source.get(columnIndex));
		}
	}

	private boolean contains(int columnIndex)
	{
		return contains(columnIndex, false);
	}

	private boolean contains(int columnIndex, boolean noCurrent)
	{
		int last = noCurrent ? values.size() : values.size() - 1;
		return columnIndex >= 0 && columnIndex <= last;
	}

	private List createEmptyValues(int size)
	{
		if (size < 0)
		{
			// A negative count is rejected before ArrayList is given it as a capacity.
			throw new IllegalArgumentException("Invalid count: " + size);
		}

		List values = new ArrayList(size);
		for (int index = 0; index < size; index++)
		{
			values.add(null);
		}

		return values;
	}
}
