package com.talrifen.xapi.tx;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Converts the plain Java values given to JavaTypePlatformResponse into the declared data types.
 *
 * @see DefaultJavaTypeDataConverter
 */
public interface JavaTypeDataConverter {

	public String toString(Object value);

	public String toString(Object value, String mask);

	public int toInt(Object value);

	public boolean toBoolean(Object value);

	public long toLong(Object value);

	public float toFloat(Object value);

	public double toDouble(Object value);

	public BigDecimal toBigDecimal(Object value);

	public Date toDateTime(Object value);

	public byte[] toBlob(Object value);

	public byte[] toBlob(Object value, String mask);
}
