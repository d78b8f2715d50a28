/*
 * Serializes variables and data sets into a big-endian, tagged binary stream. Variables passed to
 * writeVariable are only collected, then written as one 0xfe10 record when a different data set
 * follows or writeTail runs. writeDataSet writes a 0xfe01 header with column definitions, then one
 * length-prefixed record per row. Writing the same DataSet again appends rows only, and an int 0
 * closes a data set's rows. Each value is a short type tag followed by its payload, and lengths
 * use writeLength's short-or-int form. lastWritten, vl and the column index cache carry state from
 * one call to the next on the same stream.
 */
package com.talrifen.xapi.tx.impl;

import com.talrifen.xapi.data.ColumnHeader;
import com.talrifen.xapi.data.ConstantColumnHeader;
import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.VariableList;
import com.talrifen.xapi.tx.DataTypeChanger;
import com.talrifen.xapi.tx.PartDataSerializer;
import com.talrifen.xapi.tx.PlatformException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformBinaryPartDataSerializer
implements PartDataSerializer
{
  private Log log = LogFactory.getLog(PlatformBinaryPartDataSerializer.class);
  
  private static final String CHARSET = "UTF-8";
  private static final int BUFFER_SIZE = 4096;
  private static final boolean COLUMN_SORT = false;
  /**
   * Used only for string values; its encode result is what gets written, as UTF-8 bytes under tag
   * 21.
   */
  private PlatformCodec platformCodec = new PlatformCodec();
  /**
   * Variables collected by writeVariable; created on first use, so it stays null if no variable is
   * ever written.
   */
  private VariableList vl;
  /**
   * Cache of non-constant column positions per data set, filled by getColumnIndexes so every row
   * of a data set reuses one array.
   */
  private Map columnIndexesMap = new HashMap();
  /**
   * Read buffer of BUFFER_SIZE bytes, allocated on the first file read by getBuffer and reused for
   * every file after it.
   */
  private byte[] buffer;
  /**
   * Optional; when null, each column keeps its own data type as its target type.
   */
  private DataTypeChanger dataTypeChanger;
  private DataOutputStream out;
  /**
   * Last Variable or DataSet handed in; decides whether the next DataSet only appends rows and
   * what closing record is emitted. While null, neither a variable list nor a terminator is
   * written.
   */
  private Object lastWritten;

  /**
   * Properties are accepted and ignored.
   */
  public void setProperty(String name, Object value)
  {}

  /**
   * Ignored: names and strings are always encoded as UTF-8 in this serializer.
   */
  public void setCharset(String charset)
  {}

  public void setDataTypeChanger(DataTypeChanger dataTypeChanger)
  {
    this.dataTypeChanger = dataTypeChanger;
  }

  public void setOutputStream(OutputStream out)
    throws PlatformException
  {
    // An existing DataOutputStream is reused instead of wrapped twice; every short, int and double
    // below is written big-endian. Must be called before writeDataSet or writeTail, which
    // dereference out.
    this.out = ((out instanceof DataOutputStream) ? (DataOutputStream)out : new DataOutputStream(out));
  }

  public void setWriter(Writer out)
    throws PlatformException
  {
    // Only byte output exists for this format, so any Writer is refused with an unchecked
    // exception rather than a PlatformException.
    throw new UnsupportedOperationException(new StringBuffer().append("Unsupported content type: ").append("PlatformBinary").toString());
  }

  /**
   * Nothing precedes the first record; the stream starts directly with the first data set header
   * or variable list.
   */
  public void writeHead()
    throws PlatformException
  {}

  public void writeTail()
    throws PlatformException
  {
    try
    {
      // The last item written is closed the same way writeDataSet closes it. vl cannot be null
      // here, because lastWritten only holds a Variable after writeVariable has created vl.
      if ((this.lastWritten instanceof Variable))
        writeVariableList(this.out, this.vl, this.dataTypeChanger);
      else if ((this.lastWritten instanceof DataSet)) {
        // Four zero bytes after the rows close the last data set; writeRowData never writes a
        // zero-length row record, so this cannot be mistaken for a row.
        this.out.writeInt(0);
      }
      // Flushes but does not close the stream; closing stays with whoever owns out.
      this.out.flush();
    } catch (IOException e) {
      // Any I/O failure is logged when error logging is on and rethrown as a PlatformException
      // that keeps the cause.
      String contentType = "PlatformBinary";
      if (this.log.isErrorEnabled()) {
        this.log.error(new StringBuffer().append("Could not serialize: contentType=").append(contentType).toString(), e);
      }
      throw new PlatformException(new StringBuffer().append("Could not serialize: contentType=").append(contentType).toString(), e);
    }
  }

  public void writeVariable(Variable data)
    throws PlatformException
  {
    // Nothing reaches the stream here; the collected list is written once writeDataSet or
    // writeTail sees that a Variable came last.
    if (this.vl == null) {
      this.vl = new VariableList();
    }
    this.vl.add(data);
    // Marks a pending variable list, so the next different DataSet or writeTail writes vl first.
    this.lastWritten = data;
  }

  public void writeDataSet(DataSet data)
    throws PlatformException
  {
    try
    {
      String name = data.getName();
      String alias = data.getAlias();
      if (this.log.isDebugEnabled()) {
        // Name and alias are URL-encoded only inside this debug message; a null stays null.
        this.log.debug(new StringBuffer().append("Writing DataSet: name=").append(name != null ? URLEncoder.encode(name, "UTF-8") : null).append(", alias=").append(alias != null ? URLEncoder.encode(alias, "UTF-8") : null).append(", columnCount=").append(data.getColumnCount()).append(", rowCount=").append(data.getRowCount()).append(", removedRowCount=").append(data.getRemovedRowCount()).toString());
      }
      // lastWritten remembers the last item written. The same DataSet again means its headers
      // are already on the stream, so only more rows are appended. Any other DataSet first closes
      // whatever came before it.
      if (this.lastWritten == data) {
        // Target types are recomputed on every call, so a changed DataTypeChanger would shape the
        // appended rows but not the headers already on the stream.
        int[] targetDataTypes = getTargetDataTypes(data, this.dataTypeChanger);
        writeRowData(this.out, data, targetDataTypes);
      } else {
        // Closing the previous item: a pending variable list becomes its record now, or the
        // previous data set gets its four-byte zero terminator.
        if ((this.lastWritten instanceof Variable))
          writeVariableList(this.out, this.vl, this.dataTypeChanger);
        else if ((this.lastWritten instanceof DataSet)) {
          this.out.writeInt(0);
        }
        // Data set marker, followed by the same 5000 value that follows the variable list marker.
        this.out.writeShort(0xfe01);
        this.out.writeShort(5000);
        // Target types are indexed by original column position, constant columns included, and
        // shared by header and row writers so both agree on each column's encoding.
        int[] targetDataTypes = getTargetDataTypes(data, this.dataTypeChanger);
        writeColumnHeaders(this.out, data, targetDataTypes);
        writeRowData(this.out, data, targetDataTypes);
      }
      // Flushed after every data set, so a receiver can read it before writeTail runs.
      this.out.flush();
      // Set only after success; if an IOException is thrown, lastWritten still names the previous
      // item.
      this.lastWritten = data;
    } catch (IOException e) {
      String contentType = "PlatformBinary";
      if (this.log.isErrorEnabled()) {
        this.log.error(new StringBuffer().append("Could not serialize: contentType=").append(contentType).toString(), e);
      }
      throw new PlatformException(new StringBuffer().append("Could not serialize: contentType=").append(contentType).toString(), e);
    }
  }

  private void writeVariableList(DataOutputStream out, VariableList vl, DataTypeChanger dataTypeChanger)
    throws IOException
  {
    int count = vl.size();
    if (this.log.isDebugEnabled()) {
      this.log.debug(new StringBuffer().append("Writing VariableList: count=").append(count).toString());
    }
    // An empty list writes nothing at all, not even its marker.
    if (count == 0) {
      return;
    }
    out.writeShort(0xfe10);
    out.writeShort(5000);
    // The body is built in memory first because its byte length must be written ahead of it.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    dos.writeShort(count);
    for (int i = 0; i < count; i++) {
      writeVariable(dos, vl.get(i), dataTypeChanger);
    }
    dos.close();
    baos.close();
    // Resulting layout: 0xfe10, 5000, body length, then the count as a short and each variable in
    // list order.
    byte[] recordData = baos.toByteArray();
    writeLength(out, recordData.length);
    out.write(recordData);
  }

  private void writeVariable(DataOutputStream out, Variable variable, DataTypeChanger dataTypeChanger)
    throws IOException
  {
    // name must be non-null; it is written as a short byte length and its UTF-8 bytes, then one
    // tagged value follows.
    String name = variable.getName();
    int dataType = variable.getType();
    byte[] encodedName = name.getBytes("UTF-8");
    out.writeShort(encodedName.length);
    out.write(encodedName);
    // Cases 9, 10 and 11 all read getDateTime and produce the same tag 41 encoding; 1, 13 and any
    // unknown type write only the empty tag 0.
    switch (dataType)
    {
    case 1:
      writeEmptyValue(out);
      break;
    case 2:
      writeValue(out, variable.getString());
      break;
    case 3:
      writeValue(out, variable.getInt());
      break;
    case 4:
      writeValue(out, variable.getBoolean());
      break;
    case 5:
      writeValue(out, variable.getLong());
      break;
    case 6:
      writeValue(out, variable.getFloat());
      break;
    case 7:
      writeValue(out, variable.getDouble());
      break;
    case 8:
      writeValue(out, variable.getBigDecimal());
      break;
    case 9:
      writeDateValue(out, variable.getDateTime());
      break;
    case 10:
      writeTimeValue(out, variable.getDateTime());
      break;
    case 11:
      writeValue(out, variable.getDateTime());
      break;
    case 12:
      writeValue(out, variable.getBlob());
      break;
    case 13:
      writeEmptyValue(out);
      break;
    default:
      writeEmptyValue(out);
    }
  }

  private void writeColumnHeaders(DataOutputStream out, DataSet data, int[] targetDataTypes)
    throws IOException
  {
    // alias must be non-null, since getBytes is called on it directly.
    String alias = data.getAlias();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    byte[] encodedAlias = alias.getBytes("UTF-8");
    dos.writeShort(encodedAlias.length);
    dos.write(encodedAlias);
    // Constant columns come before regular ones, each group in column order; the constant block is
    // a nested record with its own marker and length.
    writeConstantColumnHeaders(dos, data, targetDataTypes);
    writeDefaultColumnHeaders(dos, data, targetDataTypes);
    dos.close();
    baos.close();
    // Outer layout: length, then alias, the constant block and the regular column definitions.
    byte[] recordData = baos.toByteArray();
    writeLength(out, recordData.length);
    out.write(recordData);
  }

  private void writeDefaultColumnHeaders(DataOutputStream out, DataSet data, int[] targetDataTypes)
    throws IOException
  {
    int columnCount = data.getColumnCount();
    // Counted in a first pass because the count is written before any definition.
    int defaultColumnCount = 0;
    for (int i = 0; i < columnCount; i++)
    {
      ColumnHeader columnHeader = data.getColumn(i);
      if (!columnHeader.isConstant()) {
        defaultColumnCount++;
      }
    }
    out.writeShort(defaultColumnCount);
    for (int i = 0; i < columnCount; i++)
    {
      ColumnHeader columnHeader = data.getColumn(i);
      if (!columnHeader.isConstant())
      {
        byte[] bytes = columnHeader.getName().getBytes("UTF-8");
        out.writeShort(bytes.length);
        out.write(bytes);
        // The code written is the target type's, not the column's own, so a DataTypeChanger also
        // changes the header.
        int dataType = targetDataTypes[i];
        int dataSize = columnHeader.getDataSize();
        // Mapping: 1 to 0, 2 to 1, 3 and 4 to 2, 6 and 7 to 3, 5 and 8 to 4 (both sent as decimal
        // text with tag 40), 9 to 5, 10 to 6, 11 to 7, 12 and 13 to 8; unknown types get 0.
        switch (dataType)
        {
        case 1:
          out.writeShort(0);
          break;
        case 2:
          out.writeShort(1);
          break;
        case 3:
          out.writeShort(2);
          break;
        case 4:
          out.writeShort(2);
          break;
        case 5:
          out.writeShort(4);
          break;
        case 6:
          out.writeShort(3);
          break;
        case 7:
          out.writeShort(3);
          break;
        case 8:
          out.writeShort(4);
          break;
        case 9:
          out.writeShort(5);
          break;
        case 10:
          out.writeShort(6);
          break;
        case 11:
          out.writeShort(7);
          break;
        case 12:
          out.writeShort(8);
          break;
        case 13:
          out.writeShort(8);
          break;
        default:
          out.writeShort(0);
        }
        // Written as a short, so only the low 16 bits of dataSize survive.
        out.writeShort(dataSize);
        out.writeShort(1);
      }
    }
  }

  private void writeConstantColumnHeaders(DataOutputStream out, DataSet data, int[] targetDataTypes)
    throws IOException
  {
    // This goes into the column header body, ahead of the constant block's own length.
    out.writeShort(0xfe10);
    out.writeShort(5000);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    int columnCount = data.getColumnCount();
    int constantColumnCount = 0;
    for (int i = 0; i < columnCount; i++) {
      if (data.getColumn(i).isConstant()) {
        constantColumnCount++;
      }
    }
    dos.writeShort(constantColumnCount);
    for (int i = 0; i < columnCount; i++)
    {
      ColumnHeader header = data.getColumn(i);
      if (header.isConstant())
      {
        // A header whose isConstant is true must be a ConstantColumnHeader, or this cast throws
        // ClassCastException.
        ConstantColumnHeader columnHeader = (ConstantColumnHeader)header;
        byte[] bytes = columnHeader.getName().getBytes("UTF-8");
        dos.writeShort(bytes.length);
        dos.write(bytes);
        int curDataType = columnHeader.getDataType();
        int targetDataType = targetDataTypes[i];
        // A constant of type 13 is written as a plain string value whatever its target type; no
        // file is read for constants.
        if (curDataType == 13)
          writeValue(dos, columnHeader.getStringValue(data));
        else
        {
          // A target of 13 falls back to the constant's own type; e.g. a type 3 constant with
          // target 13 is written as an int under tag 3.
          if (targetDataType == 13)
            targetDataType = curDataType;
          switch (targetDataType)
          {
          case 1:
            writeEmptyValue(dos);
            break;
          case 2:
            writeValue(dos, columnHeader.getStringValue(data));
            break;
          case 3:
            writeValue(dos, columnHeader.getIntValue(data));
            break;
          case 4:
            writeValue(dos, columnHeader.getBooleanValue(data));
            break;
          case 5:
            writeValue(dos, columnHeader.getLongValue(data));
            break;
          case 6:
            writeValue(dos, columnHeader.getFloatValue(data));
            break;
          case 7:
            writeValue(dos, columnHeader.getDoubleValue(data));
            break;
          case 8:
            writeValue(dos, columnHeader.getBigDecimalValue(data));
            break;
          case 9:
            writeDateValue(dos, columnHeader.getDateTimeValue(data));
            break;
          case 10:
            writeTimeValue(dos, columnHeader.getDateTimeValue(data));
            break;
          case 11:
            writeValue(dos, columnHeader.getDateTimeValue(data));
            break;
          case 12:
            writeValue(dos, columnHeader.getBlobValue(data));
            break;
          default:
            writeEmptyValue(dos);
          }
        }
      }
    }
    dos.close();
    baos.close();
    byte[] recordData = baos.toByteArray();
    writeLength(out, recordData.length);
    out.write(recordData);
  }

  private void writeRowData(DataOutputStream out, DataSet data, int[] targetDataTypes)
    throws IOException
  {
    int saveType = data.getSaveType();
    // NONE is handled exactly like NORMAL, so every row except deleted ones is written with row
    // code 1.
    if (saveType == DataSet.SAVE_TYPE_NONE) {
      saveType = DataSet.SAVE_TYPE_NORMAL;
    }
    int rowCount = data.getRowCount();
    if (this.log.isDebugEnabled()) {
      this.log.debug(new StringBuffer().append("Writing rows: count=").append(rowCount).toString());
    }
    // Index checking on getters is switched off while rows are read and set back afterwards only
    // if it was on; a data set that had it off stays off.
    boolean checkingGetterDataIndex = data.isCheckingGetterDataIndex();
    if (checkingGetterDataIndex)
      data.setCheckingGetterDataIndex(false);
    for (int row = 0; row < rowCount; row++) {
      // Each row is buffered alone so its byte length can be written first.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream rowOut = new DataOutputStream(baos);
      writeRow(rowOut, data, targetDataTypes, row, saveType);
      rowOut.close();
      baos.close();
      byte[] rowData = baos.toByteArray();
      // writeRow returns without output for rows the save type filters out, so those leave no
      // record at all, not even a length.
      if (rowData.length > 0) {
        writeLength(out, rowData.length);
        out.write(rowData);
      }
    }
    // Removed rows are written only for ALL, DELETED and CHANGED; NORMAL and UPDATED omit them.
    if ((saveType == DataSet.SAVE_TYPE_ALL) || (saveType == DataSet.SAVE_TYPE_DELETED) || (saveType == DataSet.SAVE_TYPE_CHANGED)) {
      int removedRowCount = data.getRemovedRowCount();
      if (this.log.isDebugEnabled()) {
        this.log.debug(new StringBuffer().append("Writing removed rows: removedCount=").append(removedRowCount).toString());
      }
      for (int row = 0; row < removedRowCount; row++) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream rowOut = new DataOutputStream(baos);
        writeRemovedRow(rowOut, data, targetDataTypes, row);
        rowOut.close();
        baos.close();
        byte[] rowData = baos.toByteArray();
        if (rowData.length > 0) {
          writeLength(out, rowData.length);
          out.write(rowData);
        }
      }
    }
    if (checkingGetterDataIndex)
      data.setCheckingGetterDataIndex(true);
  }

  private void writeRow(DataOutputStream out, DataSet data, int[] targetDataTypes, int row, int dataSaveType)
    throws IOException
  {
    int rowType = data.getRowType(row);
    // Skip rows that the save type does not include
    if (dataSaveType != DataSet.SAVE_TYPE_ALL) {
      // NORMAL keeps normal, inserted and updated rows; UPDATED keeps inserted and updated;
      // DELETED keeps only deleted; CHANGED drops only normal; ALL keeps every row. Each return
      // writes nothing.
      if (dataSaveType == DataSet.SAVE_TYPE_NORMAL) {
        if (rowType == DataSet.ROW_TYPE_DELETED) {
          return;
        }
      } else if (dataSaveType == DataSet.SAVE_TYPE_UPDATED) {
        if ((rowType == DataSet.ROW_TYPE_NORMAL) || (rowType == DataSet.ROW_TYPE_DELETED)) {
          return;
        }
      } else if (dataSaveType == DataSet.SAVE_TYPE_DELETED) {
        if ((rowType == DataSet.ROW_TYPE_NORMAL) || (rowType == DataSet.ROW_TYPE_INSERTED) || (rowType == DataSet.ROW_TYPE_UPDATED))
        {
          return;
        }
      } else if ((dataSaveType == DataSet.SAVE_TYPE_CHANGED) && (rowType == DataSet.ROW_TYPE_NORMAL)) {
        return;
      }
    }
    // Constant columns are left out of rows; their values live only in the header's constant
    // block.
    int[] columnIndexes = getColumnIndexes(data);
    int columnCount = columnIndexes.length;
    // Only these save types append the pre-update values of an updated row.
    boolean withSavedData = (dataSaveType == DataSet.SAVE_TYPE_ALL) || (dataSaveType == DataSet.SAVE_TYPE_UPDATED) || (dataSaveType == DataSet.SAVE_TYPE_CHANGED);
    // Under NORMAL every written row is coded 1, even inserted or updated ones.
    if (dataSaveType == DataSet.SAVE_TYPE_NORMAL) {
      out.writeShort(1);
    } else {
      // Row codes: normal 1, inserted 2, updated 4, deleted 8; an unknown row type is written as
      // 1.
      switch (rowType)
      {
      case DataSet.ROW_TYPE_NORMAL:
        out.writeShort(1);
        break;
      case DataSet.ROW_TYPE_INSERTED:
        out.writeShort(2);
        break;
      case DataSet.ROW_TYPE_UPDATED:
        out.writeShort(4);
        break;
      case DataSet.ROW_TYPE_DELETED:
        out.writeShort(8);
        break;
      default:
        out.writeShort(1);
      }
    }
    // Counts only non-constant columns, matching the definitions in the header.
    out.writeShort(columnCount);
    for (int j = 0; j < columnCount; j++) {
      int columnIndex = columnIndexes[j];
      // A column of type 13 holds a file path; the file's contents become the value, as text for
      // target 2 or as bytes for target 12 or 13, and any other target writes empty.
      int columnDataType = data.getColumn(columnIndex).getDataType();
      // Indexed by the original column position, not by j.
      int dataType = targetDataTypes[columnIndex];
      if (columnDataType == 13) {
        if (dataType == 2)
          writeStringFromFile(out, data.getString(row, columnIndex));
        else if ((dataType == 12) || (dataType == 13))
          writeBlobFromFile(out, data.getString(row, columnIndex));
        else
          writeEmptyValue(out);
      }
      else {
        switch (dataType)
        {
        case 1:
          writeEmptyValue(out);
          break;
        case 2:
          writeValue(out, data.getString(row, columnIndex));
          break;
        case 3:
          // Numeric and boolean targets read the raw object and convert it through the data set's
          // converter, so a null cell becomes the empty tag 0 rather than a converted default.
          writeIntValue(out, data, row, columnIndex, data.getObject(row, columnIndex));
          break;
        case 4:
          writeBooleanValue(out, data, row, columnIndex, data.getObject(row, columnIndex));
          break;
        case 5:
          writeLongValue(out, data, row, columnIndex, data.getObject(row, columnIndex));
          break;
        case 6:
          writeFloatValue(out, data, row, columnIndex, data.getObject(row, columnIndex));
          break;
        case 7:
          writeDoubleValue(out, data, row, columnIndex, data.getObject(row, columnIndex));
          break;
        case 8:
          writeValue(out, data.getBigDecimal(row, columnIndex));
          break;
        case 9:
          writeDateValue(out, data.getDateTime(row, columnIndex));
          break;
        case 10:
          writeTimeValue(out, data.getDateTime(row, columnIndex));
          break;
        case 11:
          writeValue(out, data.getDateTime(row, columnIndex));
          break;
        case 12:
          writeValue(out, data.getBlob(row, columnIndex));
          break;
        // On a column not of type 13, target 13 writes the blob getter's bytes exactly as 12 does.
        case 13:
          writeValue(out, data.getBlob(row, columnIndex));
          break;
        default:
          writeEmptyValue(out);
        }
      }
    }
    // Saved values are appended inside the same row record, after the current values.
    if ((withSavedData) && (rowType == DataSet.ROW_TYPE_UPDATED))
      writeSavedRow(out, data, targetDataTypes, row);
  }

  private void writeSavedRow(DataOutputStream out, DataSet data, int[] targetDataTypes, int row)
    throws IOException
  {
    // Uses the same cached column order as writeRow, so saved values line up with current values.
    int[] columnIndexes = getColumnIndexes(data);
    int columnCount = columnIndexes.length;
    // The saved values follow the row's current values behind their own column count.
    out.writeShort(columnCount);
    for (int j = 0; j < columnCount; j++) {
      int columnIndex = columnIndexes[j];
      int columnDataType = data.getColumn(columnIndex).getDataType();
      int dataType = targetDataTypes[columnIndex];
      // Saved values follow writeRow's per-type rules, but read through the saved-data getters.
      if (columnDataType == 13) {
        if (dataType == 2)
          writeStringFromFile(out, data.getSavedStringData(row, columnIndex));
        else if ((dataType == 12) || (dataType == 13))
          writeBlobFromFile(out, data.getSavedStringData(row, columnIndex));
        else
          writeEmptyValue(out);
      }
      else {
        switch (dataType)
        {
        case 1:
          writeEmptyValue(out);
          break;
        case 2:
          writeValue(out, data.getSavedStringData(row, columnIndex));
          break;
        case 3:
          writeIntValue(out, data, row, columnIndex, data.getSavedData(row, columnIndex));
          break;
        case 4:
          writeBooleanValue(out, data, row, columnIndex, data.getSavedData(row, columnIndex));
          break;
        case 5:
          writeLongValue(out, data, row, columnIndex, data.getSavedData(row, columnIndex));
          break;
        case 6:
          writeFloatValue(out, data, row, columnIndex, data.getSavedData(row, columnIndex));
          break;
        case 7:
          writeDoubleValue(out, data, row, columnIndex, data.getSavedData(row, columnIndex));
          break;
        case 8:
          writeValue(out, data.getSavedBigDecimalData(row, columnIndex));
          break;
        case 9:
          writeDateValue(out, data.getSavedDateTimeData(row, columnIndex));
          break;
        case 10:
          writeTimeValue(out, data.getSavedDateTimeData(row, columnIndex));
          break;
        case 11:
          writeValue(out, data.getSavedDateTimeData(row, columnIndex));
          break;
        case 12:
          writeValue(out, data.getSavedBlobData(row, columnIndex));
          break;
        case 13:
          writeValue(out, data.getSavedBlobData(row, columnIndex));
          break;
        default:
          writeEmptyValue(out);
        }
      }
    }
  }

  private void writeRemovedRow(DataOutputStream out, DataSet data, int[] targetDataTypes, int row)
    throws IOException
  {
    int[] columnIndexes = getColumnIndexes(data);
    int columnCount = columnIndexes.length;
    // Every removed row is coded 8, whatever its type was, and carries no saved values.
    out.writeShort(8);
    out.writeShort(columnCount);
    for (int j = 0; j < columnCount; j++) {
      int columnIndex = columnIndexes[j];
      int columnDataType = data.getColumn(columnIndex).getDataType();
      int dataType = targetDataTypes[columnIndex];
      if (columnDataType == 13) {
        if (dataType == 2)
          writeStringFromFile(out, data.getRemovedStringData(row, columnIndex));
        else if ((dataType == 12) || (dataType == 13))
          writeBlobFromFile(out, data.getRemovedStringData(row, columnIndex));
        else
          writeEmptyValue(out);
      }
      else {
        switch (dataType)
        {
        case 1:
          writeEmptyValue(out);
          break;
        case 2:
          writeValue(out, data.getRemovedStringData(row, columnIndex));
          break;
        case 3:
          writeIntValue(out, data, row, columnIndex, data.getRemovedData(row, columnIndex));
          break;
        case 4:
          writeBooleanValue(out, data, row, columnIndex, data.getRemovedData(row, columnIndex));
          break;
        case 5:
          writeLongValue(out, data, row, columnIndex, data.getRemovedData(row, columnIndex));
          break;
        case 6:
          writeFloatValue(out, data, row, columnIndex, data.getRemovedData(row, columnIndex));
          break;
        case 7:
          writeDoubleValue(out, data, row, columnIndex, data.getRemovedData(row, columnIndex));
          break;
        case 8:
          writeValue(out, data.getRemovedBigDecimalData(row, columnIndex));
          break;
        case 9:
          writeDateValue(out, data.getRemovedDateTimeData(row, columnIndex));
          break;
        case 10:
          writeTimeValue(out, data.getRemovedDateTimeData(row, columnIndex));
          break;
        case 11:
          writeValue(out, data.getRemovedDateTimeData(row, columnIndex));
          break;
        case 12:
          writeValue(out, data.getRemovedBlobData(row, columnIndex));
          break;
        case 13:
          writeValue(out, data.getRemovedBlobData(row, columnIndex));
          break;
        default:
          writeEmptyValue(out);
        }
      }
    }
  }

  private void writeValue(DataOutputStream out, String value)
    throws IOException
  {
    // Null writes only tag 0. Otherwise tag 21, then the length in UTF-8 bytes of the encoded
    // text, not its characters, and those bytes.
    if (value == null) {
      out.writeShort(0);
    } else {
      String encodedValue = this.platformCodec.encode(value);
      out.writeShort(21);
      byte[] bytes = encodedValue.getBytes("UTF-8");
      writeLength(out, bytes.length);
      out.write(bytes);
    }
  }

  private void writeValue(DataOutputStream out, int value)
    throws IOException
  {
    // Tag 3 followed by a four-byte int.
    out.writeShort(3);
    out.writeInt(value);
  }

  private void writeValue(DataOutputStream out, boolean value)
    throws IOException
  {
    // Booleans share tag 3 with ints: true becomes 1, false 0.
    out.writeShort(3);
    out.writeInt(value ? 1 : 0);
  }

  private void writeValue(DataOutputStream out, long value)
    throws IOException
  {
    // Longs are sent as decimal text under tag 40; e.g. -42 becomes tag 40, length 3 and the bytes
    // of "-42".
    out.writeShort(40);
    byte[] bytes = String.valueOf(value).getBytes();
    writeLength(out, bytes.length);
    out.write(bytes);
  }

  private void writeValue(DataOutputStream out, float value)
    throws IOException
  {
    // Floats are widened to double and share tag 4 with doubles, so each takes eight bytes after
    // the tag.
    out.writeShort(4);
    out.writeDouble(value);
  }

  private void writeValue(DataOutputStream out, double value)
    throws IOException
  {
    out.writeShort(4);
    out.writeDouble(value);
  }

  private void writeValue(DataOutputStream out, BigDecimal value)
    throws IOException
  {
    if (value == null) {
      out.writeShort(0);
    } else {
      // Same tag 40 as longs; toString can give exponent form, e.g. a value built from "1E+3" is
      // written as "1E+3".
      out.writeShort(40);
      byte[] bytes = value.toString().getBytes();
      writeLength(out, bytes.length);
      out.write(bytes);
    }
  }

  private void writeDateValue(DataOutputStream out, Date value)
    throws IOException
  {
    if (value == null) {
      out.writeShort(0);
    } else {
      // Date, time and datetime values all encode alike: tag 41, then the local-time milliseconds
      // (epoch plus the default zone's offset) as a double.
      out.writeShort(41);
      out.writeDouble(PlatformBinaryDataSerializer.reviseTimeValue(value.getTime()));
    }
  }

  private void writeTimeValue(DataOutputStream out, Date value)
    throws IOException
  {
    if (value == null) {
      out.writeShort(0);
    } else {
      out.writeShort(41);
      out.writeDouble(PlatformBinaryDataSerializer.reviseTimeValue(value.getTime()));
    }
  }

  private void writeValue(DataOutputStream out, Date value)
    throws IOException
  {
    if (value == null) {
      out.writeShort(0);
    } else {
      out.writeShort(41);
      out.writeDouble(PlatformBinaryDataSerializer.reviseTimeValue(value.getTime()));
    }
  }

  private void writeValue(DataOutputStream out, byte[] value)
    throws IOException
  {
    // Tag 26, length, raw bytes; an empty array still gets tag 26 and length 0.
    if (value == null) {
      out.writeShort(0);
    } else {
      out.writeShort(26);
      writeLength(out, value.length);
      out.write(value);
    }
  }

  private void writeEmptyValue(DataOutputStream out)
    throws IOException
  {
    // Tag 0 alone with no payload; the same form marks nulls.
    out.writeShort(0);
  }

  private void writeStringFromFile(DataOutputStream out, String filename)
    throws IOException
  {
    // A null path writes tag 0, and an unreadable file also writes tag 0 instead of failing.
    if (filename == null) {
      out.writeShort(0);
    } else {
      File file = new File(filename);
      if (file.canRead())
      {
        out.writeShort(21);
        // The length comes from file.length() before reading and is cast to int; the loop then
        // copies the file in chunks of up to BUFFER_SIZE bytes.
        writeLength(out, (int)file.length());
        FileInputStream fis = new FileInputStream(file);
        byte[] buffer = getBuffer();
        try {
          int len;
          while ((len = fis.read(buffer)) != -1) {
            out.write(buffer, 0, len);
          }
          if (this.log.isDebugEnabled())
            this.log.debug(new StringBuffer().append("Load data from file: file=").append(file).toString());
        }
        finally {
          // Closed in finally so a failed read still releases the file.
          fis.close();
        }
      }
      else
        out.writeShort(0);
    }
  }

  private void writeBlobFromFile(DataOutputStream out, String filename)
    throws IOException
  {
    // Mirrors writeStringFromFile, but the contents are tagged 26 as bytes.
    if (filename == null) {
      out.writeShort(0);
    } else {
      File file = new File(filename);
      if (file.canRead())
      {
        out.writeShort(26);
        writeLength(out, (int)file.length());
        FileInputStream fis = new FileInputStream(file);
        byte[] buffer = getBuffer();
        try {
          int len;
          while ((len = fis.read(buffer)) != -1) {
            out.write(buffer, 0, len);
          }
          if (this.log.isDebugEnabled())
            this.log.debug(new StringBuffer().append("Load data from file: file=").append(file).toString());
        }
        finally {
          fis.close();
        }
      }
      else
        out.writeShort(0);
    }
  }

  // Lengths of 32768 or more are written as an int with the high bit set
  private void writeLength(DataOutputStream out, int length) throws IOException
  {
    // E.g. 100 is written as short 0x0064, while 40000 becomes int 0x80009C40; the top bit of the
    // first byte tells the two forms apart.
    if (length < 32768) {
      out.writeShort(length);
    } else {
      length |= 0x80000000;
      out.writeInt(length);
    }
  }

  /**
   * Without a changer each target equals the column's own type; with one, the changer gets alias,
   * column name and current type, and its result is used.
   */
  private int[] getTargetDataTypes(DataSet data, DataTypeChanger dataTypeChanger)
  {
    int columnCount = data.getColumnCount();
    int[] targetDataTypes = new int[columnCount];
    for (int i = 0; i < columnCount; i++) {
      ColumnHeader columnHeader = data.getColumn(i);
      if (dataTypeChanger == null)
        targetDataTypes[i] = columnHeader.getDataType();
      else
        targetDataTypes[i] = dataTypeChanger.getDataType(data.getAlias(), columnHeader.getName(), columnHeader.getDataType());
    }
    return targetDataTypes;
  }

  private int[] getColumnIndexes(DataSet data)
  {
    // The key combines name and hash code, so two data sets with one name but different hash codes
    // get separate entries.
    String key = new StringBuffer().append(data.getName()).append("@").append(data.hashCode()).toString();
    int[] result = (int[])this.columnIndexesMap.get(key);
    if (result == null) {
      // COLUMN_SORT is false, so getNormalColumnIndexes decides the order.
      result = COLUMN_SORT ? sortColumnIndexes(data) : getNormalColumnIndexes(data);
      this.columnIndexesMap.put(key, result);
    }
    return result;
  }

  private void writeIntValue(DataOutputStream out, DataSet data, int row, int col, Object value)
    throws IOException
  {
    // A null cell writes empty tag 0 without calling the converter.
    if (value == null)
      writeEmptyValue(out);
    else
      writeValue(out, data.getCurrentDataConverter().toInt(data, row, col, value));
  }

  private void writeBooleanValue(DataOutputStream out, DataSet data, int row, int col, Object value)
    throws IOException
  {
    if (value == null)
      writeEmptyValue(out);
    else
      writeValue(out, data.getCurrentDataConverter().toBoolean(data, row, col, value));
  }

  private void writeLongValue(DataOutputStream out, DataSet data, int row, int col, Object value)
    throws IOException
  {
    if (value == null)
      writeEmptyValue(out);
    else
      writeValue(out, data.getCurrentDataConverter().toLong(data, row, col, value));
  }

  private void writeFloatValue(DataOutputStream out, DataSet data, int row, int col, Object value)
    throws IOException
  {
    if (value == null)
      writeEmptyValue(out);
    else
      writeValue(out, data.getCurrentDataConverter().toFloat(data, row, col, value));
  }

  private void writeDoubleValue(DataOutputStream out, DataSet data, int row, int col, Object value)
    throws IOException
  {
    if (value == null)
      writeEmptyValue(out);
    else
      writeValue(out, data.getCurrentDataConverter().toDouble(data, row, col, value));
  }

  /**
   * Insertion sort of non-constant column names ignoring case; a name goes before the first
   * strictly greater one, so b, A, a becomes A, a, b. Each name is then mapped back through
   * indexOfColumn.
   */
  private int[] sortColumnIndexes(DataSet data)
  {
    List columnNames = new ArrayList();
    int columnCount = data.getColumnCount();
    for (int i = 0; i < columnCount; i++) {
      ColumnHeader columnHeader = data.getColumn(i);
      if (!columnHeader.isConstant()) {
        columnNames.add(columnHeader.getName());
      }
    }
    List sortedNames = new ArrayList();
    L1:
    for (Iterator iter = columnNames.iterator(); iter.hasNext(); ) {
      String name = (String)iter.next();
      int size = sortedNames.size();
      for (int i = 0; i < size; i++) {
        String sortedName = (String)sortedNames.get(i);
        if (name.compareToIgnoreCase(sortedName) < 0) {
          sortedNames.add(i, name);
          continue L1;
        }
      }
      sortedNames.add(name);
    }
    int size = sortedNames.size();
    int[] columnIndexes = new int[size];
    for (int i = 0; i < size; i++) {
      columnIndexes[i] = data.indexOfColumn(sortedNames.get(i).toString());
    }
    return columnIndexes;
  }

  /**
   * Keeps the positions of non-constant columns in order; e.g. columns const, x, const, y give [1,
   * 3].
   */
  private int[] getNormalColumnIndexes(DataSet data) {
    int columnCount = data.getColumnCount();
    int[] temp = new int[columnCount];
    int index = 0;
    for (int i = 0; i < columnCount; i++) {
      ColumnHeader columnHeader = data.getColumn(i);
      if (!columnHeader.isConstant()) {
        temp[(index++)] = i;
      }
    }
    int[] columnIndexes = new int[index];
    System.arraycopy(temp, 0, columnIndexes, 0, index);
    return columnIndexes;
  }

  /**
   * One buffer per serializer, shared by both file readers.
   */
  private byte[] getBuffer() {
    if (this.buffer == null)
      this.buffer = new byte[BUFFER_SIZE];
    return this.buffer;
  }
}
