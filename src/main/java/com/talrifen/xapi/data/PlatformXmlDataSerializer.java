/*
 * Serializes either a whole PlatformData (its variables plus every dataset) or one DataSet into
 * indented XML text, written line by line to a caller-supplied Writer. The public writeData
 * methods delegate to write, which emits Root, then Parameters, then each Dataset with its
 * ColumnInfo and Rows sections. Each element method takes a depth and passes depth + 1 to its
 * children, and writeString or writeBinary turns that depth into leading tabs. Cell values become
 * text in three ways: binary types as base64, type 2 strings through the shared XmlCodec, and type
 * 13 cells by loading the file whose path the cell holds. loadFile reuses one buffer field across
 * calls.
 */
package com.talrifen.xapi.data;

import com.talrifen.xapi.tx.PlatformException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used for serializing data.
 * <p/>
 * Note that this class is NOT thread safe. So if you want to manipulate
 * from multiple threads, you have to create an instance for each thread.
 */
class PlatformXmlDataSerializer {

	/**
	 * Per-instance logger; every debug and error call below is guarded by a level check, so the
	 * message strings are only built when that level is on.
	 */
	private Log		  log	   = LogFactory.getLog(PlatformXmlDataSerializer.class);

	/**
	 * Every emitted line ends with the host JVM's line separator, so line endings in the output
	 * depend on the platform that runs the serializer.
	 */
	private static final String NL = System.getProperty("line.separator");
	/**
	 * Indexed directly by depth for depths 0 to 5; writeString and writeBinary write repeated
	 * single tabs for deeper levels.
	 */
	private static final String[] TABS = {"", "\t", "\t\t", "\t\t\t", "\t\t\t\t", "\t\t\t\t\t"};
	/**
	 * Only writeBeginRoot writes this and VERSION, as the xmlns and ver attributes of Root, so
	 * output for a single DataSet carries neither.
	 */
	private static final String	 XML_NS = "http://www.talrifen.com/platform/dataset";
	private static final String	 VERSION = "5000";
	/**
	 * Chunk size, 4096 bytes, that loadFile reads from a file in each pass.
	 */
	private static final int	 BUFFER_SIZE = 1024 * 4;

	private XmlCodec codec;
	/**
	 * Allocated on the first file load by getBuffer and then reused by every later loadFile call
	 * on this instance.
	 */
	private byte[] buffer;

	/**
	 * Creates a <code>PlatformXmlDataSerializer</code> instance.
	 */
	public PlatformXmlDataSerializer() {
		codec = new XmlCodec();
	}

	// ======================================================================
	// Interface

	/**
	 * Serializes the given platform data and writes them to the given writer.
	 *
	 * @param writer the writer
	 * @param pdata the platform data
	 * @throws PlatformException when an I/O error occurs
	 */
	public void writeData(Writer writer, PlatformData pdata) throws PlatformException {
		// Debug output only identifies the instance; the content of pdata is not logged here.
		if (log.isDebugEnabled()) {
			log.debug("Writing data: this=" + this);
		}

		try {
			write(writer, pdata);
		} catch (IOException ex) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) 
				log.error("Could not serialize: contentType=" + contentType, ex);
			// Covers IOException from the writer, from loading a type 13 file, and from the
			// invalid column type check in writeColumns; it is logged and rethrown with the cause
			// kept, and anything already written stays in the writer.
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	/**
	 * Serializes the given dataset and writes them to the given writer.
	 *
	 * @param writer the writer
	 * @param dataset the dataset
	 * @throws PlatformException when an I/O error occurs
	 */
	public void writeData(Writer writer, DataSet dataset) throws PlatformException {
		if (log.isDebugEnabled()) {
			log.debug("Writing data: this=" + this);
		}

		try {
			// Unlike the PlatformData overload, this writes a bare Dataset element with no Root or
			// Parameters around it.
			write(writer, dataset);
		} catch (IOException ex) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) 
				log.error("Could not serialize: contentType=" + contentType, ex);
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	// ======================================================================
	// Methods to write Platform Xml Data

