/*
 * Turns the cell-based DataSetDataConverter calls into calls on a single DataTypeConverter that
 * each instance holds. Every method passes the value on, with the target type code and charset
 * where it has them. The converter field is transient, so the constructor builds it and readObject
 * builds it again after deserialization. Without that, a deserialized instance would hold null and
 * fail on its first call. No other state exists, so equals and hashCode treat all instances as one
 * value.
 */
package com.talrifen.xapi.data;

import com.talrifen.xapi.data.util.DataTypeConverter;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Every method ignores the DataSet, row and column arguments and hands the value to one shared DataTypeConverter,
 * so the result depends only on the value and the requested type, never on which cell asks.
 */
public class DefaultDataSetDataConverter implements DataSetDataConverter, Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * Skipped by serialization; readObject must rebuild it before any conversion method runs.
   */
  private transient DataTypeConverter typeConverter;
  
  public DefaultDataSetDataConverter()
  {
    typeConverter = new DataTypeConverter();
  }
  
  public Object toObject(DataSet dataSet, int rowIndex, int columnIndex, Object value)
  {
    return typeConverter.toObject(value);
  }

  public String toString(DataSet dataSet, int rowIndex, int columnIndex, Object value)
  {
    return typeConverter.toString(value);
  }

  /**
   * The type is a DataTypes code and goes through unchanged. MiBinaryDataSerializer passes the
   * column's header type here, not its changed target type.
   */
  public String toString(DataSet dataSet, int rowIndex, int columnIndex, Object value, int type)
  {
    return typeConverter.toString(value, type);
  }

  /**
   * MiBinaryDataSerializer uses this overload for text cells and passes dataSet.getCharset() as
   * the charset.
   */
  public String toString(DataSet dataSet, int rowIndex, int columnIndex, Object value, int type, String charset)
  {
    return typeConverter.toString(value, type, charset);
  }

  public int toInt(DataSet dataSet, int rowIndex, int columnIndex, Object value)
  {
    return typeConverter.toInt(value);
  }

  /**
   * MiBinaryDataSerializer calls this for boolean targets (code 4) and writes the result as the
   * int 1 or 0.
   */
  public boolean toBoolean(DataSet dataSet, int rowIndex, int columnIndex, Object value)
  {
    return typeConverter.toBoolean(value);
  }

  public long toLong(DataSet dataSet, int rowIndex, int columnIndex, Object value)
  {
    return typeConverter.toLong(value);
  }

  public float toFloat(DataSet dataSet, int rowIndex, int columnIndex, Object value)
  {
    return typeConverter.toFloat(value);
  }

  public double toDouble(DataSet dataSet, int rowIndex, int columnIndex, Object value)
  {
    return typeConverter.toDouble(value);
  }

  public BigDecimal toBigDecimal(DataSet dataSet, int rowIndex, int columnIndex, Object value)
  {
    return typeConverter.toBigDecimal(value);
  }

  public Date toDateTime(DataSet dataSet, int rowIndex, int columnIndex, Object value)
  {
    return typeConverter.toDateTime(value);
  }

  public byte[] toBlob(DataSet dataSet, int rowIndex, int columnIndex, Object value)
  {
    return typeConverter.toBlob(value);
  }

  /**
   * The charset is passed through for the converter to use as it sees fit; MiBinaryDataSerializer
   * calls this overload for blob and file targets with the DataSet's charset.
   */
  public byte[] toBlob(DataSet dataSet, int rowIndex, int columnIndex, Object value, String charset)
  {
    return typeConverter.toBlob(value, charset);
  }

  public Object convert(DataSet dataSet, int rowIndex, int columnIndex, Object value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(DataSet dataSet, int rowIndex, int columnIndex, Object value, int type, String charset)
  {
    return typeConverter.convert(value, type, charset);
  }

  /**
   * Java picks this overload over the Object one when the argument's static type is String; both
   * forward to the matching DataTypeConverter overload.
   */
  public Object convert(DataSet dataSet, int rowIndex, int columnIndex, String value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(DataSet dataSet, int rowIndex, int columnIndex, String value, int type, String charset)
  {
    return typeConverter.convert(value, type, charset);
  }

  /**
   * The primitive overloads let a caller pass int, boolean, long, float or double values without
   * boxing them first.
   */
  public Object convert(DataSet dataSet, int rowIndex, int columnIndex, int value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(DataSet dataSet, int rowIndex, int columnIndex, boolean value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(DataSet dataSet, int rowIndex, int columnIndex, long value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(DataSet dataSet, int rowIndex, int columnIndex, float value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(DataSet dataSet, int rowIndex, int columnIndex, double value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(DataSet dataSet, int rowIndex, int columnIndex, BigDecimal value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(DataSet dataSet, int rowIndex, int columnIndex, Date value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(DataSet dataSet, int rowIndex, int columnIndex, byte[] value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(DataSet dataSet, int rowIndex, int columnIndex, byte[] value, int type, String charset)
  {
    return typeConverter.convert(value, type, charset);
  }

  /**
   * Any DefaultDataSetDataConverter, including a subclass instance, equals any other. Instances
   * keep no state of their own beyond an identically built converter.
   */
  public boolean equals(Object obj)
  {
    // instanceof is false for null, so equals(null) returns false, as the equals contract
    // requires.
    if(obj instanceof DefaultDataSetDataConverter) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The same for every instance, as all instances are equal.
   */
  public int hashCode()
  {
    // The Class object's hash stays constant within one JVM, so equal instances always share a
    // hash code.
    return DefaultDataSetDataConverter.class.hashCode();
  }
  
  private void readObject(ObjectInputStream in) throws Exception
  {
    // Reads the non-transient fields, of which there are none, and keeps the stream in step before
    // the converter is rebuilt.
    in.defaultReadObject();
    
    typeConverter = new DataTypeConverter();
  }
}
