/*
 * Serializes a PlatformData object into a text stream of records, each ending with the record
 * separator: a header record naming the format and optional charset, one record per variable, then
 * for each data set a name record, column records and one record per row. The OutputStream entry
 * point wraps the stream in a writer and delegates to the Writer entry point. That entry point
 * runs write, which calls the header, variable and data set writers in that order and then
 * flushes. Fields within a record are separated by the unit separator and binary values are
 * Base64-encoded. An optional DataTypeChanger can replace each column's data type before columns
 * and rows are written.
 */
package com.talrifen.xapi.tx.impl;

import com.talrifen.xapi.data.ColumnHeader;
import com.talrifen.xapi.data.ConstantColumnHeader;
import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.DataSetList;
import com.talrifen.xapi.data.DataTypes;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.VariableList;
import com.talrifen.xapi.tx.DataSerializer;
import com.talrifen.xapi.tx.DataTypeChanger;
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

public class PlatformSsvExtDataSerializer implements DataSerializer
{
	private Log log = LogFactory.getLog(PlatformSsvExtDataSerializer.class);
	
	/**
	 * Size of the chunk loadFile reads per call; it limits one read, not the size of a file.
	 */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Used only by encode, which applies it to type 2 string values.
	 */
	private PlatformCodec platformCodec = new PlatformCodec();
	/**
	 * Allocated on first use by getBuffer and reused by every later loadFile call on this
	 * instance.
	 */
	private byte[] buffer;

	// record separator, unit separator and marker for a null string
	private char rs = 0x1e;
	private char us = 0x1f;
	private char etx = 0x03;
	
	/**
	 * Accepts and ignores every property; no key changes the output.
	 */
	public void setProperty(String key, Object value)
	{
	}

	/**
	 * A null charset gives the platform default encoding, otherwise the named one. An unknown name
	 * makes the OutputStreamWriter constructor throw UnsupportedEncodingException, which is logged
	 * and rethrown as PlatformException. The charset string is also passed on so the header record
	 * can name it.
	 */
	public void writeData(OutputStream out, PlatformData platformData, DataTypeChanger dataTypeChanger, String charset) throws PlatformException
	{
		if( log.isDebugEnabled() ) {
			try {
				// The charset is URL-encoded before it is logged; the catch stays empty because
				// UTF-8 is always supported by the Java platform.
				log.debug("Writing data: this=" + this + ", charset=" + (charset != null? URLEncoder.encode(charset, "UTF-8") : null));
			} catch (UnsupportedEncodingException e) {
			}
		}
		try
		{
			// The writer is not closed here; write only flushes it, so the caller's stream stays
			// open.
			OutputStreamWriter writer = (charset == null ? new OutputStreamWriter(out) : new OutputStreamWriter(out, charset));
			writeData(writer, platformData, dataTypeChanger, charset);
		}
		catch (UnsupportedEncodingException e)
		{
			if( log.isErrorEnabled() ) {
				try {
					log.error("Unsupported charset: " + (charset != null? URLEncoder.encode(charset, "UTF-8") : null), e);
				} catch (UnsupportedEncodingException e1) {
				}
			}
			throw new PlatformException("Unsupported charset: " + charset, e);
		}
	}

	/**
	 * Any IOException from the writers below, including the one raised for an unknown column type,
	 * is logged and rethrown as PlatformException tagged with the PlatformSsv content type. Here
	 * the charset only goes into the header record; it does not change how the Writer encodes.
	 */
	public void writeData(Writer out, PlatformData platformData, DataTypeChanger dataTypeChanger, String charset) throws PlatformException
	{
		if( log.isDebugEnabled() ) {
			try {
				log.debug("Writing data: this=" + this + ", charset=" + (charset != null? URLEncoder.encode(charset, "UTF-8") : null));
			} catch (UnsupportedEncodingException e) {
			}
		}
		try
		{
			write(out, platformData, dataTypeChanger, charset);
		}
		catch (IOException e)
		{
			String contentType = "PlatformSsv";
			if( log.isErrorEnabled() ) {
				log.error("Could not serialize: contentType="+contentType, e);
			}
			throw new PlatformException("Could not serialize: contentType="+contentType, e);
		}
	}