	void write(Writer writer, PlatformData platformData) throws IOException {
		// begin root
		int depth = 0;
		// Depth is 0 for Root and 1 for Parameters and datasets; the post-decrement in the dataset
		// call passes 1 but leaves depth at 0, so the closing Root lines up with the opening one.
		writeBeginRoot(writer, depth);

		// write parameters
		depth++;
		writeVariableList(writer, platformData, depth);

		// write datasets
		writeDataSetList(writer, platformData, depth--);

		// end root
		writeEndRoot(writer, depth);

		// Flushes so buffered output reaches the underlying stream before writeData returns; the
		// writer is not closed, so the caller still owns it.
		writer.flush();
	}

	void write(Writer writer, DataSet dataSet) throws IOException {
		int depth = 0;
		// Passing null as platformData makes writeRows fall back to SAVE_TYPE_NORMAL unless the
		// dataset sets its own save type.
		writeDataSet(writer, null, dataSet, depth);
		writer.flush();
	}

	void writeBeginRoot(Writer writer, int depth) throws IOException {
		writeString(writer, "<Root xmlns=\"" + XML_NS + "\" ver=\"" + VERSION + "\">", depth);
	}

	void writeEndRoot(Writer writer, int depth) throws IOException {
		writeString(writer, "</Root>", depth);
	}

	void writeVariableList(Writer writer, PlatformData platformData, int depth) throws IOException {
		VariableList varList = platformData.getVariableList();
		int varCount = varList.size();
		if (log.isDebugEnabled()) {
			log.debug("Writing VariableList: count=" + varCount);
		}

		// An empty variable list still yields a self-closing Parameters element, so full documents
		// always contain one.
		if (varCount == 0) {
			writeString(writer, "<Parameters/>", depth);
		} else {
			// Post-increment writes the opening tag at depth and each Parameter at depth + 1; the
			// decrement below restores depth for the closing tag.
			writeString(writer, "<Parameters>", depth++);
			for (int j = 0; j < varCount; j++) {
				Variable var = varList.get(j);
				writeVariable(writer, var, depth);
			}
			depth--;
			writeString(writer, "</Parameters>", depth);
		}
	}

	void writeVariable(Writer writer, Variable var, int depth) throws IOException {
		// Binary types take the base64 path; every other type is written as text.
		if (DataTypes.isBinary(var.getType())) {
			writeBinaryVariable(writer, var, depth);
		} else {
			writeStringVariable(writer, var, depth);
		}
	}

	/**
	 * <code>
	 * &lt;Parameter id="" type=""&gt;col data&lt;/Parameter&gt;
	 * </code>
	 */
	void writeStringVariable(Writer writer, Variable var, int depth) throws IOException {
		String name  = var.getName();
		String type  = getDataType(var.getType());
		String value = getStringValue(var);
		// The 64 extra characters are only a capacity hint for the tag and attributes; a null
		// value counts as length 0.
		int len = (value == null) ? 0 : value.length();
		StringBuffer strBuf = new StringBuffer(64 + len);

		strBuf.append("<Parameter id=\"").append(name);
		strBuf.append("\" type=\"").append(type);
		// A null value gives a self-closing Parameter with no content, which differs from an empty
		// string, which gives an empty open/close pair.
		if (value == null) {
			strBuf.append("\"/>");
		} else {
			strBuf.append("\">").append(value);
			strBuf.append("</Parameter>");
		}

		writeString(writer, strBuf.toString(), depth);
	}

	/**
	 * <code>
	 * &lt;Parameter id="" type="" encrypt="base64"&gt;base64data&lt;/Parameter&gt;
	 * </code>
	 */
	void writeBinaryVariable(Writer writer, Variable var, int depth) throws IOException {
		String name  = var.getName();
		String type  = getDataType(var.getType());
		byte[] value = getBinaryValue(var);

		if (value == null) {
			StringBuffer strBuf = new StringBuffer(64);
			strBuf.append("<Parameter id=\"").append(name);
			strBuf.append("\" type=\"").append(type);
			strBuf.append("\"/>");
			writeString(writer, strBuf.toString(), depth);
		} else {
			// The tag is split into prefix and suffix so writeBinary can put the base64 text
			// between them on the same line.
			String prefix = new StringBuffer().append("<Parameter id=\"").append(name).
							append("\" type=\"").append(type).
							append("\" encrypt=\"base64").append("\">").toString();
			String suffix = "</Parameter>";
			writeBinary(writer, value, prefix, suffix, depth);
		}
	}

