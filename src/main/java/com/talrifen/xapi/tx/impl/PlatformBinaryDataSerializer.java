/*
 * Writes a platform data object to a byte stream in a binary layout: a variable block first, then
 * one block per data set. Everything goes through a DataOutputStream, so every short, int and
 * double is big-endian. Each block starts with a format code and 5000, then length-prefixed
 * records built in memory so their byte count is known first. Each value is a 2-byte tag followed
 * by its payload. An instance keeps state across calls: column index arrays cached per data set
 * key, and one reused read buffer for file-backed columns.
 */
package com.talrifen.xapi.tx.impl;

import com.talrifen.xapi.data.ColumnHeader;
import com.talrifen.xapi.data.ConstantColumnHeader;
import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.DataSetList;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.VariableList;
import com.talrifen.xapi.tx.DataSerializer;
import com.talrifen.xapi.tx.DataTypeChanger;
import com.talrifen.xapi.tx.PlatformException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Only the OutputStream form of writeData produces output; the Writer form always throws
 * UnsupportedOperationException.
 */
public class PlatformBinaryDataSerializer implements DataSerializer {
	private Log log = LogFactory.getLog(PlatformBinaryDataSerializer.class);

	/**
	 * Charset for names, string values and alias text, and for URL-encoding values in debug logs.
	 */
	private static final String CHARSET = "UTF-8";

	private static final int BUFFER_SIZE = 4096;
	/**
	 * Fixed at false, so getColumnIndexes always takes the original column order and never the
	 * name-sorted one.
	 */
	private static final boolean COLUMN_SORT = false;

	/**
	 * Every non-null string value passes through this codec before its UTF-8 bytes are written;
	 * file contents and names do not.
	 */
	private PlatformCodec platformCodec = new PlatformCodec();
	/**
	 * Maps "name@hashCode" of a data set to its array of non-constant column indexes; nothing in
	 * this class removes entries.
	 */
	private Map columnIndexesMap = new HashMap();
	/**
	 * Created lazily by getBuffer and shared by writeStringFromFile and writeBlobFromFile.
	 */
	private byte[] buffer;

	/**
	 * Ignores every property; the serializer has no settings.
	 */
	public void setProperty(String name, Object value) {
	}

	/**
	 * The encoding argument only shows up in the debug log; the bytes are always UTF-8. Any
	 * IOException from writing is logged and rethrown as a PlatformException that wraps it.
	 */
	public void writeData(OutputStream out, PlatformData platformData, DataTypeChanger dataTypeChanger, String platformResponseEncoding) throws PlatformException {
		if (log.isDebugEnabled()) {
			String encodedCharset = null;
			try {
				// An unsupported charset error is swallowed, so the log then shows charset=null.
				encodedCharset = platformResponseEncoding == null ? null : URLEncoder.encode(platformResponseEncoding, CHARSET);
			} catch (UnsupportedEncodingException ignore) {
			}
			log.debug("Writing data: this=" + this + ", charset=" + encodedCharset);
		}

		try {
			write(out, platformData, dataTypeChanger);
		} catch (IOException e) {
			String contentType = "PlatformBinary";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, e);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}

	public void writeData(Writer writer, PlatformData platformData, DataTypeChanger dataTypeChanger, String platformResponseEncoding) throws PlatformException {
		throw new UnsupportedOperationException("Unsupported content type: " + "PlatformBinary");
	}

	protected void write(OutputStream out, PlatformData platformData, DataTypeChanger dataTypeChanger) throws IOException {
		// Reuses the stream when it is already a DataOutputStream. The variable block must come
		// before the data set blocks. The final flush pushes bytes through to out, which is left
		// open for the caller.
		DataOutputStream output = out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
		writeVariableList(output, platformData, dataTypeChanger);
		writeDataSetList(output, platformData, dataTypeChanger);
		output.flush();
	}

	/**
	 * Writes one block holding all variables: format code, 5000, then a length-prefixed record of
	 * the count followed by each variable.
	 */
	protected void writeVariableList(DataOutputStream output, PlatformData platformData, DataTypeChanger dataTypeChanger) throws IOException {
		VariableList variableList = platformData.getVariableList();
		int variableCount = variableList.size();

		if (log.isDebugEnabled()) {
			log.debug("Writing VariableList: count=" + variableCount);
		}

		// With no variables, nothing at all is written, not even the format code, so the stream
		// then starts directly with the first data set block.
		if (variableCount == 0) return;

		output.writeShort(0xfe10); // formatCode
		output.writeShort(5000);

		// The record is built in memory so its byte length can go before it through writeLength.
		ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(recordBuffer);
		dataOutput.writeShort(variableCount);

		for (int i = 0; i < variableCount; i++) {
			writeVariable(dataOutput, variableList.get(i), dataTypeChanger);
		}
		dataOutput.close();
		recordBuffer.close();

		byte[] recordData = recordBuffer.toByteArray();
		writeLength(output, recordData.length);
		output.write(recordData);
	}

