package com.talrifen.xapi.data;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Represent a collection of {@link Variable}s elements stored in its list</p>
 */
public class VariableList implements Cloneable, Serializable
{
  /**
   * Transient, so it is null after deserialization until readObject or getLogger sets it. Call
   * getLogger before any use.
   */
  private transient Log log = null;

  /**
   * Holds the Variable elements in insertion order. add and insert look the name up before
   * storing, so every by-name operation is a linear scan of this list. set(int, Variable) stores
   * without any name check.
   */
  private List values = new ArrayList();
  
  private final static boolean CHECK_DUPLICATED = false;

  /**
   * <p>Gets the Variable element by position.</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * the null value will be returned.</p>
   *
   * @param index position to retrieve the element.
   *
   * @return the Variable element if the position is valid with otherwise return null
   */
  public Variable get(int index){
	  // contains(int) accepts 0 to size()-1, so an out-of-range index returns null instead of
	  // letting ArrayList throw. On an empty list every index returns null.
	  boolean contains = this.contains(index);
    if (contains) return (Variable)values.get(index);
    // The logger is created lazily, and only on this miss path.
    getLogger();
    if (log.isDebugEnabled()) log.debug("Getting: "+"index="+index+", contains="+contains+", values.size()="+values.size());
    return null;
  }

  /* Get using column name */

  /**
   * <p>Gets the Variable element by column name.</p>
   * <p>If the column name is invalid, the null value will be returned.</p>
   *
   * @param name column name to retrieve the element.
   *
   * @return the Variable element if the column name is valid with otherwise return null
   */
  public Variable get(String name){
	  // A missing name gives indexOf -1, which get(int) turns into null.
	  return get(indexOf(name));
  }

  /**
   * <p>Gets the raw value by column name.</p>
   * <p>If the column name is invalid, the default value of {@link DataTypes} will be returned.</p>
   *
   * @param name column name to retrieve the raw value.
   *
   * @return the valid raw value whose column name is valid with otherwise return the default value.
   */
  public Object getObject(String name){
	  // A missing name and a present Variable holding the default look the same to the caller. Use
	  // contains(String) to tell them apart.
	  Variable variable = get(name);
	  if (variable == null) {
		  return DataTypes.DEFAULT_VALUE_OBJECT;
	  } else {
		  return variable.getObject();
  	  }
  }

  /**
   * <p>Gets the {@link String} value by column name.</p>
   * <p>If the column name is invalid, the default value of {@link DataTypes} will be returned.</p>
   *
   * @param name column name to retrieve the {@link String} value.
   *
   * @return the valid <code>String</code> value whose column name is valid with otherwise return the default value.
   */
  public String getString(String name){
	  Variable variable = get(name);
	  if (variable == null) {
		  return DataTypes.DEFAULT_VALUE_STRING;
	  } else {
		  return variable.getString();
	  }
  }

  /**
   * <p>Gets the integer value by column name.</p>
   * <p>If the column name is invalid, 0 will be returned.</p>
   *
   * @param name column name to retrieve the integer value.
   *
   * @return the valid int value whose column name is valid with otherwise return 0.
   */
  public int getInt(String name){
	  // 0 is returned both for a missing name and for a stored 0.
	  Variable variable = get(name);
	  if (variable == null) {
		  return 0;
	  } else {
		  return variable.getInt();
	  }
  }

  /**
   * <p>Gets the boolean value by column name.</p>
   * <p>If the column name is invalid, the <code>false</code> value will be returned.</p>
   *
   * @param name column name to retrieve the boolean value.
   *
   * @return the valid boolean value whose column name is valid with otherwise return false.
   */
  public boolean getBoolean(String name){
	  Variable variable = get(name);
	  if (variable == null) {
		  return false;
	  } else {
		  return variable.getBoolean();
	  }
  }

  /**
   * <p>Gets the long value by column name.</p>
   * <p>If the column name is invalid, the 0 value will be returned.</p>
   *
   * @param name column name to retrieve the long value.
   *
   * @return the valid long value whose column name is valid with otherwise return 0.
   */
  public long getLong(String name){
	  Variable variable = get(name);
	  if (variable == null) {
		  return 0;
	  } else {
		  return variable.getLong();
	  }
  }

  /**
   * <p>Gets the float value by column name.</p>
   * <p>If the column name is invalid, the 0 value will be returned.</p>
   *
   * @param name column name to retrieve the float value.
   *
   * @return the valid float value whose column name is valid with otherwise return 0.
   */
  public float getFloat(String name){
	  Variable variable = get(name);
	  if (variable == null) {
		  return 0;
	  } else {
		  return variable.getFloat();
	  }
  }

