/*
 * Writes parameters, datasets, their column headers and their rows as indented XML inside a single
 * Root element, streaming straight to a Writer. The field dataClass records what kind of item was
 * written last, and depth holds the current indentation. Each public write method uses them to
 * close the elements left open by the previous kind of item and open its own wrapper before
 * writing. The expected order is setCharset, setOutputStream or setWriter, writeHead, variables,
 * then datasets each followed by headers and rows, and finally writeTail. Values pass through the
 * JavaTypeDataConverter and TypeConverter; text is escaped and binary data is written as base64.
 */
package com.talrifen.xapi.tx.impl;

import com.talrifen.xapi.data.ColumnHeader;
import com.talrifen.xapi.data.ConstantColumnHeader;
import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.DataTypes;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.util.TypeConverter;
import com.talrifen.xapi.tx.JavaTypeDataConverter;
import com.talrifen.xapi.tx.JavaTypeDataSerializer;
import com.talrifen.xapi.tx.PlatformException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * XML 변환을 위한 {@link JavaTypeDataSerializer} 구현클래스
 */
public class PlatformXmlJavaTypeDataSerializer implements JavaTypeDataSerializer {
	
	/** Commons Logging instance. */
	private Log log = LogFactory.getLog(PlatformXmlJavaTypeDataSerializer.class);
	
	private static final boolean NULL_IS_SINGLE_TAG = true;
	private static final boolean WRITE_NULL_VALUE = false;
	
	/**
	 * Written after every element line, so the line breaks follow the platform running the
	 * serializer.
	 */
	private static final String NL = System.getProperty("line.separator");
	
	/**
	 * Indexed by depth for depths 0 to 5; writeString and writeBinary build deeper indents by
	 * repeating TABS[1].
	 */
	private static final String[] TABS = new String[] {
		"", "\t", "\t\t", "\t\t\t", "\t\t\t\t", "\t\t\t\t\t"
	};
	
	/**
	 * Namespace and version are written as the xmlns and ver attributes of Root in writeHead.
	 */
	private static final String XML_NS = "http://www.talrifen.com/platform/dataset";
	private static final String VERSION = "5000";
	
	/**
	 * Both codecs are used only by encode, which applies platformCodec first and xmlCodec second.
	 */
	private PlatformCodec platformCodec = new PlatformCodec();
	private XmlCodec xmlCodec = new XmlCodec();
	
	/** 출력 문자열 인코딩 */
	private String charset;
	/** 자바타입과 플랫폼 타입간 변환 클래스 */
	private JavaTypeDataConverter dataConverter;
	
	/** 출력 Writer */
	private Writer out;
	/** XML들여쓰기용 깊이 */
	private int depth;
	/** 마지막 출력된 리소스 Class */
	private Class dataClass;
	
	/** Column 헤더 정보 저장용 리스트 */
	private List columnHeaders = new ArrayList();
	
	/**
	 * Every key and value is ignored, so no property changes the output.
	 */
	public void setProperty(String key, Object value) {
		// ignore.
	}

	/**
	 * The charset is read by setOutputStream when it builds the writer, by writeHead for the XML
	 * declaration, and by the converters for text and blob values. It therefore has to be set
	 * before setOutputStream to affect the stream encoding.
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setDataConverter(JavaTypeDataConverter dataConverter) {
		this.dataConverter = dataConverter;
	}

	/**
	 * With no charset the OutputStreamWriter uses the platform default encoding. An unknown
	 * charset name raises UnsupportedEncodingException, which is logged and rethrown as
	 * PlatformException.
	 */
	public void setOutputStream(OutputStream out) throws PlatformException {
		try {
			if(this.charset == null) {
				this.out = new OutputStreamWriter(out);
			} else {
				this.out = new OutputStreamWriter(out, this.charset);
			}
		} catch (UnsupportedEncodingException e) {
			String type = "PlatformXml";
			if(this.log.isErrorEnabled()) {
				this.log.error(new StringBuffer()
						.append("Could not serialize: contentType=")
						.append(type).toString(), e);
			}
			throw new PlatformException(new StringBuffer()
				.append("Could not serialize: contentType=")
				.append(type).toString(), e);
		}
	}

