/*
 * Serializes Variables and DataSets as indented XML text under a Root element, writing each
 * element on its own line to a Writer. Callers set the charset and type changer, attach a stream
 * or writer, then call writeHead, any number of writeVariable and writeDataSet calls, and finally
 * writeTail. The fields depth and data carry state between these calls: depth is the current
 * indent and nesting level, and data is the last object written, which decides which enclosing
 * tags still have to be closed. Text values of type code 2 pass through two codecs, binary values
 * are written in Base64, and columns of data type 13 hold file names whose contents are read from
 * disk.
 */
package com.talrifen.xapi.tx.impl;

import com.talrifen.xapi.data.ColumnHeader;
import com.talrifen.xapi.data.ConstantColumnHeader;
import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.DataTypes;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.tx.DataTypeChanger;
import com.talrifen.xapi.tx.PartDataSerializer;
import com.talrifen.xapi.tx.PlatformException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds per-output state in fields (writer, depth, last object written, read buffer), so each
 * instance writes one document from writeHead to writeTail.
 */
public class PlatformXmlPartDataSerializer implements PartDataSerializer {

	private Log log = LogFactory.getLog(PlatformXmlPartDataSerializer .class);

	private static final boolean NULL_IS_SINGLE_TAG = true;
	/**
	 * While false, a column whose value is null gets no Col element at all in Row, OrgRow or
	 * removed-row output, because every row writer checks this flag before writing.
	 */
	private static final boolean WRITE_NULL_VALUE = false;

	private static final String NL = System.getProperty("line.separator");
	/**
	 * Indent strings indexed by depth, from zero to five tabs; writeString and writeBinary fall
	 * back to a loop of single tabs at depth six or more.
	 */
	private static final String[] TABS = new String[] {
		"",
		"\t",
		"\t\t",
		"\t\t\t",
		"\t\t\t\t",
		"\t\t\t\t\t"
	};
	private static final String XML_NS = "http://www.talrifen.com/platform/dataset";
	private static final String VERSION = "5000";

	/**
	 * 4096 bytes, the chunk size of each read in loadFile.
	 */
	private static final int BUFFER_SIZE = 4 * 1024;

	/**
	 * encode runs platformCodec first and then xmlCodec on its result.
	 */
	private PlatformCodec platformCodec = new PlatformCodec();
	private XmlCodec xmlCodec = new XmlCodec();

	/**
	 * File read buffer, allocated by getBuffer on first use and reused by every loadFile call.
	 */
	private byte[] buffer;
	private String charset;
	private DataTypeChanger dataTypeChanger;
	private Writer out;
	/**
	 * Current nesting level below Root, used both as the indent passed to writeString and as the
	 * count of open elements; each opening tag raises it and each closing tag lowers it.
	 */
	private int depth;
	/**
	 * Last Variable or DataSet written, or null before the first one; writeVariable, writeDataSet
	 * and writeTail test it to decide which tags are still open.
	 */
	private Object data;


	/**
	 * Call this method to set property of this serializer.
	 *
	 * @param name name of property
	 * @param value value of property
	 */
	public void setProperty(String name, Object value) {
	}


	/**
	 * Call this method to set charset of OutputStream.
	 *
	 * @param charset charset name of OutputStream
	 */
	@Override
	public void setCharset(String charset) {
		this.charset = charset;
	}


	/**
	 * Call this method to set DataTypeChanger for changing data type of column.
	 *
	 * @param dataTypeChanger DataTypeChanger for changing data type of column
	 */
	@Override
	public void setDataTypeChanger(DataTypeChanger dataTypeChanger) {
		this.dataTypeChanger = dataTypeChanger;
	}