  /**
   * <p>Gets the double value by column name.</p>
   * <p>If the column name is invalid, the 0 value will be returned.</p>
   *
   * @param name column name to retrieve the double value.
   *
   * @return the valid double value whose column name is valid with otherwise return 0.
   */
  public double getDouble(String name){
	  Variable variable = get(name);
	  if (variable == null) {
		  return 0;
	  } else {
		  return variable.getDouble();
	  }
  }

  /**
   * <p>Gets the BigDecimal value by column name.</p>
   * <p>If the column name is invalid, the default value of {@link DataTypes} will be returned.</p>
   *
   * @param name column name to retrieve the BigDecimal value.
   *
   * @return the valid BigDecimal object whose column name is valid with otherwise return the default value.
   */
  public BigDecimal getBigDecimal(String name){
	  Variable variable = get(name);
	  if (variable == null) {
		  return DataTypes.DEFAULT_VALUE_BIG_DECIMAL;
	  } else {
		  return variable.getBigDecimal();
	  }
  }

  /**
   * Alias of getBigDecimal(String), with the same default for a missing name.
   */
  public BigDecimal getDecimal(String name)
  {
	  return getBigDecimal(name);
  }

  /**
   * <p>Gets the DateTime value by column name.</p>
   * <p>If the column name is invalid, the default value of {@link DataTypes} will be returned.</p>
   *
   * @param name column name to retrieve the DateTime value.
   *
   * @return the valid DateTime object whose column name is valid with otherwise return the default value.
   */
  public Date getDateTime(String name){
	  Variable variable = get(name);
	  if (variable == null) {
		  return DataTypes.DEFAULT_VALUE_DATE_TIME;
	  } else {
		  return variable.getDateTime();
	  }
  }

  /**
   * <p>Gets the blob value by column name.</p>
   * <p>If the column name is invalid, the default value of {@link DataTypes} will be returned.</p>
   *
   * @param name column name to retrieve the blob value.
   *
   * @return the valid blob object whose column name is valid with otherwise return the default value.
   */
  public byte[] getBlob(String name){
	  Variable variable = get(name);
	  if (variable == null) {
		  return DataTypes.DEFAULT_VALUE_BLOB;
	  } else {
		  return variable.getBlob();
	  }
  }

  /* Get using index */
  


  /**
   * <p>Gets the raw value by position.</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * the default value of {@link DataTypes} will be returned.</p>
   *
   * @param index position to retrieve the element.
   *
   * @return the valid raw value whose is position valid with otherwise return the default value.
   */
  public Object getObject(int index){
	  Variable variable = get(index);
	  if (variable == null) {
		  return DataTypes.DEFAULT_VALUE_OBJECT;
	  } else {
		  return variable.getObject();
  	  }
  }

  /**
   * <p>Gets the {@link String} value by position.</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * the default value of {@link DataTypes} will be returned.</p>
   *
   * @param index position to retrieve the element.
   *
   * @return the String value whose is position valid with otherwise return the default value.
   */
  public String getString(int index){
	  Variable variable = get(index);
	  if (variable == null) {
		  return DataTypes.DEFAULT_VALUE_STRING;
	  } else {
		  return variable.getString();
	  }
  }

  /**
   * <p>Gets the integer value by position.</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * the 0 value will be returned.</p>
   *
   * @param index position to retrieve the element.
   *
   * @return the int value whose is position valid with otherwise return 0.
   */
  public int getInt(int index){
	  Variable variable = get(index);
	  if (variable == null) {
		  return 0;
	  } else {
		  return variable.getInt();
	  }
  }

  /**
   * <p>Gets the boolean value by position.</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * the false value will be returned.</p>
   *
   * @param index position to retrieve the element.
   *
   * @return the boolean value whose is position valid with otherwise return false.
   */
  public boolean getBoolean(int index){
	  Variable variable = get(index);
	  if (variable == null) {
		  return false;
	  } else {
		  return variable.getBoolean();
	  }
  }

  /**
   * <p>Gets the long value by position.</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * the 0 value will be returned.</p>
   *
   * @param index position to retrieve the element.
   *
   * @return the long value whose is position valid with otherwise return 0.
   */
  public long getLong(int index){
	  Variable variable = get(index);
	  if (variable == null) {
		  return 0;
	  } else {
		  return variable.getLong();
	  }
  }

  /**
   * <p>Gets the float value by position.</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * the 0 value will be returned.</p>
   *
   * @param index position to retrieve the element.
   *
   * @return the float value whose is position valid with otherwise return 0.
   */
  public float getFloat(int index){
	  Variable variable = get(index);
	  if (variable == null) {
		  return 0;
	  } else {
		  return variable.getFloat();
	  }
  }