	/**
	 * Writes a short name length, the UTF-8 name bytes, then one tagged value chosen by the
	 * variable's type code. Codes 1 and 13, and any unknown code, carry only the empty tag 0x00,
	 * so a variable of code 13 never carries content.
	 */
	protected void writeVariable(DataOutputStream output, Variable variable, DataTypeChanger dataTypeChanger) throws IOException {
		String name = variable.getName();
		int dataType = variable.getType();

		byte[] nameBytes = name.getBytes(CHARSET);
		output.writeShort(nameBytes.length);
		output.write(nameBytes);

		switch (dataType) {
			case 2: {
				writeValue(output, variable.getString());
				break;
			}
			case 3: {
				writeValue(output, variable.getInt());
				break;
			}
			case 6: {
				writeValue(output, variable.getFloat());
				break;
			}
			case 8: {
				writeValue(output, variable.getBigDecimal());
				break;
			}
			case 9: {
				writeDateValue(output, variable.getDateTime());
				break;
			}
			case 10: {
				writeTimeValue(output, variable.getDateTime());
				break;
			}
			case 11: {
				writeValue(output, variable.getDateTime());
				break;
			}
			case 12: {
				writeValue(output, variable.getBlob());
				break;
			}
			case 13: {
				writeEmptyValue(output);
				break;
			}
			case 1: {
				writeEmptyValue(output);
				break;
			}
			case 4: {
				// A boolean goes out as an int-tagged 1 or 0 (see writeValue for boolean).
				writeValue(output, variable.getBoolean());
				break;
			}
			case 5: {
				writeValue(output, variable.getLong());
				break;
			}
			case 7: {
				writeValue(output, variable.getDouble());
				break;
			}
			default: {
				writeEmptyValue(output);
				break;
			}
		}
	}

	/**
	 * No data set count is written. Each data set is framed by its own format code and a trailing
	 * int 0, and an empty list adds no bytes.
	 */
	protected void writeDataSetList(DataOutputStream output, PlatformData platformData, DataTypeChanger dataTypeChanger) throws IOException {
		DataSetList dataSetList = platformData.getDataSetList();
		int dataSetCount = dataSetList.size();

		if (log.isDebugEnabled()) {
			log.debug("Writing DataSetList: count=" + dataSetCount);
		}

		for (int i = 0; i < dataSetCount; i++) {
			writeDataSet(output, platformData, dataSetList.get(i), dataTypeChanger);
		}
	}

	/**
	 * Layout per data set: format code 0xfe01, 5000, the column-header record, the row records,
	 * then a 4-byte zero.
	 */
	protected void writeDataSet(DataOutputStream output, PlatformData platformData, DataSet dataSet, DataTypeChanger dataTypeChanger) throws IOException {
		String dataSetName = dataSet.getName();
		String dataSetAlias = dataSet.getAlias();
		if (log.isDebugEnabled()) {
			log.debug("Writing DataSet: name=" + (dataSetName == null ? null : URLEncoder.encode(dataSetName, CHARSET))
					+ ", alias=" + (dataSetAlias == null ? null : URLEncoder.encode(dataSetAlias, CHARSET))
					+ ", columnCount=" + dataSet.getColumnCount() + ", rowCount=" + dataSet.getRowCount()
					+ ", removedRowCount=" + dataSet.getRemovedRowCount());
		}

		output.writeShort(0xfe01); // formatCode
		output.writeShort(5000);

		// Target types are computed once and passed to both the header and row writers, so the
		// type code declared for a column matches how its values are encoded.
		int[] targetTypes = getTargetDataTypes(dataSet, dataTypeChanger);
		writeColumnHeaders(output, dataSet, targetTypes);
		writeRows(output, platformData, dataSet, targetTypes);
		// Ends the row sequence. Zero-length rows are never written (see writeRows), so a reader
		// only meets a zero length here.
		output.writeInt(0);
	}

	/**
	 * The alias must not be null, or getBytes throws NullPointerException. Inside one
	 * length-prefixed record, the alias comes first, then the nested constant-column block, then
	 * the normal column headers; a reader depends on that order.
	 */
	protected void writeColumnHeaders(DataOutputStream output, DataSet dataSet, int[] targetTypes) throws IOException {
		String alias = dataSet.getAlias();

		ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(recordBuffer);
		byte[] aliasBytes = alias.getBytes(CHARSET);
		dataOutput.writeShort(aliasBytes.length);
		dataOutput.write(aliasBytes);
		writeConstantColumnHeaders(dataOutput, dataSet, targetTypes);
		writeDefaultColumnHeaders(dataOutput, dataSet, targetTypes);
		dataOutput.close();
		recordBuffer.close();

		byte[] recordData = recordBuffer.toByteArray();
		writeLength(output, recordData.length);
		output.write(recordData);
	}