	/**
	 * Records go straight to out as they are built, so the order header, variables, data sets is
	 * the order in the stream. The whole payload sits between a fixed opening markup string and
	 * the closing one.
	 */
	private void write(Writer out, PlatformData platformData, DataTypeChanger dataTypeChanger, String charset) throws IOException
	{
		out.write("<!--[if lt IE 9]><comment><![endif]--><noscript>");
		writeHeader(out, platformData, charset);
		writeVariableList(out, platformData, dataTypeChanger);
		writeDataSetList(out, platformData, dataTypeChanger);
		out.write("</noscript></comment>");
		// Pushes out any characters the writer still holds, without closing the caller's stream.
		out.flush();
	}

	/**
	 * Writes SSV or SSV:charset; for example, charset UTF-8 gives the record SSV:UTF-8 followed by
	 * the record separator. platformData is not used.
	 */
	private void writeHeader(Writer out, PlatformData platformData, String charset) throws IOException
	{
		if( charset == null )
			writeString(out, "SSV");
		else
			writeString(out, "SSV:" + charset);
	}

	private void writeVariableList(Writer out, PlatformData platformData, DataTypeChanger dataTypeChanger) throws IOException
	{
		VariableList variableList = platformData.getVariableList();
		int count = variableList.size();
		if( log.isDebugEnabled() ) {
			log.debug("Writing VariableList: count=" + count);
		}
		// An empty list writes nothing and there is no count record, so the next record is the
		// first data set's.
		if( count <= 0 )
			return;
		for( int i=0; i<count; i++ ) {
			Variable variable = variableList.get(i);
			writeVariable(out, variable, dataTypeChanger);
		}
	}

	/**
	 * Binary types take the Base64 path and all others the string path, each giving one record of
	 * the form name:type=value. The dataTypeChanger is not applied to variables.
	 */
	private void writeVariable(Writer out, Variable variable, DataTypeChanger dataTypeChanger) throws IOException
	{
		int type = variable.getType();
		if( DataTypes.isBinary(type) ) {
			writeBinaryVariable(out, variable);
		}
		else {
			writeStringVariable(out, variable);
		}
	}

	private void writeStringVariable(Writer out, Variable variable) throws IOException
	{
		String name = variable.getName();
		String type = getDataType(variable.getType());
		String value = getStringValue(variable);
		int valueSize = (value == null? 0 : value.length());
		// Capacity of 32 plus the value length is only a sizing hint.
		StringBuffer sb = new StringBuffer(32 + valueSize);
		// A null value still produces a record. For type 2 it ends with the etx marker so it
		// differs from an empty string; for example, name x gives x:typename= followed by etx.
		// Other types end right after the equals sign.
		if( value == null ) {
			if( variable.getType() == 2 )
				sb.append(name).append(':').append(type).append('=').append(etx);
			else
				sb.append(name).append(':').append(type).append('=');
		}
		else
			sb.append(name).append(':').append(type).append('=').append(value);
		writeString(out, sb.toString());
	}

	/**
	 * A null blob gives name:type= with nothing after it, the same record as an empty value.
	 */
	private void writeBinaryVariable(Writer out, Variable variable) throws IOException
	{
		String name = variable.getName();
		String type = getDataType(variable.getType());
		byte[] value = getBinaryValue(variable);
		if( value == null ) {
			StringBuffer sb = new StringBuffer(32);
			sb.append(name).append(':').append(type).append('=');
			writeString(out, sb.toString());
		}
		else {
			String encoded = Base64.encodeBytes(value, 8);
			int valueSize = (encoded == null? 0 : encoded.length());
			StringBuffer sb = new StringBuffer(32 + valueSize);
			sb.append(name).append(':').append(type).append('=');
			// Guards against encodeBytes returning null; that case gives the same record as a null
			// blob.
			if( encoded != null )
				sb.append(encoded);
			writeString(out, sb.toString());
		}
	}

