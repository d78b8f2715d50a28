/*
 * Adapts a DataTypeConverter to the VariableDataConverter interface: each to... and convert
 * overload passes the value, plus the target type and charset where given, to the matching
 * DataTypeConverter method and returns that result unchanged. Every method accepts a Variable but
 * none reads it, so the outcome depends only on the value, type and charset. The converter is not
 * serialized; it is built in the constructor and rebuilt in readObject, and equality ignores it.
 */
package com.talrifen.xapi.data;

import com.talrifen.xapi.data.util.DataTypeConverter;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class DefaultVariableDataConverter implements VariableDataConverter, Serializable
{
  private static final long serialVersionUID = -6618772908481979204L;
  /**
   * Transient, so default serialization skips it; readObject has to recreate it, or every
   * conversion on a deserialized instance would dereference null.
   */
  private transient DataTypeConverter typeConverter;
  
  public DefaultVariableDataConverter()
  {
    typeConverter = new DataTypeConverter();
  }
  
  /**
   * The var parameter is unused here and in every overload below, so the same value is forwarded
   * the same way whatever Variable is passed.
   */
  public Object toObject(Variable var, Object value)
  {
    return typeConverter.toObject(value);
  }

  public String toString(Variable var, Object value)
  {
    return typeConverter.toString(value);
  }

  public String toString(Variable var, Object value, int type)
  {
    return typeConverter.toString(value, type);
  }

  public String toString(Variable var, Object value, int type, String charset)
  {
    return typeConverter.toString(value, type, charset);
  }

  public int toInt(Variable var, Object value)
  {
    return typeConverter.toInt(value);
  }

  public boolean toBoolean(Variable var, Object value)
  {
    return typeConverter.toBoolean(value);
  }

  public long toLong(Variable var, Object value)
  {
    return typeConverter.toLong(value);
  }

  public float toFloat(Variable var, Object value)
  {
    return typeConverter.toFloat(value);
  }

  public double toDouble(Variable var, Object value)
  {
    return typeConverter.toDouble(value);
  }

  public BigDecimal toBigDecimal(Variable var, Object value)
  {
    return typeConverter.toBigDecimal(value);
  }

  public Date toDateTime(Variable var, Object value)
  {
    return typeConverter.toDateTime(value);
  }

  public byte[] toBlob(Variable var, Object value)
  {
    return typeConverter.toBlob(value);
  }

  public byte[] toBlob(Variable var, Object value, String charset)
  {
    return typeConverter.toBlob(value, charset);
  }

  public Object convert(Variable var, Object value, int type)
  {
    return typeConverter.convert(value, type);
  }
  
  public Object convert(Variable var, Object value, int type, String charset)
  {
    return typeConverter.convert(value, type, charset);
  }

  /**
   * Java picks among these typed overloads from the argument's static type at compile time, and
   * each reaches the DataTypeConverter overload for that type; a value typed as Object goes
   * through the Object overload above.
   */
  public Object convert(Variable var, String value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(Variable var, String value, int type, String charset)
  {
    return typeConverter.convert(value, type, charset);
  }

  public Object convert(Variable var, int value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(Variable var, boolean value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(Variable var, long value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(Variable var, float value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(Variable var, double value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(Variable var, BigDecimal value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(Variable var, Date value, int type)
  {
    return typeConverter.convert(value, type);
  }

  public Object convert(Variable var, byte[] value, int type)
  {
    return typeConverter.convert(value, type);
  }
  
  public Object convert(Variable var, byte[] value, int type, String charset)
  {
    return typeConverter.convert(value, type, charset);
  }

  /**
   * Any instance of this class or a subclass is equal to any other, because the only field is
   * never compared; hashCode keeps the contract by returning one constant for all of them.
   */
  public boolean equals(Object obj)
  {
    if(obj instanceof DefaultVariableDataConverter) {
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
    return DefaultVariableDataConverter.class.hashCode();
  }
  
  /**
   * defaultReadObject must run first to consume the default field data from the stream; the
   * converter is then created new because it was never written.
   */
  private void readObject(ObjectInputStream in) throws Exception
  {
    in.defaultReadObject();
    
    typeConverter = new DataTypeConverter();
  }
}