	/**
	 * Two passes over the columns: the first counts the non-constant ones, the second writes name,
	 * wire type code, data size and a fixed 1 for each.
	 */
	protected void writeDefaultColumnHeaders(DataOutputStream output, DataSet dataSet, int[] targetTypes) throws IOException {
		int columnCount = dataSet.getColumnCount();
		int normalColumnCount = 0;
		for (int i = 0; i < columnCount; i++) {
			ColumnHeader columnHeader = dataSet.getColumn(i);
			if (columnHeader.isConstant()) continue;
			normalColumnCount++;
		}
		output.writeShort(normalColumnCount);

		for (int i = 0; i < columnCount; i++) {
			ColumnHeader columnHeader = dataSet.getColumn(i);
			if (columnHeader.isConstant()) continue;

			byte[] nameBytes = columnHeader.getName().getBytes(CHARSET);
			output.writeShort(nameBytes.length);
			output.write(nameBytes);
			// targetTypes is indexed by the column's original position, not by its position among
			// normal columns.
			int dataType = targetTypes[i];
			int dataSize = columnHeader.getDataSize();

			// Several target types share one wire code, matching the value writers. Boolean (4)
			// shares int's 0x2 because it is written as an int; long (5) shares BigDecimal's 0x4
			// because both are written as decimal text; float (6) and double (7) share 0x3 because
			// both are written as 8-byte doubles. Codes 12 and 13 both map to 0x8.
			switch (dataType) {
				case 2: {
					output.writeShort(0x1);
					break;
				}
				case 3: {
					output.writeShort(0x2);
					break;
				}
				case 6: {
					output.writeShort(0x3);
					break;
				}
				case 8: {
					output.writeShort(0x4);
					break;
				}
				case 9: {
					output.writeShort(0x5);
					break;
				}
				case 10: {
					output.writeShort(0x6);
					break;
				}
				case 11: {
					output.writeShort(0x7);
					break;
				}
				case 12: {
					output.writeShort(0x8);
					break;
				}
				case 13: {
					output.writeShort(0x8);
					break;
				}
				case 1: {
					output.writeShort(0x0);
					break;
				}
				case 4: {
					output.writeShort(0x2);
					break;
				}
				case 5: {
					output.writeShort(0x4);
					break;
				}
				case 7: {
					output.writeShort(0x3);
					break;
				}
				default: {
					output.writeShort(0x0);
					break;
				}
			}
			// writeShort keeps only the low 16 bits of the size.
			output.writeShort(dataSize); // dataSize
			output.writeShort(1);
		}
	}

	/**
	 * A nested block with its own format code and 5000 header. It is written even when there are
	 * no constant columns, in which case its record holds only a count of 0.
	 */
	protected void writeConstantColumnHeaders(DataOutputStream output, DataSet dataSet, int[] targetTypes) throws IOException {
		output.writeShort(0xfe10); // formatCode
		output.writeShort(5000);

		ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(recordBuffer);
		int columnCount = dataSet.getColumnCount();
		int constColumnCount = 0;
		for (int i = 0; i < columnCount; i++) {
			ColumnHeader columnHeader = dataSet.getColumn(i);
			if (columnHeader.isConstant()) constColumnCount++;
		}
		dataOutput.writeShort(constColumnCount);
		for (int i = 0; i < columnCount; i++) {
			ColumnHeader columnHeader = dataSet.getColumn(i);
			if (!columnHeader.isConstant()) continue;

			// Relies on isConstant() being true only for ConstantColumnHeader instances; otherwise
			// this cast throws ClassCastException.
			ConstantColumnHeader constantColumnHeader = (ConstantColumnHeader) columnHeader;
			byte[] nameBytes = constantColumnHeader.getName().getBytes(CHARSET);
			dataOutput.writeShort(nameBytes.length);
			dataOutput.write(nameBytes);
			int headerDataType = constantColumnHeader.getDataType();
			int dataType = targetTypes[i];

			// file-backed constants are written as their string value
			if (headerDataType == 13) {
				writeValue(dataOutput, constantColumnHeader.getStringValue(dataSet));
				continue;
			}

			// A target of 13 on a constant whose own type is not 13 falls back to the header's own
			// type. A header of 13 was already handled above, so this switch never sees 13.
			if (dataType == 13) dataType = headerDataType;

			switch (dataType) {
				case 2: {
					writeValue(dataOutput, constantColumnHeader.getStringValue(dataSet));
					break;
				}
				case 3: {
					writeValue(dataOutput, constantColumnHeader.getIntValue(dataSet));
					break;
				}
				case 6: {
					writeValue(dataOutput, constantColumnHeader.getFloatValue(dataSet));
					break;
				}
				case 8: {
					writeValue(dataOutput, constantColumnHeader.getBigDecimalValue(dataSet));
					break;
				}
				case 9: {
					writeDateValue(dataOutput, constantColumnHeader.getDateTimeValue(dataSet));
					break;
				}
				case 10: {
					writeTimeValue(dataOutput, constantColumnHeader.getDateTimeValue(dataSet));
					break;
				}
				case 11: {
					writeValue(dataOutput, constantColumnHeader.getDateTimeValue(dataSet));
					break;
				}
				case 12: {
					writeValue(dataOutput, constantColumnHeader.getBlobValue(dataSet));
					break;
				}
				case 1: {
					writeEmptyValue(dataOutput);
					break;
				}
				case 4: {
					writeValue(dataOutput, constantColumnHeader.getBooleanValue(dataSet));
					break;
				}
				case 5: {
					writeValue(dataOutput, constantColumnHeader.getLongValue(dataSet));
					break;
				}
				case 7: {
					writeValue(dataOutput, constantColumnHeader.getDoubleValue(dataSet));
					break;
				}
				default: {
					writeEmptyValue(dataOutput);
					break;
				}
			}
		}
		dataOutput.close();
		recordBuffer.close();

		byte[] recordData = recordBuffer.toByteArray();
		writeLength(output, recordData.length);
		output.write(recordData);
	}