  /**
   * <p>Gets the double value by position.</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * the 0 value will be returned.</p>
   *
   * @param index position to retrieve the element.
   *
   * @return the double value whose is position valid with otherwise return 0.
   */
  public double getDouble(int index){
	  Variable variable = get(index);
	  if (variable == null) {
		  return 0;
	  } else {
		  return variable.getDouble();
	  }
  }

  /**
   * <p>Gets the BigDecimal object by position.</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * the default value of {@link DataTypes} will be returned.</p>
   *
   * @param index position to retrieve the element.
   *
   * @return the BigDecimal object whose is position valid with otherwise return the default value.
   */
  public BigDecimal getBigDecimal(int index){
	  Variable variable = get(index);
	  if (variable == null) {
		  return DataTypes.DEFAULT_VALUE_BIG_DECIMAL;
	  } else {
		  return variable.getBigDecimal();
	  }
  }

  /**
   * Alias of getBigDecimal(int), with the same default for an out-of-range index.
   */
  public BigDecimal getDecimal(int index)
  {
    return getBigDecimal(index);
  }

  /**
   * <p>Gets the DateTime object by position.</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * the default value of {@link DataTypes} will be returned.</p>
   *
   * @param index position to retrieve the element.
   *
   * @return the DateTime object whose is position valid with otherwise return the default value.
   */
  public Date getDateTime(int index){
	  Variable variable = get(index);
	  if (variable == null) {
		  return DataTypes.DEFAULT_VALUE_DATE_TIME;
	  } else {
		  return variable.getDateTime();
	  }
  }

  /**
   * <p>Gets the blob object by position.</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * the default value of {@link DataTypes} will be returned.</p>
   *
   * @param index position to retrieve the element.
   *
   * @return the blob object whose is position valid with otherwise return the default value.
   */
  public byte[] getBlob(int index){
	  Variable variable = get(index);
	  if (variable == null) {
		  return DataTypes.DEFAULT_VALUE_BLOB;
	  } else {
		  return variable.getBlob();
	  }
  }

  /**
   * <p>Replaces the Variable element with specified name in this Collection with the object.</p>
   * @param name the column name to set the specified Variable element.
   * @param variable the Variable to set.
   */
  public void set(String name, Variable variable){
	  set(indexOf(name), variable);
  }

  /**
   * <p>Replaces the value element with specified name in this Collection with the object.</p>
   * @param name the column name to set the specified raw value.
   * @param value the Object to set.
   */
  public void set(String name, Object value){
	  set(indexOf(name), value);
  }

  /**
   * <p>Replaces the value element with specified name in this Collection with the String.</p>
   * @param name the column name to set the specified {@link String} value.
   * @param value the String to set.
   */
  public void set(String name, String value){
	  set(indexOf(name), value);
  }

  /**
   * <p>Replaces the value element with specified name in this Collection with the int.</p>
   * @param name the column name to set the specified int value.
   * @param value the int to set.
   */
  public void set(String name, int value){
	  set(indexOf(name), value);
  }

  /**
   * <p>Replaces the value element with specified name in this Collection with the boolean.</p>
   * @param name the column name to set the specified boolean value.
   * @param value the boolean to set.
   */
  public void set(String name, boolean value){
	  set(indexOf(name), value);
  }

  /**
   * <p>Replaces the value element with specified name in this Collection with the long.</p>
   * @param name the column name to set the specified long value.
   * @param value the long to set.
   */
  public void set(String name, long value){
	  set(indexOf(name), value);
  }

  /**
   * <p>Replaces the value element with specified name in this Collection with the float.</p>
   * @param name the column name to set the specified float value.
   * @param value the float to set.
   */
  public void set(String name, float value){
	  set(indexOf(name), value);
  }

  /**
   * <p>Replaces the value element with specified name in this Collection with the double.</p>
   * @param name the column name to set the specified double value.
   * @param value the double to set.
   */
  public void set(String name, double value){
	  set(indexOf(name), value);
  }

  /**
   * <p>Replaces the value element with specified name in this Collection with the BigDecimal.</p>
   * @param name the column name to set the specified BigDecimal value.
   * @param value the BigDecimal to set.
   */
  public void set(String name, BigDecimal value){
	  set(indexOf(name), value);
  }

  /**
   * <p>Replaces the value element with specified name in this Collection with the DateTime.</p>
   * @param name the column name to set the specified DateTime value.
   * @param value the DateTime to set.
   */
  public void set(String name, Date value){
	  set(indexOf(name), value);
  }

