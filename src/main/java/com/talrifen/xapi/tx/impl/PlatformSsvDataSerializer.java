/*
 * Serializes a PlatformData object into a text stream of records. Each record ends with the RS
 * control character, and each field inside a record starts with the US character. The public
 * writeData methods wrap the target and call write, which emits a header record, one record per
 * variable, then each data set with its column declarations and rows, and finally flushes the
 * writer. Column target types come from an optional DataTypeChanger and decide both the declared
 * type names and how each cell is rendered: as text, as Base64, or as the contents of a file named
 * by the cell. The separators, the null marker and a lazily made read buffer for file loading are
 * instance state reused across calls.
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
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformSsvDataSerializer implements DataSerializer {
    private Log log = LogFactory.getLog(PlatformSsvDataSerializer.class);

    /**
     * Size of the read buffer used by loadFile; file contents are copied in chunks of at most this
     * many bytes.
     */
    private static final int BUFFER_SIZE = 1 << 12; // 4096

    /**
     * Encodes text values before they are written; used wherever a value's type is 2 (for
     * file-backed cells, wherever the target type is 2).
     */
    private PlatformCodec platformCodec = new PlatformCodec();
    /**
     * Created on first use by getBuffer and then reused for every file this instance loads.
     */
    private byte[] buffer;

    /**
     * Terminates every record; writeString appends it after each line.
     */
    private char rs = 0x1E; // Record Separator
    /**
     * Precedes each column declaration and each row field, so a row record with n fields holds n
     * of these characters.
     */
    private char us = 0x1F; // Unit Separator
    /**
     * Written only for a null value whose type (or target type for cells) is 2; other null values
     * leave the field empty.
     */
    private char etx = 0x03; // 'End of Text', value is null, not empty

    /**
     * Accepts and ignores every property; no settings are read from it.
     */
    public void setProperty(String name, Object value)
    {
    }

    /**
     * Wraps the stream in a writer using the given charset, or the platform default when charset
     * is null, and delegates to the Writer overload. An unknown charset name makes the
     * OutputStreamWriter constructor throw, and that is logged and rethrown as PlatformException.
     * The writer is flushed by write but not closed, so the stream stays open for the caller.
     */
    public void writeData(OutputStream out, PlatformData platformData, DataTypeChanger dataTypeChanger,
            String charset) throws PlatformException
    {
        if (log.isDebugEnabled()) {
            // URLEncoder with UTF-8 cannot fail because UTF-8 is a required charset, so this catch
            // only satisfies the checked exception.
            try {
                log.debug(
                        new StringBuffer().append("Writing data: this=").append(this).append(
                                ", charset=").append((charset != null) ? URLEncoder.encode(charset, "UTF-8") : null).toString());
            } catch (UnsupportedEncodingException ignore) {
            }
        }

        try {
            Writer w = (charset == null ? new OutputStreamWriter(out) : new OutputStreamWriter(out, charset));
            writeData(w, platformData, dataTypeChanger, charset);
        } catch (UnsupportedEncodingException ex) {
            if (log.isErrorEnabled()) {
                try {
                    log.error(new StringBuffer().append("Unsupported charset: ").append((charset != null) ? URLEncoder.encode(charset, "UTF-8") : null).toString(), ex);
                } catch (UnsupportedEncodingException ignore) {
                }
            }
            // The exception message carries the raw charset name, while the log line above carries
            // its URL-encoded form.
            throw new PlatformException(new StringBuffer().append("Unsupported charset: ").append(charset).toString(), ex);
        }
    }

    /**
     * Runs the full serialization and turns any IOException into a PlatformException, including an
     * invalid column type found by writeColumns or a failed file read. The charset only affects
     * the header record; character encoding is left to the Writer.
     */
    public void writeData(Writer w, PlatformData platformData, DataTypeChanger dataTypeChanger,
            String charset) throws PlatformException
    {
        if (log.isDebugEnabled()) {
            try {
                log.debug(new StringBuffer().append("Writing data: this=").append(this).append(
                        ", charset=").append((charset != null) ? URLEncoder.encode(charset, "UTF-8") : null).toString());
            } catch (UnsupportedEncodingException ignore) {
            }
        }

        try {
            write(w, platformData, dataTypeChanger, charset);
        } catch (IOException ex) {
            String contentType = "PlatformSsv";
            if (log.isErrorEnabled()) {
                log.error(new StringBuffer().append("Could not serialize: contentType=").append(contentType).toString(), ex);
            }

            throw new PlatformException(new StringBuffer().append("Could not serialize: contentType=").append(contentType).toString(), ex);
        }
    }

    /**
     * The call order fixes the record order of the output: header, then variables, then data sets.
     * The flush pushes characters buffered by an OutputStreamWriter through to the stream.
     */
    private void write(Writer w, PlatformData platformData, DataTypeChanger dataTypeChanger,
            String charset) throws IOException
    {
        writeHeader(w, platformData, charset);
        writeVariableList(w, platformData, dataTypeChanger);
        writeDataSetList(w, platformData, dataTypeChanger);

        w.flush();
    }

    /**
     * Writes the first record: "SSV" alone when no charset is given, otherwise "SSV:" plus the
     * name, e.g. "SSV:UTF-8" followed by RS.
     */
    private void writeHeader(Writer w, PlatformData platformData, String charset) throws IOException
    {
        if (charset == null)
            writeString(w, "SSV");
        else
            writeString(w, new StringBuffer().append("SSV:").append(charset).toString());
    }

    /**
     * Writes one record per variable in list order; an empty list writes nothing, so the first
     * data set record follows the header directly.
     */
    private void writeVariableList(Writer w, PlatformData platformData, DataTypeChanger dataTypeChanger)
            throws IOException
    {
        VariableList varList = platformData.getVariableList();

        int variableCount = varList.size();

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Writing VariableList: count=").append(variableCount).toString());
        }

        if (variableCount > 0) {
            for (int i = 0; i < variableCount; ++i) {
                Variable var = varList.get(i);
                writeVariable(w, var, dataTypeChanger);
            }
        }
    }

    /**
     * Chooses Base64 or text rendering by whether DataTypes reports the variable's own type as
     * binary.
     */
    private void writeVariable(Writer w, Variable var, DataTypeChanger dataTypeChanger) throws IOException
    {
        if (DataTypes.isBinary(var.getType())) {
            writeBinaryVariable(w, var);
        } else {
            writeStringVariable(w, var);
        }
    }

    //
    // String Type Variable
    //
    private void writeStringVariable(Writer w, Variable var) throws IOException
    {
        // Builds the record name:type=value, with the type name from getDataType. A null value of
        // type 2 is written as the ETX character, and other null values leave nothing after '='.
        // Example: a variable "id" of type 4 holding true becomes "id:" plus the name for type 3
        // plus "=1". The capacity is the value length plus 32 to cover the name and type.
        String name = var.getName();
        String dataType = getDataType(var.getType());
        String data = getStringValue(var);

        int capacity = (data == null) ? 0 : data.length();
        capacity += 32;

        StringBuffer sb = new StringBuffer(capacity);
        if (data == null) {
            if (var.getType() == 2) {
                sb.append(name).append(':').append(dataType).append('=').append(etx);
            } else {
                sb.append(name).append(':').append(dataType).append('=');
            }
        } else {
            sb.append(name).append(':').append(dataType).append('=').append(data);
        }

        String line = sb.toString();

        writeString(w, line);
    }

    //
    // Binary Type Variable
    //
    private void writeBinaryVariable(Writer w, Variable var) throws IOException
    {
        // Writes name:type= followed by the Base64 text of the blob, or nothing after '=' when the
        // blob is null; unlike text variables, a null blob never gets ETX.
        String name = var.getName();
        String dataType = getDataType(var.getType());
        byte[] binData = getBinaryValue(var);

        if (binData == null) {
            int capacity = 32;

            StringBuffer sb = new StringBuffer(capacity);
            sb.append(name).append(':').append(dataType).append('=');

            String line = sb.toString();

            writeString(w, line);
        } else {
            String b64Data = Base64.encodeBytes(binData, 8);

            int capacity = (b64Data == null) ? 0 : b64Data.length();
            capacity += 32;

            StringBuffer sb = new StringBuffer(capacity);
            sb.append(name).append(':').append(dataType).append('=');
            // If encodeBytes returns null, the record ends at '='.
            if (b64Data != null) {
                sb.append(b64Data);
            }

            String line = sb.toString();

            writeString(w, line);
        }
    }

    /**
     * Renders a variable as text. Type 4 always gives "1" or "0" from getBoolean and is never
     * null. Other types use getString, and a non-null value of type 2 is passed through the codec.
     * A null is returned unchanged so the caller can choose between ETX and an empty value.
     */
    private String getStringValue(Variable var)
    {
        int type = var.getType();
        String value;

        if (type == 4) {
            if (var.getBoolean())
                value = "1";
            else {
                value = "0";
            }
            return value;
        }

        value = var.getString();

        if (value == null) {
            return value;
        }

        if (type == 2) {
            value = encode(value);
        }

        return value;
    }

    private byte[] getBinaryValue(Variable var)
    {
        return var.getBlob();
    }

    //
    // DataSetList
    //
    private void writeDataSetList(Writer w, PlatformData platformData, DataTypeChanger dataTypeChanger)
            throws IOException
    {
        // Writes data sets in list order, with an empty record (a lone RS) between two consecutive
        // sets, but not before the first set or after the last.
        DataSetList dataSetList = platformData.getDataSetList();

        int dataSetCount = dataSetList.size();

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Writing DataSetList: count=").append(dataSetCount).toString());
        }

        for (int i = 0; i < dataSetCount; ++i) {
            if (i > 0) {
                writeString(w, "");
            }
            DataSet dataSet = dataSetList.get(i);
            writeDataSet(w, platformData, dataSet, dataTypeChanger);
        }
    }

    //
    // DataSet
    //
    private void writeDataSet(Writer w, PlatformData platformData, DataSet dataSet, DataTypeChanger dataTypeChanger)
            throws IOException
    {
        // Writes the set's record, "Dataset:" plus the alias. String concatenation turns a null
        // alias into "Dataset:null". Target types are resolved once here so the column
        // declarations and every row use the same array.
        String name = dataSet.getName();
        String alias = dataSet.getAlias();

        if (log.isDebugEnabled()) {
            log.debug(
                    new StringBuffer().append("Writing DataSet: name=").append((name != null) ? URLEncoder.encode(name, "UTF-8") : null).append(", alias=").append(
                    (alias != null) ? URLEncoder.encode(alias, "UTF-8") : null).append(", columnCount=").append(dataSet.getColumnCount()).append(", rowCount=").append(
                    dataSet.getRowCount()).append(", removedRowCount=").append(dataSet.getRemovedRowCount()).toString());
        }

        writeString(w, "Dataset:" + alias);

        // Index i of this array matches column i of the data set, constant columns included.
        int[] targetDataTypes = getTargetDataTypes(dataSet, dataTypeChanger);

        writeColumns(w, dataSet, targetDataTypes);
        writeRows(w, platformData, dataSet, targetDataTypes);
    }

    //
    // ColumnHeaders
    //
    private void writeColumns(Writer w, DataSet dataSet, int[] targetDataTypes) throws IOException
    {
        // Collects constant columns into one buffer and normal columns into another, so the output
        // has at most two records: "_Const_" first, then "_RowType_", each followed by its entries
        // in column order. Any other column type aborts the whole serialization with an
        // IOException. Example: normal columns a and b of size 10 give "_RowType_" US "a:T(10)" US
        // "b:T(10)", where T is the declared type name.
        int columnCount = dataSet.getColumnCount();

        StringBuffer rowTypeBuf = new StringBuffer();
        StringBuffer constBuf = new StringBuffer();

        for (int i = 0; i < columnCount; ++i) {
            ColumnHeader column = dataSet.getColumn(i);
            int targetDataType = targetDataTypes[i];

            if (column.getType() == ColumnHeader.TYPE_NORMAL) {
                writeDefaultColumnHeader(rowTypeBuf, column, targetDataType);
            } else if (column.getType() == ColumnHeader.TYPE_CONSTANT) {
                writeConstantColumnHeader(constBuf, dataSet, column, targetDataType);
            } else {
                throw new IOException(new StringBuffer().append("Invalid column type: ").append(column.getType()).toString());
            }
        }

        // Skipped when there are no constant columns, so no empty _Const_ record appears; the same
        // holds for _RowType_ below.
        if (constBuf.length() > 0) {
            String line = new StringBuffer().append("_Const_").append(constBuf.toString()).toString();
            writeString(w, line);
        }

        if (rowTypeBuf.length() > 0) {
            String line = new StringBuffer().append("_RowType_").append(rowTypeBuf.toString()).toString();
            writeString(w, line);
        }
    }

    // Syntax :
    // 	US NAME ':' TYPE '(' SIZE ')'
    private void writeDefaultColumnHeader(StringBuffer rowTypeBuf, ColumnHeader column,
            int targetDataType) throws IOException
    {
        // Declares the column under its target type name rather than its stored type, so a
        // DataTypeChanger alters what is declared; the size is the column's stored data size.
        String name = column.getName();
        String dataType = getDataType(targetDataType);
        int size = column.getDataSize();

        rowTypeBuf.append(us);
        rowTypeBuf.append(name);
        rowTypeBuf.append(':');
        rowTypeBuf.append(dataType);
        rowTypeBuf.append('(');
        rowTypeBuf.append(size);
        rowTypeBuf.append(')');
    }

    //
    // ConstantColumn
    //

    // Syntax :
    // 	US NAME ':' TYPE '(' SIZE ')' '=' ConstantValue
    private void writeConstantColumnHeader(StringBuffer constBuf, DataSet dataSet, ColumnHeader column,
            int targetDataType) throws IOException
    {
        // The cast relies on constant columns being ConstantColumnHeader instances. Binary target
        // types get a Base64 value, all others a text value.
        if (DataTypes.isBinary(targetDataType)) {
            writeBinaryColumnHeader(constBuf, dataSet, (ConstantColumnHeader) column, targetDataType);
        } else
            writeStringColumnHeader(constBuf, dataSet, (ConstantColumnHeader) column, targetDataType);
    }

    /**
     * A target type of 13 is declared under the name for type 2, instead of the 12 that
     * getDataType would give. The value itself is rendered from the column's own data type, not
     * the target type. A null value leaves nothing after '=', so ETX is never written here.
     */
    private void writeStringColumnHeader(StringBuffer constBuf, DataSet dataSet, ConstantColumnHeader column, int targetDataType)
            throws IOException
    {
        if (targetDataType == 13)
            targetDataType = 2;

        String name = column.getName();
        String dataType = getDataType(targetDataType);
        int size = column.getDataSize();
        String stringData = getStringValue(dataSet, column);

        constBuf.append(us);
        constBuf.append(name);
        constBuf.append(':');
        constBuf.append(dataType);
        constBuf.append('(');
        constBuf.append(size);
        constBuf.append(')');
        constBuf.append('=');
        if (stringData != null)
            constBuf.append(stringData);
    }

    /**
     * Uses the same layout as the text form, with the blob Base64-encoded after '='; a null blob
     * leaves the entry ending at '='.
     */
    private void writeBinaryColumnHeader(StringBuffer constBuf, DataSet dataSet, ConstantColumnHeader column, int targetDataType)
            throws IOException
    {
        String name = column.getName();
        String dataType = getDataType(targetDataType);
        int size = column.getDataSize();
        byte[] binData = getBinaryValue(dataSet, column);

        constBuf.append(us);
        constBuf.append(name);
        constBuf.append(':');
        constBuf.append(dataType);
        constBuf.append('(');
        constBuf.append(size);
        constBuf.append(')');
        constBuf.append('=');
        if (binData != null) {
            String b64Data = Base64.encodeBytes(binData, 8);
            constBuf.append(b64Data);
        }
    }

    /**
     * Follows the same rules as the variable version, but reads the constant value through the
     * column with the data set as argument: type 4 gives "1" or "0", type 2 is encoded, and null
     * passes through.
     */
    private String getStringValue(DataSet dataSet, ConstantColumnHeader column)
    {
        int dataType = column.getDataType();
        String value;

        if (dataType == 4) {
            if (column.getBooleanValue(dataSet))
                value = "1";
            else {
                value = "0";
            }
            return value;
        }

        value = column.getStringValue(dataSet);

        if (value == null) {
            return value;
        }

        if (dataType == 2) {
            value = encode(value);
        }

        return value;
    }

    private byte[] getBinaryValue(DataSet dataSet, ConstantColumnHeader column)
    {
        return column.getBlobValue(dataSet);
    }

    //
    // Data
    //
    // Syntax :
    // 	Status US COL1 US COL2 ...
    private void writeRows(Writer w, PlatformData platformData, DataSet dataSet, int[] targetDataTypes)
            throws IOException
    {
        // Resolves the save mode, then writes live rows through writeRow. In ALL, DELETED and
        // CHANGED modes it then writes the removed rows as 'D' records after them.
        int saveType = dataSet.getSaveType();

        // The data set's own mode wins. NONE falls back to the PlatformData's mode, and then to
        // NORMAL; e.g. a set with NONE inside a PlatformData also set to NONE is written as
        // NORMAL.
        if (saveType == DataSet.SAVE_TYPE_NONE) {
            saveType = platformData.getSaveType();
        }

        if (saveType == DataSet.SAVE_TYPE_NONE) {
            saveType = DataSet.SAVE_TYPE_NORMAL;
        }

        int rowCount = dataSet.getRowCount();

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Writing rows: count=").append(rowCount).toString());
        }

        // The getter-index check is switched off while rows are read. Afterwards it is switched
        // back on only if it was on at entry, so a set that had it off keeps it off.
        boolean checkingGetterDataIndex = dataSet.isCheckingGetterDataIndex();

        if (checkingGetterDataIndex) dataSet.setCheckingGetterDataIndex(false);

        for (int row = 0; row < rowCount; ++row) {
            writeRow(w, dataSet, targetDataTypes, row, saveType);
        }

        // Removed rows are not written in NORMAL or UPDATED mode.
        if ((saveType == DataSet.SAVE_TYPE_ALL) || (saveType == DataSet.SAVE_TYPE_DELETED) || (saveType == DataSet.SAVE_TYPE_CHANGED)) {
            int removedRowCount = dataSet.getRemovedRowCount();

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("Writing removed rows: removedCount=").append(removedRowCount).toString());
            }

            for (int row = 0; row < removedRowCount; ++row) {
                writeRemovedRow(w, dataSet, targetDataTypes, row);
            }
        }
        if (checkingGetterDataIndex)
            dataSet.setCheckingGetterDataIndex(true);
    }

    /**
     * Filters the row by save mode, then writes a record of a one-letter status followed by one
     * US-led field per non-constant column. ALL keeps every row; NORMAL drops deleted rows;
     * UPDATED drops normal and deleted rows; DELETED drops normal, inserted and updated rows;
     * CHANGED drops normal rows; any other mode drops none.
     */
    private void writeRow(Writer w, DataSet dataSet, int[] targetDataTypes, int row, int saveType)
            throws IOException
    {
        int rowType = dataSet.getRowType(row);

        if (saveType == DataSet.SAVE_TYPE_ALL) {
            ;
        }
        else if (saveType == DataSet.SAVE_TYPE_NORMAL) {
            if (rowType == DataSet.ROW_TYPE_DELETED) return;
        }
        else if (saveType == DataSet.SAVE_TYPE_UPDATED) {
            if ((rowType == DataSet.ROW_TYPE_NORMAL) || (rowType == DataSet.ROW_TYPE_DELETED)) return;
        }
        else if (saveType == DataSet.SAVE_TYPE_DELETED) {
            if ((rowType == DataSet.ROW_TYPE_NORMAL) || (rowType == DataSet.ROW_TYPE_INSERTED) || (rowType == DataSet.ROW_TYPE_UPDATED)) {
                return;
            }
        }
        else if ((saveType == DataSet.SAVE_TYPE_CHANGED) && (rowType == DataSet.ROW_TYPE_NORMAL)) {
            return;
        }

        StringBuffer sb = new StringBuffer();

        // In NORMAL mode every written row is marked 'N' whatever its row type. In other modes the
        // letter follows the row type, with 'N' for any type not matched; e.g. an inserted row in
        // CHANGED mode starts with 'I'.
        if (saveType == DataSet.SAVE_TYPE_NORMAL) {
            sb.append('N');
        } else if (rowType == DataSet.ROW_TYPE_INSERTED) {
            sb.append('I');
        } else if (rowType == DataSet.ROW_TYPE_UPDATED) {
            sb.append('U');
        } else if (rowType == DataSet.ROW_TYPE_DELETED) {
            sb.append('D');
        } else {
            sb.append('N');
        }

        int columnCount = dataSet.getColumnCount();

        for (int i = 0; i < columnCount; ++i) {
            ColumnHeader column = dataSet.getColumn(i);

            // Constant columns are declared once in _Const_ and carry no per-row field, so the
            // field count equals the number of normal columns.
            if (column.isConstant()) {
                continue;
            }

            int dataType = column.getDataType();
            int targetDataType = targetDataTypes[i];

            // Target types other than 13 and binary types take the text path. For a stored type of
            // 13, the cell holds a file name whose contents are loaded. Example: fields "abc" and
            // a null of target type 2 in an updated row give 'U' US "abc" US ETX, then RS.
            if ((targetDataType != 13) && (!DataTypes.isBinary(targetDataType))) {
                String data;
                if (dataType == 13) {
                    data = getStringValueFromFile(dataSet, row, i, targetDataType);
                } else {
                    data = getStringValue(dataSet, row, i);
                }

                if (data == null) {
                    if (targetDataType == 2) {
                        sb.append(us).append(etx);
                    } else {
                        sb.append(us);
                    }
                } else {
                    sb.append(us);
                    sb.append(data);
                }
            } else {
                // Target type 13 and binary targets are Base64-encoded; a null blob, including a
                // file that could not be read, leaves an empty field.
                byte[] binData;
                if (dataType == 13) {
                    binData = getBinaryValueFromFile(dataSet, row, i, targetDataType);
                } else {
                    binData = getBinaryValue(dataSet, row, i);
                }

                if (binData == null) {
                    sb.append(us);
                } else {
                    String b64Data = Base64.encodeBytes(binData, 8);
                    sb.append(us);
                    sb.append(b64Data);
                }
            }

        }

        String line = sb.toString();
        writeString(w, line);

        // An updated row in ALL, UPDATED or CHANGED mode is followed at once by an 'O' record
        // holding its saved values, so the two versions appear as consecutive records.
        if (((saveType == DataSet.SAVE_TYPE_ALL) || (saveType == DataSet.SAVE_TYPE_UPDATED) || (saveType == DataSet.SAVE_TYPE_CHANGED)) && (rowType == DataSet.ROW_TYPE_UPDATED))
            writeSavedRow(w, dataSet, targetDataTypes, row);
    }

    /**
     * Applies the same field rules as writeRow, but reads each cell's saved value through the
     * saved getters and always starts the record with 'O'.
     */
    private void writeSavedRow(Writer w, DataSet dataSet, int[] targetDataTypes, int row)
            throws IOException
    {
        StringBuffer sb = new StringBuffer();

        sb.append('O');

        int columnCount = dataSet.getColumnCount();

        for (int i = 0; i < columnCount; ++i) {
            ColumnHeader column = dataSet.getColumn(i);

            if (column.isConstant()) {
                continue;
            }

            int dataType = column.getDataType();
            int targetDataType = targetDataTypes[i];

            if ((targetDataType != 13) && (!DataTypes.isBinary(targetDataType))) {
                String data;
                if (dataType == 13) {
                    data = getSavedStringValueFromFile(dataSet, row, i, targetDataType);
                } else {
                    data = getSavedStringValue(dataSet, row, i);
                }

                if (data == null) {
                    if (targetDataType == 2) {
                        sb.append(us).append(etx);
                    } else {
                        sb.append(us);
                    }
                } else {
                    sb.append(us);
                    sb.append(data);
                }
            } else {
                byte[] binData;
                if (dataType == 13) {
                    binData = getSavedBinaryValueFromFile(dataSet, row, i, targetDataType);
                } else {
                    binData = getSavedBinaryValue(dataSet, row, i);
                }

                if (binData == null) {
                    sb.append(us);
                } else {
                    String b64Data = Base64.encodeBytes(binData, 8);
                    sb.append(us);
                    sb.append(b64Data);
                }
            }

        }

        String line = sb.toString();
        writeString(w, line);
    }

    /**
     * Writes one record for the removed row at this index, always marked 'D', using the
     * removed-value getters. The index counts removed rows, not live rows.
     */
    private void writeRemovedRow(Writer w, DataSet dataSet, int[] targetDataTypes, int row) throws IOException
    {
        StringBuffer sb = new StringBuffer();

        sb.append('D');

        int columnCount = dataSet.getColumnCount();

        for (int i = 0; i < columnCount; ++i) {
            ColumnHeader column = dataSet.getColumn(i);

            if (column.isConstant()) {
                continue;
            }

            int dataType = column.getDataType();
            int targetDataType = targetDataTypes[i];

            if ((targetDataType != 13) && (!DataTypes.isBinary(targetDataType))) {
                String data;
                if (dataType == 13) {
                    data = getRemovedStringValueFromFile(dataSet, row, i, targetDataType);
                } else {
                    data = getRemovedStringValue(dataSet, row, i);
                }

                if (data == null) {
                    if (targetDataType == 2) {
                        sb.append(us).append(etx);
                    } else {
                        sb.append(us);
                    }
                } else {
                    sb.append(us);
                    sb.append(data);
                }
            } else {
                byte[] binData;
                if (dataType == 13) {
                    binData = getRemovedBinaryValueFromFile(dataSet, row, i, targetDataType);
                } else {
                    binData = getRemovedBinaryValue(dataSet, row, i);
                }

                if (binData == null) {
                    sb.append(us);
                } else {
                    String b64Data = Base64.encodeBytes(binData, 8);
                    sb.append(us);
                    sb.append(b64Data);
                }
            }

        }

        String line = sb.toString();
        writeString(w, line);
    }

    /**
     * Type 4 cells become "1" or "0" from getBoolean. Other cells use getString, and type 2 values
     * pass through encode, which returns null unchanged. The type tested is the column's stored
     * type, not the target type.
     */
    private String getStringValue(DataSet dataSet, int row, int column)
    {
        int dataType = dataSet.getColumn(column).getDataType();
        String value;

        if (dataType == 4) {
            if (dataSet.getBoolean(row, column))
                value = "1";
            else {
                value = "0";
            }
            return value;
        }

        value = dataSet.getString(row, column);

        if (dataType == 2) {
            value = encode(value);
        }

        return value;
    }

    private byte[] getBinaryValue(DataSet dataSet, int row, int column)
    {
        return dataSet.getBlob(row, column);
    }

    /**
     * Reads the file named by the cell's string value, but only for target type 2; for any other
     * target this returns null and the field is written empty.
     */
    private String getStringValueFromFile(DataSet dataSet, int row, int column, int targetType)
            throws IOException
    {
        if (targetType == 2) {
            String fileName = dataSet.getString(row, column);
            byte[] data = loadFile(fileName);

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("Loading data from file: filename=").append(
                        (fileName != null) ? URLEncoder.encode(fileName, "UTF-8") : null).append(", content=").append(data).toString());
            }

            // new String(data) decodes with the platform default charset, independent of the
            // charset given to writeData.
            return (data == null) ? null : encode(new String(data));
        }

        return null;
    }

    /**
     * Loads the file named by the cell only for target types 13 and 12; other targets give null,
     * which writeRow writes as an empty field. The bytes are returned unchanged for Base64
     * encoding.
     */
    private byte[] getBinaryValueFromFile(DataSet dataSet, int row, int column, int targetType)
            throws IOException
    {
        if ((targetType != 13) && (targetType != 12)) {
            return null;
        }

        String fileName = dataSet.getString(row, column);
        byte[] data = loadFile(fileName);

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Loading data from file: filename=").append(
                    (fileName != null) ? URLEncoder.encode(fileName, "UTF-8") : null).append(", content=").append(data).toString());
        }

        return data;
    }

    /**
     * Applies the same type 4 and type 2 rules as the live-cell version, reading through
     * getSavedBooleanData and getSavedStringData.
     */
    private String getSavedStringValue(DataSet dataSet, int row, int column)
    {
        int dataType = dataSet.getColumn(column).getDataType();
        String value;

        if (dataType == 4) {
            if (dataSet.getSavedBooleanData(row, column))
                value = "1";
            else {
                value = "0";
            }
            return value;
        }

        value = dataSet.getSavedStringData(row, column);

        if (dataType == 2) {
            value = encode(value);
        }

        return value;
    }

    private byte[] getSavedBinaryValue(DataSet dataSet, int row, int column)
    {
        return dataSet.getSavedBlobData(row, column);
    }

    /**
     * Works like getStringValueFromFile, with the file name taken from the saved cell value.
     */
    private String getSavedStringValueFromFile(DataSet dataSet, int row, int column, int targetType)
            throws IOException
    {
        if (targetType == 2) {
            String fileName = dataSet.getSavedStringData(row, column);
            byte[] data = loadFile(fileName);

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("Loading saved data from file: filename=").append(
                        (fileName != null) ? URLEncoder.encode(fileName, "UTF-8") : null).append(", content=").append(data).toString());
            }

            return (data == null) ? null : encode(new String(data));
        }

        return null;
    }

    /**
     * Works like getBinaryValueFromFile, with the file name taken from the saved cell value.
     */
    private byte[] getSavedBinaryValueFromFile(DataSet dataSet, int row, int column, int targetType)
            throws IOException
    {
        if ((targetType != 13) && (targetType != 12)) {
            return null;
        }

        String fileName = dataSet.getSavedStringData(row, column);
        byte[] data = loadFile(fileName);

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Loading saved data from file: filename=").append(
                    (fileName != null) ? URLEncoder.encode(fileName, "UTF-8") : null).append(", content=").append(data).toString());
        }

        return data;
    }

    /**
     * Applies the same type 4 and type 2 rules as the live-cell version, reading through
     * getRemovedBooleanData and getRemovedStringData.
     */
    private String getRemovedStringValue(DataSet dataSet, int row, int column)
    {
        int dataType = dataSet.getColumn(column).getDataType();
        String value;

        if (dataType == 4) {
            if (dataSet.getRemovedBooleanData(row, column))
                value = "1";
            else {
                value = "0";
            }
            return value;
        }

        value = dataSet.getRemovedStringData(row, column);

        if (dataType == 2) {
            value = encode(value);
        }

        return value;
    }

    private byte[] getRemovedBinaryValue(DataSet dataSet, int row, int column)
    {
        return dataSet.getRemovedBlobData(row, column);
    }

    /**
     * Works like getStringValueFromFile, with the file name taken from the removed cell value.
     */
    private String getRemovedStringValueFromFile(DataSet dataSet, int row, int column, int targetType)
            throws IOException
    {
        if (targetType == 2) {
            String fileName = dataSet.getRemovedStringData(row, column);
            byte[] data = loadFile(fileName);

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("Loading removed data from file: filename=").append(
                        (fileName != null) ? URLEncoder.encode(fileName, "UTF-8") : null).append(", content=").append(data).toString());
            }

            return (data == null) ? null : encode(new String(data));
        }

        return null;
    }

    /**
     * Works like getBinaryValueFromFile, with the file name taken from the removed cell value.
     */
    private byte[] getRemovedBinaryValueFromFile(DataSet dataSet, int row, int column, int targetType)
            throws IOException
    {
        if ((targetType != 13) && (targetType != 12)) {
            return null;
        }

        String fileName = dataSet.getRemovedStringData(row, column);
        byte[] data = loadFile(fileName);

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Loading removed data from file: filename=").append(
                    (fileName != null) ? URLEncoder.encode(fileName, "UTF-8") : null).append(", content=").append(data).toString());
        }

        return data;
    }

    /**
     * Every record passes through here, so each line, even an empty one, ends with exactly one RS.
     */
    private void writeString(Writer w, String line) throws IOException
    {
        w.write(line);
        w.write(rs);
    }

    //
    // Utils
    //
    private int[] getTargetDataTypes(DataSet dataSet, DataTypeChanger dataTypeChanger)
    {
        // Builds one entry per column, constant ones included. Without a changer the entry is the
        // column's own type; otherwise it is the changer's answer for the set alias, column name
        // and original type.
        int columnCount = dataSet.getColumnCount();

        int[] targetDataTypes = new int[columnCount];

        for (int i = 0; i < columnCount; ++i) {
            ColumnHeader column = dataSet.getColumn(i);

            if (dataTypeChanger == null)
                targetDataTypes[i] = column.getDataType();
            else {
                targetDataTypes[i] = dataTypeChanger.getDataType(dataSet.getAlias(), column.getName(), column.getDataType());
            }
        }

        return targetDataTypes;
    }

    /**
     * Maps a type code to the name written in declarations: 4 uses the name of 3, 5 that of 8, 7
     * that of 6 and 13 that of 12, and any other code uses its own name. Example: a column of
     * target type 13 is declared with the name DataTypes gives for 12.
     */
    private String getDataType(int type)
    {
        if (type == 4)
            return DataTypes.toStringType(3);

        if (type == 5)
            return DataTypes.toStringType(8);

        if (type == 7) {
            return DataTypes.toStringType(6);
        }

        if (type == 13) {
            return DataTypes.toStringType(12);
        }

        return DataTypes.toStringType(type);
    }

    /**
     * Wraps the codec so callers may pass null cell values and get null back.
     */
    private String encode(String value)
    {
        if (value == null) {
            return value;
        }

        return this.platformCodec.encode(value);
    }

    /**
     * Returns null when the name is null or the file cannot be read, and otherwise the file's full
     * contents. File.canRead is false for a missing file, so that case also yields null. The input
     * stream is closed in the finally block even when a read fails.
     */
    private byte[] loadFile(String fileName) throws IOException
    {
        if (fileName == null) return null;

        File file = new File(fileName);

        if (!file.canRead()) return null;

        InputStream is = new FileInputStream(file);
        OutputStream os = new ByteArrayOutputStream();
        byte[] buffer = getBuffer();

        try {
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }

            os.close();
            return ((ByteArrayOutputStream) os).toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * Allocates the BUFFER_SIZE array on the first call and returns the same array afterwards, so
     * every file load on this instance shares it.
     */
    private byte[] getBuffer()
    {
        if (this.buffer == null)
            this.buffer = new byte[BUFFER_SIZE];
        return this.buffer;
    }

}
