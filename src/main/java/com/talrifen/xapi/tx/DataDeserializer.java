/*
 * Contract for reading a PlatformData from bytes or characters, given a DataTypeChanger for column
 * types and an encoding name.
 */
package com.talrifen.xapi.tx;

import com.talrifen.xapi.data.PlatformData;

import java.io.InputStream;
import java.io.Reader;

public interface DataDeserializer {

	public void setProperty(String name, Object value);
	
	/**
	 * Failures surface as PlatformException.
	 */
	public PlatformData readData(InputStream in, DataTypeChanger dataTypeChanger, String encoding) throws PlatformException;

    public PlatformData readData(Reader reader, DataTypeChanger dataTypeChanger, String encoding) throws PlatformException;
}
