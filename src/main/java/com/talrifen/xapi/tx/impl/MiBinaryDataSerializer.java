package com.talrifen.xapi.tx.impl;

import com.talrifen.xapi.data.ColumnHeader;
import com.talrifen.xapi.data.ConstantColumnHeader;
import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.DataSetDataConverter;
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes PlatformData in the MiBinary layout that MiBinaryDataDeserializer reads: a section count,
 * the variable list (always present), then one block per DataSet. All numbers are big-endian and
 * all text is UTF-8, whatever encoding the caller names.
 */
public class MiBinaryDataSerializer implements DataSerializer {
	private Log log = LogFactory.getLog(MiBinaryDataSerializer.class);

	private static final String CHARSET = "UTF-8";
	private static final String CONTENT_TYPE = "MiBinary";

	private static final int LIST_MARK = 0xfe10;
	private static final int DATASET_MARK = 0xfe01;
	private static final int VERSION = 0x0fa0;

	// variant codes of the values
	private static final int V_NULL = 0x00;
	private static final int V_INT = 0x03;
	private static final int V_DOUBLE = 0x05;
	private static final int V_CURRENCY = 0x06;
	private static final int V_DATE = 0x07;
	private static final int V_STRING = 0x08;
	private static final int V_BLOB = 0x0d;

	// where the cell values of a row come from
	private static final int CURRENT = 0;
	private static final int SAVED = 1;
	private static final int REMOVED = 2;

	private static final int BUFFER_SIZE = 4096;

	/** Largest long whose currency form (value x 10000) still fits in 64 bits. */
	private static final long MAX_CURRENCY = Long.MAX_VALUE / 10000;

	/** Largest day number the reader accepts (9999-12-31). */
	private static final double MAX_DATE = 3652424;

	/** Days before each month in a common year; the reader's table. */
	private static final int MONTH_DAYS[] = new int[] { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 };

	private PlatformCodec platformCodec = new PlatformCodec();
	private byte[] buffer;

	public MiBinaryDataSerializer() {
	}

	/**
	 * Takes no properties; every name and value is ignored.
	 */
	public void setProperty(String name, Object value) {
	}