	String getStringValue(Variable var) {
		int type = var.getType();

		// Type 4 is read through getBoolean and always yields "1" or "0", never null, so such a
		// parameter is never self-closed.
		if (type == 4) {
			return var.getBoolean() ? "1" : "0";
		}

		String str = var.getString();
		if (str == null) {
			return str;
		}

		// Only type 2 text goes through the codec; the null check above means the codec is never
		// handed null on this path, and other types are written raw.
		if (type == 2) {
			return encode(str);
		}

		return str;
	}

	byte[] getBinaryValue(Variable var) {
		return var.getBlob();
	}

	void writeDataSetList(Writer writer, PlatformData platformData, int depth) throws IOException {
		DataSetList dsetList = platformData.getDataSetList();
		int dsetCount = dsetList.size();

		if (log.isDebugEnabled()) {
			log.debug("Writing DataSetList: count=" + dsetCount);
		}

		// Datasets are written in list order at the same depth as Parameters; an empty list writes
		// nothing between Parameters and the closing Root.
		for (int i = 0; i < dsetCount; i++) {
			DataSet dataSet = dsetList.get(i);
			writeDataSet(writer, platformData, dataSet, depth);
		}
	}

	void writeDataSet(Writer writer, PlatformData platformData, DataSet dataSet, int depth) throws IOException {
		String name = dataSet.getName();
		String alias = dataSet.getAlias();

		if (log.isDebugEnabled()) {
			log.debug("Writing DataSet: name=" + name + ", alias=" + alias +
						", columnCount=" + dataSet.getColumnCount() +
						", rowCount=" + dataSet.getRowCount() +
						", removedRowCount=" + dataSet.getRemovedRowCount());
		}

		// The id attribute holds the alias, not the name; the name only shows up in the debug log
		// above.
		writeString(writer, "<Dataset id=\"" + alias + "\">", depth);
		depth += 1;
		writeColumns(writer, dataSet, depth);
		// Example at depth 1: Dataset is at 1, ColumnInfo and Rows get 2, and the post-decrement
		// leaves depth at 1 for the closing Dataset tag.
		writeRows(writer, platformData, dataSet, depth--);
		writeString(writer, "</Dataset>", depth);
	}

	/**
	 * <code>
	 * &lt;ColumnInfo&gt;<br>
	 * ..&lt;Column id="" type="" size="" encrypt="base64"/&gt;<br>
	 * ..&lt;ConstColumn id="" type="" size="" encrypt="base64" value=""&gt;&lt;/ConstColumn&gt;<br>
	 * ..&lt;ConstColumn id="" type="" size="" value="100"/&gt;<br>
	 * &lt;/ColumnInfo&gt;<br>
	 * </code>
	 */
	void writeColumns(Writer writer, DataSet dataSet, int depth) throws IOException {
		// Column headers go one level deeper than ColumnInfo; the decrement after the loop
		// restores depth for the closing tag.
		writeString(writer, "<ColumnInfo>", depth++);

		int colCount = dataSet.getColumnCount();
		for (int i = 0; i < colCount; i++) {
			ColumnHeader col = dataSet.getColumn(i);
			if (col.getType() == ColumnHeader.TYPE_NORMAL) {
				writeDefaultColumnHeader(writer, col, depth);
			} else if (col.getType() == ColumnHeader.TYPE_CONSTANT) {
				writeConstantColumnHeader(writer, dataSet, col, depth);
			} else {
				// Any other header type stops the output partway through the document; writeData
				// wraps this exception in a PlatformException.
				throw new IOException("Invalid column type: " + col.getType());
			}
		}

		depth--;
		writeString(writer, "</ColumnInfo>", depth);
	}

	void writeDefaultColumnHeader(Writer writer, ColumnHeader col, int depth) throws IOException {
		String id  = col.getName();
		int	type   = col.getDataType();
		String strType = getDataType(type);
		int	size   = col.getDataSize();

		StringBuffer strBuf = new StringBuffer(64);
		strBuf.append("<Column id=\"").append(id);
		strBuf.append("\" type=\"").append(strType);
		strBuf.append("\" size=\"").append(size);
		// Type 13 and binary columns are marked base64 here, which matches writeRow, where those
		// cells are written through writeBinary.
		if (type == 13 || DataTypes.isBinary(type)) {
			strBuf.append("\" encrypt=\"").append("base64");
		}
		strBuf.append("\"/>");

		writeString(writer, strBuf.toString(), depth);
	}