	/**
	 * The writer is used as given, so its own encoding and the encoding named in the declaration
	 * by writeHead are not kept in step.
	 */
	public void setWriter(Writer out) throws PlatformException {
		this.out = out;
	}

	/**
	 * Runs at depth 0 before any other write, so the declaration and the Root start tag have no
	 * indent and every later element sits at depth 1 or deeper.
	 */
	public void writeHead() throws PlatformException {
		
		try {
			if(this.charset == null) {
				// Without a charset the declaration leaves out the encoding attribute.
				writeString(this.out, "<?xml version=\"1.0\"?>", this.depth);
			} else {
				writeString(this.out, new StringBuffer()
					.append("<?xml version=\"1.0\" encoding=\"")
					.append(this.charset).append("\"?>").toString(), this.depth);
			}
			
			writeString(this.out, new StringBuffer()
					.append("<Root xmlns=\"").append(XML_NS)
					.append("\" ver=\"").append(VERSION).append("\">").toString(), this.depth);
		} catch(IOException e) {
			String type = "PlatformXml";
			if(this.log.isErrorEnabled()) {
				this.log.error(new StringBuffer()
						.append("Could not serialize: contentType=")
						.append(type).toString(), e);
			}
			throw new PlatformException(new StringBuffer()
				.append("Could not serialize: contentType=")
				.append(type).toString(), e);
		}
	}

	/**
	 * Closes whatever the last write left open, then closes Root at depth 0 and flushes. After
	 * variables, depth 2 drops to 1 for Parameters and then to 0. After rows, depth 3 drops to 2
	 * for Rows, to 1 for Dataset and then to 0. If nothing was written, Root is closed straight
	 * away.
	 */
	public void writeTail() throws PlatformException {
		
		try {
			if(this.dataClass == Variable.class) {
				this.depth--;
				writeString(this.out, "</Parameters>", this.depth);
				this.depth--;
			} else if(this.dataClass == DataSet.class) {
				writeString(this.out, "</Dataset>", this.depth);
				this.depth--;
			} else if(this.dataClass == ColumnHeader.class
					|| this.dataClass == ConstantColumnHeader.class) {
				this.depth--;
				writeString(this.out, "</ColumnInfo>", this.depth);
				this.depth--;
				writeString(this.out, "</Dataset>", this.depth);
				this.depth--;
			} else if(this.dataClass == Object.class) {
				this.depth--;
				writeString(this.out, "</Rows>", this.depth);
				this.depth--;
				writeString(this.out, "</Dataset>", this.depth);
				this.depth--;
			}
			
			writeString(this.out, "</Root>", this.depth);
			// Flushing is needed because an OutputStreamWriter buffers characters, and without it
			// the end of the document could stay unwritten.
			this.out.flush();
		} catch(IOException e) {
			String type = "PlatformXml";
			if(this.log.isErrorEnabled()) {
				this.log.error(new StringBuffer()
						.append("Could not serialize: contentType=")
						.append(type).toString(), e);
			}
			throw new PlatformException(new StringBuffer()
				.append("Could not serialize: contentType=")
				.append(type).toString(), e);
		}
	}

	/**
	 * Parameters is opened only when nothing has been written yet: depth goes 0 to 1 for the tag
	 * and then to 2 for each Parameter. Later variables see dataClass set to Variable and add to
	 * the same element, so variables only get a Parameters wrapper when they come before any
	 * dataset.
	 */
	public void writeVariable(String name, int dataType, Object value) throws PlatformException {
		
		try {
			// separator writing
			if(this.dataClass == null) {
				this.depth++;
				writeString(this.out, "<Parameters>", this.depth);
				this.depth++;
			}
			
			// Binary types go out base64 encoded in writeBinaryVariable, and all others go out as
			// text.
			if(DataTypes.isBinary(dataType)) {
				writeBinaryVariable(name, dataType, value);
			} else {
				writeStringVariable(name, dataType, value);
			}
			
			this.dataClass = Variable.class;
		} catch(IOException e) {
			String type = "PlatformXml";
			if(this.log.isErrorEnabled()) {
				this.log.error(new StringBuffer()
						.append("Could not serialize: contentType=")
						.append(type).toString(), e);
			}
			throw new PlatformException(new StringBuffer()
				.append("Could not serialize: contentType=")
				.append(type).toString(), e);
		}
	}
	
