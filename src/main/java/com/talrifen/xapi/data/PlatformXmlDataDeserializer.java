/*
 * Parses a tag-based XML data format with SAX, either into a PlatformData of variables and
 * datasets or into one given DataSet. Each readData reads the start of the stream up to the first
 * '>' to find the declared encoding, then replays those characters ahead of the rest through a
 * SequenceReader and hands the whole stream to the parser. startElement and endElement pass each
 * known element name to a start or end method. Those methods share mutable fields: the state
 * index, the current variable, dataset, row type, column name and text buffer. An instance
 * therefore handles one parse at a time, and init must run before read.
 */
package com.talrifen.xapi.data;

import com.talrifen.xapi.data.util.TypeConverter;
import com.talrifen.xapi.tx.PlatformException;
import com.talrifen.xapi.util.PlatformGlobals;
import com.talrifen.xapi.util.SequenceReader;
import com.talrifen.xapi.util.StringUtils;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;

import javax.xml.XMLConstants;
import javax.xml.parsers.FactoryConfigurationError;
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
 * Serves as the SAX content handler itself, so parser callbacks land on the instance whose fields
 * describe the current parse.
 */
class PlatformXmlDataDeserializer extends DefaultHandler {

	private Log log = LogFactory.getLog(PlatformXmlDataDeserializer.class);

	/**
	 * Property looked up on every parse; the value "threadlocal" makes getSAXParser reuse one
	 * parser per thread instead of building a new one.
	 */
	private static final String PARSER_FACTORY_KEY = "platform.tx.DataDeserializer.platformxml.parserfactory";

	private static final String PREFIX_FILE = "xapi_";

	private static final String SUFFIX_FILE = ".tmp";

	/**
	 * The INDEX_ constants are the states held in index; characters keeps text only in the
	 * variable, data cell and saved cell states.
	 */
	static final int INDEX_UNDEFINED = 0;

	static final int INDEX_VARIABLE = 1;

	static final int INDEX_DATA_ROW = 2;

	static final int INDEX_DATA_CELL = 3;

	static final int INDEX_SAVED_DATA_ROW = 4;

	static final int INDEX_SAVED_DATA_CELL = 5;

	/**
	 * Static and created on first use, so the per-thread parsers are shared by all instances.
	 */
	private static ThreadLocal parserThreadLocal;

	// Constructor -------------------------------------------------------------

	public PlatformXmlDataDeserializer() {
		super();
	}

	// Data deserialization layer interface ------------------------------------

	public void readData(Reader in, PlatformData out) throws PlatformException {

		if (log.isDebugEnabled()) {
			log.debug("Reading data: this=" + this);
		}

		// A non-null target makes startDataSet build a new DataSet for each Dataset element and
		// endDataSet add it here.
		setData(out);

		// Resets the state index and text buffer and rereads the emptytonull property, so
		// leftovers from an earlier parse cannot leak in.
		init();

		try {

			char[] header = readHeader(in);
			String encoding = findEncoding(header);

			in = new SequenceReader(new CharArrayReader(header), in);

			InputSource is = new InputSource(in);

			if (encoding != null) {
				is.setEncoding(encoding);
			}

			read(is);

		} catch (IOException e) {

			// readHeader is the only source of IOException here, because read wraps its own parse
			// failures.
			String contentType = "PlatformXml";

			if (log.isErrorEnabled()) {
				log.error("Could not deserialize: contentType=" + contentType, e);
			}

			throw new PlatformException("Could not deserialize: contentType=" + contentType, e);
		}
	}

	/**
	 * Dataset elements fill out only while getData() is null, so this method clears it.
	 */
	public void readData(Reader in, DataSet out) throws PlatformException {

		if (log.isDebugEnabled()) {
			log.debug("Reading data: this=" + this);
		}

		// With no target, Parameter elements are skipped and every Dataset element fills out,
		// because endDataSet never clears the current dataset in this mode.
		setData(null);
		setCurrentDataSet(out);

		init();

		try {

			char[] header = readHeader(in);
			String encoding = findEncoding(header);

			in = new SequenceReader(new CharArrayReader(header), in);

			InputSource is = new InputSource(in);

			if (encoding != null) {
				is.setEncoding(encoding);
			}

			read(is);

		} catch (IOException e) {

			String contentType = "PlatformXml";

			if (log.isErrorEnabled()) {
				log.error("Could not deserialize: contentType=" + contentType, e);
			}

			throw new PlatformException("Could not deserialize: contentType=" + contentType, e);
		}
	}