	void writeConstantColumnHeader(Writer writer, DataSet dataSet, ColumnHeader col, int depth) throws IOException {
		// The cast relies on every TYPE_CONSTANT header being a ConstantColumnHeader.
		if (DataTypes.isBinary(col.getDataType())) {
			writeBinaryColumnHeader(writer, dataSet, (ConstantColumnHeader)col, depth);
		} else {
			writeStringColumnHeader(writer, dataSet, (ConstantColumnHeader)col, depth);
		}
	}

	void writeStringColumnHeader(Writer writer, DataSet dataSet, ConstantColumnHeader col, int depth) throws IOException {
		String name  = col.getName();
		String type  = getDataType(col.getDataType());
		int size	 = col.getDataSize();
		String value = getStringValue(dataSet, col);
		int len = (value == null) ? 0 : value.length();

		StringBuffer strBuf = new StringBuffer(64 + len);
		strBuf.append("<ConstColumn id=\"").append(name);
		strBuf.append("\" type=\"").append(type);
		strBuf.append("\" size=\"").append(size);
		// When the constant is null the value attribute is left out entirely, not written empty.
		if (value != null) {
			strBuf.append("\" value=\"").append(value);
		}
		strBuf.append("\"/>");

		writeString(writer, strBuf.toString(), depth);
	}

	void writeBinaryColumnHeader(Writer writer, DataSet dataSet, ConstantColumnHeader col, int depth) throws IOException {
		String name	 = col.getName();
		String type	 = getDataType(col.getDataType());
		int size	 = col.getDataSize();
		byte[] value = getBinaryValue(dataSet, col);

		// A null binary constant gives a self-closing ConstColumn with no encrypt or value
		// attribute.
		if (value == null) {
			StringBuffer strBuf = new StringBuffer(64);
			strBuf.append("<ConstColumn id=\"").append(name);
			strBuf.append("\" type=\"").append(type);
			strBuf.append("\" size=\"").append(size);
			strBuf.append("\"/>");
			writeString(writer, strBuf.toString(), depth);
		} else {
			// Here the base64 text sits inside the value attribute; the suffix closes that
			// attribute and then adds an explicit ConstColumn end tag.
			String prefix = new StringBuffer().append("<ConstColumn id=\"").append(name).
							append("\" type=\"").append(type).
							append("\" size=\"").append(size).
							append("\" encrypt=\"base64").append("\" value=\"").toString();
			String suffix = "\"></ConstColumn>";
			writeBinary(writer, value, prefix, suffix, depth);
		}
	}

	/**
	 * Same conversion rules as the Variable overload, but the constant value is resolved through
	 * the dataset.
	 */
	String getStringValue(DataSet dataSet, ConstantColumnHeader col) {
		int type = col.getDataType();

		if (type == 4) {
			return col.getBooleanValue(dataSet) ? "1" : "0";
		}

		String str = col.getStringValue(dataSet);
		if (str == null) {
			return str;
		}

		if (type == 2) {
			return encode(str);
		}

		return str;
	}

	byte[] getBinaryValue(DataSet dataSet, ConstantColumnHeader col) {
		return col.getBlobValue(dataSet);
	}

