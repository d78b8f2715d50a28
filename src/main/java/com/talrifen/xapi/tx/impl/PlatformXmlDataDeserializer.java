/*
 * Builds a PlatformData object from a platform XML document by acting as its own SAX handler:
 * readData pulls the bytes or characters up to the first '>', takes a declared encoding from them,
 * replays them ahead of the rest of the input and hands the result to read, which configures a
 * parser and parses with this object as the callback. The start and end callbacks share mutable
 * cursor state (current element index, variable, DataSet, column name, text buffer), so one
 * instance handles one parse at a time. The element order matters: Root creates the result, Column
 * and ConstColumn define columns before Rows fixes their types, and each Col writes into the row
 * most recently added.
 */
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
import com.talrifen.xapi.util.PlatformGlobals;
import com.talrifen.xapi.util.SequenceReader;
import com.talrifen.xapi.util.StringUtils;

import java.io.BufferedInputStream;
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
 * Serves as both the DataDeserializer entry point and the SAX DefaultHandler; the fields below
 * hold the position within the document between callbacks.
 */
public class PlatformXmlDataDeserializer extends DefaultHandler
  implements DataDeserializer
{
  private Log log = LogFactory.getLog(PlatformXmlDataDeserializer.class);

  private static final boolean REMOVE_ENCODING_TAG = false;
  /**
   * Platform property read by getSAXParser; the value "threadlocal" makes each thread reuse one
   * cached parser instead of building a new one per read.
   */
  private static final String PARSER_FACTORY_KEY = "platform.tx.DataDeserializer.platformxml.parserfactory";

  /**
   * Prefix and suffix for the temporary files that endDataSetCell writes for columns whose type is
   * 13.
   */
  private static final String PREFIX_FILE = "xapi_";
  private static final String SUFFIX_FILE = ".tmp";

  /**
   * Tracks which element is open; characters only keeps text while the index is INDEX_VARIABLE,
   * INDEX_DATA_CELL or INDEX_SAVED_DATA_CELL, and each end handler resets it so the next element
   * starts clean.
   */
  protected static final int INDEX_UNDEFINED = 0;
  protected static final int INDEX_VARIABLE = 1;
  protected static final int INDEX_DATA_ROW = 2;
  protected static final int INDEX_DATA_CELL = 3;
  protected static final int INDEX_SAVED_DATA_ROW = 4;
  protected static final int INDEX_SAVED_DATA_CELL = 5;

  /**
   * Static, so the per-thread parsers are shared by all instances; created lazily on first use in
   * getSAXParserFromThreadLocal.
   */
  private static ThreadLocal parserThreadLocal;
  /**
   * Set through setProperty; the only key read here is "deserializer.data.emptytonull".
   */
  private Map properties;
  /**
   * Cached by init at the start of each readData call so later property changes do not affect a
   * parse in progress.
   */
  private boolean isEmptyToNull;
  private int index;
  private PlatformData data;
  private Variable var;
  private DataSet ds;
  private int[] dataTypes;
  /**
   * Remember the new DataSet's own change-tracking and setter-index-checking settings, which
   * startDataSet switches off while rows load and endDataSet restores.
   */
  private boolean isStoreDataChanges;
  private boolean isCheckingSetterDataIndex;
  private String rowType;
  private String columnName;
  /**
   * SAX may deliver one element's text in several characters calls, so the pieces are appended
   * here and read once at the end tag.
   */
  private StringBuffer value = new StringBuffer();

  /**
   * Only set from an empty="true" attribute when empty-to-null is enabled; while true, isNull
   * reports the value as null whatever its text.
   */
  private boolean isEmpty;

  private DataTypeChanger dataTypeChanger;

  /**
   * Returns null when no property has been set yet, so lookups before any setProperty call fall
   * through to the defaults.
   */
  private Object getProperty(String name)
  {
    return (this.properties == null) ? null : this.properties.get(name);
  }

  /**
   * The map is created on first use; new values take effect at the next readData because init
   * reads them then.
   */
  public void setProperty(String name, Object value)
  {
    if (this.properties == null) {
      this.properties = new HashMap();
    }
    this.properties.put(name, value);
  }

  /**
   * A declared encoding in the document wins over the charset argument; when neither is present,
   * InputStreamReader falls back to the platform default charset.
   */
  public PlatformData readData(InputStream in, DataTypeChanger changer, String charset)
    throws PlatformException
  {
    if (this.log.isDebugEnabled()) {
      try {
        // The charset is URL-encoded only for the log text; UTF-8 is always supported, so the
        // empty catch never runs in practice.
        this.log.debug(new StringBuffer().append("Reading data: this=").append(this).append(", charset=").append((charset != null) ? URLEncoder.encode(charset, "UTF-8") : null).toString());
      }
      catch (UnsupportedEncodingException e)
      {
      }
    }
    // Must run before isEmptyToNull is consulted below, since it loads the flag for this call.
    init();
    try
    {
      // These bytes are consumed from the stream, so they are put back in front of the remaining
      // input at the SequenceInputStream below.
      byte[] header = readHeader(in);

      // For a header such as <?xml version="1.0" encoding="UTF-8"?> this yields "UTF-8"; a header
      // without an encoding attribute yields null.
      String enc = findEncoding(header);
      if (enc == null)
      {
        enc = charset;
      }

      InputStream src = in;
      // Only the input after the header is wrapped, so the replayed header bytes reach the parser
      // unchanged.
      if (isEmptyToNull()) {
        EmptyElementInputStream eeis = new EmptyElementInputStream(in);
        src = new BufferedInputStream(eeis);
      }

      InputStream is = new SequenceInputStream(new ByteArrayInputStream(header), src);

      InputStreamReader isr = (enc == null ? new InputStreamReader(is) : new InputStreamReader(is, enc));

      InputSource ins = new InputSource(isr);
      // Because the InputSource carries a character stream, the parser reads decoded characters
      // from it; the encoding set here is informational.
      ins.setEncoding(enc);
      return read(ins, changer);
    }
    catch (IOException e) {
      String contentType = "PlatformXml";
      if (this.log.isErrorEnabled()) {
        this.log.error(new StringBuffer().append("Could not deserialize: contentType=").append(contentType).toString(), e);
      }

      throw new PlatformException(new StringBuffer().append("Could not deserialize: contentType=").append(contentType).toString(), e); }
  }

  /**
   * Same flow as the stream version, but on characters: the detected or given encoding only labels
   * the InputSource, and the reader is closed when parsing ends or fails.
   */
  public PlatformData readData(Reader reader, DataTypeChanger changer, String charset)
    throws PlatformException
  {
    if (this.log.isDebugEnabled()) {
      try {
        this.log.debug(new StringBuffer().append("Reading data: this=").append(this).append(", charset=").append((charset != null) ? URLEncoder.encode(charset, "UTF-8") : null).toString());
      }
      catch (UnsupportedEncodingException e)
      {
      }
    }
    init();
    Reader rdr = null;
    try {
      char[] header = readHeader(reader);

      String enc = findEncoding(header);

      rdr = reader;
      if (isEmptyToNull())
      {
        rdr = new EmptyElementReader(reader);

        rdr = new BufferedReader(rdr);
      }

      // Replays the header characters before the rest so the parser sees the complete document.
      Reader rAll = new SequenceReader(new CharArrayReader(header), rdr);

      InputSource ins = new InputSource(rAll);
      if (enc == null)
        ins.setEncoding(charset);
      else {
        ins.setEncoding(enc);
      }

      return read(ins, changer);
    }
    catch (IOException e) {
      String contentType = "PlatformXml";
      if (this.log.isErrorEnabled()) {
        this.log.error(new StringBuffer().append("Could not deserialize: contentType=").append(contentType).toString(), e);
      }

      throw new PlatformException(new StringBuffer().append("Could not deserialize: contentType=").append(contentType).toString(), e);
    } finally {
      // rdr stays null if readHeader throws, in which case the caller's reader is not closed here.
      if (rdr != null)
        try {
          rdr.close();
        }
        catch (IOException e) {
        }
    }
  }

  /**
   * These protected accessors let subclasses override individual start and end handlers while
   * working on the same cursor state.
   */
  protected int getCurrentIndex()
  {
    return this.index; } 
  protected void setCurrentIndex(int index) { this.index = index; }

  protected Variable getCurrentVariable() {
    return this.var;
  }

  protected void setCurrentVariable(Variable var) {
    this.var = var;
  }

  protected DataSet getCurrentDataSet() {
    return this.ds;
  }

  protected void setCurrentDataSet(DataSet currentDataSet) {
    this.ds = currentDataSet;
  }

  protected int[] getCurrentDataTypes() {
    return this.dataTypes;
  }

  protected void setCurrentDataTypes(int[] dataTypes) {
    this.dataTypes = dataTypes;
  }

  protected String getCurrentRowType() {
    return this.rowType;
  }

  protected void setCurrentRowType(String rowType) {
    this.rowType = rowType;
  }

  protected String getCurrentColumnName() {
    return this.columnName;
  }

  protected void setCurrentColumnName(String columnName) {
    this.columnName = columnName;
  }

  protected boolean getCurrentIsEmpty() {
    return this.isEmpty;
  }

  protected void setCurrentIsEmpty(boolean isEmpty) {
    this.isEmpty = isEmpty;
  }

  /**
   * Returns all text appended since the last clearCurrentValue, so it is complete only after the
   * end tag fires.
   */
  protected String getCurrentValue() {
    return this.value.toString();
  }

  protected void addCurrentValue(char[] ch, int start, int length) {
    this.value.append(ch, start, length);
  }

  protected void clearCurrentValue()
  {
    this.value.setLength(0);
  }

  protected PlatformData getData() {
    return this.data;
  }

  protected void setData(PlatformData data) {
    this.data = data;
  }

  protected DataTypeChanger getDataTypeChanger() {
    return this.dataTypeChanger;
  }

  protected void setDataTypeChanger(DataTypeChanger dataTypeChanger) {
    this.dataTypeChanger = dataTypeChanger;
  }

  /**
   * The changer is stored before parsing because startDataSetRowList reads it when a Rows element
   * opens. The result is whatever startData stored; init does not reset the data field.
   */
  protected PlatformData read(InputSource src, DataTypeChanger changer)
    throws PlatformException
  {
    try
    {
      setDataTypeChanger(changer);

      SAXParser parser = getSAXParser();

      XMLReader xmlReader = parser.getXMLReader();
      // Turns off DOCTYPE declarations and external entity and DTD loading on this reader as well
      // as on the factory; a parser that does not recognise a feature throws a SAXException, which
      // is wrapped below.
      xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      parser.parse(src, this);

      return getData();
    } catch (ParserConfigurationException e) {
      String contentType = "PlatformXml";
      if (this.log.isErrorEnabled()) {
        this.log.error(new StringBuffer().append("Could not deserialize: contentType=").append(contentType).toString(), e);
      }

      throw new PlatformException(new StringBuffer().append("Could not deserialize: contentType=").append(contentType).toString(), e); } catch (SAXException e) {
      String contentType = "PlatformXml";
      if (this.log.isErrorEnabled()) {
        this.log.error(new StringBuffer().append("Could not deserialize: contentType=").append(contentType).toString(), e);
      }

      throw new PlatformException(new StringBuffer().append("Could not deserialize: contentType=").append(contentType).toString(), e); } catch (IOException e) {
      String contentType = "PlatformXml";
      if (this.log.isErrorEnabled()) {
        this.log.error(new StringBuffer().append("Could not deserialize: contentType=").append(contentType).toString(), e);
      }

      throw new PlatformException(new StringBuffer().append("Could not deserialize: contentType=").append(contentType).toString(), e);
    }
  }

  // Reads up to and including the first '>' so the XML declaration can be inspected.
  private byte[] readHeader(InputStream in) throws IOException
  {
    // Collects single bytes until '>' (code 62) or end of stream, keeping the '>' itself. For
    // <?xml version="1.0"?><Root> it stops after "?>"; a document with no declaration yields its
    // first tag, such as <Root>, which is replayed like any other input.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    int b = 0;
    do
    {
      b = in.read();

      baos.write(b);

      if (b == -1)
        break;
    }while (b != 62);

    baos.close();

    return baos.toByteArray();
  }

  /**
   * Character counterpart of the byte version: reads up to and including the first '>' (62) or end
   * of input.
   */
  private char[] readHeader(Reader reader) throws IOException
  {
    CharArrayWriter caw = new CharArrayWriter();

    int c = 0;
    do
    {
      c = reader.read();

      caw.write(c);

      if (c == -1)
        break;
    }while (c != 62);

    caw.close();

    return caw.toCharArray();
  }

  /**
   * Decodes the header bytes with the platform default charset before searching for the attribute.
   */
  private String findEncoding(byte[] header) {
    return findEncoding(new String(header));
  }

  private String findEncoding(char[] header) {
    return findEncoding(new String(header));
  }

  /**
   * Finds "encoding", then the next '=' (61), then a pair of double quotes (34) and returns the
   * trimmed text between them. Example: encoding = " UTF-8 " gives "UTF-8". A single-quoted value
   * such as encoding='UTF-8', or empty quotes, yields null.
   */
  private String findEncoding(String header) {
    int i = header.indexOf("encoding");
    if (i == -1)
    {
      return null;
    }

    int s = header.indexOf(61, i + "encoding".length());
    if (s == -1)
    {
      return null;
    }

    int start = header.indexOf(34, s + 1);
    if (start == -1)
    {
      return null;
    }

    start++;

    int end = header.indexOf(34, start);
    if (end == -1)
    {
      return null;
    }

    String encoding = header.substring(start, end).trim();

    if (encoding.length() > 0)
    {
      return encoding;
    }

    return null;
  }

  /**
   * Cuts the header from "encoding" through the closing quote and rejoins the trimmed parts, with
   * no space when the rest is exactly "?>": <?xml version="1.0" encoding="UTF-8"?> becomes <?xml
   * version="1.0"?>. If any marker is missing, the input array is returned as is.
   */
  private byte[] removeEncoding(byte[] header) {
    String s = new String(header);

    int i = s.indexOf("encoding");
    if (i == -1)
    {
      return header;
    }

    int s1 = s.indexOf(61, i + "encoding".length());
    if (s1 == -1)
    {
      return header;
    }

    int start = s.indexOf(34, s1 + 1);
    if (start == -1)
    {
      return header;
    }

    start++;

    int end = s.indexOf(34, start);
    if (end == -1)
    {
      return header;
    }

    String prefix = s.substring(0, i).trim();
    String suffix = s.substring(end + 1).trim();

    if ("?>".equals(suffix))
    {
      return new StringBuffer().append(prefix).append(suffix).toString().getBytes();
    }

    return new StringBuffer().append(prefix).append(' ').append(suffix).toString().getBytes();
  }

  /**
   * Dispatches on the qualified name only, so element names carrying a namespace prefix fall
   * through; ColumnInfo and Parameters have no start action, and unknown elements are ignored.
   */
  public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException
  {
    if ("Col".equals(qName)) {
      startDataSetCell(attrs);
    }
    else if ("Row".equals(qName)) {
      startDataSetRow(attrs);
    }
    else if ("OrgRow".equals(qName)) {
      startDataSetSavedRow(attrs);
    }
    else if ("Column".equals(qName)) {
      startDataSetDefaultColumn(attrs);
    }
    else if ("Parameter".equals(qName)) {
      startVariable(attrs);
    }
    else if ("ConstColumn".equals(qName)) {
      startDataSetConstantColumn(attrs);
    }
    else if ("Rows".equals(qName)) {
      startDataSetRowList(attrs);
    }
    else if ("ColumnInfo".equals(qName)) {
    }
    else if ("Dataset".equals(qName)) {
      startDataSet(attrs);
    }
    else if ("Parameters".equals(qName)) {
    }
    else if ("Root".equals(qName)) {
      startData();
    }
  }

  /**
   * Mirrors startElement; the ends of ColumnInfo, Parameters and Root only reset the index, while
   * the others also commit what was built.
   */
  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    if ("Col".equals(qName)) {
      endDataSetCell();
    }
    else if ("Row".equals(qName)) {
      endDataSetRow();
    }
    else if ("OrgRow".equals(qName)) {
      endDataSetSavedRow();
    }
    else if ("Column".equals(qName)) {
      endDataSetDefaultColumn();
    }
    else if ("Parameter".equals(qName)) {
      endVariable();
    }
    else if ("ConstColumn".equals(qName)) {
      endDataSetConstantColumn();
    }
    else if ("Rows".equals(qName)) {
      endDataSetRowList();
    }
    else if ("ColumnInfo".equals(qName)) {
      endDataSetColumnList();
    }
    else if ("Dataset".equals(qName)) {
      endDataSet();
    }
    else if ("Parameters".equals(qName)) {
      endVariableList();
    }
    else if ("Root".equals(qName)) {
      endData();
    }
  }

  /**
   * Text outside Parameter and Col, such as whitespace between rows, is dropped because the index
   * is then another state.
   */
  public void characters(char[] ch, int start, int length)
    throws SAXException
  {
    int index = getCurrentIndex();

    if ((index == INDEX_VARIABLE) || (index == INDEX_DATA_CELL) || (index == INDEX_SAVED_DATA_CELL))

      addCurrentValue(ch, start, length);
  }

  /**
   * Root must open before any Parameter or Dataset closes, since endVariable and endDataSet add to
   * the object created here.
   */
  protected void startData()
  {
    setData(new PlatformData());
  }

  protected void endData() {
    setCurrentIndex(INDEX_UNDEFINED);
  }

  protected void endVariableList() {
    setCurrentIndex(INDEX_UNDEFINED);
  }

  /**
   * The type attribute is mapped through getDataType; empty="true" is honoured only when
   * empty-to-null is enabled.
   */
  protected void startVariable(Attributes attrs) {
    String id = attrs.getValue("id");
    String type = attrs.getValue("type");
    String empty = attrs.getValue("empty");

    int a_type = getDataType(type);
    boolean a_empty = "true".equals(empty);

    if (isEmptyToNull()) {
      setCurrentIsEmpty(a_empty);
    }

    setCurrentVariable(new Variable(id, a_type));
    setCurrentIndex(INDEX_VARIABLE);
  }

  /**
   * Leaves the variable without a value when isNull holds; binary types are Base64-decoded, others
   * stored as text. The buffer, empty flag and index are reset so the next Parameter starts fresh.
   */
  protected void endVariable() {
    Variable var = getCurrentVariable();
    int a_type = var.getType();
    String a_value = getCurrentValue();

    if (!isNull(a_value, a_type)) {
      if (DataTypes.isBinary(a_type)) {
        var.set(Base64.decode(a_value));
      } else {
        var.set(a_value);
      }
    }
    getData().addVariable(var);
    if (this.log.isDebugEnabled()) {
      this.log.debug(new StringBuffer().append("Adding Variable: ").append(var).toString());
    }
    setCurrentVariable(null);
    clearCurrentValue();
    setCurrentIsEmpty(false);
    setCurrentIndex(INDEX_UNDEFINED);
  }

  /**
   * Change tracking and setter index checks are paused while rows are loaded so that filling the
   * DataSet is not recorded as edits; the original settings are kept in fields for endDataSet.
   */
  protected void startDataSet(Attributes attrs) {
    String id = attrs.getValue("id");

    DataSet ds = new DataSet(id);
    this.isStoreDataChanges = ds.isStoreDataChanges();
    this.isCheckingSetterDataIndex = ds.isCheckingSetterDataIndex();

    if (this.isStoreDataChanges) {
      ds.stopStoreDataChanges();
    }
    if (this.isCheckingSetterDataIndex) {
      ds.setCheckingSetterDataIndex(false);
    }
    setCurrentDataSet(ds);
  }

  protected void endDataSet() {
    DataSet ds = getCurrentDataSet();

    if (this.isStoreDataChanges) {
      // Turns tracking back on only when the new DataSet had it enabled, after all rows and saved
      // rows are in place.
      ds.startStoreDataChanges(true);
    }
    if (this.isCheckingSetterDataIndex) {
      ds.setCheckingSetterDataIndex(true);
    }
    getData().addDataSet(ds);
    if (this.log.isDebugEnabled()) {
      this.log.debug(new StringBuffer().append("Adding DataSet: ").append(ds).toString());
    }
    setCurrentDataSet(null);
    setCurrentIndex(INDEX_UNDEFINED);
  }

  protected void endDataSetColumnList() {
    setCurrentIndex(INDEX_UNDEFINED);
  }

  /**
   * The size attribute is converted with StringUtils.toInt, falling back to the type's default
   * size from DataTypes.
   */
  protected void startDataSetDefaultColumn(Attributes attrs) {
    DataSet ds = getCurrentDataSet();
    String id = attrs.getValue("id");
    String type = attrs.getValue("type");
    String size = attrs.getValue("size");

    int a_type = getDataType(type);
    ds.addColumn(id, a_type, StringUtils.toInt(size, DataTypes.getDefaultSize(a_type)));
  }

  protected void endDataSetDefaultColumn() {
    setCurrentIndex(INDEX_UNDEFINED);
  }

  /**
   * The constant value comes from the value attribute: Base64-decoded for binary types, otherwise
   * converted to the column type with TypeConverter.
   */
  protected void startDataSetConstantColumn(Attributes attrs) {
    DataSet ds = getCurrentDataSet();
    String id = attrs.getValue("id");
    String type = attrs.getValue("type");
    String size = attrs.getValue("size");
    String c_value = attrs.getValue("value");

    int a_type = getDataType(type);

    ds.addConstantColumn(id, a_type, 
      StringUtils.toInt(size, DataTypes.getDefaultSize(a_type)), 
      DataTypes.isBinary(a_type) ? Base64.decode(c_value) : TypeConverter.convert(c_value, a_type));
  }

  protected void endDataSetConstantColumn()
  {
    setCurrentIndex(INDEX_UNDEFINED);
  }

  /**
   * Snapshots the source type of every column before any row is read, so all Column and
   * ConstColumn elements must come before Rows.
   */
  protected void startDataSetRowList(Attributes attrs) {
    DataSet ds = getCurrentDataSet();
    DataTypeChanger changer = getDataTypeChanger();
    int[] dataTypes = getSourceDataTypes(ds, changer);

    setCurrentDataTypes(dataTypes);
  }

  protected void endDataSetRowList() {
    setCurrentDataTypes(null);
    setCurrentIndex(INDEX_UNDEFINED);
  }

  /**
   * newRow appends a row; every following Col and OrgRow writes to getRowCount() - 1, the row just
   * added.
   */
  protected void startDataSetRow(Attributes attrs) {
    DataSet ds = getCurrentDataSet();
    String type = attrs.getValue("type");

    setCurrentRowType(type);

    ds.newRow();

    setCurrentIndex(INDEX_DATA_ROW);
  }

  /**
   * Maps the type attribute to a row state; a missing or unknown value such as "normal" or null
   * gives ROW_TYPE_NORMAL.
   */
  protected void endDataSetRow() {
    DataSet ds = getCurrentDataSet();
    String type = getCurrentRowType();

    if ("insert".equals(type))
      ds.setRowType(ds.getRowCount() - 1, DataSet.ROW_TYPE_INSERTED);
    else if ("update".equals(type))
      ds.setRowType(ds.getRowCount() - 1, DataSet.ROW_TYPE_UPDATED);
    else if ("delete".equals(type))
      ds.setRowType(ds.getRowCount() - 1, DataSet.ROW_TYPE_DELETED);
    else {
      ds.setRowType(ds.getRowCount() - 1, DataSet.ROW_TYPE_NORMAL);
    }

    setCurrentIndex(INDEX_UNDEFINED);
  }

  /**
   * Cells inside OrgRow go to the saved data of the current row instead of its current values.
   */
  protected void startDataSetSavedRow(Attributes attrs) {
    setCurrentIndex(INDEX_SAVED_DATA_ROW);
  }

  /**
   * Returns to the row state so any Col after OrgRow still fills the current values. When no saved
   * value was stored, as for an empty <OrgRow/>, null is written to column 0 of the saved data,
   * provided the DataSet has columns.
   */
  protected void endDataSetSavedRow() {
    setCurrentIndex(INDEX_DATA_ROW);

    DataSet ds = getCurrentDataSet();
    int row = ds.getRowCount() - 1;

    if ((!ds.hasSavedRow(row)) && (ds.getColumnCount() > 0))
    {
      ds.setSavedData(row, 0, null);
    }
  }

  /**
   * Moves from the row state to the matching cell state; a Col opened in any other state leaves
   * the index unchanged, so its text is not collected.
   */
  protected void startDataSetCell(Attributes attrs)
  {
    String id = attrs.getValue("id");
    String empty = attrs.getValue("empty");

    boolean a_empty = "true".equals(empty);

    if (isEmptyToNull()) {
      setCurrentIsEmpty(a_empty);
    }

    setCurrentColumnName(id);

    if (getCurrentIndex() == INDEX_DATA_ROW)
      setCurrentIndex(INDEX_DATA_CELL);
    else if (getCurrentIndex() == INDEX_SAVED_DATA_ROW)
      setCurrentIndex(INDEX_SAVED_DATA_CELL);
  }

  /**
   * Stores one cell value into the last row, either as current or as saved data depending on the
   * state that startDataSetCell chose.
   */
  protected void endDataSetCell()
  {
    int index = getCurrentIndex();
    DataSet ds = getCurrentDataSet();
    int[] dataTypes = getCurrentDataTypes();
    String id = getCurrentColumnName();
    String a_value = getCurrentValue();

    int columnIndex = ds.indexOfColumn(id);
    // a_type is the column's type as read from the document, before the changer; o_type is the
    // type of the column header now in the DataSet, which getSourceDataTypes may have replaced.
    int a_type = dataTypes[columnIndex];
    int o_type = ds.getColumn(columnIndex).getDataType();

    boolean isNull = isNull(a_value, a_type);

    if (index == INDEX_DATA_CELL)
    {
      // When the column now has type 13 and the source type is 2 or 12, the value goes to a
      // temporary file and the cell holds the file's absolute path; with any other source type
      // nothing is stored for the cell.
      if (o_type == 13)
      {
        if ((a_type == 2) || (a_type == 12))
        {
          try
          {
            // The file is created even for a null value, leaving an empty file whose path is still
            // stored; it is not deleted here.
            File file = File.createTempFile(PREFIX_FILE, SUFFIX_FILE);

            if (!isNull) {
              // Type 12, the code getDataType gives "binary", is Base64-decoded; other text is
              // written as UTF-8 bytes.
              writeValueToFile((a_type == 12) ? Base64.decode(a_value) : a_value.getBytes("UTF-8"), file);
            }

            ds.set(ds.getRowCount() - 1, id, file.getAbsolutePath());
          }
          catch (IOException e) {
            int rowIndex = ds.getRowCount() - 1;
            if (this.log.isErrorEnabled()) {
              this.log.error(new StringBuffer().append("Could not save: rowIndex=").append(rowIndex).append(", columnIndex=").append(columnIndex).toString(), e);
            }

          }

        }

      }
      else if (!isNull)
      {
        if (DataTypes.isBinary(a_type))
          ds.set(ds.getRowCount() - 1, id, Base64.decode(a_value));
        else {
          ds.set(ds.getRowCount() - 1, id, a_value);
        }
      }

      // Returning to the row state lets the next Col in the same Row be recognised.
      setCurrentIndex(INDEX_DATA_ROW);
    }
    else if (index == INDEX_SAVED_DATA_CELL)
    {
      // Same handling as above, but written through setSavedData into the row's saved values.
      if (o_type == 13)
      {
        if ((a_type == 2) || (a_type == 12))
        {
          try
          {
            File file = File.createTempFile(PREFIX_FILE, SUFFIX_FILE);

            if (!isNull) {
              writeValueToFile((a_type == 12) ? Base64.decode(a_value) : a_value.getBytes("UTF-8"), file);
            }

            ds.setSavedData(ds.getRowCount() - 1, id, file.getAbsolutePath());
          }
          catch (IOException e) {
            int rowIndex = ds.getRowCount() - 1;
            if (this.log.isErrorEnabled()) {
              this.log.error(new StringBuffer().append("Could not save: rowIndex=").append(rowIndex).append(", columnIndex=").append(columnIndex).toString(), e);
            }

          }

        }

      }
      else if (!isNull)
      {
        if (DataTypes.isBinary(a_type))
          ds.setSavedData(ds.getRowCount() - 1, id, Base64.decode(a_value));
        else {
          ds.setSavedData(ds.getRowCount() - 1, id, a_value);
        }
      }

      setCurrentIndex(INDEX_SAVED_DATA_ROW);
    }

    // Cleared after each cell so text and the empty flag cannot carry into the next one.
    setCurrentColumnName(null);
    clearCurrentValue();
    setCurrentIsEmpty(false);
  }

  /**
   * Returns each column's original type while, when a changer gives a different type, replacing
   * the column header with one of the new type and the same size. Example: column AMOUNT of type
   * 2, changer returns 13 gives dataTypes[i] = 2 and a header of type 13. A constant column keeps
   * its header when the new type is 13.
   */
  protected int[] getSourceDataTypes(DataSet ds, DataTypeChanger changer)
  {
    int columnCount = ds.getColumnCount();
    int[] dataTypes = new int[columnCount];

    for (int i = 0; i < columnCount; i++) {
      ColumnHeader column = ds.getColumn(i);
      int oType = column.getDataType();
      int nType = oType;

      dataTypes[i] = nType;

      if (changer != null) {
        String dataSetName = ds.getAlias();
        String columnName = column.getName();
        nType = changer.getDataType(dataSetName, columnName, nType);

        if (nType != oType) {
          int dataSize = column.getDataSize();

          if (column.isConstant()) {
            if (nType != 13)
            {
              Object value = ((ConstantColumnHeader)column).getValue();

              ds.setColumn(i, new ConstantColumnHeader(columnName, value, nType, dataSize));
            }

          }
          else
          {
            ds.setColumn(i, new ColumnHeader(columnName, nType, dataSize));
          }
        }
      }

    }

    return dataTypes;
  }

  /**
   * The stream is closed in finally, so a failed write does not leave the file open.
   */
  protected void writeValueToFile(byte[] value, File file) throws IOException
  {
    FileOutputStream fos = new FileOutputStream(file);
    try {
      fos.write(value);
    }
    finally {
      fos.close();
    }

    if (this.log.isDebugEnabled())
      this.log.debug(new StringBuffer().append("Saving data to file: file=").append(file).toString());
  }

  /**
   * An empty="true" marker makes any type null; otherwise only an empty string of type 2 counts as
   * null, and only with empty-to-null enabled. Example: type 2 with text "" gives null, type 12
   * with "" does not.
   */
  private boolean isNull(String value, int type)
  {
    if (getCurrentIsEmpty()) {
      return true;
    }

    return (isEmptyToNull()) && (type == 2) && ("".equals(value));
  }

  private void init()
  {
    this.isEmptyToNull = getEmptyToNull();
    if (this.log.isDebugEnabled())
      this.log.debug(new StringBuffer().append("init: isEmptyToNull=").append(this.isEmptyToNull).toString());
  }

  private boolean isEmptyToNull()
  {
    return this.isEmptyToNull;
  }

  /**
   * A String property "true" or "false" on this instance wins; any other value, including a
   * Boolean object, falls through to the system property, which defaults to false.
   */
  private boolean getEmptyToNull() {
    Object propertyValue = getProperty("deserializer.data.emptytonull");

    if ("true".equals(propertyValue))
      return true;
    if ("false".equals(propertyValue)) {
      return false;
    }
    return "true".equals(System.getProperty("xapi.deserializer.data.emptytonull"));
  }

  /**
   * "binary" and "float" are matched case-insensitively to 12 and 7 before the general DataTypes
   * lookup.
   */
  private int getDataType(String typeName)
  {
    if ("binary".equalsIgnoreCase(typeName))
      return 12;
    if ("float".equalsIgnoreCase(typeName)) {
      return 7;
    }
    return DataTypes.toIntType(typeName);
  }

  /**
   * Without the "threadlocal" setting, every read builds a new parser.
   */
  private SAXParser getSAXParser()
    throws FactoryConfigurationError, ParserConfigurationException, SAXException
  {
    String propertyValue = PlatformGlobals.getStringProperty(PARSER_FACTORY_KEY);

    if ("threadlocal".equals(propertyValue)) {
      return getSAXParserFromThreadLocal();
    }

    return createSAXParser();
  }

  /**
   * The factory is namespace-aware and refuses DOCTYPE declarations and external general entities;
   * read sets the same protections again on each XMLReader.
   */
  private SAXParser createSAXParser()
    throws FactoryConfigurationError, ParserConfigurationException, SAXException
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return factory.newSAXParser();
  }

  /**
   * Each thread creates its parser on first use and reuses it for later reads on that thread.
   */
  private SAXParser getSAXParserFromThreadLocal()
    throws FactoryConfigurationError, ParserConfigurationException, SAXException
  {
    if (parserThreadLocal == null) {
      parserThreadLocal = new ThreadLocal();
    }

    SAXParser parser = (SAXParser)parserThreadLocal.get();

    if (this.log.isDebugEnabled()) {
      this.log.debug(new StringBuffer().append("Getting SAXParser: thread=").append(Thread.currentThread().getName()).append(", parser=").append(parser).toString());
    }

    if (parser == null) {
      parser = createSAXParser();
      parserThreadLocal.set(parser);
    }

    return parser;
  }
}
