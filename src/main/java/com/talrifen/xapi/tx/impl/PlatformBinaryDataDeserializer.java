package com.talrifen.xapi.tx.impl;

import com.talrifen.xapi.data.ColumnHeader;
import com.talrifen.xapi.data.ConstantColumnHeader;
import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.DataTypes;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.tx.DataDeserializer;
import com.talrifen.xapi.tx.DataTypeChanger;
import com.talrifen.xapi.tx.PlatformException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformBinaryDataDeserializer implements DataDeserializer
{
	private Log log = LogFactory.getLog(PlatformBinaryDataDeserializer.class);
	
	private static final String CHARSET="UTF-8";
	
	private static final int BUFFER_SIZE=4096;

	private static final boolean COLUMN_SORT = false;

	private static final String PREFIX_FILE="xapi_";
	private static final String SUFFIX_FILE=".tmp";
	
	private Map properties;

	private Object getProperty(String key)
	{
		return (properties==null)?null:properties.get(key);
	}
	
	public void setProperty(String key, Object value)
	{
		if (properties==null)
		{
			properties=new HashMap();
		}
		properties.put(key, value);
	}
	
	public PlatformData readData(InputStream inputStream, DataTypeChanger datatypeChanger, String charset)
		throws PlatformException
	{
		if (log.isDebugEnabled())
		{
			try
			{
				log.debug(new StringBuffer()
				.append("Reading data: this=").append(this)
				.append(", charset=").append(charset!=null?URLEncoder.encode(charset,CHARSET):null)
				.toString());
			}
			catch (UnsupportedEncodingException uee)
			{
				// The charset is used only for the debug message.
				; // ignore
			}
		}
		try
		{
			// initialize for reading data according to property
			init();

			return read(inputStream, datatypeChanger);
		}
		catch (IOException ioe)
		{
			String contentType="PlatformBinary";
			if (log.isErrorEnabled())
			{
				log.error(new StringBuffer()
					.append("Could not deserialize: contentType=").append(contentType)
					.toString(),
					ioe);
			}
			throw new PlatformException(
				new StringBuffer()
					.append("Could not deserialize: contentType=").append(contentType)
					.toString(),
				ioe);
		}
	}

	public PlatformData readData(Reader reader, DataTypeChanger datatypeChanger, String charset)
		throws PlatformException
	{
		// Only the binary stream form is accepted.
		throw new UnsupportedOperationException("Unsupported content type: "+"PlatformBinary");
	}
	
	// implementation
	
	/**
	 * Reads Platform data from input stream.
	 */
	protected PlatformData read(InputStream inputStream, DataTypeChanger datatypeChanger)
		throws IOException
	{
		// An existing DataInputStream is reused, so the caller's stream and this one share a
		// position.
		DataInputStream dataInputStream=(inputStream instanceof DataInputStream)
			?(DataInputStream)inputStream:new DataInputStream(inputStream);
		PlatformData platformData=new PlatformData();
		
		boolean unread=false;
		
		short mark=dataInputStream.readShort();
		if (log.isDebugEnabled())
		{
			log.debug(new StringBuffer()
					.append("Reading data: mark=0x").append(Integer.toHexString(mark))
					.toString());
		}
		// VariableList
		if (mark==(short)0xfe10)
		{
			readVariableList(dataInputStream, platformData, datatypeChanger);
		}
		else
		// read first mark
		if (mark==(short)0xfe01)
		{
			// The first DataSet mark has already been consumed, so the loop reuses it instead of
			// reading another.
			unread=true;
		}
		else
		{
			throw new IOException("Invalid mark: 0x"+Integer.toHexString(mark));
		}
		
		// DataSets
		int dataSetIndex=0;
		while (true)
		{
			// read mark
			if (unread)
			{
				unread=false;
			}
			else
			{
				// Reads the mark from the raw stream so that end of input yields -1 instead of an
				// EOFException. DataInputStream does not buffer, so both readers stay at the same
				// position. A 0xffff mark looks the same as end of input and also ends the loop.
				mark=readShort(inputStream);
			}
			
			// end of DataSets
			if (mark==-1)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Reading DataSet: mark=-1");
				}
				break;
			}
			// new mark
			if (log.isDebugEnabled())
			{
				log.debug(new StringBuffer()
					.append("Reading DataSet: mark=0x").append(Integer.toHexString(mark))
					.toString());
			}
			// DataSet
			if (mark==(short)0xfe01)
			{
				readDataSet(dataInputStream, platformData, datatypeChanger, dataSetIndex);
				dataSetIndex++;
			}
			else
			{
				throw new IOException("Invalid DataSet mark: 0x"+Integer.toHexString(mark));
			}
		}
		
		return platformData;
	}
	
	/**
	 * Reads VariableList.
	 */
	protected void readVariableList(DataInputStream dataInputStream, PlatformData platformData, DataTypeChanger datatypeChanger)
		throws IOException
	{
		// version
		short version=dataInputStream.readShort();
		// The size is only logged. Variables are read one by one by count, and a zero or negative
		// count reads none.
		int size=readLength(dataInputStream);
		short count=dataInputStream.readShort();
		if (log.isDebugEnabled())
		{
			log.debug(new StringBuffer()
				.append("Reading VariableList: version=").append(version)
				.append(", size=").append(size)
				.append(", count=").append(count)
				.toString());
		}
		// The version is checked only after the size and count have been read, so the stream has
		// already moved past them.
		if (version!=5000)
		{
			throw new IOException("Invalid version: "+version);
		}
		for (int i=0;i<count;i++)
		{
			readVariable(dataInputStream, platformData, datatypeChanger, i);
		}
	}
	
	/**
	 * Reads a Variable.
	 */
	protected void readVariable(DataInputStream dataInputStream, PlatformData platformData, DataTypeChanger datatypeChanger, int i)
		throws IOException
	{
		short length=dataInputStream.readShort();
		String varName=new String(readBytes(dataInputStream, length),CHARSET);
		short typeCode=dataInputStream.readShort();
		int dataType=variantTypeToDataType(typeCode);
		Object value=readValue(dataInputStream, typeCode);
		if (log.isDebugEnabled())
		{
			log.debug(new StringBuffer()
				.append("Reading Variable: index=").append(i)
				.append(", length=").append(length)
				.append(", name=").append(URLEncoder.encode(varName,CHARSET))
				.append(", type=").append(typeCode)
				.append(", dataType=").append(dataType)
				.toString());
		}
		
		Variable variable=new Variable(varName, dataType);
		if (!isNull(value, dataType))
		{
			variable.set(value);
		}
		platformData.addVariable(variable);
	}

	/**
	 * Reads a DataSet.
	 */
	protected void readDataSet(DataInputStream dataInputStream, PlatformData platformData, DataTypeChanger datatypeChanger, int index)
		throws IOException
	{
		// version
		short version=dataInputStream.readShort();
		int size=readLength(dataInputStream);
		// name
		short length=dataInputStream.readShort();
		String dataName=new String(readBytes(dataInputStream, length),CHARSET);
		if (log.isDebugEnabled())
		{
			log.debug(new StringBuffer()
				.append("Reading DataSet: index=").append(index)
				.append(", version=").append(version)
				.append(", size=").append(size)
				.append(", name=").append(URLEncoder.encode(dataName,CHARSET))
				.toString());
		}
		
		// version
		if (version!=5000)
		{
			throw new IOException("Invalid version: "+version);
		}

		// DataSet
		DataSet dataSet=new DataSet(dataName);
		// Change tracking and setter index checks are switched off while rows load. They are
		// switched back on only if they were on before. If an exception interrupts the load, they
		// stay off, but the DataSet is then never added.
		boolean storeDataChanges=dataSet.isStoreDataChanges();
		boolean checkingSetterDataIndex=dataSet.isCheckingSetterDataIndex();
		if (storeDataChanges)
		{
			dataSet.stopStoreDataChanges();
		}
		if (checkingSetterDataIndex)
		{
			dataSet.setCheckingSetterDataIndex(false);
		}
		
		// ConstantColumnHeaders
		readConstantColumnHeaders(dataInputStream, dataSet);
		
		// DefaultColumnHeaders
		readDefaultColumnHeaders(dataInputStream, dataSet);

		// DataRows (Rows)
		readDataRows(dataInputStream, dataSet, getSourceDataTypes(dataSet,datatypeChanger));
		
		if (storeDataChanges)
		{
			dataSet.startStoreDataChanges(true);
		}
		if (checkingSetterDataIndex)
		{
			dataSet.setCheckingSetterDataIndex(true);
		}

		// DataSet
		platformData.addDataSet(dataSet);
	}

	/**
	 * Reads ColumnHeaders.
	 */
	protected void readDefaultColumnHeaders(DataInputStream dataInputStream, DataSet dataSet)
		throws IOException
	{
		short count=dataInputStream.readShort();
		for (int i=0;i<count;i++)
		{
			short length=dataInputStream.readShort();
			String columnName=new String(readBytes(dataInputStream,length),CHARSET);
			int dataType=columnTypeToDataType(dataInputStream.readShort());
			short columnSize=dataInputStream.readShort();
			short prop=dataInputStream.readShort();
			// Some property values carry an extra length-prefixed string, which must be read to
			// stay aligned.
			if ((prop&0xf000)==0x6000)
			{
				short expressionLength=dataInputStream.readShort();
				String expression=new String(readBytes(dataInputStream,expressionLength),CHARSET);
				dataSet.addColumn(columnName, dataType, columnSize);
			}
			else
			{
				dataSet.addColumn(columnName, dataType, columnSize);
			}
		}
	}

	/**
	 * Reads ConstantColumnHeaders.
	 */
	protected void readConstantColumnHeaders(DataInputStream dataInputStream, DataSet dataSet)
		throws IOException
	{
		short mark=dataInputStream.readShort();
		short version=dataInputStream.readShort();
		// The block size is read to keep position but is not used to skip data.
		readLength(dataInputStream);
		short count=dataInputStream.readShort();
		if (mark!=(short)0xfe10)
		{
			throw new IOException("Invalid ConstantColumnHeader mark: 0x"+Integer.toHexString(mark));
		}
		if (version!=5000)
		{
			throw new IOException("Invalid version: "+version);
		}
		
		for (int i=0;i<count;i++)
		{
			short length=dataInputStream.readShort();
			String name=new String(readBytes(dataInputStream, length),CHARSET);
			short typeCode=dataInputStream.readShort();
			int dataType=variantTypeToDataType(typeCode);
			Object value=readValue(dataInputStream, typeCode);
			dataSet.addConstantColumn(name, dataType, DataTypes.getDefaultSize(dataType), value);
		}
	}

	/**
	 * Reads DataRows.
	 */
	protected void readDataRows(DataInputStream dataInputStream, DataSet dataSet, int[] sourceDataTypes)
		throws IOException
	{
		// normal column indices
		int[] columnIndices=getColumnIndexes(dataSet);
		int[] columnDataTypes=new int[columnIndices.length];
		for (int i=0;i<columnDataTypes.length;i++)
		{
			ColumnHeader columnHeader=dataSet.getColumn(columnIndices[i]);
			columnDataTypes[i]=columnHeader.getDataType();
		}
		
		int i=0;
		while (true)
		{
			// Row
			int size=readLength(dataInputStream);
			// RowType
			short rowType=dataInputStream.readShort();

			// A row with size 0 and row type 0 is the end marker. The row loop has no count and
			// relies on it.
			if ((size==0) && (rowType==0))
			{
				if (log.isDebugEnabled())
				{
					log.debug(new StringBuffer()
						.append("Finish reading rows: i=").append(i)
						.append(", size=").append(size)
						.append(", rowType=0x").append(Integer.toHexString(rowType))
						.toString());
				}
				break;
			}
			
			int columnCount=columnIndices.length;
			// values count
			short count=dataInputStream.readShort();

			// removed data
			if (rowType==8)
			{
				int row=dataSet.newRemovedRow();
				for (int j=0;j<count;j++)
				{
					// Values beyond the known columns are still read and discarded, so the next
					// row starts at the right position.
					if (j>=columnCount)
					{
						readValue(dataInputStream);
						continue;
					}
					int column=columnIndices[j];
					int columnDataType=columnDataTypes[j];
					int sourceDataType=sourceDataTypes[column];
					// set value
					Object value=null;
					// Columns of type 13 with a source type of 2 or 12 are streamed straight to a
					// temp file, and the stored value is the file's path. The file is left on disk
					// after reading.
					if (columnDataType==13)
					{
						if ((sourceDataType==2)||(sourceDataType==12))
						{
							File file=File.createTempFile(PREFIX_FILE,SUFFIX_FILE);
							readValueToFile(dataInputStream,file);
							value=file.getAbsolutePath();
						}
						else
						{
							// Other values are read past, so the next value starts at the right position.
							readValue(dataInputStream);
						}
					}
					else
					{
						value=readValue(dataInputStream);
					}
					if (!isNull(value, sourceDataType))
					{
						dataSet.setRemovedData(row, column, value);
					}
				}
			}
			else
			{
				// add row
				int row=dataSet.newRow();
				// values
				for (int j=0;j<count;j++)
				{
					if (j>=columnCount)
					{
						readValue(dataInputStream);
						continue;
					}
					int column=columnIndices[j];
					int columnDataType=columnDataTypes[j];
					int sourceDataType=sourceDataTypes[column];
					// set value
					Object value=null;
					if (columnDataType==13)
					{
						if ((sourceDataType==2)||(sourceDataType==12))
						{
							File file=File.createTempFile(PREFIX_FILE,SUFFIX_FILE);
							readValueToFile(dataInputStream,file);
							value=file.getAbsolutePath();
						}
						else
						{
							// Other values are read past, so the next value starts at the right position.
							readValue(dataInputStream);
						}
					}
					else
					{
						value=readValue(dataInputStream);
					}
					if (!isNull(value, sourceDataType))
					{
						dataSet.set(row, column, value);
					}
				}
				
				if ((rowType==0) || (rowType==1))
				{
					// keeps the default row type
					;
				}
				else
				if (rowType==2)
				{
					// Row types 0 and 1 keep the default type that newRow gives.
					dataSet.setRowType(row, DataSet.ROW_TYPE_INSERTED);
				}
				else
				// followed by saved data
				if (rowType==4)
				{
					dataSet.setRowType(row, DataSet.ROW_TYPE_UPDATED);
					short saveCount=dataInputStream.readShort();
					// saved data
					if (saveCount>0)
					{
						for (int j=0;j<saveCount;j++)
						{
							if (j>=columnCount)
							{
								readValue(dataInputStream);
								continue;
							}
							int column=columnIndices[j];
							int columnDataType=columnDataTypes[j];
							int sourceDataType=sourceDataTypes[column];
							// set value
							Object value=null;
							if (columnDataType==13)
							{
								if ((sourceDataType==2)||(sourceDataType==12))
								{
									File file=File.createTempFile(PREFIX_FILE,SUFFIX_FILE);
									readValueToFile(dataInputStream,file);
									value=file.getAbsolutePath();
								}
								else
								{
									// Other values are read past, so the next value starts at the right position.
									readValue(dataInputStream);
								}
							}
							else
							{
								value=readValue(dataInputStream);
							}
							if (!isNull(value, sourceDataType))
							{
								dataSet.setSavedData(row, column, value);
							}
						}
					}
				}
			}

			i++;
		}
	}
	
	/**
	 * Reads a value.
	 */
	protected Object readValue(DataInputStream dataInputStream)
		throws IOException
	{
		short type=dataInputStream.readShort();
		return readValue(dataInputStream, type);
	}
	
	/**
	 * Reads a value.
	 */
	protected Object readValue(DataInputStream dataInputStream, short type)
		throws IOException
	{
		Object value=null;
		switch (type)
		{
			case 0x0000: // VT_EMPTY
				value=null;
				break;
			case 0x0001: // VT_NULL
				value=null;
				break;
			case 0x0003: // VT_INT
				value=new Integer(dataInputStream.readInt());
				break;
			case 0x0004: // VT_R4
				value=new Double(dataInputStream.readDouble());
				break;
			case 0x0002: // boolean
				short shortValue=dataInputStream.readShort();
				// Any nonzero short reads as true.
				value=((shortValue==0)?Boolean.FALSE:Boolean.TRUE);
				break;
			case 0x0015: // VT_VARCHAR
				int length=readLength(dataInputStream);
				value=new String(readBytes(dataInputStream, length), CHARSET);
				break;
			case 0x001a: // VT_BLOB
				length=readLength(dataInputStream);
				value=readBytes(dataInputStream, length);
				break;
			case 0x0028: // VT_DECIMAL
				length=readLength(dataInputStream);
				String s=new String(readBytes(dataInputStream, length));
				value=new BigDecimal(s);
				break;
			case 0x0029: // VT_TIMESTAMP
				// The double is truncated to whole milliseconds before the offset is applied.
				long timestampValue=reviseTimeValue((long)dataInputStream.readDouble());
				value=new Date(timestampValue);
				break;
			default:
				throw new IOException("Invalid data type: 0x"+Integer.toHexString(type));
		}
		return value;
	}
	
	/**
	 * Reads a value and saves to a file.
	 */
	protected void readValueToFile(DataInputStream dataInputStream, File toFile)
		throws IOException
	{
		short type=dataInputStream.readShort();
		readValueToFile(dataInputStream,type,toFile);
	}
	
	/**
	 * Reads a value and saves to a file.
	 */
	protected void readValueToFile(DataInputStream dataInputStream, short type, File toFile)
		throws IOException
	{
		switch (type)
		{
			case 0x0000: // VT_EMPTY
			case 0x0001: // VT_NULL
				// A null value leaves the file empty.
				return;
			case 0x0015: // VT_VARCHAR
			case 0x001a: // VT_BLOB
				break;
			default:
				throw new IOException("Invalid data type: 0x"+Integer.toHexString(type));
		}
		
		int totalLength=readLength(dataInputStream);
		// The buffer is kept per instance and reused on every call, so two reads running at once
		// on one instance would share it.
		byte[] bytes=getBuffer();
		int bufferSize=bytes.length;
		int readLength=0;
		FileOutputStream fileOutputStream=new FileOutputStream(toFile);
		try
		{
			do
			{
				// Copies in buffer-sized chunks until the declared length is reached. A length of
				// 0 does one zero-byte read and leaves an empty file.
				int remains=totalLength-readLength;
				if (remains>bufferSize)
				{
					remains=bufferSize;
				}
				int n=dataInputStream.read(bytes, 0, remains);
				if (n==-1)
				{
					throw new EOFException();
				}
				fileOutputStream.write(bytes, 0, n);
				readLength+=n;
			}
			while (readLength!=totalLength);
			
			if (log.isDebugEnabled())
			{
				log.debug(new StringBuffer()
					.append("Saving data to file: type=").append(type)
					.append(", file=").append(toFile)
					.toString());
			}
		}
		finally
		{
			fileOutputStream.close();
		}
	}
	
	private byte[] buffer;
	
	private byte[] getBuffer()
	{
		if (buffer==null)
		{
			buffer=new byte[BUFFER_SIZE];
		}
		return buffer;
	}

	/**
	 * Reads a length stored in one short, or in two shorts when the MSB is set.
	 */
	protected int readLength(DataInputStream dataInputStream)
		throws IOException
	{
		short length=dataInputStream.readShort();
		// MSB
		if ((length&0x8000)==0) //UInt16
		{
			return length;
		}
		else
		//MSB mask
			return (0x7fffffff & ((length<<16)&0xffff0000 | (dataInputStream.readShort()&0x0000ffff)));
	}

	/**
	 * Reads bytes from data input stream.
	 */
	protected byte[] readBytes(DataInputStream dataInputStream, int length)
		throws IOException
	{
		if (length<0)
		{
			throw new IOException("Invalid length: "+length);
		}
		// grows the array as data arrives instead of trusting the declared length
		byte[] bytes=new byte[Math.min(length, BUFFER_SIZE)];
		int readLength=0;
		while (readLength<length)
		{
			if (readLength==bytes.length)
			{
				int newLength=(int)Math.min((long)bytes.length*2, (long)length);
				byte[] grown=new byte[newLength];
				System.arraycopy(bytes, 0, grown, 0, readLength);
				bytes=grown;
			}
			int n=dataInputStream.read(bytes, readLength, bytes.length-readLength);
			if (n==-1)
			{
				throw new EOFException();
			}
			readLength+=n;
		}
		return bytes;
	}
	
	/**
	 * Converts ColumnType to DataType (Physical Column DataType).
	 */
	protected int columnTypeToDataType(short columnType)
	{
		switch (columnType)
		{
			case 0x0000:
				return 0;
			case 0x0001:
				return 2;
			case 0x0002:
				return 3;
			case 0x0003:
				return 7;
			case 0x0004:
				return 8;
			case 0x0005:
				return 9;
			case 0x0006:
				return 10;
			case 0x0007:
				return 11;
			case 0x0008:
				return 12;
			// Unknown column codes fall back to 0, as do unknown variant codes below.
			default:
				break;
		}
		return 0;
	}
	
	/**
	 * Converts VariantType to DataType (Value DataType).
	 */
	protected int variantTypeToDataType(short variantType)
	{
		switch (variantType)
		{
			case 0x0000: // VT_EMPTY
				return 0;
			case 0x0001: // VT_NULL
				return 0;
			case 0x0003: // VT_I4
				return 3;
			case 0x0004: // VT_R4
				return 7;
			case 0x0015: // VT_VARCHAR
				return 2;
			case 0x001a: // VT_BLOB
				return 12;
			case 0x0002: // boolean
				return 4;
			case 0x0028: // VT_NUMERIC
				return 8;
			case 0x0029: // VT_TIMESTAMP
				return 11;
			default:
				break;
		}
		return 0;
	}
	
	/**
	 * Gets column indices (normal columns excludes constant column).
	 */
	protected int[] getColumnIndexes(DataSet dataSet)
	{
		return COLUMN_SORT?sortColumnIndexes(dataSet):getNormalColumnIndexes(dataSet);
	}
	
	/**
	 * Gets indexes of normal columns, ordered by name ignoring case.
	 */
	private int[] sortColumnIndexes(DataSet dataSet)
	{
		List columns = new ArrayList();
		int columnCount=dataSet.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    ColumnHeader column = dataSet.getColumn(i);
		// column
                    if (!column.isConstant()) {
                            columns.add(column.getName());
			}
		}
        List sortColumnList = new ArrayList();
		
        LOOP:for (Iterator iter = columns.iterator(); iter.hasNext();) {
            String column = (String) iter.next();
            
            int length = sortColumnList.size();
            for(int i = 0; i < length; i++) {
                if (column.compareToIgnoreCase((String) sortColumnList.get(i)) < 0) {
                    sortColumnList.add(i, column);
                    continue LOOP;
                }
            }
            sortColumnList.add(column);
        }

        int size = sortColumnList.size();
        int[] sortColumns = new int[size];
        for (int i = 0; i < size; i++) {
            sortColumns[i] = dataSet.indexOfColumn(sortColumnList.get(i).toString());
	}
        return sortColumns;
	}
	
	/**
	 * Gets a list of normal indexes of ColumnHeaders.
	 */
	private int[] getNormalColumnIndexes(DataSet dataSet)
	{
		int columnCount=dataSet.getColumnCount();
		// Holds the indexes of non-constant columns in header order. The value at each position in
		// a row maps to the column index at the same position here.
		int[] columnIndices=new int[columnCount];
		int count=0;
		for (int i=0;i<columnCount;i++)
		{
			if (!dataSet.getColumn(i).isConstant())
				columnIndices[count++]=i;
		}
		int[] dest=new int[count];
		System.arraycopy(columnIndices, 0, dest, 0, count);
		return dest;
	}
	
	private short readShort(InputStream inputStream)
		throws IOException
	{
		// Returns -1 if either byte is missing, including when only one byte is left.
		int byte1=inputStream.read();
		int byte2=inputStream.read();
		if ((byte1|byte2)<0)
		{
			return (short)-1;
		}
		return (short)((byte1<<8)+(byte2<<0));
	}
	
	/**
	 * The wire value is treated as local-time milliseconds and shifted by the default zone's offset
	 * at that time, DST included. For example, at UTC+9 this is 32,400,000 ms.
	 */
	private long reviseTimeValue(long value)
	{
		TimeZone timeZone = TimeZone.getDefault();
		return value - timeZone.getOffset(value - timeZone.getOffset(value));
	}

	/** Columns's data types are changeable. */
	protected int[] getSourceDataTypes(DataSet dataSet, DataTypeChanger datatypeChanger)
	{
		ColumnHeader columnHeader;
		String dataSetName;
		String columnName;
		int dataType;
		int destDataType;
		int columnSize;
		Object value;
		int columnCount=dataSet.getColumnCount();
		int[] sourceDataTypes=new int[columnCount];
		for (int i=0;i<columnCount;i++)
		{
			columnHeader=dataSet.getColumn(i);
			dataType=columnHeader.getDataType();
			sourceDataTypes[i]=dataType;
			if (datatypeChanger!=null)
			{
				dataSetName=dataSet.getAlias();
				columnName=columnHeader.getName();
				// The DataSet alias, not its name, is passed to the changer.
				destDataType=datatypeChanger.getDataType(dataSetName, columnName, dataType);
				if (destDataType!=dataType)
				{
					// A constant column is kept as is when the target type is 13. Every other
					// changed type replaces the header at the same index.
					columnSize=columnHeader.getDataSize();
					if (columnHeader.isConstant())
					{
						if (destDataType!=13)
						{
							value=((ConstantColumnHeader)columnHeader).getValue();
							dataSet.setColumn(i,
								new ConstantColumnHeader(columnName, value, destDataType, columnSize));
						}
					}
					else
					{
						dataSet.setColumn(i,
							new ColumnHeader(columnName,
												destDataType, columnSize));
					}
				}
			}
		}
		return sourceDataTypes;
	}
	
	private boolean isEmptyToNull;
	
	private boolean isEmptyToNull()
	{
		return isEmptyToNull;
	}
	
	/**
	 * Re-read on every readData call, so a setProperty between calls takes effect on the next
	 * read.
	 */
	private void init()
	{
		this.isEmptyToNull=getEmptyToNull();
	}
	
	/**
	 * Only an empty string in a column whose source type is 2 becomes null, and only when
	 * emptytonull is on. A null result means the cell is left unset.
	 */
	private boolean isNull(Object value, int dataType)
	{
		if ((isEmptyToNull())
				&& (dataType==2)
				&& ("".equals(value)))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * A String "true" or "false" property on this instance wins. Any other value, including a
	 * Boolean object, falls back to the system property. With neither set, the result is false.
	 */
	private boolean getEmptyToNull()
	{
		Object value=getProperty("deserializer.data.emptytonull");
		if ("true".equals(value))
		{
			return true;
		}
		else
		if ("false".equals(value))
		{
			return false;
		}
		
		return "true".equals(System.getProperty("xapi.deserializer.data.emptytonull"));
		
	}
}