	/**
	 * Resolves the save type in order: the data set's own, then the platform data's, then NORMAL.
	 * For example, NONE on both gives NORMAL, which drops deleted rows and writes every row flag
	 * as 0x01.
	 */
	protected void writeRows(DataOutputStream output, PlatformData platformData, DataSet dataSet, int[] targetTypes) throws IOException {
		int dataSaveType = dataSet.getSaveType();
		if (dataSaveType == DataSet.SAVE_TYPE_NONE) {
			dataSaveType = platformData.getSaveType();
		}
		if (dataSaveType == DataSet.SAVE_TYPE_NONE) {
			dataSaveType = DataSet.SAVE_TYPE_NORMAL;
		}

		int rowCount = dataSet.getRowCount();
		if (log.isDebugEnabled()) {
			log.debug("Writing rows: count=" + rowCount);
		}

		// Index checking in the data set getters is switched off for the loop and switched back on
		// afterward only if it was on to begin with.
		boolean checkingGetterDataIndex = dataSet.isCheckingGetterDataIndex();
		if (checkingGetterDataIndex) {
			dataSet.setCheckingGetterDataIndex(false);
		}

		for (int row = 0; row < rowCount; row++) {
			// Each row is built in memory so its length can be written first. A row that writeRow
			// filters out leaves zero bytes and is skipped entirely.
			ByteArrayOutputStream rowBuffer = new ByteArrayOutputStream();
			DataOutputStream rowOutput = new DataOutputStream(rowBuffer);
			writeRow(rowOutput, dataSet, targetTypes, row, dataSaveType);
			rowOutput.close();
			rowBuffer.close();

			byte[] rowData = rowBuffer.toByteArray();
			if (rowData.length > 0) {
				writeLength(output, rowData.length);
				output.write(rowData);
			}
		}

		// only these save types carry the removed rows
		if (dataSaveType == DataSet.SAVE_TYPE_ALL
				|| dataSaveType == DataSet.SAVE_TYPE_DELETED
				|| dataSaveType == DataSet.SAVE_TYPE_CHANGED) {
			int removedRowCount = dataSet.getRemovedRowCount();
			if (log.isDebugEnabled()) {
				log.debug("Writing removed rows: removedCount=" + removedRowCount);
			}

			for (int row = 0; row < removedRowCount; row++) {
				ByteArrayOutputStream rowBuffer = new ByteArrayOutputStream();
				DataOutputStream rowOutput = new DataOutputStream(rowBuffer);
				writeRemovedRow(rowOutput, dataSet, targetTypes, row);
				rowOutput.close();
				rowBuffer.close();

				byte[] rowData = rowBuffer.toByteArray();
				if (rowData.length > 0) {
					writeLength(output, rowData.length);
					output.write(rowData);
				}
			}
		}

		if (checkingGetterDataIndex) {
			dataSet.setCheckingGetterDataIndex(true);
		}
	}

	/**
	 * Writes a status flag, the column count and one value per normal column, and appends the
	 * saved values for updated rows under some save types. Writes nothing for rows the save type
	 * excludes.
	 */
	protected void writeRow(DataOutputStream output, DataSet dataSet, int[] targetTypes, int row, int dataSaveType) throws IOException {
		int rowType = dataSet.getRowType(row);
		// skip the rows that the save type does not include
		switch (dataSaveType) {
			case DataSet.SAVE_TYPE_ALL: {
				break;
			}
			case DataSet.SAVE_TYPE_NORMAL: {
				switch (rowType) {
					case DataSet.ROW_TYPE_DELETED: {
						return;
					}
				}
				break;
			}
			case DataSet.SAVE_TYPE_UPDATED: {
				switch (rowType) {
					case DataSet.ROW_TYPE_NORMAL:
					case DataSet.ROW_TYPE_DELETED: {
						return;
					}
				}
				break;
			}
			case DataSet.SAVE_TYPE_DELETED: {
				switch (rowType) {
					case DataSet.ROW_TYPE_NORMAL:
					case DataSet.ROW_TYPE_INSERTED:
					case DataSet.ROW_TYPE_UPDATED: {
						return;
					}
				}
				break;
			}
			case DataSet.SAVE_TYPE_CHANGED: {
				switch (rowType) {
					case DataSet.ROW_TYPE_NORMAL: {
						return;
					}
				}
			}
		}

		// Cached per data set key, so the same array serves every row, saved row and removed row.
		int[] columnIndexes = getColumnIndexes(dataSet);
		int validColumnCount = columnIndexes.length;

		// Under NORMAL every row is flagged 0x01. Otherwise the flag is 0x01, 0x02, 0x04 or 0x08
		// for normal, inserted, updated or deleted, and an unknown row type gets 0x01.
		if (dataSaveType != DataSet.SAVE_TYPE_NORMAL) {
			switch (rowType) {
				case DataSet.ROW_TYPE_NORMAL: {
					output.writeShort(0x01);
					break;
				}
				case DataSet.ROW_TYPE_INSERTED: {
					output.writeShort(0x02);
					break;
				}
				case DataSet.ROW_TYPE_UPDATED: {
					output.writeShort(0x04);
					break;
				}
				case DataSet.ROW_TYPE_DELETED: {
					output.writeShort(0x08);
					break;
				}
				default: {
					output.writeShort(0x01);
					break;
				}
			}
		} else {
			output.writeShort(0x01);
		}

		output.writeShort(validColumnCount);
		for (int columnIndex = 0; columnIndex < validColumnCount; columnIndex++) {
			int originColumnIndex = columnIndexes[columnIndex];

			ColumnHeader column = dataSet.getColumn(originColumnIndex);
			int columnDataType = column.getDataType();
			int dataType = targetTypes[originColumnIndex];
			// A code-13 column stores a file path as its cell string. A target of 2 streams the
			// file as a string value, 12 or 13 as a blob, and anything else writes the empty tag.
			if (columnDataType == 13) {
				switch (dataType) {
					case 2: {
						writeStringFromFile(output, dataSet.getString(row, originColumnIndex));
						break;
					}
					case 12:
					case 13: {
						writeBlobFromFile(output, dataSet.getString(row, originColumnIndex));
						break;
					}
					default: {
						writeEmptyValue(output);
					}
				}

				continue;
			}

			switch (dataType) {
				case 2: {
					writeValue(output, dataSet.getString(row, originColumnIndex));
					break;
				}
				case 3: {
					// Numeric and boolean cells are read as raw objects. A null object gives the
					// empty tag; anything else is converted by the data set's current converter.
					writeIntValue(output, dataSet, row, originColumnIndex, dataSet.getObject(row, originColumnIndex));
					break;
				}
				case 6: {
					writeFloatValue(output, dataSet, row, originColumnIndex, dataSet.getObject(row, originColumnIndex));
					break;
				}
				case 8: {
					writeValue(output, dataSet.getBigDecimal(row, originColumnIndex));
					break;
				}
				case 9: {
					writeDateValue(output, dataSet.getDateTime(row, originColumnIndex));
					break;
				}
				case 10: {
					writeTimeValue(output, dataSet.getDateTime(row, originColumnIndex));
					break;
				}
				case 11: {
					writeValue(output, dataSet.getDateTime(row, originColumnIndex));
					break;
				}
				case 12: {
					writeValue(output, dataSet.getBlob(row, originColumnIndex));
					break;
				}
				case 13: {
					writeValue(output, dataSet.getBlob(row, originColumnIndex));
					break;
				}
				case 1: {
					writeEmptyValue(output);
					break;
				}
				case 4: {
					writeBooleanValue(output, dataSet, row, originColumnIndex, dataSet.getObject(row, originColumnIndex));
					break;
				}
				case 5: {
					writeLongValue(output, dataSet, row, originColumnIndex, dataSet.getObject(row, originColumnIndex));
					break;
				}
				case 7: {
					writeDoubleValue(output, dataSet, row, originColumnIndex, dataSet.getObject(row, originColumnIndex));
					break;
				}
				default: {
					writeEmptyValue(output);
					break;
				}
			}
		}

		// updated rows also carry their saved values for these save types
		if ((dataSaveType == DataSet.SAVE_TYPE_ALL
				|| dataSaveType == DataSet.SAVE_TYPE_UPDATED
				|| dataSaveType == DataSet.SAVE_TYPE_CHANGED)
				&& rowType == DataSet.ROW_TYPE_UPDATED) {
			writeSavedRow(output, dataSet, targetTypes, row);
		}
	}

