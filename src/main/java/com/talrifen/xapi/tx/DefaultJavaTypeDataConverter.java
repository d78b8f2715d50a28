/*
 * Implements JavaTypeDataConverter by passing every conversion straight to the matching static
 * method of TypeConverter, adding no state or checks of its own, so results, null handling and
 * errors are whatever TypeConverter gives.
 */
package com.talrifen.xapi.tx;

import com.talrifen.xapi.data.util.TypeConverter;

import java.math.BigDecimal;
import java.util.Date;

public class DefaultJavaTypeDataConverter implements JavaTypeDataConverter {

    public String toString(Object value) {
        return TypeConverter.toString(value);
    }

    /**
     * The mask goes to TypeConverter as the third argument, with a fixed 0 before it.
     */
    public String toString(Object value, String mask) {
        return TypeConverter.toString(value, 0, mask);
    }

    public int toInt(Object value) {
        return TypeConverter.toInt(value);
    }

    public boolean toBoolean(Object value) {
        return TypeConverter.toBoolean(value);
    }

    public long toLong(Object value) {
        return TypeConverter.toLong(value);
        
    }

    public float toFloat(Object value) {
        return TypeConverter.toFloat(value);
    }

    public double toDouble(Object value) {
        return TypeConverter.toDouble(value);
    }

    public BigDecimal toBigDecimal(Object value) {
        return TypeConverter.toBigDecimal(value);
    }

    public Date toDateTime(Object value) {
        return TypeConverter.toDateTime(value);
    }

    public byte[] toBlob(Object value) {
        return TypeConverter.toBlob(value);
    }

    /**
     * The mask is passed through unchanged to TypeConverter.toBlob.
     */
    public byte[] toBlob(Object value, String mask) {
        return TypeConverter.toBlob(value, mask);
    }
    
}