	/**
	 * <code>
	 * &lt;Rows&gt;<br>
	 * ..&lt;Row&gt;<br>
	 * ....&lt;Col id=""&gt;col data&lt;/Col&gt;<br>
	 * ....&lt;Col id=""&gt;base64data&lt;/Col&gt;<br>
	 * ....&lt;OrgRow&gt;<br>
	 * ......&lt;Col id=""&gt;col data&lt;/Col&gt;<br>
	 * ......&lt;Col id=""&gt;base64data&lt;/Col&gt;<br>
	 * ....&lt;/OrgRow&gt;<br>
	 * ..&lt;/Row&gt;<br>
	 * ..&lt;Row type="delete"&gt;<br>
	 * ....&lt;Col id=""&gt;col data&lt;/Col&gt;<br>
	 * ..&lt;/Row&gt;<br>
	 * ..&lt;Row type="insert"&gt;<br>
	 * ....&lt;Col id=""&gt;col data&lt;/Col&gt;<br>
	 * ..&lt;/Row&gt;<br>
	 * ..&lt;Row type="update"&gt;<br>
	 * ....&lt;Col id=""&gt;col data&lt;/Col&gt;<br>
	 * ..&lt;/Row&gt;<br>
	 * &lt;/Rows&gt;<br>
	 * </code>
	 */
	void writeRows(Writer writer, PlatformData platformData, DataSet dataSet, int depth) throws IOException {
		writeString(writer, "<Rows>", depth++);

		// determine what rows will be saved
		int saveType = dataSet.getSaveType();
		// The save type is resolved in order: the dataset's own, then the PlatformData's, then
		// NORMAL. For example, a dataset with NONE inside a PlatformData that is also NONE ends up
		// as NORMAL.
		if (saveType == DataSet.SAVE_TYPE_NONE) {
			saveType = (platformData == null) ?
						DataSet.SAVE_TYPE_NORMAL : platformData.getSaveType();
		}
		if (saveType == DataSet.SAVE_TYPE_NONE) {
			saveType = DataSet.SAVE_TYPE_NORMAL;
		}

		int rowCount = dataSet.getRowCount();
		if (log.isDebugEnabled()) {
			log.debug("Writing rows: count=" + rowCount);
		}

		// turn off checking getter DataIndex while writing
		boolean isCheckingGetterDataIndex = dataSet.isCheckingGetterDataIndex();
		// The flag is turned off for both row loops and set back to true afterward only when it
		// was on at entry.
		if (isCheckingGetterDataIndex) {
			dataSet.setCheckingGetterDataIndex(false);
		}

		// write normal rows
		for (int i = 0; i < rowCount; i++) {
			// Every live row index is passed in; writeRow itself decides from saveType and the row
			// type whether the row is written.
			writeRow(writer, dataSet, i, saveType, depth);
		}

		// write the removed rows
		if (saveType == DataSet.SAVE_TYPE_ALL || 
            saveType == DataSet.SAVE_TYPE_DELETED || 
            saveType == DataSet.SAVE_TYPE_CHANGED) {
            
			// Removed rows are written only for ALL, DELETED and CHANGED, after all live rows,
			// each one tagged as a delete.
			int removedRowCount = dataSet.getRemovedRowCount();
			if (log.isDebugEnabled()) {
				log.debug("Writing removed rows: removedCount=" + removedRowCount);
			}
			for (int i = 0; i < removedRowCount; i++) {
				writeRemovedRow(writer, dataSet, i, depth);
			}
		}

		// restore checking getter DataIndex
		if (isCheckingGetterDataIndex) {
			dataSet.setCheckingGetterDataIndex(true);
		}

		depth--;
		writeString(writer, "</Rows>", depth);
	}

