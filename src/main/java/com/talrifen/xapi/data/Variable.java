/*
 * Holds one named value with an integer type code and routes every read and write through a
 * VariableDataConverter, either one set on the instance or a default resolved once per instance
 * from a platform property. Writers (the constructors, the createVariable factories and the set
 * overloads) fix the type on first write when it is still 0 and then, while conversion is on,
 * store the value already converted to that type. Readers such as getString or getInt ask the same
 * converter to turn the stored value into the requested form. Name rules are checked on every
 * setName, with a stricter character check switched on by a platform property.
 */
package com.talrifen.xapi.data;

import com.talrifen.xapi.data.datatype.DataType;
import com.talrifen.xapi.data.datatype.PlatformDataType;
import com.talrifen.xapi.util.PlatformGlobals;
import com.talrifen.xapi.util.StringUtils;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a talrifen variable.
 */
public class Variable implements Cloneable, Serializable
{
    private static final long serialVersionUID = 4514398994894395517L;
    
    /**
     * Transient, so it is null after deserialization until readObject or getLogger sets it again;
     * every log call first calls getLogger for that reason.
     */
    private transient Log log = null;

    public static final String UNDEFINED_NAME = "UNDEFINED";
    
    /**
     * Boolean platform property; when true, setName also enforces the character rules in
     * checkNaming.
     */
    private static final String NAME_CHECK_KEY            = "platform.data.Variable.namecheck";
    /**
     * Platform property holding the class name of the converter to instantiate when no converter
     * is set on the instance.
     */
    private static final String DEFAULT_DATA_CONVERTER_KEY = "platform.data.Variable.defaultdataconverter";

    /**
     * Each factory fixes the type code matching its argument before calling set, so the value is
     * converted into that type rather than inferred; the codes agree with those the set overloads
     * assign when the type is still 0 (2 string, 3 int, 4 bool, 5 long, 6 float, 7 double, 8
     * decimal, 11 datetime, 12 blob).
     */
    public static Variable createVariable(String name, String value)
    {
        Variable var = new Variable(name, 2);
        var.set(value);
        return var;
    }
    
    public static Variable createVariable(String name, int value)
    {
        Variable var = new Variable(name, 3);
        var.set(value);
        return var;
    }
    
    public static Variable createVariable(String name, boolean value)
    {
        Variable var = new Variable(name, 4);
        var.set(value);
        return var;
    }
    
    public static Variable createVariable(String name, long value)
    {
        Variable var = new Variable(name, 5);
        var.set(value);
        return var;
    }
    
    public static Variable createVariable(String name, float value)
    {
        Variable var = new Variable(name, 6);
        var.set(value);
        return var;
    }
    
    public static Variable createVariable(String name, double value)
    {
        Variable var = new Variable(name, 7);
        var.set(value);
        return var;
    }
    
    public static Variable createVariable(String name, BigDecimal value)
    {
        Variable var = new Variable(name, 8);
        var.set(value);
        return var;
    }
    
    public static Variable createVariable(String name, Date value)
    {
        Variable var = new Variable(name, 11);
        var.set(value);
        return var;
    }
    
    public static Variable createVariable(String name, byte[] value)
    {
        Variable var = new Variable(name, 12);
        var.set(value);
        return var;
    }
    
    private String name;
    /**
     * Type code in the range 0 to 13 accepted by checkType; 0 means not yet known and lets the
     * next set call choose the type from its argument.
     */
    private int type;
    
    /**
     * Charset passed to the converter when storing strings, objects or byte arrays and when
     * reading through getString or getBlob; changing it does not reconvert the value already
     * stored.
     */
    private String charset;

    /**
     * Stored form of the value; while isConvertingToDataType is true it is whatever the converter
     * returned for the current type.
     */
    private Object value;
    
    /**
     * When false, set stores its argument as given (primitives boxed) instead of converting it,
     * though setType still converts.
     */
    private boolean isConvertingToDataType = true;
    
    private VariableDataConverter dataConverter;

    /**
     * Cached per instance by getCurrentDataConverter, so each Variable resolves the configured
     * class on its own first conversion.
     */
    private VariableDataConverter defaultDataConverter;
    
    public Variable(String name)
    {
        this(name, 0);
    }
    
    public Variable(String name, int type)
    {
        this(name, type, null);
    }