	/**
	 * Each dataset first closes the previous section so that its Dataset tag lands at depth 1.
	 * From Parameters the depth drops from 2 to 1. As the first item it rises from 0 to 1. After
	 * headers or rows the depth drops from 3 through 2 to 1 while the inner element and Dataset
	 * are closed. The name is used as the id attribute.
	 */
	public void writeDataSet(String name) throws PlatformException {
		
		try {
			String id = name;
			if(this.log.isDebugEnabled()) {
				this.log.debug(new StringBuffer()
						.append("Writing DataSet: name=").append(name)
						.append(", alias=").append(id).toString());
			}
			
			// separator writing
			if(this.dataClass == Variable.class) {
				this.depth--;
				writeString(this.out, "</Parameters>", this.depth);
			} else if(this.dataClass == DataSet.class) {
				writeString(this.out, "</Dataset>", this.depth);
			} else if(this.dataClass == ColumnHeader.class
					|| this.dataClass == ConstantColumnHeader.class) {
				// Clearing the cached headers stops the next dataset's rows from being matched
				// against this dataset's columns.
				this.columnHeaders.clear();
				this.depth--;
				writeString(this.out, "</ColumnInfo>", this.depth);
				this.depth--;
				writeString(this.out, "</Dataset>", this.depth);
			} else if(this.dataClass == Object.class) {
				this.columnHeaders.clear();
				this.depth--;
				writeString(this.out, "</Rows>", this.depth);
				this.depth--;
				writeString(this.out, "</Dataset>", this.depth);
			} else {
				this.depth++;
			}
			
			writeString(this.out, new StringBuffer()
					.append("<Dataset id=\"").append(id).append("\">").toString(), this.depth);
			
			this.dataClass = DataSet.class;
		} catch(IOException e) {
			String type = "PlatformXml";
			if(this.log.isErrorEnabled()) {
				this.log.error(new StringBuffer()
						.append("Could not serialize: contentType=")
						.append(type).toString(), e);
			}
			throw new PlatformException(new StringBuffer()
				.append("Could not serialize: contentType=")
				.append(type).toString(), e);
		}
	}

	/**
	 * The first header after writeDataSet opens ColumnInfo at depth 2, and columns go at depth 3.
	 * Further headers of either kind are added to the same ColumnInfo.
	 */
	public void writeDataSetHeader(String name, int dataType, int size) throws PlatformException {
		
		try {
			// separator writing
			if(this.dataClass == DataSet.class) {
				this.depth++;
				writeString(this.out, "<ColumnInfo>", this.depth);
				this.depth++;
			}
			
			// header cache write
			this.columnHeaders.add(new ColumnHeader(name, dataType, size));
			writeDefaultColumnHeader(name, dataType, size);
			
			this.dataClass = ColumnHeader.class;
		} catch(IOException e) {
			String type = "PlatformXml";
			if(this.log.isErrorEnabled()) {
				this.log.error(new StringBuffer()
						.append("Could not serialize: contentType=")
						.append(type).toString(), e);
			}
			throw new PlatformException(new StringBuffer()
				.append("Could not serialize: contentType=")
				.append(type).toString(), e);
		}
	}

	/**
	 * Constant columns are not added to columnHeaders, so row values are matched only against
	 * columns declared with writeDataSetHeader.
	 */
	public void writeDataSetConstantHeader(String name, int dataType, int size, Object value) throws PlatformException {
		
		try {
			// separator writing
			if(this.dataClass == DataSet.class) {
				this.depth++;
				writeString(this.out, "<ColumnInfo>", this.depth);
				this.depth++;
			}
			
			writeConstantColumnHeader(name, dataType, size, value);
			this.dataClass = ConstantColumnHeader.class;
		} catch(IOException e) {
			String type = "PlatformXml";
			if(this.log.isErrorEnabled()) {
				this.log.error(new StringBuffer()
						.append("Could not serialize: contentType=")
						.append(type).toString(), e);
			}
			throw new PlatformException(new StringBuffer()
				.append("Could not serialize: contentType=")
				.append(type).toString(), e);
		}
	}