	/**
	 * Type 4 is read with getBoolean and written as 1 or 0, so it never yields null. Type 2
	 * strings pass through encode, and other types return getString unchanged.
	 */
	private String getStringValue(Variable variable)
	{
		int type = variable.getType();
		if( type == 4 ) {
			return (variable.getBoolean()? "1" : "0");
		}
		else {
			String value = variable.getString();
			if( value == null )
				return value;
			if( type == 2 ) {
				return encode(value);
			}
			else
				return value;
		}
	}

	private byte[] getBinaryValue(Variable variable)
	{
		return variable.getBlob();
	}

	private void writeDataSetList(Writer out, PlatformData platformData, DataTypeChanger dataTypeChanger) throws IOException
	{
		DataSetList dataSetList = platformData.getDataSetList();
		int count = dataSetList.size();
		if( log.isDebugEnabled() ) {
			log.debug("Writing DataSetList: count=" + count);
		}
		// Every data set after the first is preceded by an empty record, a lone record separator,
		// which marks the boundary between two data sets.
		for( int i=0; i<count; i++ ) {
			if( i > 0 ) {
				writeString(out, "");
			}
			DataSet dataSet = dataSetList.get(i);
			writeDataSet(out, platformData, dataSet, dataTypeChanger);
		}
	}

	/**
	 * The per-column type array is computed once here and shared by the column and row writers, so
	 * both describe each column with the same type.
	 */
	private void writeDataSet(Writer out, PlatformData platformData, DataSet dataSet, DataTypeChanger dataTypeChanger) throws IOException
	{
		String name = dataSet.getName();
		String alias = dataSet.getAlias();
		if( log.isDebugEnabled() ) {
			log.debug("Writing DataSet: name=" + (name != null? URLEncoder.encode(name, "UTF-8"):null) + ", alias=" + (alias != null? URLEncoder.encode(alias, "UTF-8"):null) + ", columnCount=" + dataSet.getColumnCount() + ", rowCount=" + dataSet.getRowCount() + ", removedRowCount=" + dataSet.getRemovedRowCount());
		}
		// The alias, not the name, is written; a null alias gives Dataset:null.
		writeString(out, "Dataset:" + alias);
		int[] dataTypes = getTargetDataTypes(dataSet, dataTypeChanger);
		writeColumns(out, dataSet, dataTypes);
		writeRows(out, platformData, dataSet, dataTypes);
	}

	/**
	 * Normal and constant columns go into separate buffers in column order. The _Const_ record is
	 * written before the _RowType_ record, and either is skipped when it has no columns. Each
	 * entry starts with the unit separator, so the prefix is followed directly by a separator. Any
	 * other column type aborts with IOException.
	 */
	private void writeColumns(Writer out, DataSet dataSet, int[] dataTypes) throws IOException
	{
		int count = dataSet.getColumnCount();
		StringBuffer defaultBuffer = new StringBuffer();
		StringBuffer constantBuffer = new StringBuffer();
		for( int i=0; i<count; i++ ) {
			ColumnHeader header = dataSet.getColumn(i);
			int dataType = dataTypes[i];
			if( header.getType() == ColumnHeader.TYPE_NORMAL ) {
				writeDefaultColumnHeader(defaultBuffer, header, dataType);
			}
			else if( header.getType() == ColumnHeader.TYPE_CONSTANT ) {
				writeConstantColumnHeader(constantBuffer, dataSet, header, dataType);
			}
			else {
				throw new IOException("Invalid column type: " + header.getType());
			}
		}
		if( constantBuffer.length() > 0 )
			writeString(out, "_Const_"+constantBuffer.toString());
		if( defaultBuffer.length() > 0 )
			writeString(out, "_RowType_"+defaultBuffer.toString());
	}

	/**
	 * Appends separator then name:type(size); for example, column id with type name T and size 10
	 * gives the separator followed by id:T(10).
	 */
	private void writeDefaultColumnHeader(StringBuffer sb, ColumnHeader header, int dataType) throws IOException
	{
		String name = header.getName();
		String type = getDataType(dataType);
		int dataSize = header.getDataSize();
		sb.append(us);
		sb.append(name);
		sb.append(':');
		sb.append(type);
		sb.append('(');
		sb.append(dataSize);
		sb.append(')');
	}