	// Data deserialization layer internal DOM ---------------------------------

	private int index;

	/**
	 * The state index tells characters whether text belongs to a value, and tells startDataSetCell
	 * and endDataSetCell whether a Col is a current or a saved value.
	 */
	int getCurrentIndex() {
		return index;
	}

	void setCurrentIndex(int index) {
		this.index = index;
	}

	// variable
	private Variable var;

	Variable getCurrentVariable() {
		return var;
	}

	void setCurrentVariable(Variable var) {
		this.var = var;
	}

	// dataSet
	private DataSet ds;

	DataSet getCurrentDataSet() {
		return ds;
	}

	void setCurrentDataSet(DataSet ds) {
		this.ds = ds;
	}

	/**
	 * Raw type attribute of the open Row, held until endDataSetRow turns it into a row type.
	 */
	private String rowType;

	String getCurrentRowType() {
		return rowType;
	}

	void setCurrentRowType(String rowType) {
		this.rowType = rowType;
	}

	private String columnName;

	String getCurrentColumnName() {
		return columnName;
	}

	void setCurrentColumnName(String id) {
		this.columnName = id;
	}

	/**
	 * Collects text across several characters calls, since a parser may split one text node; the
	 * end handlers read it once and clear it.
	 */
	private StringBuffer value = new StringBuffer();

	String getCurrentValue() {
		return value.toString();
	}

	void addCurrentValue(char[] ch, int start, int length) {
		value.append(ch, start, length);
	}

	void clearCurrentValue() {
		value.setLength(0);
	}

	/**
	 * Null means single-dataset mode; it selects the branch taken in startVariable, endVariable,
	 * startDataSet and endDataSet.
	 */
	private PlatformData data;

	PlatformData getData() {
		return data;
	}

	void setData(PlatformData data) {
		this.data = data;
	}

	/**
	 * Flags the dataset had when its Dataset element opened, kept so endDataSet can restore them;
	 * a nested Dataset would overwrite them.
	 */
	private boolean isStoreDataChanges;

	private boolean isCheckingSetterDataIndex;

	// Data deserialization layer core logic -----------------------------------

	void read(InputSource source) throws PlatformException {

		try {

			SAXParser parser = getSAXParser();
			XMLReader reader = parser.getXMLReader();

			// These features turn off external general and parameter entities and the loading of
			// external DTDs before parsing starts.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A parser that does not recognise this feature throws a SAXException, which ends up
			// as a PlatformException below.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Passing this as the handler drives the startElement, characters and endElement
			// callbacks that build the result.
			parser.parse(source, this);

		} catch (ParserConfigurationException e) {

			String contentType = "PlatformXml";

			if (log.isErrorEnabled()) {
				log.error("Could not deserialize: contentType=" + contentType, e);
			}

			throw new PlatformException("Could not deserialize: contentType=" + contentType, e);

		} catch (SAXException e) {

			String contentType = "PlatformXml";

			if (log.isErrorEnabled()) {
				log.error("Could not deserialize: contentType=" + contentType, e);
			}

			throw new PlatformException("Could not deserialize: contentType=" + contentType, e);

		} catch (IOException e) {

			String contentType = "PlatformXml";

			if (log.isErrorEnabled()) {
				log.error("Could not deserialize: contentType=" + contentType, e);
			}

			throw new PlatformException("Could not deserialize: contentType=" + contentType, e);
		}
	}

	// reads up to and including the first '>' so the declared encoding can be found
	private char[] readHeader(Reader in) throws IOException {

		// Reads one character at a time until '>' or end of stream; for "<?xml version="1.0"
		// encoding="UTF-8"?>" it stops after "?>", and without a declaration it stops after the
		// first tag.
		CharArrayWriter out = new CharArrayWriter();

		for (;;) {
			int c = in.read();
			out.write(c);
			if (c == -1 || c == '>') {
				break;
			}
		}

		out.close();

		return out.toCharArray();
	}

