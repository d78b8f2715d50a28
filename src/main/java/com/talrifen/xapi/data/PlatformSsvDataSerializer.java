package com.talrifen.xapi.data;

import com.talrifen.xapi.tx.PlatformException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class PlatformSsvDataSerializer {

    private Log log = LogFactory.getLog(PlatformSsvDataSerializer.class);

    private static final int BUFFER_SIZE = 4096;

    private PlatformCodec platformCodec = new PlatformCodec();

    private byte[] buffer;

    private char recordSeparator = '\u001e'; // RS
    private char unitSeparator = '\u001f'; // US
    private char endOfText = '\u0003'; // ETX

    public PlatformSsvDataSerializer() {
    }

    public void writeData(Writer writer, PlatformData platformData) throws PlatformException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Writing data: this=").append(this).toString()); //$NON-NLS-1$
        }

        try {
            write(writer, platformData);

        } catch (IOException e) {
            String contentType = "PlatformSsv"; //$NON-NLS-1$

            if (log.isErrorEnabled()) {
                log.error(new StringBuffer().append("Could not serialize: contentType=").append(contentType).toString(), e); //$NON-NLS-1$
            }

            throw new PlatformException(new StringBuffer().append("Could not serialize: contentType=").append(contentType).toString(), e); //$NON-NLS-1$
        }
    }

    public void writeData(Writer writer, DataSet dataSet) throws PlatformException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Writing data: this=").append(this).toString()); //$NON-NLS-1$
        }

        try {
            write(writer, dataSet);

        } catch (IOException e) {
            String contentType = "PlatformSsv"; //$NON-NLS-1$

            if (log.isErrorEnabled()) {
                log.error(new StringBuffer().append("Could not serialize: contentType=").append(contentType).toString(), e); //$NON-NLS-1$
            }

            throw new PlatformException(new StringBuffer().append("Could not serialize: contentType=").append(contentType).toString(), e); //$NON-NLS-1$
        }
    }

    void write(Writer writer, PlatformData platformData) throws IOException {

        writeHeader(writer, platformData);
        writeVariableList(writer, platformData);
        writeDataSetList(writer, platformData);

        writer.flush();
    }

    void write(Writer writer, DataSet dataSet) throws IOException {

        writeDataSet(writer, null, dataSet);

        writer.flush();
    }

    void writeHeader(Writer writer, PlatformData platformData) throws IOException {

        writeString(writer, "SSV"); //$NON-NLS-1$
    }

    void writeVariableList(Writer writer, PlatformData platformData) throws IOException {

        VariableList varList = platformData.getVariableList();

        int varListCount = varList.size();

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Writing VariableList: count=") //$NON-NLS-1$
                    .append(varListCount).toString());
        }

        if (varListCount > 0) {
            for (int i = 0; i < varListCount; i++) {
                Variable var = varList.get(i);

                writeVariable(writer, var);
            }
        }
    }

    void writeVariable(Writer writer, Variable var) throws IOException {

        if (DataTypes.isBinary(var.getType())) {
            writeBinaryVariable(writer, var);
        } else { // string type case
            writeStringVariable(writer, var);
        }
    }

    void writeStringVariable(Writer writer, Variable var) throws IOException {

        String name = var.getName();
        String type = getDataType(var.getType());
        String value = getStringValue(var);
        int valLen = (value == null) ? 0 : value.length();

        StringBuffer sb = new StringBuffer(32 + valLen);

        if (value == null) {
            if (var.getType() == 2) {
                sb.append(name).append(':').append(type).append('=').append(endOfText);
            } else {
                sb.append(name).append(':').append(type).append('=');
            }
        } else {
            sb.append(name).append(':').append(type).append('=').append(value);
        }

        writeString(writer, sb.toString());
    }

    void writeBinaryVariable(Writer writer, Variable var) throws IOException {

        String name = var.getName();
        String type = getDataType(var.getType());
        byte[] value = getBinaryValue(var);

        if (value == null) {
            StringBuffer sb = new StringBuffer(32);
            sb.append(name).append(':').append(type).append('=');
            writeString(writer, sb.toString());

        } else {
            String encoded = Base64.encodeBytes(value, 8);
            int valLen = (encoded == null) ? 0 : encoded.length();

            StringBuffer sb = new StringBuffer(32 + valLen);
            sb.append(name).append(':').append(type).append('=');

            if (encoded != null) {
                sb.append(encoded);
            }

            writeString(writer, sb.toString());
        }
    }

    String getStringValue(Variable var) {

        int type = var.getType();

        if (type == 4) { // boolean type case
            return (var.getBoolean()) ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$

        }

        String value = var.getString();

        if (value == null) {
            return value;
        }
        if (type == 2) { // string type case
            return encode(value);

        }

        return value;
    }

    byte[] getBinaryValue(Variable var) {
        return var.getBlob();
    }

    void writeDataSetList(Writer writer, PlatformData platformData) throws IOException {

        DataSetList dataSetList = platformData.getDataSetList();

        int count = dataSetList.size();

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Writing DataSetList: count=") //$NON-NLS-1$
                    .append(count).toString());
        }

        for (int i = 0; i < count; i++) {
            if (i > 0) {
                writeString(writer, ""); //$NON-NLS-1$
            }
            DataSet dataSet = dataSetList.get(i);

            writeDataSet(writer, platformData, dataSet);
        }
    }

    void writeDataSet(Writer writer, PlatformData platformData, DataSet dataSet) throws IOException {

        String name = dataSet.getName();
        String alias = dataSet.getAlias();

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Writing DataSet: name=") //$NON-NLS-1$
                    .append(name)
                    .append(", alias=").append(alias) //$NON-NLS-1$
                    .append(", columnCount=").append(dataSet.getColumnCount()) //$NON-NLS-1$
                    .append(", rowCount=").append(dataSet.getRowCount()) //$NON-NLS-1$
                    .append(", removedRowCount=").append(dataSet.getRemovedRowCount()) //$NON-NLS-1$
                    .toString());
        }

        writeString(writer, new StringBuffer().append("Dataset:").append(alias).toString()); //$NON-NLS-1$

        writeColumns(writer, dataSet);

        writeRows(writer, platformData, dataSet);
    }

    void writeColumns(Writer writer, DataSet dataSet) throws IOException {

        StringBuffer constantColumnsB = null;
        StringBuffer rowTypeColumnsB = null;
        int count = dataSet.getColumnCount();

        constantColumnsB = new StringBuffer();
        rowTypeColumnsB = new StringBuffer();

        for (int i = 0; i < count; i++) {
            ColumnHeader column = dataSet.getColumn(i);

            if (column.getType() == ColumnHeader.TYPE_NORMAL) { // default column
                writeDefaultColumnHeader(rowTypeColumnsB, column);

            } else if (column.getType() == ColumnHeader.TYPE_CONSTANT) { // constant column
                writeConstantColumnHeader(constantColumnsB, dataSet, column);

            } else {
                throw new IOException(new StringBuffer().append("Invalid column type: ").append(column.getType()).toString()); //$NON-NLS-1$
            }
        }

        if (constantColumnsB.length() > 0) {
            writeString(writer, new StringBuffer().append("_Const_").append(constantColumnsB.toString()).toString()); //$NON-NLS-1$
        }
        if (rowTypeColumnsB.length() > 0) {
            writeString(writer, new StringBuffer().append("_RowType_").append(rowTypeColumnsB.toString()).toString()); //$NON-NLS-1$
        }
    }

    void writeDefaultColumnHeader(StringBuffer columnsB, ColumnHeader column) throws IOException {

        String name = column.getName();
        String type = getDataType(column.getDataType());
        int dataSize = column.getDataSize();

        columnsB.append(unitSeparator);
        columnsB.append(name);
        columnsB.append(':');
        columnsB.append(type);
        columnsB.append('(');
        columnsB.append(dataSize);
        columnsB.append(')');
    }

    void writeConstantColumnHeader(StringBuffer columnsB, DataSet dataSet, ColumnHeader column) throws IOException {

        if (DataTypes.isBinary(column.getDataType())) {
            writeBinaryColumnHeader(columnsB, dataSet, (ConstantColumnHeader) column);
        } else { // string type case
            writeStringColumnHeader(columnsB, dataSet, (ConstantColumnHeader) column);
        }
    }

    void writeStringColumnHeader(StringBuffer columnsB, DataSet dataSet, ConstantColumnHeader column)
            throws IOException {

        String name = column.getName();
        String type = getDataType(column.getDataType());
        int dataSize = column.getDataSize();
        String value = getStringValue(dataSet, column);

        columnsB.append(unitSeparator);
        columnsB.append(name);
        columnsB.append(':');
        columnsB.append(type);
        columnsB.append('(');
        columnsB.append(dataSize);
        columnsB.append(')');
        columnsB.append('=');

        if (value != null) {
            columnsB.append(value);
        }
    }

    void writeBinaryColumnHeader(StringBuffer columnsB, DataSet dataSet, ConstantColumnHeader column)
            throws IOException {

        String name = column.getName();
        String type = getDataType(column.getDataType());
        int dataSize = column.getDataSize();
        byte[] value = getBinaryValue(dataSet, column);

        columnsB.append(unitSeparator);
        columnsB.append(name);
        columnsB.append(':');
        columnsB.append(type);
        columnsB.append('(');
        columnsB.append(dataSize);
        columnsB.append(')');
        columnsB.append('=');

        if (value != null) {
            columnsB.append(Base64.encodeBytes(value, 8));
        }
    }

    String getStringValue(DataSet dataSet, ConstantColumnHeader column) {

        int type = column.getDataType();

        if (type == 4) { // boolean type case
            return column.getBooleanValue(dataSet) ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$

        }

        String value = column.getStringValue(dataSet);

        if (value == null) {
            return value;
        }
        if (type == 2) { // string type case
            return encode(value);

        }

        return value;
    }

    byte[] getBinaryValue(DataSet dataSet, ConstantColumnHeader column) {
        return column.getBlobValue(dataSet);
    }

    void writeRows(Writer writer, PlatformData platformData, DataSet dataSet) throws IOException {

        // get savetype
        int saveType = dataSet.getSaveType();
        if (saveType == DataSet.SAVE_TYPE_NONE) {
            saveType = (platformData == null) ? DataSet.SAVE_TYPE_NORMAL : platformData.getSaveType();
        }
        if (saveType == DataSet.SAVE_TYPE_NONE) {
            saveType = DataSet.SAVE_TYPE_NORMAL;
        }

        int count = dataSet.getRowCount();

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Writing rows: count=") //$NON-NLS-1$
                    .append(count).toString());
        }

        boolean isCheckingGetterDataIndex = dataSet.isCheckingGetterDataIndex();
        if (isCheckingGetterDataIndex) {
            dataSet.setCheckingGetterDataIndex(false);
        }

        // row data
        for (int i = 0; i < count; i++) {
            writeRow(writer, dataSet, i, saveType);
        }

        // removed row data
        if (saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_DELETED || saveType == DataSet.SAVE_TYPE_CHANGED) {
            int removedCount = dataSet.getRemovedRowCount();

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("Writing removed rows: removedCount=") //$NON-NLS-1$
                        .append(removedCount).toString());
            }

            for (int i = 0; i < removedCount; i++) {
                writeRemovedRow(writer, dataSet, i);
            }
        }

        if (isCheckingGetterDataIndex) {
            dataSet.setCheckingGetterDataIndex(true);
        }
    }

    void writeRow(Writer writer, DataSet dataSet, int row, int saveType) throws IOException {

        int rowType = dataSet.getRowType(row);

        // skip rows the save type does not include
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

        StringBuffer rowDataB = new StringBuffer();

        if (saveType == DataSet.SAVE_TYPE_NORMAL) {
            rowDataB.append('N');

        } else {
            if (rowType == DataSet.ROW_TYPE_INSERTED) {
                rowDataB.append('I');

            } else if (rowType == DataSet.ROW_TYPE_UPDATED) {
                rowDataB.append('U');

            } else if (rowType == DataSet.ROW_TYPE_DELETED) {
                rowDataB.append('D');

            } else {
                rowDataB.append('N');
            }
        }

        int columnCount = dataSet.getColumnCount();

        for (int i = 0; i < columnCount; i++) {
            ColumnHeader column = dataSet.getColumn(i);

            if (!column.isConstant()) {
                int type = column.getDataType();
                int realType = column.getDataType();

                if (realType == 13 || DataTypes.isBinary(realType)) {
                    byte[] value = (type == 13) ? getBinaryValueFromFile(dataSet, row, i, realType)
                            : getBinaryValue(dataSet, row, i);

                    if (value == null) {
                        rowDataB.append(unitSeparator);

                    } else {
                        rowDataB.append(unitSeparator);
                        rowDataB.append(Base64.encodeBytes(value, 8));
                    }

                } else { // string type case
                    String value = (type == 13) ? getStringValueFromFile(dataSet, row, i, realType)
                            : getStringValue(dataSet, row, i);

                    if (value == null) {
                        if (realType == 2) {
                            rowDataB.append(unitSeparator).append(endOfText);
                        } else {
                            rowDataB.append(unitSeparator);
                        }
                    } else {
                        rowDataB.append(unitSeparator);
                        rowDataB.append(value);
                    }
                }
            }
        }

        writeString(writer, rowDataB.toString());

        // updated rows also carry their original values
        if ((saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_UPDATED || saveType == DataSet.SAVE_TYPE_CHANGED) && rowType == DataSet.ROW_TYPE_UPDATED) {
            writeSavedRow(writer, dataSet, row);
        }
    }

    void writeSavedRow(Writer writer, DataSet dataSet, int row) throws IOException {

        StringBuffer rowDataB = new StringBuffer();

        rowDataB.append('O');

        int columnCount = dataSet.getColumnCount();

        for (int i = 0; i < columnCount; i++) {
            ColumnHeader column = dataSet.getColumn(i);

            if (!column.isConstant()) {
                int type = column.getDataType();
                int realType = column.getDataType();

                if (realType == 13 || DataTypes.isBinary(realType)) {
                    byte[] value = (type == 13) ? getSavedBinaryValueFromFile(dataSet, row, i, realType)
                            : getSavedBinaryValue(dataSet, row, i);

                    if (value == null) {
                        rowDataB.append(unitSeparator);

                    } else {
                        rowDataB.append(unitSeparator);
                        rowDataB.append(Base64.encodeBytes(value, 8));
                    }

                } else { // string type case
                    String value = (type == 13) ? getSavedStringValueFromFile(dataSet, row, i, realType)
                            : getSavedStringValue(dataSet, row, i);

                    if (value == null) {
                        if (realType == 2) {
                            rowDataB.append(unitSeparator).append(endOfText);
                        } else {
                            rowDataB.append(unitSeparator);
                        }
                    } else {
                        rowDataB.append(unitSeparator);
                        rowDataB.append(value);
                    }
                }
            }
        }

        writeString(writer, rowDataB.toString());
    }

    void writeRemovedRow(Writer writer, DataSet dataSet, int row) throws IOException {

        StringBuffer rowDataB = new StringBuffer();

        rowDataB.append('D');

        int columnCount = dataSet.getColumnCount();

        for (int i = 0; i < columnCount; i++) {
            ColumnHeader column = dataSet.getColumn(i);

            if (!column.isConstant()) {
                int type = column.getDataType();
                int realType = column.getDataType();

                if (realType == 13 || DataTypes.isBinary(realType)) {
                    byte[] value = (type == 13) ? getRemovedBinaryValueFromFile(dataSet, row, i, realType)
                            : getRemovedBinaryValue(dataSet, row, i);

                    if (value == null) {
                        rowDataB.append(unitSeparator);

                    } else {
                        rowDataB.append(unitSeparator);
                        rowDataB.append(Base64.encodeBytes(value, 8));
                    }

                } else { // string type case
                    String value = (type == 13) ? getRemovedStringValueFromFile(dataSet, row, i, realType)
                            : getRemovedStringValue(dataSet, row, i);

                    if (value == null) {
                        if (realType == 2) {
                            rowDataB.append(unitSeparator).append(endOfText);
                        } else {
                            rowDataB.append(unitSeparator);
                        }
                    } else {
                        rowDataB.append(unitSeparator);
                        rowDataB.append(value);
                    }
                }
            }
        }

        writeString(writer, rowDataB.toString());
    }

    String getStringValue(DataSet dataSet, int row, int column) {

        int type = dataSet.getColumn(column).getDataType();

        if (type == 4) { // boolean type case
            return dataSet.getBoolean(row, column) ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$

        }

        String value = dataSet.getString(row, column);

        if (type == 2) { // string type case
            value = encode(value);
        }

        return value;
    }

    byte[] getBinaryValue(DataSet dataSet, int row, int column) {
        return dataSet.getBlob(row, column);
    }

    String getStringValueFromFile(DataSet dataSet, int row, int column, int realType) throws IOException {

        if (realType == 2) { // string type case
            String fileName = dataSet.getString(row, column);

            // file load
            byte[] fileData = loadFile(fileName);

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("Loading data from file: filename=") //$NON-NLS-1$
                        .append(fileName).append(", content=").append(fileData).toString()); //$NON-NLS-1$
            }

            return (fileData == null) ? null : encode(new String(fileData));
        }

        return null;
    }

    byte[] getBinaryValueFromFile(DataSet dataSet, int row, int column, int realType) throws IOException {

        if (realType == 12 || realType == 13) {
            String fileName = dataSet.getString(row, column);

            // file load
            byte[] fileData = loadFile(fileName);

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("Loading data from file: filename=") //$NON-NLS-1$
                        .append(fileName).append(", content=").append(fileData).toString()); //$NON-NLS-1$
            }

            return fileData;
        }

        return null;
    }

    String getSavedStringValue(DataSet dataSet, int row, int column) {

        int type = dataSet.getColumn(column).getDataType();

        if (type == 4) { // boolean type case
            return dataSet.getSavedBooleanData(row, column) ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$

        }

        String value = dataSet.getSavedStringData(row, column);

        if (type == 2) { // string type case
            value = encode(value);
        }

        return value;
    }

    byte[] getSavedBinaryValue(DataSet dataSet, int row, int column) {
        return dataSet.getSavedBlobData(row, column);
    }

    String getSavedStringValueFromFile(DataSet dataSet, int row, int column, int realType) throws IOException {

        if (realType == 2) { // string 경우
            String fileName = dataSet.getSavedStringData(row, column);

            // file load
            byte[] fileData = loadFile(fileName);

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("Loading saved data from file: filename=") //$NON-NLS-1$
                        .append(fileName).append(", content=").append(fileData).toString()); //$NON-NLS-1$
            }

            return (fileData == null) ? null : encode(new String(fileData));
        }

        return null;
    }

    byte[] getSavedBinaryValueFromFile(DataSet dataSet, int row, int column, int realType) throws IOException {

        if (realType == 12 || realType == 13) {
            String fileName = dataSet.getSavedStringData(row, column);

            // file load
            byte[] fileData = loadFile(fileName);

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("Loading saved data from file: filename=") //$NON-NLS-1$
                        .append(fileName).append(", content=").append(fileData).toString()); //$NON-NLS-1$
            }

            return fileData;
        }

        return null;
    }

    String getRemovedStringValue(DataSet dataSet, int row, int column) {

        int type = dataSet.getColumn(column).getDataType();

        if (type == 4) { // boolean type case
            return dataSet.getRemovedBooleanData(row, column) ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$

        }

        String value = dataSet.getRemovedStringData(row, column);

        if (type == 2) { // string type case
            value = encode(value);
        }

        return value;
    }

    byte[] getRemovedBinaryValue(DataSet dataSet, int row, int column) {
        return dataSet.getRemovedBlobData(row, column);
    }

    String getRemovedStringValueFromFile(DataSet dataSet, int row, int column, int realType) throws IOException {

        if (realType == 2) { // string 경우
            String fileName = dataSet.getRemovedStringData(row, column);

            // file load
            byte[] fileData = loadFile(fileName);

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("Loading removed data from file: filename=") //$NON-NLS-1$
                        .append(fileName).append(", content=").append(fileData).toString()); //$NON-NLS-1$
            }

            return (fileData == null) ? null : encode(new String(fileData));
        }

        return null;
    }

    byte[] getRemovedBinaryValueFromFile(DataSet dataSet, int row, int column, int realType) throws IOException {

        if (realType == 12 || realType == 13) {
            String fileName = dataSet.getRemovedStringData(row, column);

            // file load
            byte[] fileData = loadFile(fileName);

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("Loading removed data from file: filename=") //$NON-NLS-1$
                        .append(fileName).append(", content=").append(fileData).toString()); //$NON-NLS-1$
            }

            return fileData;
        }

        return null;
    }

    void writeString(Writer writer, String value) throws IOException {
        writer.write(value);
        writer.write(recordSeparator);
    }

    // maps internal data types to the type names written in SSV
    String getDataType(int type) {
        if (type == 4) {
            return DataTypes.toStringType(3);
        } else if (type == 5) {
            return DataTypes.toStringType(8);
        } else if (type == 7) {
            return DataTypes.toStringType(6);
        } else if (type == 13) {
            return DataTypes.toStringType(12);

        } else {
            return DataTypes.toStringType(type);
        }
    }

    // ===========================================================
    // ENCODE
    // ===========================================================

    String encode(String value) {
        return (value == null) ? value : platformCodec.encode(value);
    }

    // ===========================================================
    // IO
    // ===========================================================

    private byte[] loadFile(String path) throws IOException {

        if (path == null)
            return null;

        File file = new File(path);

        if (file.canRead()) {
            FileInputStream fis = new FileInputStream(file);

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] b = getBuffer();
            int readlen = 0;

            try {
                for (;;) {
                    readlen = fis.read(b);

                    if (readlen == -1) {
                        break;
                    }

                    out.write(b, 0, readlen);
                }

                out.close();

                return out.toByteArray();

            } finally {
                fis.close();
            }

        } else {
            return null;
        }
    }

    private byte[] getBuffer() {
        if (buffer == null) {
            buffer = new byte[BUFFER_SIZE];
        }

        return buffer;
    }

}