	/**
	 * The casts to ConstantColumnHeader rely on writeColumns having checked TYPE_CONSTANT first.
	 */
	private void writeConstantColumnHeader(StringBuffer sb, DataSet dataSet, ColumnHeader header, int dataType) throws IOException
	{
		if( DataTypes.isBinary(dataType) ) {
			writeBinaryColumnHeader(sb, dataSet, (ConstantColumnHeader)header, dataType);
		}
		else {
			writeStringColumnHeader(sb, dataSet, (ConstantColumnHeader)header, dataType);
		}
	}

	private void writeStringColumnHeader(StringBuffer sb, DataSet dataSet, ConstantColumnHeader header, int dataType) throws IOException
	{
		// A constant column of type 13 is described with the name of type 2 instead of the name
		// getDataType gives 13, and its value is the header's string, not the contents of a file.
		if( dataType == 13 )
			dataType = 2;
		String name = header.getName();
		String type = getDataType(dataType);
		int dataSize = header.getDataSize();
		// The value lookup uses the header's own data type, not the possibly changed dataType, to
		// choose between boolean, encoded and plain output.
		String value = getStringValue(dataSet, header);
		sb.append(us);
		sb.append(name);
		sb.append(':');
		sb.append(type);
		sb.append('(');
		sb.append(dataSize);
		sb.append(')');
		sb.append('=');
		// Unlike variables and row cells, a null constant adds nothing after the equals sign, even
		// for type 2.
		if( value != null )
			sb.append(value);
	}

	private void writeBinaryColumnHeader(StringBuffer sb, DataSet dataSet, ConstantColumnHeader header, int dataType) throws IOException
	{
		String name = header.getName();
		String type = getDataType(dataType);
		int dataSize = header.getDataSize();
		byte[] value = getBinaryValue(dataSet, header);
		sb.append(us);
		sb.append(name);
		sb.append(':');
		sb.append(type);
		sb.append('(');
		sb.append(dataSize);
		sb.append(')');
		sb.append('=');
		if( value != null )
			sb.append(Base64.encodeBytes(value, 8));
	}

	/**
	 * Mirrors the variable lookup but reads the constant through the header, with the data set as
	 * the argument.
	 */
	private String getStringValue(DataSet dataSet, ConstantColumnHeader header)
	{
		int type = header.getDataType();
		if( type == 4 ) {
			return (header.getBooleanValue(dataSet)? "1" : "0");
		}
		else {
			String value = header.getStringValue(dataSet);
			if( value == null )
				return value;
			if( type == 2 ) {
				return encode(value);
			}
			else
				return value;
		}
	}

	private byte[] getBinaryValue(DataSet dataSet, ConstantColumnHeader header)
	{
		return header.getBlobValue(dataSet);
	}

	/**
	 * The save type falls back from the data set to the PlatformData and then to SAVE_TYPE_NORMAL;
	 * for example, NONE on both gives NORMAL. It decides which rows writeRow skips, which tag
	 * letters appear, and whether O records and removed rows follow.
	 */
	private void writeRows(Writer out, PlatformData platformData, DataSet dataSet, int[] dataTypes) throws IOException
	{
		int saveType = dataSet.getSaveType();
		if( saveType == DataSet.SAVE_TYPE_NONE ) {
			saveType = platformData.getSaveType();
		}
		if( saveType == DataSet.SAVE_TYPE_NONE ) {
			saveType = DataSet.SAVE_TYPE_NORMAL;
		}
		
		int count = dataSet.getRowCount();
		if( log.isDebugEnabled() ) {
			log.debug("Writing rows: count=" + count);
		}
		// Getter index checking is switched off for both row loops and switched back on only if it
		// was on before.
		boolean checkingGetterDataIndex = dataSet.isCheckingGetterDataIndex();
		if( checkingGetterDataIndex ) {
			dataSet.setCheckingGetterDataIndex(false);
		}
		for( int i=0; i<count; i++ ) {
			writeRow(out, dataSet, dataTypes, i, saveType);
		}
		// Removed rows follow all live rows only for ALL, DELETED and CHANGED; NORMAL and UPDATED
		// leave them out.
		if( saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_DELETED || saveType == DataSet.SAVE_TYPE_CHANGED ) {
			count = dataSet.getRemovedRowCount();
			if( log.isDebugEnabled() ) {
				log.debug("Writing removed rows: removedCount=" + count);
			}
			for( int i=0; i<count; i++ ) {
				writeRemovedRow(out, dataSet, dataTypes, i);
			}
		}
		if( checkingGetterDataIndex ) {
			dataSet.setCheckingGetterDataIndex(true);
		}
	}