	void writeRow(Writer writer, DataSet dataSet, int row, int saveType, int depth) throws IOException {
		// determine whether the row will be written
		int rowType = dataSet.getRowType(row);
		// Filtering by save type: ALL writes every row, NORMAL skips deleted rows, UPDATED keeps
		// only rows that are neither normal nor deleted, DELETED skips normal, inserted and
		// updated rows, and CHANGED skips only normal rows.
		if (saveType == DataSet.SAVE_TYPE_ALL) {
			// write all rows
		} else if (saveType == DataSet.SAVE_TYPE_NORMAL) {
			if (rowType == DataSet.ROW_TYPE_DELETED) {
				return;
			}
		} else if (saveType == DataSet.SAVE_TYPE_UPDATED) {
			if (rowType == DataSet.ROW_TYPE_NORMAL ||
				rowType == DataSet.ROW_TYPE_DELETED) {
				return;
			}
		} else if (saveType == DataSet.SAVE_TYPE_DELETED) {
			if (rowType == DataSet.ROW_TYPE_NORMAL ||
				rowType == DataSet.ROW_TYPE_INSERTED ||
				rowType == DataSet.ROW_TYPE_UPDATED) {
				return;
			}
		} else if (saveType == DataSet.SAVE_TYPE_CHANGED) {
            if (rowType == DataSet.ROW_TYPE_NORMAL) {
				return;
			}
		}
		
		// Under NORMAL every written row is a plain Row, so inserted and updated state is not
		// marked; the other modes tag insert, update or delete and leave untyped rows plain.
		if (saveType == DataSet.SAVE_TYPE_NORMAL) {
			writeString(writer, "<Row>", depth++);
		} else {
			if (rowType == DataSet.ROW_TYPE_INSERTED) {
				writeString(writer, "<Row type=\"insert\">", depth++);
			} else if (rowType == DataSet.ROW_TYPE_UPDATED) {
				writeString(writer, "<Row type=\"update\">", depth++);
			} else if (rowType == DataSet.ROW_TYPE_DELETED) {
				writeString(writer, "<Row type=\"delete\">", depth++);
			} else {
				writeString(writer, "<Row>", depth++);
			}
		}

		// write cols
		int colCount = dataSet.getColumnCount();
		for (int j = 0; j < colCount; j++) {
			ColumnHeader col = dataSet.getColumn(j);
			// Constant values were already written once in ColumnInfo, so they are not repeated
			// per row.
			if (col.isConstant()) {
				continue; // skip
			}

			String id = col.getName();
			int type  = col.getDataType();
			// A type 13 cell holds a file path whose contents are loaded and base64-encoded; other
			// binary cells come from getBlob. A null value leaves the Col element out of the row
			// entirely.
			if (type == 13 || DataTypes.isBinary(type)) {
				byte[] value = (type == 13) ?
							getBinaryValueFromFile(dataSet, row, j) : getBinaryValue(dataSet, row, j);
				if (value != null) {
					String prefix = new StringBuffer().append("<Col id=\"").append(id).append("\">").toString();
					String suffix = "</Col>";
					writeBinary(writer, value, prefix, suffix, depth);
				}
			} else {
				String value = (type == 13) ?
							getStringValueFromFile(dataSet, row, j) : getStringValue(dataSet, row, j);
				if (value != null) {
					writeString(writer, "<Col id=\"" + id + "\">" + value + "</Col>", depth);
				}
			}
		}

		// write original values of updated rows
		if ((saveType == DataSet.SAVE_TYPE_ALL ||
			 saveType == DataSet.SAVE_TYPE_UPDATED ||
             saveType == DataSet.SAVE_TYPE_CHANGED) &&
			rowType == DataSet.ROW_TYPE_UPDATED) {
			// The original values go in an OrgRow nested inside the Row, after the current values,
			// and only for updated rows under ALL, UPDATED or CHANGED.
			writeSavedRow(writer, dataSet, row, depth);
		}

		depth--;
		writeString(writer, "</Row>", depth);
	}

	void writeSavedRow(Writer writer, DataSet dataSet, int row, int depth) throws IOException {
		// Same per-column rules as writeRow, but the values are read from the dataset's saved copy
		// of the row.
		writeString(writer, "<OrgRow>", depth++);

		// write cols
		int colCount = dataSet.getColumnCount();
		for (int j = 0; j < colCount; j++) {
			ColumnHeader col = dataSet.getColumn(j);
			if (col.isConstant()) {
				continue; // skip
			}

			String id = col.getName();
			int type  = col.getDataType();
			if (type == 13 || DataTypes.isBinary(type)) {
				byte[] value = (type == 13) ?
							getSavedBinaryValueFromFile(dataSet, row, j) : getSavedBinaryValue(dataSet, row, j);
				if (value != null) {
					String prefix = new StringBuffer().append("<Col id=\"").append(id).append("\">").toString();
					String suffix = "</Col>";
					writeBinary(writer, value, prefix, suffix, depth);
				}
			} else {
				String value = (type == 13) ?
							getSavedStringValueFromFile(dataSet, row, j) : getSavedStringValue(dataSet, row, j);
				if (value != null) {
					writeString(writer, "<Col id=\"" + id + "\">" + value + "</Col>", depth);
				}
			}
		}

		depth--;
		writeString(writer, "</OrgRow>", depth);
	}