  /**
   * <p>Replaces the value element with specified name in this Collection with the blob object.</p>
   * @param name the column name to set the specified blob object.
   * @param value the byte[] to set.
   */
  public void set(String name, byte[] value){
	  set(indexOf(name), value);
  }

  /* Set with index */
  
  /**
   * <p>Replaces the Variable element at the specified column position
   * in this list with the specified Variable</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * IndexOutOfBoundsException will be thrown.</p>
   *
   * @param index position to set the specified Variable.
   * @param variable element to be set.
   */
  public void set(int index, Variable variable){
	  // Stores the Variable as given, with no name validation or duplicate check. An index outside
	  // 0 to size()-1 throws IndexOutOfBoundsException from ArrayList. Every set(String, ...)
	  // overload passes indexOf(name) here or to the typed set(int, ...), so an unknown name
	  // arrives as -1 and throws. Use add to create a new name.
	  values.set(index, variable);
  }

  /**
   * <p>Replaces the element at the specified column position
   * in this list with the specified raw value</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * IndexOutOfBoundsException will be thrown.</p>
   *
   * @param index position to set the raw value.
   * @param value value to set.
   */
  public void set(int index, Object value){
    // get returns null for an out-of-range index and also for a slot holding null. In the
    // out-of-range case the Variable built below reaches values.set, which throws, so nothing is
    // stored.
    Variable variable = get(index);
    if (variable == null) {
  	  // The type is taken from the runtime value, as in add(String, Object).
  	  int typeValue = DataTypes.findType(value);
  	  // The placeholder name "UNDEFINED" does not pass through checkName, so it can repeat across
  	  // slots, and indexOf("UNDEFINED") finds only the first.
  	  variable = new Variable(Variable.UNDEFINED_NAME, typeValue);
  	  variable.set(value);
  	  set(index, variable);
    } else {
  	  // An existing element is updated in place and keeps its name and object identity. A list
  	  // made by clone() shares this object and sees the change.
  	  variable.set(value);
    }
  }

  /**
   * <p>Replaces the element at the specified column position
   * in this list with the specified {@link String} value</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * IndexOutOfBoundsException will be thrown.</p>
   *
   * @param index position to set the String value.
   * @param value value to set.
   */
  public void set(int index, String value){
	  Variable variable = get(index);
	  if (variable == null) {
		  // Same type code that add(String, String) and insert(int, String, String) use, so a slot
		  // filled here matches one created by name.
		  variable = new Variable(Variable.UNDEFINED_NAME, 2);
		  variable.set(value);
		  set(index, variable);
	  } else {
		  variable.set(value);
	  }
  }

  /**
   * <p>Replaces the element at the specified column position
   * in this list with the specified int value</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * IndexOutOfBoundsException will be thrown.</p>
   *
   * @param index position to set the int value.
   * @param value value to set.
   */
  public void set(int index, int value){
	  Variable variable = get(index);
	  if (variable == null) {
		  // Same type code as add(String, int).
		  variable = new Variable(Variable.UNDEFINED_NAME, 3);
		  variable.set(value);
		  set(index, variable);
	  } else {
		  variable.set(value);
	  }
  }

  /**
   * <p>Replaces the element at the specified column position
   * in this list with the specified boolean value</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * IndexOutOfBoundsException will be thrown.</p>
   *
   * @param index position to set the boolean value.
   * @param value value to set.
   */
  public void set(int index, boolean value){
	  Variable variable = get(index);
	  if (variable == null) {
		  // Same type code as add(String, boolean).
		  variable = new Variable(Variable.UNDEFINED_NAME, 4);
		  variable.set(value);
		  set(index, variable);
	  } else {
		  variable.set(value);
	  }
  }

  /**
   * <p>Replaces the element at the specified column position
   * in this list with the specified long value</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * IndexOutOfBoundsException will be thrown.</p>
   *
   * @param index position to set the long value.
   * @param value value to set.
   */
  public void set(int index, long value){
	  Variable variable = get(index);
	  if (variable == null) {
		  // Same type code as add(String, long).
		  variable = new Variable(Variable.UNDEFINED_NAME, 5);
		  variable.set(value);
		  set(index, variable);
	  } else {
		  variable.set(value);
	  }
  }

  /**
   * <p>Replaces the element at the specified column position
   * in this list with the specified float value</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * IndexOutOfBoundsException will be thrown.</p>
   *
   * @param index position to set the float value.
   * @param value value to set.
   */
  public void set(int index, float value){
	  Variable variable = get(index);
	  if (variable == null) {
		  // Same type code as add(String, float).
		  variable = new Variable(Variable.UNDEFINED_NAME, 6);
		  variable.set(value);
		  set(index, variable);
	  } else {
		  variable.set(value);
	  }
  }