	private String findEncoding(char[] header) {
		return findEncoding(new String(header));
	}

	/**
	 * Example: in encoding="UTF-8", j is the '=' found after the eight letters of "encoding", k
	 * and l are the quotes around it, and the trimmed "UTF-8" is returned. A single-quoted or
	 * blank value gives null.
	 */
	private String findEncoding(String header) {
		int i = header.indexOf("encoding");
		if (i == -1) {
			return null;
		}
		int j = header.indexOf('=', i + 8);
		if (j == -1) {
			return null;
		}
		int k = header.indexOf('\"', j + 1);
		if (k == -1) {
			return null;
		}
		int l = header.indexOf('\"', k + 1);
		if (l == -1) {
			return null;
		}
		String encoding = header.substring(k + 1, l).trim();
		return encoding.length() > 0 ? encoding : null;
	}

	// Data deserialization layer SAX processing handler callbacks -------------

	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {

		// Matching is on qName, so a prefixed name such as x:Row falls through, and unknown
		// elements are ignored; Rows, ColumnInfo, Parameters and Root need no start action.
		if ("Col".equals(qName)) {
			startDataSetCell(attributes);
		} else if ("Row".equals(qName)) {
			startDataSetRow(attributes);
		} else if ("OrgRow".equals(qName)) {
			startDataSetSavedRow(attributes);
		} else if ("Column".equals(qName)) {
			startDataSetDefaultColumn(attributes);
		} else if ("Parameter".equals(qName)) {
			startVariable(attributes);
		} else if ("ConstColumn".equals(qName)) {
			startDataSetConstantColumn(attributes);
		} else if ("Rows".equals(qName)) {
			// nothing to do
		} else if ("ColumnInfo".equals(qName)) {
			// nothing to do
		} else if ("Dataset".equals(qName)) {
			startDataSet(attributes);
		} else if ("Parameters".equals(qName)) {
			// nothing to do
		} else if ("Root".equals(qName)) {
			// nothing to do
		}
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

		// End of a container element returns the state to undefined; Col and OrgRow instead return
		// to their enclosing row state.
		if ("Col".equals(qName)) {
			endDataSetCell();
		} else if ("Row".equals(qName)) {
			endDataSetRow();
		} else if ("OrgRow".equals(qName)) {
			endDataSetSavedRow();
		} else if ("Column".equals(qName)) {
			endDataSetDefaultColumn();
		} else if ("Parameter".equals(qName)) {
			endVariable();
		} else if ("ConstColumn".equals(qName)) {
			endDataSetConstantColumn();
		} else if ("Rows".equals(qName)) {
			endDataSetRowList();
		} else if ("ColumnInfo".equals(qName)) {
			endDataSetColumnList();
		} else if ("Dataset".equals(qName)) {
			endDataSet();
		} else if ("Parameters".equals(qName)) {
			endVariableList();
		} else if ("Root".equals(qName)) {
			endData();
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {

		// Text in any other state, such as whitespace between Row and Col, is dropped.
		int currentIndex = getCurrentIndex();

		if (currentIndex == INDEX_VARIABLE) {

			addCurrentValue(ch, start, length);

		} else if (currentIndex == INDEX_DATA_CELL) {

			addCurrentValue(ch, start, length);

		} else if (currentIndex == INDEX_SAVED_DATA_CELL) {

			addCurrentValue(ch, start, length);
		}
	}

	// Data deserialization layer SAX processing callbacks ---------------------

	void endData() {

		setCurrentIndex(INDEX_UNDEFINED);
	}

	void startVariable(Attributes attributes) {

		// In single-dataset mode the variable is never created, the state stays undefined, and its
		// text is dropped.
		if (getData() == null) {
			return;
		}

		String id = attributes.getValue("id");
		String type = attributes.getValue("type");

		int intType = getDataType(type);

		Variable var = new Variable(id, intType);

		setCurrentVariable(var);

		setCurrentIndex(INDEX_VARIABLE);
	}

	void endVariable() {

		if (getData() == null) {
			return;
		}

		Variable var = getCurrentVariable();
		int type = var.getType();
		String value = getCurrentValue();

		// An empty value is left unset only when emptytonull is on and the type is 2. Otherwise
		// the value is set even when empty; a blob value is Base64-decoded, as it is written.
		if (!isNull(value, type)) {
			if (DataTypes.isBinary(type)) {
				var.set(Base64.decode(value));
			} else {
				var.set(value);
			}
		}

		// The variable is added even when its value was left unset.
		getData().addVariable(var);

		if (log.isDebugEnabled()) {
			log.debug("Adding Variable: " + var);
		}

		// Cleared so the next Parameter starts from an empty buffer.
		setCurrentVariable(null);
		clearCurrentValue();

		setCurrentIndex(INDEX_UNDEFINED);
	}

	void endVariableList() {

		setCurrentIndex(INDEX_UNDEFINED);
	}

	void startDataSet(Attributes attributes) {

		DataSet dataSet = null;

		// Single-dataset mode reuses the caller's DataSet and ignores the id attribute; otherwise
		// a new DataSet named by id becomes current.
		if (getData() == null) {
			dataSet = getCurrentDataSet();
		} else {
			String id = attributes.getValue("id");
			dataSet = new DataSet(id);
			setCurrentDataSet(dataSet);
		}

		isStoreDataChanges = dataSet.isStoreDataChanges();
		isCheckingSetterDataIndex = dataSet.isCheckingSetterDataIndex();

		// suspended while reading, restored in endDataSet
		if (isStoreDataChanges) {
			dataSet.stopStoreDataChanges();
		}
		if (isCheckingSetterDataIndex) {
			dataSet.setCheckingSetterDataIndex(false);
		}
	}

	void endDataSet() {

		DataSet dataSet = getCurrentDataSet();

		// Restores only what startDataSet suspended, so a flag that was off stays off.
		if (isStoreDataChanges) {
			dataSet.startStoreDataChanges(true);
		}
		if (isCheckingSetterDataIndex) {
			dataSet.setCheckingSetterDataIndex(true);
		}

		// Only in multi-dataset mode is the finished dataset added and cleared; in single mode it
		// stays current for any later Dataset element.
		if (getData() != null) {
			getData().addDataSet(dataSet);
			setCurrentDataSet(null);
		}

		if (log.isDebugEnabled()) {
			log.debug("Adding DataSet: " + dataSet);
		}

		setCurrentIndex(INDEX_UNDEFINED);
	}

	void endDataSetColumnList() {

		setCurrentIndex(INDEX_UNDEFINED);
	}

	void startDataSetDefaultColumn(Attributes attributes) {

		DataSet dataSet = getCurrentDataSet();
		String id = attributes.getValue("id");

		// A column id already present keeps its first definition, including columns the caller's
		// DataSet had before reading.
		if (dataSet.containsColumn(id)) {
			return;
		}

		String type = attributes.getValue("type");
		String size = attributes.getValue("size");

		int intType = getDataType(type);

		// The size attribute goes through StringUtils.toInt with the type's default size as the
		// fallback value.
		int intSize = StringUtils.toInt(size, DataTypes.getDefaultSize(intType));

		dataSet.addColumn(id, intType, intSize);
	}

	void endDataSetDefaultColumn() {

		setCurrentIndex(INDEX_UNDEFINED);
	}

	void startDataSetConstantColumn(Attributes attributes) {

		DataSet dataSet = getCurrentDataSet();
		String id = attributes.getValue("id");

		if (dataSet.containsColumn(id)) {
			return;
		}

		String type = attributes.getValue("type");
		String size = attributes.getValue("size");
		String value = attributes.getValue("value");

		int intType = getDataType(type);

		int intSize = StringUtils.toInt(size, DataTypes.getDefaultSize(intType));

		Object objectValue;

		// The value attribute is Base64-decoded for binary types and otherwise converted to the
		// column type by TypeConverter.
		if (DataTypes.isBinary(intType)) {
			objectValue = Base64.decode(value);
		} else {
			objectValue = TypeConverter.convert(value, intType);
		}

		dataSet.addConstantColumn(id, intType, intSize, objectValue);
	}

	void endDataSetConstantColumn() {

		setCurrentIndex(INDEX_UNDEFINED);
	}

	void endDataSetRowList() {

		setCurrentIndex(INDEX_UNDEFINED);
	}

	void startDataSetRow(Attributes attributes) {

		DataSet dataSet = getCurrentDataSet();
		String currentRowType = attributes.getValue("type");

		// Row type is applied only at the end of the Row, after its cells have been set.
		setCurrentRowType(currentRowType);

		// Appends the row that every following Col writes to, addressed as getRowCount() - 1.
		dataSet.newRow();

		setCurrentIndex(INDEX_DATA_ROW);
	}

	void endDataSetRow() {

		DataSet dataSet = getCurrentDataSet();
		String currentRowType = getCurrentRowType();

		// Any other value, including a missing attribute, makes the row normal.
		if ("insert".equals(currentRowType)) {
			dataSet.setRowType(dataSet.getRowCount() - 1, DataSet.ROW_TYPE_INSERTED);
		} else if ("update".equals(currentRowType)) {
			dataSet.setRowType(dataSet.getRowCount() - 1, DataSet.ROW_TYPE_UPDATED);
		} else if ("delete".equals(currentRowType)) {
			dataSet.setRowType(dataSet.getRowCount() - 1, DataSet.ROW_TYPE_DELETED);
		} else {
			dataSet.setRowType(dataSet.getRowCount() - 1, DataSet.ROW_TYPE_NORMAL);
		}

		setCurrentIndex(INDEX_UNDEFINED);
	}

	void startDataSetSavedRow(Attributes attributes) {

		// An OrgRow sits inside a Row; its Col elements go to that row's saved data.
		setCurrentIndex(INDEX_SAVED_DATA_ROW);
	}

	void endDataSetSavedRow() {

		// Back to the row state so Col elements after the OrgRow set current values again.
		setCurrentIndex(INDEX_DATA_ROW);

		DataSet dataSet = getCurrentDataSet();
		int rowIndex = dataSet.getRowCount() - 1;

		// An OrgRow with no Col still gets a saved row by writing null to column 0, which needs at
		// least one column.
		if (!dataSet.hasSavedRow(rowIndex) && dataSet.getColumnCount() > 0) { // for empty SavedRow
			dataSet.setSavedData(rowIndex, 0, null);
		}
	}

	void startDataSetCell(Attributes attributes) {

		String id = attributes.getValue("id");

		setCurrentColumnName(id);

		// A Col outside a Row or OrgRow leaves the state unchanged, so its text is dropped.
		if (getCurrentIndex() == INDEX_DATA_ROW) {
			setCurrentIndex(INDEX_DATA_CELL);
		} else if (getCurrentIndex() == INDEX_SAVED_DATA_ROW) {
			setCurrentIndex(INDEX_SAVED_DATA_CELL);
		}
	}

	void endDataSetCell() {

		int currentIndex = getCurrentIndex();
		DataSet dataSet = getCurrentDataSet();
		String columnName = getCurrentColumnName();
		String value = getCurrentValue();
		// The column's declared type decides how the text is stored, so the column must be defined
		// before its cells.
		int dataType = dataSet.getColumn(columnName).getDataType();
		boolean isNull = isNull(value, dataType);

		if (currentIndex == INDEX_DATA_CELL) {
			// type 13 values are decoded into a temporary file whose path is stored
			if (dataType == 13) {
				try {
					// The temporary file is created even for a null value, so the stored path can
					// name an empty file.
					File file = File.createTempFile(PREFIX_FILE, SUFFIX_FILE);
					if (!isNull) {
						writeValueToFile(Base64.decode(value), file);
					}
					dataSet.set(dataSet.getRowCount() - 1, columnName, file.getAbsolutePath());
				} catch (IOException e) {
					int rowIndex = dataSet.getRowCount() - 1;
					if (log.isErrorEnabled()) {
						log.error("Could not save: rowIndex=" + rowIndex + ", columnName=" + columnName, e);
					}
				}
			} else if (!isNull) {
				if (DataTypes.isBinary(dataType)) {
					dataSet.set(dataSet.getRowCount() - 1, columnName, Base64.decode(value));
				} else {
					dataSet.set(dataSet.getRowCount() - 1, columnName, value);
				}
			}
			setCurrentIndex(INDEX_DATA_ROW);
		} else if (currentIndex == INDEX_SAVED_DATA_CELL) {
			if (dataType == 13) {
				try {
					File file = File.createTempFile(PREFIX_FILE, SUFFIX_FILE);
					if (!isNull) {
						writeValueToFile(Base64.decode(value), file);
					}
					dataSet.setSavedData(dataSet.getRowCount() - 1, columnName, file.getAbsolutePath());
				} catch (IOException e) {
					int rowIndex = dataSet.getRowCount() - 1;
					if (log.isErrorEnabled()) {
						log.error("Could not save: rowIndex=" + rowIndex + ", columnName=" + columnName, e);
					}
				}
			} else if (!isNull) {
				if (DataTypes.isBinary(dataType)) {
					dataSet.setSavedData(dataSet.getRowCount() - 1, columnName, Base64.decode(value));
				} else {
					dataSet.setSavedData(dataSet.getRowCount() - 1, columnName, value);
				}
			}
			setCurrentIndex(INDEX_SAVED_DATA_ROW);
		}

		// Clears the column name and buffer so text from one Col cannot reach the next.
		setCurrentColumnName(null);
		clearCurrentValue();
	}

	// Data deserialization layer ----------------------------------------------

	void writeValueToFile(byte[] value, File file) throws IOException {

		// The finally block closes the stream even when the write fails; the IOException then
		// reaches endDataSetCell.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(value);
		} finally {
			fos.close();
		}

		if (log.isDebugEnabled()) {
			log.debug("Saving data to file: file=" + file);
		}
	}

	private boolean isNull(String value, int type) {

		// Example: with emptytonull on, an empty value of type 2 counts as null, but a single
		// space does not, and other types never do.
		if (isEmptyToNull() && type == 2 && "".equals(value)) {
			return true;
		}

		return false;
	}

	// Data deserialization layer internal utility -----------------------------

	private boolean isEmptyToNull;

	private void init() {

		// Read once per parse, so a changed property applies from the next readData on.
		this.isEmptyToNull = getEmptyToNull();
		setCurrentIndex(INDEX_UNDEFINED);
		clearCurrentValue();

		if (log.isDebugEnabled()) {
			log.debug("init: isEmptyToNull=" + isEmptyToNull);
		}
	}

	private int getDataType(String type) {
		// 'binary' typename is mapped to type 12; the serializers write type 7 as FLOAT
		if ("binary".equals(type)) {
			return 12;
		}
		if ("float".equalsIgnoreCase(type)) {
			return 7;
		}
		// Every other type name is resolved by DataTypes.toIntType.
		return DataTypes.toIntType(type);
	}

	private boolean isEmptyToNull() {
		return isEmptyToNull;
	}

	private boolean getEmptyToNull() {

		// Only the exact string "true" turns the option on; "TRUE" or an unset property leave it
		// off.
		return "true".equals(System.getProperty("xapi.deserializer.data.emptytonull"));
	}

	private SAXParser getSAXParser() throws FactoryConfigurationError, ParserConfigurationException, SAXException {

		// The property is read on each call, so the choice can change between parses.
		if ("threadlocal".equals(PlatformGlobals.getStringProperty(PARSER_FACTORY_KEY))) {

			return getSAXParserFromThreadLocal();

		} else {

			return createSAXParser();
		}
	}

	private SAXParser createSAXParser() throws FactoryConfigurationError, ParserConfigurationException, SAXException {

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness is on, yet startElement and endElement still match on qName.
		factory.setNamespaceAware(true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

		return factory.newSAXParser();
	}

	private SAXParser getSAXParserFromThreadLocal() throws FactoryConfigurationError, ParserConfigurationException, SAXException {

		if (parserThreadLocal == null) {
			parserThreadLocal = new ThreadLocal();
		}

		SAXParser parser = (SAXParser) parserThreadLocal.get();

		if (log.isDebugEnabled()) {
			log.debug("Getting SAXParser: thread=" + Thread.currentThread().getName() + ", parser=" + parser);
		}

		// The first call on a thread builds and caches a parser; later calls on that thread return
		// the same one.
		if (parser == null) {
			parser = createSAXParser();
			parserThreadLocal.set(parser);
		}

		return parser;
	}

}
