/*
 * Parses a text stream of separator-delimited records into a PlatformData holding variables and
 * datasets. The first record is a header that may name an encoding with an "SSV:" prefix. After
 * it, records are cut on the record separator by SeperatorReader and units within a record on the
 * unit separator by split. A record starting "Dataset:" opens a dataset that takes every following
 * record until an empty one. Any other non-empty record is a list of variables.
 */
package com.talrifen.xapi.tx.impl;

import com.talrifen.xapi.data.ColumnHeader;
import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.DataTypes;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.tx.DataDeserializer;
import com.talrifen.xapi.tx.DataTypeChanger;
import com.talrifen.xapi.tx.PlatformException;
import com.talrifen.xapi.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformSsvDataDeserializer implements DataDeserializer {

	private Log log = LogFactory.getLog(PlatformSsvDataDeserializer.class);

	/**
	 * Records end at this character. readHeader and the SeperatorReader built in read both stop on
	 * it.
	 */
	private char recordSeparator = 0x1e;
	/**
	 * Units inside one record are cut on this character by split.
	 */
	private char unitSeparator   = 0x1f;

	/**
	 * Every property is accepted and ignored, so the separator characters never change.
	 */
	public void setProperty(String name, Object value) {
	}

	/**
	 * The header is read as raw bytes before any Reader exists, so an encoding it declares can
	 * choose how the rest is decoded. That encoding wins over the charset argument. With neither,
	 * InputStreamReader uses the platform default. The Reader wraps the same stream, which is
	 * already positioned after the header.
	 */
	public PlatformData readData(InputStream is, DataTypeChanger dataTypeChanger, String charset) throws PlatformException {

		if (log.isDebugEnabled()) {
			try {
				// The charset is URL-encoded only for the log line; Java requires UTF-8 to be
				// supported, so the catch does not run in practice.
				log.debug("Reading data: this=" + this + ", charset=" + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null ));
			} catch (UnsupportedEncodingException e) {
				/* IGNORE */
			}
		}

		try {
			byte[]   headerBytes = readHeader(is);
			String   encoding    = findEncoding(headerBytes);

			if (encoding == null)
				encoding = charset;

			Reader reader = (encoding == null ? new InputStreamReader(is) : new InputStreamReader(is, encoding));

			return this.read(reader, dataTypeChanger);
		} catch (IOException e) {
			String contentType = "PlatformSsv";

			if (log.isErrorEnabled()) {
				log.error("Could not deserialize: contentType=" + contentType, e);
			}

			throw new PlatformException("Could not deserialize: contentType=" + contentType, e);
		}
	}
	
	/**
	 * The characters are already decoded, so the header is read only to move past it. The encoding
	 * found and the charset argument take no part in decoding.
	 */
	public PlatformData readData(Reader reader, DataTypeChanger dataTypeChanger, String charset) throws PlatformException {

		if (log.isDebugEnabled()) {
			try {
				log.debug("Reading data: this=" + this + ", charset=" + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null ));
			} catch (UnsupportedEncodingException e) {
				/* IGNORE */
			}
		}

		try {
			char[]   headerChars = readHeader(reader);
			findEncoding(headerChars);

			return this.read(reader, dataTypeChanger);
		} catch (IOException e) {
			String contentType = "PlatformSsv";

			if (log.isErrorEnabled()) {
				log.error("Could not deserialize: contentType=" + contentType, e);
			}

			throw new PlatformException("Could not deserialize: contentType=" + contentType, e);
		}
	}

	/**
	 * Empty records between blocks are skipped. readDataSet consumes records up to and including
	 * the empty record that ends a dataset, and this loop then resumes with the next record.
	 */
	private PlatformData read(Reader reader, DataTypeChanger dataTypeChanger) throws PlatformException {
		SeperatorReader recordReader = new SeperatorReader(reader, recordSeparator);
		try {
			PlatformData plData = new PlatformData();

			String nextLine = null;
			while ((nextLine = recordReader.readLine()) != null) {
				if(nextLine.length() == 0) {
					continue;
				}
				
				if(isDataSetHeader(nextLine)) {
					readDataSet(recordReader, nextLine, plData, dataTypeChanger);
				} else {
					readVariable(recordReader, nextLine, plData, dataTypeChanger);
				}
			}
			
			return plData;
		} catch (IOException e) {
			String contentType = "PlatformSsv";

			if (log.isErrorEnabled()) {
				log.error("Could not deserialize: contentType=" + contentType, e);
			}

			throw new PlatformException("Could not deserialize: contentType=" + contentType, e);
		}
	}

	/**
	 * Units take the forms "name=value", "name:type=value" or "name:type(size)=value". A unit with
	 * no '=', or with '=' as its first character, is dropped. For example, "id:int=5" gives name
	 * "id", the type from getDataType("int"), and value "5".
	 */
	private void readVariable(SeperatorReader recordReader, String nextLine, PlatformData plData, DataTypeChanger dataTypeChanger) {
		List varList = this.split(nextLine, unitSeparator);
		for(int i = 0; i < varList.size(); i++) {
			String varString = (String)varList.get(i);
			
			int equalPosition = varString.indexOf('='); 
			if(equalPosition > 0) {
				String varId = varString.substring(0, equalPosition);
				String varValue = varString.substring(equalPosition + 1);
				
				int typePosition = varId.indexOf(':');
				if(typePosition > 0) {
					String varIdName = varId.substring(0, typePosition);
					String varIdType = varId.substring(typePosition + 1);
					
					int sizePrefix = varIdType.indexOf('(');
					// When there is no '(' the search starts at index 0, but the branch below
					// needs both positions above zero, so "(" as the first type character falls to
					// the unsized branch.
					int sizeSuffix = varIdType.indexOf(')', sizePrefix + 1);
					
					// In the sized form the size text is not used and binary values are kept as
					// text.
					if(sizePrefix > 0 && sizeSuffix > 0) {
						int type = this.getDataType(varIdType.substring(0, sizePrefix));
						// The null marker becomes null only for type code 2; other types keep the
						// marker string.
						if(type == 2 && this.isNullString(varValue)) {
							varValue = null;
						}
						
						plData.addVariable(new Variable(varIdName, type, varValue));
					} else {
						int type = this.getDataType(varIdType);
						if(type == 2 && this.isNullString(varValue)) {
							varValue = null;
						}
						
						// Binary types get their value decoded from Base64 before the Variable is
						// built.
						plData.addVariable(new Variable(varIdName, type, DataTypes.isBinary(type) ? (Object) Base64.decode(varValue) : varValue));
					}
				} else {
					// A name with no type gets type code 2, and the null marker check applies.
					String varIdName = varId;
					int type = 2;
					if(this.isNullString(varValue)) {
						varValue = null;
					}
					
					plData.addVariable(new Variable(varIdName, type, varValue));
				}
			}
		}
	}

	/**
	 * The dataset name is the text after the first ':'. Data-change storing and setter index
	 * checking are switched off while rows are loaded, and each is switched back on afterwards
	 * only if it was on at the start.
	 */
	private void readDataSet(SeperatorReader recordReader, String nextLine, PlatformData plData, DataTypeChanger dataTypeChanger) throws IOException {
		String datasetName = nextLine.substring(nextLine.indexOf(':') + 1);
		DataSet dataset = new DataSet(datasetName);

		boolean storeDataChanges        = dataset.isStoreDataChanges();
		boolean checkingSetterDataIndex = dataset.isCheckingSetterDataIndex();

		if (storeDataChanges) dataset.stopStoreDataChanges();
		if (checkingSetterDataIndex) dataset.setCheckingSetterDataIndex(false);

		nextLine = null;
		while ((nextLine = recordReader.readLine()) != null) {
			// An empty record ends the dataset, and so does the end of the stream.
			if(nextLine.length() == 0) {
				break;
			}
			
			// Each record is tested as a constant header first, then as a default header, and is
			// otherwise read as a data row.
			if (isConstantColumnHeader(nextLine)) {
				readConstantColumnHeader(nextLine, dataset);
			} else if(isDefaultColumnHeader(nextLine)) {
				readDefaultColumnHeader(nextLine, dataset);
			} else {
				readDataRow(nextLine, dataset);
			}
		}

		if (storeDataChanges) dataset.startStoreDataChanges(true);
		if (checkingSetterDataIndex) dataset.setCheckingSetterDataIndex(true);

		plData.addDataSet(dataset);
	}

	/**
     * 상수 컬럼 헤더를 파싱한다.
     * @param nextLine  대상 헤더 문자열
     * @param dataset 데이터셋
     */
	private void readConstantColumnHeader(String nextLine, DataSet dataset) {
		// Each unit is "name[:type[(size)]]=value", and a unit without '=' after its first
		// character is skipped. In the sized form the size is parsed by StringUtils.toInt, falling
		// back to the type's default size, and binary values are Base64-decoded. In the unsized
		// and untyped forms the value is stored as text.
		List columnList = this.split(nextLine, unitSeparator);
		for(int i = 0; i < columnList.size(); i++) {
			String columnString = (String)columnList.get(i);
			
			int equalPosition = columnString.indexOf('=');
			if(equalPosition > 0) {
				String columnId = columnString.substring(0, equalPosition);
				String columnValue = columnString.substring(equalPosition + 1);
				
				int typePosition = columnId.indexOf(':');
				if(typePosition > 0) {
					String columnIdName = columnId.substring(0, typePosition);
					String columnIdType = columnId.substring(typePosition + 1);
					
					int sizePrefix = columnIdType.indexOf('(');
					int sizeSuffix = columnIdType.indexOf(')', sizePrefix + 1);
					
					if(sizePrefix > 0 && sizeSuffix > 0) {
						String typeString = columnIdType.substring(0, sizePrefix);
						String sizeString = columnIdType.substring(sizePrefix + 1, sizeSuffix);
						int dataType = this.getDataType(typeString);
						dataset.addConstantColumn(columnIdName, dataType, StringUtils.toInt(sizeString, DataTypes.getDefaultSize(dataType)), DataTypes.isBinary(dataType) ? (Object) Base64.decode(columnValue) : columnValue);
					} else {
						dataset.addConstantColumn(columnIdName, this.getDataType(columnIdType), columnValue);
					}
				} else {
					String columnIdName = columnId;
					dataset.addConstantColumn(columnIdName, 2, columnValue);
				}
			}
		}
	}

	/**
     * 기본 컬럼 헤더를 파싱한다.
     * @param nextLine  대상 헤더 문자열
     * @param dataset 데이터셋
     */
	private void readDefaultColumnHeader(String nextLine, DataSet dataset) {
		// For example, "_RowType_<US>id:int<US>memo:string(256)" inserts id at index 0 and memo at
		// index 1 with size 256. If the size text is not numeric, memo gets the type's default
		// size. Columns keep the order they have in the record.
		Iterator columnIter = this.split(nextLine, unitSeparator).iterator();
		
		//Rowtype 제외
		columnIter.next();
		
		int columnIndex = 0;
		for(;columnIter.hasNext();) {
			String columnString = (String)columnIter.next();
			
			int typePosition = columnString.indexOf(':');
			if(typePosition > 0) {
				String columnIdName = columnString.substring(0, typePosition);
				String columnIdType = columnString.substring(typePosition + 1);
				
				int sizePrefix = columnIdType.indexOf('(');
				int sizeSuffix = columnIdType.indexOf(')', sizePrefix + 1);
				
				if(sizePrefix > 0 && sizeSuffix > 0) {
					String typeString = columnIdType.substring(0, sizePrefix);
					String sizeString = columnIdType.substring(sizePrefix + 1, sizeSuffix);
					int dataType = this.getDataType(typeString);
					int typeSize = StringUtils.toInt(sizeString, DataTypes.getDefaultSize(dataType));
					dataset.insertColumn(columnIndex, new ColumnHeader(columnIdName, dataType, typeSize));
				} else {
					int dataType = this.getDataType(columnIdType);
					dataset.insertColumn(columnIndex, new ColumnHeader(columnIdName, dataType));
				}
			} else {
				dataset.insertColumn(columnIndex, new ColumnHeader(columnString, 2));
			}
			
			columnIndex++;
		}
	}

	/**
     * 행 데이터를 파싱한다.
     * @param nextLine  대상 행 문자열
     * @param dataset 데이터셋
     */
	private void readDataRow(String nextLine, DataSet dataset) {
		// split never returns an empty list, so this first next() always yields the one-letter
		// change type.
		Iterator columnIter = this.split(nextLine, unitSeparator).iterator();
		
		//Change type
		String changeType = (String)columnIter.next();
		if(changeType.length() == 1) {
			char changeTypeChar = changeType.charAt(0);
			
			// 'O' writes saved values into the row added most recently, not into a new row.
			if(changeTypeChar == 'O') {
				int row = dataset.getRowCount() - 1;
				int columnCount = dataset.getColumnCount();
				int columnIndex = 0;
				
				// Units beyond the column count are ignored. When there are fewer units, the
				// remaining columns are left unset.
				for(;columnIter.hasNext() && columnIndex < columnCount; columnIndex++) {
					Object columnData = columnIter.next();
					// A missing value or the null marker becomes null, and non-null values in
					// binary columns are Base64-decoded.
					if(this.isNullString(columnData)) {
						columnData = null;
					}
					
					if(DataTypes.isBinary(dataset.getColumnDataType(columnIndex)) && columnData != null) {
						dataset.setSavedData(row, columnIndex, Base64.decode(columnData.toString()));
					} else {
						dataset.setSavedData(row, columnIndex, columnData);
					}						
				}
			} else if(changeTypeChar == 'N' || changeTypeChar == 'I' || changeTypeChar == 'U' || changeTypeChar == 'D') {
				int row = dataset.newRow();
				int columnCount = dataset.getColumnCount();	
				int columnIndex = 0;
				
				for(;columnIter.hasNext() && columnIndex < columnCount; columnIndex++) {
					Object columnData = columnIter.next();
					if(this.isNullString(columnData)) {
						columnData = null;
					}
					if(DataTypes.isBinary(dataset.getColumnDataType(columnIndex)) && columnData != null) {
						dataset.set(row, columnIndex, Base64.decode(columnData.toString()));
					} else {
						dataset.set(row, columnIndex, columnData);
					}
				}
				
				if(changeTypeChar == 'N') {
					dataset.setRowType(row, DataSet.ROW_TYPE_NORMAL);
				} else if(changeTypeChar == 'I') {
					dataset.setRowType(row, DataSet.ROW_TYPE_INSERTED);
				} else if(changeTypeChar == 'U') {
					dataset.setRowType(row, DataSet.ROW_TYPE_UPDATED);
				} else if(changeTypeChar == 'D') {
					dataset.setRowType(row, DataSet.ROW_TYPE_DELETED);
				}
			}
		} else {
			// A change type that is empty or longer than one character only produces warnings, and
			// the row is skipped.
			if (log.isWarnEnabled()) {
				int rowCount = dataset.getRowCount();
				log.warn("Invalid SSV row type: rowType=" + changeType + ", rowCount=" + rowCount);
				log.warn("Invalid SSV row type: str=" + nextLine);
			}
		}		
	}

	private boolean isConstantColumnHeader(String text) {
		return text.startsWith("_Const_");
	}

	private boolean isDefaultColumnHeader(String text) {
		return text.startsWith("_RowType_");
	}

	private boolean isDataSetHeader(String text) {
		return text.startsWith("Dataset:");
	}

	/**
	 * Bytes are read one at a time up to and including the record separator or the end of the
	 * stream, so the stream is left at the first record after the header.
	 */
	private byte[] readHeader(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int c = -1;
		while (true) {
			c = is.read();
			baos.write(c);

			// The terminating value is written into the array too. findEncoding's trim removes the
			// record separator, because trim strips characters at or below the space character.
			if (c == -1 || c == this.recordSeparator) {
				break;
			}
		}

		baos.close();

		return baos.toByteArray();
	}
	
	private char[] readHeader(Reader reader) throws IOException {
		CharArrayWriter caws = new CharArrayWriter();

		int c = -1;
		while (true) {
			c = reader.read();
			caws.write(c);

			if (c == -1 || c == this.recordSeparator) {
				break;
			}
		}

		caws.close();

		return caws.toCharArray();
	}

	/**
	 * The bytes are turned into a String with the platform default charset, which is enough for
	 * matching the "SSV:" prefix.
	 */
	private String findEncoding(byte[] headerBytes) {
		return findEncoding(new String(headerBytes));
	}
	
	private String findEncoding(char[] headerChars) {
		return findEncoding(new String(headerChars));
	}
	
	/**
	 * An encoding is returned only when the header starts with "SSV:". For example, "SSV:utf-8"
	 * followed by the record separator gives "utf-8" after trim. A header of just "SSV:" gives
	 * null.
	 */
	private String findEncoding(String header) {
		String encoding = null;

		String encodingPrefix = "SSV:";
		int index = header.indexOf(encodingPrefix);
		
		if (index == 0) {
			encoding = header.substring(index + encodingPrefix.length(), header.length());
			encoding = encoding.trim();
			if (encoding.length() <= 0) {
				encoding = null;
			}
		}

		return encoding;
	}

	/**
	 * Empty units are kept, so "a<US><US>b" gives ["a", "", "b"]. A trailing separator adds a
	 * trailing empty unit, and empty text gives [""].
	 */
	private List split(String text, char separator){
		int fromIndex = 0;
		int index = -1;
		List columnList = new ArrayList();
		
		for(;;) {
			index = text.indexOf(separator, fromIndex);
			if(index == -1) {
				break;
			} else {
				columnList.add(text.substring(fromIndex, index));
				fromIndex = index + 1;
			}
		}
		
		columnList.add(text.substring(fromIndex));
		
		return columnList;
	}

	/**
	 * "binary" and "float" are matched regardless of case and mapped directly to codes 12 and 7.
	 * Every other name goes through DataTypes.toIntType.
	 */
	private int getDataType(String typeString) {
		int type;
		
		if("binary".equalsIgnoreCase(typeString)) {
			type = 12;
		} else if("float".equalsIgnoreCase(typeString)) {
			type = 7;
		} else {
			type = DataTypes.toIntType(typeString);
		}
		
		return type; 
	}
	
	/**
	 * A value counts as null only when it is exactly the single character 0x03.
	 */
	private boolean isNullString(String value) {
		boolean isNullString = false;
		
		if(value.length() == 1) {
			if(value.charAt(0) == 0x03) {
				isNullString = true;
			}
		}
		
		return isNullString;
	}
	
	/**
	 * This overload also treats a Java null as null, and any non-String value as not null.
	 */
	private boolean isNullString(Object value) {
		boolean isNullString = false;
		
		if(value == null) {
			isNullString = true;
		} else {
			if(value instanceof String) {
				String s = (String)value;
				if(s.length() == 1) {
					if(s.charAt(0) == 0x03) {
						isNullString = true;
					}
				}
			}
		}
		
		return isNullString;
	}
}