  /**
   * <p>Replaces the element at the specified column position
   * in this list with the specified double value</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * IndexOutOfBoundsException will be thrown.</p>
   *
   * @param index position to set the double value.
   * @param value value to set.
   */
  public void set(int index, double value){
	  Variable variable = get(index);
	  if (variable == null) {
		  // Same type code as add(String, double).
		  variable = new Variable(Variable.UNDEFINED_NAME, 7);
		  variable.set(value);
		  set(index, variable);
	  } else {
		  variable.set(value);
	  }
  }

  /**
   * <p>Replaces the element at the specified column position
   * in this list with the specified BigDecimal object</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * IndexOutOfBoundsException will be thrown.</p>
   *
   * @param index position to set the BigDecimal object.
   * @param value value to set.
   */
  public void set(int index, BigDecimal value){
	  Variable variable = get(index);
	  if (variable == null) {
		  // Same type code as add(String, BigDecimal).
		  variable = new Variable(Variable.UNDEFINED_NAME, 8);
		  variable.set(value);
		  set(index, variable);
	  } else {
		  variable.set(value);
	  }
  }

  /**
   * <p>Replaces the element at the specified column position
   * in this list with the specified DateTime object</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * IndexOutOfBoundsException will be thrown.</p>
   *
   * @param index position to set the DateTime object.
   * @param value value to set.
   */
  public void set(int index, Date value){
	  Variable variable = get(index);
	  if (variable == null) {
		  // Same type code as add(String, Date).
		  variable = new Variable(Variable.UNDEFINED_NAME, 11);
		  variable.set(value);
		  set(index, variable);
	  } else {
		  variable.set(value);
	  }
  }

  /**
   * <p>Replaces the element at the specified column position
   * in this list with the specified blob object</p>
   * <p>If the position is less than 0 or greater than or equal to VariableList size,
   * IndexOutOfBoundsException will be thrown.</p>
   *
   * @param index position to set the blob object.
   * @param value value to set.
   */
  public void set(int index, byte[] value){
	  Variable variable = get(index);
	  if (variable == null) {
		  // Same type code as add(String, byte[]).
		  variable = new Variable(Variable.UNDEFINED_NAME, 12);
		  variable.set(value);
		  set(index, variable);
	  } else {
		  variable.set(value);
	  }
  }
  
  /* Add */
  
  /**
   * <p>Appends the Variable element to the end.</p>
   * <p>An element with the same name is replaced.</p>
   *
   * @param variable Variable element to be appended.
   */
  public void add(Variable variable)
  {
    // With isAdd false the name must be non-null, non-empty and not blank. A duplicate is allowed
    // because it is replaced below. A null variable throws NullPointerException here.
    checkName(variable.getName(), false);
    
    // A replaced element keeps its position. The old Variable object is dropped rather than
    // updated, so its type may change: adding "a" as an int after a String swaps in the int
    // Variable.
    int index = indexOf(variable.getName());
    if (index == -1){
      values.add(variable);
    } else {
      values.set(index, variable);
    }
  }

  /**
   * <p>Appends the raw value by name to the end.</p>
   * <p>An element with the same name is replaced.</p>
   *
   * @param name Variable name to be appended to the raw value.
   * @param  value raw value to be appended.
   */
  public void add(String name, Object value){
	  // The type comes from the runtime value. The typed overloads below fix it instead.
	  int typeValue = DataTypes.findType(value);
	  Variable variable = new Variable(name, typeValue);
	  variable.set(value);
	  add(variable);
  }

  /**
   * <p>Appends the {@link String} value by name to the end.</p>
   * <p>An element with the same name is replaced.</p>
   *
   * @param name Variable name to be appended to the String value.
   * @param value String value to be appended.
   */
  public void add(String name, String value){
	  Variable variable = new Variable(name, 2);
	  variable.set(value);
	  add(variable);
  }

  /**
   * <p>Appends the int value by name to the end.</p>
   * <p>An element with the same name is replaced.</p>
   *
   * @param name Variable name to be appended to the int value.
   * @param value int value to be appended.
   */
  public void add(String name, int value){
	  Variable variable = new Variable(name, 3);
	  variable.set(value);
	  add(variable);
  }

  /**
   * <p>Appends the boolean value by name to the end.</p>
   * <p>An element with the same name is replaced.</p>
   *
   * @param name Variable name to be appended to the boolean value.
   * @param value boolean value to be appended.
   */
  public void add(String name, boolean value){
	  Variable variable = new Variable(name, 4);
	  variable.set(value);
	  add(variable);
  }

