package com.talrifen.xapi.data;

import java.util.EventObject;

/**
 * Notifies listeners about changes in a <code>DataSet</code>.
 *
 *
 * @see DataSet
 * @see DataSetListener
 */
public class DataSetEvent
extends EventObject
{
	/*-----------------------------------------------------------------------------
	 *  NESTED
	 *-----------------------------------------------------------------------------*/
	private static final long serialVersionUID = -2313453009224035681L;

	/*-----------------------------------------------------------------------------
	 *  PUBLIC FIELDS
	 *-----------------------------------------------------------------------------*/
	/**
	 * Use this value for column index when a column header changes to indicate the change.
	 */
	public static final int HEADER_ROW = -1;

	/**
	 * Use this value for column index when not just one column has changed to indicate the whole row has changed.
	 * This value MUST be <code>-1</code> for <code>HEADER_ROW</code> and <code>ALL_COLUMNS</code>
	 * to be usable interchangeably.
	 */
	public static final int ALL_COLUMNS = HEADER_ROW; // NOTE: -1

	/*-----------------------------------------------------------------------------
	 *  PRIVATE FIELDS
	 *-----------------------------------------------------------------------------*/
	private int column;
	/**
	 * The row range is inclusive: the single-row constructor sets both ends to the same row.
	 */
	private int firstRow;
	private int lastRow;

	/*-----------------------------------------------------------------------------
	 *  PUBLIC METHODS
	 *-----------------------------------------------------------------------------*/
	/**
	 * Constructs a <code>DataSetEvent</code> representing the whole dataset.
	 *
	 * @param source the <code>DataSet</code> that has changed
	 */
	public DataSetEvent(DataSet source)
	{
		// Rows 0 to Integer.MAX_VALUE mark every row, whatever the dataset's current size.
		this(source, 0, Integer.MAX_VALUE, ALL_COLUMNS);
	}

	/**
	 * Constructs a <code>DataSetEvent</code> representing a single row of the dataset.
	 *
	 * @param source the <code>DataSet</code> that has changed
	 * @param row the row that has changed
	 */
	public DataSetEvent(DataSet source, int row)
	{
		this(source, row, row, ALL_COLUMNS);
	}

	/**
	 * Constructs a <code>DataSetEvent</code> representing a range of rows of the dataset.
	 *
	 * @param source the <code>DataSet</code> that has changed
	 * @param firstRow the first row that has changed
	 * @param lastRow the last row that has changed
	 */
	public DataSetEvent(DataSet source, int firstRow, int lastRow)
	{
		this(source, firstRow, lastRow, ALL_COLUMNS);
	}

	/**
	 * Constructs a <code>DataSetEvent</code> representing a range of rows and a single column of the dataset.
	 *
	 * @param source the <code>DataSet</code> that has changed
	 * @param firstRow the first row that has changed
	 * @param lastRow the last row that has changed
	 * @param column the column that has changed
	 */
	public DataSetEvent(DataSet source, int firstRow, int lastRow, int column)
	{
		super(source);
		this.firstRow = firstRow;
		this.lastRow = lastRow;
		// All values are stored as given. Nothing checks that firstRow is at most lastRow or that
		// column is in range.
		this.column = column;
	}

	/**
	 * Returns the first row that has changed.
	 *
	 * @return the first row that has changed
	 */
	public int getFirstRow()
	{
		return firstRow;
	}

	/**
	 * Returns the last row that has changed.
	 *
	 * @return the last row that has changed
	 */
	public int getLastRow()
	{
		return lastRow;
	}

	/**
	 * Returns the column that has changed, if any.
	 *
	 * @return the column that has changed or <code>DataSetEvent.ALL_COLUMNS</code> if not
	 * just one column has changed or <code>DataSetEvent.HEADER_ROW</code> if a column header
	 * has changed
	 */
	public int getColumn()
	{
		// A result of -1 cannot tell a header change from a whole-row change, because both
		// constants are -1.
		return column;
	}
}
