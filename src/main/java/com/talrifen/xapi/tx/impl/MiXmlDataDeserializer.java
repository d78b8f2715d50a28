package com.talrifen.xapi.tx.impl;

import com.talrifen.xapi.data.ColumnHeader;
import com.talrifen.xapi.data.ConstantColumnHeader;
import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.DataTypes;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.util.TypeConverter;
import com.talrifen.xapi.tx.DataDeserializer;
import com.talrifen.xapi.tx.DataTypeChanger;
import com.talrifen.xapi.tx.PlatformException;
import com.talrifen.xapi.util.SequenceReader;
import com.talrifen.xapi.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the document that MiXmlDataSerializer writes: root, params/param, dataset with its
 * column (constant) and colinfo headers, record and org_record rows whose cells are elements named
 * after their columns. The Mi type words map back as STRING 2, INT 3, CURRENCY 8, DECIMAL 7,
 * DATE 11 and BLOB 12; any other word is read as 2.
 */
public class MiXmlDataDeserializer extends DefaultHandler implements DataDeserializer {

    private Log log = LogFactory.getLog(MiXmlDataDeserializer.class);

    private static final String CONTENT_TYPE = "MiXml";
    // The writer declares no encoding when it is given no charset.
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final String PREFIX_FILE = "xapi_";
    private static final String SUFFIX_FILE = ".tmp";

    /**
     * Parser states. The text of an element is gathered only in the value states 1, 3, 5 and 6.
     * Inside a record (2) or an org_record (4) every element but org_record is a cell, so a column
     * may be called "record" or "param".
     */
    private static final int INDEX_UNDEFINED = 0;
    private static final int INDEX_VARIABLE = 1;
    private static final int INDEX_DATA_ROW = 2;
    private static final int INDEX_DATA_CELL = 3;
    private static final int INDEX_SAVED_DATA_ROW = 4;
    private static final int INDEX_SAVED_DATA_CELL = 5;
    private static final int INDEX_CONSTANT_COLUMN = 6;

    private Map properties;
    private boolean isEmptyToNull;
    private DataTypeChanger dataTypeChanger;

    private int index;
    private PlatformData data;
    private DataSet ds;
    private int[] dataTypes;
    private boolean isStoreDataChanges;
    private boolean isCheckingSetterDataIndex;
    private String rowType;

    // The element whose text is being gathered: its id (or cell name), Mi type, size and flags.
    private String name;
    private int type;
    private String size;
    private boolean isBase64;
    private boolean isEmpty;
    private StringBuffer value = new StringBuffer();

    public MiXmlDataDeserializer() {
    }

    public void setProperty(String name, Object value) {
        if (this.properties == null) {
            this.properties = new HashMap();
        }
        this.properties.put(name, value);
    }

