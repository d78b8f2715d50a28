/*
 * Serializes Variables and DataSets as text records, each ended by the record separator 0x1e, with
 * fields inside a record split by the unit separator 0x1f. Callers set the charset before
 * setOutputStream, because the writer's encoding is fixed there. They then call writeHead, any
 * number of writeVariable or writeDataSet calls, and writeTail. The lastWritten field links these
 * calls. A DataSet is closed by an empty record before the next DataSet or at the tail, and
 * passing the same DataSet instance again appends only rows. Each DataSet is written as a
 * "Dataset:" header, a constant-column record, a column-type record and then one record per row,
 * with binary values in Base64 and type-2 strings run through PlatformCodec.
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

public class PlatformSsvPartDataSerializer implements PartDataSerializer {
	private Log log = LogFactory.getLog(PlatformSsvPartDataSerializer.class);
	/**
	 * Chunk size in bytes for loadFile reads; the array is allocated lazily by getBuffer and then
	 * reused.
	 */
	private static final int BUFFER_SIZE = 4 * 1024;

	/**
	 * Used only by encode, so every type-2 string value in variables, constant columns and row
	 * cells passes through it.
	 */
	private PlatformCodec platformCodec;

	/**
	 * Null means the platform default encoding in setOutputStream and a bare "SSV" head record.
	 */
	private String charset;
	/**
	 * Optional; when null, getTargetDataTypes keeps each column's own type.
	 */
	private DataTypeChanger dataTypeChanger;
	private Writer out;
	/**
	 * Compared by identity, not equals, to decide between appending rows to the same DataSet and
	 * closing the previous DataSet with an empty record.
	 */
	private Object lastWritten;
	// record separator
	private char rs;
	// unit (column) separator
	private char us;
	/**
	 * Shared by every loadFile call on this instance.
	 */
	private byte[] buffer;

	/**
	 * The separators are fixed here and nothing else in the class changes them.
	 */
	public PlatformSsvPartDataSerializer() {
		platformCodec = new PlatformCodec();
		rs = 0x1e;
		us = 0x1f;
	}

	/**
	 * Accepts and ignores every property.
	 */
	public void setProperty(String id, Object obj) {
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setDataTypeChanger(DataTypeChanger dataTypeChanger) {
		this.dataTypeChanger = dataTypeChanger;
	}

	/**
	 * The charset field must already be set, since it is read only at this point; an unknown
	 * charset name is logged and rethrown as PlatformException.
	 */
	public void setOutputStream(OutputStream out) throws PlatformException {
		try {
			if (charset == null) {
				this.out = new OutputStreamWriter(out);
			} else {
				this.out = new OutputStreamWriter(out, charset);
			}
		} catch (UnsupportedEncodingException e) {
			String contentType = "PlatformSsv";

			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, e);
			}

			throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}

	/**
	 * The writer is used as given, so charset then only affects the text of the head record.
	 */
	public void setWriter(Writer out) throws PlatformException {
		this.out = out;
	}

	/**
	 * Writes the first record; for example, with charset "UTF-8" the output is "SSV:UTF-8"
	 * followed by 0x1e.
	 */
	public void writeHead() throws PlatformException {
		try {
			if (charset == null) {
				writeString(out, "SSV");
			} else {
				writeString(out, "SSV:" + charset);
			}
		} catch (IOException e) {
			String contentType = "PlatformSsv";

			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, e);
			}

			throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}

	public void writeTail() throws PlatformException {
		try {
			// A trailing empty record closes a DataSet that was the last thing written; after a
			// Variable nothing extra is written.
			if (lastWritten instanceof DataSet) {
				writeString(out, "");
			}

			// Flushes but does not close, so the stream stays open for its owner.
			out.flush();
		} catch (IOException e) {
			String contentType = "PlatformSsv";

			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, e);
			}

			throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}

	/**
	 * The binary-or-string choice uses the variable's own type; the DataTypeChanger is never
	 * applied to variables.
	 */
	public void writeVariable(Variable data) throws PlatformException {
		try {
			if (DataTypes.isBinary(data.getType())) {
				writeBinaryVariable(out, data);
			} else {
				writeStringVariable(out, data);
			}

			out.flush();

			// A Variable in lastWritten means a following DataSet gets no empty closing record
			// before its header.
			this.lastWritten = data;
		} catch (IOException e) {
			String contentType = "PlatformSsv";

			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, e);
			}

			throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}

	public void writeDataSet(DataSet data) throws PlatformException {
		try {
			String name = data.getName();
			String alias = data.getAlias();

			if (log.isDebugEnabled()) {
				// Names are URL-encoded for the log so that separators or newlines in them cannot
				// break the log line.
				log.debug("Writing DataSet: name=" + (name == null ? null : URLEncoder.encode(name, "UTF-8")) + ", alias=" + (alias == null ? null : URLEncoder.encode(alias, "UTF-8")) + ", columnCount=" + data.getColumnCount() + ", rowCount=" + data.getRowCount() + ", removedRowCount=" + data.getRemovedRowCount());
			}

			// writeRowData starts again from row 0, so every current row is written again under
			// the existing header, with no new column records.
			if (this.lastWritten == data) {
				// same DataSet written again: only append its rows
				writeRowData(data, getTargetDataTypes(data, dataTypeChanger));
			} else {
				// Closes the previous DataSet with an empty record before the new header begins.
				if (this.lastWritten instanceof DataSet) {
					writeString(out, "");
				}

				writeString(out, "Dataset:" + alias);

				// Computed once and shared by writeColumns and writeRowData, so headers and row
				// values agree on each column's target type.
				int[] targetDataTypes = getTargetDataTypes(data, dataTypeChanger);

				writeColumns(out, data, targetDataTypes);
				writeRowData(data, targetDataTypes);
			}

			out.flush();

			this.lastWritten = data;
		} catch (IOException e) {
			String contentType = "PlatformSsv";

			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, e);
			}

			throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}

	/**
	 * Produces "name:type=value"; a null value leaves the text after '=' empty, e.g. "count:" +
	 * getDataType(type) + "=".
	 */
	private void writeStringVariable(Writer writer, Variable variable) throws IOException {
		String name = variable.getName();
		String dataType = getDataType(variable.getType());
		String value = getStringValue(variable);
		int length = value == null ? 0 : value.length();
		StringBuffer text = new StringBuffer(length + 32);

		if (value == null) {
			text.append(name).append(':').append(dataType).append('=');
		} else {
			text.append(name).append(':').append(dataType).append('=').append(value);
		}

		writeString(writer, text.toString());
	}

	/**
	 * Same "name:type=value" layout, with the value Base64-encoded using option 8, the same call
	 * used for every binary value in this class.
	 */
	private void writeBinaryVariable(Writer writer, Variable variable) throws IOException {
		String name = variable.getName();
		String dataType = getDataType(variable.getType());
		byte[] value = getBinaryValue(variable);

		if (value == null) {
			StringBuffer text = new StringBuffer(32);

			text.append(name).append(':').append(dataType).append('=');

			writeString(writer, text.toString());
		} else {
			String encodedValue = Base64.encodeBytes(value, 8);
			int length = encodedValue == null ? 0 : encodedValue.length();
			StringBuffer text = new StringBuffer(length + 32);

			text.append(name).append(':').append(dataType).append('=');

			if (encodedValue != null) {
				text.append(encodedValue);
			}

			writeString(writer, text.toString());
		}
	}

	/**
	 * Type 4 is read through getBoolean and written as "1" or "0"; a null string stays null, and
	 * only type 2 goes through the codec.
	 */
	private String getStringValue(Variable variable) {
		int type = variable.getType();

		if (type == 4) {
			return variable.getBoolean() ? "1" : "0";
		} else {
			String value = variable.getString();

			if (value == null) {
				return value;
			}

			if (type == 2) {
				return encode(value);
			}

			return value;
		}
	}

	private byte[] getBinaryValue(Variable variable) {
		return variable.getBlob();
	}

	/**
	 * Collects headers into two buffers, each entry prefixed by the unit separator, so the
	 * constant record is written before the row-type record whatever the column order. An empty
	 * group is omitted. For example, a normal column "id" and a constant "code" give
	 * "_Const_␟code:T(n)=v" and then "_RowType_␟id:T(n)". An unknown column type aborts with
	 * IOException, which writeDataSet turns into PlatformException.
	 */
	private void writeColumns(Writer writer, DataSet data, int[] targetDataTypes) throws IOException {
		int columnCount = data.getColumnCount();
		StringBuffer normalColumns = new StringBuffer();
		StringBuffer constColumns = new StringBuffer();

		for (int i = 0; i < columnCount; i++) {
			ColumnHeader column = data.getColumn(i);
			int targetDataType = targetDataTypes[i];

			if (column.getType() == ColumnHeader.TYPE_NORMAL) {
				writeDefaultColumnHeader(normalColumns, column, targetDataType);
			} else if (column.getType() == ColumnHeader.TYPE_CONSTANT) {
				writeConstantColumnHeader(constColumns, data, column, targetDataType);
			} else {
				throw new IOException("Invalid column type: " + column.getType());
			}
		}

		if (constColumns.length() > 0) {
			writeString(writer, "_Const_" + constColumns.toString());
		}

		if (normalColumns.length() > 0) {
			writeString(writer, "_RowType_" + normalColumns.toString());
		}
	}

	/**
	 * Appends "␟name:type(size)"; the type name comes from getDataType of the target type, so it
	 * may be renamed.
	 */
	private void writeDefaultColumnHeader(StringBuffer text, ColumnHeader column, int targetDataType) throws IOException {
		String name = column.getName();
		String dataType = getDataType(targetDataType);
		int dataSize = column.getDataSize();

		text.append(us);
		text.append(name);
		text.append(':');
		text.append(dataType);
		text.append('(');
		text.append(dataSize);
		text.append(')');
	}

	/**
	 * The cast relies on writeColumns calling this only for TYPE_CONSTANT columns.
	 */
	private void writeConstantColumnHeader(StringBuffer text, DataSet data, ColumnHeader column, int targetDataType) throws IOException {
		if (DataTypes.isBinary(targetDataType)) {
			writeBinaryColumnHeader(text, data, (ConstantColumnHeader) column, targetDataType);
		} else {
			writeStringColumnHeader(text, data, (ConstantColumnHeader) column, targetDataType);
		}
	}

	private void writeStringColumnHeader(StringBuffer text, DataSet data, ConstantColumnHeader column, int targetDataType) throws IOException {
		// Target 13 is declared under the name for type 2, while the value is still read by
		// getStringValue using the column's own type.
		if (targetDataType == 13) {
			targetDataType = 2;
		}

		String name = column.getName();
		String dataType = getDataType(targetDataType);
		int dataSize = column.getDataSize();
		String value = getStringValue(data, column);

		text.append(us);
		text.append(name);
		text.append(':');
		text.append(dataType);
		text.append('(');
		text.append(dataSize);
		text.append(')');
		text.append('=');

		if (value != null) {
			text.append(value);
		}
	}

	/**
	 * After '=' comes the Base64 value, or nothing when the blob is null.
	 */
	private void writeBinaryColumnHeader(StringBuffer text, DataSet data, ConstantColumnHeader column, int targetDataType) throws IOException {
		String name = column.getName();
		String dataType = getDataType(targetDataType);
		int dataSize = column.getDataSize();
		byte[] value = getBinaryValue(data, column);

		text.append(us);
		text.append(name);
		text.append(':');
		text.append(dataType);
		text.append('(');
		text.append(dataSize);
		text.append(')');
		text.append('=');

		if (value != null) {
			text.append(Base64.encodeBytes(value, 8));
		}
	}

	/**
	 * Uses the column's source type, not the target type, to choose between boolean and codec
	 * handling.
	 */
	private String getStringValue(DataSet data, ConstantColumnHeader column) {
		int dataType = column.getDataType();

		if (dataType == 4) {
			return column.getBooleanValue(data) ? "1" : "0";
		} else {
			String value = column.getStringValue(data);

			if (value == null) {
				return value;
			}

			if (dataType == 2) {
				return encode(value);
			}

			return value;
		}
	}

	private byte[] getBinaryValue(DataSet data, ConstantColumnHeader column) {
		return column.getBlobValue(data);
	}

	/**
	 * SAVE_TYPE_NONE is treated as SAVE_TYPE_NORMAL.
	 */
	private void writeRowData(DataSet data, int[] targetDataTypes) throws IOException {
		int saveType = data.getSaveType();

		if (saveType == DataSet.SAVE_TYPE_NONE) {
			saveType = DataSet.SAVE_TYPE_NORMAL;
		}

		int rowCount = data.getRowCount();

		if (log.isDebugEnabled()) {
			log.debug("Writing rows: count=" + rowCount);
		}

		boolean checkingGetterDataIndex = data.isCheckingGetterDataIndex();

		// Getter index checking is switched off for the loops and turned back on afterwards only
		// if it was on before.
		if (checkingGetterDataIndex) {
			data.setCheckingGetterDataIndex(false);
		}

		for (int i = 0; i < rowCount; i++) {
			writeRow(data, targetDataTypes, i, saveType);
		}

		// Removed rows come only after all current rows, and only for ALL, DELETED and CHANGED,
		// each marked 'D' by writeRemovedRow.
		if (saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_DELETED || saveType == DataSet.SAVE_TYPE_CHANGED) {
			int removedCount = data.getRemovedRowCount();

			if (log.isDebugEnabled()) {
				log.debug("Writing removed rows: removedCount=" + removedCount);
			}

			for (int i = 0; i < removedCount; i++) {
				writeRemovedRow(data, targetDataTypes, i);
			}
		}

		if (checkingGetterDataIndex) {
			data.setCheckingGetterDataIndex(true);
		}
	}

	/**
	 * Filters one row by save type. Under CHANGED, for example, rows typed NORMAL, INSERTED and
	 * UPDATED give nothing, an 'I' record, and a 'U' record followed by an 'O' record.
	 */
	private void writeRow(DataSet data, int[] targetDataTypes, int row, int saveType) throws IOException {
		int rowType = data.getRowType(row);

		if (saveType == DataSet.SAVE_TYPE_ALL) {
			// no conditions
		} else if (saveType == DataSet.SAVE_TYPE_NORMAL) {
			if (rowType == DataSet.ROW_TYPE_DELETED) {
				// skip deleted rows.
				return;
			}
		} else if (saveType == DataSet.SAVE_TYPE_UPDATED) {
			if (rowType == DataSet.ROW_TYPE_NORMAL || rowType == DataSet.ROW_TYPE_DELETED) {
				// skip normal rows and deleted rows.
				return;
			}
		} else if (saveType == DataSet.SAVE_TYPE_DELETED) {
			if (rowType == DataSet.ROW_TYPE_NORMAL || rowType == DataSet.ROW_TYPE_INSERTED || rowType == DataSet.ROW_TYPE_UPDATED) {
				// skip normal rows, inserted rows and updated rows.
				return;
			}
		} else if (saveType == DataSet.SAVE_TYPE_CHANGED) {
			if (rowType == DataSet.ROW_TYPE_NORMAL) {
				// skip normal rows.
				return;
			}
		}

		StringBuffer text = new StringBuffer();

		// Under NORMAL every written row is marked 'N', so inserted or updated state is not
		// reported; otherwise the letter follows the row type, and 'N' covers any other type, such
		// as a normal row under ALL.
		if (saveType == DataSet.SAVE_TYPE_NORMAL) {
			text.append('N');
		} else if (rowType == DataSet.ROW_TYPE_INSERTED) {
			text.append('I');
		} else if (rowType == DataSet.ROW_TYPE_UPDATED) {
			text.append('U');
		} else if (rowType == DataSet.ROW_TYPE_DELETED) {
			text.append('D');
		} else {
			text.append('N');
		}

		int columnCount = data.getColumnCount();

		for (int j = 0; j < columnCount; j++) {
			ColumnHeader column = data.getColumn(j);

			// Constant columns are skipped because their values appear only in the _Const_ record,
			// which keeps row fields aligned with the _RowType_ columns.
			if (column.isConstant()) {
				continue;
			}

			int dataType = column.getDataType();
			int targetDataType = targetDataTypes[j];

			// A source type of 13 means the cell holds a file name whose contents become the
			// value. With a non-binary target only target 2 loads the file; any other target
			// yields an empty field.
			if (targetDataType == 13 || DataTypes.isBinary(targetDataType)) {
				byte[] value = dataType == 13 ? getBinaryValueFromFile(data, row, j, targetDataType) : getBinaryValue(data, row, j);

				if (value == null) {
					// A null value still emits the separator so that later fields keep their
					// positions.
					text.append(us);
				} else {
					text.append(us);
					text.append(Base64.encodeBytes(value, 8));
				}
			} else {
				String value = dataType == 13 ? getStringValueFromFile(data, row, j, targetDataType) : getStringValue(data, row, j);

				if (value == null) {
					text.append(us);
				} else {
					text.append(us);
					text.append(value);
				}
			}
		}

		writeString(out, text.toString());

		// An updated row is followed directly by an 'O' record of its getSaved* values, but only
		// under ALL, UPDATED or CHANGED.
		if ((saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_UPDATED || saveType == DataSet.SAVE_TYPE_CHANGED) && rowType == DataSet.ROW_TYPE_UPDATED) {
			writeSavedRow(data, targetDataTypes, row);
		}
	}

	/**
	 * Mirrors the cell loop of writeRow, but uses the getSaved* accessors and the 'O' marker.
	 */
	private void writeSavedRow(DataSet data, int[] targetDataTypes, int row) throws IOException {
		StringBuffer text = new StringBuffer();

		text.append('O');

		int columnCount = data.getColumnCount();

		for (int j = 0; j < columnCount; j++) {
			ColumnHeader column = data.getColumn(j);

			if (column.isConstant()) {
				continue;
			}

			int dataType = column.getDataType();
			int targetDataType = targetDataTypes[j];

			if (targetDataType == 13 || DataTypes.isBinary(targetDataType)) {
				byte[] value = dataType == 13 ? getSavedBinaryValueFromFile(data, row, j, targetDataType) : getSavedBinaryValue(data, row, j);

				if (value == null) {
					text.append(us);
				} else {
					text.append(us);
					text.append(Base64.encodeBytes(value, 8));
				}
			} else {
				String value = dataType == 13 ? getSavedStringValueFromFile(data, row, j, targetDataType) : getSavedStringValue(data, row, j);

				if (value == null) {
					text.append(us);
				} else {
					text.append(us);
					text.append(value);
				}
			}
		}

		writeString(out, text.toString());
	}

	/**
	 * The row argument indexes the removed rows, not the current ones.
	 */
	private void writeRemovedRow(DataSet data, int[] targetDataTypes, int row) throws IOException {
		StringBuffer text = new StringBuffer();

		text.append('D');

		int columnCount = data.getColumnCount();

		for (int j = 0; j < columnCount; j++) {
			ColumnHeader column = data.getColumn(j);

			if (column.isConstant()) {
				continue;
			}

			int dataType = column.getDataType();
			int targetDataType = targetDataTypes[j];

			if (targetDataType == 13 || DataTypes.isBinary(targetDataType)) {
				byte[] value = dataType == 13 ? getRemovedBinaryValueFromFile(data, row, j, targetDataType) : getRemovedBinaryValue(data, row, j);

				if (value == null) {
					text.append(us);
				} else {
					text.append(us);
					text.append(Base64.encodeBytes(value, 8));
				}
			} else {
				String value = dataType == 13 ? getRemovedStringValueFromFile(data, row, j, targetDataType) : getRemovedStringValue(data, row, j);

				if (value == null) {
					text.append(us);
				} else {
					text.append(us);
					text.append(value);
				}
			}
		}

		writeString(out, text.toString());
	}

	/**
	 * Chooses boolean or codec handling by the column's source type; a null string from getString
	 * passes through encode as null.
	 */
	private String getStringValue(DataSet data, int row, int col) {
		int dataType = data.getColumn(col).getDataType();

		if (dataType == 4) {
			return data.getBoolean(row, col) ? "1" : "0";
		} else {
			String value = data.getString(row, col);

			if (dataType == 2) {
				value = encode(value);
			}

			return value;
		}
	}

	private byte[] getBinaryValue(DataSet data, int row, int col) {
		return data.getBlob(row, col);
	}

	/**
	 * The cell is read as a file name, and the file bytes are decoded with the platform default
	 * charset and then codec-encoded. A null name or unreadable file gives null.
	 */
	private String getStringValueFromFile(DataSet data, int row, int col, int targetDataType) throws IOException {
		String value = null;

		if (targetDataType == 2) {
			String filename = data.getString(row, col);
			byte[] loadedValue = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug("Loading data from file: filename=" + (filename == null ? null : URLEncoder.encode(filename, "UTF-8")) + ", content=" + loadedValue);
			}

			value = loadedValue == null ? null : encode(new String(loadedValue));
		}

		return value;
	}

	/**
	 * Only targets 12 and 13 load the file's raw bytes; any other target yields null and so an
	 * empty field.
	 */
	private byte[] getBinaryValueFromFile(DataSet data, int row, int col, int targetDataType) throws IOException {
		if (targetDataType == 12 || targetDataType == 13) {
			String filename = data.getString(row, col);
			byte[] value = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug("Loading data from file: filename=" + (filename == null ? null : URLEncoder.encode(filename, "UTF-8")) + ", content=" + value);
			}

			return value;
		}

		return null;
	}

	/**
	 * Same rules as getStringValue, but reads through the getSaved* accessors.
	 */
	private String getSavedStringValue(DataSet data, int row, int col) {
		int dataType = data.getColumn(col).getDataType();

		if (dataType == 4) {
			return data.getSavedBooleanData(row, col) ? "1" : "0";
		} else {
			String value = data.getSavedStringData(row, col);

			if (dataType == 2) {
				value = encode(value);
			}

			return value;
		}
	}

	private byte[] getSavedBinaryValue(DataSet data, int row, int col) {
		return data.getSavedBlobData(row, col);
	}

	/**
	 * The file name is taken from the saved cell value; otherwise this matches
	 * getStringValueFromFile.
	 */
	private String getSavedStringValueFromFile(DataSet data, int row, int col, int targetDataType) throws IOException {
		String value = null;

		if (targetDataType == 2) {
			String filename = data.getSavedStringData(row, col);
			byte[] loadedValue = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug("Loading saved data from file: filename=" + (filename == null ? null : URLEncoder.encode(filename, "UTF-8")) + ", content=" + loadedValue);
			}

			value = loadedValue == null ? null : encode(new String(loadedValue));
		}

		return value;
	}

	/**
	 * The file name comes from the saved cell; only targets 12 and 13 load anything.
	 */
	private byte[] getSavedBinaryValueFromFile(DataSet data, int row, int col, int targetDataType) throws IOException {
		if (targetDataType == 12 || targetDataType == 13) {
			String filename = data.getSavedStringData(row, col);
			byte[] value = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug("Loading saved data from file: filename=" + (filename == null ? null : URLEncoder.encode(filename, "UTF-8")) + ", content=" + value);
			}

			return value;
		}

		return null;
	}

	/**
	 * Same rules as getStringValue, but reads the removed row at this index.
	 */
	private String getRemovedStringValue(DataSet data, int row, int col) {
		int dataType = data.getColumn(col).getDataType();

		if (dataType == 4) {
			return data.getRemovedBooleanData(row, col) ? "1" : "0";
		} else {
			String value = data.getRemovedStringData(row, col);

			if (dataType == 2) {
				value = encode(value);
			}

			return value;
		}
	}

	private byte[] getRemovedBinaryValue(DataSet data, int row, int col) {
		return data.getRemovedBlobData(row, col);
	}

	/**
	 * The file name is taken from the removed row's cell.
	 */
	private String getRemovedStringValueFromFile(DataSet data, int row, int col, int targetDataType) throws IOException {
		String value = null;

		if (targetDataType == 2) {
			String filename = data.getRemovedStringData(row, col);
			byte[] loadedValue = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug("Loading removed data from file: filename=" + (filename == null ? null : URLEncoder.encode(filename, "UTF-8")) + ", content=" + loadedValue);
			}

			value = loadedValue == null ? null : encode(new String(loadedValue));
		}

		return value;
	}

	/**
	 * Loads the file named by the removed row's cell, for targets 12 and 13 only.
	 */
	private byte[] getRemovedBinaryValueFromFile(DataSet data, int row, int col, int targetDataType) throws IOException {
		if (targetDataType == 12 || targetDataType == 13) {
			String filename = data.getRemovedStringData(row, col);
			byte[] value = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug("Loading removed data from file: filename=" + (filename == null ? null : URLEncoder.encode(filename, "UTF-8")) + ", content=" + value);
			}

			return value;
		}

		return null;
	}

	/**
	 * Every record ends with the record separator, including the empty records that close a
	 * DataSet.
	 */
	private void writeString(Writer writer, String text) throws IOException {
		writer.write(text);
		writer.write(rs);
	}

	/**
	 * The array index matches the column index; the changer receives the DataSet alias, the column
	 * name and the source type, and returns the target type.
	 */
	private int[] getTargetDataTypes(DataSet data, DataTypeChanger dataTypeChanger) {
		int columnCount = data.getColumnCount();
		int[] targetDataTypes = new int[columnCount];

		for (int i = 0; i < columnCount; i++) {
			ColumnHeader column = data.getColumn(i);

			if (dataTypeChanger == null) {
				targetDataTypes[i] = column.getDataType();
			} else {
				targetDataTypes[i] = dataTypeChanger.getDataType(data.getAlias(), column.getName(), column.getDataType());
			}
		}

		return targetDataTypes;
	}

	// some types are written under the name of a compatible type
	private String getDataType(int dataType) {
		// For example, a column of type 5 is declared with the name of type 8, and type 13 with
		// that of 12.
		if (dataType == 4) {
			return DataTypes.toStringType(3);
		} else if (dataType == 5) {
			return DataTypes.toStringType(8);
		} else if (dataType == 7) {
			return DataTypes.toStringType(6);
		} else if (dataType == 13) {
			return DataTypes.toStringType(12);
		} else {
			return DataTypes.toStringType(dataType);
		}
	}

	/**
	 * Null passes through unchanged so that callers can forward missing values.
	 */
	private String encode(String string) {
		if (string == null) {
			return string;
		}

		return platformCodec.encode(string);
	}

	/**
	 * A null name or an unreadable file returns null instead of throwing; read errors propagate as
	 * IOException, and the input stream is closed in finally.
	 */
	private byte[] loadFile(String filename) throws IOException {
		if (filename == null) {
			return null;
		}

		byte[] value = null;
		File file = new File(filename);

		if (file.canRead()) {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = getBuffer();

			try {
				int length;

				while ((length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
				}

				out.close();

				value = out.toByteArray();
			} finally {
				in.close();
			}
		}

		return value;
	}

	/**
	 * Allocates BUFFER_SIZE bytes on first use only.
	 */
	private byte[] getBuffer() {
		if (buffer == null) {
			buffer = new byte[BUFFER_SIZE];
		}

		return buffer;
	}
}
