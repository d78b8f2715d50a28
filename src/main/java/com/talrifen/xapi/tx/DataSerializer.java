/*
 * Contract for writing a PlatformData to a byte stream or a character writer, given a
 * DataTypeChanger for column types and an encoding name.
 */
package com.talrifen.xapi.tx;

import com.talrifen.xapi.data.PlatformData;

import java.io.OutputStream;
import java.io.Writer;

public interface DataSerializer {

	public void setProperty(String name, Object value);
	
	/**
	 * Failures surface as PlatformException.
	 */
	public void writeData(OutputStream out, PlatformData platformData, DataTypeChanger dataTypeChanger, String encoding) throws PlatformException;

	public void writeData(Writer writer, PlatformData platformData, DataTypeChanger dataTypeChanger, String encoding) throws PlatformException;
}
