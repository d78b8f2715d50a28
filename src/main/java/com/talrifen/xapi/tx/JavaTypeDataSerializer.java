package com.talrifen.xapi.tx;

import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes plain Java values as PlatformData: the head, variables, data sets with their headers and
 * rows, then the tail. Instances come from JavaTypeDataSerializerFactory.getSerializer.
 */
public interface JavaTypeDataSerializer {

	public void setProperty(String name, Object value);

	public void setCharset(String charset);

	public void setDataConverter(JavaTypeDataConverter dataConverter);

	public void setOutputStream(OutputStream out) throws PlatformException;

	public void setWriter(Writer writer) throws PlatformException;

	public void writeHead() throws PlatformException;

	public void writeTail() throws PlatformException;

	public void writeVariable(String name, int dataType, Object value) throws PlatformException;

	public void writeDataSet(String name) throws PlatformException;

	public void writeDataSetHeader(String name, int dataType, int dataSize) throws PlatformException;

	public void writeDataSetConstantHeader(String name, int dataType, int dataSize, Object value) throws PlatformException;

	public void writeDataSetRow(Object[] values) throws PlatformException;
}