	/**
	 * Writes a column count and one value per column from the row's saved data, with no status
	 * flag. A reader knows these values belong to the updated row just before them in the same
	 * record.
	 */
	protected void writeSavedRow(DataOutputStream output, DataSet dataSet, int[] targetTypes, int row) throws IOException {
		int[] columnIndexes = getColumnIndexes(dataSet);
		int validColumnCount = columnIndexes.length;
		output.writeShort(validColumnCount);

		for (int columnIndex = 0; columnIndex < validColumnCount; columnIndex++) {
			int originColumnIndex = columnIndexes[columnIndex];

			ColumnHeader column = dataSet.getColumn(originColumnIndex);
			int columnDataType = column.getDataType();
			int dataType = targetTypes[originColumnIndex];
			if (columnDataType == 13) {
				switch (dataType) {
					case 2: {
						// File-backed columns resolve their saved cell, which holds a path, the
						// same way as live cells.
						writeStringFromFile(output, dataSet.getSavedStringData(row, originColumnIndex));
						break;
					}
					case 12:
					case 13: {
						writeBlobFromFile(output, dataSet.getSavedStringData(row, originColumnIndex));
						break;
					}
					default: {
						writeEmptyValue(output);
					}
				}

				continue;
			}

			switch (dataType) {
				case 2: {
					writeValue(output, dataSet.getSavedStringData(row, originColumnIndex));
					break;
				}
				case 3: {
					writeIntValue(output, dataSet, row, originColumnIndex, dataSet.getSavedData(row, originColumnIndex));
					break;
				}
				case 6: {
					writeFloatValue(output, dataSet, row, originColumnIndex, dataSet.getSavedData(row, originColumnIndex));
					break;
				}
				case 8: {
					writeValue(output, dataSet.getSavedBigDecimalData(row, originColumnIndex));
					break;
				}
				case 9: {
					writeDateValue(output, dataSet.getSavedDateTimeData(row, originColumnIndex));
					break;
				}
				case 10: {
					writeTimeValue(output, dataSet.getSavedDateTimeData(row, originColumnIndex));
					break;
				}
				case 11: {
					writeValue(output, dataSet.getSavedDateTimeData(row, originColumnIndex));
					break;
				}
				case 12: {
					writeValue(output, dataSet.getSavedBlobData(row, originColumnIndex));
					break;
				}
				case 13: {
					writeValue(output, dataSet.getSavedBlobData(row, originColumnIndex));
					break;
				}
				case 1: {
					writeEmptyValue(output);
					break;
				}
				case 4: {
					writeBooleanValue(output, dataSet, row, originColumnIndex, dataSet.getSavedData(row, originColumnIndex));
					break;
				}
				case 5: {
					writeLongValue(output, dataSet, row, originColumnIndex, dataSet.getSavedData(row, originColumnIndex));
					break;
				}
				case 7: {
					writeDoubleValue(output, dataSet, row, originColumnIndex, dataSet.getSavedData(row, originColumnIndex));
					break;
				}
				default: {
					writeEmptyValue(output);
					break;
				}
			}
		}
	}

