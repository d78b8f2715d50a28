/*
 * Serializes a PlatformData object into an indented XML document with a declaration, a Root
 * element, a Parameters block for the variables, and one Dataset element per data set holding its
 * ColumnInfo and Rows. The two public writeData overloads are the entry points. The OutputStream
 * one wraps the stream in an OutputStreamWriter and hands it to the Writer one, which runs write
 * and turns any IOException into a PlatformException. Nesting depth is passed as an int through
 * every write method: each one raises it for its children and restores it for its closing tag, and
 * writeString or writeBinary turns it into leading tabs. An optional DataTypeChanger maps each
 * column to a target type, and that type decides both the written type name and whether a cell is
 * written as Base64 or as text.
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

/**
 * After construction, the only field that changes is buffer, which loadFile reuses for every file
 * it reads.
 */
public class PlatformXmlDataSerializer implements DataSerializer {
	
	/* Constant */
	private static final boolean NULL_IS_SINGLE_TAG 	= true;
	private static final boolean WRITE_NULL_VALUE 		= false;
	
	/**
	 * Line endings come from the JVM running the serializer, so the same data gives "\r\n" lines
	 * on Windows and "\n" lines elsewhere.
	 */
	private static final String NL = System.getProperty("line.separator");
	/**
	 * TABS[n] holds n tab characters, so writeString can index it directly for depths 1 to 5 and
	 * repeats TABS[1] from depth 6 up.
	 */
	private static final String TABS[] = new String[] { "", "\t", "\t\t", "\t\t\t", "\t\t\t\t", "\t\t\t\t\t" };
	
	/* Log */
	private Log log = LogFactory.getLog(PlatformXmlDataSerializer.class);
	
	/* Field */
	private static final String XML_NS 		= "http://www.talrifen.com/platform/dataset";
	private static final String VERSION 	= "5000";
	
	/**
	 * Size in bytes of the chunk loadFile reads at a time: 4096.
	 */
	private static final int BUFFER_SIZE 	= 4 * 1024;
	
	/**
	 * encode runs this codec first and passes its output to xmlCodec, so anything this codec
	 * produces is also encoded by xmlCodec.
	 */
	private PlatformCodec platformCodec 	= new PlatformCodec();
	private XmlCodec xmlCodec 				= new XmlCodec();
	
	/**
	 * Created on the first getBuffer call and then reused by every later file read on this
	 * instance.
	 */
	private byte[] buffer;

	public PlatformXmlDataSerializer() {
	}
		
	/* public method */
	public void setProperty(String name, Object value) {
		// skip
	}
	
	/**
	 * Fails before any byte is written if charset names no supported encoding, because the
	 * OutputStreamWriter constructor throws first.
	 */
	public void writeData(OutputStream out, PlatformData platformData, DataTypeChanger dataTypeChanger, String charset) throws PlatformException {
		// The charset is URL-encoded with UTF-8 only for the log text. Every Java platform
		// supports UTF-8, so the empty catch is not reached in practice.
		if (log.isDebugEnabled()) {					
			try {
				log.debug(new StringBuffer("Writing data: this=")
				.append(this)
				.append(", charset=").append((charset != null) ? URLEncoder.encode(charset, "UTF-8") : null)
				.toString());
			} catch (UnsupportedEncodingException e) {
						//skip
			}
		}
				
		// The only UnsupportedEncodingException here comes from the OutputStreamWriter
		// constructor. The Writer overload logs the same debug line a second time for one call.
		try {
			// A null charset writes in the platform default. The Writer overload accepts null and
			// then leaves the encoding out of the XML declaration.
			writeData(charset == null ? new OutputStreamWriter(out) : new OutputStreamWriter(out, charset), platformData, dataTypeChanger, charset);
		} 
		catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				try {
					log.error(new StringBuffer().append("Unsupported charset: ").append((charset != null) ? URLEncoder.encode(charset, "UTF-8") : null).toString(), e);
				} catch (UnsupportedEncodingException e1) {
					//skip
				}
			}
			