	/**
	 * The encoding argument is only logged. The stream is flushed but not closed. Any IOException
	 * is logged and rethrown as PlatformException.
	 */
	public void writeData(OutputStream out, PlatformData platformData, DataTypeChanger dataTypeChanger, String encoding) throws PlatformException {
		if (log.isDebugEnabled()) {
			try {
				log.debug("Writing data: this=" + this + ", charset=" + (encoding == null ? null : URLEncoder.encode(encoding, CHARSET)));
			} catch (UnsupportedEncodingException ignore) {
			}
		}

		try {
			write(out, platformData, dataTypeChanger);
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + CONTENT_TYPE, e);
			}
			throw new PlatformException("Could not serialize: contentType=" + CONTENT_TYPE, e);
		}
	}

	/**
	 * Binary output needs a byte stream, so writing to a character Writer always fails.
	 */
	public void writeData(Writer writer, PlatformData platformData, DataTypeChanger dataTypeChanger, String encoding) throws PlatformException {
		throw new UnsupportedOperationException("Unsupported content type: " + CONTENT_TYPE);
	}

	private void write(OutputStream out, PlatformData platformData, DataTypeChanger dataTypeChanger) throws IOException {
		DataOutputStream output = out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
		DataSetList dataSetList = platformData.getDataSetList();
		int dataSetCount = dataSetList.size();
		output.writeShort(1 + dataSetCount);

		// The variable list is written even when empty; the reader always expects it.
		VariableList variableList = platformData.getVariableList();
		int variableCount = variableList.size();
		if (log.isDebugEnabled()) {
			log.debug("Writing VariableList: count=" + variableCount + ", dataSetCount=" + dataSetCount);
		}
		ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream();
		DataOutputStream record = new DataOutputStream(recordBuffer);
		record.writeShort(variableCount);
		for (int i = 0; i < variableCount; i++) {
			Variable variable = variableList.get(i);
			writeName(record, variable.getName());
			// A file variable holds a path, which is written as text.
			int type = variable.getType() == 13 ? 2 : variable.getType();
			writeValue(record, type, variable.getObject(), variable, null, -1, -1, type);
		}
		writeList(output, recordBuffer);

		for (int i = 0; i < dataSetCount; i++) {
			writeDataSet(output, platformData, dataSetList.get(i), dataTypeChanger);
		}
		output.flush();
	}

	/**
	 * Mark, version, byte length of the name, constant list and column headers, then those, then
	 * the rows and four zero bytes that end them.
	 */
	private void writeDataSet(DataOutputStream output, PlatformData platformData, DataSet dataSet, DataTypeChanger dataTypeChanger) throws IOException {
		String alias = dataSet.getAlias();
		if (log.isDebugEnabled()) {
			log.debug("Writing DataSet: alias=" + (alias == null ? null : URLEncoder.encode(alias, CHARSET))
					+ ", columnCount=" + dataSet.getColumnCount() + ", rowCount=" + dataSet.getRowCount()
					+ ", removedRowCount=" + dataSet.getRemovedRowCount());
		}
		if (alias == null || alias.length() == 0) {
			throw new IOException("Invalid DataSet alias: " + alias);
		}

		int columnCount = dataSet.getColumnCount();
		int[] targetTypes = new int[columnCount];
		int normalCount = 0;
		for (int i = 0; i < columnCount; i++) {
			ColumnHeader column = dataSet.getColumn(i);
			targetTypes[i] = dataTypeChanger == null ? column.getDataType()
					: dataTypeChanger.getDataType(alias, column.getName(), column.getDataType());
			if (!column.isConstant()) normalCount++;
		}

		ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(headerBuffer);
		writeName(header, alias);

		// Constant columns: a list like the variable one, name and value each.
		ByteArrayOutputStream constantBuffer = new ByteArrayOutputStream();
		DataOutputStream constants = new DataOutputStream(constantBuffer);
		constants.writeShort(columnCount - normalCount);
		for (int i = 0; i < columnCount; i++) {
			ColumnHeader column = dataSet.getColumn(i);
			if (!column.isConstant()) continue;
			int headerType = column.getDataType();
			// A file constant goes out as its path; a file target on another constant keeps its type.
			int type = headerType == 13 ? 2 : targetTypes[i] == 13 ? headerType : targetTypes[i];
			writeName(constants, column.getName());
			writeValue(constants, type, ((ConstantColumnHeader) column).getValue(), null, dataSet, -1, i, headerType);
		}
		writeList(header, constantBuffer);

		// Normal columns in the DataSet's own order: name, column code, size, mask.
		header.writeShort(normalCount);
		for (int i = 0; i < columnCount; i++) {
			ColumnHeader column = dataSet.getColumn(i);
			if (column.isConstant()) continue;
			writeName(header, column.getName());
			header.writeShort(toColumnCode(targetTypes[i]));
			header.writeShort(Math.max(0, Math.min(column.getDataSize(), 0x7fff)));
			header.writeShort(0x0001);
		}

		output.writeShort(DATASET_MARK);
		output.writeShort(VERSION);
		writeLength(output, headerBuffer.size());
		headerBuffer.writeTo(output);

		writeRows(output, platformData, dataSet, targetTypes, sortColumnIndexes(dataSet));
		output.writeInt(0);
	}

	/**
	 * Save type 1 writes every row, 2 skips deleted rows, 3 skips normal and deleted rows, 4 writes
	 * only deleted rows, 5 skips normal rows. Removed rows follow for save types 1, 4 and 5.
	 */
	private void writeRows(DataOutputStream output, PlatformData platformData, DataSet dataSet, int[] targetTypes, int[] columnIndexes) throws IOException {
		int saveType = dataSet.getSaveType();
		if (saveType == DataSet.SAVE_TYPE_NONE) saveType = platformData.getSaveType();
		if (saveType == DataSet.SAVE_TYPE_NONE) saveType = DataSet.SAVE_TYPE_NORMAL;

		boolean checkingGetterDataIndex = dataSet.isCheckingGetterDataIndex();
		if (checkingGetterDataIndex) dataSet.setCheckingGetterDataIndex(false);
		try {
			int rowCount = dataSet.getRowCount();
			for (int row = 0; row < rowCount; row++) {
				int rowType = dataSet.getRowType(row);
				boolean skip;
				switch (saveType) {
					case DataSet.SAVE_TYPE_ALL: skip = false; break;
					case DataSet.SAVE_TYPE_UPDATED: skip = rowType == DataSet.ROW_TYPE_NORMAL || rowType == DataSet.ROW_TYPE_DELETED; break;
					case DataSet.SAVE_TYPE_DELETED: skip = rowType != DataSet.ROW_TYPE_DELETED; break;
					case DataSet.SAVE_TYPE_CHANGED: skip = rowType == DataSet.ROW_TYPE_NORMAL; break;
					default: skip = rowType == DataSet.ROW_TYPE_DELETED; break;
				}
				if (skip) continue;

				// row types 0, 1, 2, 3 become 0x01, 0x02, 0x04, 0x08; save type 2 marks every row 0x01
				int status = saveType == DataSet.SAVE_TYPE_NORMAL || rowType < 0 || rowType > 3 ? 0x01 : 1 << rowType;
				ByteArrayOutputStream rowBuffer = new ByteArrayOutputStream();
				DataOutputStream record = new DataOutputStream(rowBuffer);
				record.writeShort(status);
				writeCells(record, dataSet, targetTypes, columnIndexes, row, CURRENT);
				if (status == 0x04) {
					// Only save types 1, 3 and 5 reach here. The saved values follow with their own
					// count, which the reader takes as "saved values present".
					writeCells(record, dataSet, targetTypes, columnIndexes, row, SAVED);
				}
				writeLength(output, rowBuffer.size());
				rowBuffer.writeTo(output);
			}

			if (saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_DELETED || saveType == DataSet.SAVE_TYPE_CHANGED) {
				int removedRowCount = dataSet.getRemovedRowCount();
				for (int row = 0; row < removedRowCount; row++) {
					ByteArrayOutputStream rowBuffer = new ByteArrayOutputStream();
					DataOutputStream record = new DataOutputStream(rowBuffer);
					record.writeShort(0x08);
					writeCells(record, dataSet, targetTypes, columnIndexes, row, REMOVED);
					writeLength(output, rowBuffer.size());
					rowBuffer.writeTo(output);
				}
			}
		} finally {
			if (checkingGetterDataIndex) dataSet.setCheckingGetterDataIndex(true);
		}
	}

	/**
	 * The count of normal columns, then one value each in sorted column order. A file column
	 * (header type 13) holds a path, and the file's bytes are written instead.
	 */
	private void writeCells(DataOutputStream output, DataSet dataSet, int[] targetTypes, int[] columnIndexes, int row, int source) throws IOException {
		output.writeShort(columnIndexes.length);
		for (int i = 0; i < columnIndexes.length; i++) {
			int col = columnIndexes[i];
			Object value = source == CURRENT ? dataSet.getObject(row, col)
					: source == SAVED ? dataSet.getSavedData(row, col) : dataSet.getRemovedData(row, col);
			int headerType = dataSet.getColumn(col).getDataType();
			if (headerType == 13) {
				int type = targetTypes[col];
				writeFile(output, type == 2 ? V_STRING : type == 12 || type == 13 ? V_BLOB : V_NULL, value == null ? null : value.toString());
			} else {
				writeValue(output, targetTypes[col], value, null, dataSet, row, col, headerType);
			}
		}
	}

	/**
	 * Writes the variant code and payload for the target type. A null raw value is always 0x0000.
	 * The value is converted by the variable when one is given, otherwise by the DataSet's current
	 * converter (row -1 for constants).
	 */
	private void writeValue(DataOutputStream output, int type, Object value, Variable variable, DataSet dataSet, int row, int col, int headerType) throws IOException {
		if (value == null) {
			output.writeShort(V_NULL);
			return;
		}
		DataSetDataConverter converter = variable == null ? dataSet.getCurrentDataConverter() : null;
		switch (type) {
			case 3: {
				output.writeShort(V_INT);
				output.writeInt(variable != null ? variable.getInt() : converter.toInt(dataSet, row, col, value));
				break;
			}
			case 4: {
				// not toInt: a Boolean converts to 0 there
				output.writeShort(V_INT);
				output.writeInt((variable != null ? variable.getBoolean() : converter.toBoolean(dataSet, row, col, value)) ? 1 : 0);
				break;
			}
			case 5: {
				long longValue = variable != null ? variable.getLong() : converter.toLong(dataSet, row, col, value);
				if (longValue > MAX_CURRENCY || longValue < -MAX_CURRENCY) {
					writeString(output, String.valueOf(longValue));
				} else {
					output.writeShort(V_CURRENCY);
					output.writeLong(longValue * 10000);
				}
				break;
			}
			case 6: {
				// through the text, so 0.1f becomes 0.1 and not 0.10000000149011612
				float floatValue = variable != null ? variable.getFloat() : converter.toFloat(dataSet, row, col, value);
				output.writeShort(V_DOUBLE);
				output.writeDouble(Double.parseDouble(String.valueOf(floatValue)));
				break;
			}
			case 7: {
				output.writeShort(V_DOUBLE);
				output.writeDouble(variable != null ? variable.getDouble() : converter.toDouble(dataSet, row, col, value));
				break;
			}
			case 8: {
				BigDecimal decimal = variable != null ? variable.getBigDecimal() : converter.toBigDecimal(dataSet, row, col, value);
				writeString(output, decimal == null ? null : decimal.toString());
				break;
			}
			case 9:
			case 10:
			case 11: {
				writeDate(output, variable != null ? variable.getDateTime() : converter.toDateTime(dataSet, row, col, value));
				break;
			}
			case 12:
			case 13: {
				byte[] bytes = variable != null ? variable.getBlob() : converter.toBlob(dataSet, row, col, value, dataSet.getCharset());
				if (bytes == null) {
					output.writeShort(V_NULL);
				} else {
					output.writeShort(V_BLOB);
					writeLength(output, bytes.length);
					output.write(bytes);
				}
				break;
			}
			default: {
				String text = variable != null ? variable.getString() : converter.toString(dataSet, row, col, value, headerType, dataSet.getCharset());
				writeString(output, text == null ? null : platformCodec.encode(text));
				break;
			}
		}
	}

	private void writeString(DataOutputStream output, String value) throws IOException {
		if (value == null) {
			output.writeShort(V_NULL);
		} else {
			byte[] bytes = value.getBytes(CHARSET);
			output.writeShort(V_STRING);
			writeLength(output, bytes.length);
			output.write(bytes);
		}
	}

	/**
	 * The local Gregorian calendar fields, whatever the default locale's calendar, as a day number counted like the reader (0001-01-01 is 366) plus the
	 * time of day as a fraction. Milliseconds are dropped; dates the reader cannot hold (BC, after
	 * 9999-12-31) are written as null.
	 */
	private void writeDate(DataOutputStream output, Date date) throws IOException {
		if (date == null) {
			output.writeShort(V_NULL);
			return;
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		long year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		boolean leapYear = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
		long days = year * 365 + year / 4 - year / 100 + year / 400 + MONTH_DAYS[month]
				+ calendar.get(Calendar.DAY_OF_MONTH) - (month < 2 && leapYear ? 1 : 0);
		int seconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
		double value = days + seconds / 86400d;
		if (calendar.get(Calendar.ERA) == GregorianCalendar.BC || value > MAX_DATE) {
			output.writeShort(V_NULL);
		} else {
			output.writeShort(V_DATE);
			output.writeDouble(value);
		}
	}

	/**
	 * The file's bytes under the given code. A null path, an unreadable file or a null code is
	 * written as null.
	 */
	private void writeFile(DataOutputStream output, int code, String path) throws IOException {
		File file = path == null ? null : new File(path);
		if (code == V_NULL || file == null || !file.canRead()) {
			output.writeShort(V_NULL);
			return;
		}
		long length = file.length();
		if (length > 0x7fffffffL) {
			throw new IOException("File too large: " + file);
		}
		output.writeShort(code);
		writeLength(output, (int) length);
		FileInputStream input = new FileInputStream(file);
		try {
			byte[] bytes = getBuffer();
			long left = length;
			for (int n; left > 0 && (n = input.read(bytes, 0, (int) Math.min(bytes.length, left))) != -1; left -= n) {
				output.write(bytes, 0, n);
			}
			if (left > 0) {
				throw new IOException("File shrank while writing: " + file);
			}
		} finally {
			input.close();
		}
		if (log.isDebugEnabled()) {
			log.debug("Load data from file: file=" + file);
		}
	}

	/**
	 * Mark 0xFE10, version, byte length of the list, then the list (its count and entries).
	 */
	private void writeList(DataOutputStream output, ByteArrayOutputStream list) throws IOException {
		output.writeShort(LIST_MARK);
		output.writeShort(VERSION);
		writeLength(output, list.size());
		list.writeTo(output);
	}

	private void writeName(DataOutputStream output, String name) throws IOException {
		byte[] bytes = name.getBytes(CHARSET);
		if (bytes.length > 0x7fff) {
			throw new IOException("Name too long: " + bytes.length + " bytes");
		}
		output.writeShort(bytes.length);
		output.write(bytes);
	}

	/**
	 * Below 0x8000 a short; otherwise an int with the top bit set.
	 */
	private void writeLength(DataOutputStream output, int length) throws IOException {
		if (length < 0x8000) {
			output.writeShort(length);
		} else {
			output.writeInt(0x80000000 | length);
		}
	}

	/**
	 * Positions of the normal columns sorted by name, ignoring case; a name goes before the first
	 * strictly greater one, so equal names keep their order. The reader sorts the same way.
	 */
	private int[] sortColumnIndexes(DataSet dataSet) {
		List sorted = new ArrayList();
		int columnCount = dataSet.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			ColumnHeader column = dataSet.getColumn(i);
			if (column.isConstant()) continue;
			String name = column.getName();
			int k = 0;
			while (k < sorted.size() && name.compareToIgnoreCase(dataSet.getColumn(((Integer) sorted.get(k)).intValue()).getName()) >= 0) k++;
			sorted.add(k, new Integer(i));
		}
		int[] indexes = new int[sorted.size()];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = ((Integer) sorted.get(i)).intValue();
		}
		return indexes;
	}

	private int toColumnCode(int type) {
		switch (type) {
			case 3:
			case 4: return 0x02;
			case 5: return 0x05;
			case 6:
			case 7: return 0x04;
			case 9:
			case 10:
			case 11: return 0x08;
			case 12:
			case 13: return 0x09;
			default: return 0x01;
		}
	}

	private byte[] getBuffer() {
		if (buffer == null) {
			buffer = new byte[BUFFER_SIZE];
		}
		return buffer;
	}
}