	/**
	 * The first row after the headers closes ColumnInfo and opens Rows, both at depth 2, and each
	 * Row then goes at depth 3. Further rows add to the same Rows element.
	 */
	public void writeDataSetRow(Object[] values) throws PlatformException {
		
		try {
			// separator writing
			if(this.dataClass == ColumnHeader.class
					|| this.dataClass == ConstantColumnHeader.class) {
				this.depth--;
				writeString(this.out, "</ColumnInfo>", this.depth);
				writeString(this.out, "<Rows>", this.depth);
				this.depth++;
			}
			
			// data write
			writeRow(this.columnHeaders, values);
			this.dataClass = Object.class;
		} catch(IOException e) {
			String type = "PlatformXml";
			if(this.log.isErrorEnabled()) {
				this.log.error(new StringBuffer()
						.append("Could not serialize: contentType=")
						.append(type).toString(), e);
			}
			throw new PlatformException(new StringBuffer()
				.append("Could not serialize: contentType=")
				.append(type).toString(), e);
		}
	}
	
	//==================================================================================================================
	// private method
	//==================================================================================================================
	
	private void writeStringVariable(String name, int dataType, Object value) throws IOException {
		// A null text, from a null value or from a type getStringValue does not handle, produces a
		// self-closing Parameter with no content.
		String type = getDataType(dataType);
		String text = getStringValue(dataType, value);
		int textLength = text == null ? 0 : text.length();
		
		// Sized for the fixed markup plus the value, so appending rarely grows the buffer.
		StringBuffer buffer = new StringBuffer(64 + textLength);
		buffer.append("<Parameter id=\"").append(name);
		buffer.append("\" type=\"").append(type);
		
		if(text == null) {
			buffer.append("\"/>");
		} else {
			buffer.append("\">").append(text);
			buffer.append("</Parameter>");
		}
		
		writeString(this.out, buffer.toString(), this.depth);
	}
	
	private void writeBinaryVariable(String name, int dataType, Object value) throws IOException {
		String type = getDataType(dataType);
		// A null value gives a self-closing tag. Otherwise the start tag carries encrypt="base64"
		// and writeBinary puts the encoded bytes between the tags.
		byte[] binary = getBinaryValue(dataType, value);
		
		if(binary == null) {
			StringBuffer buffer = new StringBuffer(64);
			buffer.append("<Parameter id=\"").append(name);
			buffer.append("\" type=\"").append(type);
			buffer.append("\"/>");
			
			writeString(this.out, buffer.toString(), this.depth);
		} else {
			String startTag = new StringBuffer()
				.append("<Parameter id=\"").append(name)
				.append("\" type=\"").append(type)
				.append("\" encrypt=\"base64\">").toString();
			String endTag = "</Parameter>";
			writeBinary(this.out, binary, startTag, endTag, this.depth);
		}
	}
	
	private void writeDefaultColumnHeader(String name, int dataType, int size) throws IOException {
		String type = getDataType(dataType);
		
		StringBuffer buffer = new StringBuffer(64);
		buffer.append("<Column id=\"").append(name);
		buffer.append("\" type=\"").append(type);
		buffer.append("\" size=\"").append(size);
		
		// Types 13 and binary are marked base64 here, which matches writeRow, where columns of
		// these types go through getBinaryValue and writeBinary.
		if(dataType == 13 || DataTypes.isBinary(dataType)) {
			buffer.append("\" encrypt=\"").append("base64");
		}
		
		buffer.append("\"/>");
		
		writeString(this.out, buffer.toString(), this.depth);
	}
	
	private void writeConstantColumnHeader(String name, int dataType, int size, Object value) throws IOException {
		if(DataTypes.isBinary(dataType)) {
			writeBinaryColumnHeader(name, dataType, size, value);
		} else {
			writeStringColumnHeader(name, dataType, size, value);
		}
	}
	