	private void writeRow(Writer out, DataSet dataSet, int[] dataTypes, int rowIndex, int saveType) throws IOException
	{
		int rowType = dataSet.getRowType(rowIndex);
		// The filter keeps: under ALL every row; under NORMAL all but deleted; under UPDATED all
		// but normal and deleted; under DELETED all but normal, inserted and updated; under
		// CHANGED all but normal. Any other save type value keeps every row.
		if( saveType == DataSet.SAVE_TYPE_ALL ) {
		}
		else if( saveType == DataSet.SAVE_TYPE_NORMAL ) {
			if( rowType == DataSet.ROW_TYPE_DELETED )
				return;
		}
		else if( saveType == DataSet.SAVE_TYPE_UPDATED ) {
			if( rowType == DataSet.ROW_TYPE_NORMAL || rowType == DataSet.ROW_TYPE_DELETED )
				return;
		}
		else if( saveType == DataSet.SAVE_TYPE_DELETED ) {
			if( rowType == DataSet.ROW_TYPE_NORMAL || rowType == DataSet.ROW_TYPE_INSERTED || rowType == DataSet.ROW_TYPE_UPDATED )
				return;
		}
		else if( saveType == DataSet.SAVE_TYPE_CHANGED ) {
			if( rowType == DataSet.ROW_TYPE_NORMAL )
				return;
		}
		
		StringBuffer sb = new StringBuffer();
		// Under NORMAL each row is tagged N whatever its row type; otherwise the tag is I, U, D or
		// N, following the row type.
		if( saveType == DataSet.SAVE_TYPE_NORMAL ) {
			sb.append('N');
		}
		else {
			if( rowType == DataSet.ROW_TYPE_INSERTED )
				sb.append('I');
			else if( rowType == DataSet.ROW_TYPE_UPDATED )
				sb.append('U');
			else if( rowType == DataSet.ROW_TYPE_DELETED )
				sb.append('D');
			else
				sb.append('N');
		}
		int count = dataSet.getColumnCount();
		for( int i=0; i<count; i++ ) {
			ColumnHeader header = dataSet.getColumn(i);
			// Constant columns were written once in the _Const_ record, so rows hold only normal
			// columns and their fields line up with the _RowType_ entries.
			if( header.isConstant() )
				continue;
			int columnDataType = header.getDataType();
			int dataType = dataTypes[i];
			// The changed type picks the encoding, while the column's stored type picks the
			// source: stored type 13 means the cell holds a filename whose contents are loaded.
			// For example, stored 13 changed to 2 gives the file text passed through encode, and
			// stored 13 left as 13 gives the file bytes in Base64.
			if( dataType == 13 || DataTypes.isBinary(dataType) ) {
				byte[] value = (columnDataType == 13? getBinaryValueFromFile(dataSet, rowIndex, i, dataType) : getBinaryValue(dataSet, rowIndex, i));
				if( value == null )
					sb.append(us);
				else {
					sb.append(us).append(Base64.encodeBytes(value, 8));
				}
			}
			else {
				String value = (columnDataType == 13? getStringValueFromFile(dataSet, rowIndex, i, dataType) : getStringValue(dataSet, rowIndex, i));
				// A null cell writes the separator alone, or the separator plus etx for type 2, so
				// every row keeps the same number of fields.
				if( value == null ) {
					if( dataType == 2 )
						sb.append(us).append(etx);
					else
						sb.append(us);
				}
				else
					sb.append(us).append(value);
			}
		}
		writeString(out, sb.toString());
		// Under ALL, UPDATED and CHANGED, an updated row is followed straight away by an O record
		// holding its saved values.
		if( saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_UPDATED || saveType == DataSet.SAVE_TYPE_CHANGED ) {
			if( rowType == DataSet.ROW_TYPE_UPDATED ) {
				writeSavedRow(out, dataSet, dataTypes, rowIndex);
			}
		}
	}

