/*
 * Holds a list of variables, a list of datasets and an integer save type that starts at 0, and
 * converts the whole structure to and from XML and SSV text. Load methods hand this object to a
 * deserializer that fills it; save methods hand it to a serializer that writes into a
 * StringWriter. A PlatformException from either is logged and reported as false or null instead of
 * being thrown. Cloning reassigns both list fields from the lists' own clone methods.
 */
package com.talrifen.xapi.data;

import com.talrifen.xapi.tx.PlatformException;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformData implements Cloneable, Serializable
{
	private static final long serialVersionUID = 8979436269137318153L;
	private VariableList varList;
	private DataSetList dsList;
	private int saveType;

	public PlatformData()
	{
		this.varList = new VariableList();
		this.dsList = new DataSetList();
		this.saveType = 0;
	}

	public int getSaveType()
	{
		return this.saveType;
	}

	public void setSaveType(int saveType)
	{
		this.saveType = saveType;
	}

	public Variable getVariable(String id)
	{
		return this.varList.get(id);
	}

	public Variable getVariable(int idx)
	{
		return this.varList.get(idx);
	}

	public void addVariable(Variable v)
	{
		this.varList.add(v);
	}

	public int getVariableCount()
	{
		return this.varList.size();
	}

	public VariableList getVariableList()
	{
		return this.varList;
	}

	/**
	 * Replaces the list object itself, so later getVariable and addVariable calls act on vl, and
	 * the caller still holds a reference to that same list.
	 */
	public void setVariableList(VariableList vl)
	{
		this.varList = vl;
	}

	public DataSet getDataSet(String id)
	{
		return this.dsList.get(id);
	}

	public DataSet getDataSet(int idx)
	{
		return this.dsList.get(idx);
	}

	public void addDataSet(DataSet ds)
	{
		this.dsList.add(ds);
	}

	public int getDataSetCount()
	{
		return this.dsList.size();
	}

	public DataSetList getDataSetList()
	{
		return this.dsList;
	}

	public void setDataSetList(DataSetList dsl)
	{
		this.dsList = dsl;
	}

	/**
	 * Returns true only when readData completes; a PlatformException is logged and gives false,
	 * while other runtime exceptions are not caught and propagate.
	 */
	public boolean loadXml(String xml)
	{
		StringReader reader = new StringReader(xml);
		boolean ret = false;

		try
		{
			PlatformXmlDataDeserializer deserializer = new PlatformXmlDataDeserializer();
			deserializer.readData(reader, this);
			ret = true;
		}
		catch (PlatformException e)
		{
			Log log = LogFactory.getLog(PlatformData.class);

			if (log.isErrorEnabled()) {
				log.error("Could not load xml", e);
			}
		}
		finally
		{
			reader.close();
		}

		return ret;
	}

	/**
	 * Returns null on PlatformException, so callers must check the result before using it; closing
	 * the StringWriter happens in finally and its IOException is ignored.
	 */
	public String saveXml()
	{
		StringWriter writer = new StringWriter();
		String ret = null;

		try
		{
			PlatformXmlDataSerializer serializer = new PlatformXmlDataSerializer();
			serializer.writeData(writer, this);
			ret = writer.toString();
		} catch (PlatformException e) {
			Log log = LogFactory.getLog(PlatformData.class);

			if (log.isErrorEnabled())
				log.error("Could not save xml", e);
		}
		finally
		{
			try
			{
				writer.close();
			}
			catch (IOException e)
			{
			}
		}

		return ret;
	}

	/**
	 * The SSV deserializer appends through addVariable and addDataSet, so content already here is
	 * kept; after a PlatformException the result is false and anything appended before the failure
	 * stays.
	 */
	public boolean loadSsv(String ssv)
	{
		StringReader reader = new StringReader(ssv);
		boolean ret = false;

		try
		{
			PlatformSsvDataDeserializer deserializer = new PlatformSsvDataDeserializer();
			deserializer.readData(reader, this);
			ret = true;
		} catch (PlatformException e) {
			Log log = LogFactory.getLog(PlatformData.class);

			if (log.isErrorEnabled()) {
				log.error("Could not load ssv", e);
			}
		}
		finally
		{
			reader.close();
		}

		return ret;
	}

	public String saveSsv()
	{
		StringWriter writer = new StringWriter();
		String ret = null;

		try
		{
			PlatformSsvDataSerializer serializer = new PlatformSsvDataSerializer();
			serializer.writeData(writer, this);
			ret = writer.toString();
		} catch (PlatformException e) {
			Log log = LogFactory.getLog(PlatformData.class);

			if (log.isErrorEnabled())
				log.error("Could not save ssv", e);
		}
		finally
		{
			try
			{
				writer.close();
			}
			catch (IOException e)
			{
			}
		}

		return ret;
	}

	/**
	 * Wraps clone so callers need not handle CloneNotSupportedException; if it is thrown, the
	 * exception is logged and null is returned.
	 */
	public PlatformData getClone()
	{
		PlatformData ret = null;

		try
		{
			ret = (PlatformData)clone();
		} catch (CloneNotSupportedException e) {
			Log log = LogFactory.getLog(PlatformData.class);

			if (log.isErrorEnabled())
				log.error("Could not clone", e);
		}

		return ret;
	}

	public Object clone() throws CloneNotSupportedException
	{
		// super.clone copies every field, saveType included; the two list fields are then
		// reassigned from each list's clone method, and how deep that copy goes depends on those
		// methods.
		PlatformData data = (PlatformData)super.clone();

		data.varList = ((VariableList)this.varList.clone());
		data.dsList = ((DataSetList)this.dsList.clone());

		return data;
	}
}