	/**
	 * Binary가 아닌 타입에 대해서 Constant Column을 출력한다. 타입 13은 문자열(2)로 출력한다.
	 */
	private void writeStringColumnHeader(String name, int dataType, int size, Object value) throws IOException {
		if(dataType == 13) {
			dataType = 2;
		}
		String type = getDataType(dataType);
		
		String defaultText = getStringValue(dataType, value);
		int defaultTextLength = defaultText == null ? 0 : defaultText.length();
		StringBuffer buffer = new StringBuffer(64 + defaultTextLength);
		buffer.append("<ConstColumn id=\"").append(name);
		buffer.append("\" type=\"").append(type);
		buffer.append("\" size=\"").append(size);
		
		// A null value, or a type getStringValue does not handle, leaves out the value attribute.
		if(defaultText != null) {
			buffer.append("\" value=\"").append(defaultText);
		}
		buffer.append("\"/>");
		
		writeString(this.out, buffer.toString(), this.depth);
	}
	
	private void writeBinaryColumnHeader(String name, int dataType, int size, Object value) throws IOException {
		String type = getDataType(dataType);
		byte[] binary = getBinaryValue(dataType, value);
		
		if(binary == null) {
			StringBuffer buffer = new StringBuffer(64);
			buffer.append("<ConstColumn id=\"").append(name);
			buffer.append("\" type=\"").append(type);
			buffer.append("\" size=\"").append(size);
			buffer.append("\"/>");
			
			writeString(this.out, buffer.toString(), this.depth);
		} else {
			// The base64 text goes inside the value attribute, so the end tag first closes the
			// attribute quote and then the element.
			String startTag = new StringBuffer()
				.append("<ConstColumn id=\"").append(name)
				.append("\" type=\"").append(type)
				.append("\" size=\"").append(size)
				.append("\" encrypt=\"base64\" value=\"").toString();
			String endTag = "\"></ConstColumn>";
			writeBinary(this.out, binary, startTag, endTag, this.depth);
		}
	}
	
	/**
	 * Row is written at the current depth and the post-increment puts its Col elements one level
	 * deeper, and the pre-decrement at the end returns the depth for the Row end tag. Only
	 * min(headers, values) columns are written: 3 headers with 5 values write 3 columns, and 4
	 * headers with 2 values write 2.
	 */
	private void writeRow(List list, Object[] values) throws IOException {
		writeString(this.out, "<Row>", this.depth++);
		
		int colCnt = Math.min(list.size(), values.length);
		
		for(int i = 0; i < colCnt; i++) {
			ColumnHeader columnHeader = (ColumnHeader)list.get(i);
			String name = columnHeader.getName();
			int dataType = columnHeader.getDataType();
			
			if(dataType == 13 || DataTypes.isBinary(dataType)) {
				byte[] binary = getBinaryValue(dataType, values[i]);
				
				// A null converted value writes no Col element at all, so an absent column stands
				// for a null value.
				if(binary != null) {
					String startTag = new StringBuffer()
						.append("<Col id=\"").append(name).append("\">").toString();
					String endTag = "</Col>";
					writeBinary(this.out, binary, startTag, endTag, this.depth);
				}
			} else {
				String text = getStringValue(dataType, values[i]);
				
				if(text != null) {
					writeString(this.out, new StringBuffer()
						.append("<Col id=\"").append(name).append("\">").append(text)
						.append("</Col>").toString(), this.depth);
				}
			}
		}
		
		writeString(this.out, "</Row>", --this.depth);
	}
	
	/**
	 * Dispatches on the platform type. Only type 2 passes through encode for escaping, and the
	 * numeric, date and blob types are turned into text by TypeConverter with target type 2. A
	 * type with no case gives null, which callers treat like a null value.
	 */
	private String getStringValue(int dataType, Object value) {
		if(value == null) {
			return null;
		}
		
		switch(dataType) {
			case 2:
				return encode(this.dataConverter.toString(value, this.charset));
			case 3:
				return (String)TypeConverter.convert(this.dataConverter.toInt(value), 2);
			case 4:
				// Boolean values are written as 1 or 0, not as true or false.
				boolean booleanValue = this.dataConverter.toBoolean(value);
				if(booleanValue) {
					return "1";
				} else {
					return "0";
				}
			case 5:
				return (String)TypeConverter.convert(this.dataConverter.toLong(value), 2);
			case 6:
				return (String)TypeConverter.convert(this.dataConverter.toFloat(value), 2);
			case 7:
				return (String)TypeConverter.convert(this.dataConverter.toDouble(value), 2);
			case 8:
				return (String)TypeConverter.convert(this.dataConverter.toBigDecimal(value), 2);
			case 9:
			// Types 9, 10 and 11 share one date-time conversion, so they differ only in the type
			// name given in their headers.
			case 10:
			case 11:
				return (String)TypeConverter.convert(this.dataConverter.toDateTime(value), 2);
			case 12:
				return (String)TypeConverter.convert(this.dataConverter.toBlob(value, this.charset), 2);
		}
		
		return null;
	}
	
