/*
 * Turns a PlatformData object into an indented XML document with a root element holding one params
 * block for the variables and one dataset element per data set, each with column headers followed
 * by record rows. writeData wraps the output and hands off to write, which walks header, root,
 * variables and data sets in order and passes a nesting depth down so each line gets its leading
 * tabs from writeString or writeBinary. Binary values are written as Base64 text, and text values
 * of type 2 pass through the platform and XML codecs. Which rows appear, and how they are tagged,
 * depends on a save type taken from the data set, then the PlatformData, then NORMAL.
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
 * Holds no per-call state apart from the reusable read buffer, so one instance can serve repeated
 * writeData calls one after another.
 */
public class MiXmlDataSerializer
implements DataSerializer {
    /**
     * Used only when debug or error logging is enabled, so the extra string building in the log
     * calls costs nothing otherwise.
     */
    private Log log = LogFactory.getLog(MiXmlDataSerializer.class);
    private static final boolean NULL_IS_SINGLE_TAG = true;
    private static final String NL = System.getProperty("line.separator");
    /**
     * Prefix strings indexed by nesting depth: entry n holds n tab characters for depths 1 to 5,
     * and writeString and writeBinary pick the entry for the current depth.
     */
    private static final String[] TABS = new String[]{"", "\t", "\t\t", "\t\t\t", "\t\t\t\t", "\t\t\t\t\t"};
    private static final int BUFFER_SIZE = 4096;
    /**
     * Applied before xmlCodec in encode; both are used only for type 2 text values.
     */
    private PlatformCodec platformCodec = new PlatformCodec();
    private XmlCodec xmlCodec = new XmlCodec();
    /**
     * Created lazily by getBuffer on the first file load and reused by every later loadFile call
     * on this instance.
     */
    private byte[] buffer;

    /**
     * Accepts and ignores every property name and value, so no setting changes what this
     * serializer writes.
     */
    public void setProperty(String name, Object value) {
    }

    /**
     * Wraps the byte stream in a writer and delegates to the Writer overload. The charset is
     * URL-encoded only for the debug line, and the UnsupportedEncodingException from that UTF-8
     * call is swallowed so logging can never stop the write.
     */
    public void writeData(OutputStream out, PlatformData platformData, DataTypeChanger dataTypeChanger, String charset)
    throws PlatformException {
        if (this.log.isDebugEnabled()) {
            try {
                this.log.debug("Writing data: this=" + this + ", charset=" + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null));
            }
            catch (UnsupportedEncodingException e) {
            }
        }
        try {
            // With a null charset the writer uses the platform default encoding and the XML
            // declaration omits the encoding attribute; a charset the JVM does not know fails here
            // and becomes a PlatformException.
            OutputStreamWriter writer = (charset == null ? new OutputStreamWriter(out) : new OutputStreamWriter(out, charset));
            this.writeData(writer, platformData, dataTypeChanger, charset);
        }
        catch (UnsupportedEncodingException e) {
            if (this.log.isErrorEnabled()) {
                this.log.error(("Unsupported charset: "), e);
            }
            throw new PlatformException("Unsupported charset: " + charset, e);
        }
    }

    /**
     * Converts any IOException from writing or from loading a file into a PlatformException, so
     * callers see a single exception type. The writer is flushed but not closed, leaving the
     * caller's stream open.
     */
    public void writeData(Writer out, PlatformData platformData, DataTypeChanger dataTypeChanger, String charset)
    throws PlatformException {
        if (this.log.isDebugEnabled()) {
            try {
                this.log.debug("Writing data: this=" + this + ", charset=" + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null));
            }
            catch (UnsupportedEncodingException e) {
            }
        }
        // The charset is passed on only so writeHeader can name it in the XML declaration; this
        // overload does no encoding itself.
        try {
            this.write(out, platformData, dataTypeChanger, charset);
        }
        catch (IOException e) {
            String contentType = "MiXml";
            if (this.log.isErrorEnabled()) {
                this.log.error(("Could not serialize: contentType=" + contentType), e);
            }
            throw new PlatformException("Could not serialize: contentType=" + contentType, e);
        }
    }

    /**
     * Depth trace: the declaration and <root> go out at depth 0, params and datasets at depth 1,
     * and </root> back at depth 0. flush at the end matters when the writer wraps a byte stream,
     * because buffered characters would otherwise stay in the OutputStreamWriter.
     */
    private void write(Writer out, PlatformData platformData, DataTypeChanger dataTypeChanger, String charset)
    throws IOException {
        int indent = 0;
        this.writeHeader(out, platformData, charset, indent);
        this.writeBeginRoot(out, indent);
        ++indent;
        this.writeVariableList(out, platformData, dataTypeChanger, indent);
        // The post-decrement passes 1 to writeDataSetList and leaves indent at 0, so the closing
        // root tag lines up with the opening one.
        this.writeDataSetList(out, platformData, dataTypeChanger, indent--);
        this.writeEndRoot(out, indent);
        out.flush();
    }

    /**
     * platformData is not read; the declaration depends only on whether a charset was given.
     */
    private void writeHeader(Writer out, PlatformData platformData, String charset, int indent)
    throws IOException {
        if (charset == null) {
            this.writeString(out, "<?xml version=\"1.0\"?>", indent);
        } else {
            this.writeString(out, "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>", indent);
        }
    }

    private void writeBeginRoot(Writer out, int indent)
    throws IOException {
        this.writeString(out, "<root>", indent);
    }

    private void writeEndRoot(Writer out, int indent)
    throws IOException {
        this.writeString(out, "</root>", indent);
    }

    /**
     * Writes each variable in list order as a param element one level deeper than the params tag.
     */
    private void writeVariableList(Writer out, PlatformData platformData, DataTypeChanger dataTypeChanger, int indent)
    throws IOException {
        VariableList varList = platformData.getVariableList();
        int varCount = varList.size();
        if (this.log.isDebugEnabled()) {
            this.log.debug("Writing VariableList: count=" + varCount);
        }
        // An empty list still produces a self-closing params element, so the block is present in
        // every document.
        if (varCount == 0) {
            this.writeString(out, "<params/>", indent);
        } else {
            this.writeString(out, "<params>", indent++);
            for (int i = 0; i < varCount; ++i) {
                Variable var = varList.get(i);
                this.writeVariable(out, var, dataTypeChanger, indent);
            }
            --indent;
            this.writeString(out, "</params>", indent);
        }
    }

    /**
     * Chooses the writer by the variable's own type; binary types go out as Base64 and all others
     * as text.
     */
    private void writeVariable(Writer out, Variable variable, DataTypeChanger dataTypeChanger, int indent)
    throws IOException {
        if (DataTypes.isBinary(variable.getType())) {
            this.writeBinaryVariable(out, variable, indent);
        } else {
            this.writeStringVariable(out, variable, indent);
        }
    }

    /**
     * Example: a variable named id with type 3 and string value 7 is written as <param id="id"
     * type="INT">7</param>, and a null value gives the self-closing <param id="id" type="INT"/>.
     */
    private void writeStringVariable(Writer out, Variable var, int indent)
    throws IOException {
        StringBuffer buffer;
        String name = var.getName();
        String type = this.toMiType(var.getType());
        String strValue = this.getStringValue(var);
        // The buffer is sized as value length plus 64 to leave room for the tag text around the
        // value.
        int strLen = strValue == null ? 0 : strValue.length();
        buffer = new StringBuffer(strLen + 64);
        buffer.append("<param id=\"").append(name);
        buffer.append("\" type=\"").append(type);
        if (strValue == null) {
            buffer.append("\"/>");
        } else {
            buffer.append("\">").append(strValue);
            buffer.append("</param>");
        }
        this.writeString(out, buffer.toString(), indent);
    }

    /**
     * A null blob gives a self-closing param with no encrypt attribute; only present data is
     * tagged encrypt="base64".
     */
    private void writeBinaryVariable(Writer out, Variable var, int indent)
    throws IOException {
        String name = var.getName();
        String type = this.toMiType(var.getType());
        byte[] binData = this.getBinaryValue(var);
        if (binData == null) {
            StringBuffer buffer = new StringBuffer(64);
            buffer.append("<param id=\"").append(name);
            buffer.append("\" type=\"").append(type);
            buffer.append("\"/>");
            this.writeString(out, buffer.toString(), indent);
        } else {
            // The start tag is built whole so writeBinary can place tag, Base64 text and end tag
            // on one line.
            String start = new StringBuffer().append("<param id=\"").append(name).append("\" type=\"").append(type).append("\" encrypt=\"base64\">").toString();
            String end = "</param>";
            this.writeBinary(out, binData, start, end, indent);
        }
    }

    /**
     * Type 4 values become 1 or 0 regardless of the string form, which matches toMiType reporting
     * type 4 as INT.
     */
    private String getStringValue(Variable var) {
        int type = var.getType();
        if (type == 4) {
            return var.getBoolean() ? "1" : "0";
        }
        String str = var.getString();
        if (str == null) {
            return str;
        }
        // Only type 2 text goes through the codecs; other types are written exactly as getString
        // returns them, and a null string returns before encoding.
        if (type == 2) {
            return this.encode(str);
        }
        return str;
    }

    private byte[] getBinaryValue(Variable var) {
        return var.getBlob();
    }

    /**
     * Data sets are written in list order; an empty list writes nothing between params and the
     * closing root tag.
     */
    private void writeDataSetList(Writer out, PlatformData platformData, DataTypeChanger dataTypeChanger, int indent)
    throws IOException {
        DataSetList dsList = platformData.getDataSetList();
        int dsCount = dsList.size();
        if (this.log.isDebugEnabled()) {
            this.log.debug("Writing DataSetList: count=" + dsCount);
        }
        for (int i = 0; i < dsCount; ++i) {
            DataSet ds = dsList.get(i);
            this.writeDataSet(out, platformData, ds, dataTypeChanger, indent);
        }
    }

    /**
     * The dataset element is identified by the alias, not the name; the name is used only in the
     * debug line. Column types are worked out once here and shared by the header and row writers
     * so both agree on each column's target type.
     */
    private void writeDataSet(Writer out, PlatformData platformData, DataSet dataSet, DataTypeChanger dataTypeChanger, int indent)
    throws IOException {
        String name = dataSet.getName();
        String alias = dataSet.getAlias();
        if (this.log.isDebugEnabled()) {
            this.log.debug("Writing DataSet: name=" + (name != null ? URLEncoder.encode(name, "UTF-8") : null) + ", alias=" + (alias != null ? URLEncoder.encode(alias, "UTF-8") : null) + ", columnCount=" + dataSet.getColumnCount() + ", rowCount=" + dataSet.getRowCount() + ", removedRowCount=" + dataSet.getRemovedRowCount());
        }
        this.writeString(out, "<dataset id=\"" + alias + "\">", indent);
        // The array is indexed by column position, the same index writeColumns and writeRow use
        // with getColumn.
        int[] columnTypes = this.getTargetDataTypes(dataSet, dataTypeChanger);
        ++indent;
        this.writeColumns(out, dataSet, columnTypes, indent);
        // Post-decrement passes the inner depth to writeRows and returns indent to the dataset's
        // own depth for the closing tag.
        this.writeRows(out, platformData, dataSet, columnTypes, indent--);
        this.writeString(out, "</dataset>", indent);
    }

    /**
     * Two passes over the columns: the first writes every constant column as a column element with
     * its value, the second writes every normal column as a colinfo element, so constants always
     * come first whatever their position.
     */
    private void writeColumns(Writer out, DataSet dataSet, int[] columnTypes, int indent)
    throws IOException {
        int columnCount = dataSet.getColumnCount();
        for (int i = 0; i < columnCount; ++i) {
            ColumnHeader header = dataSet.getColumn(i);
            // Normal columns are left for the second pass; any type other than normal or constant
            // stops serialization with an IOException.
            if (header.getType() == ColumnHeader.TYPE_NORMAL) continue;
            if (header.getType() == ColumnHeader.TYPE_CONSTANT) {
                this.writeConstantColumnHeader(out, dataSet, header, columnTypes[i], indent);
                continue;
            }
            // writeData turns this into a PlatformException, and the document is left partly
            // written.
            throw new IOException("Invalid column type: " + header.getType());
        }
        // The second pass cannot meet an unknown type, because the first pass would already have
        // thrown.
        for (int i = 0; i < columnCount; ++i) {
            ColumnHeader header = dataSet.getColumn(i);
            if (header.getType() != ColumnHeader.TYPE_NORMAL) continue;
            this.writeDefaultColumnHeader(out, header, columnTypes[i], indent);
        }
    }

    /**
     * Example: a normal column named photo with target type 12 and size 0 gives <colinfo
     * id="photo" type="BLOB" size="0" encrypt="base64"/>.
     */
    private void writeDefaultColumnHeader(Writer out, ColumnHeader header, int type, int indent)
    throws IOException {
        String name = header.getName();
        String mitype = this.toMiType(type);
        int size = header.getDataSize();
        StringBuffer buffer = new StringBuffer(64);
        buffer.append("<colinfo id=\"").append(name);
        buffer.append("\" type=\"").append(mitype);
        buffer.append("\" size=\"").append(size);
        // Types 12 and 13 both map to BLOB, and this attribute tells the reader that row values
        // for such columns are Base64 text.
        if (type == 13 || DataTypes.isBinary(type)) {
            buffer.append("\" encrypt=\"").append("base64");
        }
        buffer.append("\"/>");
        this.writeString(out, buffer.toString(), indent);
    }

    /**
     * The branch follows the header's own data type, while the possibly changed target type is
     * only passed on for the type attribute.
     */
    private void writeConstantColumnHeader(Writer out, DataSet dataSet, ColumnHeader header, int type, int indent)
    throws IOException {
        if (DataTypes.isBinary(header.getDataType())) {
            this.writeBinaryColumnHeader(out, dataSet, (ConstantColumnHeader)header, type, indent);
        } else {
            this.writeStringColumnHeader(out, dataSet, (ConstantColumnHeader)header, type, indent);
        }
    }

    /**
     * Reached for constant columns whose own data type is not binary, so a target type of 13 is
     * reported as 2, which toMiType writes as STRING.
     */
    private void writeStringColumnHeader(Writer out, DataSet dataSet, ConstantColumnHeader header, int type, int indent)
    throws IOException {
        StringBuffer buffer;
        if (type == 13) {
            type = 2;
        }
        String name = header.getName();
        String mitype = this.toMiType(type);
        int size = header.getDataSize();
        String value = this.getStringValue(dataSet, header);
        int valueLen = value == null ? 0 : value.length();
        buffer = new StringBuffer(valueLen + 64);
        buffer.append("<column id=\"").append(name);
        buffer.append("\" type=\"").append(mitype);
        buffer.append("\" size=\"").append(size);
        if (value == null) {
            buffer.append("\"/>");
        } else {
            buffer.append("\">").append(value);
            buffer.append("</column>");
        }
        this.writeString(out, buffer.toString(), indent);
    }

    /**
     * The value is fetched from the constant header for this data set; a null value writes a
     * self-closing column with no encrypt attribute.
     */
    private void writeBinaryColumnHeader(Writer out, DataSet dataSet, ConstantColumnHeader header, int type, int indent)
    throws IOException {
        String name = header.getName();
        String mitype = this.toMiType(type);
        int size = header.getDataSize();
        byte[] value = this.getBinaryValue(dataSet, header);
        if (value == null) {
            StringBuffer buffer = new StringBuffer(64);
            buffer.append("<column id=\"").append(name);
            buffer.append("\" type=\"").append(mitype);
            buffer.append("\" size=\"").append(size);
            buffer.append("\"/>");
            this.writeString(out, buffer.toString(), indent);
        } else {
            String start = new StringBuffer().append("<column id=\"").append(name).append("\" type=\"").append(mitype).append("\" size=\"").append(size).append("\" encrypt=\"base64\">").toString();
            String end = "</column>";
            this.writeBinary(out, value, start, end, indent);
        }
    }

    /**
     * Same conversion rules as the variable form: type 4 as 1 or 0, type 2 through the codecs,
     * other types raw, null kept as null.
     */
    private String getStringValue(DataSet dataSet, ConstantColumnHeader header) {
        int dataType = header.getDataType();
        if (dataType == 4) {
            return header.getBooleanValue(dataSet) ? "1" : "0";
        }
        String str = header.getStringValue(dataSet);
        if (str == null) {
            return str;
        }
        if (dataType == 2) {
            return this.encode(str);
        }
        return str;
    }

    private byte[] getBinaryValue(DataSet dataSet, ConstantColumnHeader header) {
        return header.getBlobValue(dataSet);
    }

    /**
     * Save type example: a data set with SAVE_TYPE_NONE inside PlatformData also set to NONE is
     * written with SAVE_TYPE_NORMAL, so deleted rows are skipped and removed rows are not written.
     */
    private void writeRows(Writer out, PlatformData platformData, DataSet dataSet, int[] columnTypes, int indent)
    throws IOException {
        int saveType = dataSet.getSaveType();
        if (saveType == DataSet.SAVE_TYPE_NONE) {
            saveType = platformData.getSaveType();
        }
        if (saveType == DataSet.SAVE_TYPE_NONE) {
            saveType = DataSet.SAVE_TYPE_NORMAL;
        }
        int rowCount = dataSet.getRowCount();
        if (this.log.isDebugEnabled()) {
            this.log.debug("Writing rows: count=" + rowCount);
        }
        // Getter index checking is turned off for the row loop and restored afterwards, but only
        // if it was on, so a data set that had it off stays off.
        boolean checkingGetterDataIndex = dataSet.isCheckingGetterDataIndex();
        if (checkingGetterDataIndex) {
            dataSet.setCheckingGetterDataIndex(false);
        }
        for (int i = 0; i < rowCount; ++i) {
            this.writeRow(out, dataSet, columnTypes, i, saveType, indent);
        }
        // Removed rows come after all live rows and only for ALL, DELETED and CHANGED; NORMAL and
        // UPDATED never write them.
        if (saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_DELETED || saveType == DataSet.SAVE_TYPE_CHANGED) {
            int removedRowCount = dataSet.getRemovedRowCount();
            if (this.log.isDebugEnabled()) {
                this.log.debug("Writing removed rows: removedCount=" + removedRowCount);
            }
            for (int i = 0; i < removedRowCount; ++i) {
                this.writeRemovedRow(out, dataSet, columnTypes, i, indent);
            }
        }
        if (checkingGetterDataIndex) {
            dataSet.setCheckingGetterDataIndex(true);
        }
    }

    /**
     * Filters by save type: NORMAL drops deleted rows, UPDATED drops normal and deleted rows,
     * DELETED drops normal, inserted and updated rows, CHANGED drops normal rows, and ALL keeps
     * every row.
     */
    private void writeRow(Writer out, DataSet dataSet, int[] columnTypes, int row, int saveType, int indent)
    throws IOException {
        int rowType = dataSet.getRowType(row);
        // skip rows that the save type excludes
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
            } else if (saveType == DataSet.SAVE_TYPE_CHANGED && rowType == DataSet.ROW_TYPE_NORMAL) {
                return;
            }
        }
        // With NORMAL every written row is a plain record; otherwise the record tag carries
        // insert, update or delete by row type, and any other row type stays plain.
        if (saveType == DataSet.SAVE_TYPE_NORMAL) {
            this.writeString(out, "<record>", indent++);
        } else if (rowType == DataSet.ROW_TYPE_INSERTED) {
            this.writeString(out, "<record type=\"insert\">", indent++);
        } else if (rowType == DataSet.ROW_TYPE_UPDATED) {
            this.writeString(out, "<record type=\"update\">", indent++);
        } else if (rowType == DataSet.ROW_TYPE_DELETED) {
            this.writeString(out, "<record type=\"delete\">", indent++);
        } else {
            this.writeString(out, "<record>", indent++);
        }
        int columnCount = dataSet.getColumnCount();
        for (int col = 0; col < columnCount; ++col) {
            String value;
            String name;
            ColumnHeader header = dataSet.getColumn(col);
            // Constant columns were written once as headers, so rows carry only normal column
            // values, each as an element named after the column.
            if (header.isConstant()) continue;
            name = header.getName();
            int dataType = header.getDataType();
            int columnType = columnTypes[col];
            // The target type picks text or Base64 output, while the column's own data type 13
            // means the cell holds a file name whose file contents become the value.
            if (columnType == 13 || DataTypes.isBinary(columnType)) {
                byte[] binValue;
                // Example: own type 13 and target type 12 read the named file and write its bytes
                // as Base64; a null name or an unreadable file gives null and a self-closing
                // element.
                binValue = dataType == 13 ? this.getBinaryValueFromFile(dataSet, row, col, columnType) : this.getBinaryValue(dataSet, row, col);
                if (binValue == null) {
                    this.writeString(out, "<" + name + "/>", indent);
                    continue;
                }
                this.writeBinary(out, binValue, "<" + name + ">", "</" + name + ">", indent);
                continue;
            }
            // If a type 13 column's target type is 2, the file is read as text in the default
            // charset and then encoded; any other non-binary target type yields null here.
            value = dataType == 13 ? this.getStringValueFromFile(dataSet, row, col, columnType) : this.getStringValue(dataSet, row, col);
            if (value == null) {
                this.writeString(out, "<" + name + "/>", indent);
                continue;
            }
            this.writeString(out, "<" + name + ">" + value + "</" + name + ">", indent);
        }
        // An updated row also gets an org_record child holding its saved values, but only when the
        // save type is ALL, UPDATED or CHANGED.
        if ((saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_UPDATED || saveType == DataSet.SAVE_TYPE_CHANGED) && rowType == DataSet.ROW_TYPE_UPDATED) {
            this.writeSavedRow(out, dataSet, columnTypes, row, indent);
        }
        --indent;
        this.writeString(out, "</record>", indent);
    }

    /**
     * Mirrors the column loop of writeRow using the saved getters, nested one level inside the
     * current record before its closing tag.
     */
    private void writeSavedRow(Writer out, DataSet dataSet, int[] columnTypes, int row, int indent)
    throws IOException {
        this.writeString(out, "<org_record>", indent++);
        int columnCount = dataSet.getColumnCount();
        for (int col = 0; col < columnCount; ++col) {
            String value;
            String name;
            ColumnHeader header = dataSet.getColumn(col);
            if (header.isConstant()) continue;
            name = header.getName();
            int dataType = header.getDataType();
            int columnType = columnTypes[col];
            if (columnType == 13 || DataTypes.isBinary(columnType)) {
                byte[] binValue;
                binValue = dataType == 13 ? this.getSavedBinaryValueFromFile(dataSet, row, col, columnType) : this.getSavedBinaryValue(dataSet, row, col);
                if (binValue == null) {
                    this.writeString(out, "<" + name + "/>", indent);
                    continue;
                }
                this.writeBinary(out, binValue, "<" + name + ">", "</" + name + ">", indent);
                continue;
            }
            value = dataType == 13 ? this.getSavedStringValueFromFile(dataSet, row, col, columnType) : this.getSavedStringValue(dataSet, row, col);
            if (value == null) {
                this.writeString(out, "<" + name + "/>", indent);
                continue;
            }
            this.writeString(out, "<" + name + ">" + value + "</" + name + ">", indent);
        }
        --indent;
        this.writeString(out, "</org_record>", indent);
    }

    /**
     * row indexes the removed-row list, not the live rows; every removed row is tagged delete
     * whatever the save type.
     */
    private void writeRemovedRow(Writer out, DataSet dataSet, int[] columnTypes, int row, int indent)
    throws IOException {
        this.writeString(out, "<record type=\"delete\">", indent++);
        int columnCount = dataSet.getColumnCount();
        for (int col = 0; col < columnCount; ++col) {
            String value;
            String name;
            ColumnHeader header = dataSet.getColumn(col);
            if (header.isConstant()) continue;
            name = header.getName();
            int dataType = header.getDataType();
            int columnType = columnTypes[col];
            if (columnType == 13 || DataTypes.isBinary(columnType)) {
                byte[] binValue;
                binValue = dataType == 13 ? this.getRemovedBinaryValueFromFile(dataSet, row, col, columnType) : this.getRemovedBinaryValue(dataSet, row, col);
                if (binValue == null) {
                    this.writeString(out, "<" + name + "/>", indent);
                    continue;
                }
                this.writeBinary(out, binValue, "<" + name + ">", "</" + name + ">", indent);
                continue;
            }
            value = dataType == 13 ? this.getRemovedStringValueFromFile(dataSet, row, col, columnType) : this.getRemovedStringValue(dataSet, row, col);
            if (value == null) {
                this.writeString(out, "<" + name + "/>", indent);
                continue;
            }
            this.writeString(out, "<" + name + ">" + value + "</" + name + ">", indent);
        }
        --indent;
        this.writeString(out, "</record>", indent);
    }

    /**
     * Unlike the variable and constant forms, a null string still goes to encode, which returns
     * null, so the caller writes a self-closing element.
     */
    private String getStringValue(DataSet dataSet, int row, int col) {
        int dataType = dataSet.getColumn(col).getDataType();
        if (dataType == 4) {
            return dataSet.getBoolean(row, col) ? "1" : "0";
        }
        String str = dataSet.getString(row, col);
        if (dataType == 2) {
            return this.encode(str);
        }
        return str;
    }

    private byte[] getBinaryValue(DataSet dataSet, int row, int col) {
        return dataSet.getBlob(row, col);
    }

    /**
     * The file name comes from the cell's current string value; bytes are decoded with the
     * platform default charset before the codecs run.
     */
    private String getStringValueFromFile(DataSet dataSet, int row, int col, int columnType)
    throws IOException {
        if (columnType == 2) {
            String filename = dataSet.getString(row, col);
            byte[] data = this.loadFile(filename);
            if (this.log.isDebugEnabled()) {
                this.log.debug("Loading data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + data);
            }
            return data == null ? null : this.encode(new String(data));
        }
        return null;
    }

    /**
     * Only target types 12 and 13 load the file; any other target type returns null, written as an
     * empty element.
     */
    private byte[] getBinaryValueFromFile(DataSet dataSet, int row, int col, int columnType)
    throws IOException {
        if (columnType != 12 && columnType != 13) {
            return null;
        }
        String filename = dataSet.getString(row, col);
        byte[] data = this.loadFile(filename);
        if (this.log.isDebugEnabled()) {
            this.log.debug("Loading data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + data);
        }
        return data;
    }

    /**
     * Same conversion rules as getStringValue, reading the row's saved values that org_record
     * reports.
     */
    private String getSavedStringValue(DataSet dataSet, int row, int col) {
        int dataType = dataSet.getColumn(col).getDataType();
        if (dataType == 4) {
            return dataSet.getSavedBooleanData(row, col) ? "1" : "0";
        }
        String sData = dataSet.getSavedStringData(row, col);
        if (dataType == 2) {
            return this.encode(sData);
        }
        return sData;
    }

    private byte[] getSavedBinaryValue(DataSet dataSet, int row, int col) {
        return dataSet.getSavedBlobData(row, col);
    }

    private String getSavedStringValueFromFile(DataSet dataSet, int row, int col, int columnType)
    throws IOException {
        if (columnType == 2) {
            String filename = dataSet.getSavedStringData(row, col);
            byte[] data = this.loadFile(filename);
            if (this.log.isDebugEnabled()) {
                this.log.debug("Loading saved data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + data);
            }
            return data == null ? null : this.encode(new String(data));
        }
        return null;
    }

    private byte[] getSavedBinaryValueFromFile(DataSet dataSet, int row, int col, int columnType)
    throws IOException {
        if (columnType != 12 && columnType != 13) {
            return null;
        }
        String filename = dataSet.getSavedStringData(row, col);
        byte[] data = this.loadFile(filename);
        if (this.log.isDebugEnabled()) {
            this.log.debug("Loading saved data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + data);
        }
        return data;
    }

    /**
     * Same conversion rules as getStringValue, reading from the removed-row store by removed-row
     * index.
     */
    private String getRemovedStringValue(DataSet dataSet, int row, int col) {
        int dataType = dataSet.getColumn(col).getDataType();
        if (dataType == 4) {
            return dataSet.getRemovedBooleanData(row, col) ? "1" : "0";
        }
        String sData = dataSet.getRemovedStringData(row, col);
        if (dataType == 2) {
            return this.encode(sData);
        }
        return sData;
    }

    private byte[] getRemovedBinaryValue(DataSet dataSet, int row, int col) {
        return dataSet.getRemovedBlobData(row, col);
    }

    private String getRemovedStringValueFromFile(DataSet dataSet, int row, int col, int columnType)
    throws IOException {
        if (columnType == 2) {
            String filename = dataSet.getRemovedStringData(row, col);
            byte[] data = this.loadFile(filename);
            if (this.log.isDebugEnabled()) {
                this.log.debug("Loading removed data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + data);
            }
            return data == null ? null : this.encode(new String(data));
        }
        return null;
    }

    private byte[] getRemovedBinaryValueFromFile(DataSet dataSet, int row, int col, int columnType)
    throws IOException {
        if (columnType != 12 && columnType != 13) {
            return null;
        }
        String filename = dataSet.getRemovedStringData(row, col);
        byte[] data = this.loadFile(filename);
        if (this.log.isDebugEnabled()) {
            this.log.debug("Loading removed data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + data);
        }
        return data;
    }

    /**
     * Writes one whole line: the prefix for the depth, the text and the platform line separator
     * from NL. Depth 0 writes no prefix and depths 1 to 5 take their entry from TABS.
     */
    private void writeString(Writer out, String str, int indent)
    throws IOException {
        if (indent == 0) {
            out.write(str);
            out.write(NL);
        } else if (indent < 6) {
            out.write(TABS[indent]);
            out.write(str);
            out.write(NL);
        } else {
            for (int i = 0; i < indent; ++i) {
                out.write(TABS[0]);
            }
            out.write(str);
            out.write(NL);
        }
    }

    /**
     * Same layout as writeString, with start tag, Base64 text from Base64.encodeBytes and end tag
     * kept together on one line.
     */
    private void writeBinary(Writer out, byte[] data, String start, String end, int indent)
    throws IOException {
        if (indent == 0) {
            out.write(start);
            out.write(Base64.encodeBytes(data, 8));
            out.write(end);
            out.write(NL);
        } else if (indent < 6) {
            out.write(TABS[indent]);
            out.write(start);
            out.write(Base64.encodeBytes(data, 8));
            out.write(end);
            out.write(NL);
        } else {
            for (int i = 0; i < indent; ++i) {
                out.write(TABS[0]);
            }
            out.write(start);
            out.write(Base64.encodeBytes(data, 8));
            out.write(end);
            out.write(NL);
        }
    }

    /**
     * With no changer each column keeps its own data type; otherwise the changer is asked per
     * column with the data set alias, column name and original type, and its answer is used as is.
     */
    private int[] getTargetDataTypes(DataSet dataSet, DataTypeChanger dataTypeChanger) {
        int count = dataSet.getColumnCount();
        int[] types = new int[count];
        for (int i = 0; i < count; ++i) {
            ColumnHeader column = dataSet.getColumn(i);
            if (dataTypeChanger == null) {
                types[i] = column.getDataType();
                continue;
            }
            types[i] = dataTypeChanger.getDataType(dataSet.getAlias(), column.getName(), column.getDataType());
        }
        return types;
    }

    /**
     * Example: toMiType(4) returns INT because booleans are written as 1 or 0, and toMiType(5)
     * returns CURRENCY.
     */
    private String toMiType(int type) {
        switch (type) {
            case 0: {
                return "STRING";
            }
            case 1: {
                return "STRING";
            }
            case 2: {
                return "STRING";
            }
            case 3: {
                return "INT";
            }
            case 4: {
                return "INT";
            }
            case 5: {
                return "CURRENCY";
            }
            case 6: {
                return "DECIMAL";
            }
            case 7: {
                return "DECIMAL";
            }
            case 8: {
                return "STRING";
            }
            case 9: {
                return "DATE";
            }
            case 10: {
                return "DATE";
            }
            case 11: {
                return "DATE";
            }
            case 12: {
                return "BLOB";
            }
            case 13: {
                return "BLOB";
            }
        }
        // Any code outside 0 to 13 falls back to STRING, so an unknown type never stops the write.
        return "STRING";
    }

    /**
     * The platform codec runs first and the XML codec runs on its output; null passes through
     * untouched.
     */
    private String encode(String str) {
        if (str == null) {
            return str;
        }
        return this.xmlCodec.encode(this.platformCodec.encode(str));
    }

    /**
     * A null name or a file that cannot be read returns null rather than throwing; errors while
     * opening or reading still throw IOException. The whole file is held in memory.
     */
    private byte[] loadFile(String filename)
    throws IOException {
        if (filename == null) {
            return null;
        }
        File file = new File(filename);
        if (!file.canRead()) {
            return null;
        }
        FileInputStream in = new FileInputStream(file);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The shared buffer means loads on one instance must not overlap; the input stream is
        // closed in finally even when a read fails.
        byte[] buffer = this.getBuffer();
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }
            bos.close();
            return bos.toByteArray();
        }
        finally {
            in.close();
        }
    }

    /**
     * Allocates BUFFER_SIZE bytes on the first call only, so instances that never load a file
     * never allocate it.
     */
    private byte[] getBuffer() {
        if (this.buffer == null) {
            this.buffer = new byte[BUFFER_SIZE];
        }
        return this.buffer;
    }
}
