package com.talrifen.xapi.tx;

import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.Variable;

import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes PlatformData part by part: the head, variables, data sets, then the tail. Instances come
 * from DataSerializerFactory.getPartSerializer.
 */
public interface PartDataSerializer {

	public void setProperty(String name, Object value);

	public void setCharset(String charset);

	public void setDataTypeChanger(DataTypeChanger dataTypeChanger);

	public void setOutputStream(OutputStream out) throws PlatformException;

	public void setWriter(Writer writer) throws PlatformException;

	public void writeHead() throws PlatformException;

	public void writeTail() throws PlatformException;

	public void writeVariable(Variable variable) throws PlatformException;

	public void writeDataSet(DataSet dataSet) throws PlatformException;
}