	/**
	 * Same field layout as writeRow, but reads the saved copy of each cell and always starts with
	 * O.
	 */
	private void writeSavedRow(Writer out, DataSet dataSet, int[] dataTypes, int rowIndex) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		sb.append('O');
		int count = dataSet.getColumnCount();
		for( int i=0; i<count; i++ ) {
			ColumnHeader header = dataSet.getColumn(i);
			if( header.isConstant() )
				continue;
			int columnDataType = header.getDataType();
			int dataType = dataTypes[i];
			if( dataType == 13 || DataTypes.isBinary(dataType) ) {
				byte[] value = (columnDataType == 13? getSavedBinaryValueFromFile(dataSet, rowIndex, i, dataType) : getSavedBinaryValue(dataSet, rowIndex, i));
				if( value == null )
					sb.append(us);
				else {
					sb.append(us).append(Base64.encodeBytes(value, 8));
				}
			}
			else {
				String value = (columnDataType == 13? getSavedStringValueFromFile(dataSet, rowIndex, i, dataType) : getSavedStringValue(dataSet, rowIndex, i));
				if( value == null ) {
					if( dataType == 2 )
						sb.append(us).append(etx);
					else
						sb.append(us);
				}
				else
					sb.append(us).append(value);
			}
		}
		writeString(out, sb.toString());
	}

	/**
	 * Same layout again, reading the removed-row store by its own index, and always tagged D.
	 */
	private void writeRemovedRow(Writer out, DataSet dataSet, int[] dataTypes, int rowIndex) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		sb.append('D');
		int count = dataSet.getColumnCount();
		for( int i=0; i<count; i++ ) {
			ColumnHeader header = dataSet.getColumn(i);
			if( header.isConstant() )
				continue;
			int columnDataType = header.getDataType();
			int dataType = dataTypes[i];
			if( dataType == 13 || DataTypes.isBinary(dataType) ) {
				byte[] value = (columnDataType == 13? getRemovedBinaryValueFromFile(dataSet, rowIndex, i, dataType) : getRemovedBinaryValue(dataSet, rowIndex, i));
				if( value == null )
					sb.append(us);
				else {
					sb.append(us).append(Base64.encodeBytes(value, 8));
				}
			}
			else {
				String value = (columnDataType == 13? getRemovedStringValueFromFile(dataSet, rowIndex, i, dataType) : getRemovedStringValue(dataSet, rowIndex, i));
				if( value == null ) {
					if( dataType == 2 )
						sb.append(us).append(etx);
					else
						sb.append(us);
				}
				else
					sb.append(us).append(value);
			}
		}
		writeString(out, sb.toString());
	}

	/**
	 * There is no early return on null here, but encode passes null through, so the result matches
	 * the other lookups.
	 */
	private String getStringValue(DataSet dataSet, int rowIndex, int columnIndex)
	{
		int type = dataSet.getColumn(columnIndex).getDataType();
		if( type == 4 ) {
			return (dataSet.getBoolean(rowIndex, columnIndex)? "1" : "0");
		}
		else {
			String value = dataSet.getString(rowIndex, columnIndex);
			if( type == 2 ) {
				return encode(value);
			}
			else
				return value;
		}
	}

	private byte[] getBinaryValue(DataSet dataSet, int rowIndex, int columnIndex)
	{
		return dataSet.getBlob(rowIndex, columnIndex);
	}

	private String getStringValueFromFile(DataSet dataSet, int rowIndex, int columnIndex, int dataType) throws IOException
	{
		// Only a target type of 2 loads the file; any other string type returns null, which the
		// caller writes as an empty field. The bytes are decoded with the platform default charset
		// before encode.
		if( dataType == 2 ) {
			String filename = dataSet.getString(rowIndex, columnIndex);
			byte[] value = loadFile(filename);
			if( log.isDebugEnabled() ) {
				// The log shows the array reference, not the file contents.
				log.debug("Loading data from file: filename=" + (filename != null? URLEncoder.encode(filename, "UTF-8"):null) + ", content=" + value);
			}
			return (value == null ? null : encode(new String(value)));
		}
		else {
			return null;
		}
	}

	private byte[] getBinaryValueFromFile(DataSet dataSet, int rowIndex, int columnIndex, int dataType) throws IOException
	{
		// Loads the file only for target types 12 and 13; other binary types give null, which
		// becomes an empty field.
		if( dataType == 12 || dataType == 13 ) {
			String filename = dataSet.getString(rowIndex, columnIndex);
			byte[] value = loadFile(filename);
			if( log.isDebugEnabled() ) {
				log.debug("Loading data from file: filename=" + (filename != null? URLEncoder.encode(filename, "UTF-8"):null) + ", content=" + value);
			}
			return value;
		}
		else {
			return null;
		}
	}

	/**
	 * Counterpart of the live-row lookup that reads the saved copy of the cell, with the same 1/0
	 * and encode rules.
	 */
	private String getSavedStringValue(DataSet dataSet, int rowIndex, int columnIndex)
	{
		int type = dataSet.getColumn(columnIndex).getDataType();
		if( type == 4 ) {
			return (dataSet.getSavedBooleanData(rowIndex, columnIndex)? "1" : "0");
		}
		else {
			String value = dataSet.getSavedStringData(rowIndex, columnIndex);
			if( type == 2 ) {
				return encode(value);
			}
			else
				return value;
		}
	}

	private byte[] getSavedBinaryValue(DataSet dataSet, int rowIndex, int columnIndex)
	{
		return dataSet.getSavedBlobData(rowIndex, columnIndex);
	}

	private String getSavedStringValueFromFile(DataSet dataSet, int rowIndex, int columnIndex, int dataType) throws IOException
	{
		if( dataType == 2 ) {
			String filename = dataSet.getSavedStringData(rowIndex, columnIndex);
			byte[] value = loadFile(filename);
			if( log.isDebugEnabled() ) {
				log.debug("Loading saved data from file: filename=" + (filename != null? URLEncoder.encode(filename, "UTF-8"):null) + ", content=" + value);
			}
			return (value == null ? null : encode(new String(value)));
		}
		else {
			return null;
		}
	}

	private byte[] getSavedBinaryValueFromFile(DataSet dataSet, int rowIndex, int columnIndex, int dataType) throws IOException
	{
		if( dataType == 12 || dataType == 13 ) {
			String filename = dataSet.getSavedStringData(rowIndex, columnIndex);
			byte[] value = loadFile(filename);
			if( log.isDebugEnabled() ) {
				log.debug("Loading saved data from file: filename=" + (filename != null? URLEncoder.encode(filename, "UTF-8"):null) + ", content=" + value);
			}
			return value;
		}
		else {
			return null;
		}
	}

	/**
	 * Reads removed-row data, indexed within the removed rows rather than the live rows.
	 */
	private String getRemovedStringValue(DataSet dataSet, int rowIndex, int columnIndex)
	{
		int type = dataSet.getColumn(columnIndex).getDataType();
		if( type == 4 ) {
			return (dataSet.getRemovedBooleanData(rowIndex, columnIndex)? "1" : "0");
		}
		else {
			String value = dataSet.getRemovedStringData(rowIndex, columnIndex);
			if( type == 2 ) {
				return encode(value);
			}
			else
				return value;
		}
	}

	private byte[] getRemovedBinaryValue(DataSet dataSet, int rowIndex, int columnIndex)
	{
		return dataSet.getRemovedBlobData(rowIndex, columnIndex);
	}

	private String getRemovedStringValueFromFile(DataSet dataSet, int rowIndex, int columnIndex, int dataType) throws IOException
	{
		if( dataType == 2 ) {
			String filename = dataSet.getRemovedStringData(rowIndex, columnIndex);
			byte[] value = loadFile(filename);
			if( log.isDebugEnabled() ) {
				log.debug("Loading removed data from file: filename=" + (filename != null? URLEncoder.encode(filename, "UTF-8"):null) + ", content=" + value);
			}
			return (value == null ? null : encode(new String(value)));
		}
		else {
			return null;
		}
	}

	private byte[] getRemovedBinaryValueFromFile(DataSet dataSet, int rowIndex, int columnIndex, int dataType) throws IOException
	{
		if( dataType == 12 || dataType == 13 ) {
			String filename = dataSet.getRemovedStringData(rowIndex, columnIndex);
			byte[] value = loadFile(filename);
			if( log.isDebugEnabled() ) {
				log.debug("Loading removed data from file: filename=" + (filename != null? URLEncoder.encode(filename, "UTF-8"):null) + ", content=" + value);
			}
			return value;
		}
		else {
			return null;
		}
	}

	/**
	 * Every record, header and empty records included, ends with the record separator; no other
	 * terminator is written.
	 */
	private void writeString(Writer out, String value) throws IOException
	{
		out.write(value);
		out.write(rs);
	}

	/**
	 * Without a changer each entry is the column's own type. With one, the changer gets the alias,
	 * the column name and the current type, and its result is used. The array is indexed by column
	 * position, constant columns included.
	 */
	private int[] getTargetDataTypes(DataSet dataSet, DataTypeChanger dataTypeChanger)
	{
		int count = dataSet.getColumnCount();
		int[] dataTypes = new int[count];
		for( int i=0; i<count; i++ ) {
			ColumnHeader header = dataSet.getColumn(i);
			if( dataTypeChanger == null ) {
				dataTypes[i] = header.getDataType();
			}
			else {
				dataTypes[i] = dataTypeChanger.getDataType(dataSet.getAlias(), header.getName(), header.getDataType());
			}
		}
		return dataTypes;
	}

	// maps data types that have no own SSV name onto the type written instead
	private String getDataType(int dataType)
	{
		// For example, a type 4 column is described with DataTypes.toStringType(3); types without
		// a mapping use their own name.
		if( dataType == 4 )
			return DataTypes.toStringType(3);
		if( dataType == 5 )
			return DataTypes.toStringType(8);
		if( dataType == 7 )
			return DataTypes.toStringType(6);
		if( dataType == 13 )
			return DataTypes.toStringType(12);
		return DataTypes.toStringType(dataType);
	}

	/**
	 * Null is returned unchanged, so callers may pass null strings; all other values go through
	 * platformCodec.
	 */
	private String encode(String value) {
		if( value == null )
			return value;
		return platformCodec.encode(value);
	}

	/**
	 * A null filename or an unreadable file gives null rather than an exception, which becomes an
	 * empty field; errors during reading still throw IOException.
	 */
	private byte[] loadFile(String filename) throws IOException
	{
		if( filename == null )
			return null;
		File file = new File(filename);
		if( !file.canRead() )
			return null;

		FileInputStream in = new FileInputStream(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// The buffer limits only each read; the ByteArrayOutputStream grows to the full file size.
		byte[] b = getBuffer();
		try {
			int len = 0;
			while( (len=in.read(b)) != -1 ) {
				out.write(b, 0, len);
			}
			out.close();
			return out.toByteArray();
		}
		finally {
			// The input stream is closed in finally even when a read fails.
			in.close();
		}
	}

	/**
	 * Allocates the buffer on the first call only and returns the same array afterwards.
	 */
	private byte[] getBuffer() {
		if( buffer == null )
			buffer = new byte[BUFFER_SIZE];
		return buffer;
	}
}