			// The failure is rethrown rather than swallowed, so callers always learn that nothing
			// was serialized.
			throw new PlatformException("Unsupported charset: " + charset, e);
		}
	}
	
	/**
	 * Here charset only labels the XML declaration and does not change how the writer encodes
	 * characters. The writer is flushed but never closed, so the caller keeps ownership of it.
	 */
	public void writeData(Writer writer, PlatformData platformData, DataTypeChanger dataTypeChanger, String charset) throws PlatformException {
		if (log.isDebugEnabled()) {
						
			try {
				log.debug(new StringBuffer("Writing data: this=")
				.append(this)
				.append(", charset=").append((charset != null) ? URLEncoder.encode(charset, "UTF-8") : null)
				.toString());
			} catch (UnsupportedEncodingException e) {
				//skip
			}
		}
		
		try {
			write(writer, platformData, dataTypeChanger, charset);
		} catch (IOException e) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error(new StringBuffer().append("Could not serialize: contentType=")
				.append(contentType).toString(), e);
			}
			
			throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}
	
	
	/* protected method */
	protected void write(Writer writer, PlatformData platformData, DataTypeChanger dataTypeChanger, String charset) throws IOException {	
		int depth = 0;		
		writeHeader(writer, platformData, charset, depth);
		writeBeginRoot(writer, depth++);
		
		writeVariableList(writer, platformData, dataTypeChanger, depth);
		// Depth trace: the header and <Root> are written at 0, and the post-increment leaves 1 for
		// Parameters and Datasets. This call still receives 1, then the post-decrement leaves 0
		// for </Root>.
		writeDataSetList(writer, platformData, dataTypeChanger, depth--);
		
		writeEndRoot(writer, depth);			
		// OutputStreamWriter keeps its own character buffer, so without this flush the tail of the
		// document could stay unwritten if the caller drops the writer without closing it.
		writer.flush();
	}
	
	protected void writeHeader(Writer writer, PlatformData platformData, String charset, int depth) throws IOException {		
		// A null charset leaves out the encoding attribute. For example, "UTF-8" gives <?xml
		// version="1.0" encoding="UTF-8"?>.
		if (charset == null) {
			writeString(writer, "<?xml version=\"1.0\"?>", depth);
		} else {
			writeString(writer,
					new StringBuffer()
							.append("<?xml version=\"1.0\" encoding=\"")
							.append(charset).append("\"?>")
							.toString(), depth);
		}
	}
	
	protected void writeBeginRoot(Writer writer, int depth) throws IOException {
		writeString(writer, "<Root xmlns=\"" + XML_NS + "\">", depth);
	}
	
	protected void writeEndRoot(Writer writer, int depth) throws IOException {
		writeString(writer, "</Root>", depth);
	}
	
	protected void writeVariableList(Writer writer, PlatformData platformData, DataTypeChanger dataTypeChanger, int depth) throws IOException {
		final VariableList variableList = platformData.getVariableList();
		final int count = variableList.size();
		
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append("Writing VariableList: count=").append(count).toString());
		}
		
		// Even an empty list writes a self-closing <Parameters/>, so this element always appears,
		// unlike data sets, which write nothing when there are none.
		if (count == 0) {
			writeString(writer, "<Parameters/>", depth);
		} else {
			// Each Parameter is written one level deeper. The pre-decrement on the closing tag
			// restores the caller's depth.
			writeString(writer, "<Parameters>", depth++);
			for (int i = 0; i < count; i++) {
				writeVariable(writer, variableList.get(i), dataTypeChanger, depth);
			}
			writeString(writer, "</Parameters>", --depth);
		}
	}
	
	protected void writeVariable(Writer writer, Variable variable, DataTypeChanger dataTypeChanger, int depth) throws IOException {
		// The variable's own type decides the branch here. Variables never pass through the
		// DataTypeChanger, which only affects data set columns.
		if (DataTypes.isBinary(variable.getType())) {	// Binary
			writeBinaryVariable(writer, variable, depth);
		} else {
			writeStringVariable(writer, variable, depth);
		}
	}
	
	protected void writeStringVariable(Writer writer, Variable variable, int depth) throws IOException {
		final String id = variable.getName();
		final String type = getDataType(variable.getType());
		final String v = getStringValue(variable);
		// A null value gives a self-closing Parameter, while an empty string gives <Parameter
		// ...></Parameter>. Only the value goes through getStringValue's encoding; id and type are
		// appended as they are.
		final int len = (v == null) ? 0 : v.length();
		
		final StringBuffer buffer = new StringBuffer(64 + len);
		buffer.append("<Parameter id=\"").append(id);
		buffer.append("\" type=\"").append(type);
		
		if (v == null) {
			buffer.append("\"/>");
		} else {
			buffer.append("\">").append(v);
			buffer.append("</Parameter>");
		}
		
		writeString(writer, buffer.toString(), depth);
	}
	
	protected void writeBinaryVariable(Writer writer, Variable variable, int depth) throws IOException {
		final String id = variable.getName();
		final String type = getDataType(variable.getType());
		final byte[] v = getBinaryValue(variable);
		
		// A null blob produces the same self-closing form as a null string. Otherwise the whole
		// element goes on one line, with a Base64 body and an encrypt attribute.
		if (v == null) {
			final StringBuffer buffer = new StringBuffer(64);
			buffer.append("<Parameter id=\"").append(id);
			buffer.append("\" type=\"").append(type);
			buffer.append("\"/>");
			writeString(writer, buffer.toString(), depth);
		} else {
			final String openTag = new StringBuffer(64).append("<Parameter id=\"").append(id).append("\" type=\"").append(type).append("\" encrypt=\"").append("base64").append("\">").toString();
			final String closeTag = "</Parameter>";
			writeBinary(writer, v, openTag, closeTag, depth);
		}
	}
	
	protected String getStringValue(Variable variable) {
		final int type = variable.getType();
		// The boolean check comes before the null check, so a type 4 variable always yields "1" or
		// "0" whatever its string value is. Only type 2 values are encoded; values of other types
		// are returned unencoded.
		if (type == 4) {	// boolean is written as 1/0
			return (variable.getBoolean()) ? "1" : "0";
		}
		
		final String v = variable.getString();
		if (v == null) {
			return v;
		}
		
		if (type == 2) {	// string
			return encode(v);
		}
		
		return v;
	}
	
	protected byte[] getBinaryValue(Variable variable) {
		return variable.getBlob();
	}
	
	protected void writeDataSetList(Writer writer, PlatformData platformData, DataTypeChanger dataTypeChanger, int depth) throws IOException {
		final DataSetList dataSetList = platformData.getDataSetList();
		final int dataSetCount = dataSetList.size();
		
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append("Writing DataSetList: count=").append(dataSetCount).toString());
		}
		
		// No element wraps the list. Each Dataset goes straight under Root at the same depth as
		// Parameters.
		for (int i = 0; i < dataSetCount; i++) {
			writeDataSet(writer, platformData, dataSetList.get(i), dataTypeChanger, depth);
		}
	}
	
	protected void writeDataSet(Writer writer, PlatformData platformData, DataSet dataSet, DataTypeChanger dataTypeChanger, int depth) throws IOException {
		final String name = dataSet.getName();
		final String alias = dataSet.getAlias();           
		
		if (log.isDebugEnabled()) {						
			log.debug(new StringBuffer()
			.append("Writing DataSet: name=")
			.append((name != null) ? URLEncoder.encode(name, "UTF-8") : null)
			.append(", alias=")
			.append((alias != null) ? URLEncoder.encode(alias, "UTF-8") : null)
			.append(", columnCount=")
			.append(dataSet.getColumnCount())
			.append(", rowCount=")
			.append(dataSet.getRowCount())
			.append(", removedRowCount=")
			.append(dataSet.getRemovedRowCount())
			.toString());
		}
		
		// The id attribute takes the alias, not the name, which only appears in the log. A null
		// alias is appended by StringBuffer as the text "null".
		writeString(writer, new StringBuffer().append("<Dataset id=\"").append(alias).append("\">").toString(), depth);
		
		// The target types are worked out once per data set and shared by the column headers and
		// every row, so a header's type and the encoding of its cells always agree.
		final int[] targetDataTypes = getTargetDataTypes(dataSet, dataTypeChanger);
		
		// ColumnInfo and Rows both go at depth+1. The post-decrement on the next call gives the
		// original depth back for </Dataset>.
		writeColumns(writer, dataSet, targetDataTypes, ++depth);
		writeRows(writer, platformData, dataSet, targetDataTypes, depth--);
		
		writeString(writer, "</Dataset>", depth);
	}
	
	protected void writeColumns(Writer writer, DataSet dataSet, int[] targetDataTypes, int depth) throws IOException {
		writeString(writer, "<ColumnInfo>", depth++);
		
		final int columnCount = dataSet.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			final ColumnHeader column = dataSet.getColumn(i);
			// The array is indexed by column position, in the same order getColumn uses.
			final int targetDataType = targetDataTypes[i];
			
			if (column.getType() == ColumnHeader.TYPE_NORMAL) {	// default column
				writeDefaultColumnHeader(writer, column, targetDataType, depth);
			} else if (column.getType() == ColumnHeader.TYPE_CONSTANT) {	// constant column
				writeConstantColumnHeader(writer, dataSet, column, targetDataType, depth);
			} else {
				// Only normal and constant columns are written. Any other column type stops the
				// whole document after <ColumnInfo> and the earlier headers have already been
				// written.
				throw new IOException(new StringBuffer("Invalid column type: ").append(column.getType()).toString());
			}
		}
		
		writeString(writer, "</ColumnInfo>", --depth);
	}
	
	protected void writeDefaultColumnHeader(Writer writer, ColumnHeader column, int targetDataType, int depth) throws IOException {
		final String id = column.getName();
		// The type name comes from the target type, not the column's own type. For example, a
		// target of 13 is written under the name of 12 and also gets encrypt="base64", which
		// matches how its row cells are written.
		final String type = getDataType(targetDataType);
		final int size = column.getDataSize();
		
		final StringBuffer buffer = new StringBuffer(64);
		buffer.append("<Column id=\"").append(id);
		buffer.append("\" type=\"").append(type);
		buffer.append("\" size=\"").append(size);
		
		if (targetDataType == 13 || DataTypes.isBinary(targetDataType)) { // Binary
			buffer.append("\" encrypt=\"").append("base64");
		}
		
		buffer.append("\"/>");
		writeString(writer, buffer.toString(), depth);
	}
	
	protected void writeConstantColumnHeader(Writer writer, DataSet dataSet, ColumnHeader column, int targetDataType, int depth) throws IOException {
		if (DataTypes.isBinary(targetDataType))	{ // Binary
			// The cast relies on writeColumns sending only TYPE_CONSTANT columns here.
			writeBinaryColumnHeader(writer, dataSet, (ConstantColumnHeader) column, targetDataType, depth);
		} else {
			writeStringColumnHeader(writer, dataSet, (ConstantColumnHeader) column, targetDataType, depth);
		}
	}
	
	protected void writeStringColumnHeader(Writer writer, DataSet dataSet, ConstantColumnHeader column, int targetDataType, int depth) throws IOException {
		// If target type 13 reaches the text branch, the header reports the name of type 2 instead
		// of the name of 12 that getDataType would give.
		if (targetDataType == 13) {
			targetDataType = 2;
		}
		final String id = column.getName();
		final String type = getDataType(targetDataType);
		final int size = column.getDataSize();
		// Encoding is decided by the column's own data type, not by targetDataType. When the value
		// is null, the value attribute is left out entirely.
		final String v = getStringValue(dataSet, column);
		final int len = (v == null) ? 0 : v.length();
		
		final StringBuffer buffer = new StringBuffer(64 + len);
		buffer.append("<ConstColumn id=\"").append(id);
		buffer.append("\" type=\"").append(type);
		buffer.append("\" size=\"").append(size);
		if (v != null) {
			buffer.append("\" value=\"").append(v);
		}			
		buffer.append("\"/>");
		writeString(writer, buffer.toString(), depth);		
	}

	protected void writeBinaryColumnHeader(Writer writer, DataSet dataSet, ConstantColumnHeader column, int targetDataType, int depth) throws IOException {
		final String id = column.getName();
		final String type = getDataType(targetDataType);
		final int size = column.getDataSize();	
		final byte[] v = getBinaryValue(dataSet, column);
		
		// A null blob drops the value attribute. Otherwise openTag ends inside value=" and
		// closeTag closes the quote, giving value="..."></ConstColumn>, unlike the self-closing
		// text form.
		if (v == null) {
			final StringBuffer buffer = new StringBuffer(64);
			buffer.append("<ConstColumn id=\"").append(id);
			buffer.append("\" type=\"").append(type);
			buffer.append("\" size=\"").append(size);
			buffer.append("\"/>");
			writeString(writer, buffer.toString(), depth);	
		} else {			
			final String openTag = new StringBuffer().append("<ConstColumn id=\"").append(id).append("\" type=\"").append(type).append("\" size=\"").append(size).append("\" encrypt=\"").append("base64").append("\" value=\"").toString();
			final String closeTag = "\"></ConstColumn>";
			writeBinary(writer, v, openTag, closeTag, depth);
		}
	}

	protected String getStringValue(DataSet dataSet, ConstantColumnHeader column) {
		final int type = column.getDataType();
		// Follows the same rules as the Variable overload: booleans become "1" or "0", type 2 is
		// encoded, and null passes through.
		if (type == 4) {
			return (column.getBooleanValue(dataSet)) ? "1" : "0";
		}

		final String v = column.getStringValue(dataSet);
		if (v == null) {
			return v;
		}
		
		if (type == 2) {		
			return encode(v);
		}
		
		return v;
	}

	protected byte[] getBinaryValue(DataSet dataSet, ConstantColumnHeader column) {
		return column.getBlobValue(dataSet);
	}

	protected void writeRows(Writer writer, PlatformData platformData, DataSet dataSet, int[] targetDataTypes, int depth) throws IOException {
		writeString(writer, "<Rows>", depth++);

		// 0 means not set: fall back to the platform data, then to 2
		int saveType = dataSet.getSaveType();
		// For example, if both the data set and the platform data report SAVE_TYPE_NONE, rows are
		// written as SAVE_TYPE_NORMAL.
		if (saveType == DataSet.SAVE_TYPE_NONE) {
			saveType = platformData.getSaveType();
			if (saveType == DataSet.SAVE_TYPE_NONE) {
				saveType = DataSet.SAVE_TYPE_NORMAL;
			}
		}
		
		final int rowCount = dataSet.getRowCount();
		
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append("Writing rows: count=").append(rowCount).toString());
		}		
		
		boolean isCheckingGetterDataIndex = dataSet.isCheckingGetterDataIndex();
		// Getter index checking is switched off for both row loops and switched back on afterwards
		// only if it was on before.
		if (isCheckingGetterDataIndex) {
			dataSet.setCheckingGetterDataIndex(false);
		}
		
		for (int i = 0; i < rowCount; i++) {
			writeRow(writer, dataSet, targetDataTypes, i, saveType, depth);
		}
		
		// Removed rows come after the live rows and only for these three save types. They are
		// always labelled type="delete".
		if (saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_DELETED || saveType == DataSet.SAVE_TYPE_CHANGED) {
			int removedRowCount = dataSet.getRemovedRowCount();
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer().append("Writing removed rows: removedCount=").append(removedRowCount).toString());
			}
			
			for (int i = 0; i < removedRowCount; i++) {
				// Here i counts removed rows, which have their own indices separate from the live
				// rows.
				writeRemovedRow(writer, dataSet, targetDataTypes, i, depth);
			}
		}
		

		if (isCheckingGetterDataIndex) {
			dataSet.setCheckingGetterDataIndex(true);
		}

		writeString(writer, "</Rows>", --depth);
	}

	protected void writeRow(Writer writer, DataSet dataSet, int[] targetDataTypes, int row, int saveType, int depth) throws IOException {
		// row types: 0 normal, 1 insert, 2 update, 3 delete
		final int rowType = dataSet.getRowType(row);
		
		// Row filter by save type: NORMAL drops deleted rows, UPDATED drops normal and deleted
		// rows, DELETED keeps only deleted rows, CHANGED drops normal rows, and ALL keeps every
		// row.
		if (saveType != DataSet.SAVE_TYPE_ALL) {
			if (saveType == DataSet.SAVE_TYPE_NORMAL) {
				if (rowType == DataSet.ROW_TYPE_DELETED) {
					return;
				}
			} else if (saveType == DataSet.SAVE_TYPE_UPDATED) {
				if (rowType == DataSet.ROW_TYPE_NORMAL || rowType == DataSet.ROW_TYPE_DELETED) {
					return;
				}
			} else if (saveType == DataSet.SAVE_TYPE_DELETED) {
				if (rowType == DataSet.ROW_TYPE_NORMAL || rowType == DataSet.ROW_TYPE_INSERTED || rowType == DataSet.ROW_TYPE_UPDATED) {
					return;
				}
			} else if (saveType == DataSet.SAVE_TYPE_CHANGED) {
				if (rowType == DataSet.ROW_TYPE_NORMAL) {
					return;
				}
			}
		}

		// Under NORMAL, rows carry no type attribute. Under other save types, inserted, updated
		// and deleted rows are labelled, and any other row type gets a plain <Row>.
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

		final int columnCount = dataSet.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			final ColumnHeader column = dataSet.getColumn(i);
			// Constant columns are skipped because their single value is already in ColumnInfo.
			if (!column.isConstant()) {
				final String id = column.getName();
				final int dataType = column.getDataType();
				final int targetDataType = targetDataTypes[i];

				// A source type of 13 means the cell holds a file name. For example, source 13
				// with target 12 writes the file's bytes as Base64, and source 13 with target 2
				// writes the file's text encoded.
				if (targetDataType == 13 || DataTypes.isBinary(targetDataType)) { // Binary
					final byte[] v = (dataType == 13) ? getBinaryValueFromFile(dataSet, row, i, targetDataType) : getBinaryValue(dataSet, row, i);
					// A null value writes no Col element at all, so a missing Col stands for null
					// and an empty Col for an empty value.
					if (v != null) {
						final String openTag = new StringBuffer().append("<Col id=\"").append(id).append("\">").toString();
						final String closeTag = "</Col>";
						writeBinary(writer, v, openTag, closeTag, depth);
					}
				} else {
					final String v = (dataType == 13) ? getStringValueFromFile(dataSet, row, i, targetDataType) : getStringValue(dataSet, row, i);
					if (v != null) {
						writeString(writer, new StringBuffer().append("<Col id=\"").append(id).append("\">").append(v).append("</Col>").toString(), depth);
					}
				}
			}
		}

		// The original values are nested inside the row only for updated rows, and only under ALL,
		// UPDATED or CHANGED.
		if ((saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_UPDATED || saveType == DataSet.SAVE_TYPE_CHANGED) && (rowType == DataSet.ROW_TYPE_UPDATED)) {
			writeSavedRow(writer, dataSet, targetDataTypes, row, depth);
		}

		writeString(writer, "</Row>", --depth);
	}

	protected void writeSavedRow(Writer writer, DataSet dataSet, int[] targetDataTypes, int row, int depth) throws IOException {
		// Uses the same column loop as writeRow, but reads each cell's saved value.
		writeString(writer, "<OrgRow>", depth++);

		final int columnCount = dataSet.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			ColumnHeader column = dataSet.getColumn(i);
			if (!column.isConstant()) {
				final String id = column.getName();
				final int dataType = column.getDataType();
				final int targetDataType = targetDataTypes[i];

				if (targetDataType == 13 || DataTypes.isBinary(targetDataType)) { // Binary
					final byte[] v = (dataType == 13) ? getSavedBinaryValueFromFile(dataSet, row, i, targetDataType) : getSavedBinaryValue(dataSet, row, i);
					if (v != null) {
						final String openTag = new StringBuffer().append("<Col id=\"").append(id).append("\">").toString();
						final String closeTag = "</Col>";
						writeBinary(writer, v, openTag, closeTag, depth);
					}
				} else {
					final String v = (dataType == 13) ? getSavedStringValueFromFile(dataSet, row, i, targetDataType) : getSavedStringValue(dataSet, row, i);
					if (v != null) {
						writeString(writer, new StringBuffer().append("<Col id=\"").append(id).append("\">").append(v).append("</Col>").toString(), depth);
					}
				}
			}
		}

		writeString(writer, "</OrgRow>", --depth);
	}

	protected void writeRemovedRow(Writer writer, DataSet dataSet, int[] targetDataTypes, int row, int depth) throws IOException {
		// Every removed row is written as a delete, whatever the save type, since writeRows only
		// calls this for ALL, DELETED or CHANGED.
		writeString(writer, "<Row type=\"delete\">", depth++);

		final int columnCount = dataSet.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			ColumnHeader column = dataSet.getColumn(i);
			if (!column.isConstant()) {
				final String id = column.getName();
				final int dataType = column.getDataType();
				final int targetDataType = targetDataTypes[i];

				if (targetDataType == 13 || DataTypes.isBinary(targetDataType)) { // Binary
					final byte[] v = (dataType == 13) ? getRemovedBinaryValueFromFile(dataSet, row, i, targetDataType) : getRemovedBinaryValue(dataSet, row, i);
					if (v != null) {
						final String openTag = new StringBuffer().append("<Col id=\"").append(id).append("\">").toString();
						final String closeTag = "</Col>";
						writeBinary(writer, v, openTag, closeTag, depth);
					}
				} else {
					final String v = (dataType == 13) ? getRemovedStringValueFromFile(dataSet, row, i, targetDataType) : getRemovedStringValue(dataSet, row, i);
					if (v != null) {
						writeString(writer, new StringBuffer().append("<Col id=\"").append(id).append("\">").append(v).append("</Col>").toString(), depth);
					}
				}
			}
		}
		
		writeString(writer, "</Row>", --depth);
	}

	protected String getStringValue(DataSet dataSet, int row, int column) {
		final int dataType = dataSet.getColumn(column).getDataType();
		// Booleans become "1" or "0" before anything else is read.
		if (dataType == 4) {
			return (dataSet.getBoolean(row, column)) ? "1" : "0";
		}

		final String v = dataSet.getString(row, column);
		// There is no null check before encode, but encode returns null for null, so a null cell
		// is still left out.
		if (dataType == 2) {
			return encode(v);
		} else {
			return v;
		}
	}

	protected byte[] getBinaryValue(DataSet dataSet, int row, int column) {
		return dataSet.getBlob(row, column);
	}

	protected String getStringValueFromFile(DataSet dataSet, int row, int column, int dataType) throws IOException {
		// dataType is the target type, and only type 2 reads the file. The bytes are turned into
		// text with the platform default charset and then encoded; any other target returns null,
		// so the cell is left out.
		if (dataType == 2) {
			// load from file
			final String filename = dataSet.getString(row, column);
			// Returns null when the name is null or the file is unreadable, which also leaves the
			// cell out.
			final byte[] src = loadFile(filename);

			// Appending the byte array logs its identity string, not its contents.
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer()
				.append("Loading data from file: filename=")
				.append((filename != null) ? URLEncoder.encode(filename, "UTF-8") : null).append(", content=").append(src)
				.toString());
			}
			return (src == null) ? null : encode(new String(src));
		} else {
			// skip
			return null;
		}
	}

	protected byte[] getBinaryValueFromFile(DataSet dataSet, int row, int column, int dataType) throws IOException {
		// Returns the file's raw bytes for target 12 or 13. Any other binary target returns null,
		// and the cell is left out.
		if (dataType == 12 || dataType == 13) { // binary or file
			// load from file
			final String filename = dataSet.getString(row, column);
			final byte[] src = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer().
				append("Loading data from file: filename=")
				.append((filename != null) ? URLEncoder.encode(filename, "UTF-8") : null)
				.append(", content=").append(src)
				.toString());
			}
			return src;
		} else {
			// skip
			return null;
		}
	}

	protected String getSavedStringValue(DataSet dataSet, int row, int column) {
		final int dataType = dataSet.getColumn(column).getDataType();
		// Same rules as getStringValue, but reads the saved copy of an updated row.
		if (dataType == 4) {
			return (dataSet.getSavedBooleanData(row, column)) ? "1" : "0";
		}

		final String v = dataSet.getSavedStringData(row, column);
		if (dataType == 2) {
			return encode(v);
		} else {
			return v;
		}
	}

	protected byte[] getSavedBinaryValue(DataSet dataSet, int row, int column) {
		return dataSet.getSavedBlobData(row, column);
	}

	protected String getSavedStringValueFromFile(DataSet dataSet, int row, int column, int dataType) throws IOException {
		// The saved data holds the file name, and its file is read the same way as for a live
		// cell.
		if (dataType == 2) {
			// load from file
			final String file = dataSet.getSavedStringData(row, column);
			final byte[] src = loadFile(file);

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer().append("Loading saved data from file: filename=").append((file != null) ? URLEncoder.encode(file, "UTF-8") : null).append(", content=").append(src).toString());
			}
			return (src == null) ? null : encode(new String(src));
		} else {
			// skip
			return null;
		}
	}

	protected byte[] getSavedBinaryValueFromFile(DataSet dataSet, int row, int column, int dataType) throws IOException {
		// Same as getBinaryValueFromFile, but the file name comes from the saved data.
		if (dataType == 12 || dataType == 13) { // binary or file
			// load from file
			final String file = dataSet.getSavedStringData(row, column);
			final byte[] src = loadFile(file);

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer()
				.append("Loading saved data from file: filename=")
				.append((file != null) ? URLEncoder.encode(file, "UTF-8") : null)
				.append(", content=").append(src)
				.toString());
			}
			return src;
		} else {
			// skip
			return null;
		}
	}

	protected String getRemovedStringValue(DataSet dataSet, int row, int column) {
		final int dataType = dataSet.getColumn(column).getDataType();
		// Same rules as getStringValue, but reads from the removed rows.
		if (dataType == 4) {
			return (dataSet.getRemovedBooleanData(row, column)) ? "1" : "0";
		}

		final String v = dataSet.getRemovedStringData(row, column);
		if (dataType == 2) {
			return encode(v);
		} else {
			return v;
		}
	}

	protected byte[] getRemovedBinaryValue(DataSet dataSet, int row, int column) {
		return dataSet.getRemovedBlobData(row, column);
	}

	protected String getRemovedStringValueFromFile(DataSet dataSet, int row, int column, int dataType) throws IOException {
		// The file name comes from the removed row's data. Only target 2 loads the file.
		if (dataType == 2) {
			// load from file
			final String file = dataSet.getRemovedStringData(row, column);
			final byte[] src = loadFile(file);

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer()
				.append("Loading removed data from file: filename=")
				.append((file != null) ? URLEncoder.encode(file, "UTF-8") : null)
				.append(", content=").append(src).toString());
			}
			return (src == null) ? null : encode(new String(src));
		} else {
			// skip
			return null;
		}
	}

	protected byte[] getRemovedBinaryValueFromFile(DataSet dataSet, int row, int column, int dataType) throws IOException {
		// The removed row's file is loaded for target 12 or 13 only.
		if (dataType == 12 || dataType == 13) { // binary or file
			// load from file
			final String file = dataSet.getRemovedStringData(row, column);
			final byte[] src = loadFile(file);

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer()
				.append("Loading removed data from file: filename=")
				.append((file != null) ? URLEncoder.encode(file, "UTF-8") : null)
				.append(", content=").append(src).toString());
			}
			return src;
		} else {
			// skip
			return null;
		}
	}
	
	protected void writeString(Writer writer, String data, int depth) throws IOException {
		// depth must not be negative, because a negative value fails when indexing TABS. For
		// example, depth 3 uses TABS[3], and depth 7 writes TABS[1] seven times.
		if (depth == 0) {
			writer.write(data);
			writer.write(NL);
		} else if (depth < 6) {
			writer.write(TABS[depth]);
			writer.write(data);
			writer.write(NL);
		} else {
			for (int i = 0; i < depth; i++) {
				writer.write(TABS[1]);
			}
			writer.write(data);
			writer.write(NL);
		}
	}
	
	/**
	 * Uses the same indent rules as writeString. The tag, the whole Base64 body and the closing
	 * tag always share one line.
	 */
	protected void writeBinary(Writer writer, byte[] data, String openTag, String closeTag, int depth) throws IOException {
		// option 8: encode without line breaks
		if (depth == 0) {
			writer.write(openTag);
			writer.write(Base64.encodeBytes(data, 8));
			writer.write(closeTag);
			writer.write(NL);
		} else if (depth < 6) {
			writer.write(TABS[depth]);
			writer.write(openTag);
			writer.write(Base64.encodeBytes(data, 8));
			writer.write(closeTag);
			writer.write(NL);
		} else {
			for (int i = 0; i < depth; i++) {
				writer.write(TABS[1]);
			}
			writer.write(openTag);
			writer.write(Base64.encodeBytes(data, 8));
			writer.write(closeTag);
			writer.write(NL);
		}
	}
	
	protected int[] getTargetDataTypes(DataSet dataSet, DataTypeChanger dataTypeChanger) {
		final int columnCount = dataSet.getColumnCount();
		final int[] targetDataTypes = new int[columnCount];

		for (int i = 0; i < columnCount; i++) {
			final ColumnHeader column = dataSet.getColumn(i);

			// Without a changer, every column keeps its own data type. With one, the changer is
			// asked per column, keyed by the data set alias, column name and current type.
			if (dataTypeChanger == null) {
				targetDataTypes[i] = column.getDataType();
			} else {
				targetDataTypes[i] = dataTypeChanger.getDataType(dataSet.getAlias(), column.getName(), column.getDataType());
			}
		}
		
		return targetDataTypes;
	}
	
	/**
	 * Maps 4, 5, 7 and 13 to the names of 3, 8, 6 and 12; for example, type 13 is written as the
	 * name of type 12. Every other type uses its own name.
	 */
	protected String getDataType(int type) {
		// some types are written under the name of another type
		if (type == 4) {
			return DataTypes.toStringType(3);
		}
		if (type == 5) {
			return DataTypes.toStringType(8);
		}
		if (type == 7) {
			return DataTypes.toStringType(6);
		}
		if (type == 13) {
			return DataTypes.toStringType(12);
		}
			
		return DataTypes.toStringType(type);
	}
	
	
	protected String encode(String src) {
		// Null passes straight through, so callers may hand in null values without checking.
		return (src == null) ? src : xmlCodec.encode(platformCodec.encode(src));
	}

	private byte[] loadFile(String filename) throws IOException {
		// A null name or an unreadable file yields null rather than an exception. A failed read
		// still throws IOException.
		if (filename == null) {
			return null;
		}
		
		final File file = new File(filename);
		if (file.canRead()) {
			final FileInputStream fis = new FileInputStream(file);
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// The shared buffer only holds each chunk briefly, because every chunk is copied into
			// bos before the next read.
			final byte[] buffer = getBuffer();
			try {
				int len = 0;
				while ((len = fis.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}
				bos.close();
				return bos.toByteArray();
			} finally {
				// The stream is closed in finally, so a failed read does not leave the file open.
				fis.close();
			}
		} else {
			return null;
		}
	}
	
	private byte[] getBuffer() {
		// Allocated on first use only, so instances that never load a file never create it.
		if (buffer == null) {
			buffer = new byte[BUFFER_SIZE];
		}
		return buffer;
	}
}
