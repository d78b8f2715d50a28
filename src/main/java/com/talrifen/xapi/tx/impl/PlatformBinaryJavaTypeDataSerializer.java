/*
 * Serializes variables and datasets to a binary stream in call order, holding back each section
 * until a later call shows it is complete. writeVariable and the two header methods only collect
 * data in fields. writeDataSet, writeDataSetRow and writeTail read the dataClass field to see what
 * is still unwritten, write it, and then move on. Each section is first built in an in-memory
 * buffer so that its byte length can be written ahead of it through writeLength. Values are
 * converted by the injected JavaTypeDataConverter and written as a short type tag followed by a
 * payload, where tag 0 stands for null or empty.
 */
package com.talrifen.xapi.tx.impl;

import com.talrifen.xapi.data.ColumnHeader;
import com.talrifen.xapi.data.ConstantColumnHeader;
import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.VariableList;
import com.talrifen.xapi.tx.JavaTypeDataConverter;
import com.talrifen.xapi.tx.JavaTypeDataSerializer;
import com.talrifen.xapi.tx.PlatformException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformBinaryJavaTypeDataSerializer
  implements JavaTypeDataSerializer
{
  /**
   * Receives debug records for datasets and variable lists, and error records for failed writes.
   */
  private Log log = LogFactory.getLog(PlatformBinaryJavaTypeDataSerializer.class);

  private static final String CHARSET = "UTF-8";

  /**
   * Applied to every non-null string value; its settings are read once, when this serializer is
   * constructed.
   */
  private PlatformCodec platformCodec = new PlatformCodec();

  /**
   * Created on the first writeVariable call and written as one block by writeDataSet or writeTail.
   */
  private VariableList vl;

  private JavaTypeDataConverter dataConverter;

  private DataOutputStream out;

  /**
   * Records the kind of the last call: Variable.class after a variable, DataSet.class after
   * writeDataSet, ColumnHeader.class or ConstantColumnHeader.class after a header, and
   * Object.class after a row. It is null before the first call, and the next writing call reads it
   * to decide what is still pending.
   */
  private Object dataClass;

  /**
   * Name of the open dataset, written at the start of its header block; it must be non-null
   * whenever that block is written.
   */
  private String dsName;

  /**
   * Declared columns in call order, which is also the order in which row cells are read.
   */
  private List columnHeaders = new ArrayList();

  /**
   * Constant columns, whose single values go into the header block and never into rows.
   */
  private List constantColumnHeaders = new ArrayList();

  /**
   * Both arguments are ignored, so no property changes the output.
   */
  public void setProperty(String name, Object value)
  {
  }

  /**
   * The charset is ignored; names and strings are always encoded as UTF-8.
   */
  public void setCharset(String charset)
  {
  }

  /**
   * Used at write time for every variable, constant value and cell, so it must be set before any
   * of them is written.
   */
  public void setDataConverter(JavaTypeDataConverter dataConverter) {
    this.dataConverter = dataConverter;
  }

  /**
   * An existing DataOutputStream is reused rather than wrapped again. This must be called before
   * writeDataSet, writeDataSetRow or writeTail, because they write to the field directly.
   */
  public void setOutputStream(OutputStream out) throws PlatformException {
    this.out = ((out instanceof DataOutputStream) ? (DataOutputStream)out : new DataOutputStream(out));
  }

  /**
   * Only byte output is supported, so any writer is rejected with an unchecked exception.
   */
  public void setWriter(Writer writer) throws PlatformException {
    throw new UnsupportedOperationException(new StringBuffer().append("Unsupported content type: ").append("PlatformBinary").toString());
  }

  /**
   * Nothing is written before the first section.
   */
  public void writeHead() throws PlatformException {
  }

  /**
   * Writes whatever the last call left pending: the variable list; the header block plus a
   * four-byte zero terminator if headers exist but no row has been written; or only the terminator
   * after rows. A null dataClass just flushes.
   */
  public void writeTail() throws PlatformException {
    try {
      if (this.dataClass == Variable.class) {
        writeVariableList(this.out, this.vl, this.dataConverter);
      } else if ((this.dataClass == DataSet.class) || (this.dataClass == ColumnHeader.class) || (this.dataClass == ConstantColumnHeader.class)) {
        writeColumnHeaders(this.out, this.dsName, this.columnHeaders, this.constantColumnHeaders, this.dataConverter);
        this.out.writeInt(0);
      } else if (this.dataClass == Object.class) {
        this.out.writeInt(0);
      }

      this.out.flush();
    } catch (IOException e) {
      // The failure is logged at error level when enabled and rethrown as PlatformException with
      // the IOException kept as its cause.
      String contentType = "PlatformBinary";
      if (this.log.isErrorEnabled()) {
        this.log.error(new StringBuffer().append("Could not serialize: contentType=").append(contentType).toString(), e);
      }
      throw new PlatformException(new StringBuffer().append("Could not serialize: contentType=").append(contentType).toString(), e);
    }
  }

  /**
   * Only buffers the variable, and nothing reaches the stream until writeDataSet or writeTail. A
   * repeated name adds a second entry.
   */
  public void writeVariable(String name, int type, Object value)
    throws PlatformException
  {
    if (this.vl == null) {
      this.vl = new VariableList();
    }
    Variable variable = new Variable(name, type);
    // Conversion to the declared type is left to dataConverter, which runs when the list is
    // written.
    variable.setConvertingToDataType(false);
    variable.set(value);

    this.vl.add(variable);
    this.dataClass = Variable.class;
  }

  /**
   * Closes the previous section, then opens the new dataset with the 0xfe01 and 5000 marker. The
   * new dataset's headers are written later, by its first row or by the next writeDataSet or
   * writeTail.
   */
  public void writeDataSet(String dsName)
    throws PlatformException
  {
    try
    {
      String alias = dsName;

      if (this.log.isDebugEnabled()) {
        this.log.debug(new StringBuffer().append("Writing DataSet: name=").append(dsName).append(", alias=").append(alias).toString());
      }

      // Pending variables are written here so that they come before the dataset on the stream.
      if (this.dataClass == Variable.class) {
        writeVariableList(this.out, this.vl, this.dataConverter);
      } else if (this.dataClass == DataSet.class) {
        writeColumnHeaders(this.out, this.dsName, this.columnHeaders, this.constantColumnHeaders, this.dataConverter);
        this.dsName = null;
        this.out.writeInt(0);
      }
      else if ((this.dataClass == ColumnHeader.class) || (this.dataClass == ConstantColumnHeader.class)) {
        writeColumnHeaders(this.out, this.dsName, this.columnHeaders, this.constantColumnHeaders, this.dataConverter);
        this.dsName = null;
        this.constantColumnHeaders.clear();
        this.columnHeaders.clear();
        this.out.writeInt(0);
      } else if (this.dataClass == Object.class) {
        this.dsName = null;
        this.constantColumnHeaders.clear();
        this.columnHeaders.clear();
        this.out.writeInt(0);
      }

      // Every dataset gets this marker pair, including the first one.
      this.out.writeShort(0xfe01);
      this.out.writeShort(5000);
      this.dsName = dsName;
      this.dataClass = DataSet.class;
    } catch (IOException e) {
      String contentType = "PlatformBinary";
      if (this.log.isErrorEnabled()) {
        this.log.error(new StringBuffer().append("Could not serialize: contentType=").append(contentType).toString(), e);
      }
      throw new PlatformException(new StringBuffer().append("Could not serialize: contentType=").append(contentType).toString(), e);
    }
  }

  /**
   * Only buffers the column; it is written in the header block by the first row or by the next
   * writeDataSet or writeTail.
   */
  public void writeDataSetHeader(String name, int dataType, int dataSize)
    throws PlatformException
  {
    this.columnHeaders.add(new ColumnHeader(name, dataType, dataSize));
    this.dataClass = ColumnHeader.class;
  }

  /**
   * Only buffers the constant column together with its value; both appear once, in the header
   * block.
   */
  public void writeDataSetConstantHeader(String name, int dataType, int dataSize, Object value)
    throws PlatformException
  {
    this.constantColumnHeaders.add(new ConstantColumnHeader(name, value, dataType, dataSize));
    this.dataClass = ConstantColumnHeader.class;
  }

  /**
   * The first row after headers writes the header block before the row; later rows see
   * Object.class and write only row data.
   */
  public void writeDataSetRow(Object[] cells)
    throws PlatformException
  {
    try
    {
      if ((this.dataClass == ColumnHeader.class) || (this.dataClass == ConstantColumnHeader.class)) {
        writeColumnHeaders(this.out, this.dsName, this.columnHeaders, this.constantColumnHeaders, this.dataConverter);
      }

      // Cells are matched to columnHeaders by position, so cells needs at least one entry per
      // column; extra entries are ignored.
      writeRowData(this.out, this.columnHeaders, cells, this.dataConverter);
      this.dataClass = Object.class;
    } catch (IOException e) {
      String contentType = "PlatformBinary";
      if (this.log.isErrorEnabled()) {
        this.log.error(new StringBuffer().append("Could not serialize: contentType=").append(contentType).toString(), e);
      }
      throw new PlatformException(new StringBuffer().append("Could not serialize: contentType=").append(contentType).toString(), e);
    }
  }

  /**
   * An empty list writes nothing, not even the marker. Otherwise the 0xfe10 and 5000 marker is
   * followed by a length-prefixed block holding a short count and then each variable.
   */
  private void writeVariableList(DataOutputStream out, VariableList vl, JavaTypeDataConverter dataConverter) throws IOException {
    int count = vl.size();

    if (this.log.isDebugEnabled()) {
      this.log.debug(new StringBuffer().append("Writing VariableList: count=").append(count).toString());
    }

    if (count == 0) {
      return;
    }

    out.writeShort(0xfe10);
    out.writeShort(5000);

    // Buffered so that the block's total length is known before the block itself is written.
    ByteArrayOutputStream baout = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(baout);
    dataOut.writeShort(count);

    for (int i = 0; i < count; i++) {
      Variable v = vl.get(i);
      writeVariable(dataOut, v, dataConverter);
    }

    dataOut.close();
    baout.close();
    byte[] buf = baout.toByteArray();

    writeLength(out, buf.length);
    out.write(buf);
  }

  /**
   * Writes the name as a short byte length followed by UTF-8 bytes, then a value tagged by the
   * declared type. Types 1 and 13, and any unknown type, write only tag 0 whatever the value is.
   */
  private void writeVariable(DataOutputStream out, Variable v, JavaTypeDataConverter dataConverter)
    throws IOException
  {
    String name = v.getName();
    int type = v.getType();

    // The prefix counts UTF-8 bytes, not characters, so "é" counts as 2.
    byte[] buf = name.getBytes("UTF-8");
    out.writeShort(buf.length);
    out.write(buf);

    Object value = v.getObject();

    switch (type) {
    case 2:
      String sValue = dataConverter.toString(value);
      writeValue(out, sValue);
      break;
    case 3:
      int iValue = dataConverter.toInt(value);
      writeValue(out, iValue);
      break;
    case 4:
      boolean bValue = dataConverter.toBoolean(value);
      writeValue(out, bValue);
      break;
    case 5:
      long lValue = dataConverter.toLong(value);
      writeValue(out, lValue);
      break;
    case 6:
      float fValue = dataConverter.toFloat(value);
      writeValue(out, fValue);
      break;
    case 7:
      double dValue = dataConverter.toDouble(value);
      writeValue(out, dValue);
      break;
    case 8:
      BigDecimal bigDecimalValue = dataConverter.toBigDecimal(value);
      writeValue(out, bigDecimalValue);
      break;
    case 9:
      Date dateValue = dataConverter.toDateTime(value);
      writeDateValue(out, dateValue);
      break;
    case 10:
      Date timeValue = dataConverter.toDateTime(value);
      writeTimeValue(out, timeValue);
      break;
    case 11:
      Date dateTimeValue = dataConverter.toDateTime(value);
      writeValue(out, dateTimeValue);
      break;
    case 12:
      byte[] blobValue = dataConverter.toBlob(value);
      writeValue(out, blobValue);
      break;
    case 13:
    default:
      writeEmptyValue(out);
    }
  }

  /**
   * The block is a length prefix followed by the dataset name, then the constant column block,
   * then the default column block. A null dsName makes getBytes throw NullPointerException.
   */
  private void writeColumnHeaders(DataOutputStream out, String dsName, List columnHeaders, List constantColumnHeaders, JavaTypeDataConverter dataConverter)
    throws IOException
  {
    ByteArrayOutputStream baout = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(baout);

    byte[] nameBytes = dsName.getBytes("UTF-8");
    dataOut.writeShort(nameBytes.length);
    dataOut.write(nameBytes);

    writeConstantColumnHeaders(dataOut, constantColumnHeaders, dataConverter);
    writeDefaultColumnHeaders(dataOut, columnHeaders);

    dataOut.close();
    baout.close();
    byte[] buf = baout.toByteArray();

    writeLength(out, buf.length);
    out.write(buf);
  }

  /**
   * Each column is written as its name, a type code, its size and a constant 1, all after the
   * column count.
   */
  private void writeDefaultColumnHeaders(DataOutputStream out, List columnHeaders)
    throws IOException
  {
    int columnCount = columnHeaders.size();

    out.writeShort(columnCount);
    for (int i = 0; i < columnCount; i++) {
      ColumnHeader header = (ColumnHeader)columnHeaders.get(i);
      byte[] nameBytes = header.getName().getBytes("UTF-8");
      out.writeShort(nameBytes.length);
      out.write(nameBytes);

      int type = header.getDataType();
      int size = header.getDataSize();

      // Declared types are folded into fewer codes: 3 and 4 both become 2, 6 and 7 become 3, 5 and
      // 8 become 4, 9 through 12 become 5 through 8, and 1, 13 and unknown types become 0.
      switch (type) {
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
        out.writeShort(0);
        break;
      default:
        out.writeShort(0);
      }

      out.writeShort(size);
      out.writeShort(1);
    }
  }

  /**
   * The marker is written even when there are no constants; an empty list then produces the
   * marker, a length of 2 and a count of 0.
   */
  private void writeConstantColumnHeaders(DataOutputStream out, List constantColumnHeaders, JavaTypeDataConverter dataConverter)
    throws IOException
  {
    out.writeShort(0xfe10);
    out.writeShort(5000);

    ByteArrayOutputStream baout = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(baout);

    int columnCount = constantColumnHeaders.size();

    dataOut.writeShort(columnCount);
    for (int i = 0; i < columnCount; i++) {
      ConstantColumnHeader header = (ConstantColumnHeader)constantColumnHeaders.get(i);
      byte[] nameBytes = header.getName().getBytes("UTF-8");
      dataOut.writeShort(nameBytes.length);
      dataOut.write(nameBytes);

      int type = header.getDataType();
      Object value = header.getValue();
      switch (type)
      {
      case 1:
        writeEmptyValue(dataOut);
        break;
      case 2:
        String sValue = dataConverter.toString(value);
        writeValue(dataOut, sValue);
        break;
      case 3:
        int iValue = dataConverter.toInt(value);
        writeValue(dataOut, iValue);
        break;
      case 4:
        boolean bValue = dataConverter.toBoolean(value);
        writeValue(dataOut, bValue);
        break;
      case 5:
        long lValue = dataConverter.toLong(value);
        writeValue(dataOut, lValue);
        break;
      case 6:
        float fValue = dataConverter.toFloat(value);
        writeValue(dataOut, fValue);
        break;
      case 7:
        double dValue = dataConverter.toDouble(value);
        writeValue(dataOut, dValue);
        break;
      case 8:
        BigDecimal bigDecimalValue = dataConverter.toBigDecimal(value);
        writeValue(dataOut, bigDecimalValue);
        break;
      case 9:
        Date dateValue = dataConverter.toDateTime(value);
        writeDateValue(dataOut, dateValue);
        break;
      case 10:
        Date timeValue = dataConverter.toDateTime(value);
        writeTimeValue(dataOut, timeValue);
        break;
      case 11:
        Date dateTimeValue = dataConverter.toDateTime(value);
        writeValue(dataOut, dateTimeValue);
        break;
      case 12:
        byte[] blobValue = dataConverter.toBlob(value);
        writeValue(dataOut, blobValue);
        break;
      case 13:
        writeEmptyValue(dataOut);
        break;
      default:
        writeEmptyValue(dataOut);
      }
    }
    dataOut.close();
    baout.close();
    byte[] data = baout.toByteArray();

    writeLength(out, data.length);
    out.write(data);
  }

  /**
   * Buffered so the row can be length-prefixed; nothing is written if the buffer ends up empty.
   */
  private void writeRowData(DataOutputStream out, List columnHeaders, Object[] cells, JavaTypeDataConverter dataConverter)
    throws IOException
  {
    ByteArrayOutputStream baout = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(baout);
    writeRow(dataOut, columnHeaders, cells, dataConverter);
    dataOut.close();
    baout.close();
    byte[] data = baout.toByteArray();

    if (data.length > 0) {
      writeLength(out, data.length);
      out.write(data);
    }
  }

  /**
   * Starts with a short 1, then the cell count, which is taken from the headers rather than from
   * cells.length. Each cell is converted and tagged according to its column's declared type, and
   * types 1 and 13, and any unknown type, give tag 0.
   */
  private void writeRow(DataOutputStream out, List columnHeaders, Object[] cells, JavaTypeDataConverter dataConverter)
    throws IOException
  {
    int cellCount = columnHeaders.size();
    out.writeShort(1);
    out.writeShort(cellCount);
    for (int i = 0; i < cellCount; i++) {
      ColumnHeader header = (ColumnHeader)columnHeaders.get(i);
      int type = header.getDataType();
      Object value = cells[i];
      switch (type)
      {
      case 1:
        writeEmptyValue(out);
        break;
      case 2:
        String sValue = dataConverter.toString(value);
        writeValue(out, sValue);
        break;
      case 3:
        int iValue = dataConverter.toInt(value);
        writeValue(out, iValue);
        break;
      case 4:
        boolean bValue = dataConverter.toBoolean(value);
        writeValue(out, bValue);
        break;
      case 5:
        long lValue = dataConverter.toLong(value);
        writeValue(out, lValue);
        break;
      case 6:
        float fValue = dataConverter.toFloat(value);
        writeValue(out, fValue);
        break;
      case 7:
        double dValue = dataConverter.toDouble(value);
        writeValue(out, dValue);
        break;
      case 8:
        BigDecimal bigDecimalValue = dataConverter.toBigDecimal(value);
        writeValue(out, bigDecimalValue);
        break;
      case 9:
        Date dateValue = dataConverter.toDateTime(value);
        writeDateValue(out, dateValue);
        break;
      case 10:
        Date timeValue = dataConverter.toDateTime(value);
        writeTimeValue(out, timeValue);
        break;
      case 11:
        Date dateTimeValue = dataConverter.toDateTime(value);
        writeValue(out, dateTimeValue);
        break;
      case 12:
        byte[] blobValue = dataConverter.toBlob(value);
        writeValue(out, blobValue);
        break;
      case 13:
        writeEmptyValue(out);
        break;
      default:
        writeEmptyValue(out);
      }
    }
  }

  /**
   * Null gives tag 0. Otherwise the value passes through platformCodec and is written as tag 21
   * with length-prefixed UTF-8; "abc" becomes 00 15 00 03 61 62 63.
   */
  private void writeValue(DataOutputStream out, String value)
    throws IOException
  {
    if (value == null) {
      out.writeShort(0);
    } else {
      String encodedValue = this.platformCodec.encode(value);
      out.writeShort(21);
      byte[] buf = encodedValue.getBytes("UTF-8");
      writeLength(out, buf.length);
      out.write(buf);
    }
  }

  /**
   * Tag 3 followed by a four-byte big-endian int.
   */
  private void writeValue(DataOutputStream out, int value)
    throws IOException
  {
    out.writeShort(3);
    out.writeInt(value);
  }

  /**
   * Booleans share the int tag 3, with true written as 1 and false as 0.
   */
  private void writeValue(DataOutputStream out, boolean value)
    throws IOException
  {
    out.writeShort(3);
    out.writeInt(value ? 1 : 0);
  }

  /**
   * Written as decimal text under tag 40, so 1234567890123 becomes a length of 13 followed by its
   * 13 digit bytes.
   */
  private void writeValue(DataOutputStream out, long value)
    throws IOException
  {
    out.writeShort(40);
    byte[] buf = String.valueOf(value).getBytes();
    writeLength(out, buf.length);
    out.write(buf);
  }

  /**
   * Widened to double under the same tag 4, so 0.1f is written as 0.10000000149011612.
   */
  private void writeValue(DataOutputStream out, float value)
    throws IOException
  {
    out.writeShort(4);
    out.writeDouble(value);
  }

  private void writeValue(DataOutputStream out, double value)
    throws IOException
  {
    out.writeShort(4);
    out.writeDouble(value);
  }

  /**
   * Uses toString, which can give exponent form: new BigDecimal("1E+3") is written as the text
   * 1E+3.
   */
  private void writeValue(DataOutputStream out, BigDecimal value)
    throws IOException
  {
    if (value == null) {
      out.writeShort(0);
    } else {
      out.writeShort(40);
      byte[] buf = value.toString().getBytes();
      writeLength(out, buf.length);
      out.write(buf);
    }
  }

  private void writeDateValue(DataOutputStream out, Date value)
    throws IOException
  {
    if (value == null) {
      out.writeShort(0);
    } else {
      // Writes local-time milliseconds (epoch plus the default zone's offset) as a double: in UTC,
      // one second after the epoch is 1000.0.
      // Times and date-times are written the same way.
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

  /**
   * Tag 26, a length, then the raw bytes; an empty array still writes the tag and a length of 0,
   * which sets it apart from null.
   */
  private void writeValue(DataOutputStream out, byte[] value)
    throws IOException
  {
    if (value == null) {
      out.writeShort(0);
    } else {
      out.writeShort(26);
      writeLength(out, value.length);
      out.write(value);
    }
  }

  /**
   * The tag alone with no payload, the same bytes that null values produce.
   */
  private void writeEmptyValue(DataOutputStream out)
    throws IOException
  {
    out.writeShort(0);
  }

  // Lengths below 32768 are written as a short; longer ones as an int with the high bit set.
  private void writeLength(DataOutputStream out, int length)
    throws IOException
  {
    // For example, 40000 (0x9C40) is written as 0x80009C40; a reader can tell the two forms apart
    // by the high bit of the first byte.
    if (length < 32768)
      out.writeShort(length);
    else
      out.writeInt(length | 0x80000000);
  }
}