  /**
   * <p>Appends the long value by name to the end.</p>
   * <p>An element with the same name is replaced.</p>
   *
   * @param name Variable name to be appended to the long value.
   * @param value long value to be appended.
   */
  public void add(String name, long value){
	  Variable variable = new Variable(name, 5);
	  variable.set(value);
	  add(variable);
  }

  /**
   * <p>Appends the float value by name to the end.</p>
   * <p>An element with the same name is replaced.</p>
   *
   * @param name Variable name to be appended to the float value.
   * @param value float value to be appended.
   */
  public void add(String name, float value){
	  Variable variable = new Variable(name, 6);
	  variable.set(value);
	  add(variable);
  }

  /**
   * <p>Appends the double value by name to the end.</p>
   * <p>An element with the same name is replaced.</p>
   *
   * @param name Variable name to be appended to the double value.
   * @param value double value to be appended.
   */
  public void add(String name, double value){
	  Variable variable = new Variable(name, 7);
	  variable.set(value);
	  add(variable);
  }

  /**
   * <p>Appends the BigDecimal object by name to the end.</p>
   * <p>An element with the same name is replaced.</p>
   *
   * @param name Variable name to be appended to the BigDecimal object.
   * @param value BigDecimal object to be appended.
   */
  public void add(String name, BigDecimal value){
	  Variable variable = new Variable(name, 8);
	  variable.set(value);
	  add(variable);
  }

  /**
   * <p>Appends the DateTime object by name to the end.</p>
   * <p>An element with the same name is replaced.</p>
   *
   * @param name Variable name to be appended to the DateTime object.
   * @param value DateTime object to be appended.
   */
  public void add(String name, Date value){
	  Variable variable = new Variable(name, 11);
	  variable.set(value);
	  add(variable);
  }

  /**
   * <p>Appends the blob object by name to the end.</p>
   * <p>An element with the same name is replaced.</p>
   *
   * @param name Variable name to be appended to the blob object.
   * @param value blob object to be appended.
   */
  public void add(String name, byte[] value){
	  Variable variable = new Variable(name, 12);
	  variable.set(value);
	  add(variable);
  }

  /* Insert */

  /**
   * <p>Inserts the Variable into this list at the specified position</p>
   * <p>If the position is less than 0 or greater than VariableList size,
   * IndexOutOfBoundsException will be thrown.</p>
   * <p>The name cannot duplicated.</p>
   *
   * @param index position to insert the Variable element.
   * @param variable element to be inserted.
   */
  public void insert(int index, Variable variable)
  {
    // isAdd is true here, so a name already present throws IllegalArgumentException before the
    // index is looked at. ArrayList.add then accepts 0 to size(), where size() appends, and throws
    // IndexOutOfBoundsException otherwise.
    checkName(variable.getName());
	  values.add(index, variable);
  }

  /**
   * <p>Inserts the Variable into this list at the specified position with name</p>
   * <p>The name cannot duplicated.</p>
   *
   * @param index position to insert the Variable element.
   * @param name Variable name to be appended to the raw value.
   * @param value raw value to be inserted.
   */
  public void insert(int index, String name, Object value){
	  // Checked before the Variable is built so a bad or duplicate name fails first. insert(int,
	  // Variable) repeats the check.
	  checkName(name);
	  int typeValue = DataTypes.findType(value);
	  Variable variable = new Variable(name, typeValue);
	  variable.set(value);
	  insert(index, variable);
  }

  /**
   * <p>Inserts the Variable into this list at the specified position with name</p>
   * <p>The name cannot duplicated.</p>
   *
   * @param index position to insert the Variable element.
   * @param name Variable name to be appended to the String value
   * @param value String value to be inserted.
   */
  public void insert(int index, String name, String value){
	  checkName(name);
	  Variable variable = new Variable(name, 2);
	  variable.set(value);
	  insert(index, variable);
  }

  /**
   * <p>Inserts the Variable into this list at the specified position with name</p>
   * <p>The name cannot duplicated.</p>
   *
   * @param index position to insert the Variable element.
   * @param name Variable name to be appended to the int value
   * @param value int value to be inserted.
   */
  public void insert(int index, String name, int value){
	  checkName(name);
	  Variable variable = new Variable(name, 3);
	  variable.set(value);
	  insert(index, variable);
  }

  /**
   * <p>Inserts the Variable into this list at the specified position with name</p>
   * <p>The name cannot duplicated.</p>
   *
   * @param index position to insert the Variable element.
   * @param name Variable name to be appended to the boolean value
   * @param value boolean value to be inserted.
   */
  public void insert(int index, String name, boolean value){
	  checkName(name);
	  Variable variable = new Variable(name, 4);
	  variable.set(value);
	  insert(index, variable);
  }