    /**
     * setType runs before set while value is still null, so with type 0 the type is not known
     * until set(value) infers it from the argument via DataTypes.findType.
     */
    public Variable(String name, int type, Object value)
    {
        setName(name);
        setType(type);
        
        set(value);
    }

    public Variable(String name, DataType type)
    {
        this(name, type, null);
    }

    public Variable(String name, DataType type, Object value)
    {
        // Maps the DataType to its integer code through PlatformDataType before delegating.
        this(name, PlatformDataType.getType(type), value);
    }
    
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        checkName(name);
        
        this.name = name;
    }
    
    public int getType()
    {
        return type;
    }

    /**
     * Validates the code, then converts the current value into the new type through the current
     * converter, regardless of isConvertingToDataType.
     */
    public void setType(int type)
    {
        checkType(type);
        
        this.type = type;
        
        value = getCurrentDataConverter().convert(this, value, type);
    }
    
    public String getCharset()
    {
        return charset;
    }
    
    public void setCharset(String charset)
    {
        this.charset = charset;
    }
    
    public boolean isConvertingToDataType()
    {
        return isConvertingToDataType;
    }

    public void setConvertingToDataType(boolean isConvertingToDataType)
    {
        this.isConvertingToDataType = isConvertingToDataType;
    }
    
    public VariableDataConverter getDataConverter()
    {
        return dataConverter;
    }
    
    public void setDataConverter(VariableDataConverter dataConverter)
    {
        this.dataConverter = dataConverter;
    }
    
    /**
     * Prefers the converter set on the instance; otherwise loads the class named by the platform
     * property on first use through its no-argument constructor, logs and ignores any failure, and
     * falls back to DefaultVariableDataConverter, so the result is never null. The class name is
     * URL-encoded before it goes into the log message.
     */
    public VariableDataConverter getCurrentDataConverter()
    {
        if (dataConverter == null)
        {
            if (defaultDataConverter == null)
            {
                String className = PlatformGlobals.getStringProperty(DEFAULT_DATA_CONVERTER_KEY);
                if (!StringUtils.isEmpty(className))
                {
                    try
                    {
                        defaultDataConverter = (VariableDataConverter)Class.forName(className).newInstance();
                        getLogger(); if (log.isDebugEnabled()) log.debug(new StringBuffer("Creating VariableDataConverter: type=").append(URLEncoder.encode(className, "UTF-8")).append(", defaultDataConverter=").append(defaultDataConverter).toString());
                    }
                    catch (Throwable t)
                    {
                        getLogger(); if (log.isErrorEnabled()) { try { log.error(new StringBuffer("Creating VariableDataConverter failed: type=").append(URLEncoder.encode(className, "UTF-8")).toString(), t); } catch (UnsupportedEncodingException ex) { }; }
                    }
                }
                
                if (defaultDataConverter == null)
                {
                    defaultDataConverter = new DefaultVariableDataConverter();
                }
            }
            return defaultDataConverter;
        }
        else
        {
            return dataConverter;
        }
    }

    public Object getObject()
    {
        return getCurrentDataConverter().toObject(this, value);
    }
    
    /**
     * Gets string value.
     * 
     * @return string value
     */
    public String getString()
    {
        int type        = getType();
        String charset  = getCharset();
        
        return getCurrentDataConverter().toString(this, value, type, charset);
    }

    /**
     * Gets string value. If the value is null, returns default value. 
     * 
     * @param defaultValue default string value
     * @return string value
     */
    public String getString(String defaultValue)
    {
        // The default is used only when the converter yields null, not for an empty string.
        String result = getString();
        return (result == null) ? defaultValue : result;
    }
    
    public int getInt()
    {
        return getCurrentDataConverter().toInt(this, value);
    }

    public boolean getBoolean()
    {
        return getCurrentDataConverter().toBoolean(this, value);
    }

    public long getLong()
    {
        return getCurrentDataConverter().toLong(this, value);
    }
    
    public float getFloat()
    {
        return getCurrentDataConverter().toFloat(this, value);
    }
    
    public double getDouble()
    {
        return getCurrentDataConverter().toDouble(this, value);
    }
    
    public BigDecimal getBigDecimal()
    {
        return getCurrentDataConverter().toBigDecimal(this, value);
    }
    
    public BigDecimal getDecimal()
    {
        return getBigDecimal();
    }
    
    public Date getDateTime()
    {
        return getCurrentDataConverter().toDateTime(this, value);
    }
    
    public byte[] getBlob()
    {
        String charset = getCharset();
        return getCurrentDataConverter().toBlob(this, value, charset);
    }
    
    /**
     * With type 0 the type is inferred from the runtime class of value via DataTypes.findType;
     * once a type is set, later values of another kind are handed to the converter with that
     * existing type instead of changing it.
     */
    public void set(Object value)
    {
        if (type == 0)
        {
            type = DataTypes.findType(value, false);
            getLogger(); if (log.isDebugEnabled()) log.debug(new StringBuffer("Changed type: ").append(DataTypes.toStringType(type)).toString());
        }
        
        if (isConvertingToDataType())
        {
            this.value = getCurrentDataConverter().convert(this, value, type, charset);
        }
        else
        {
            this.value = value;
        }
    }
    
    /**
     * For example, on a variable already typed 3 (int), set("42") keeps type 3 and asks the
     * converter to store the string as that type.
     */
    public void set(String value)
    {
        if (type == 0)
        {
            type = 2;
            getLogger(); if (log.isDebugEnabled()) log.debug("Changed type: string");
        }
        
        if (isConvertingToDataType())
        {
            this.value = getCurrentDataConverter().convert(this, value, type, charset);
        }
        else
        {
            this.value = value;
        }
    }
    
    public void set(int value)
    {
        if (type == 0)
        {
            type = 3;
            getLogger(); if (log.isDebugEnabled()) log.debug("Changed type: int");
        }

        // The numeric and boolean overloads call convert without the charset; the String, byte[]
        // and Object overloads pass it.
        if (isConvertingToDataType())
        {
            this.value = getCurrentDataConverter().convert(this, value, type);
        }
        else
        {
            // Without conversion the primitive is boxed so the stored value is an object.
            this.value = new Integer(value);
        }
    }
    
    public void set(boolean value)
    {
        if (type == 0)
        {
            type = 4;
            getLogger(); if (log.isDebugEnabled()) log.debug("Changed type: bool");
        }

        if (isConvertingToDataType())
        {
            this.value = getCurrentDataConverter().convert(this, value, type);
        }
        else
        {
            this.value = value ? Boolean.TRUE : Boolean.FALSE;
        }
    }
    
    public void set(long value)
    {
        if (type == 0)
        {
            type = 5;
            getLogger(); if (log.isDebugEnabled()) log.debug("Changed type: long");
        }
        
        if (isConvertingToDataType())
        {
            this.value = getCurrentDataConverter().convert(this, value, type);
        }
        else
        {
            this.value = new Long(value);
        }
    }
   
    public void set(float value)
    {
        if (type == 0)
        {
            type = 6;
            getLogger(); if (log.isDebugEnabled()) log.debug("Changed type: float");
        }

        if (isConvertingToDataType())
        {
            this.value = getCurrentDataConverter().convert(this, value, type);
        }
        else
        {
            this.value = new Float(value);
        }
    }
    
    public void set(double value)
    {
        if (type == 0)
        {
            type = 7;
            getLogger(); if (log.isDebugEnabled()) log.debug("Changed type: double");
        }

        if (isConvertingToDataType())
        {
            this.value = getCurrentDataConverter().convert(this, value, type);
        }
        else
        {
            this.value = new Double(value);
        }
    }
    
    public void set(BigDecimal value)
    {
        if (type == 0)
        {
            type = 8;
            getLogger(); if (log.isDebugEnabled()) log.debug("Changed type: decimal");
        }

        if (isConvertingToDataType())
        {
            this.value = getCurrentDataConverter().convert(this, value, type);
        }
        else
        {
            this.value = value;
        }
    }

    public void set(Date value)
    {
        if (type == 0)
        {
            type = 11;
            getLogger(); if (log.isDebugEnabled()) log.debug("Changed type: datetime");
        }

        if (isConvertingToDataType())
        {
            this.value = getCurrentDataConverter().convert(this, value, type);
        }
        else
        {
            this.value = value;
        }
    }
    
    public void set(byte[] value)
    {
        if (type == 0)
        {
            type = 12;
            getLogger(); if (log.isDebugEnabled()) log.debug("Changed type: blob");
        }

        if (isConvertingToDataType())
        {
            this.value = getCurrentDataConverter().convert(this, value, type, charset);
        }
        else
        {
            this.value = value;
        }
    }
    
    /**
     * Returns a field-by-field copy from Object.clone, so the clone shares the stored value object
     * (for example a byte array) and both converters with this one; returns null and logs if
     * cloning fails.
     */
    public Variable getClone()
    {
        try
        {
            return (Variable)clone();
        }
        catch (CloneNotSupportedException e)
        {
            getLogger(); if (log.isErrorEnabled()) log.error("Could not clone", e);
            return null;
        }
    }
    
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
    
    /**
     * Compares name, type, conversion flag and stored value; charset and converters are ignored,
     * so two variables differing only in charset are equal.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof Variable)
        {
            Variable var = (Variable)obj;
            if (name.equals(var.name) && type ==  var.type && isConvertingToDataType == var.isConvertingToDataType)
            {
                if (value == null)
                {
                    return var.value == null;
                }
                else
                {
                    return value.equals(var.value);
                }
            }
            
        }
        return false;
    }

    public int hashCode()
    {
        // Uses only name and type, which equal variables share, so it stays consistent with
        // equals; for name "a" (hash 97) and type 3 it gives 31 * 97 + 3 = 3010.
        return 31 * name.hashCode() + type;
    }

    public String toString()
    {
        // Starts from the identity string of Object.toString and adds name, type and flag; the
        // value and charset are left out.
        StringBuffer sb = new StringBuffer(super.toString());
        
        sb.append("[");
        sb.append("name=").append(name);
        sb.append(", type=").append(type);
        sb.append(", isConvertingToDataType=").append(isConvertingToDataType);
        sb.append("]");
        
        return sb.toString();
    }

    private void checkName(String name)
    {
        // Null and empty names are rejected outright; a name starting with a space that trims to
        // nothing, such as "   ", is rejected next, while " a" passes this step.
        if (name == null || "".equals(name))
        {
            throw new IllegalArgumentException("No name specified");
        }         
        
        if (name.charAt(0) == ' ' && "".equals(name.trim()))
        {
            throw new IllegalArgumentException(new StringBuffer("Invalid name: \"").append(name).append("\"").toString());
        }
        
        // The strict character check is off unless the platform property is set to true.
        boolean isCheckNaming = PlatformGlobals.getBooleanProperty(NAME_CHECK_KEY, false);
        if (isCheckNaming)
        {
            checkNaming(name);
        }
    }
    
    /**
     * First character must be an ASCII letter, underscore or dollar sign; later characters may
     * also be ASCII digits or a hyphen. For example "my-var1" passes, while "1var" and "a.b" throw
     * IllegalArgumentException.
     */
    private void checkNaming(String name)
    {
        if (name == null)
        {
            return;         
        }

        char[] nameArray = name.toCharArray();
        int length = nameArray.length;

        char first = nameArray[0];
        
        if ((first >= 'a' && first <= 'z')                 // a-z
         || (first >= 'A' && first <= 'Z')                 // A-Z
         || (first == '_')                                 // _
         || (first == '$')                                 // $
        )
        {
            // OK
        }
        else
        {
            throw new IllegalArgumentException(new StringBuffer("Invalid name: \"").append(name).append("\"").toString());
        }
        
        for (int i = 1; i < length; i++)
        {
            char ch = nameArray[i];
            
            if ((ch >= 'a' && ch <= 'z')                 // a-z
             || (ch >= 'A' && ch <= 'Z')                 // A-Z
             || (ch >= '0' && ch <= '9')                 // 0-9
             || (ch == '_')                              // _
             || (ch == '$')                              // $
             || (ch == '-')                              // -
            )
            {
                // OK
            }
            else
            {
                throw new IllegalArgumentException(new StringBuffer("Invalid name: \"").append(name).append("\"").toString());
            }
        }
    }
    
    private void checkType(int type)
    {
        // Accepts codes 0 through 13 inclusive; for instance setType(14) or setType(-1) throws
        // IllegalArgumentException.
        if (type < 0 || type > 13)
        {
            throw new IllegalArgumentException(new StringBuffer("Invalid type: ").append(type).toString());
        }
    }
    
    private void readObject(ObjectInputStream in) throws Exception {
    	// Restores the non-transient fields, then recreates the logger that default
    	// deserialization leaves null.
    	in.defaultReadObject();
    	log = LogFactory.getLog(Variable.class);
    }
    
    /**
     * Lazily creates the logger; callers invoke it before touching log, since the field starts out
     * null.
     */
    private void getLogger() {
    	if(log == null) {
    		log = LogFactory.getLog(Variable.class);
    	}
    }
}
