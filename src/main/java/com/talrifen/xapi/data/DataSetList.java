package com.talrifen.xapi.data;

import com.talrifen.xapi.util.PlatformGlobals;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A DataSetList holds a list of DataSets indexed by their name.
 *
 *
 * @see DataSet
 * @see DataSetList#add(DataSet)
 */
public class DataSetList
implements Cloneable, Serializable
{
	/*-----------------------------------------------------------------------------
	 *  NESTED
	 *-----------------------------------------------------------------------------*/
	private static final long serialVersionUID = 9146369671625180745L;

	/*-----------------------------------------------------------------------------
	 *  TRANSIENT FIELDS
	 *-----------------------------------------------------------------------------*/
	private transient Log log = null;

	/*-----------------------------------------------------------------------------
	 *  PRIVATE FIELDS
	 *-----------------------------------------------------------------------------*/
	private List values;
	/**
	 * Looked up through PlatformGlobals each time a duplicate name is found. When the property is
	 * absent, true is used and duplicates throw.
	 */
	private static final String DUPLICATED_DATASET_NAME_CHECK_KEY = "platform.data.DataSet.duplicateddatasetnamecheck";

	/*-----------------------------------------------------------------------------
	 *  PUBLIC METHODS
	 *-----------------------------------------------------------------------------*/
	/**
	 * Constructs a DataSetList.
	 */
	public DataSetList()
	{
		values = new ArrayList();
	}

	/**
	 * Returns the DataSet named <code>name</code> in this list
	 * or <code>null</code> if no DataSet has this name.
	 * <p>
	 * The DataSet with name <code>name</code> is located at position <code>indexOf(name)</code>.
	 *
	 * @param name the name of the DataSet to return
	 * @return the DataSet named <code>name</code>
	 *         or <code>null</code> if no DataSet has this name
	 *
	 * @see #indexOf(String)
	 */
	public DataSet get(String name)
	{
		return get(indexOf(name));
	}

	/**
	 * Returns the DataSet at the given position in this list
	 * or <code>null</code> if no DataSet has this position.
	 * <p>
	 * The first DataSet added is located at position <code>0</code> and so on.
	 *
	 * @param index the position of the DataSet to return
	 * @return the DataSet at the given position
	 *         or <code>null</code> if no DataSet has this position
	 *
	 * @see #indexOf(String)
	 */
	public DataSet get(int index)
	{
		// An out-of-range index returns null instead of throwing. get(String) relies on this when
		// indexOf returns -1.
		boolean contains = contains(index);
		if (contains)
		{
			return (DataSet) values.get(index);
		}
		else
		{
			// log is transient and starts as null, so it is always fetched before use.
			getLogger();
			if (log.isDebugEnabled())
			{
				log.debug("Getting:index=" + index + ", contains=" + contains + ", values.size()=" + values.size());
			}
		}

		return null;
	}

	/**
	 * Replaces the DataSet at the given position in this list with the given DataSet.
	 * Throws an <code>IndexOutOfBoundsException</code> if there is
	 * no DataSet with this index in this list.
	 * <p>
	 * The first DataSet added has index <code>0</code> and so on.
	 * If another DataSet in the list already has the name of the new DataSet, an
	 * <code>IllegalArgumentException</code> is thrown, unless the duplicate name check
	 * is switched off, in which case the other DataSet is removed.
	 *
	 * @param index the position of the DataSet to replace
	 * @param dataSet the new DataSet at the given position
	 * @throws IndexOutOfBoundsException if there is no DataSet with this position
	 * @throws IllegalArgumentException if the name is invalid or already used by another DataSet
	 *
	 * @see #indexOf(String)
	 */
	public void set(int index, DataSet dataSet)
	{
		// The slot being replaced is excluded from the check, so a DataSet may replace one with
		// its own name. A null dataSet throws NullPointerException at getName. With the check
		// off, a removed duplicate before the slot moves the replaced DataSet down by one.
		DataSet oldDataSet = (DataSet) values.get(index);
		checkNameExcludeIndex(dataSet.getName(), index);
		values.set(index < values.size() && values.get(index) == oldDataSet ? index : index - 1, dataSet);
	}

	/**
	 * Adds the given DataSet to this list as the last DataSet of the list. If a
	 * DataSet already has this name, an <code>IllegalArgumentException</code> is thrown
	 * and the DataSet is not added, unless the duplicate name check is switched off,
	 * in which case the existing DataSet is removed.
	 * <p>
	 * This is equivalent to calling
	 * <code>insert(size(), dataSet)</code>.
	 *
	 * @param dataSet the DataSet to be added
	 * @throws IllegalArgumentException if a DataSet already has the same name
	 *
	 * @see #insert(int, DataSet)
	 */
	public void add(DataSet dataSet)
	{
		// With the duplicate check off, the existing same-name DataSet is removed first, so the
		// new one ends up last.
		checkName(dataSet.getName());
		values.add(dataSet);
	}

	/**
	 * Adds the given DataSet at the given position <code>index</code> in this list. If a
	 * DataSet already has this name, an <code>IllegalArgumentException</code> is thrown
	 * and the DataSet is not added, unless the duplicate name check is switched off,
	 * in which case the existing DataSet is removed.
	 * <p>
	 * Note that if <code>index</code> is less than <code>size()</code> any DataSet
	 * previously located at this and higher indexes will be shifted one position up.
	 *
	 * @param index the position at which the DataSet should be added
	 * @param dataSet the DataSet to be added
	 * @throws IndexOutOfBoundsException if <code>index</code> is out of bounds
	 * @throws IllegalArgumentException if a DataSet already has the same name
	 *
	 * @see #add(DataSet)
	 */
	public void insert(int index, DataSet dataSet)
	{
		// With the check off, removing a duplicate shifts later entries down, so index refers to
		// the list after that removal. ArrayList.add checks the index only after the name check.
		checkName(dataSet.getName());
		values.add(index, dataSet);
	}

	/**
	 * Removes the DataSet named <code>name</code> from this list
	 * or does nothing if no DataSet has this name.
	 * <p>
	 * Note that any DataSet previously located at higher indexes than the removed one
	 * will be shifted one position down.
	 *
	 * @param name the name of the DataSet to be removed
	 * @return the removed DataSet or null if no DataSet has this name
	 *
	 * @see #remove(int)
	 */
	public DataSet remove(String name)
	{
		// When no DataSet matches, this becomes remove(-1), which returns null.
		return remove(indexOf(name));
	}

	/**
	 * Removes the DataSet at the given position from this list or does nothing if no
	 * DataSet already has this position.
	 * <p>
	 * Note that any DataSet previously located at higher indexes than <code>index</code>
	 * will be shifted one position down.
	 *
	 * @param index the position index of the DataSet to be removed
	 * @return the DataSet at the given position or null if no DataSet already has this position
	 *
	 * @see #remove(String)
	 */
	public DataSet remove(int index)
	{
		boolean contains = contains(index);
		if (contains)
		{
			return (DataSet) values.remove(index);
		}
		else
		{
			getLogger();
			if (log.isDebugEnabled())
			{
				log.debug("Removing: index=" + index + ", contains=" + contains + ", values.size()=" + values.size());
			}
		}

		return null;
	}

	/**
	 * Removes all DataSets from this list.
	 */
	public void clear()
	{
		values.clear();
	}

	/**
	 * Returns the number of DataSets in this list.
	 *
	 * @return the number of DataSets in this list
	 */
	public int size()
	{
		return values.size();
	}

	/**
	 * Returns the position of the DataSet with name <code>name</code>
	 * in this list or <code>-1</code> if no such DataSet is found.
	 * <p>
	 * The first DataSet added is located at position <code>0</code> and so on.
	 *
	 * @param name the name to check for in this list
	 * @return the index of the DataSet with name <code>name</code> in this list
	 */
	public int indexOf(String name)
	{
		int valuesSize = values.size();
		for (int index = 0; index < valuesSize; index++)
		{
			// Returns the first match. A null name finds nothing, since String.equals(null) is
			// false.
			if (((DataSet) values.get(index)).getName().equals(name))
			{
				return index;
			}
		}

		return -1;
	}

	/**
	 * Returns whether there is a DataSet with name <code>name</code> in this list.
	 *
	 * @param name the name to check for in this list
	 * @return whether there is a DataSet with name <code>name</code> in this list
	 */
	public boolean contains(String name)
	{
		int valuesSize = values.size();
		for (int index = 0; index < valuesSize; index++)
		{
			if (((DataSet) values.get(index)).getName().equals(name))
			{
				return true;
			}
		}

		return false;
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
	 * <p>
	 * The DataSets of this list are recursively cloned for independence.
	 *
	 * @return a clone of this object
	 */
	public DataSetList getClone()
	{
		try
		{
			return (DataSetList) clone();
		}
		catch (CloneNotSupportedException exception)
		{
			getLogger();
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
	 * <p>
	 * The DataSets of this list are recursively cloned for independence.
	 *
	 * @return a clone of this object
	 * @throws CloneNotSupportedException if the clone failed
	 *
	 * @see #getClone()
	 */
	public Object clone()
	throws CloneNotSupportedException
	{
		DataSetList clone = (DataSetList) super.clone();
		// The list is copied first, so the clone's slots can be replaced without touching this
		// list.
		clone.values = (List) ((ArrayList) values).clone();

		int cloneSize = clone.values.size();
		for (int index = 0; index < cloneSize; index++)
		{
			// Each slot is replaced with that DataSet's clone, so the copy is deep at the DataSet
			// level. How deep each DataSet is copied is up to DataSet.clone.
			clone.values.set(index, ((DataSet) clone.values.get(index)).clone());
		}

		return clone;
	}

	/*-----------------------------------------------------------------------------
	 *  PRIVATE METHODS
	 *-----------------------------------------------------------------------------*/
	private boolean contains(int index)
	{
		return contains(index, false);
	}

	private boolean contains(int index, boolean noCurrent)
	{
		// With noCurrent true, size() itself counts as in range, like an append position. With
		// false, the last valid index is size() - 1.
		int last = noCurrent ? values.size() : values.size() - 1;
		return index >= 0 && index <= last;
	}

	private void checkName(String name)
	{
		checkNameExcludeIndex(name, -1);
	}

	private void checkNameExcludeIndex(String name, int excludeIndex)
	{
		if (name == null || "".equals(name))
		{
			throw new IllegalArgumentException("No name specified");
		}
		// Same blank-name rule as ColumnHeader: a name is rejected only when it starts with a
		// space and trims to empty.
		if (name.charAt(0) == ' ' && "".equals(name.trim()))
		{
			throw new IllegalArgumentException("Invalid name: \"" + name + "\"");
		}

		int valuesSize = values.size();
		for (int index = 0; index < valuesSize; index++)
		{
			if (index != excludeIndex && ((DataSet) values.get(index)).getName().equals(name))
			{
				// With the duplicate check on, which is the default, this throws and leaves the
				// list unchanged.
				if (PlatformGlobals.getBooleanProperty(DUPLICATED_DATASET_NAME_CHECK_KEY, true))
				{
					throw new IllegalArgumentException("Duplicate name: " + name);
				}
				else
				{
					// With the check off, the first same-name DataSet is dropped and the loop
					// stops, so at most one entry is removed.
					values.remove(index);
					break;
				}
			}
		}
	}

	private void readObject(ObjectInputStream stream)
	throws Exception
	{
		// Default deserialization leaves the transient log null, so it is reassigned here.
		stream.defaultReadObject();
		log = LogFactory.getLog(DataSetList.class);
	}
	
	private void getLogger()
	{
		if (log == null)
		{
			// Created lazily because the field starts as null in every new instance.
			log = LogFactory.getLog(DataSetList.class);
		}
	}
}