  /**
   * <p>Inserts the Variable into this list at the specified position with name</p>
   * <p>The name cannot duplicated.</p>
   *
   * @param index position to insert the Variable element.
   * @param name Variable name to be appended to the long value
   * @param value long value to be inserted.
   */
  public void insert(int index, String name, long value){
	  checkName(name);
	  Variable variable = new Variable(name, 5);
	  variable.set(value);
	  insert(index, variable);
  }

  /**
   * <p>Inserts the Variable into this list at the specified position with name</p>
   * <p>The name cannot duplicated.</p>
   *
   * @param index position to insert the Variable element.
   * @param name Variable name to be appended to the float value
   * @param value float value to be inserted.
   */
  public void insert(int index, String name, float value){
	  checkName(name);
	  Variable variable = new Variable(name, 6);
	  variable.set(value);
	  insert(index, variable);
  }

  /**
   * <p>Inserts the Variable into this list at the specified position with name</p>
   * <p>The name cannot duplicated.</p>
   *
   * @param index position to insert the Variable element.
   * @param name Variable name to be appended to the double value
   * @param value double value to be inserted.
   */
  public void insert(int index, String name, double value){
	  checkName(name);
	  Variable variable = new Variable(name, 7);
	  variable.set(value);
	  insert(index, variable);
  }

  /**
   * <p>Inserts the Variable into this list at the specified position with name</p>
   * <p>The name cannot duplicated.</p>
   *
   * @param index position to insert the Variable element.
   * @param name Variable name to be appended to the BigDecimal value
   * @param value BigDecimal value to be inserted.
   */
  public void insert(int index, String name, BigDecimal value){
	  checkName(name);
	  Variable variable = new Variable(name, 8);
	  variable.set(value);
	  insert(index, variable);
  }

  /**
   * <p>Inserts the Variable into this list at the specified position with name</p>
   * <p>The name cannot duplicated.</p>
   *
   * @param index position to insert the Variable element.
   * @param name Variable name to be appended to the DateTime value
   * @param value DateTime value to be inserted.
   */
  public void insert(int index, String name, Date value){
	  checkName(name);
	  Variable variable = new Variable(name, 11);
	  variable.set(value);
	  insert(index, variable);
  }

  /**
   * <p>Inserts the Variable into this list at the specified position with name</p>
   * <p>The name cannot duplicated.</p>
   *
   * @param index position to insert the Variable element.
   * @param name Variable name to be appended to the blob object
   * @param value blob object to be inserted.
   */
  public void insert(int index, String name, byte[] value){
	  checkName(name);
	  Variable variable = new Variable(name, 12);
	  variable.set(value);
	  insert(index, variable);
  }

    /**
     * <p>Removed the Variable element by name from the list.</p>
     *
     * @param name the column name to remove the element.
     *
     * @return elements when the elements are removed with otherwise return null.
     */
    public Variable remove(String name)
    {
	    // An unknown name gives -1, which remove(int) answers with null.
	    return remove(indexOf(name));
    }
    
  /**
   * <p>Removed the Variable element at the specified position from the list.</p>
   * 
   * @param index position to remove the elements.
   * 
   * @return elements when the elements are removed with otherwise return null.
   */
  public Variable remove(int index){
	  // Same 0 to size()-1 bound as get(int). An out-of-range index returns null rather than
	  // throwing. On success the elements after index shift down by one.
	  boolean contains = this.contains(index);
    if( contains ) {
      return (Variable)values.remove(index);
    }
    getLogger();
    if( log.isDebugEnabled() ) {
      log.debug("Removing: index="+index+", contains="+contains+", values.size()="+values.size());
    }

    return null;
  }
  
  /**
   * <p>Removed all elements from the list.</p>
   */
  public void clear(){
    values.clear();
  }

    /**
     * <p>Gets the size of list</p>
     *
     * @return the size of list
     */
    public int size()
    {
	    return values.size();
    }

    /**
     * <p>Returns the position of Variable element with name.</p>
     *
     * @param name the column name of Variable element to find the position.
     *
     * @return the position of Variable element if the Variable element is exists
     * within this list with otherwise return -1;
     */
    public int indexOf(String name)
    {
	    // Returns the first match, compared case-sensitively with String.equals. A null name
	    // matches nothing as long as the stored names are non-null.
	    int indexSize = this.values.size();

	    for (int i = 0; i < indexSize; i++) {
		    Variable var = (Variable)values.get(i);

		    if (var.getName().equals(name)) {
			    return i;
		    }
	    }

	    return -1;
    }