	/**
	 * Call this method to set character stream<br>
	 * to write in.
	 * 
	 * @param os OutputStream to write in
	 */
	@Override
	public void setOutputStream(OutputStream os)
		throws PlatformException
	{
		try {
			// Without a charset the writer uses the platform default encoding, so setCharset must
			// be called before this method for its value to take effect.
			if (this.charset == null) {
				this.out = new OutputStreamWriter(os);
			} else {
				this.out = new OutputStreamWriter(os, this.charset);
			}
		} catch(UnsupportedEncodingException e) {
			String contentType = "PlatformXml";
			if (this.log.isErrorEnabled()) {
				this.log.error("Could not serialize: contentType=" + contentType, e);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}


	/**
	 * Call this method to set character stream<br>
	 * to write in.
	 * 
	 * @param writer Writer to write in
	 */
	@Override
	public void setWriter(Writer writer)
		throws PlatformException
	{
		// The writer is used as given; a charset set earlier is not applied to it but still
		// appears in the declaration written by writeHead.
		this.out = writer;
	}

	/**
	 * Call this method to write header<br>
	 * of XML formatted data.
	 */
	@Override
	public void writeHead()
		throws PlatformException
	{
		try {
			// The declaration names the encoding only when setCharset was called, so setCharset
			// has to come before writeHead for the declaration to show it.
			if (this.charset == null) {
				writeString(this.out, "<?xml version=\"1.0\"?>", this.depth);
			} else {
				writeString(this.out, "<?xml version=\"1.0\" encoding=\"" + this.charset + "\"?>", this.depth);
			}

			writeString(this.out, "<Root xmlns=\"" + XML_NS + "\" ver=\"" + VERSION + "\">", this.depth);
		} catch (IOException e) {
			String contentType = "PlatformXml";
			if (this.log.isErrorEnabled()) {
				this.log.error("Could not serialize: contentType=" + contentType, e);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}

	/**
	 * Call this method to write tail<br>
	 * of XML formatted data.
	 */
	@Override
	public void writeTail()
		throws PlatformException
	{
		try {
			// Closes whatever writeVariable or writeDataSet left open. After variables depth is 2,
			// so Parameters closes at 1 and depth returns to 0; after a DataSet depth is 3, so
			// Rows closes at 2, Dataset at 1, and depth returns to 0 for Root.
			if (this.data instanceof Variable) {
				writeString(this.out, "</Parameters>", --this.depth);
				--this.depth;
			} else if (this.data instanceof DataSet) {
				writeString(this.out, "</Rows>", --this.depth);
				writeString(this.out, "</Dataset>", --this.depth);
				--this.depth;
			}

			writeString(this.out, "</Root>", this.depth);

			// Flushes buffered output to the stream; the writer itself is not closed here.
			this.out.flush();
		} catch(IOException e) {
			String contentType = "PlatformXml";
			if (this.log.isErrorEnabled()) {
				this.log.error("Could not serialize: contentType=" + contentType, e);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}

	/**
	 * Call this method to write Variable<br>
	 * into character stream.
	 * 
	 * @param data Variable to write in
	 */
	@Override
	public void writeVariable(Variable data)
		throws PlatformException
	{
		try {
			// Parameters is opened only while nothing has been written yet: depth goes from 0 to 1
			// for the tag and to 2 for each Parameter, so variables must be written before any
			// DataSet.
			if (this.data == null) {
				writeString(this.out, "<Parameters>", ++this.depth);
				++this.depth;
			}

			// Binary types become a Base64 element with an encrypt attribute; every other type is
			// written as text.
			if (DataTypes.isBinary(data.getType())) {
				writeBinaryVariable(data);
			} else {
				writeStringVariable(data);
			}

			this.out.flush();

			// Recording the variable makes later calls skip the Parameters opening and lets
			// writeTail or writeDataSet close it.
			this.data = data;
		} catch(IOException e) {
			String contentType = "PlatformXml";
			if (this.log.isErrorEnabled()) {
				this.log.error("Could not serialize: contentType=" + contentType, e);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}


	/**
	 * 
	 * Call this method to write DataSet<br>
	 * into character stream.
	 *
	 * @param data DataSet to write in
	 *
	 */
	@Override
	public void writeDataSet(DataSet data)
		throws PlatformException
	{
		try {
			String name = data.getName();
			String alias = data.getAlias();

			// Name and alias are URL-encoded only for this debug message.
			if (this.log.isDebugEnabled()) {
				this.log.debug("Writing DataSet"
					+ ": name=" + (name != null ? URLEncoder.encode(name, "UTF-8") : null)
					+ ", alias=" + (alias != null ? URLEncoder.encode(alias, "UTF-8") : null)
					+ ", columnCount=" + data.getColumnCount()
					+ ", rowCount=" + data.getRowCount()
					+ ", removedRowCount=" + data.getRemovedRowCount());
			}

			// Passing the same DataSet object as the previous call only appends more rows inside
			// the Rows element already open, so one DataSet can be written in several calls; the
			// target types are recomputed each time.
			if (this.data == data) {
				writeRowData(data, getTargetDataTypes(data, this.dataTypeChanger));
			} else {
				// Otherwise the previous section is closed first: after variables Parameters
				// closes and depth drops from 2 to 1, after another DataSet Rows and Dataset close
				// and depth drops from 3 to 1, and when nothing was written depth rises from 0 to
				// 1. In each case Dataset opens at depth 1.
				if (this.data instanceof Variable) {
					writeString(this.out, "</Parameters>", --this.depth);
				} else if (this.data instanceof DataSet) {
					writeString(this.out, "</Rows>", --this.depth);
					writeString(this.out, "</Dataset>", --this.depth);
				} else {
					++this.depth;
				}
				// The id attribute is the alias, not the name.
				writeString(this.out, "<Dataset id=\"" + alias + "\">", this.depth);
				++this.depth;

				// Computed once per call and shared by the column headers and the rows, so the
				// declared type and the way each value is written agree.
				int[] targetDataTypes = getTargetDataTypes(data, this.dataTypeChanger);

				writeColumns(data, targetDataTypes);

				writeString(this.out, "<Rows>", this.depth);
				++this.depth;

				writeRowData(data, targetDataTypes);
			}

			this.out.flush();

			this.data = data;
		} catch (IOException e) {
			String contentType = "PlatformXml";
			if (this.log.isErrorEnabled()) {
				this.log.error("Could not serialize: contentType=" + contentType, e);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}


	/**
	 * Writes one Parameter element on a single line; a null value gives a self-closing tag with
	 * only id and type.
	 */
	private void writeStringVariable(Variable data)
		throws IOException
	{
		String name = data.getName();
		String type = getDataType(data.getType());
		String value = getStringValue(data);

		// The capacity leaves 64 characters for the tag and attributes around the value.
		int capacity = (value == null) ? 0 : value.length();
		StringBuffer buffer = new StringBuffer(capacity + 64)
			.append("<Parameter id=\"").append(name);

		buffer.append("\" type=\"").append(type);

		if (value == null) {
			buffer.append("\"/>");
		} else {
			buffer.append("\">").append(value);

			buffer.append("</Parameter>");
		}

		writeString(this.out, buffer.toString(), this.depth);
	}


	/**
	 * A null blob gives a self-closing tag; otherwise the Base64 text goes between a start tag
	 * carrying encrypt="base64" and the closing tag.
	 */
	private void writeBinaryVariable(Variable data)
		throws IOException
	{
		String name = data.getName();
		String type = getDataType(data.getType());
		byte[] value = getBinaryValue(data);

		if (value == null) {
			StringBuffer buffer = new StringBuffer(64)
				.append("<Parameter id=\"").append(name);

			buffer.append("\" type=\"").append(type);

			buffer.append("\"/>");

			writeString(this.out, buffer.toString(), this.depth);
		} else {
			String header = 
				new StringBuffer()
				.append("<Parameter id=\"").append(name)
				.append("\" type=\"").append(type)
				.append("\" encrypt=\"base64\">")
				.toString();

			String tail = "</Parameter>";

			writeBinary(this.out, value, header, tail, this.depth);
		}
	}


	/**
	 * Code 4 becomes 1 or 0 from getBoolean before any null check, code 2 is passed through
	 * encode, and other types are returned as getString gives them. A null string stays null,
	 * which writeStringVariable turns into a self-closing tag.
	 */
	private String getStringValue(Variable data) {
		int type = data.getType();

		if (type == 4) {
			return (data.getBoolean()) ? "1" : "0";
		}

		String value = data.getString();
		if (value == null) {
			return value;
		}

		if (type == 2) {
			return encode(value);
		}
		return value;
	}


	private byte[] getBinaryValue(Variable data) {
		return data.getBlob();
	}


	/**
	 * Writes one element per column in column order, one level deeper than ColumnInfo. Example: at
	 * depth 2, ColumnInfo opens at 2, each column is written at 3, and the closing tag returns to
	 * 2.
	 */
	private void writeColumns(DataSet data, int[] targetDataTypes)
		throws IOException
	{
		writeString(this.out, "<ColumnInfo>", this.depth++);

		int columnCount = data.getColumnCount();
		for (int i = 0;i < columnCount; ++i) {
			ColumnHeader columnHeader = data.getColumn(i);
			int targetDataType = targetDataTypes[i];

			if (columnHeader.getType() == ColumnHeader.TYPE_NORMAL) {
				writeDefaultColumnHeader(columnHeader, targetDataType);
			} else if (columnHeader.getType() == ColumnHeader.TYPE_CONSTANT) {
				writeConstantColumnHeader(data, columnHeader, targetDataType);
			} else {
				// Any other column type stops serialization; writeDataSet wraps this IOException
				// in a PlatformException.
				throw new IOException("Invalid column type: " + columnHeader.getType());
			}
		}

		writeString(this.out, "</ColumnInfo>", --this.depth);
	}


	/**
	 * The type attribute comes from the target type, which may differ from the column's own type
	 * when a DataTypeChanger is set; size is the column's data size.
	 */
	private void writeDefaultColumnHeader(ColumnHeader columnHeader, int targetDataType)
		throws IOException
	{
		String name = columnHeader.getName();
		String type = getDataType(targetDataType);
		int size = columnHeader.getDataSize();

		StringBuffer buffer = new StringBuffer(64)
			.append("<Column id=\"").append(name);

		buffer.append("\" type=\"").append(type);

		buffer.append("\" size=\"").append(size);

		// Marks exactly the columns that writeRow sends through writeBinary: target code 13 or a
		// binary target type.
		if ((targetDataType == 13) || DataTypes.isBinary(targetDataType)) {
			buffer.append("\" encrypt=\"").append("base64");
		}

		buffer.append("\"/>");

		writeString(this.out, buffer.toString(), this.depth);
	}


	/**
	 * Relies on every TYPE_CONSTANT column being a ConstantColumnHeader, since the cast fails
	 * otherwise.
	 */
	private void writeConstantColumnHeader(DataSet data, ColumnHeader columnHeader, int targetDataType)
		throws IOException
	{
		if (DataTypes.isBinary(targetDataType)) {
			writeBinaryColumnHeader(data, (ConstantColumnHeader)columnHeader, targetDataType);
		} else {
			writeStringColumnHeader(data, (ConstantColumnHeader)columnHeader, targetDataType);
		}
	}


	private void writeStringColumnHeader(DataSet data, ConstantColumnHeader columnHeader, int targetDataType)
		throws IOException
	{
		// For a constant written as text, code 13 is declared as code 2, since getDataType would
		// otherwise give it the name of code 12.
		if (targetDataType == 13) {
			targetDataType = 2;
		}

		String name = columnHeader.getName();
		String type = getDataType(targetDataType);
		int size = columnHeader.getDataSize();
		// Boolean and encoding handling for the value uses the column's own data type, not the
		// target type.
		String value = getStringValue(data, columnHeader);

		int capacity = (value == null) ? 0 : value.length();
		StringBuffer buffer = new StringBuffer(capacity + 64)
			.append("<ConstColumn id=\"").append(name);

		buffer.append("\" type=\"").append(type);

		buffer.append("\" size=\"").append(size);

		// A null value leaves out the value attribute entirely.
		if (value != null) {
			buffer.append("\" value=\"").append(value);
		}

		buffer.append("\"/>");

		writeString(this.out, buffer.toString(), this.depth);
	}


	private void writeBinaryColumnHeader(DataSet data, ConstantColumnHeader columnHeader, int targetDataType)
		throws IOException
	{
		String name = columnHeader.getName();
		String type = getDataType(targetDataType);
		int size = columnHeader.getDataSize();
		byte[] value = getBinaryValue(data, columnHeader);

		if (value == null) {
			StringBuffer buffer = new StringBuffer(64)
				.append("<ConstColumn id=\"").append(name);

			buffer.append("\" type=\"").append(type);

			buffer.append("\" size=\"").append(size);

			buffer.append("\"/>");

			writeString(this.out, buffer.toString(), this.depth);
		} else {
			// The Base64 text is placed inside the value attribute, so the header ends with an
			// open quote and the tail closes the attribute and then the element.
			String header = 
				new StringBuffer()
				.append("<ConstColumn ")
				.append("id=\"").append(name)
				.append("\" type=\"").append(type)
				.append("\" size=\"").append(size)
				.append("\" encrypt=\"base64")
				.append("\" value=\"")
				.toString();

			String tail = "\"></ConstColumn>";

			writeBinary(this.out, value, header, tail, this.depth);
		}
	}


	/**
	 * Same conversion as for variables, read from the constant column for this DataSet: 1 or 0 for
	 * code 4, encode for code 2, otherwise the raw string.
	 */
	private String getStringValue(DataSet data, ConstantColumnHeader columnHeader) {
		int type = columnHeader.getDataType();

		if (type == 4) {
			return (columnHeader.getBooleanValue(data)) ? "1" : "0";
		}

		String value = columnHeader.getStringValue(data);
		if (value == null) {
			return value;
		}

		if (type == 2) {
			return encode(value);
		}
		return value;
	}


	private byte[] getBinaryValue(DataSet data, ConstantColumnHeader columnHeader) {
		return columnHeader.getBlobValue(data);
	}


	private void writeRowData(DataSet data, int[] targetDataTypes)
		throws IOException
	{
		// A DataSet with no save type is written as if it had SAVE_TYPE_NORMAL.
		int saveType = data.getSaveType();
		if (saveType == DataSet.SAVE_TYPE_NONE) {
			saveType = DataSet.SAVE_TYPE_NORMAL;
		}

		int rowCount = data.getRowCount();

		if (this.log.isDebugEnabled()) {
			this.log.debug("Writing rows: count=" + rowCount);
		}

		// Index checking on the getters is switched off while rows are read and switched back on
		// afterwards only if it was on before.
		boolean checkingGetterDataIndex = data.isCheckingGetterDataIndex();
		if (checkingGetterDataIndex) {
			data.setCheckingGetterDataIndex(false);
		}

		for (int i = 0;i < rowCount; ++i) {
			writeRow(data, targetDataTypes, i, saveType);
		}

		// Removed rows are held apart from the live rows and are appended after them as delete
		// rows, only for the ALL, DELETED and CHANGED save types.
		if ((saveType == DataSet.SAVE_TYPE_ALL)
			|| (saveType == DataSet.SAVE_TYPE_DELETED)
			|| (saveType == DataSet.SAVE_TYPE_CHANGED))
		{
			int removedRowCount = data.getRemovedRowCount();

			if (this.log.isDebugEnabled()) {
				this.log.debug("Writing removed rows: removedCount=" + removedRowCount);
			}

			for (int i = 0;i < removedRowCount; ++i) {
				writeRemovedRow(data, targetDataTypes, i);
			}
		}

		if (checkingGetterDataIndex) {
			data.setCheckingGetterDataIndex(true);
		}
	}


	private void writeRow(DataSet data, int[] targetDataTypes, int line, int saveType)
		throws IOException
	{
		// NORMAL drops deleted rows, UPDATED drops normal and deleted rows, DELETED drops normal,
		// inserted and updated rows, CHANGED drops normal rows, and ALL, having no case, keeps
		// every row.
		int rowType = data.getRowType(line);

		// skip rows that the save type does not include
		switch (saveType) {
			case DataSet.SAVE_TYPE_NORMAL:
				if (rowType == DataSet.ROW_TYPE_DELETED) {
					return;
				}
				break;
			case DataSet.SAVE_TYPE_UPDATED:
				if ((rowType == DataSet.ROW_TYPE_NORMAL) || (rowType == DataSet.ROW_TYPE_DELETED)) {
					return;
				}
				break;
			case DataSet.SAVE_TYPE_DELETED:
				if ((rowType == DataSet.ROW_TYPE_NORMAL)
					|| (rowType == DataSet.ROW_TYPE_INSERTED)
					|| (rowType == DataSet.ROW_TYPE_UPDATED))
				{
					return;
				}
				break;
			case DataSet.SAVE_TYPE_CHANGED:
				if (rowType == DataSet.ROW_TYPE_NORMAL) {
					return;
				}
				break;
		}

		// Under SAVE_TYPE_NORMAL rows carry no type attribute; under the other save types the
		// attribute follows the row type, with a plain Row for any row type not listed.
		if (saveType == DataSet.SAVE_TYPE_NORMAL) {
			writeString(this.out, "<Row>", this.depth++);
		} else if (rowType == DataSet.ROW_TYPE_INSERTED) {
			writeString(this.out, "<Row type=\"insert\">", this.depth++);
		} else if (rowType == DataSet.ROW_TYPE_UPDATED) {
			writeString(this.out, "<Row type=\"update\">", this.depth++);
		} else if (rowType == DataSet.ROW_TYPE_DELETED) {
			writeString(this.out, "<Row type=\"delete\">", this.depth++);
		} else {
			writeString(this.out, "<Row>", this.depth++);
		}

		int columnCount = data.getColumnCount();

		for (int j = 0;j < columnCount; ++j) {
			ColumnHeader columnHeader = data.getColumn(j);

			// Constant columns are skipped because their value is already carried by the
			// ConstColumn header.
			if (!columnHeader.isConstant()) {
				String name = columnHeader.getName();
				int dataType = columnHeader.getDataType();
				int targetDataType = targetDataTypes[j];

				// Text path for non-binary targets other than 13. A column of data type 13 holds a
				// file name, so its value comes from that file: target 2 reads the file as encoded
				// text, while any other target yields null and the column is left out.
				if ((targetDataType != 13) && !DataTypes.isBinary(targetDataType)) {
					String value = (dataType == 13) ? getStringValueFromFile(data, line, j, targetDataType) : getStringValue(data, line, j);

					if ((value == null) && (!WRITE_NULL_VALUE)) {
						continue;
					}

					// The value goes in as given; text of code 2 has already passed through
					// encode.
					writeString(this.out, "<Col id=\""
						+ name + "\">" + value + "</Col>", this.depth);
				} else {
					// Binary path: the blob, or the file contents for data type 13, is written in
					// Base64 between Col tags.
					byte[] value = (dataType == 13) ? getBinaryValueFromFile(data, line, j, targetDataType) : getBinaryValue(data, line, j);

					if ((value == null) && (!WRITE_NULL_VALUE)) {
						continue;
					}

					String header = 
						new StringBuffer()
						.append("<Col id=\"").append(name)
						.append("\">")
						.toString();

					String tail = "</Col>";

					writeBinary(this.out, value, header, tail, this.depth);
				}
			}

		}

		// Updated rows carry their earlier values in a nested OrgRow element for the ALL, UPDATED
		// and CHANGED save types.
		if ((saveType == DataSet.SAVE_TYPE_ALL)
			|| (saveType == DataSet.SAVE_TYPE_UPDATED)
			|| (saveType == DataSet.SAVE_TYPE_CHANGED))
		{
			if (rowType == DataSet.ROW_TYPE_UPDATED) {
				writeSavedRow(data, targetDataTypes, line);
			}

		}

		writeString(this.out, "</Row>", --this.depth);
	}


	/**
	 * Writes the saved values of an updated row with the same column rules as writeRow, reading
	 * through the saved getters, one level deeper than the enclosing Row.
	 */
	private void writeSavedRow(DataSet data, int[] targetDataTypes, int line)
		throws IOException
	{
		writeString(this.out, "<OrgRow>", this.depth++);

		int columnCount = data.getColumnCount();

		for (int j = 0;j < columnCount; ++j) {
			ColumnHeader columnHeader = data.getColumn(j);

			if (!columnHeader.isConstant()) {
				String name = columnHeader.getName();
				int dataType = columnHeader.getDataType();
				int targetDataType = targetDataTypes[j];

				if ((targetDataType != 13) && !DataTypes.isBinary(targetDataType)) {
					String value = (dataType == 13) ? getSavedStringValueFromFile(data, line, j, targetDataType) : getSavedStringValue(data, line, j);

					if ((value == null) && (!WRITE_NULL_VALUE)) {
						continue;
					}

					writeString(this.out, "<Col id=\""
						+ name + "\">" + value + "</Col>", this.depth);
				} else {
					byte[] value = (dataType == 13) ? getSavedBinaryValueFromFile(data, line, j, targetDataType) : getSavedBinaryValue(data, line, j);

					if ((value == null) && (!WRITE_NULL_VALUE)) {
						continue;
					}

					String header = 
						new StringBuffer()
						.append("<Col id=\"").append(name)
						.append("\">")
						.toString();

					String tail = "</Col>";

					writeBinary(this.out, value, header, tail, this.depth);
				}
			}

		}

		writeString(this.out, "</OrgRow>", --this.depth);
	}


	/**
	 * Writes one entry of the removed rows as a delete row, reading through the removed getters;
	 * line indexes the removed rows, not the live rows.
	 */
	private void writeRemovedRow(DataSet data, int[] targetDataTypes, int line)
		throws IOException
	{
		writeString(this.out, "<Row type=\"delete\">", this.depth++);

		int columnCount = data.getColumnCount();

		for (int j = 0;j < columnCount; ++j) {
			ColumnHeader columnHeader = data.getColumn(j);

			if (!columnHeader.isConstant()) {
				String name = columnHeader.getName();
				int dataType = columnHeader.getDataType();
				int targetDataType = targetDataTypes[j];

				if ((targetDataType != 13) && !DataTypes.isBinary(targetDataType)) {
					String value = (dataType == 13) ? getRemovedStringValueFromFile(data, line, j, targetDataType) : getRemovedStringValue(data, line, j);

					if ((value == null) && (!WRITE_NULL_VALUE)) {
						continue;
					}

					writeString(this.out, "<Col id=\""
						+ name + "\">" + value + "</Col>", this.depth);
				} else {
					byte[] value = (dataType == 13) ? getRemovedBinaryValueFromFile(data, line, j, targetDataType) : getRemovedBinaryValue(data, line, j);

					if ((value == null) && (!WRITE_NULL_VALUE)) {
						continue;
					}

					String header = 
						new StringBuffer()
						.append("<Col id=\"").append(name)
						.append("\">")
						.toString();

					String tail = "</Col>";

					writeBinary(this.out, value, header, tail, this.depth);
				}
			}

		}

		writeString(this.out, "</Row>", --this.depth);
	}


	/**
	 * Code 4 becomes 1 or 0, code 2 goes through encode, which passes a null string through as
	 * null, and other types are returned raw.
	 */
	private String getStringValue(DataSet data, int line, int column) {
		int dataType = data.getColumn(column).getDataType();

		if (dataType == 4) {
			return (data.getBoolean(line, column)) ? "1" : "0";
		}

		String value = data.getString(line, column);
		if (dataType == 2) {
			value = encode(value);
		}
		return value;
	}

	private byte[] getBinaryValue(DataSet data, int line, int column) {
		return data.getBlob(line, column);
	}


	/**
	 * Only a target of code 2 reads the file named by the cell; its bytes are decoded with the
	 * platform default charset and then encoded. A null name or an unreadable file gives null, so
	 * the column is left out.
	 */
	private String getStringValueFromFile(DataSet data, int line, int column, int targetDataType)
		throws IOException
	{
		if (targetDataType == 2) {
			String filename = data.getString(line, column);

			byte[] content = loadFile(filename);

			if (this.log.isDebugEnabled()) {
				this.log.debug("Loading data from file"
					+ ": filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null)
					+ ", content=" + content);
			}

			return (content == null) ? null : encode(new String(content));
		}
		return null;
	}


	/**
	 * File contents are returned only for target codes 12 and 13; any other target gives null and
	 * the column is left out.
	 */
	private byte[] getBinaryValueFromFile(DataSet data, int line, int column, int targetDataType)
		throws IOException
	{
		if ((targetDataType != 12) && (targetDataType != 13)) {
			return null;
		}

		String filename = data.getString(line, column);

		byte[] content = loadFile(filename);

		if (this.log.isDebugEnabled()) {
			this.log.debug("Loading data from file"
				+ ": filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null)
				+ ", content=" + content);
		}

		return content;
	}


	/**
	 * Same conversion as getStringValue, taken from the saved values of an updated row.
	 */
	private String getSavedStringValue(DataSet data, int line, int column) {
		int dataType = data.getColumn(column).getDataType();

		if (dataType == 4) {
			return (data.getSavedBooleanData(line, column)) ? "1" : "0";
		}

		String value = data.getSavedStringData(line, column);
		if (dataType == 2) {
			value = encode(value);
		}
		return value;
	}


	private byte[] getSavedBinaryValue(DataSet data, int line, int column) {
		return data.getSavedBlobData(line, column);
	}


	/**
	 * Counterpart of getStringValueFromFile whose file name comes from the saved string data.
	 */
	private String getSavedStringValueFromFile(DataSet data, int line, int column, int targetDataType)
		throws IOException
	{
		if (targetDataType == 2) {
			String filename = data.getSavedStringData(line, column);

			byte[] content = loadFile(filename);

			if (this.log.isDebugEnabled()) {
				this.log.debug("Loading saved data from file"
					+ ": filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null)
					+ ", content=" + content);
			}

			return (content == null) ? null : encode(new String(content));
		}
		return null;
	}


	/**
	 * Counterpart of getBinaryValueFromFile whose file name comes from the saved string data.
	 */
	private byte[] getSavedBinaryValueFromFile(DataSet data, int line, int column, int targetDataType)
		throws IOException
	{
		if ((targetDataType != 12) && (targetDataType != 13)) {
			return null;
		}

		String filename = data.getSavedStringData(line, column);

		byte[] content = loadFile(filename);

		if (this.log.isDebugEnabled()) {
			this.log.debug("Loading saved data from file"
				+ ": filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null)
				+ ", content=" + content);
		}

		return content;
	}


	/**
	 * Same conversion as getStringValue, taken from a removed row.
	 */
	private String getRemovedStringValue(DataSet data, int line, int column) {
		int dataType = data.getColumn(column).getDataType();

		if (dataType == 4) {
			return (data.getRemovedBooleanData(line, column)) ? "1" : "0";
		}

		String value = data.getRemovedStringData(line, column);
		if (dataType == 2) {
			value = encode(value);
		}
		return value;
	}


	private byte[] getRemovedBinaryValue(DataSet data, int line, int column) {
		return data.getRemovedBlobData(line, column);
	}


	/**
	 * Counterpart of getStringValueFromFile whose file name comes from the removed row's string
	 * data.
	 */
	private String getRemovedStringValueFromFile(DataSet data, int line, int column, int targetDataType)
		throws IOException
	{
		if (targetDataType == 2) {
			String filename = data.getRemovedStringData(line, column);

			byte[] content = loadFile(filename);

			if (this.log.isDebugEnabled()) {
				this.log.debug("Loading removed data from file"
					+ ": filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null)
					+ ", content=" + content);
			}

			return (content == null) ? null : encode(new String(content));
		}
		return null;
	}


	/**
	 * Counterpart of getBinaryValueFromFile whose file name comes from the removed row's string
	 * data.
	 */
	private byte[] getRemovedBinaryValueFromFile(DataSet data, int line, int column, int targetDataType)
		throws IOException
	{
		if ((targetDataType != 12) && (targetDataType != 13)) {
			return null;
		}

		String filename = data.getRemovedStringData(line, column);

		byte[] content = loadFile(filename);

		if (this.log.isDebugEnabled()) {
			this.log.debug("Loading removed data from file"
				+ ": filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null)
				+ ", content=" + content);
		}

		return content;
	}


	/**
	 * Writes one line: the indent for depth, the text, then the platform line separator. Example:
	 * depth 3 writes the three tabs stored in TABS, depth 7 loops seven single tabs.
	 */
	private void writeString(Writer out, String value, int depth)
		throws IOException
	{
		if (depth == 0) {
			out.write(value);
			out.write(NL);
		} else if (depth < TABS.length) {
			out.write(TABS[depth]);
			out.write(value);
			out.write(NL);
		} else {
			for (int i = 0;i < depth; ++i) {
				out.write(TABS[1]);
			}
			out.write(value);
			out.write(NL);
		}
	}


	/**
	 * Same indenting as writeString, with the Base64 form of value placed between header and tail
	 * on one line; the whole blob is encoded in memory before writing.
	 */
	private void writeBinary(Writer out, byte[] value, String header, String tail, int depth)
		throws IOException
	{
		if (depth == 0) {
			out.write(header);
			out.write(Base64.encodeBytes(value, 8));
			out.write(tail);
			out.write(NL);
		} else if (depth < TABS.length) {
			out.write(TABS[depth]);
			out.write(header);
			out.write(Base64.encodeBytes(value, 8));
			out.write(tail);
			out.write(NL);
		} else {
			for (int i = 0;i < depth; ++i) {
				out.write(TABS[1]);
			}
			out.write(header);
			out.write(Base64.encodeBytes(value, 8));
			out.write(tail);
			out.write(NL);
		}
	}


	/**
	 * Builds one target type per column position; without a changer each column keeps its own data
	 * type, otherwise the changer is asked with the DataSet alias, the column name and the
	 * original type.
	 */
	private int[] getTargetDataTypes(DataSet data, DataTypeChanger dataTypeChanger) {
		int columnCount = data.getColumnCount();
		int[] targetDataTypes = new int[columnCount];
		for (int i = 0;i < columnCount; ++i) {
			ColumnHeader columnHeader = data.getColumn(i);
			if (dataTypeChanger == null) {
				targetDataTypes[i] = columnHeader.getDataType();
			} else {
				targetDataTypes[i] = dataTypeChanger.getDataType(data.getAlias(), columnHeader.getName(), columnHeader.getDataType());
			}
		}
		return targetDataTypes;
	}

	/**
	 * Codes 4, 5, 7 and 13 are named after codes 3, 8, 6 and 12 respectively; every other code is
	 * looked up as is.
	 */
	private String getDataType(int type) {
		if (type == 4) {
			return DataTypes.toStringType(3);
		} else if (type == 5) {
			return DataTypes.toStringType(8);
		} else if (type == 7) {
			return DataTypes.toStringType(6);
		} else if (type == 13) {
			return DataTypes.toStringType(12);
		}
		return DataTypes.toStringType(type);
	}

	/**
	 * Null passes through; otherwise the platform codec runs first and its output is then
	 * XML-encoded.
	 */
	private String encode(String value) {
		if (value == null) {
			return value;
		}
		return this.xmlCodec.encode(this.platformCodec.encode(value));
	}

	/**
	 * Reads the whole file into memory through the shared buffer and returns its bytes; a null
	 * name or a file that cannot be read gives null.
	 */
	private byte[] loadFile(String filename)
		throws IOException
	{
		if (filename == null) {
			return null;
		}

		File file = new File(filename);
		if (file.canRead()) {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			byte[] buffer = getBuffer();

			try {
				for (;;) {
					int length = in.read(buffer);

					if (length == -1) {
						break;
					}

					out.write(buffer, 0, length);
				}

				out.close();

				return out.toByteArray();
			} finally {
				// The input stream is closed even when a read fails.
				in.close();
			}
		} else {
			return null;
		}
	}

	/**
	 * Creates the buffer once per instance, so every loadFile call reads through the same array.
	 */
	private byte[] getBuffer() {
		if (this.buffer == null) {
			this.buffer = new byte[BUFFER_SIZE];
		}

		return this.buffer;
	}

}