	/**
	 * Always flagged 0x08, whatever the save type. Values come from the removed-row storage,
	 * indexed by position among removed rows, not live rows.
	 */
	protected void writeRemovedRow(DataOutputStream output, DataSet dataSet, int[] targetTypes, int removedRow) throws IOException {
		int[] columnIndexes = getColumnIndexes(dataSet);
		int validColumnCount = columnIndexes.length;

		output.writeShort(0x08);
		output.writeShort(validColumnCount);

		for (int columnIndex = 0; columnIndex < validColumnCount; columnIndex++) {
			int originColumnIndex = columnIndexes[columnIndex];

			ColumnHeader column = dataSet.getColumn(originColumnIndex);
			int columnDataType = column.getDataType();
			int dataType = targetTypes[originColumnIndex];
			if (columnDataType == 13) {
				switch (dataType) {
					case 2: {
						writeStringFromFile(output, dataSet.getRemovedStringData(removedRow, originColumnIndex));
						break;
					}
					case 12:
					case 13: {
						writeBlobFromFile(output, dataSet.getRemovedStringData(removedRow, originColumnIndex));
						break;
					}
					default: {
						writeEmptyValue(output);
					}
				}

				continue;
			}

			switch (dataType) {
				case 2: {
					writeValue(output, dataSet.getRemovedStringData(removedRow, originColumnIndex));
					break;
				}
				case 3: {
					writeIntValue(output, dataSet, removedRow, originColumnIndex, dataSet.getRemovedData(removedRow, originColumnIndex));
					break;
				}
				case 6: {
					writeFloatValue(output, dataSet, removedRow, originColumnIndex, dataSet.getRemovedData(removedRow, originColumnIndex));
					break;
				}
				case 8: {
					writeValue(output, dataSet.getRemovedBigDecimalData(removedRow, originColumnIndex));
					break;
				}
				case 9: {
					writeDateValue(output, dataSet.getRemovedDateTimeData(removedRow, originColumnIndex));
					break;
				}
				case 10: {
					writeTimeValue(output, dataSet.getRemovedDateTimeData(removedRow, originColumnIndex));
					break;
				}
				case 11: {
					writeValue(output, dataSet.getRemovedDateTimeData(removedRow, originColumnIndex));
					break;
				}
				case 12: {
					writeValue(output, dataSet.getRemovedBlobData(removedRow, originColumnIndex));
					break;
				}
				case 13: {
					writeValue(output, dataSet.getRemovedBlobData(removedRow, originColumnIndex));
					break;
				}
				case 1: {
					writeEmptyValue(output);
					break;
				}
				case 4: {
					writeBooleanValue(output, dataSet, removedRow, originColumnIndex, dataSet.getRemovedData(removedRow, originColumnIndex));
					break;
				}
				case 5: {
					writeLongValue(output, dataSet, removedRow, originColumnIndex, dataSet.getRemovedData(removedRow, originColumnIndex));
					break;
				}
				case 7: {
					writeDoubleValue(output, dataSet, removedRow, originColumnIndex, dataSet.getRemovedData(removedRow, originColumnIndex));
					break;
				}
				default: {
					writeEmptyValue(output);
					break;
				}
			}
		}

	}

	/**
	 * null writes only tag 0x00. Otherwise tag 0x15 and the length in bytes, not characters, of
	 * the encoded string's UTF-8 form. For example, "é" encoded unchanged is 2 bytes, so the
	 * length is written as short 2.
	 */
	protected void writeValue(DataOutputStream output, String stringValue) throws IOException {
		if (stringValue == null) {
			output.writeShort(0x00);
		} else {
			String encodedStringValue = platformCodec.encode(stringValue);
			output.writeShort(0x15);
			byte[] valueBytes = encodedStringValue.getBytes(CHARSET);
			writeLength(output, valueBytes.length);
			output.write(valueBytes);
		}
	}

	/**
	 * Tag 0x03 followed by a 4-byte big-endian int.
	 */
	protected void writeValue(DataOutputStream output, int intValue) throws IOException {
		output.writeShort(0x03);
		output.writeInt(intValue);
	}

	/**
	 * Uses the same tag as int, so on the wire true is indistinguishable from int 1.
	 */
	protected void writeValue(DataOutputStream output, boolean booleanValue) throws IOException {
		output.writeShort(0x03);
		output.writeInt(booleanValue ? 1 : 0);
	}

	/**
	 * Written as decimal text under the same 0x28 tag as BigDecimal. For example, -42 becomes
	 * "-42" with length 3. getBytes() here uses the platform default charset.
	 */
	protected void writeValue(DataOutputStream output, long longValue) throws IOException {
		output.writeShort(0x28);
		byte[] valueBytes = String.valueOf(longValue).getBytes();
		writeLength(output, valueBytes.length);
		output.write(valueBytes);
	}

	/**
	 * Going through the float's string form keeps its shortest decimal form. 0.1f becomes the
	 * double 0.1, whereas plain widening would give 0.10000000149011612.
	 */
	protected void writeValue(DataOutputStream output, float floatValue) throws IOException {
		output.writeShort(0x04);
		output.writeDouble(Double.parseDouble(String.valueOf(floatValue)));
	}