	void writeRemovedRow(Writer writer, DataSet dataSet, int row, int depth) throws IOException {
		// Rows are indexed in the removed-row store, separate from the live rows, and are always
		// tagged delete whatever the save type.
		writeString(writer, "<Row type=\"delete\">", depth++);

		// write cols
		int colCount = dataSet.getColumnCount();
		for (int j = 0; j < colCount; j++) {
			ColumnHeader col = dataSet.getColumn(j);
			if (col.isConstant()) {
				continue; // skip
			}

			String id = col.getName();
			int type  = col.getDataType();
			if (type == 13 || DataTypes.isBinary(type)) {
				byte[] value = (type == 13) ? 
							getRemovedBinaryValueFromFile(dataSet, row, j) : getRemovedBinaryValue(dataSet, row, j);
				if (value != null) {
					String prefix = new StringBuffer().append("<Col id=\"").append(id).append("\">").toString();
					String suffix = "</Col>";
					writeBinary(writer, value, prefix, suffix, depth);
				}
			} else {
				String value = (type == 13) ? 
							getRemovedStringValueFromFile(dataSet, row, j) : getRemovedStringValue(dataSet, row, j);
				if (value != null) {
					writeString(writer, "<Col id=\"" + id + "\">" + value + "</Col>", depth);
				}
			}
		}

		depth--;
		writeString(writer, "</Row>", depth);
	}

	// For normal data
	String getStringValue(DataSet dataSet, int row, int col) {
		// The column type is looked up from the header on each call, so type 4 and type 2 handling
		// matches the header.
		int type = dataSet.getColumn(col).getDataType();

		if (type == 4) {
			return dataSet.getBoolean(row, col) ? "1" : "0";
		}

		// Values other than type 4 come from getString; only type 2 passes through the codec.
		String str = dataSet.getString(row, col);
		if (type == 2) {
			str = encode(str);
		}
		return str;
	}

	byte[] getBinaryValue(DataSet dataSet, int row, int col) {
		return dataSet.getBlob(row, col);
	}

	String getStringValueFromFile(DataSet dataSet, int row, int col) throws IOException {
		// The cell text is used as a file path; a null path or an unreadable file makes loadFile
		// return null, so no Col element is written.
		String filename = dataSet.getString(row, col);
		byte[] value = loadFile(filename);
		if (log.isDebugEnabled()) {
			// Concatenating the byte array logs its identity, not the file contents.
			log.debug("Loading data from file: filename=" + filename + ", content=" + value);
		}
		// Bytes are decoded with the platform default charset by new String(byte[]) before going
		// through the codec.
		return (value == null) ? null : encode(new String(value));
	}

	byte[] getBinaryValueFromFile(DataSet dataSet, int row, int col) throws IOException {
		String filename = dataSet.getString(row, col);
		byte[] value = loadFile(filename);
		if (log.isDebugEnabled()) {
			log.debug("Loading data from file: filename=" + filename + ", content=" + value);
		}
		return value;
	}

	// For saved data
	String getSavedStringValue(DataSet dataSet, int row, int col) {
		// Uses the saved-data accessors of the dataset, with the same type 4 and type 2 rules as
		// getStringValue.
		int type = dataSet.getColumn(col).getDataType();

		if (type == 4) {
			return dataSet.getSavedBooleanData(row, col) ? "1" : "0";
		}

		String str = dataSet.getSavedStringData(row, col);
		if (type == 2) {
			str = encode(str);
		}
		return str;
	}

	byte[] getSavedBinaryValue(DataSet dataSet, int row, int col) {
		return dataSet.getSavedBlobData(row, col);
	}

	String getSavedStringValueFromFile(DataSet dataSet, int row, int col) throws IOException {
		// The file path is taken from the saved copy of the cell, so the original file's contents
		// are loaded.
		String filename = dataSet.getSavedStringData(row, col);
		byte[] value = loadFile(filename);
		if (log.isDebugEnabled()) {
			log.debug("Loading saved data from file: filename=" + filename + ", content=" + value);
		}
		return (value == null) ? null : encode(new String(value));
	}

	byte[] getSavedBinaryValueFromFile(DataSet dataSet, int row, int col) throws IOException {
		String filename = dataSet.getSavedStringData(row, col);
		byte[] value = loadFile(filename);
		if (log.isDebugEnabled()) {
			log.debug("Loading saved data from file: filename=" + filename + ", content=" + value);
		}
		return value;
	}

	// For removed data
	String getRemovedStringValue(DataSet dataSet, int row, int col) {
		// Uses the removed-row accessors, with the same type 4 and type 2 rules as getStringValue.
		int type = dataSet.getColumn(col).getDataType();

		if (type == 4) {
			return dataSet.getRemovedBooleanData(row, col) ? "1" : "0";
		}

		String str = dataSet.getRemovedStringData(row, col);
		if (type == 2) {
			str = encode(str);
		}
		return str;
	}

