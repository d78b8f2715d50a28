/*
 * Parses SSV text into a PlatformData or into one given DataSet. Input comes as lines from a
 * SeperatorReader built on rs, and each line is split into units on us. A line starting with
 * "Dataset:" opens a block of column-header and row lines that ends at an empty line; any other
 * non-empty line is read as variables. The data and ds fields carry the target between methods, so
 * setData or setDataSet must be called before read, and when filling a PlatformData the header
 * must first be consumed with readHeader.
 */
package com.talrifen.xapi.data;

import com.talrifen.xapi.tx.PlatformException;
import com.talrifen.xapi.util.StringUtils;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class PlatformSsvDataDeserializer
{
	private Log log;
	/**
	 * rs is the separator handed to SeperatorReader and the character that ends the header; us
	 * separates units inside a line.
	 */
	private char rs;
	private char us;
	private PlatformData data;
	private DataSet ds;

	public PlatformSsvDataDeserializer()
	{
		this.log = LogFactory.getLog(PlatformSsvDataDeserializer.class);
		this.rs = '\036';
		this.us = '\037';

		this.data = null;
		this.ds = null;
	}

	public void readData(Reader r, PlatformData data) throws PlatformException
	{
		if (this.log.isDebugEnabled()) {
			this.log.debug("Reading data: this=" + this);
		}

		setData(data);
		try
		{
			// readHeader consumes everything up to and including the first rs, so read starts at
			// the first data line.
			findEncoding(readHeader(r));

			read(r);
		}
        catch (IOException e)
		{
        	String contentType = "PlatformSsv";
			if (this.log.isErrorEnabled()) {
				this.log.error("Could not deserialize: contentType=" + contentType, e);
			}
			throw new PlatformException("Could not deserialize: contentType=" + contentType, e);
		}
	}

	/**
	 * Reads without consuming a header, so the input must start at the data lines. On a new
	 * instance data is still null, so variable lines are skipped and datasets fill ds without
	 * being added to any PlatformData.
	 */
	public void readData(Reader r, DataSet ds) throws PlatformException
	{
        if (this.log.isDebugEnabled()) {
            this.log.debug("Reading data: this=" + this);
        }
	
		setDataSet(ds);
		read(r);
	}


	void read(Reader r) throws PlatformException
	{
		SeperatorReader reader = new SeperatorReader(r, this.rs);
		try
		{
			String str = null;
			// Empty lines between blocks are skipped here; inside readDataSet an empty line ends
			// the block instead.
			while ((str = reader.readLine()) != null) {
				if (str.length() == 0) {
					continue;
				}
				if (isDataSetHeader(str)) {
					readDataSet(reader, str);
				} else {
					readVariable(reader, str);
				}
			}
		}
        catch (IOException e)
		{
        	String contentType = "PlatformSsv";
			if (this.log.isErrorEnabled()) {
				this.log.error("Could not deserialize: contentType=" + contentType, e);
			}
			throw new PlatformException("Could not deserialize: contentType=" + contentType, e);
		}
	}

	void setData(PlatformData data)
	{
		this.data = data;
	}

	PlatformData getData()
	{
		return this.data;
	}


	void setDataSet(DataSet ds)
	{
		this.ds = ds;
	}

	DataSet getDataSet()
	{
		return this.ds;
	}

	/**
	 * Each unit is split at its first character 61 into a name part and a value; a unit where that
	 * character is absent or comes first is skipped. The name part may carry a type after
	 * character 58, and only the text before a character 40 is used as that type. Without a type
	 * the variable gets type code 2. For type code 2, a value made of only the \003 character
	 * becomes null, and binary types are Base64-decoded.
	 */
	void readVariable(SeperatorReader reader, String str)
	{
		if (getData() == null) {
			return;
		}
		List<String> units = split(str, this.us);
		for (String unit : units) {
			int i = unit.indexOf(61);
			if (i <= 0) {
				continue;
			}
			String name_type = unit.substring(0, i);
			String value_str = unit.substring(i + 1);

			int j = name_type.indexOf(58);
			if (j > 0)
			{
				String name = name_type.substring(0, j);
				String type_size = name_type.substring(j + 1);
				int k = type_size.indexOf(40);
				int l = type_size.indexOf(41, k + 1);

				if ((k > 0) && (l > 0))
				{
					String type_str = type_size.substring(0, k);

					int type = getDataType(type_str);


					if ((type == 2) && (isNullString(value_str))) {
						value_str = null;
					}
					Variable variable = new Variable(name, type, DataTypes.isBinary(type) ? (Object) Base64.decode(value_str) : value_str);
					getData().addVariable(variable);
				}
				else
				{
					int type = getDataType(type_size);
					if ((type == 2) && (isNullString(value_str))) {
						value_str = null;
					}
					Variable variable = new Variable(name, type, DataTypes.isBinary(type) ? (Object) Base64.decode(value_str) : value_str);
					getData().addVariable(variable);

				}
				
			}
            else {
				String name = name_type;
				int type = 2;
				if (isNullString(value_str)) {
					value_str = null;
				}
				Variable variable = new Variable(name, type, value_str);
				getData().addVariable(variable);
			}
		}
	}

	void readDataSet(SeperatorReader reader, String str) throws IOException
	{
		// id is the text after the first character 58; if there is none, indexOf gives -1 and the
		// whole line becomes the id.
		String id = str.substring(str.indexOf(58) + 1);

		// A DataSet supplied through setDataSet receives every block and keeps its own id;
		// otherwise each block gets a new DataSet.
		DataSet ds = getDataSet();
		if (ds == null) {
			ds = new DataSet(id);
		}
		// Columns are inserted from index start and row values are assigned from column start, so
		// columns already in a supplied DataSet stay in place and parsed rows do not set them.
		int start = ds.getColumnCount();
		boolean isStoreChange = ds.isStoreDataChanges();
		boolean isSetIdx = ds.isCheckingSetterDataIndex();

		// Change storing and setter index checking are switched off while rows load, and switched
		// back on afterwards only if they were on before.
		if (isStoreChange) {
			ds.stopStoreDataChanges();
		}
		if (isSetIdx) {
			ds.setCheckingSetterDataIndex(false);
		}
		String line = null;
		while ((line = reader.readLine()) != null) {
			if (line.length() == 0) {
				break;
			}
			if (isConstantColumnHeader(line)) {
				readConstantColumnHeader(line, ds);
				continue;
			}
			if (isDefaultColumnHeader(line)) {
				readDefaultColumnHeader(line, ds, start);
			} else {
				readDataRow(line, ds, start);
			}
		}
		if (isStoreChange) {
			ds.startStoreDataChanges(true);
		}
		if (isSetIdx) {
			ds.setCheckingSetterDataIndex(true);
		}
		if (getData() != null)
			getData().addDataSet(ds);
	}

	/**
	 * Units use the same name, type and size layout as variables, and each becomes a constant
	 * column holding its value; a size, when present, is parsed with StringUtils.toInt and falls
	 * back to the type's default size.
	 */
	private void readConstantColumnHeader(String str, DataSet ds)
	{
		List<String> units = split(str, this.us);
		for (String unit : units) {
			int i = unit.indexOf(61);
			if (i <= 0) {
				continue;
			}
			String name_type = unit.substring(0, i);
			String value_str = unit.substring(i + 1);

			int j = name_type.indexOf(58);
			if (j > 0)
			{
				String name = name_type.substring(0, j);
				String type_size = name_type.substring(j + 1);
				int k = type_size.indexOf(40);
				int l = type_size.indexOf(41, k + 1);

				if ((k > 0) && (l > 0)) {
					String type_str = type_size.substring(0, k);
					String size_str = type_size.substring(k + 1, l);

					int type = getDataType(type_str);
					int size = StringUtils.toInt(size_str, DataTypes.getDefaultSize(type));
					ds.addConstantColumn(name, type, size, DataTypes.isBinary(type) ? (Object) Base64.decode(value_str) : value_str);
				} else {
					int type = getDataType(type_size);
					ds.addConstantColumn(name, type, DataTypes.isBinary(type) ? (Object) Base64.decode(value_str) : value_str);
				}
            }
			else {
				String name = name_type;
				int type = 2;
				ds.addConstantColumn(name, type, value_str);
			}
		}
	}


	private void readDefaultColumnHeader(String str, DataSet ds, int start)
	{
		List units = split(str, this.us);
		int offset = start;

		// the first unit is the "_RowType_" marker
		Iterator iter = units.iterator();
		String unit = (String)iter.next();
		// offset rises by one per column unit, so with start 2 and three column units the columns
		// are inserted at indexes 2, 3 and 4.
		for (; iter.hasNext(); offset++)
		{
			unit = (String)iter.next();

			int j = unit.indexOf(58);
			if (j > 0)
			{
				String name = unit.substring(0, j);
				String type_size = unit.substring(j + 1);
				int k = type_size.indexOf(40);
				int l = type_size.indexOf(41, k + 1);

				if ((k > 0) && (l > 0)) {
					String type_str = type_size.substring(0, k);
					String size_str = type_size.substring(k + 1, l);

					int type = getDataType(type_str);
					int size = StringUtils.toInt(size_str, DataTypes.getDefaultSize(type));
					ds.insertColumn(offset, new ColumnHeader(name, type, size));
				}
				else {
					int type = getDataType(type_size);
					ds.insertColumn(offset, new ColumnHeader(name, type));
				}
			}
			else
			{
				String name = unit;
				int type = 2;
				ds.insertColumn(offset, new ColumnHeader(name, type));
			}
		}
	}

	private void readDataRow(String str, DataSet ds, int start)
	{
		List units = split(str, this.us);
		// the first unit is the row type, the rest are column values
		Iterator iter = units.iterator();
		String unit = (String)iter.next();
		// A row type of any length other than one is logged and the row dropped; a single
		// character other than O, N, I, U or D is dropped without logging.
		if (unit.length() != 1) {
			if (this.log.isWarnEnabled()) {
				int rowCount = ds.getRowCount();
				this.log.warn("Invalid SSV row type: rowType=" + unit + ", rowCount=" + rowCount);
				this.log.warn("Invalid SSV row type: str=" + str);
			}
		} else {
			char rowType = unit.charAt(0);
			if (rowType == 'O') {
				// An O line writes saved data into the last existing row, at index row count minus
				// 1, so it must follow the row it belongs to.
				int row = ds.getRowCount() - 1;
				int colCount = ds.getColumnCount();
				int col = start;
				// The loop stops at whichever runs out first: units beyond the column count are
				// ignored, and columns with no unit are not set.
				for (; (iter.hasNext()) && (col < colCount); col++) {
					Object value = iter.next();
					if (isNullString(value)) {
						value = null;
					}
					if ((DataTypes.isBinary(ds.getColumnDataType(col))) && (value != null))
						ds.setSavedData(row, col, Base64.decode(value.toString()));
					else
						ds.setSavedData(row, col, value);
				}
			}
			else if ((rowType == 'N') || (rowType == 'I') || (rowType == 'U') || (rowType == 'D')) {
				// Each of these letters adds a new row through newRow and uses the returned index
				// for every set; the letter only chooses the row type applied after the values.
				int row = ds.newRow();
				int colCount = ds.getColumnCount();
				int col = start;
				for (; (iter.hasNext()) && (col < colCount); col++) {
					Object value = iter.next();
					if (isNullString(value)) {
						value = null;
					}

					// A null-marker value is stored as null even in binary columns; only non-null
					// binary values are Base64-decoded.
					if ((DataTypes.isBinary(ds.getColumnDataType(col))) && (value != null))
						ds.set(row, col, Base64.decode(value.toString()));
					else
						ds.set(row, col, value);
				}
				if (rowType == 'N') {
					ds.setRowType(row, DataSet.ROW_TYPE_NORMAL);
				} else if (rowType == 'I') {
					ds.setRowType(row, DataSet.ROW_TYPE_INSERTED);
				} else if (rowType == 'U') {
					ds.setRowType(row, DataSet.ROW_TYPE_UPDATED);
				}
				else if (rowType == 'D')
					ds.setRowType(row, DataSet.ROW_TYPE_DELETED);
			}
		}
	}

	private boolean isConstantColumnHeader(String str)
	{
		return str.startsWith("_Const_"); }

	private boolean isDefaultColumnHeader(String str) {
		return str.startsWith("_RowType_"); }

	private boolean isDataSetHeader(String str) {
		return str.startsWith("Dataset:"); }

	/**
	 * Reads one character at a time until rs or the end of the stream; the terminating value is
	 * also written into the array.
	 */
	private char[] readHeader(Reader r) throws IOException
	{
		CharArrayWriter charWriter = new CharArrayWriter();
		while (true)
		{
			int c = r.read();
			charWriter.write(c);
			if ((c == -1) || (c == this.rs)) break;
		}
		charWriter.close();

		return charWriter.toCharArray();
	}

	private String findEncoding(char[] chars) { return findEncoding(new String(chars)); }

	/**
	 * Returns the trimmed text after "SSV:" only when the header starts with that token;
	 * otherwise, or when nothing follows it, the result is null. "SSV: UTF-8 " gives "UTF-8",
	 * while "XSSV:UTF-8" gives null because the index must be 0.
	 */
	private String findEncoding(String header)
	{
		String token = "SSV:";
		int index = header.indexOf(token);
		if (index == 0) {
			String encoding = header.substring(index + token.length(), header.length()).trim();
			if (encoding.length() > 0) {
				return encoding;
			}
		}
		return null;
	}

	/**
	 * Keeps empty units: each delimiter ends one element, and the text after the last delimiter is
	 * always added. With delimiter us, "a" followed by two us characters yields "a", "" and "",
	 * and an empty string yields one empty element.
	 */
	private List split(String str, char delimiter)
	{
		int start = 0;
		List list = new ArrayList();
		while (true)
		{
			int i = str.indexOf(delimiter, start);
			if (i == -1) {
				String elem = str.substring(start);
				list.add(elem);
				break;
			}
			String elem = str.substring(start, i);
			list.add(elem);
			start = i + 1;
		}
		return list;
	}

	/**
	 * The names binary and float are matched ignoring case before the DataTypes lookup, giving
	 * codes 12 and 7; any other name is resolved by DataTypes.toIntType.
	 */
	private int getDataType(String str)
	{
		if ("binary".equalsIgnoreCase(str)) {
			return 12;
		}

		if ("float".equalsIgnoreCase(str)) {
			return 7;
		}
		return DataTypes.toIntType(str);
	}

	/**
	 * Only a string made of exactly one \003 character counts as the null marker; str must not be
	 * null.
	 */
	private boolean isNullString(String str)
	{
		if ((str.length() == 1) && (str.charAt(0) == '\003')) {
			return true;
		}

		return false;
	}

	/**
	 * Used for row values; here an actual null also counts as the null marker, and any non-string
	 * value never does.
	 */
	private boolean isNullString(Object value)
	{
		if (value == null) {
			return true;
		}

		if ((value instanceof String)) {
			String str = (String)value;
			if ((str.length() == 1) && (str.charAt(0) == '\003')) {
				return true;
			}
		}
		return false;
	}
}