	protected void writeValue(DataOutputStream output, double doubleValue) throws IOException {
		output.writeShort(0x04);
		output.writeDouble(doubleValue);
	}

	/**
	 * BigDecimal.toString may use exponent notation; for example, new BigDecimal("1E+3") is
	 * written as "1E+3".
	 */
	protected void writeValue(DataOutputStream output, BigDecimal bigDecimalValue) throws IOException {
		if (bigDecimalValue == null) {
			output.writeShort(0x00);
		} else {
			output.writeShort(0x28);
			byte[] valueBytes = bigDecimalValue.toString().getBytes();
			writeLength(output, valueBytes.length);
			output.write(valueBytes);
		}
	}

	/**
	 * Date, time and date-time values are all encoded the same way: tag 0x29 and the epoch
	 * milliseconds shifted by the default zone offset, as an 8-byte double.
	 */
	protected void writeDateValue(DataOutputStream output, Date date) throws IOException {
		if (date == null) {
			output.writeShort(0x00);
		} else {
			output.writeShort(0x29);
			output.writeDouble(reviseTimeValue(date.getTime()));
		}
	}

	protected void writeTimeValue(DataOutputStream output, Date date) throws IOException {
		if (date == null) {
			output.writeShort(0x00);
		} else {
			output.writeShort(0x29);
			output.writeDouble(reviseTimeValue(date.getTime()));
		}
	}

	protected void writeValue(DataOutputStream output, Date date) throws IOException {
		if (date == null) {
			output.writeShort(0x00);
		} else {
			output.writeShort(0x29);
			output.writeDouble(reviseTimeValue(date.getTime()));
		}
	}

	/**
	 * Tag 0x1a, the byte count through writeLength, then the bytes unchanged.
	 */
	protected void writeValue(DataOutputStream output, byte[] bytesValue) throws IOException {
		if (bytesValue == null) {
			output.writeShort(0x00);
		} else {
			output.writeShort(0x1a);
			writeLength(output, bytesValue.length);
			output.write(bytesValue);
		}
	}

	protected void writeEmptyValue(DataOutputStream output) throws IOException {
		output.writeShort(0x00);
	}

	/**
	 * A null path or an unreadable file writes the empty tag. Otherwise the file length is
	 * written, cast to int, and the raw file bytes are copied as they are, with no codec step and
	 * no re-encoding, unlike writeValue for strings.
	 */
	protected void writeStringFromFile(DataOutputStream output, String filePath) throws IOException {
		if (filePath == null) {
			output.writeShort(0x00);
		} else {
			File file = new File(filePath);
			if (!file.canRead()) {
				output.writeShort(0x00);
			} else {
				output.writeShort(0x15);
				writeLength(output, (int) file.length());
				FileInputStream input = new FileInputStream(file);
				byte[] buffer = getBuffer();
				try {
					// Copies in chunks of up to BUFFER_SIZE bytes until read returns -1; the
					// finally block closes the input even when a write fails.
					for (int readCount; (readCount = input.read(buffer)) != -1; output.write(buffer, 0, readCount)) ;
					if (log.isDebugEnabled()) {
						log.debug("Load data from file: file=" + file);
					}
				} finally {
					input.close();
				}
			}
		}
	}

	/**
	 * The same file copy as writeStringFromFile, under the blob tag 0x1a.
	 */
	protected void writeBlobFromFile(DataOutputStream output, String filePath) throws IOException {
		if (filePath == null) {
			output.writeShort(0x00);
		} else {
			File file = new File(filePath);
			if (!file.canRead()) {
				output.writeShort(0x00);
			} else {
				output.writeShort(0x1a);
				writeLength(output, (int) file.length());
				FileInputStream input = new FileInputStream(file);
				byte[] buffer = getBuffer();
				try {
					for (int readCount; (readCount = input.read(buffer)) != -1; output.write(buffer, 0, readCount)) ;
					if (log.isDebugEnabled()) {
						log.debug("Load data from file: file=" + file);
					}
				} finally {
					input.close();
				}
			}
		}

	}

	/**
	 * Lengths below 0x8000 take 2 bytes. Larger ones take 4 bytes with the top bit set, so a
	 * reader can tell the form from the first bit. For example, 100 is written as 0x0064 and 40000
	 * as 0x80009C40.
	 */
	protected void writeLength(DataOutputStream output, int length) throws IOException {
		if (length < 0x8000) {
			output.writeShort(length);
		} else {
			output.writeInt(0x80000000 | length);
		}
	}