    public PlatformData readData(InputStream in, DataTypeChanger changer, String charset) throws PlatformException {
        logReading(charset);
        init();
        try {
            // The header is read to find the declared encoding, then replayed before the rest.
            byte[] header = readHeader(in);
            String enc = findEncoding(toAscii(header));
            if (enc == null) {
                enc = (charset == null ? DEFAULT_CHARSET : charset);
            }
            InputStream is = new SequenceInputStream(new ByteArrayInputStream(header), in);
            return read(new InputStreamReader(is, enc), enc, changer);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public PlatformData readData(Reader reader, DataTypeChanger changer, String charset) throws PlatformException {
        logReading(charset);
        init();
        try {
            return read(reader, charset, changer);
        } catch (IOException e) {
            throw fail(e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Both forms end here, so the empty-element filter works on characters in any encoding.
     */
    private PlatformData read(Reader reader, String charset, DataTypeChanger changer) throws IOException, PlatformException {
        char[] header = readHeader(reader);
        String enc = findEncoding(new String(header));
        Reader rest = reader;
        if (this.isEmptyToNull) {
            rest = new BufferedReader(new EmptyElementReader(reader));
        }
        InputSource ins = new InputSource(new SequenceReader(new CharArrayReader(header), rest));
        // The characters are decoded already, so the encoding is only informational.
        ins.setEncoding(enc == null ? charset : enc);
        return read(ins, changer);
    }

    private PlatformData read(InputSource src, DataTypeChanger changer) throws PlatformException {
        this.dataTypeChanger = changer;
        this.data = null;
        this.ds = null;
        this.index = INDEX_UNDEFINED;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Names are written raw, so a colon in a column name must not be read as a prefix.
            factory.setNamespaceAware(false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.parse(src, this);
            return this.data;
        } catch (ParserConfigurationException e) {
            throw fail(e);
        } catch (SAXException e) {
            throw fail(e);
        } catch (IOException e) {
            throw fail(e);
        } finally {
            this.dataTypeChanger = null;
            this.ds = null;
        }
    }

    private PlatformException fail(Exception e) {
        String message = "Could not deserialize: contentType=" + CONTENT_TYPE;
        if (this.log.isErrorEnabled()) {
            this.log.error(message, e);
        }
        return new PlatformException(message, e);
    }

    private void logReading(String charset) {
        if (this.log.isDebugEnabled()) {
            try {
                this.log.debug("Reading data: this=" + this + ", charset=" + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null));
            } catch (UnsupportedEncodingException e) {
            }
        }
    }

    // Reads up to and including the first '>', which ends the XML declaration.
    private byte[] readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            baos.write(b);
            if (b == '>') {
                break;
            }
        }
        return baos.toByteArray();
    }

    // The ASCII bytes of the header, so a declaration in UTF-16 is found as well.
    private String toAscii(byte[] header) {
        StringBuffer buffer = new StringBuffer(header.length);
        for (int i = 0; i < header.length; ++i) {
            if (header[i] > 0) {
                buffer.append((char) header[i]);
            }
        }
        return buffer.toString();
    }

    private char[] readHeader(Reader reader) throws IOException {
        CharArrayWriter caw = new CharArrayWriter();
        int c;
        while ((c = reader.read()) != -1) {
            caw.write(c);
            if (c == '>') {
                break;
            }
        }
        return caw.toCharArray();
    }

    /**
     * Only a double-quoted value is recognized, as the writer quotes it: encoding="UTF-8".
     */
    private String findEncoding(String header) {
        int i = header.indexOf("encoding");
        int s = (i == -1 ? -1 : header.indexOf('=', i + "encoding".length()));
        int start = (s == -1 ? -1 : header.indexOf('"', s + 1));
        int end = (start == -1 ? -1 : header.indexOf('"', start + 1));
        if (end == -1) {
            return null;
        }
        String encoding = header.substring(start + 1, end).trim();
        return (encoding.length() > 0 ? encoding : null);
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        if (this.index == INDEX_DATA_ROW && "org_record".equals(qName)) {
            this.index = INDEX_SAVED_DATA_ROW;
        } else if (this.index == INDEX_DATA_ROW || this.index == INDEX_SAVED_DATA_ROW) {
            startValue(qName, attrs, this.index + 1);
        } else if (this.index != INDEX_UNDEFINED) {
            // The writer puts no element inside a value.
        } else if ("record".equals(qName)) {
            startRow(attrs);
        } else if ("param".equals(qName)) {
            startValue(attrs.getValue("id"), attrs, INDEX_VARIABLE);
        } else if ("column".equals(qName)) {
            startValue(attrs.getValue("id"), attrs, INDEX_CONSTANT_COLUMN);
        } else if ("colinfo".equals(qName)) {
            int t = getDataType(attrs.getValue("type"));
            this.ds.addColumn(attrs.getValue("id"), t, StringUtils.toInt(attrs.getValue("size"), DataTypes.getDefaultSize(t)));
        } else if ("dataset".equals(qName)) {
            startDataSet(attrs.getValue("id"));
        } else if ("root".equals(qName)) {
            this.data = new PlatformData();
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        switch (this.index) {
            case INDEX_VARIABLE:
                endVariable();
                break;
            case INDEX_CONSTANT_COLUMN:
                endConstantColumn();
                break;
            case INDEX_DATA_CELL:
            case INDEX_SAVED_DATA_CELL:
                endCell();
                break;
            case INDEX_SAVED_DATA_ROW:
                endSavedRow();
                break;
            case INDEX_DATA_ROW:
                endRow();
                break;
            default:
                if ("dataset".equals(qName)) {
                    endDataSet();
                }
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        if (this.index == INDEX_VARIABLE || this.index == INDEX_DATA_CELL || this.index == INDEX_SAVED_DATA_CELL || this.index == INDEX_CONSTANT_COLUMN) {
            this.value.append(ch, start, length);
        }
    }

    private void startValue(String name, Attributes attrs, int index) {
        this.name = name;
        this.type = getDataType(attrs.getValue("type"));
        this.size = attrs.getValue("size");
        this.isBase64 = "base64".equals(attrs.getValue("encrypt"));
        // empty="true" comes from EmptyElementReader, so it only counts with emptytonull.
        this.isEmpty = this.isEmptyToNull && "true".equals(attrs.getValue("empty"));
        this.value.setLength(0);
        this.index = index;
    }

    private void endVariable() {
        Variable var = new Variable(this.name, this.type);
        String text = this.value.toString();
        // Binary-ness follows the encrypt attribute: a null blob or a file variable carries none.
        if (isNull(text, this.type)) {
            // A null value is not set.
        } else if (this.isBase64) {
            var.set(Base64.decode(text));
        } else {
            var.set(text);
        }
        this.data.addVariable(var);
        if (this.log.isDebugEnabled()) {
            this.log.debug("Adding Variable: " + var);
        }
        this.index = INDEX_UNDEFINED;
    }

    private void startDataSet(String id) {
        DataSet dataSet = new DataSet(id);
        // Change tracking and setter index checking are off while the rows are loaded.
        this.isStoreDataChanges = dataSet.isStoreDataChanges();
        this.isCheckingSetterDataIndex = dataSet.isCheckingSetterDataIndex();
        if (this.isStoreDataChanges) {
            dataSet.stopStoreDataChanges();
        }
        if (this.isCheckingSetterDataIndex) {
            dataSet.setCheckingSetterDataIndex(false);
        }
        this.ds = dataSet;
        this.dataTypes = null;
    }

    private void endDataSet() {
        DataSet dataSet = this.ds;
        if (this.dataTypes == null) {
            // A data set without records still gets its columns changed.
            getSourceDataTypes(dataSet);
        }
        if (this.isStoreDataChanges) {
            dataSet.startStoreDataChanges(true);
        }
        if (this.isCheckingSetterDataIndex) {
            dataSet.setCheckingSetterDataIndex(true);
        }
        this.data.addDataSet(dataSet);
        if (this.log.isDebugEnabled()) {
            this.log.debug("Adding DataSet: " + dataSet);
        }
        this.ds = null;
        this.dataTypes = null;
    }

    private void endConstantColumn() {
        String text = this.value.toString();
        Object constant = null;
        if (!isNull(text, this.type)) {
            constant = TypeConverter.convert(this.isBase64 ? (Object) Base64.decode(text) : text, this.type);
        }
        this.ds.addConstantColumn(this.name, this.type, StringUtils.toInt(this.size, DataTypes.getDefaultSize(this.type)), constant);
        this.index = INDEX_UNDEFINED;
    }

    private void startRow(Attributes attrs) {
        // All column and colinfo elements come before the first record.
        if (this.dataTypes == null) {
            this.dataTypes = getSourceDataTypes(this.ds);
        }
        this.rowType = attrs.getValue("type");
        this.ds.newRow();
        this.index = INDEX_DATA_ROW;
    }

    private void endRow() {
        int row = this.ds.getRowCount() - 1;
        // With change tracking off, the delete type moves the row into the removed rows.
        if ("insert".equals(this.rowType)) {
            this.ds.setRowType(row, DataSet.ROW_TYPE_INSERTED);
        } else if ("update".equals(this.rowType)) {
            this.ds.setRowType(row, DataSet.ROW_TYPE_UPDATED);
        } else if ("delete".equals(this.rowType)) {
            this.ds.setRowType(row, DataSet.ROW_TYPE_DELETED);
        } else {
            this.ds.setRowType(row, DataSet.ROW_TYPE_NORMAL);
        }
        this.index = INDEX_UNDEFINED;
    }

    private void endSavedRow() {
        int row = this.ds.getRowCount() - 1;
        // An org_record of nulls still marks the row as having saved data.
        if (!this.ds.hasSavedRow(row) && this.ds.getColumnCount() > 0) {
            this.ds.setSavedData(row, 0, null);
        }
        this.index = INDEX_DATA_ROW;
    }

    private void endCell() {
        boolean isSaved = (this.index == INDEX_SAVED_DATA_CELL);
        this.index = (isSaved ? INDEX_SAVED_DATA_ROW : INDEX_DATA_ROW);
        int row = this.ds.getRowCount() - 1;
        int col = this.ds.indexOfColumn(this.name);
        if (col == -1) {
            if (this.log.isDebugEnabled()) {
                this.log.debug("Skipping unknown column: " + this.name);
            }
            return;
        }
        // a_type is the type the cell was written in, o_type the column's type after the changer.
        int a_type = this.dataTypes[col];
        int o_type = this.ds.getColumn(col).getDataType();
        String text = this.value.toString();
        boolean isNull = isNull(text, a_type);
        Object cell;
        if (o_type == 13) {
            // The cell goes to a temp file whose path is stored; the file is made even for null.
            if (a_type != 2 && a_type != 12) {
                return;
            }
            try {
                File file = File.createTempFile(PREFIX_FILE, SUFFIX_FILE);
                if (!isNull) {
                    writeValueToFile(a_type == 12 ? Base64.decode(text) : text.getBytes(), file);
                }
                cell = file.getAbsolutePath();
            } catch (IOException e) {
                if (this.log.isErrorEnabled()) {
                    this.log.error("Could not save: rowIndex=" + row + ", columnIndex=" + col, e);
                }
                return;
            }
        } else if (isNull) {
            return;
        } else {
            cell = (DataTypes.isBinary(a_type) ? (Object) Base64.decode(text) : text);
        }
        if (isSaved) {
            // Saved values are not converted by the data set, so they are converted here.
            this.ds.setSavedData(row, col, TypeConverter.convert(cell, o_type));
        } else {
            this.ds.set(row, col, cell);
        }
    }

    /**
     * Returns the column types as written, and replaces the headers whose type the changer
     * changes. A constant column keeps its header when it is to become type 13.
     */
    private int[] getSourceDataTypes(DataSet dataSet) {
        int columnCount = dataSet.getColumnCount();
        int[] types = new int[columnCount];
        for (int i = 0; i < columnCount; ++i) {
            ColumnHeader column = dataSet.getColumn(i);
            int oType = column.getDataType();
            types[i] = oType;
            if (this.dataTypeChanger == null) {
                continue;
            }
            String columnName = column.getName();
            int nType = this.dataTypeChanger.getDataType(dataSet.getAlias(), columnName, oType);
            if (nType == oType) {
                continue;
            }
            if (!column.isConstant()) {
                dataSet.setColumn(i, new ColumnHeader(columnName, nType, column.getDataSize()));
            } else if (nType != 13) {
                Object constant = TypeConverter.convert(((ConstantColumnHeader) column).getValue(), nType);
                dataSet.setColumn(i, new ConstantColumnHeader(columnName, constant, nType, column.getDataSize()));
            }
        }
        return types;
    }

    private void writeValueToFile(byte[] value, File file) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(value);
        } finally {
            fos.close();
        }
        if (this.log.isDebugEnabled()) {
            this.log.debug("Saving data to file: file=" + file);
        }
    }

    /**
     * The empty flag is only set with emptytonull; then an empty type 2 value is null too.
     */
    private boolean isNull(String text, int type) {
        return this.isEmpty || (this.isEmptyToNull && type == 2 && "".equals(text));
    }

    private void init() {
        Object property = (this.properties == null ? null : this.properties.get("deserializer.data.emptytonull"));
        if ("true".equals(property) || "false".equals(property)) {
            this.isEmptyToNull = "true".equals(property);
        } else {
            this.isEmptyToNull = "true".equals(System.getProperty("xapi.deserializer.data.emptytonull"));
        }
        if (this.log.isDebugEnabled()) {
            this.log.debug("init: isEmptyToNull=" + this.isEmptyToNull);
        }
    }

    private int getDataType(String miType) {
        if ("INT".equalsIgnoreCase(miType)) {
            return 3;
        }
        if ("CURRENCY".equalsIgnoreCase(miType)) {
            return 8;
        }
        if ("DECIMAL".equalsIgnoreCase(miType)) {
            return 7;
        }
        if ("DATE".equalsIgnoreCase(miType)) {
            return 11;
        }
        if ("BLOB".equalsIgnoreCase(miType)) {
            return 12;
        }
        return 2;
    }
}