    /**
     * <p>Determines whether specified Variable element is contains the list.</p>
     *
     * @param name the name of Variable element to be found
     *
     * @return <code>true</code> if the specified Variable element is contains the list with otherwise return <code>false</code>.
     */
    public boolean contains(String name)
    {
	    // Same scan as indexOf, without the position.
	    int size = this.values.size();

	    for(int i=0; i<size; i++) {
		    Variable variable = (Variable)values.get(i);

		    if (variable.getName().equals(name)) {
			    return true;
		    }
	    }

	    return false;
    }

    /**
     * <p>Returns the Variable element names list.</p>
     *
     * @return the name list, empty if the variable list is empty.
     */
    public List keyList()
    {
	    // A new list on each call, so changing it does not touch this VariableList. The order
	    // follows the elements.
	    List names = new ArrayList();

	    for (Iterator it = this.values.iterator(); it.hasNext();) {
		    Variable var = (Variable)it.next();
		    names.add(var.getName());
	    }

	    return names;
    }

    /**
     * <p>Returns the Variable element values list.</p>
     *
     * @return the values list, empty if the variable list is empty.
     */
    public List valueList()
    {
	    // This local list shadows the field, so the loop must use this.values. Dropping the
	    // qualifier would iterate the empty local list.
	    List values = new ArrayList();
	    for (Iterator it = this.values.iterator(); it.hasNext();) {
		    Variable var = (Variable)it.next();

		    // Same order as keyList(), so position i in both lists refers to the same element.
		    values.add(var.getObject());
	    }

	    return values;
    }

    /**
     * <p>Gets a clone VariableList instance.</p>
     *
     * @return the clone instance if the clone method is present with otherwise return null.
     */
    public VariableList getClone()
    {
	    // The class implements Cloneable and clone() only adds a list copy, so the null return
	    // needs a subclass whose clone throws.
	    try {
		    return (VariableList)this.clone();
	    } catch (CloneNotSupportedException e) {
		    getLogger();
		    if (this.log.isErrorEnabled()) {
			    this.log.error("Could not clone", e);
		    }

		    return null;
	    }
    }
  
  
  public Object clone() throws CloneNotSupportedException
    {
	    // super.clone copies the field references, the log included.
	    VariableList clone = (VariableList)super.clone();
	    // Shallow copy. The lists are separate, so add, insert, remove and clear on one do not
	    // affect the other. The Variable objects are shared, so a change made through one, such as
	    // set(int, value) on an existing element, shows in both. The cast relies on values being
	    // the ArrayList made by the field initializer.
	    clone.values = (List)((ArrayList)this.values).clone();
	    return clone;
    }

    /**
     * <p>Returns whether the specified index is valid or not</p>
     *
     * @param index the position to validated
     *
     * @return <code>true</code> if the index is valid with otherwise return false.
     */
    private boolean contains(int index)
    {
	    return contains(index, false);
    }

    private boolean contains(int index, boolean isAdd) {
		// isAdd widens the upper bound by one to allow the append position. With 3 elements,
		// reading accepts 0 to 2 and adding accepts 0 to 3. With none, reading accepts nothing and
		// adding accepts only 0.
		int size = isAdd ? this.values.size() : this.values.size() - 1;
		return (index >= 0) && (index <= size);
	}

    private void checkName(String name)
    {
	    // Used by insert, where duplicates are rejected.
	    this.checkName(name, true);
    }

	private void checkName(String name, boolean isAdd) {
		if ((name == null) || ("".equals(name))) {
			throw new IllegalArgumentException("No name specified");
		}

		// A name is rejected only when it starts with a space and trims to empty, e.g. "   ". " a"
		// and "a " pass, and stored names are never trimmed.
		if ((name.charAt(0) == ' ') && ("".equals(name.trim()))) {
			throw new IllegalArgumentException(
					"Invalid name: \"" + name + "\"");
		}

		// The duplicate check is a linear scan. add skips it because it replaces instead.
		if ((isAdd) && (contains(name))) {
			throw new IllegalArgumentException("Duplicate name: " + name);
		}
	}
	
	private void readObject(ObjectInputStream ois) throws Exception {
		// Restores values. log is transient and has to be recreated here.
		ois.defaultReadObject();
		this.log = LogFactory.getLog(VariableList.class);
    }

    private void getLogger()
    {
	    // Lazily created, also covering an instance whose log is still null.
	    if (this.log == null)
		    this.log = LogFactory.getLog(VariableList.class);
    }

/**
 * Keeps serialized instances readable as long as the class changes stay serialization-compatible.
 * Only values is written, since log is transient.
 */
private static final long serialVersionUID = 6858534571331380498L;
}