	byte[] getRemovedBinaryValue(DataSet dataSet, int row, int col) {
		return dataSet.getRemovedBlobData(row, col);
	}

	String getRemovedStringValueFromFile(DataSet dataSet, int row, int col) throws IOException {
		// The path comes from the removed row's stored cell value.
		String filename = dataSet.getRemovedStringData(row, col);
		byte[] value = loadFile(filename);
		if (log.isDebugEnabled()) {
			log.debug("Loading removed data from file: filename=" + filename + ", content=" + value);
		}
		return (value == null) ? null : encode(new String(value));
	}

	byte[] getRemovedBinaryValueFromFile(DataSet dataSet, int row, int col) throws IOException {
		String filename = dataSet.getRemovedStringData(row, col);
		byte[] value = loadFile(filename);
		if (log.isDebugEnabled()) {
			log.debug("Loading removed data from file: filename=" + filename + ", content=" + value);
		}
		return value;
	}

	// ======================================================================
	// Methods to write data

	void writeString(Writer writer, String str, int depth) throws IOException {
		// Indentation example: depth 3 writes TABS[3], three tabs, while depth 7 is past the table
		// and writes one tab seven times. Each call emits exactly one line.
		if (depth == 0) {
			writer.write(str);
			writer.write(NL);
		} else if (depth < 6) {
			writer.write(TABS[depth]);
			writer.write(str);
			writer.write(NL);
		} else {
			for (int i = 0; i < depth; i++) {
				writer.write(TABS[1]);
			}
			writer.write(str);
			writer.write(NL);
		}
	}

	void writeBinary(Writer writer, byte[] binData, String prefix, String suffix, int depth) throws IOException {
		if (depth == 0) { 
			writer.write(prefix);
			// The whole base64 string is written between prefix and suffix with the same line and
			// indentation rules as writeString.
			writer.write(Base64.encodeBytes(binData, 8));
			writer.write(suffix);
			writer.write(NL);			
		} else if (depth < 6) {
			writer.write(TABS[depth]);
			writer.write(prefix);
			writer.write(Base64.encodeBytes(binData, 8));
			writer.write(suffix);
			writer.write(NL);
		} else {
			for (int i = 0; i < depth; i++) {
				writer.write(TABS[1]);
			}
			writer.write(prefix);
			writer.write(Base64.encodeBytes(binData, 8));
			writer.write(suffix);
			writer.write(NL);
		}
	}

	// ======================================================================
	// Methods for common

	String getDataType(int type) {
		// Types 4, 5, 7 and 13 are renamed as 3, 8, 6 and 12 before lookup; all others map
		// directly. For example, a type 13 column is declared with the type string of 12.
		if (type == 4) {
			return DataTypes.toStringType(3);
		} else if (type == 5) {
			return DataTypes.toStringType(8);
		} else if (type == 7) {
			return DataTypes.toStringType(6);
		} else if (type == 13) {
			return DataTypes.toStringType(12);
		} else {
			return DataTypes.toStringType(type);
		}
	}

	String encode(String str) {
		// Delegates to this instance's single XmlCodec, created in the constructor.
		return codec.encode(str);
	}

	private byte[] loadFile(String file) throws IOException {
		// A null path yields null, and callers then omit the element.
		if (file == null) {
			return null;
		}

		File f = new File(file);
		// A missing or unreadable file returns null instead of throwing; an open or read failure
		// after this check still raises IOException.
		if (!f.canRead()) {
			return null;
		}

		FileInputStream fis = new FileInputStream(f);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = getBuffer();

		// The file is copied in BUFFER_SIZE chunks, and the input stream is closed in finally even
		// when a read fails.
		try {
			int count = 0;
			while ((count = fis.read(buffer)) != -1) {
				baos.write(buffer, 0, count);
			}

			baos.close();
		} finally {
			fis.close();
		}

		// Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray still
		// returns everything that was read.
		return baos.toByteArray();
	}

	private byte[] getBuffer() {
		// Lazy allocation means an instance that never loads a file never allocates the 4 KB
		// buffer.
		if (buffer == null) {
			buffer = new byte[BUFFER_SIZE];
		}

		return buffer;
	}

}