	/**
	 * Mirrors getStringValue, but every case converts to a byte array with TypeConverter target
	 * type 12, and there is no escaping because the bytes are base64 encoded later.
	 */
	private byte[] getBinaryValue(int dataType, Object value) {
		if(value == null) {
			return null;
		}
		
		switch(dataType) {
			case 2:
				return (byte[])TypeConverter.convert(this.dataConverter.toString(value, this.charset), 12);
			case 3:
				return (byte[])TypeConverter.convert(this.dataConverter.toInt(value), 12);
			case 4:
				return (byte[])TypeConverter.convert(this.dataConverter.toBoolean(value), 12);
			case 5:
				return (byte[])TypeConverter.convert(this.dataConverter.toLong(value), 12);
			case 6:
				return (byte[])TypeConverter.convert(this.dataConverter.toFloat(value), 12);
			case 7:
				return (byte[])TypeConverter.convert(this.dataConverter.toDouble(value), 12);
			case 8:
				return (byte[])TypeConverter.convert(this.dataConverter.toBigDecimal(value), 12);
			case 9:
			case 10:
			case 11:
				return (byte[])TypeConverter.convert(this.dataConverter.toDateTime(value), 12);
			case 12:
				return (byte[])TypeConverter.convert(this.dataConverter.toBlob(value, this.charset), 12);
		}
		
		return null;
	}
	
	/**
	 * Indents by depth: no tab at 0, a ready-made string from TABS for 1 to 5, and one TABS[1] per
	 * level beyond that, so depth 7 writes seven tabs.
	 */
	private void writeString(Writer out, String text, int depth) throws IOException {
		if(depth == 0) {
			out.write(text);
			out.write(NL);
		} else if(depth < TABS.length) {
			out.write(TABS[depth]);
			out.write(text);
			out.write(NL);
		} else {
			for(int i = 0; i < depth; i++) {
				out.write(TABS[1]);
			}
			
			out.write(text);
			out.write(NL);
		}
	}
	
	/**
	 * Uses the same indent rules as writeString, with the whole base64 text placed between the
	 * start and end tags on a single line.
	 */
	private void writeBinary(Writer out, byte[] binary, String startTag, String endTag, int depth) throws IOException {
		if(depth == 0) {
			out.write(startTag);
			out.write(Base64.encodeBytes(binary, 8));
			out.write(endTag);
			out.write(NL);
		} else if(depth < TABS.length) {
			out.write(TABS[depth]);
			out.write(startTag);
			out.write(Base64.encodeBytes(binary, 8));
			out.write(endTag);
			out.write(NL);
		} else {
			for(int i = 0; i < depth; i++) {
				out.write(TABS[1]);
			}
			
			out.write(startTag);
			out.write(Base64.encodeBytes(binary, 8));
			out.write(endTag);
			out.write(NL);
		}
	}
	
	/**
	 * Some types are declared under another type's name: 4 becomes 3, 5 becomes 8, 7 becomes 6 and
	 * 13 becomes 12. For example, a type 4 value, which getStringValue writes as 1 or 0, is
	 * declared with type 3's name. All other types are named directly.
	 */
	private String getDataType(int dataType) {
		if(dataType == 4) {
			return DataTypes.toStringType(3);
		} else if(dataType == 5) {
			return DataTypes.toStringType(8);
		} else if(dataType == 7) {
			return DataTypes.toStringType(6);
		} else if(dataType == 13) {
			return DataTypes.toStringType(12);
		} else {
			return DataTypes.toStringType(dataType);
		}
	}
	
	/**
	 * The order matters: XmlCodec escapes the output of PlatformCodec, so swapping them would
	 * change the result. A null text is passed back unchanged.
	 */
	private String encode(String text) {
		if(text == null) {
			return text;
		}
		return this.xmlCodec.encode(this.platformCodec.encode(text));
	}
}