	/**
	 * Each column keeps its declared type unless a changer is given. The changer may remap the
	 * type using the data set alias, the column name and the declared type.
	 */
	protected int[] getTargetDataTypes(DataSet dataSet, DataTypeChanger dataTypeChanger) {
		int columnCount = dataSet.getColumnCount();

		int[] targetTypes = new int[columnCount];
		for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
			ColumnHeader column = dataSet.getColumn(columnIndex);
			if (dataTypeChanger == null)
				targetTypes[columnIndex] = column.getDataType();
			else {
				targetTypes[columnIndex] = dataTypeChanger.getDataType(dataSet.getAlias(), column.getName(), column.getDataType());
			}
		}
		return targetTypes;
	}

	/**
	 * The key is the data set name plus "@" plus its hashCode. The array is computed on the first
	 * call for a key and returned unchanged afterward, without rechecking the columns.
	 */
	protected int[] getColumnIndexes(DataSet dataSet) {
		String key = new StringBuffer().append(dataSet.getName()).append("@").append(dataSet.hashCode()).toString();
		int[] columnIndexes = (int[]) columnIndexesMap.get(key);
		if (columnIndexes == null) {
			if (COLUMN_SORT) {
				columnIndexes = sortColumnIndexes(dataSet);
			} else {
				columnIndexes = getNormalColumnIndexes(dataSet);
			}
			columnIndexesMap.put(key, columnIndexes);
		}
		return columnIndexes;
	}

	/**
	 * These helpers share one pattern: a null object writes the empty tag, and anything else is
	 * converted by the data set's current converter and handed to the typed writeValue.
	 */
	private void writeIntValue(DataOutputStream output, DataSet dataSet, int row, int originColumnIndex, Object object) throws IOException {
		if (object == null) {
			writeEmptyValue(output);
		} else {
			int intValue = dataSet.getCurrentDataConverter().toInt(dataSet, row, originColumnIndex, object);
			writeValue(output, intValue);
		}
	}

	private void writeBooleanValue(DataOutputStream output, DataSet dataSet, int row, int originColumnIndex, Object object) throws IOException {
		if (object == null) {
			writeEmptyValue(output);
		} else {
			boolean booleanValue = dataSet.getCurrentDataConverter().toBoolean(dataSet, row, originColumnIndex, object);
			writeValue(output, booleanValue);
		}
	}

	private void writeLongValue(DataOutputStream output, DataSet dataSet, int row, int originColumnIndex, Object object) throws IOException {
		if (object == null) {
			writeEmptyValue(output);
		} else {
			long longValue = dataSet.getCurrentDataConverter().toLong(dataSet, row, originColumnIndex, object);
			writeValue(output, longValue);
		}
	}

	private void writeFloatValue(DataOutputStream output, DataSet dataSet, int row, int originColumnIndex, Object object) throws IOException {
		if (object == null) {
			writeEmptyValue(output);
		} else {
			float floatValue = dataSet.getCurrentDataConverter().toFloat(dataSet, row, originColumnIndex, object);
			writeValue(output, floatValue);
		}
	}

	private void writeDoubleValue(DataOutputStream output, DataSet dataSet, int row, int originColumnIndex, Object object) throws IOException {
		if (object == null) {
			writeEmptyValue(output);
		} else {
			double doubleValue = dataSet.getCurrentDataConverter().toDouble(dataSet, row, originColumnIndex, object);
			writeValue(output, doubleValue);
		}
	}

	/**
	 * Insertion-sorts the non-constant column names, ignoring case, then maps each name back to
	 * its index with indexOfColumn. A name goes before the first strictly greater name, so equal
	 * names keep their order; for example "b", "A", "c" becomes "A", "b", "c".
	 */
	private int[] sortColumnIndexes(DataSet dataSet) {
		List columnIdList = new ArrayList();
		int columnCount = dataSet.getColumnCount();
		for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
			ColumnHeader columnHeader = dataSet.getColumn(columnIndex);
			if (columnHeader.isConstant()) continue;
			columnIdList.add(columnHeader.getName());
		}

		List sortedColumnIdList = new ArrayList();
		nextColumn:
		for (Iterator iter = columnIdList.iterator(); iter.hasNext(); ) {
			String columnId = (String) iter.next();
			for (int index = 0, size = sortedColumnIdList.size(); index < size; ++index) {
				String otherId = (String) sortedColumnIdList.get(index);
				if (columnId.compareToIgnoreCase(otherId) < 0) {
					sortedColumnIdList.add(index, columnId);
					continue nextColumn;
				}
			}
			sortedColumnIdList.add(columnId);
		}

		int size = sortedColumnIdList.size();
		int[] sortedColumnIndexes = new int[size];
		for (int index = 0; index < size; ++index) {
			String columnId = sortedColumnIdList.get(index).toString();
			sortedColumnIndexes[index] = dataSet.indexOfColumn(columnId);
		}
		return sortedColumnIndexes;
	}

	/**
	 * Collects the indexes of non-constant columns in order and trims the array to that count. For
	 * example, columns [normal, constant, normal] give [0, 2].
	 */
	private int[] getNormalColumnIndexes(DataSet dataSet) {
		int columnCount = dataSet.getColumnCount();
		int[] columnIndex = new int[columnCount];
		int validColumnCount = 0;
		for (int i = 0; i < columnCount; ++i) {
			ColumnHeader column = dataSet.getColumn(i);
			if (column.isConstant()) continue;
			columnIndex[(validColumnCount++)] = i;
		}

		int[] normalColumnIndexes = new int[validColumnCount];
		System.arraycopy(columnIndex, 0, normalColumnIndexes, 0, validColumnCount);

		return normalColumnIndexes;
	}

	/**
	 * Adds the default zone's offset at that time, DST included, to epoch milliseconds. For
	 * example, with a UTC+9 default zone, 32400000 is added. The part and Java-value writers
	 * write dates through this too.
	 */
	static long reviseTimeValue(long time) {
		return time + TimeZone.getDefault().getOffset(time);
	}

	/**
	 * Allocates BUFFER_SIZE bytes on first use and reuses the same array after that.
	 */
	private byte[] getBuffer() {
		if (buffer == null) {
			buffer = new byte[BUFFER_SIZE];
		}
		return buffer;
	}
}
