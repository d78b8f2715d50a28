/*
 * Holds a named, column-typed table of values in memory and records edits so they can be written
 * back later. Columns are ColumnHeader objects in columnList, with a transient name-to-index
 * cache, and rows are DataRow objects in rowList. While change storing is on, savedRowList keeps
 * the pre-edit copy of each updated row at the same index as rowList, and removedRowList collects
 * deleted rows. Every typed getter and setter routes its value through the current
 * DataSetDataConverter, and the mutators notify registered DataSetListener objects after each
 * change. Column structure can only change while the data set has no rows or recorded changes,
 * unless changeStructureWithData is set.
 */
package com.talrifen.xapi.data;

import com.talrifen.xapi.data.datatype.DataType;
import com.talrifen.xapi.data.datatype.PlatformDataType;
import com.talrifen.xapi.tx.PlatformException;
import com.talrifen.xapi.util.PlatformGlobals;
import com.talrifen.xapi.util.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSet implements Cloneable, Serializable {

	private static final long serialVersionUID = -8554107363861310920L;

	/**
	 * Transient so it is not serialized; every logging site calls getLogger() first, and
	 * readObject recreates it after deserialization.
	 */
	private transient Log log = null;

	public static final int SAVE_TYPE_NONE = 0;

	public static final int SAVE_TYPE_ALL = 1;

	public static final int SAVE_TYPE_NORMAL = 2;

	public static final int SAVE_TYPE_UPDATED = 3;

	public static final int SAVE_TYPE_DELETED = 4;

	public static final int SAVE_TYPE_CHANGED = 5;

	public static final int SAVE_TYPE_REMOVED = SAVE_TYPE_DELETED;

	public static final int ROW_TYPE_NORMAL = 0;

	public static final int ROW_TYPE_INSERTED = 1;

	public static final int ROW_TYPE_UPDATED = 2;

	public static final int ROW_TYPE_DELETED = 3;

	public static final int ROW_TYPE_REMOVED = ROW_TYPE_DELETED;

	public static final String ROW_TYPE_NAME_NORMAL = "normal";

	public static final String ROW_TYPE_NAME_INSERTED = "inserted";

	public static final String ROW_TYPE_NAME_UPDATED = "updated";

	public static final String ROW_TYPE_NAME_DELETED = "deleted";

	public static final String ROW_TYPE_NAME_REMOVED = "removed";

	public static final int DEFAULT_SAVE_TYPE = SAVE_TYPE_NORMAL;

	private static final String NAME_CHECK_KEY = "platform.data.DataSet.namecheck";

	private static final String DUPLICATED_COLUMN_NAME_CHECK_KEY = "platform.data.DataSet.duplicatedcolumnnamecheck";

	private static final String CONVERTING_TO_DATATYPE_KEY = "platform.data.DataSet.convertingtodatatype";

	private static final String DEFAULT_DATA_CONVERTER_KEY = "platform.data.DataSet.defaultdataconverter";

	private static final String GETTER_DATA_INDEX_CHECK_KEY = "platform.data.DataSet.getterdataindexcheck";

	private static final String SETTER_DATA_INDEX_CHECK_KEY = "platform.data.DataSet.setterdataindexcheck";

	/**
	 * Ordered column headers; a column's position here is the column index that each DataRow uses
	 * for its values.
	 */
	protected List columnList;

	/**
	 * Current rows; entries are DataRow objects whose type is one of the ROW_TYPE_* values.
	 */
	protected List rowList;

	/**
	 * Name-to-index cache for columnList, transient and rebuilt lazily by checkColumnMap whenever
	 * it is empty while columns exist, so any code that shifts indexes can simply clear it.
	 */
	private transient Map columnMap;

	private String name;

	private String alias;

	private String charset;

	private int saveType;

	private EventListenerList listenerList;

	private boolean isStoreDataChanges = true;

	/**
	 * Parallel to rowList: the entry at index i is the copy of row i taken before its first edit,
	 * or null when row i has none; it may be shorter than rowList because it is padded only on
	 * demand.
	 */
	private List savedRowList;

	/**
	 * Rows deleted while change storing was on, kept in deletion order and marked
	 * ROW_TYPE_REMOVED; indexes here are unrelated to rowList.
	 */
	private List removedRowList;

	/**
	 * When true, getters validate column names and indexes and throw; when false, unknown names
	 * resolve to index -1 and yield null data.
	 */
	private boolean isCheckingGetterDataIndex;

	/**
	 * When true, setters throw on an unknown column or row; when false, they silently do nothing
	 * for an invalid target.
	 */
	private boolean isCheckingSetterDataIndex = true;

	/**
	 * Allows adding, inserting, replacing or removing columns while hasData() is true; otherwise
	 * those calls throw IllegalStateException.
	 */
	private boolean changeStructureWithData;

	/**
	 * When true, setters convert incoming values to the column's data type, and setColumnDataType
	 * converts the values already stored.
	 */
	private boolean isConvertingToDataType;

	/**
	 * Converter set explicitly by the caller; it takes precedence over defaultDataConverter in
	 * getCurrentDataConverter.
	 */
	private DataSetDataConverter dataConverter;

	/**
	 * Lazily created fallback converter, cached so the configured class is loaded at most once per
	 * successful creation.
	 */
	private DataSetDataConverter defaultDataConverter;

	public DataSet() {
		this(null);
	}

	public DataSet(String name) {
		this(name, null);
	}

	/**
	 * Null name and alias are accepted here, unlike setName; the three flags are read from
	 * platform properties with defaults of converting on, getter checks off and setter checks on.
	 */
	public DataSet(String name, String alias) {
		this.name = name;
		this.alias = alias;
		this.saveType = SAVE_TYPE_NONE;
		this.isConvertingToDataType = PlatformGlobals.getBooleanProperty(
				CONVERTING_TO_DATATYPE_KEY, true);
		this.isCheckingGetterDataIndex = PlatformGlobals.getBooleanProperty(
				GETTER_DATA_INDEX_CHECK_KEY, false);
		this.isCheckingSetterDataIndex = PlatformGlobals.getBooleanProperty(
				SETTER_DATA_INDEX_CHECK_KEY, true);

		// Process name and alias
		checkName(name, false);
		// A null alias is allowed and makes getAlias fall back to the name.
		checkAlias(alias);

		// Must exist before setColumnList runs, because setColumnList clears this map.
		this.columnMap = new HashMap();

		setColumnList(createColumnList());
		setRowList(createRowList());

		// The field starts true, so a new data set normally tracks changes and gets empty saved
		// and removed row lists here.
		if (isStoreDataChanges()) {
			startStoreDataChanges();
		}
	}

	public String getName() {
		return this.name;
	}

	/**
	 * checkName with notNull=true, so unlike the constructor a null name is rejected.
	 */
	public void setName(String name) {
		checkName(name, true);

		this.name = name;
	}

	/**
	 * Falls back to the name, so getAlias returns null only when both are null.
	 */
	public String getAlias() {
		return (this.alias == null ? getName() : this.alias);
	}

	public void setAlias(String alias) {
		checkAlias(alias);

		this.alias = alias;
	}

	public String getCharset() {
		return this.charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public boolean isCheckingGetterDataIndex() {
		return this.isCheckingGetterDataIndex;
	}

	public void setCheckingGetterDataIndex(boolean isCheckingGetterDataIndex) {
		this.isCheckingGetterDataIndex = isCheckingGetterDataIndex;
	}

	public boolean isCheckingSetterDataIndex() {
		return this.isCheckingSetterDataIndex;
	}

	public void setCheckingSetterDataIndex(boolean isCheckingSetterDataIndex) {
		this.isCheckingSetterDataIndex = isCheckingSetterDataIndex;
	}

	public boolean canChangeStructureWithData() {
		return this.changeStructureWithData;
	}

	public void setChangeStructureWithData(boolean changeStructureWithData) {
		this.changeStructureWithData = changeStructureWithData;
	}

	public boolean isConvertingToDataType() {
		return this.isConvertingToDataType;
	}

	public void setConvertingToDataType(boolean isConvertingToDataType) {
		this.isConvertingToDataType = isConvertingToDataType;
	}

	public int getSaveType() {
		return this.saveType;
	}

	public void setSaveType(int saveType) {
		this.saveType = saveType;
	}

	public DataSetDataConverter getDataConverter() {
		return this.dataConverter;
	}

	public void setDataConverter(DataSetDataConverter dataConverter) {
		this.dataConverter = dataConverter;
	}

	/**
	 * Chooses the explicit converter when set; otherwise lazily builds the default one from the
	 * class named by a platform property, falling back to DefaultDataSetDataConverter when the
	 * property is empty or instantiation throws.
	 */
	public DataSetDataConverter getCurrentDataConverter() {
		DataSetDataConverter currentConverter = null;

		if (this.dataConverter == null) {
			if (this.defaultDataConverter == null) {
				// Load the configured default converter class
				String dataConverterType = PlatformGlobals.getStringProperty(DEFAULT_DATA_CONVERTER_KEY);
				// Any Throwable from loading or instantiating the class is logged and swallowed so
				// the fallback below still applies.
				if (!StringUtils.isEmpty(dataConverterType)) {
					try {
						this.defaultDataConverter = (DataSetDataConverter) Class.forName(dataConverterType).newInstance();

						getLogger();
						if (log.isDebugEnabled()) {
							log.debug("Creating DataSetDataConverter: type=" + URLEncoder.encode(dataConverterType, "UTF-8") + ", defaultDataConverter=" + this.defaultDataConverter);
						}
					} catch (Throwable ex) {
						getLogger();
						if (log.isErrorEnabled()) {
							try {
								log.error("Creating DataSetDataConverter failed: type=" + URLEncoder.encode(dataConverterType, "UTF-8"), ex);
							} catch (UnsupportedEncodingException ex1) {
							}
						}
					}
				}

				// Reached both when no class is configured and when loading failed, so after this
				// block defaultDataConverter is never null.
				if (this.defaultDataConverter == null) {
					this.defaultDataConverter = new DefaultDataSetDataConverter();
				}
			}

			currentConverter = this.defaultDataConverter;
		} else {
			currentConverter = this.dataConverter;
		}
		return currentConverter;
	}

	/**
	 * Returns 0 for an unknown column name rather than throwing.
	 */
	public int getColumnDataType(String columnName) {
		ColumnHeader column = getColumn(columnName);
		return (column == null ? 0 : column.getDataType());
	}

	public int getColumnDataType(int columnIndex) {
		ColumnHeader column = getColumn(columnIndex);
		return (column == null ? 0 : column.getDataType());
	}

	public void setColumnDataType(String columnName, int dataType) {
		int columnIndex = indexOfColumn(columnName);
		if (columnIndex == -1) {
			throw new IllegalArgumentException("Unknown column header name: "
					+ columnName);
		}

		setColumnDataType(columnIndex, dataType);
	}

	/**
	 * Replaces the header's type and, when conversion is enabled, rewrites existing values;
	 * setting the same type again is a no-op, so no conversion runs.
	 */
	public void setColumnDataType(int columnIndex, int dataType) {
		ColumnHeader column = getColumn(columnIndex);
		if (column == null) {
			throw new IllegalArgumentException(
					"Unknown column header index: " + columnIndex);
		}

		if (column.getDataType() == dataType) {
			return;
		}

		column.setDataType(dataType);

		// With conversion off, stored values keep their old representation even though the header
		// now reports the new type.
		if (isConvertingToDataType()) {
			changeColumnDataType(columnIndex, dataType);
		}
	}

	/**
	 * Converts the chosen column in current, saved and removed rows so all three stay consistent
	 * with the new type.
	 */
	private void changeColumnDataType(int columnIndex, int newDataType) {
		changeColumnDataType(this.rowList, columnIndex, newDataType, this.charset);
		changeColumnDataType(this.savedRowList, columnIndex, newDataType, this.charset);
		changeColumnDataType(this.removedRowList, columnIndex, newDataType, this.charset);
	}

	private void changeColumnDataType(List rowList, int columnIndex, int newDataType, String charset) {
		DataSetDataConverter converter = getCurrentDataConverter();
		// A null list gives -1, so the loop does not run; null entries, such as padding in
		// savedRowList, are skipped.
		int rowCount = (rowList == null ? -1 : rowList.size());
		for (int i = 0; i < rowCount; i++) {
			DataRow row = (DataRow) rowList.get(i);
			if (row == null) {
				continue;
			}

			// The row index handed to the converter is the position within the list being
			// converted, not necessarily a rowList index.
			Object oldValue = row.get(columnIndex);
			row.set(columnIndex, converter.convert(this, i, columnIndex,
					oldValue, newDataType, charset));
		}
	}

	// Column functions
	public ColumnHeader getColumn(String columnName) {
		// An unknown or empty name yields -1, which getColumn(int) treats as out of range and
		// answers with null.
		int columnIndex = indexOfColumn(columnName);

		ColumnHeader column = getColumn(columnIndex);
		if (column == null) {
			getLogger();
			if (log.isDebugEnabled()) {
				try {
					log.debug("getColumn(String): header="
							+ column
							+ ", name="
							+ (columnName == null ? null : URLEncoder.encode(
									columnName, "UTF-8")) + ", index="
							+ columnIndex);
				} catch (UnsupportedEncodingException ex) {
					// Do nothing
				}
			}
		}
		return column;
	}

	/**
	 * Returns null instead of throwing for any index outside 0..columnCount-1, logging at debug
	 * level.
	 */
	public ColumnHeader getColumn(int columnIndex) {
		boolean contains = containsColumn(columnIndex);

		if (contains) {
			return (ColumnHeader) this.columnList.get(columnIndex);
		}

		getLogger();
		if (log.isDebugEnabled()) {
			log.debug("getColumn(int): index=" + columnIndex + ", contains="
					+ contains);
		}
		return null;
	}

	public void addColumn(ColumnHeader column) {
		// Passing -1 means any existing column with the same name is a conflict, when the
		// duplicate check property (default true) is on.
		checkDuplicatedColumn(column, -1, "add");

		// Throws if data exists and structure changes are not allowed; otherwise widens every
		// existing row by one slot at the end.
		increaseColumn(-1, "add");

		// The size before adding is the new column's index; with three columns the new one gets
		// index 3, so the cache stays valid without a rebuild.
		int columnCount = this.columnList.size();
		String newColumnName = column.getName();
		this.columnMap.put(newColumnName, new Integer(columnCount));
		this.columnList.add(column);

		fireDataSetStructureChanged();
	}

	/**
	 * Uses the type's default size; DataType-based overloads do the same through PlatformDataType.
	 */
	public void addColumn(String columnName, int dataType) {
		addColumn(columnName, dataType, DataTypes.getDefaultSize(dataType));
	}

	public void addColumn(String columnName, int dataType, int dataSize) {
		ColumnHeader column = createColumnHeader(columnName, dataType, dataSize);
		addColumn(column);
	}

	public void addColumn(String columnName, DataType dataType) {
		addColumn(columnName, dataType, PlatformDataType.getDefaultSize(dataType));
	}

	public void addColumn(String columnName, DataType dataType, int dataSize) {
		ColumnHeader column = createColumnHeader(columnName, dataType, dataSize);
		addColumn(column);
	}

	/**
	 * Derives the column type from the constant value itself via DataTypes.findType.
	 */
	public void addConstantColumn(String columnName, Object constant) {
		addConstantColumn(columnName, DataTypes.findType(constant), constant);
	}

	public void addConstantColumn(String columnName, int dataType,
			Object constant) {
		addConstantColumn(columnName, dataType,
				DataTypes.getDefaultSize(dataType), constant);
	}

	public void addConstantColumn(String columnName, int dataType,
			int dataSize, Object constant) {
		ColumnHeader column = createConstantColumnHeader(columnName, dataType,
				dataSize, constant);
		addColumn(column);
	}

	public void addConstantColumn(String columnName, DataType dataType,
			Object constant) {
		addConstantColumn(columnName, dataType,
				PlatformDataType.getDefaultSize(dataType), constant);
	}

	public void addConstantColumn(String columnName, DataType dataType,
			int dataSize, Object constant) {
		ColumnHeader column = createConstantColumnHeader(columnName, dataType,
				dataSize, constant);
		addColumn(column);
	}

	/**
	 * Replaces the header at an existing index; the old index must be valid because columnList.get
	 * throws otherwise.
	 */
	public void setColumn(int columnIndex, ColumnHeader column) {
		ColumnHeader oldColumn = (ColumnHeader) this.columnList
				.get(columnIndex);
		// Re-setting the same header object is a no-op, so existing values are not cleared.
		if (oldColumn == column) {
			getLogger();
			if (log.isDebugEnabled()) {
				log.debug("Same header: " + column);
			}
			return;
		}

		// Passing columnIndex lets the new header reuse the name already at this position, while a
		// name used elsewhere is rejected.
		checkDuplicatedColumn(column, columnIndex, "set");

		// Existing values in this column are nulled in all row lists, because they belonged to the
		// old header.
		clearColumn(columnIndex, "set");

		// The old name is dropped from the cache before the new one is added, so renaming a column
		// leaves no stale entry.
		String oldColumnName = oldColumn.getName();
		this.columnMap.remove(oldColumnName);

		String newColumnName = column.getName();
		this.columnMap.put(newColumnName, new Integer(columnIndex));
		this.columnList.set(columnIndex, column);

		fireDataSetStructureChanged();
	}

	/**
	 * The index may equal the column count to append; rows are widened at that position before the
	 * header is inserted.
	 */
	public void insertColumn(int columnIndex, ColumnHeader column) {
		checkDuplicatedColumn(column, -1, "insert");

		increaseColumn(columnIndex, "insert");

		int columnCount = this.columnList.size();
		// Only an insert at the end keeps existing indexes valid; inserting a at 0 before b at 0
		// shifts b to 1, so the cache is cleared and rebuilt on the next lookup.
		if (columnCount == 0 || columnCount == columnIndex) {
			String newColumnName = column.getName();
			this.columnMap.put(newColumnName, new Integer(columnIndex));
		} else {
			this.columnMap.clear();
		}
		this.columnList.add(columnIndex, column);

		fireDataSetStructureChanged();
	}

	public ColumnHeader removeColumn(String columnName) {
		return removeColumn(indexOfColumn(columnName));
	}

	/**
	 * hasData() includes saved and removed rows, so a data set with no current rows but recorded
	 * deletions still refuses column removal when structure changes are disallowed.
	 */
	public ColumnHeader removeColumn(int columnIndex) {
		boolean hasData = hasData();
		boolean changeStructureWithData = canChangeStructureWithData();
		if (hasData && !changeStructureWithData) {
			throw new IllegalStateException(
					("Unable to remove column: hasData=" + hasData
							+ ", changeStructureWithData="
							+ changeStructureWithData + ", index=" + columnIndex));
		}

		boolean contains = containsColumn(columnIndex);

		if (contains) {
			// Rows are narrowed only when there is data; with no rows and no changes there is
			// nothing to shift.
			if (hasData) {
				decreaseColumn(columnIndex);
			}

			ColumnHeader column = (ColumnHeader) this.columnList.remove(columnIndex);
			// Removal shifts later indexes, so the name cache is always discarded here.
			this.columnMap.clear();

			fireDataSetStructureChanged();
			return column;
		}

		getLogger();
		if (log.isDebugEnabled()) {
			log.debug("removeColumn(int): index=" + columnIndex + ", contains="
					+ contains);
		}
		return null;
	}

	/**
	 * Null and empty names return -1 without touching the cache.
	 */
	public int indexOfColumn(String columnName) {
		if (columnName == null || "".equals(columnName)) {
			return -1;
		}

		checkColumnMap();

		Object columnIndex = this.columnMap.get(columnName);
		return (columnIndex == null ? -1 : ((Integer) columnIndex).intValue());
	}

	public boolean containsColumn(String columnName) {
		if (columnName == null || "".equals(columnName)) {
			return false;
		}

		checkColumnMap();
		return (this.columnMap.get(columnName) != null);
	}

	public int getColumnCount() {
		return this.columnList.size();
	}

	/**
	 * Builds a new header from the given one's name, type, size and constant value, so the source
	 * header object is not added to this data set.
	 */
	public void copyColumn(ColumnHeader column) {
		if (hasData()) {
			// Should check changeStructureWithData
			if (!canChangeStructureWithData()) {
				throw new IllegalStateException(
						("Unable to copy column: hasData=true, changeStructureWithData=false"));
			}
		}

		String columnName = column.getName();
		int dataType = column.getDataType();
		int dataSize = column.getDataSize();
		Object constant = column.getValue();
		addColumn(column.isConstant() ? createConstantColumnHeader(columnName,
				dataType, dataSize, constant) : createColumnHeader(
				columnName, dataType, dataSize));
	}

	/**
	 * Same as copyColumn(ColumnHeader) but replaces the header at columnIndex through setColumn.
	 */
	public void copyColumn(int columnIndex, ColumnHeader column) {
		if (hasData()) {
			// Should check changeStructureWithData
			if (!canChangeStructureWithData()) {
				throw new IllegalStateException(
						("Unable to copy column: hasData=true, changeStructureWithData=false, index="
								+ columnIndex));
			}
		}

		String columnName = column.getName();
		int dataType = column.getDataType();
		int dataSize = column.getDataSize();
		Object constant = column.getValue();
		setColumn(columnIndex,
				column.isConstant() ? createConstantColumnHeader(columnName,
						dataType, dataSize, constant) : createColumnHeader(
						columnName, dataType, dataSize));
	}

	/**
	 * Guards a column insert or append: with no data nothing needs widening, and with data it
	 * throws unless changeStructureWithData is set.
	 */
	private void increaseColumn(int columnIndex, String func) {
		if (hasData()) {
			// Should check changeStructureWithData
			if (!canChangeStructureWithData()) {
				throw new IllegalStateException("Unable to " + func
						+ " column: hasData=" + true
						+ ", changeStructureWithData=" + false + ", index="
						+ columnIndex);
			}

			// Assumes savedRowList and removedRowList are non-null; the constructor creates them
			// through startStoreDataChanges.
			increaseColumn(columnIndex);
		}
	}

	/**
	 * -1 means append: increase() is called with no argument; any other value calls
	 * increase(columnIndex) on each non-null row in all three lists.
	 */
	private void increaseColumn(int columnIndex) {
		Object row = null;

		int rowCount = this.rowList.size();
		for (int i = 0; i < rowCount; i++) {
			row = this.rowList.get(i);
			if (row != null) {
				if (columnIndex == -1) {
					((DataRow) row).increase();
				} else {
					((DataRow) row).increase(columnIndex);
				}
			}
		}

		rowCount = this.savedRowList.size();
		for (int i = 0; i < rowCount; i++) {
			row = this.savedRowList.get(i);
			if (row != null) {
				if (columnIndex == -1) {
					((DataRow) row).increase();
				} else {
					((DataRow) row).increase(columnIndex);
				}
			}
		}

		rowCount = this.removedRowList.size();
		for (int i = 0; i < rowCount; i++) {
			row = this.removedRowList.get(i);
			if (row != null) {
				if (columnIndex == -1) {
					((DataRow) row).increase();
				} else {
					((DataRow) row).increase(columnIndex);
				}
			}
		}
	}

	/**
	 * Mirror of increaseColumn(int): decrease(columnIndex) on each non-null row in current, saved
	 * and removed lists.
	 */
	private void decreaseColumn(int columnIndex) {
		Object row = null;

		int rowCount = this.rowList.size();
		for (int i = 0; i < rowCount; i++) {
			row = this.rowList.get(i);
			if (row != null) {
				if (columnIndex == -1) {
					((DataRow) row).decrease();
				} else {
					((DataRow) row).decrease(columnIndex);
				}
			}
		}

		rowCount = this.savedRowList.size();
		for (int i = 0; i < rowCount; i++) {
			row = this.savedRowList.get(i);
			if (row != null) {
				if (columnIndex == -1) {
					((DataRow) row).decrease();
				} else {
					((DataRow) row).decrease(columnIndex);
				}
			}
		}

		rowCount = this.removedRowList.size();
		for (int i = 0; i < rowCount; i++) {
			row = this.removedRowList.get(i);
			if (row != null) {
				if (columnIndex == -1) {
					((DataRow) row).decrease();
				} else {
					((DataRow) row).decrease(columnIndex);
				}
			}
		}
	}

	/**
	 * Guards a column replacement; values are cleared only when there is data, and data without
	 * changeStructureWithData throws.
	 */
	private void clearColumn(int columnIndex, String func) {
		if (hasData()) {
			// Should check changeStructureWithData
			if (!canChangeStructureWithData()) {
				throw new IllegalStateException("Unable to " + func
						+ " column: hasData=" + true
						+ ", changeStructureWithData=" + false + ", index="
						+ columnIndex);
			}

			clearColumn(columnIndex);
		}
	}

	/**
	 * Sets the column slot to null in each non-null row of all three lists, keeping row widths
	 * unchanged.
	 */
	private void clearColumn(int columnIndex) {
		Object row = null;

		int rowCount = this.rowList.size();
		for (int i = 0; i < rowCount; i++) {
			row = this.rowList.get(i);
			if (row != null) {
				((DataRow) row).set(columnIndex, null);
			}
		}

		rowCount = this.savedRowList.size();
		for (int i = 0; i < rowCount; i++) {
			row = this.savedRowList.get(i);
			if (row != null) {
				((DataRow) row).set(columnIndex, null);
			}
		}

		rowCount = this.removedRowList.size();
		for (int i = 0; i < rowCount; i++) {
			row = this.removedRowList.get(i);
			if (row != null) {
				((DataRow) row).set(columnIndex, null);
			}
		}
	}

	// Row functions
	DataRow getRow(int rowIndex) {
		// Out-of-range indexes return null rather than throwing, so callers such as set() can skip
		// invalid rows.
		boolean contains = containsRow(rowIndex);

		if (contains) {
			return (DataRow) this.rowList.get(rowIndex);
		}

		getLogger();
		if (log.isDebugEnabled()) {
			log.debug("getRow(int): index=" + rowIndex + ", contains="
					+ contains);
		}
		return null;
	}

	/**
	 * Replaces a whole row while preserving change history; rowIndex must be valid because
	 * rowList.get throws otherwise.
	 */
	void setRow(int rowIndex, DataRow newRow) {
		DataRow oldRow = (DataRow) this.rowList.get(rowIndex);
		if (oldRow == newRow) {
			getLogger();
			if (log.isDebugEnabled()) {
				log.debug("Same row: " + newRow);
			}
			return;
		}

		// When tracking, a replaced NORMAL row becomes UPDATED with the old row saved; INSERTED
		// and UPDATED keep their type so the first saved original is not overwritten.
		if (isStoreDataChanges()) {
			int oldRowType = oldRow.getType();

			if (oldRowType == ROW_TYPE_NORMAL) {
				newRow.setType(ROW_TYPE_UPDATED);

				// Stored at the same index so savedRowList stays aligned with rowList.
				setSavedRow(rowIndex, oldRow);
			} else if (oldRowType == ROW_TYPE_INSERTED) {
				newRow.setType(ROW_TYPE_INSERTED);
			} else if (oldRowType == ROW_TYPE_UPDATED) {
				newRow.setType(ROW_TYPE_UPDATED);
			} else {
				getLogger();
				if (log.isWarnEnabled()) {
					log.warn("Invalid row type: oldRowType=" + oldRowType);
				}
			}
		} else {
			// Just assume ROW_TYPE_NORMAL type
			newRow.setType(ROW_TYPE_NORMAL);
		}

		this.rowList.set(rowIndex, newRow);

		fireDataSetDataUpdated(rowIndex, rowIndex);
	}

	/**
	 * Appended rows are INSERTED while tracking; no saved entry is added because getSavedRow
	 * treats indexes past the end as having none.
	 */
	void addRow(DataRow newRow) {
		if (isStoreDataChanges()) {
			newRow.setType(ROW_TYPE_INSERTED);
			this.rowList.add(newRow);
		} else {
			// Just assume ROW_TYPE_NORMAL type
			newRow.setType(ROW_TYPE_NORMAL);
			this.rowList.add(newRow);
		}

		fireDataSetRowInserted(this.rowList.size() - 1,
				this.rowList.size() - 1);
	}

	void insertRow(int rowIndex, DataRow newRow) {
		// When tracking, a null saved entry is inserted at the same index so saved rows after it
		// shift along with rowList.
		if (isStoreDataChanges()) {
			newRow.setType(ROW_TYPE_INSERTED);
			this.rowList.add(rowIndex, newRow);

			// Add null, no changes
			insertSavedRow(rowIndex, null);
		} else {
			// Just assume ROW_TYPE_NORMAL type
			newRow.setType(ROW_TYPE_NORMAL);
			this.rowList.add(rowIndex, newRow);
		}

		fireDataSetRowInserted(rowIndex, rowIndex);
	}

	/**
	 * The public form removes with history only when change storing is on.
	 */
	public void removeRow(int rowIndex) {
		removeRow(rowIndex, false);
	}

	/**
	 * force records history even when change storing is off; setRowType uses it for DELETED so the
	 * row still lands in removedRowList.
	 */
	private void removeRow(int rowIndex, boolean force) {
		boolean contains = containsRow(rowIndex);

		if (contains) {
			DataRow oldRow = (DataRow) this.rowList.remove(rowIndex);

			// Removes the row before updating history; the saved entry is removed, not nulled, so
			// later saved rows shift down just as rowList did.
			if (isStoreDataChanges() || force) {
				int oldRowType = oldRow.getType();

				// A NORMAL row goes to the removed list as is, since it exists in the store and
				// must be deleted there.
				if (oldRowType == ROW_TYPE_NORMAL) {
					addRemovedRow(oldRow);
					removeSavedRow(rowIndex);
				} else if (oldRowType == ROW_TYPE_INSERTED) {
					// An INSERTED row never reached the store, so it is discarded without a
					// removed entry.
					removeSavedRow(rowIndex);
				} else if (oldRowType == ROW_TYPE_UPDATED) {
					// The saved original row is the one kept as removed
					addRemovedRow(removeSavedRow(rowIndex));
				} else {
					getLogger();
					if (log.isWarnEnabled()) {
						log.warn("Invalid row type: " + oldRowType);
					}
				}
			}

			// Fired for both tracking and non-tracking removals, with the same start and end
			// index.
			fireDataSetRowRemoved(rowIndex, rowIndex);
		} else {
			getLogger();
			if (log.isDebugEnabled()) {
				log.debug("removeRow(int): index=" + rowIndex + ", contains="
						+ contains);
			}
		}
	}

	/**
	 * Returns the index of the new last row; the row is created with one slot per current column.
	 */
	public int newRow() {
		addRow(createRow());
		return getRowCount() - 1;
	}

	/**
	 * Inserts a blank row at rowIndex, shifting later rows, and returns the same index.
	 */
	public int newRow(int rowIndex) {
		insertRow(rowIndex, createRow());
		return rowIndex;
	}

	DataRow createRow() {
		return new DataRow(getColumnCount());
	}

	public int getRowCount() {
		return this.rowList.size();
	}

	/**
	 * Appends a copy that keeps the source row type; no change history or listener event is
	 * produced, so copies stay exact.
	 */
	void copyRow(DataRow row) {
		DataRow newRow = createRow();
		newRow.copyFrom(row);
		newRow.setType(row.getType()); // sync rowType for copyTo
		this.rowList.add(newRow);
	}

	/**
	 * Replaces the row at rowIndex with a copy, also without history or events.
	 */
	void copyRow(int rowIndex, DataRow row) {
		DataRow newRow = createRow();
		newRow.copyFrom(row);
		newRow.setType(row.getType()); // sync rowType for copyTo
		this.rowList.set(rowIndex, newRow);
	}

	/**
	 * Throws NullPointerException for an invalid index, since getRow returns null there.
	 */
	public int getRowType(int rowIndex) {
		return getRow(rowIndex).getType();
	}

	/**
	 * Applies a row-type transition; when tracking, unlisted transitions such as setting the same
	 * type do nothing, and DELETED removes the row.
	 */
	public void setRowType(int rowIndex, int newRowType) {
		DataRow row = getRow(rowIndex);
		if (isStoreDataChanges()) {
			int oldRowType = row.getType();

			if (oldRowType == ROW_TYPE_NORMAL) {
				// NORMAL to INSERTED keeps the values, so the row will be treated as new.
				if (newRowType == ROW_TYPE_INSERTED) {
					// Sets row type to INSERTED, but does not clear old data
					row.setType(ROW_TYPE_INSERTED);
				} else if (newRowType == ROW_TYPE_UPDATED) {
					// The saved row created here is blank, not a copy of the current values; its
					// values come from setSavedData.
					row.setType(ROW_TYPE_UPDATED);
					newSavedRow(rowIndex);
				} else if (newRowType == ROW_TYPE_DELETED) {
					removeRow(rowIndex);
				}
			} else if (oldRowType == ROW_TYPE_INSERTED) {
				if (newRowType == ROW_TYPE_NORMAL) {
					// Just sets row type to NORMAL
					row.setType(ROW_TYPE_NORMAL);
				} else if (newRowType == ROW_TYPE_UPDATED) {
					// Just insert new savedRow in updated row
					row.setType(ROW_TYPE_UPDATED);
					newSavedRow(rowIndex);
				} else if (newRowType == ROW_TYPE_DELETED) {
					removeRow(rowIndex);
				}
			} else if (oldRowType == ROW_TYPE_UPDATED) {
				// Downgrading an UPDATED row discards its saved original without restoring it; the
				// saved slot is nulled, not removed, to keep alignment.
				if (newRowType == ROW_TYPE_NORMAL) {
					// Just change updated row to normal without restoring
					// saved row
					row.setType(ROW_TYPE_NORMAL);
					clearSavedRow(rowIndex);
				} else if (newRowType == ROW_TYPE_INSERTED) {
					row.setType(ROW_TYPE_INSERTED);
					clearSavedRow(rowIndex);
				} else if (newRowType == ROW_TYPE_DELETED) {
					removeRow(rowIndex);
				}
			}
		} else {
			// Without tracking, type changes are direct and no saved rows are created; DELETED
			// still removes the row with history through force.
			if (newRowType == ROW_TYPE_NORMAL
					|| newRowType == ROW_TYPE_INSERTED
					|| newRowType == ROW_TYPE_UPDATED) {
				// Just change row type without storing old row information
				row.setType(newRowType);
			} else if (newRowType == ROW_TYPE_DELETED) {
				removeRow(rowIndex, true);
			}
		}
	}

	/**
	 * Maps the numeric type to its name and throws for any other value.
	 */
	public String getRowTypeName(int rowIndex) {
		int rowType = getRowType(rowIndex);

		if (rowType == ROW_TYPE_NORMAL) {
			return ROW_TYPE_NAME_NORMAL;
		}
		if (rowType == ROW_TYPE_INSERTED) {
			return ROW_TYPE_NAME_INSERTED;
		}
		if (rowType == ROW_TYPE_UPDATED) {
			return ROW_TYPE_NAME_UPDATED;
		}
		if (rowType == ROW_TYPE_DELETED) {
			return ROW_TYPE_NAME_DELETED;
		}
		if (rowType == ROW_TYPE_REMOVED) {
			return ROW_TYPE_NAME_REMOVED;
		}

		throw new IllegalArgumentException("Invalid row type: index="
				+ rowIndex + ", rowType=" + rowType);
	}

	/**
	 * Accepts the five names and routes them through setRowType; removed and deleted lead to the
	 * same transition because the two constants share a value.
	 */
	public void setRowTypeName(int rowIndex, String rowTypeName) {
		if (ROW_TYPE_NAME_NORMAL.equals(rowTypeName)) {
			setRowType(rowIndex, ROW_TYPE_NORMAL);
			return;
		}
		if (ROW_TYPE_NAME_INSERTED.equals(rowTypeName)) {
			setRowType(rowIndex, ROW_TYPE_INSERTED);
			return;
		}
		if (ROW_TYPE_NAME_UPDATED.equals(rowTypeName)) {
			setRowType(rowIndex, ROW_TYPE_UPDATED);
			return;
		}
		if (ROW_TYPE_NAME_DELETED.equals(rowTypeName)) {
			setRowType(rowIndex, ROW_TYPE_DELETED);
			return;
		}
		if (ROW_TYPE_NAME_REMOVED.equals(rowTypeName)) {
			setRowType(rowIndex, ROW_TYPE_REMOVED);
			return;
		}

		throw new IllegalArgumentException("Invalid row type: index="
				+ rowIndex + ", rowType=" + rowTypeName);
	}
	
	// Data functions
	public Object getObject(int rowIndex, String columnName) {
		// With getter checks on, an unknown name throws here; otherwise it becomes index -1 and
		// the converter receives null data.
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getObject(rowIndex, indexOfColumn(columnName));
	}

	public String getString(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getString(rowIndex, indexOfColumn(columnName));
	}

	public String getString(int rowIndex, String columnName, String defaultValue) {
		String value = getString(rowIndex, columnName);
		return (value == null ? defaultValue : value);
	}

	public int getInt(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getInt(rowIndex, indexOfColumn(columnName));
	}

	public boolean getBoolean(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getBoolean(rowIndex, indexOfColumn(columnName));
	}

	public long getLong(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getLong(rowIndex, indexOfColumn(columnName));
	}

	public float getFloat(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getFloat(rowIndex, indexOfColumn(columnName));
	}

	public double getDouble(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getDouble(rowIndex, indexOfColumn(columnName));
	}

	public BigDecimal getBigDecimal(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getBigDecimal(rowIndex, indexOfColumn(columnName));
	}

	/**
	 * Alias for getBigDecimal.
	 */
	public BigDecimal getDecimal(int rowIndex, String columnName) {
		return getBigDecimal(rowIndex, columnName);
	}

	public Date getDateTime(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getDateTime(rowIndex, indexOfColumn(columnName));
	}

	public byte[] getBlob(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getBlob(rowIndex, indexOfColumn(columnName));
	}

	/**
	 * Reads the raw value, from the header for constant columns, then lets the current converter
	 * shape the result.
	 */
	public Object getObject(int rowIndex, int columnIndex) {
		Object data = getValue(rowIndex, columnIndex);
		return getCurrentDataConverter().toObject(this, rowIndex, columnIndex,
				data);
	}

	/**
	 * The column's type and the data set charset are passed along so the converter can format
	 * values; an invalid column gives type 0.
	 */
	public String getString(int rowIndex, int columnIndex) {
		Object data = getValue(rowIndex, columnIndex);
		ColumnHeader column = getColumn(columnIndex);

		int dataType = (column == null ? 0 : column.getDataType());
		String charset = getCharset();
		return getCurrentDataConverter().toString(this, rowIndex, columnIndex,
				data, dataType, charset);
	}

	public String getString(int rowIndex, int columnIndex, String defaultValue) {
		String value = getString(rowIndex, columnIndex);
		return (value == null ? defaultValue : value);
	}

	public int getInt(int rowIndex, int columnIndex) {
		Object data = getValue(rowIndex, columnIndex);
		return getCurrentDataConverter().toInt(this, rowIndex, columnIndex,
				data);
	}

	public boolean getBoolean(int rowIndex, int columnIndex) {
		Object data = getValue(rowIndex, columnIndex);
		return getCurrentDataConverter().toBoolean(this, rowIndex, columnIndex,
				data);
	}

	public long getLong(int rowIndex, int columnIndex) {
		Object data = getValue(rowIndex, columnIndex);
		return getCurrentDataConverter().toLong(this, rowIndex, columnIndex,
				data);
	}

	public float getFloat(int rowIndex, int columnIndex) {
		Object data = getValue(rowIndex, columnIndex);
		return getCurrentDataConverter().toFloat(this, rowIndex, columnIndex,
				data);
	}

	public double getDouble(int rowIndex, int columnIndex) {
		Object data = getValue(rowIndex, columnIndex);
		return getCurrentDataConverter().toDouble(this, rowIndex, columnIndex,
				data);
	}

	public BigDecimal getBigDecimal(int rowIndex, int columnIndex) {
		Object data = getValue(rowIndex, columnIndex);
		return getCurrentDataConverter().toBigDecimal(this, rowIndex,
				columnIndex, data);
	}

	public BigDecimal getDecimal(int rowIndex, int columnIndex) {
		return getBigDecimal(rowIndex, columnIndex);
	}

	public Date getDateTime(int rowIndex, int columnIndex) {
		Object data = getValue(rowIndex, columnIndex);
		return getCurrentDataConverter().toDateTime(this, rowIndex,
				columnIndex, data);
	}

	public byte[] getBlob(int rowIndex, int columnIndex) {
		Object data = getValue(rowIndex, columnIndex);
		String charset = getCharset();
		return getCurrentDataConverter().toBlob(this, rowIndex, columnIndex,
				data, charset);
	}

	/**
	 * Name-based setters resolve the name and delegate; with setter checks off an unknown name
	 * becomes -1 and the write is silently skipped.
	 */
	public void set(int rowIndex, String columnName, Object data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnName(columnName);
		}

		set(rowIndex, indexOfColumn(columnName), data);
	}

	public void set(int rowIndex, String columnName, String data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnName(columnName);
		}

		set(rowIndex, indexOfColumn(columnName), data);
	}

	public void set(int rowIndex, String columnName, int data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnName(columnName);
		}

		set(rowIndex, indexOfColumn(columnName), data);
	}

	public void set(int rowIndex, String columnName, boolean data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnName(columnName);
		}

		set(rowIndex, indexOfColumn(columnName), data);
	}

	public void set(int rowIndex, String columnName, long data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnName(columnName);
		}

		set(rowIndex, indexOfColumn(columnName), data);
	}

	public void set(int rowIndex, String columnName, float data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnName(columnName);
		}

		set(rowIndex, indexOfColumn(columnName), data);
	}

	public void set(int rowIndex, String columnName, double data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnName(columnName);
		}

		set(rowIndex, indexOfColumn(columnName), data);
	}

	public void set(int rowIndex, String columnName, BigDecimal data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnName(columnName);
		}

		set(rowIndex, indexOfColumn(columnName), data);
	}

	public void set(int rowIndex, String columnName, Date data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnName(columnName);
		}

		set(rowIndex, indexOfColumn(columnName), data);
	}

	public void set(int rowIndex, String columnName, byte[] data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnName(columnName);
		}

		set(rowIndex, indexOfColumn(columnName), data);
	}

	/**
	 * Write path shared by all setter overloads: validate, save the original row, convert, store,
	 * then notify listeners.
	 */
	public void set(int rowIndex, int columnIndex, Object data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnIndex(columnIndex);
			checkRowIndex(rowIndex);
		}

		// With checks off, an invalid column or row yields null here and the write is dropped
		// without error.
		ColumnHeader column = getColumn(columnIndex);
		DataRow row = getRow(rowIndex);
		if (column == null || row == null) {
			return;
		}

		// Must run before the value changes so the saved copy holds the pre-edit values; only the
		// first edit of a NORMAL row is saved.
		if (isStoreDataChanges()) {
			// Save old values
			saveRow(rowIndex);
		}

		Object value = null;
		// Conversion uses the column's declared type and the data set charset.
		if (isConvertingToDataType()) {
			value = getCurrentDataConverter().convert(this, rowIndex,
					columnIndex, data, column.getDataType(), getCharset());
		} else {
			value = data;
		}

		// A constant column stores its single value on the header, so the change applies to every
		// row and the row's own slot is left alone.
		if (column.isConstant()) {
			column.setValue(value);
		} else {
			row.set(columnIndex, value);
		}

		// Notifies listeners for one row and one column.
		fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	}

	/**
	 * Same flow as the Object overload, with the charset passed to conversion.
	 */
	public void set(int rowIndex, int columnIndex, String data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnIndex(columnIndex);
			checkRowIndex(rowIndex);
		}

		ColumnHeader column = getColumn(columnIndex);
		DataRow row = getRow(rowIndex);
		if (column == null || row == null) {
			return;
		}

		if (isStoreDataChanges()) {
			// Save old values
			saveRow(rowIndex);
		}

		Object value = null;
		if (isConvertingToDataType()) {
			value = getCurrentDataConverter().convert(this, rowIndex,
					columnIndex, data, column.getDataType(), getCharset());
		} else {
			value = data;
		}

		if (column.isConstant()) {
			column.setValue(value);
		} else {
			row.set(columnIndex, value);
		}

		fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	}

	/**
	 * Same flow; without conversion the primitive is boxed as an Integer, and conversion is called
	 * without a charset.
	 */
	public void set(int rowIndex, int columnIndex, int data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnIndex(columnIndex);
			checkRowIndex(rowIndex);
		}

		ColumnHeader column = getColumn(columnIndex);
		DataRow row = getRow(rowIndex);
		if (column == null || row == null) {
			return;
		}

		if (isStoreDataChanges()) {
			// Save old values
			saveRow(rowIndex);
		}

		Object value = null;
		if (isConvertingToDataType()) {
			value = getCurrentDataConverter().convert(this, rowIndex,
					columnIndex, data, column.getDataType());
		} else {
			value = new Integer(data);
		}

		if (column.isConstant()) {
			column.setValue(value);
		} else {
			row.set(columnIndex, value);
		}

		fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	}

	/**
	 * Same flow; without conversion the value becomes Boolean.TRUE or Boolean.FALSE.
	 */
	public void set(int rowIndex, int columnIndex, boolean data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnIndex(columnIndex);
			checkRowIndex(rowIndex);
		}

		ColumnHeader column = getColumn(columnIndex);
		DataRow row = getRow(rowIndex);
		if (column == null || row == null) {
			return;
		}

		if (isStoreDataChanges()) {
			// Save old values
			saveRow(rowIndex);
		}

		Object value = null;
		if (isConvertingToDataType()) {
			value = getCurrentDataConverter().convert(this, rowIndex,
					columnIndex, data, column.getDataType());
		} else {
			value = (data ? Boolean.TRUE : Boolean.FALSE);
		}

		if (column.isConstant()) {
			column.setValue(value);
		} else {
			row.set(columnIndex, value);
		}

		fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	}

	/**
	 * Same flow, boxing to Long when conversion is off.
	 */
	public void set(int rowIndex, int columnIndex, long data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnIndex(columnIndex);
			checkRowIndex(rowIndex);
		}

		ColumnHeader column = getColumn(columnIndex);
		DataRow row = getRow(rowIndex);
		if (column == null || row == null) {
			return;
		}

		if (isStoreDataChanges()) {
			// Save old values
			saveRow(rowIndex);
		}

		Object value = null;
		if (isConvertingToDataType()) {
			value = getCurrentDataConverter().convert(this, rowIndex,
					columnIndex, data, column.getDataType());
		} else {
			value = new Long(data);
		}

		if (column.isConstant()) {
			column.setValue(value);
		} else {
			row.set(columnIndex, value);
		}

		fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	}

	/**
	 * Same flow, boxing to Float when conversion is off.
	 */
	public void set(int rowIndex, int columnIndex, float data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnIndex(columnIndex);
			checkRowIndex(rowIndex);
		}

		ColumnHeader column = getColumn(columnIndex);
		DataRow row = getRow(rowIndex);
		if (column == null || row == null) {
			return;
		}

		if (isStoreDataChanges()) {
			// Save old values
			saveRow(rowIndex);
		}

		Object value = null;
		if (isConvertingToDataType()) {
			value = getCurrentDataConverter().convert(this, rowIndex,
					columnIndex, data, column.getDataType());
		} else {
			value = new Float(data);
		}

		if (column.isConstant()) {
			column.setValue(value);
		} else {
			row.set(columnIndex, value);
		}

		fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	}

	/**
	 * Same flow, boxing to Double when conversion is off.
	 */
	public void set(int rowIndex, int columnIndex, double data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnIndex(columnIndex);
			checkRowIndex(rowIndex);
		}

		ColumnHeader column = getColumn(columnIndex);
		DataRow row = getRow(rowIndex);
		if (column == null || row == null) {
			return;
		}

		if (isStoreDataChanges()) {
			// Save old values
			saveRow(rowIndex);
		}

		Object value = null;
		if (isConvertingToDataType()) {
			value = getCurrentDataConverter().convert(this, rowIndex,
					columnIndex, data, column.getDataType());
		} else {
			value = new Double(data);
		}

		if (column.isConstant()) {
			column.setValue(value);
		} else {
			row.set(columnIndex, value);
		}

		fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	}

	/**
	 * Same flow; the BigDecimal is stored as given when conversion is off.
	 */
	public void set(int rowIndex, int columnIndex, BigDecimal data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnIndex(columnIndex);
			checkRowIndex(rowIndex);
		}

		ColumnHeader column = getColumn(columnIndex);
		DataRow row = getRow(rowIndex);
		if (column == null || row == null) {
			return;
		}

		if (isStoreDataChanges()) {
			// Save old values
			saveRow(rowIndex);
		}

		Object value = null;
		if (isConvertingToDataType()) {
			value = getCurrentDataConverter().convert(this, rowIndex,
					columnIndex, data, column.getDataType());
		} else {
			value = data;
		}

		if (column.isConstant()) {
			column.setValue(value);
		} else {
			row.set(columnIndex, value);
		}

		fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	}

	/**
	 * Same flow; the Date instance is stored as given when conversion is off.
	 */
	public void set(int rowIndex, int columnIndex, Date data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnIndex(columnIndex);
			checkRowIndex(rowIndex);
		}

		ColumnHeader column = getColumn(columnIndex);
		DataRow row = getRow(rowIndex);
		if (column == null || row == null) {
			return;
		}

		if (isStoreDataChanges()) {
			// Save old values
			saveRow(rowIndex);
		}

		Object value = null;
		if (isConvertingToDataType()) {
			value = getCurrentDataConverter().convert(this, rowIndex,
					columnIndex, data, column.getDataType());
		} else {
			value = data;
		}

		if (column.isConstant()) {
			column.setValue(value);
		} else {
			row.set(columnIndex, value);
		}

		fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	}

	/**
	 * Same flow; the array is stored as given when conversion is off, and conversion receives the
	 * charset.
	 */
	public void set(int rowIndex, int columnIndex, byte[] data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnIndex(columnIndex);
			checkRowIndex(rowIndex);
		}

		ColumnHeader column = getColumn(columnIndex);
		DataRow row = getRow(rowIndex);
		if (column == null || row == null) {
			return;
		}

		if (isStoreDataChanges()) {
			// Save old values
			saveRow(rowIndex);
		}

		Object value = null;
		if (isConvertingToDataType()) {
			value = getCurrentDataConverter().convert(this, rowIndex,
					columnIndex, data, column.getDataType(), getCharset());
		} else {
			value = data;
		}

		if (column.isConstant()) {
			column.setValue(value);
		} else {
			row.set(columnIndex, value);
		}

		fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
	}

	public boolean hasData() {
		return hasData(true);
	}

	/**
	 * With checkSavedData, recorded changes count as data: no rows but one removed row still gives
	 * true.
	 */
	public boolean hasData(boolean checkSavedData) {
		boolean hasNew = !this.rowList.isEmpty();
		return (checkSavedData ? (hasNew || hasDataChanges()) : hasNew);
	}

	public void clearData() {
		clearData(false);
	}

	/**
	 * true moves current rows into history as removals; false drops rows together with all change
	 * history.
	 */
	public void clearData(boolean storeOldRowsInRemovedRow) {
		if (storeOldRowsInRemovedRow) {
			int rowCount = getRowCount();
			if (rowCount > 0) {
				if (isStoreDataChanges()) {
					// Store old rows in removedRowList
					DataRow row = null;
					// The update clause runs after each assignment in the body, so every row,
					// including the last, is marked REMOVED.
					for (Iterator iter = this.rowList.iterator(); iter
							.hasNext(); row.setType(ROW_TYPE_REMOVED)) {
						row = (DataRow) iter.next();
					}

					// Rows go to the removed list only while tracking; otherwise they are simply
					// dropped below.
					this.removedRowList.addAll(this.rowList);
				}

				this.rowList.clear();

				// One event covers the whole former range, for example 0 to 4 for five rows.
				fireDataSetRowRemoved(0, rowCount - 1);
			}

			return;
		}

		// clearSavedData resets all current row types to NORMAL before the rows themselves are
		// cleared.
		clearDataChanges();

		int rowCount = getRowCount();
		if (rowCount > 0) {
			this.rowList.clear();

			fireDataSetRowRemoved(0, rowCount - 1);
		}
	}

	/**
	 * Clears rows first so no data remains, then drops columns; the structure event fires only if
	 * there were columns.
	 */
	public void clear() {
		clearData();

		if (this.columnList.size() == 0) {
			return;
		}

		this.columnList.clear();
		this.columnMap.clear();

		fireDataSetStructureChanged();
	}

	/**
	 * Makes the target a full copy: its columns and data are replaced by this data set's.
	 */
	public void copyTo(DataSet dataSet) {
		copyTo(dataSet, true);
	}

	public void copyTo(DataSet dataSet, boolean copyData) {
		copy(this, dataSet, copyData);
	}

	public void copyFrom(DataSet dataSet) {
		copyFrom(dataSet, true);
	}

	public void copyFrom(DataSet dataSet, boolean copyData) {
		copy(dataSet, this, copyData);
	}

	/**
	 * Copies rows, saved rows and removed rows into the target without touching its columns; by
	 * default the target's old rows are dropped, not recorded as removals.
	 */
	public void copyDataTo(DataSet dataSet) {
		copyDataTo(dataSet, false);
	}

	public void copyDataTo(DataSet dataSet, boolean storeOldInRemovedData) {
		copyData(this, dataSet, storeOldInRemovedData);
	}

	public void copyDataFrom(DataSet dataSet) {
		copyDataFrom(dataSet, false);
	}

	public void copyDataFrom(DataSet dataSet, boolean storeOldInRemovedData) {
		copyData(dataSet, this, storeOldInRemovedData);
	}

	public void startStoreDataChanges() {
		startStoreDataChanges(false);
	}

	/**
	 * Turns tracking on, creating the history lists if needed; unless keepOldChanges is true,
	 * earlier history is discarded.
	 */
	public void startStoreDataChanges(boolean keepOldChanges) {
		this.isStoreDataChanges = true;

		if (this.savedRowList == null) {
			this.savedRowList = createRowList();
		}

		if (this.removedRowList == null) {
			this.removedRowList = createRowList();
		}

		if (!keepOldChanges) {
			clearDataChanges();
		}
	}

	/**
	 * Stops tracking but keeps the history recorded so far by default.
	 */
	public void stopStoreDataChanges() {
		stopStoreDataChanges(true);
	}

	public void stopStoreDataChanges(boolean keepOldChanges) {
		if (this.isStoreDataChanges) {
			this.isStoreDataChanges = false;
		}

		if (!keepOldChanges) {
			clearDataChanges();
		}
	}

	public boolean isStoreDataChanges() {
		return this.isStoreDataChanges;
	}

	/**
	 * True when any saved row or removed row exists.
	 */
	public boolean hasDataChanges() {
		return (hasSavedData() || hasRemovedData());
	}

	public void clearDataChanges() {
		clearSavedData();
		clearRemovedData();
	}

	/**
	 * Savepoint methods are aliases for starting and stopping change storing.
	 */
	public void setSavepoint() {
		startStoreDataChanges();
	}

	public void setSavepoint(boolean storeOldChanges) {
		startStoreDataChanges(storeOldChanges);
	}

	public void releaseSavepoint() {
		stopStoreDataChanges();
	}

	public void releaseSavepoint(boolean storeOldChanges) {
		stopStoreDataChanges(storeOldChanges);
	}

	public boolean hasSavepoint() {
		return isStoreDataChanges();
	}

	/**
	 * Always throws; there is no way to restore saved rows.
	 */
	void rollback() {
		// Rolling back is not supported
		throw new UnsupportedOperationException();
	}

	public boolean hasChangedData() {
		return hasDataChanges();
	}

	public void clearChangedData() {
		clearDataChanges();
	}

	/**
	 * Indexes beyond the end of the saved list mean no saved row, so null is returned.
	 */
	DataRow getSavedRow(int rowIndex) {
		if (this.savedRowList == null
				|| rowIndex >= this.savedRowList.size()) {
			getLogger();
			if (log.isDebugEnabled()) {
				int savedRowCount = (this.savedRowList == null ? -1
						: this.savedRowList.size());
				log.debug("getSavedRow(int): index=" + rowIndex
						+ ", savedRowCount=" + savedRowCount);
			}
			return null;
		}
		return (DataRow) this.savedRowList.get(rowIndex);
	}

	/**
	 * Pads with nulls up to rowIndex: size 2 and index 5 give diff 3, adding nulls at 2, 3 and 4
	 * and the row at 5.
	 */
	void setSavedRow(int rowIndex, DataRow row) {
		checkSavedRowList();

		int diffSize = rowIndex - this.savedRowList.size();
		if (diffSize < 0) {
			this.savedRowList.set(rowIndex, row);
		} else if (diffSize > 0) {
			for (int i = 0; i < diffSize; i++) {
				this.savedRowList.add(null);
			}
			this.savedRowList.add(row);
		} else {
			this.savedRowList.add(row);
		}
	}

	/**
	 * Shifts later saved rows when inserting inside the list; beyond the end it pads, so the row
	 * lands at rowIndex.
	 */
	void insertSavedRow(int rowIndex, DataRow row) {
		checkSavedRowList();

		int diffSize = rowIndex - this.savedRowList.size();
		if (row != null) {
			if (diffSize < 0) {
				this.savedRowList.add(rowIndex, row);
			} else {
				for (int i = 0; i < diffSize; i++) {
					this.savedRowList.add(null);
				}
				this.savedRowList.add(row);
			}
		} else {
			// A null entry needs inserting only inside the list, where it shifts later rows; past
			// the end nothing needs shifting.
			if (diffSize < 0) {
				this.savedRowList.add(rowIndex, null);
			}
		}
	}

	/**
	 * Removes and shifts, matching a removal from rowList; returns null when there was no entry.
	 */
	DataRow removeSavedRow(int rowIndex) {
		if (this.savedRowList == null
				|| rowIndex >= this.savedRowList.size()) {
			getLogger();
			if (log.isDebugEnabled()) {
				int savedRowCount = (this.savedRowList == null ? -1
						: this.savedRowList.size());
				log.debug("removeSavedRow(int): index=" + rowIndex
						+ ", savedRowCount=" + savedRowCount);
			}
			return null;
		}
		return (DataRow) this.savedRowList.remove(rowIndex);
	}

	/**
	 * Nulls the entry without shifting, for rows that stay in place but lose their saved original.
	 */
	DataRow clearSavedRow(int rowIndex) {
		if (this.savedRowList == null
				|| rowIndex >= this.savedRowList.size()) {
			getLogger();
			if (log.isDebugEnabled()) {
				int savedRowCount = (this.savedRowList == null ? -1
						: this.savedRowList.size());
				log.debug("clearSavedRow(int): index=" + rowIndex
						+ ", savedRowCount=" + savedRowCount);
			}
			return null;
		}
		return (DataRow) this.savedRowList.set(rowIndex, null);
	}

	/**
	 * Stores a blank row with the current column count as the saved row and returns it for
	 * filling.
	 */
	DataRow newSavedRow(int rowIndex) {
		DataRow row = createRow();
		setSavedRow(rowIndex, row);

		return row;
	}

	public boolean hasSavedRow(int rowIndex) {
		if (this.savedRowList == null
				|| rowIndex >= this.savedRowList.size()) {
			return false;
		}
		return (this.savedRowList.get(rowIndex) != null);
	}

	/**
	 * Counts non-null entries only, since nulls are padding or cleared slots.
	 */
	public int getSavedRowCount() {
		int rowCount = (this.savedRowList == null ? 0 : this.savedRowList.size());
		if (rowCount == 0) {
			return 0;
		}

		int changedCount = 0;
		for (int i = 0; i < rowCount; i++) {
			if (this.savedRowList.get(i) != null) {
				changedCount++;
			}
		}

		return changedCount;
	}

	/**
	 * Stores a copy at rowIndex that keeps the source row type.
	 */
	void copySavedRow(int rowIndex, DataRow row) {
		DataRow newRow = createRow();
		newRow.copyFrom(row);
		newRow.setType(row.getType()); // sync rowType for copyTo
		setSavedRow(rowIndex, newRow);
	}

	/**
	 * Resets every current row to NORMAL, making all current values the new baseline, then empties
	 * the saved list.
	 */
	public void clearSavedData() {
		if (this.savedRowList != null) {
			int rowCount = getRowCount();
			for (int i = 0; i < rowCount; i++) {
				getRow(i).setType(ROW_TYPE_NORMAL);
			}

			this.savedRowList.clear();
		}
	}

	public boolean hasSavedData() {
		return (getSavedRowCount() > 0);
	}

	public Object getSavedData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getSavedData(rowIndex, indexOfColumn(columnName));
	}

	public String getSavedStringData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getSavedStringData(rowIndex, indexOfColumn(columnName));
	}

	public String getSavedStringData(int rowIndex, String columnName,
			String defaultValue) {
		String value = getSavedStringData(rowIndex, columnName);
		return (value == null ? defaultValue : value);
	}

	public int getSavedIntData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getSavedIntData(rowIndex, indexOfColumn(columnName));
	}

	public boolean getSavedBooleanData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getSavedBooleanData(rowIndex, indexOfColumn(columnName));
	}

	public long getSavedLongData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getSavedLongData(rowIndex, indexOfColumn(columnName));
	}

	public float getSavedFloatData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getSavedFloatData(rowIndex, indexOfColumn(columnName));
	}

	public double getSavedDoubleData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getSavedDoubleData(rowIndex, indexOfColumn(columnName));
	}

	public BigDecimal getSavedBigDecimalData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getSavedBigDecimalData(rowIndex, indexOfColumn(columnName));
	}

	public BigDecimal getSavedDecimalData(int rowIndex, String columnName) {
		return getSavedBigDecimalData(rowIndex, columnName);
	}

	public Date getSavedDateTimeData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getSavedDateTimeData(rowIndex, indexOfColumn(columnName));
	}

	public byte[] getSavedBlobData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getSavedBlobData(rowIndex, indexOfColumn(columnName));
	}

	/**
	 * Row index checks use the current row count because saved rows align with rowList.
	 */
	public Object getSavedData(int rowIndex, int columnIndex) {
		if (isCheckingGetterDataIndex()) {
			checkColumnIndex(columnIndex);
			checkRowIndex(rowIndex);
		}

		ColumnHeader column = getColumn(columnIndex);
		if (column == null) {
			return null;
		}

		// Constant columns report the header value even for saved data, since they have no per-row
		// value.
		if (column.isConstant()) {
			return column.getValue();
		}

		// Null when the row has no saved original, for example an inserted or unedited row.
		DataRow row = getSavedRow(rowIndex);
		return (row == null ? null : row.get(columnIndex));
	}

	public String getSavedStringData(int rowIndex, int columnIndex) {
		Object data = getSavedData(rowIndex, columnIndex);

		ColumnHeader column = getColumn(columnIndex);
		int dataType = (column == null ? 0 : column.getDataType());

		String charset = getCharset();
		return getCurrentDataConverter().toString(this, rowIndex, columnIndex,
				data, dataType, charset);
	}

	public String getSavedStringData(int rowIndex, int columnIndex,
			String defaultValue) {
		String value = getSavedStringData(rowIndex, columnIndex);
		return (value == null ? defaultValue : value);
	}

	public int getSavedIntData(int rowIndex, int columnIndex) {
		Object data = getSavedData(rowIndex, columnIndex);
		return getCurrentDataConverter().toInt(this, rowIndex, columnIndex,
				data);
	}

	public boolean getSavedBooleanData(int rowIndex, int columnIndex) {
		Object data = getSavedData(rowIndex, columnIndex);
		return getCurrentDataConverter().toBoolean(this, rowIndex, columnIndex,
				data);
	}

	public long getSavedLongData(int rowIndex, int columnIndex) {
		Object data = getSavedData(rowIndex, columnIndex);
		return getCurrentDataConverter().toLong(this, rowIndex, columnIndex,
				data);
	}

	public float getSavedFloatData(int rowIndex, int columnIndex) {
		Object data = getSavedData(rowIndex, columnIndex);
		return getCurrentDataConverter().toFloat(this, rowIndex, columnIndex,
				data);
	}

	public double getSavedDoubleData(int rowIndex, int columnIndex) {
		Object data = getSavedData(rowIndex, columnIndex);
		return getCurrentDataConverter().toDouble(this, rowIndex, columnIndex,
				data);
	}

	public BigDecimal getSavedBigDecimalData(int rowIndex, int columnIndex) {
		Object data = getSavedData(rowIndex, columnIndex);
		return getCurrentDataConverter().toBigDecimal(this, rowIndex,
				columnIndex, data);
	}

	public BigDecimal getSavedDecimalData(int rowIndex, int columnIndex) {
		return getSavedBigDecimalData(rowIndex, columnIndex);
	}

	public Date getSavedDateTimeData(int rowIndex, int columnIndex) {
		Object data = getSavedData(rowIndex, columnIndex);
		return getCurrentDataConverter().toDateTime(this, rowIndex, columnIndex,
				data);
	}

	public byte[] getSavedBlobData(int rowIndex, int columnIndex) {
		Object data = getSavedData(rowIndex, columnIndex);
		return getCurrentDataConverter().toBlob(this, rowIndex, columnIndex,
				data);
	}

	public void setSavedData(int rowIndex, String columnName, Object data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnName(columnName);
		}

		setSavedData(rowIndex, indexOfColumn(columnName), data);
	}

	/**
	 * Creates a blank saved row when none exists; the row type is not changed, no conversion is
	 * applied and no event fires.
	 */
	public void setSavedData(int rowIndex, int columnIndex, Object data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnIndex(columnIndex);
			checkRowIndex(rowIndex);
		}

		DataRow row = getSavedRow(rowIndex);
		if (row == null) {
			row = newSavedRow(rowIndex);
		}

		row.set(columnIndex, data);
	}

	/**
	 * Indexes beyond the removed list return null.
	 */
	DataRow getRemovedRow(int rowIndex) {
		if (this.removedRowList == null
				|| rowIndex >= this.removedRowList.size()) {
			getLogger();
			if (log.isDebugEnabled()) {
				int removedRowCount = (this.removedRowList == null ? -1
						: this.removedRowList.size());
				log.debug("getRemovedRow(int): index=" + rowIndex
						+ ", removedRowCount=" + removedRowCount);
			}
			return null;
		}
		return (DataRow) this.removedRowList.get(rowIndex);
	}

	/**
	 * Marks the row REMOVED before keeping it, so removed rows report that type whatever they were
	 * before.
	 */
	void addRemovedRow(DataRow row) {
		checkRemovedRowList();

		row.setType(ROW_TYPE_REMOVED);
		this.removedRowList.add(row);
	}

	/**
	 * Appends a blank removed row without touching rowList and returns its index for filling with
	 * setRemovedData.
	 */
	public int newRemovedRow() {
		checkRemovedRowList();

		DataRow row = createRow();
		this.removedRowList.add(row);

		return this.removedRowList.size() - 1;
	}

	public int getRemovedRowCount() {
		return (this.removedRowList == null ? 0 : this.removedRowList.size());
	}

	/**
	 * The copied type is overwritten to REMOVED by addRemovedRow.
	 */
	void copyRemovedRow(DataRow row) {
		DataRow newRow = createRow();
		newRow.copyFrom(row);
		newRow.setType(row.getType()); // sync rowType for copyTo
		addRemovedRow(newRow);
	}

	public void clearRemovedData() {
		if (this.removedRowList != null) {
			this.removedRowList.clear();
		}
	}

	public boolean hasRemovedData() {
		return (getRemovedRowCount() > 0);
	}

	public Object getRemovedData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getRemovedData(rowIndex, indexOfColumn(columnName));
	}

	public String getRemovedStringData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getRemovedStringData(rowIndex, indexOfColumn(columnName));
	}

	public String getRemovedStringData(int rowIndex, String columnName,
			String defaultValue) {
		String value = getRemovedStringData(rowIndex, columnName);
		return (value == null ? defaultValue : value);
	}

	public int getRemovedIntData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getRemovedIntData(rowIndex, indexOfColumn(columnName));
	}

	public boolean getRemovedBooleanData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getRemovedBooleanData(rowIndex, indexOfColumn(columnName));
	}

	public long getRemovedLongData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getRemovedLongData(rowIndex, indexOfColumn(columnName));
	}

	public float getRemovedFloatData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getRemovedFloatData(rowIndex, indexOfColumn(columnName));
	}

	public double getRemovedDoubleData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getRemovedDoubleData(rowIndex, indexOfColumn(columnName));
	}

	public BigDecimal getRemovedBigDecimalData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getRemovedBigDecimalData(rowIndex, indexOfColumn(columnName));
	}

	public BigDecimal getRemovedDecimalData(int rowIndex, String columnName) {
		return getRemovedBigDecimalData(rowIndex, columnName);
	}

	public Date getRemovedDateTimeData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getRemovedDateTimeData(rowIndex, indexOfColumn(columnName));
	}

	public byte[] getRemovedBlobData(int rowIndex, String columnName) {
		if (isCheckingGetterDataIndex()) {
			checkColumnName(columnName);
		}

		return getRemovedBlobData(rowIndex, indexOfColumn(columnName));
	}

	/**
	 * Index checks here use the removed row count, since removed rows have their own numbering.
	 */
	public Object getRemovedData(int rowIndex, int columnIndex) {
		if (isCheckingGetterDataIndex()) {
			checkColumnIndex(columnIndex);
			checkRemovedRowIndex(rowIndex);
		}

		ColumnHeader column = getColumn(columnIndex);
		if (column == null) {
			return null;
		}

		if (column.isConstant()) {
			return column.getValue();
		}

		DataRow row = getRemovedRow(rowIndex);
		return (row == null ? null : row.get(columnIndex));
	}

	public String getRemovedStringData(int rowIndex, int columnIndex) {
		Object data = getRemovedData(rowIndex, columnIndex);

		ColumnHeader column = getColumn(columnIndex);
		int dataType = (column == null ? 0 : column.getDataType());

		String charset = getCharset();
		return getCurrentDataConverter().toString(this, rowIndex, columnIndex,
				data, dataType, charset);
	}

	public String getRemovedStringData(int rowIndex, int columnIndex,
			String defaultValue) {
		String value = getRemovedStringData(rowIndex, columnIndex);
		return (value == null ? defaultValue : value);
	}

	public int getRemovedIntData(int rowIndex, int columnIndex) {
		Object data = getRemovedData(rowIndex, columnIndex);
		return getCurrentDataConverter().toInt(this, rowIndex, columnIndex,
				data);
	}

	public boolean getRemovedBooleanData(int rowIndex, int columnIndex) {
		Object data = getRemovedData(rowIndex, columnIndex);
		return getCurrentDataConverter().toBoolean(this, rowIndex, columnIndex,
				data);
	}

	public long getRemovedLongData(int rowIndex, int columnIndex) {
		Object data = getRemovedData(rowIndex, columnIndex);
		return getCurrentDataConverter().toLong(this, rowIndex, columnIndex,
				data);
	}

	public float getRemovedFloatData(int rowIndex, int columnIndex) {
		Object data = getRemovedData(rowIndex, columnIndex);
		return getCurrentDataConverter().toFloat(this, rowIndex, columnIndex,
				data);
	}

	public double getRemovedDoubleData(int rowIndex, int columnIndex) {
		Object data = getRemovedData(rowIndex, columnIndex);
		return getCurrentDataConverter().toDouble(this, rowIndex, columnIndex,
				data);
	}

	public BigDecimal getRemovedBigDecimalData(int rowIndex, int columnIndex) {
		Object data = getRemovedData(rowIndex, columnIndex);
		return getCurrentDataConverter().toBigDecimal(this, rowIndex,
				columnIndex, data);
	}

	public BigDecimal getRemovedDecimalData(int rowIndex, int columnIndex) {
		return getRemovedBigDecimalData(rowIndex, columnIndex);
	}

	public Date getRemovedDateTimeData(int rowIndex, int columnIndex) {
		Object data = getRemovedData(rowIndex, columnIndex);
		return getCurrentDataConverter().toDateTime(this, rowIndex,
				columnIndex, data);
	}

	public byte[] getRemovedBlobData(int rowIndex, int columnIndex) {
		Object data = getRemovedData(rowIndex, columnIndex);
		return getCurrentDataConverter().toBlob(this, rowIndex, columnIndex,
				data);
	}

	public void setRemovedData(int rowIndex, String columnName, Object data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnName(columnName);
		}

		setRemovedData(rowIndex, indexOfColumn(columnName), data);
	}

	/**
	 * Writes straight into the removed row without conversion or events.
	 */
	public void setRemovedData(int rowIndex, int columnIndex, Object data) {
		if (isCheckingSetterDataIndex()) {
			checkColumnIndex(columnIndex);
			checkRemovedRowIndex(rowIndex);
		}

		getRemovedRow(rowIndex).set(columnIndex, data);
	}

	/**
	 * The listener list is created on first registration.
	 */
	public void addDataSetListener(DataSetListener listener) {
		if (this.listenerList == null) {
			this.listenerList = new EventListenerList();
		}

		getLogger();
		if (log.isDebugEnabled()) {
			log.debug("addDataSetListener: " + listener);
		}
		this.listenerList.add(DataSetListener.class, listener);
	}

	/**
	 * Does nothing when no listeners were ever registered.
	 */
	public void removeDataSetListener(DataSetListener listener) {
		if (this.listenerList == null
				|| this.listenerList.getListenerCount() == 0) {
			int listenerCount = (this.listenerList == null ? -1
					: this.listenerList.getListenerCount());
			getLogger();
			if (log.isDebugEnabled()) {
				log.debug("removeDataSetListener: listenerCount="
						+ listenerCount + ", listener=" + listener);
			}
			return;
		}

		getLogger();
		if (log.isDebugEnabled()) {
			log.debug("removeDataSetListener=" + listener);
		}
		this.listenerList.remove(DataSetListener.class, listener);
	}

	/**
	 * Wraps clone(), returning null after logging if cloning fails.
	 */
	public DataSet getClone() {
		try {
			return (DataSet) clone();
		} catch (CloneNotSupportedException ex) {
			getLogger();
			if (log.isErrorEnabled()) {
				log.error("Could not clone", ex);
			}
			return null;
		}
	}

	/**
	 * Copies column and row lists so structural edits on the clone do not affect this one; other
	 * fields, such as listenerList and the converters, share references because Object.clone
	 * copies them.
	 */
	public Object clone() throws CloneNotSupportedException {
		DataSet newDataSet = (DataSet) super.clone();

		// ArrayList.clone is shallow, so the clone shares the ColumnHeader objects, including
		// constant values.
		newDataSet.columnList = (List) ((ArrayList) this.columnList).clone();
		// A fresh empty cache is rebuilt lazily from the copied column list.
		newDataSet.columnMap = new HashMap();

		// Rows are cloned individually, so cell edits on the clone stay separate from this data
		// set.
		newDataSet.rowList = cloneRows(this.rowList);

		newDataSet.savedRowList = cloneRows(this.savedRowList);

		newDataSet.removedRowList = cloneRows(this.removedRowList);

		return newDataSet;
	}

	/**
	 * A null list stays null and null entries, such as saved-row padding, stay null.
	 */
	private static List cloneRows(List rowList) throws CloneNotSupportedException {
		if (rowList == null) {
			return null;
		}
		List newRowList = (List) ((ArrayList) rowList).clone();
		for (int i = 0; i < newRowList.size(); i++) {
			DataRow row = (DataRow) newRowList.get(i);
			if (row != null) {
				newRowList.set(i, row.clone());
			}
		}
		return newRowList;
	}

	/**
	 * Requires matching names, settings, converters, columns, and data including saved and removed
	 * rows.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof DataSet) {
			DataSet dataSet = (DataSet) obj;

			return (equalsName(dataSet)
					&& equalsAlias(dataSet)
					&& equalsCharset(dataSet)
					&& this.saveType == dataSet.saveType
					&& this.isStoreDataChanges == dataSet.isStoreDataChanges
					&& this.isCheckingGetterDataIndex == dataSet.isCheckingGetterDataIndex
					&& this.isCheckingSetterDataIndex == dataSet.isCheckingSetterDataIndex
					&& this.changeStructureWithData == dataSet.changeStructureWithData
					&& this.isConvertingToDataType == dataSet.isConvertingToDataType
					&& equalsDataConverter(dataSet)
					&& equalsDefaultDataConverter(dataSet)
					&& equalsStructure(dataSet) && equalsData(dataSet));
		} else {
			return false;
		}
	}

	/**
	 * Compares column count and each header with ColumnHeader.equals, position by position.
	 */
	public boolean equalsStructure(DataSet dataSet) {
		if (dataSet == null) {
			return false;
		}

		int columnCount = getColumnCount();
		if (columnCount != dataSet.getColumnCount()) {
			return false;
		}

		for (int i = 0; i < columnCount; i++) {
			if (!getColumn(i).equals(dataSet.getColumn(i))) {
				return false;
			}
		}

		return true;
	}

	public boolean equalsData(DataSet dataSet) {
		return equalsData(dataSet, true);
	}

	public boolean hasSameSchemaWith(DataSet dataSet) {
		return equalsStructure(dataSet);
	}

	/**
	 * Compares current values only, by their string form: Integer 1 and String "1" match, but 1.0
	 * and 1 do not.
	 */
	public boolean hasSameDataWith(DataSet dataSet) {
		if (dataSet == null) {
			return false;
		}

		int columnCount = getColumnCount();
		if (columnCount != dataSet.getColumnCount()) {
			return false;
		}

		int rowCount = getRowCount();
		if (rowCount != dataSet.getRowCount()) {
			return false;
		}

		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < columnCount; j++) {
				Object data1 = getValue(i, j);
				Object data2 = dataSet.getValue(i, j);
				// Two nulls match; a null against a non-null does not.
				if (data1 == null || data2 == null) {
					if (data1 != data2) {
						return false;
					}
				} else if (!data1.toString().equals(data2.toString())) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Parses XML into this data set, returning false and logging when the deserializer throws
	 * PlatformException.
	 */
	public boolean loadXml(String xml) {
		StringReader reader = new StringReader(xml);
		try {
			new PlatformXmlDataDeserializer().readData(reader, this);
			return true;
		} catch (PlatformException ex) {
			getLogger();
			if (log.isErrorEnabled()) {
				log.error("Could not load xml", ex);
			}
			return false;
		} finally {
			reader.close();
		}
	}

	/**
	 * Serializes this data set to XML, returning null when the serializer throws
	 * PlatformException.
	 */
	public String saveXml() {
		StringWriter writer = new StringWriter();
		try {
			new PlatformXmlDataSerializer().writeData(writer, this);
			return writer.toString();
		} catch (PlatformException ex) {
			getLogger();
			if (log.isErrorEnabled()) {
				log.error("Could not save xml", ex);
			}
			return null;
		} finally {
			try {
				writer.close();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Same as loadXml but with the SSV deserializer.
	 */
	public boolean loadSsv(String ssv) {
		StringReader reader = new StringReader(ssv);
		try {
			new PlatformSsvDataDeserializer().readData(reader, this);
			return true;
		} catch (PlatformException ex) {
			getLogger();
			if (log.isErrorEnabled()) {
				log.error("Could not load ssv", ex);
			}
			return false;
		} finally {
			reader.close();
		}
	}

	/**
	 * Same as saveXml but with the SSV serializer.
	 */
	public String saveSsv() {
		StringWriter writer = new StringWriter();
		try {
			new PlatformSsvDataSerializer().writeData(writer, this);
			return writer.toString();
		} catch (PlatformException ex) {
			getLogger();
			if (log.isErrorEnabled()) {
				log.error("Could not save ssv", ex);
			}
			return null;
		} finally {
			try {
				writer.close();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * EventListenerList stores class and listener in pairs, so the loop steps by two from the end,
	 * notifying the most recently added listener first.
	 */
	protected void fireDataSetStructureChanged() {
		if (this.listenerList == null
				|| this.listenerList.getListenerCount() == 0) {
			return;
		}

		Object[] listeners = this.listenerList.getListenerList();
		DataSetEvent event = new DataSetEvent(this);
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == DataSetListener.class) {
				((DataSetListener) listeners[i + 1])
						.structureChanged(event);
			}
		}
	}

	protected void fireDataSetDataUpdated(int firstRowIndex, int lastRowIndex) {
		if (this.listenerList == null
				|| this.listenerList.getListenerCount() == 0) {
			return;
		}

		// Two-index form marks every column of the rows as changed.
		fireDataSetDataUpdated(firstRowIndex, lastRowIndex, DataSetEvent.ALL_COLUMNS);
	}

	protected void fireDataSetDataUpdated(int firstRowIndex, int lastRowIndex,
			int columnIndex) {
		if (this.listenerList == null
				|| this.listenerList.getListenerCount() == 0) {
			return;
		}

		Object[] listeners = this.listenerList.getListenerList();
		DataSetEvent event = new DataSetEvent(this, firstRowIndex, lastRowIndex,
				columnIndex);
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == DataSetListener.class) {
				((DataSetListener) listeners[i + 1])
						.dataUpdated(event);
			}
		}
	}

	/**
	 * Notifies rowInserted for the inclusive index range.
	 */
	protected void fireDataSetRowInserted(int startIndex, int endIndex) {
		if (this.listenerList == null
				|| this.listenerList.getListenerCount() == 0) {
			return;
		}

		Object[] listeners = this.listenerList.getListenerList();
		DataSetEvent event = new DataSetEvent(this, startIndex, endIndex);
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == DataSetListener.class) {
				((DataSetListener) listeners[i + 1])
						.rowInserted(event);
			}
		}
	}

	/**
	 * Notifies rowRemoved for the inclusive index range.
	 */
	protected void fireDataSetRowRemoved(int startIndex, int endIndex) {
		if (this.listenerList == null
				|| this.listenerList.getListenerCount() == 0) {
			return;
		}

		Object[] listeners = this.listenerList.getListenerList();
		DataSetEvent event = new DataSetEvent(this, startIndex, endIndex);
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == DataSetListener.class) {
				((DataSetListener) listeners[i + 1])
						.rowRemoved(event);
			}
		}
	}

	protected List getColumnList() {
		return this.columnList;
	}

	/**
	 * Clears the cache because indexes may no longer match; columnMap must already exist.
	 */
	protected void setColumnList(List columnList) {
		this.columnList = columnList;
		this.columnMap.clear();
	}

	List getRowList() {
		return this.rowList;
	}

	/**
	 * Replaces the row list without touching saved or removed rows, so callers must keep them
	 * aligned.
	 */
	void setRowList(List rowList) {
		this.rowList = rowList;
	}

	List getSavedRowList() {
		return this.savedRowList;
	}

	void setSavedRowList(List savedRowList) {
		this.savedRowList = savedRowList;
	}

	List getRemovedRowList() {
		return this.removedRowList;
	}

	void setRemovedRowList(List removedRowList) {
		this.removedRowList = removedRowList;
	}

	protected List createColumnList() {
		return new ArrayList();
	}

	List createRowList() {
		return new ArrayList();
	}

	protected ColumnHeader createColumnHeader(String columnName, int dataType,
			int dataSize) {
		return new ColumnHeader(columnName, dataType, dataSize);
	}

	protected ColumnHeader createColumnHeader(String columnName,
			DataType dataType, int dataSize) {
		return new ColumnHeader(columnName, dataType, dataSize);
	}

	protected ConstantColumnHeader createConstantColumnHeader(
			String columnName, int dataType, int dataSize, Object constant) {
		return new ConstantColumnHeader(columnName, constant, dataType,
				dataSize);
	}

	protected ConstantColumnHeader createConstantColumnHeader(
			String columnName, DataType dataType, int dataSize, Object constant) {
		return new ConstantColumnHeader(columnName, constant, dataType, dataSize);
	}

	/**
	 * Shared raw read for the getters; checks run only when getter checking is on.
	 */
	private Object getValue(int rowIndex, int columnIndex) {
		if (isCheckingGetterDataIndex()) {
			checkColumnIndex(columnIndex);
			checkRowIndex(rowIndex);
		}

		ColumnHeader column = getColumn(columnIndex);
		if (column == null) {
			return null;
		}

		// Constant columns answer from the header before any row lookup, so even a row index with
		// no row yields the constant.
		if (column.isConstant()) {
			return column.getValue();
		}

		DataRow row = getRow(rowIndex);
		return (row == null ? null : row.get(columnIndex));
	}

	/**
	 * Saves the pre-edit copy only for a NORMAL row and marks it UPDATED: set 10 to 20 saves 10,
	 * and a later set to 30 keeps 10.
	 */
	private void saveRow(int rowIndex) {
		DataRow row = getRow(rowIndex);

		int oldRowType = row.getType();
		if (oldRowType == ROW_TYPE_NORMAL) {
			try {
				DataRow oldRow = (DataRow) row.clone();

				row.setType(ROW_TYPE_UPDATED);

				setSavedRow(rowIndex, oldRow);
			} catch (CloneNotSupportedException ex) {
				getLogger();
				if (log.isErrorEnabled()) {
					log.error("Could not clone: row=" + row, ex);
				}
				// When cloning is unsupported the copy is built by copyTo into a new row of the
				// same size.
				DataRow oldRow = new DataRow(row.size());
				row.copyTo(oldRow);

				row.setType(ROW_TYPE_UPDATED);

				setSavedRow(rowIndex, oldRow);
			}
		} else if (oldRowType == ROW_TYPE_INSERTED
				|| oldRowType == ROW_TYPE_UPDATED) {
			// Do nothing
		} else {
			getLogger();
			if (log.isWarnEnabled()) {
				log.warn("saveRow(int): rowIndex=" + rowIndex + ", rowType="
						+ oldRowType);
			}
		}
	}

	/**
	 * Clears the target's rows and columns first, so its earlier schema is entirely replaced.
	 */
	private void copy(DataSet src, DataSet dest, boolean copyData) {
		dest.clear();

		int columnCount = src.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			dest.copyColumn(src.getColumn(i));
		}

		if (copyData) {
			copyData(src, dest, true);
		}
	}

	private void copyData(DataSet src, DataSet dest,
			boolean storeOldInRemovedData) {
		// Empties the target's rows, either discarding or recording them as removals depending on
		// the flag.
		dest.clearData(storeOldInRemovedData);

		int rowCount = src.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			dest.copyRow(src.getRow(i));
			// Copy saved row
			DataRow savedRow = src.getSavedRow(i);
			// Saved originals are copied to the same index so the target's saved list lines up
			// with its rows.
			if (savedRow != null) {
				dest.copySavedRow(i, savedRow);
			}
		}

		// Removed rows follow the current rows and are appended to any rows the target already
		// holds as removed.
		rowCount = src.getRemovedRowCount();
		for (int i = 0; i < rowCount; i++) {
			dest.copyRemovedRow(src.getRemovedRow(i));
		}
	}

	private boolean equalsName(DataSet dataSet) {
		if (this.name == null) {
			return (dataSet.name == null);
		}
		return (this.name.equals(dataSet.name));
	}

	private boolean equalsAlias(DataSet dataSet) {
		if (this.alias == null) {
			return (dataSet.alias == null);
		}
		return (this.alias.equals(dataSet.alias));
	}

	private boolean equalsCharset(DataSet dataSet) {
		if (this.charset == null) {
			return (dataSet.charset == null);
		}
		return (this.charset.equals(dataSet.charset));
	}

	private boolean equalsDataConverter(DataSet dataSet) {
		if (this.dataConverter == null) {
			return (dataSet.dataConverter == null);
		}
		return (this.dataConverter.equals(dataSet.dataConverter));
	}

	private boolean equalsDefaultDataConverter(DataSet dataSet) {
		if (this.defaultDataConverter == null) {
			return (dataSet.defaultDataConverter == null);
		}
		return (this.defaultDataConverter.equals(dataSet.defaultDataConverter));
	}

	/**
	 * With checkChangedData, also compares removed row counts, saved originals of UPDATED rows and
	 * each removed row in order.
	 */
	private boolean equalsData(DataSet dataSet, boolean checkChangedData) {
		if (dataSet == null) {
			return false;
		}

		int columnCount = getColumnCount();
		if (columnCount != dataSet.getColumnCount()) {
			return false;
		}

		int rowCount = getRowCount();
		if (rowCount != dataSet.getRowCount()) {
			return false;
		}

		if (checkChangedData) {
			int removedRowCount = getRemovedRowCount();
			if (removedRowCount != dataSet.getRemovedRowCount()) {
				return false;
			}
		}

		for (int i = 0; i < rowCount; i++) {
			if (!getRow(i).equals(dataSet.getRow(i))) {
				return false;
			}

			// Saved originals are compared only for rows of type UPDATED.
			if (checkChangedData
					&& getRow(i).getType() == DataSet.ROW_TYPE_UPDATED
					&& !getSavedRow(i).equals(dataSet.getSavedRow(i))) {
				return false;
			}
		}

		if (checkChangedData) {
			int removedRowCount = getRemovedRowCount();
			for (int i = 0; i < removedRowCount; i++) {
				if (!getRemovedRow(i).equals(dataSet.getRemovedRow(i))) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * A null name passes only when notNull is false; empty or all-space names starting with a
	 * space are rejected.
	 */
	private void checkName(String name, boolean notNull) {
		if (name == null) {
			if (notNull) {
				throw new IllegalArgumentException("No name specified");
			}
		} else if ("".equals(name)) {
			throw new IllegalArgumentException("No name specified");
		} else if (name.charAt(0) == ' ' && "".equals(name.trim())) {
			throw new IllegalArgumentException("Invalid name: \"" + name + "\"");
		}

		// The identifier check runs only when the name-check property is true (default false).
		if (PlatformGlobals.getBooleanProperty(NAME_CHECK_KEY, false)) {
			checkNaming(name);
		}
	}

	/**
	 * Same rules as checkName, with null always allowed.
	 */
	private void checkAlias(String alias) {
		if (alias == null) {
			// Do nothing
		} else if ("".equals(alias)) {
			throw new IllegalArgumentException("No alias specified");
		} else if (alias.charAt(0) == ' ' && "".equals(alias.trim())) {
			throw new IllegalArgumentException("Invalid alias: \"" + alias
					+ "\"");
		}

		if (PlatformGlobals.getBooleanProperty(NAME_CHECK_KEY, false)) {
			checkNaming(alias);
		}
	}

	/**
	 * First character must be a letter, underscore or dollar sign; later ones may also be digits
	 * or hyphens, so row-1 passes and 1row fails.
	 */
	private void checkNaming(String name) {
		if (name == null) {
			return;
		}

		char[] chars = name.toCharArray();
		int charCount = chars.length;

		// check first char
		char c = chars[0];
		if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == '$')) {
			throw new IllegalArgumentException("Invalid name: \"" + name + "\"");
		}

		for (int i = 1; i < charCount; i++) {
			c = chars[i];

			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '_' || c == '$' || c == '-')) {
				throw new IllegalArgumentException("Invalid name: \"" + name
						+ "\"");
			}
		}
	}

	/**
	 * Creates the saved list on demand so history methods work even when tracking was never
	 * started.
	 */
	private void checkSavedRowList() {
		if (this.savedRowList == null) {
			this.savedRowList = createRowList();
		}
	}

	private void checkRemovedRowList() {
		if (this.removedRowList == null) {
			this.removedRowList = createRowList();
		}
	}

	/**
	 * Rebuilds the cache only when columns exist and the cache is empty; with duplicate names the
	 * later index wins.
	 */
	private void checkColumnMap() {
		if (!this.columnList.isEmpty() && this.columnMap.isEmpty()) {
			int index = 0;
			String columnName = null;

			for (Iterator iter = this.columnList.iterator(); iter.hasNext();) {
				ColumnHeader column = (ColumnHeader) iter.next();
				columnName = column.getName();
				this.columnMap.put(columnName, new Integer(index++));
			}
		}
	}

	private boolean containsColumn(int index) {
		return containsColumn(index, false);
	}

	/**
	 * endPointEnable accepts the index one past the end, a valid insert position; the default
	 * excludes it.
	 */
	private boolean containsColumn(int index, boolean endPointEnable) {
		int lastIndex = (endPointEnable ? this.columnList.size()
				: this.columnList.size() - 1);
		return (index >= 0 && index <= lastIndex);
	}

	private boolean containsRow(int rowIndex) {
		return (rowIndex >= 0 && rowIndex < this.rowList.size());
	}

	private boolean containsRemovedRow(int rowIndex) {
		return (rowIndex >= 0 && rowIndex < getRemovedRowCount());
	}

	private void checkColumnName(String columnName) {
		if (!containsColumn(columnName)) {
			throw new IllegalArgumentException("Invalid column name: "
					+ columnName);
		}
	}

	private void checkColumnIndex(int columnIndex) {
		if (!containsColumn(columnIndex)) {
			throw new IndexOutOfBoundsException("Invalid column index value: columnIndex=" + columnIndex + ", columnCount=" + getColumnCount());
		}
	}

	/**
	 * Throws when the name already exists at another index; columnIndex -1 rejects every existing
	 * match.
	 */
	private void checkDuplicatedColumn(ColumnHeader column, int columnIndex, String func) {
		if (PlatformGlobals.getBooleanProperty(DUPLICATED_COLUMN_NAME_CHECK_KEY, true)) {
			String columnName = column.getName();
			int duplicatedIndex = indexOfColumn(columnName);
			if (duplicatedIndex != -1 && duplicatedIndex != columnIndex) {
				throw new IllegalStateException("Unable to " + func
						+ " column: duplicatedName=" + columnName
						+ ", duplicatedIndex=" + duplicatedIndex);
			}
		}
	}

	/**
	 * Row indexes must lie within 0..rowCount-1 of the current rows.
	 */
	private void checkRowIndex(int rowIndex) {
		if (!containsRow(rowIndex)) {
			throw new IndexOutOfBoundsException(
					("Invalid row index value: rowIndex=" + rowIndex
							+ ", rowCount=" + getRowCount()));
		}
	}

	private void checkRemovedRowIndex(int removedRowIndex) {
		if (!containsRemovedRow(removedRowIndex)) {
			throw new IndexOutOfBoundsException(
					("Invalid removed row index value: removedRowIndex="
							+ removedRowIndex + ", removedRowCount=" + getRemovedRowCount()));
		}
	}

	// ObjectStream methods
	private void readObject(ObjectInputStream in) throws Exception {
		// After default deserialization, transient fields are recreated: the logger, and an empty
		// name cache rebuilt on first lookup.
		in.defaultReadObject();

		this.log = LogFactory.getLog(DataSet.class);
		this.columnMap = new HashMap();
	}

	/**
	 * Lazily obtains the logger because the transient field may be null.
	 */
	private void getLogger() {
		if (this.log == null) {
			this.log = LogFactory.getLog(DataSet.class);
		}
	}
}
