/*
 * Decodes a big-endian binary stream into a PlatformData that holds top-level variables and named
 * data sets. readData wraps read, which takes a block count, parses one variable list, then block
 * count minus one data sets, and finally drains any remaining bytes. Each data set is parsed in
 * three phases: constant column headers, ordinary column headers, then rows whose values arrive in
 * case-insensitive column-name order. A DataTypeChanger may retype columns between the header and
 * row phases, and string or byte values bound for type 13 columns are spooled to temp files whose
 * paths are stored instead. Each value is a 16-bit tag followed by a payload, and lengths use the
 * one-or-two-short encoding of readLength.
 */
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps a lazily allocated copy buffer in an instance field, so one instance carries state across
 * readData calls.
 */
public class MiBinaryDataDeserializer implements DataDeserializer {

    /**
     * Every debug line below is guarded by isDebugEnabled, so names are URL-encoded for the log
     * only when debug logging is on.
     */
    private Log log = LogFactory.getLog(MiBinaryDataDeserializer.class);

    /**
     * All names and string payloads are decoded with this charset, whatever charset is passed to
     * readData, and log text is URL-encoded with it.
     */
    private static final String CHARSET = "UTF-8";

    //======================================================================
    // MiDecimal
    //======================================================================
    private static final double HALF_SECOND = 0.5d / (60 * 60 * 24);
    
    private static final long MIN_DATE = 0;
    /**
     * Largest day count toDate accepts; any value above it, or below zero, becomes a null Date.
     */
    private static final long MAX_DATE = 3652424;
                
    /**
     * Cumulative days at the end of each month of a 365-day year, with index 0 as zero; toDate
     * picks the month m where MONTH_DAYS[m-1] < dayOfYear <= MONTH_DAYS[m].
     */
    private static final int MONTH_DAYS[] = new int[] {
            0,
            31,
            59,
            90,
            120,
            151,
            181,
            212,
            243,
            273,
            304,
            334,
            365
    };
    
    /**
     * Chunk size for spooling values to files, and the starting capacity in readBytes, so a large
     * declared length is not allocated in one step.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Prefix and suffix for File.createTempFile when a value is spooled to disk; this class does
     * not delete those files.
     */
    private static final String PREFIX_FILE = "xapi_";
    private static final String SUFFIX_FILE = ".tmp";

    /**
     * Copy buffer handed out by getBuffer; it stays null until the first value is spooled to a
     * file.
     */
    private byte[] buffer;

    public MiBinaryDataDeserializer() {
    }

    /**
     * Accepts and ignores every property, so no setting changes how this deserializer reads.
     */
    public void setProperty(String name, Object value) {
        
    }

    /**
     * Only the stream and the changer drive decoding; charset appears solely in the debug log,
     * because all text is decoded as UTF-8.
     */
    public PlatformData readData(InputStream stream, DataTypeChanger changer, String charset) throws PlatformException {

        if (log.isDebugEnabled()) {
            try {
                log.debug("Reading data: this=" + this + ", charset="
                    + (charset != null ? URLEncoder.encode(charset, CHARSET) : null));
            } catch (UnsupportedEncodingException exception) {
                // Ignore
            }
        }

        // Any IOException from parsing ends here, including an EOFException from truncated input;
        // partial results are dropped and the cause is kept in the PlatformException.
        try {
            return read(stream, changer);
        } catch (IOException exception) {
            String contentType = "MiBinary";

            if (log.isErrorEnabled()) {
                log.error("Could not deserialize: contentType=" + contentType, exception);
            }

            throw new PlatformException("Could not deserialize: contentType=" + contentType, exception);
        }
    }
    
    /**
     * The format is binary, so character input is always rejected with an unchecked exception
     * rather than a PlatformException.
     */
    public PlatformData readData(Reader reader, DataTypeChanger changer, String charset) throws PlatformException {

        throw new UnsupportedOperationException("Unsupported content type: " + "MiBinary");
    }

    private PlatformData read(InputStream stream, DataTypeChanger changer) throws IOException {

        // Reuses the caller's DataInputStream when given one, so no second wrapper sits over it;
        // every multi-byte read below is big-endian.
        DataInputStream dataStream = stream instanceof DataInputStream ? (DataInputStream) stream : new DataInputStream(stream);

        PlatformData platformData = new PlatformData();

        // The block count includes the variable list: a count of 3 means one variable list
        // followed by two data sets, and a count of 1 or less reads no data sets.
        short blockCount = dataStream.readShort();

        readVariableList(dataStream, platformData, changer);

        for (int i = 0 ; i < blockCount - 1; i++) {
			readDataSet(dataStream, platformData, changer, i);
		}

        // Consumes and logs any bytes left after the last block before the result is returned.
        readUnknown(dataStream);

        return platformData;

    }

    //======================================================================
    // VariableList (KVariantList)
    //======================================================================


    private void readVariableList(DataInputStream stream, PlatformData platformData, DataTypeChanger changer) throws IOException {

        short mark;        // unsigned short   KVariantList   0xfe10(-496)
        short version;    // unsigned short   버전 0x0FA0(4000)
        int size;
        short count;        // unsigned short   변수 갯수

        mark = stream.readShort();
        version = stream.readShort();
        // size is read to keep the stream aligned with the header layout, but it is used only in
        // the debug log; variables are parsed one by one instead.
        size = readLength(stream);
        count = stream.readShort();

        if (log.isDebugEnabled()) {
            log.debug("Reading VariableList: mark=0x"
                + Integer.toHexString(mark)
                + ", version=" + version
                + ", size=" + size
                + ", count=" + count);
        }
        
        // Check mark
        if (mark != (short) 0xfe10) {
            // Mark and version are checked only after all four header fields are read, so 8 or 10
            // bytes have already been consumed when this throws.
            throw new IOException("Invalid VariableList mark: 0x" + Integer.toHexString(mark));
        }
        
        // Check version
        if (version != (short) 0x0fa0) {
            throw new IOException("Invalid version: " + version);
        }

        // Variables are added in stream order, and each readVariable call consumes exactly one
        // name and one tagged value.
        for (int i = 0; i < count; i++) {
			readVariable(stream, platformData, changer, i);
		}
    }

    /**
     * Layout is a short name length, the UTF-8 name bytes, a short variant tag, then that tag's
     * payload. variantTypeToDataType maps an unknown tag to 0, but readValue then throws for it,
     * so an unknown tag still fails the whole read.
     */
    private void readVariable(DataInputStream stream, PlatformData platformData, DataTypeChanger changer, int index) throws IOException {

        short nameSize;    // unsigned short   변수명 길이
        byte[] bytes;       // byte[]           변수명
        String name;
        short type;        // unsigned short   변수의 데이터 타입
        int dataType;
        Object value;

        // A name length with its high bit set is negative, and readBytes throws for it; name
        // lengths have no long form, unlike readLength values.
        nameSize = stream.readShort();
        bytes = readBytes(stream, nameSize);
        name = new String(bytes, CHARSET);
        type = stream.readShort();
        dataType = variantTypeToDataType(type);
        value = readValue(stream, type);

        if (log.isDebugEnabled()) {
            try {
                log.debug("Reading Variable: index=" + index
                    + ", length=" + nameSize
                    + ", name=" + URLEncoder.encode(name, CHARSET)
                    + ", type=" + type
                    + ", dataType=" + dataType);
            } catch (UnsupportedEncodingException exception) {
                // Ignore
            }
        }

        // The variable takes the type derived from the tag and then the decoded value; for
        // example, tag 0x0003 gives data type 3 and an Integer.
        Variable variable = new Variable(name, dataType);
        variable.set(value);

        platformData.addVariable(variable);
    }

    //======================================================================
    // DataSet (KVariantDataSet)
    //======================================================================


    private void readDataSet(DataInputStream stream, PlatformData platformData, DataTypeChanger changer, int index) throws IOException {
        
        short mark;            // unsigned short   KVariantDataSet->KVariant   0xfe01(-511)
        short version;        // unsigned short   버전 0x0FA0(4000)
        int size;            // unsigned longint a datasetList의 dataSet 모든 바이트합
        short nameLength;            // unsigned short   데이터셋 이름길이
        String name;         // byte[] 데이터셋 이름

        // The local readShort is used instead of DataInputStream.readShort, so end of stream
        // yields -1 instead of an EOFException; in that case nothing is added for this block.
        if ((mark = readShort(stream)) == -1) {    // End of data
            if (log.isDebugEnabled()) {
                log.debug("Reading DataSet: mark=-1");
            }
            return;
        }
        
        version = stream.readShort();
        size = readLength(stream);
        nameLength = stream.readShort();
        name = new String(readBytes(stream, nameLength), CHARSET);

        if (log.isDebugEnabled()) {
            try {
                log.debug("Reading DataSet: index=" + index
                    + ", mark=0x"
                    + URLEncoder.encode(Integer.toHexString(mark), CHARSET)
                    + ", version=" + version
                    + ", size=" + size
                    + ", name=" + URLEncoder.encode(name, CHARSET));
            } catch (UnsupportedEncodingException exception) {
                // Ignore
            }
        }

        // Check mark
        if (mark != (short) 0xfe01) {
            throw new IOException("Invalid DataSet mark: 0x" + Integer.toHexString(mark));
        }
        
        // Check version
        if (version != (short) 0x0fa0) {
            throw new IOException("Invalid version: " + version);
        }

        // Remembers whether change tracking and setter index checking were on, and switches them
        // off for the bulk load. Only the flags that were on are switched back on at the end. If a
        // read below throws, they stay off, but the data set is never added to platformData.
        DataSet dataSet = new DataSet(name);
        boolean storeDataChanges = dataSet.isStoreDataChanges();
        boolean checkingSetterDataIndex = dataSet.isCheckingSetterDataIndex();
        if (storeDataChanges) {
            dataSet.stopStoreDataChanges();
        }
        if (checkingSetterDataIndex) {
            dataSet.setCheckingSetterDataIndex(false);
        }

        // Read ConstantColumnHeader
        readConstantColumnHeaders(stream, dataSet);

        // Read DefaultColumnHeader
        readDefaultColumnHeaders(stream, dataSet);

        // Read DataRow
        int[] sourceDataTypes = getSourceDataTypes(dataSet, changer);
        // getSourceDataTypes must run after both header lists are in place and before the rows. It
        // records the stream's types and may replace headers, and readDataRows then reads the
        // replaced headers as the target types.
        readDataRows(stream, dataSet, sourceDataTypes);

        if (storeDataChanges) {
            dataSet.startStoreDataChanges(true);
        }
        if (checkingSetterDataIndex) {
            dataSet.setCheckingSetterDataIndex(true);
        }
        // The data set is added only after all of its rows are read and the flags are restored.
        platformData.addDataSet(dataSet);
    }

    /**
     * Each column is a short name length and UTF-8 name, a short column type code, a short size
     * and a short mask. Column type codes use their own numbering and go through
     * columnTypeToDataType, not variantTypeToDataType.
     */
    private void readDefaultColumnHeaders(DataInputStream stream, DataSet dataSet) throws IOException {

        short count;         // unsigned short   데이터셋 컬럼 갯수
        String name;         // byte[] String   컬럼 이름
        short type;
        short dataSize;        // unsigned short   컬럼 size
        short mask;            // unsigned short   필드타입(0x60 부가정보가 추가되어 있는 필드)

        count = stream.readShort();
        for (int i = 0; i < count; i++) {
			name = new String(readBytes(stream, stream.readShort()), CHARSET);
			type = stream.readShort();
			dataSize = stream.readShort();

			int dataType = columnTypeToDataType(type);
			mask = stream.readShort();
			// 부가정보
			if ((mask & 0xf0) == 0x60) {
				// When bits 4 to 7 of the mask equal 6 (mask 0x0061, for example), an extra
				// length-prefixed string follows. It is read only to keep the stream aligned and
				// is not stored on the column.
				short infoLength = stream.readShort();
				String info = new String(readBytes(stream, infoLength), CHARSET);
				dataSet.addColumn(name, dataType, dataSize);
			} else {
				dataSet.addColumn(name, dataType, dataSize);
			}
		}
    }

    /**
     * The constant list has its own header with the same mark and version as the variable list,
     * and its byte length is read and discarded. Each entry is a name and a tagged value, stored
     * with the default size for its data type.
     */
    private void readConstantColumnHeaders(DataInputStream stream, DataSet dataSet) throws IOException {

        short mark;                // unsigned short       KVariantList   0xfe10(-496)
        short version;            // unsigned short   버전 0x0FA0(4000)
        short count;                // unsigned short       컬럼 갯수

        mark = stream.readShort();
        version = stream.readShort();
        readLength(stream);            // unsigned longint a ConstantColumnList의 전체 바이트 합
        count = stream.readShort();
        
        // Check mark
        if (mark != (short) 0xfe10) {
            throw new IOException("Invalid ConstantColumnHeader mark: 0x" + Integer.toHexString(mark));
        }
        
        // Check version
        if (version != (short) 0x0fa0) {
            throw new IOException("Invalid version: " + version);
        }

        for (int i = 0; i < count; i++) {
            short keySize;    // unsigned short       상수 컬럼명 길이
            String key;        // char[]               상수 컬럼명
            short type;            // unsigned short         타입
            int dataType;
            Object value;
            keySize = stream.readShort();
            key = new String(readBytes(stream, keySize), CHARSET);
            type = stream.readShort();
            dataType = variantTypeToDataType(type);
            value = readValue(stream, type);
            dataSet.addConstantColumn(key, dataType, DataTypes.getDefaultSize(dataType), value);
            
        }

    }

    /**
     * Rows repeat until a header with length 0 and row type 0. Each row gives a count of values
     * for the first count columns in sorted name order, so a short row leaves its trailing columns
     * unset. Row type 8 builds a removed row. Other types build a normal row: 2 marks it inserted,
     * and 4 marks it updated and is followed by saved values.
     */
    private void readDataRows(DataInputStream stream, DataSet dataSet, int[] sourceDataTypes) throws IOException {

        int size;        // unsigned longint 한 row의 길이
        int i = 0;
        short rowType;    // unsigned short   0(KVDSrowAdd), 1(KVDSrowChanged)
        short count;        // unsigned short   데이터셋의 비 상수 컬럼 갯수

        // indexList[j] is the data set column index for the j-th value in a row; constant columns
        // are excluded because their values came with the header.
        int[] indexList = getColumnIndexes(dataSet);
        int columnCount = indexList.length;        // unsigned short   데이터셋의 비 상수 컬럼 갯수

        // 컬럼 데이터 타입을 초기화한다.

        int[] ctypes = new int[columnCount];
        // ctypes is indexed by row position j and holds each column's current type, which is the
        // changer's type if getSourceDataTypes replaced the header. sourceDataTypes is indexed by
        // column index and holds the type as parsed from the stream.
        for (int j = 0; j < ctypes.length; j++) {
            ColumnHeader header = dataSet.getColumn(indexList[j]);
            ctypes[j] = header.getDataType();
        }
        int sourceDataType, targetDataType;

        while (true) {
			// size is the row's byte length; it is not used to skip data, because each value is
			// parsed by its own tag.
			size = readLength(stream);
			rowType = stream.readShort();

			// Finish
			if (size == 0 && rowType == 0) {
				if (log.isDebugEnabled()) {
					log.debug("Finish reading rows: i=" + i + ", size=" + size
							+ ", rowType=0x" + Integer.toHexString(rowType));
				}
				break;
			}
			count = stream.readShort();
			// A count of 3 with 5 non-constant columns fills the first three sorted columns. A
			// count above the column count throws, and a negative count reads no values.
			if (count > columnCount) {
				throw new IOException("Invalid column count: " + count);
			}

			Object data = null;
			int rowIndex = -1;

			if (rowType == 8) {
				rowIndex = dataSet.newRemovedRow();

				for (int j = 0; j < count; j++) {
					int columnIndex = indexList[j];
					targetDataType = ctypes[j];
					sourceDataType = sourceDataTypes[columnIndex];
					data = null;
					// A column retyped to 13 whose stream type is 2 or 12 (the types the string
					// and byte-array tags map to) has its payload copied to a new temp file, and
					// the file's absolute path becomes the cell value. A type 13 column with any
					// other stream type has its value consumed and its cell set to null.
					if (targetDataType == 13) {
						if (sourceDataType == 2 || sourceDataType == 12) {
							File file = File.createTempFile(PREFIX_FILE, SUFFIX_FILE);
							readValueToFile(stream, file); // make temp file
							data = file.getAbsolutePath();
						} else {
							readValue(stream); // read past other values
						}
					} else {
						data = readValue(stream);
					}
					dataSet.setRemovedData(rowIndex, columnIndex, data);
				}
			} else {
				rowIndex = dataSet.newRow();

				for (int j = 0; j < count; j++) {
					int columnIndex = indexList[j];
					targetDataType = ctypes[j];
					sourceDataType = sourceDataTypes[columnIndex];
					data = null;
					if (targetDataType == 13) {
						// Same three-way rule as for removed rows, applied to a new row through
						// dataSet.set.
						if (sourceDataType == 2 || sourceDataType == 12) {
							File file = File.createTempFile(PREFIX_FILE, SUFFIX_FILE);
							readValueToFile(stream, file); // make temp file
							data = file.getAbsolutePath();
						} else {
							readValue(stream); // read past other values
						}
					} else {
						data = readValue(stream);
					}
					dataSet.set(rowIndex, columnIndex, data);
				}

				// Row types 0 and 1 keep whatever type newRow assigns, as does any type other than
				// 2 and 4.
				if (rowType == 0 || rowType == 1) {
					// Nothing to do
				} else if (rowType == 2) {
					dataSet.setRowType(rowIndex, DataSet.ROW_TYPE_INSERTED);
				} else if (rowType == 4) {
					dataSet.setRowType(rowIndex, DataSet.ROW_TYPE_UPDATED);
					// After the current values, an updated row carries a short count and then the
					// saved values. savedCount is only tested for sign: when it is zero or more,
					// one saved value is read for each of the same count columns.
					short savedCount = stream.readShort();
					if (savedCount >= 0) {
						for (int j = 0; j < count; j++) {
							int columnIndex = indexList[j];
							sourceDataType = sourceDataTypes[columnIndex];
							targetDataType = ctypes[j];
							data = null;
							if (targetDataType == 13) {
								if (sourceDataType == 2 || sourceDataType == 12) {
									File file = File.createTempFile(PREFIX_FILE, SUFFIX_FILE);
									readValueToFile(stream, file); // make temp file
									data = file.getAbsolutePath();
								} else {
									readValue(stream); // read past other values
								}
							} else {
								data = readValue(stream);
							}
							dataSet.setSavedData(rowIndex, columnIndex, data);
						}
					}
				}
			}
			// i counts rows only for the final debug message.
			i++;
		}
    }

    //======================================================================
    // Data Type
    //======================================================================

    private Object readValue(DataInputStream stream) throws IOException {

        // Reads the two-byte tag that precedes every row value, then decodes its payload.
        return readValue(stream, stream.readShort());
    }
    
    /**
     * Decodes one payload for the given tag. Any tag not listed throws, so an unknown tag stops
     * the whole read rather than being skipped.
     */
    private Object readValue(DataInputStream stream, short type) throws IOException {

        Object value;

        switch(type) {
        case 0x0000: // NULL
            value = null;
            break;
            
        case 0x0003: // KVariantInt
            value = new Integer(stream.readInt());
            break;
            
        case 0x0005: // KVariantDouble
            value = new Double(stream.readDouble());
            break;
            
        case 0x0006: // KVariantDecimal
            // hi and lo form one 64-bit integer in units of 0.0001; hi 0 and lo 150000 give
            // 15.0000.
            int hi = stream.readInt();         // unsigned longint 정수 upper 4byte
            int lo = stream.readInt();         // unsigned longint 정수 lower 4byte
            value = new BigDecimal(toDecimalStr(hi, lo));
            break;

        case 0x0007: // KVariantMiDecimal
            // The payload is a day-count double turned into a Date, or null when it is out of
            // range.
            value = toDate(stream.readDouble());
            break;
            
        case 0x0008: // KVariantColumnString
            // String and byte-array lengths go through readLength, so they may exceed 32767 bytes,
            // unlike names.
            int length = readLength(stream);           // unsigned longint 문자열 길이
            byte[] bytes = readBytes(stream, length);  // byte[]           문자열
            value = new String(bytes, CHARSET);
            break;
            
        case 0x000D: // KVariantColumnByteArray
            value = readBytes(stream, readLength(stream));
            break;
            
        default:
            throw new IOException("Invalid data type: 0x" + Integer.toHexString(type));
        }

        return value;
    }

    private void readValueToFile(DataInputStream stream, File file) throws IOException {
        
        // Reads the value's tag first, then streams its payload into the file.
        readValueToFile(stream, stream.readShort(), file);
    }

    /**
     * Copies a string or byte-array payload straight to the file in BUFFER_SIZE chunks, so a large
     * value is never held in memory whole, and string bytes are written without decoding. Any
     * other non-null tag throws before the file is opened. The null tag leaves the caller's
     * freshly created temp file empty.
     */
    private void readValueToFile(DataInputStream stream, short type, File file) throws IOException {

        if (type == (short) 0x0000) {
            return; // a null value leaves the file empty
        }
        if (type != (short) 0x0008 && type != (short) 0x000d) {
            throw new IOException("Invalid data type: 0x" + Integer.toHexString(type));
        }

        int length = readLength(stream);           // unsigned longint 문자열 길이
        
        byte[] bytes = getBuffer();
        int bufferLength = bytes.length;
        int readLength;
        int totalReadLength = 0;
        
        FileOutputStream fileStream = new FileOutputStream(file);
        try {
            do {
                // Each pass asks for at most the remaining length or the buffer size; with length
                // 10000 the reads request 4096, 4096, then 1808, or more passes if read returns
                // fewer bytes. A length of 0 makes one zero-byte read and exits.
                readLength = length - totalReadLength;
                if (readLength > bufferLength) {
                    readLength = bufferLength;
                }
                readLength = stream.read(bytes, 0, readLength); 
                if (readLength == -1) {
                    throw new EOFException();
                }
                fileStream.write(bytes, 0, readLength);
                totalReadLength += readLength;
            } while (totalReadLength != length);
            if (log.isDebugEnabled()) {
                log.debug("Saving data to file:"
                    + " type=" + type
                    + ", file=" + file);
            }
        } finally {
            // Closing in finally releases the file handle even when EOFException is thrown; the
            // partly written file remains on disk.
            fileStream.close();
        }
    }

    /**
     * A length is one big-endian short when its top bit is clear, giving 0 to 32767; otherwise it
     * is two shorts whose low 31 bits form the value. For example, bytes 80 01 00 10 give orderH
     * 0x8001 and orderL 0x0010, and (0x80010000 | 0x0010) & 0x7fffffff is 65552.
     */
    private int readLength(DataInputStream stream) throws IOException {

        short orderH = stream.readShort();        // unsigned short   MiBinary ordered length - Upper 2byte

        // SHORT
        if ((orderH & 0x8000) == 0) {
            return orderH;
        }
        short orderL = stream.readShort();        // unsigned short   MiBinary ordered length - Lower 2byte

        // INT
        return ((orderH << 16) & 0xffff0000 |
                orderL & 0xffff) & 0x7fffffff;
    }
    
    /**
     * Returns an array of exactly length bytes. Capacity starts at min(length, 4096) and doubles
     * only when full, capped at length, so a declared length of 10000 grows 4096, 8192, 10000.
     * Memory thus follows the bytes actually received rather than the declared length. A length of
     * 0 returns an empty array, and fewer bytes than declared raise EOFException.
     */
    private byte[] readBytes(DataInputStream stream, int length) throws IOException {

        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }

        byte[] bytes = new byte[Math.min(length, BUFFER_SIZE)];
        
        int readLength = 0;
        int totalReadLength = 0;

        while (totalReadLength < length) {
            if (totalReadLength == bytes.length) {
                bytes = Arrays.copyOf(bytes, (int) Math.min((long) length, (long) bytes.length * 2));
            }
            // read may return fewer bytes than requested, so each pass fills on from the current
            // offset.
            readLength = stream.read(bytes, totalReadLength, bytes.length - totalReadLength); 
            if (readLength == -1) {
                throw new EOFException();
            }
            totalReadLength += readLength;
        }
        
        return bytes;
    }

    //======================================================================
    // 데이터셋 명령의 Disalias List 중 실제 데이터를 요청하는 컬럼만 
    // 정렬&배열로 만들어 반환한다.
    //======================================================================   

    private int[] getSourceDataTypes(DataSet dataSet, DataTypeChanger changer) {
        
        // Returns each column's type as parsed, indexed by column position. If there is a changer,
        // it is asked for a new type for each column, keyed by the data set's alias and the column
        // name. A column whose type changes gets a fresh header with the same name and size, plus
        // the same value for constant columns, so later header lookups see the new type.
        int columnCount = dataSet.getColumnCount();
        int[] sourceDataTypes = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            ColumnHeader header = dataSet.getColumn(i);
            int type = header.getDataType();
            sourceDataTypes[i] = type;
            if (changer != null) {
                String dataSetName = dataSet.getAlias();
                String columnName = header.getName();
                int changedType = changer.getDataType(dataSetName, columnName, type);
                if (type != changedType) {
                    int columnSize = header.getDataSize();
                    ColumnHeader changedHeader;
                    if (header.isConstant()) {
                        ConstantColumnHeader constantHeader = (ConstantColumnHeader) header;
                        Object value = constantHeader.getValue();
                        changedHeader = new ConstantColumnHeader(columnName, value, changedType, columnSize);
                    } else {
                        changedHeader = new ColumnHeader(columnName, changedType, columnSize);
                    }
                    dataSet.setColumn(i, changedHeader);
                }
            }
        }
        return sourceDataTypes;
    }

    private int[] getColumnIndexes(DataSet dataSet) {
        
        // Returns the indexes of non-constant columns ordered by name ignoring case, which is the
        // order in which row values arrive; columns "b", "A", "c" at positions 0, 1, 2 give [1, 0,
        // 2].
        List columnNames = new ArrayList();

        int columnCount = dataSet.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            ColumnHeader columnHeader = dataSet.getColumn(i);
            if (columnHeader.isConstant()) {
                continue;
            }
            columnNames.add(columnHeader.getName());
        }
        
        // Column names sorted case-insensitively
        List sortedColumnNames = new ArrayList();
        // Insertion sort: each name goes before the first placed name that compares greater
        // ignoring case, or else at the end, so names equal ignoring case keep their header order.
        for (Iterator iterator = columnNames.iterator(); iterator.hasNext();) {
            String element = iterator.next().toString();
            int k = 0;
            int sortedSize = sortedColumnNames.size();
            for (int j = 0; j < sortedSize; j++, k++) {
                String sortedElement = sortedColumnNames.get(j).toString();
                if (element.compareToIgnoreCase(sortedElement) < 0) {
                    sortedColumnNames.add(k, element);
                    break;
                }        
            }
            // k reaches sortedSize only when the loop ran without a break, meaning the name is not
            // less than any placed name.
            if (k == sortedSize) {
                sortedColumnNames.add(element);
            }
        }

        int[] indexes = new int[sortedColumnNames.size()];
        for(int i = 0; i < indexes.length; i++) {
            // Positions are looked up again by name through indexOfColumn.
            indexes[i] = dataSet.indexOfColumn(sortedColumnNames.get(i).toString());
        }

        return indexes;
    }

    /**
     * Maps the variant tags readValue knows to data types; an unknown tag maps to 0, the same as
     * the null tag.
     */
    private int variantTypeToDataType(short type) {

        int dataType;

        switch(type) {
        case 0x0000:
            dataType = 0;
            break;
        case 0x0003:
            dataType = 3;
            break;
        case 0x0005:
            dataType = 7;
            break;
        case 0x0006:
            dataType = 8;
            break;
        case 0x0007:
            dataType = 11;
            break;
        case 0x0008:
            dataType = 2;
            break;
        case 0x000D:
            dataType = 12;
            break;
        default:
            dataType = 0;
        }
                
        return dataType;
    }

    /**
     * Column header codes are numbered differently from variant tags: column code 0x02 and variant
     * tag 0x0003 both give 3, and codes 0x01 and 0x0A to 0x0C all give 2. Unlisted codes map to 0.
     */
    private int columnTypeToDataType(short type) {

        int dataType;

        switch(type) {
        case 0x0000:
            dataType = 0;
            break;
        case 0x0001:
            dataType = 2;
            break;
        case 0x0A:
            dataType = 2;
            break;
        case 0x0A + 1:
            dataType = 2;
            break;
        case 0x0A + 2:
            dataType = 2;
            break;
        case 0x02:
            dataType = 3;
            break;
        case 0x04:
            dataType = 7;
            break;
        case 0x05:
            dataType = 8;
            break;
        case 0x08:
            dataType = 11;
            break;
        case 0x09:
            dataType = 12;
            break;
        default:
            dataType = 0;
        }

        return dataType;
    }

    private void readUnknown(DataInputStream stream) throws IOException {

        // Runs only when available reports readable bytes, then reads byte by byte until read
        // returns -1, logging each byte and the final -1 at debug level.
        if (stream.available() > 0) {
            int i = 0;
            int ch;
            while (true) {
                ch = stream.read();
                if (log.isDebugEnabled()) {
                    log.debug("Unknown data: " + "ch[" + i + "]=0x"
                        + Integer.toHexString(ch));
                }
                if (ch == -1) {
                    break;
                }
                i++;
            }
        }
    }

    /**
     * Reads two bytes as a big-endian short but returns -1 instead of throwing when either byte is
     * missing; bytes FE 01 give (short) 0xfe01.
     */
    private short readShort(InputStream stream) throws IOException {
        
        int b1 = stream.read();
        int b2 = stream.read();

        if ((b1 | b2) < 0) {
            return (short) -1;
        }

        return (short) ((b1 << 8) + (b2 << 0));
    }
    
    private byte[] getBuffer() {
        
        // Allocates the BUFFER_SIZE array on first use and returns the same array on later calls.
        if (buffer == null) {
            buffer = new byte[BUFFER_SIZE];
        }
        return buffer;
    }
    
    private String toDecimalStr(int hi, int lo) {

        // lo is taken unsigned and hi supplies the top 32 bits, so a set top bit in hi makes the
        // value negative; hi -1 and lo -1 give -1, which becomes "-0.0001".
        long value = (hi & 0xffffffffL) << 32 | (lo & 0xffffffffL);

        // value / 10^4 with scale 4; zero stays "0"
        return value == 0 ? "0" : BigDecimal.valueOf(value, 4).toString();
    }

    /*
     * Converts a day count with a fractional time of day into a Date.
     * Returns null when the value is out of range.
     */
    private Date toDate(double documentValue) {

        // Values below 0 or above MAX_DATE return null before any arithmetic.
        if (documentValue > MAX_DATE || documentValue < 0) {
            return null;
        }

        // Adding half a second rounds the time of day to the nearest second once the fraction is
        // truncated below. For example, 60.25 gives totalDay 60 and second 21600.
        double value = documentValue + (documentValue > 0 ? HALF_SECOND : -HALF_SECOND);
        long totalDay = (long) value ;
        double tmpSecond = Math.abs(value);
        long second = (long) ((tmpSecond - Math.floor(tmpSecond)) * (60 * 60 * 24));
        long year;
        long month;

        long totalQuarter;
        long quarter = 0;
        long day;
        // The day count is split into 400-year periods of 146097 days, then centuries of 36524
        // days, four-year groups of 1461 days and years of 365 days, leaving quarter as the day
        // within the year.
        long totalPeriod = totalDay / (365 * 400 + 97);
        long days = totalDay % (365 * 400 + 97);

        long totalHundred = (days - 1) / (365 * 100 + 24);
        // leapYear ends false only for the first four-year group of any century other than the
        // first in a period, because that group's first year has no February 29.
        boolean leapYear = true;
        if (totalHundred != 0) {
            long hundredDays = (days - 1) % (365 * 100 + 24);
            totalQuarter = (hundredDays + 1) / (365 * 4 + 1);
            if (totalQuarter != 0) {
                quarter = (hundredDays + 1) % (365 * 4 + 1);
            } else {
                leapYear = false;
                quarter = hundredDays;
            }
        } else {
            totalQuarter = days / (365 * 4 + 1);
            quarter = days % (365 * 4 + 1);
        }

        long totalYear;
        if (leapYear) {
            // In a group that starts with a leap year, the first year holds 366 days, so later
            // years are found from quarter - 1; quarter 400 gives totalYear 1 and day 34 of that
            // year.
            totalYear = ((quarter - 1) / 365);
            if (totalYear != 0) {
                quarter = ((quarter - 1) % 365);
            }
        } else {
            totalYear = (quarter / 365);
            quarter = (quarter % 365);
        }
       
        // For 60.25 every part except the day is 0, so year is 0.
        year = (int) (400 * totalPeriod + 100 * totalHundred + 4 * totalQuarter + totalYear);
        
        // A new GregorianCalendar starts from the current time; the date and time fields are
        // overwritten below, and milliseconds are zeroed here so the result does not carry the
        // clock's milliseconds.
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.MILLISECOND, 0);

        if (totalYear == 0 && leapYear) {
            // In the leap first year, zero-based day 59 is February 29 and is returned directly;
            // later days shift down by one so the 365-day MONTH_DAYS table applies, which turns
            // quarter 60 for 60.25 into 59.
            if (quarter == 59) {
                int monthValue = 2;
                int dayValue = 29;

                int secondValue;
                int minuteValue;
                int hourValue;
                if (second == 0) {
                    secondValue = 0;
                    minuteValue = 0;
                    hourValue = 0;
                } else {
                    secondValue = (int) second % 60;
                    long minutes = second / 60;
                    minuteValue = (int) minutes % 60;
                    hourValue = (int) minutes / 60;
                }

                calendar.set(Calendar.YEAR, (int) year);
                calendar.set(Calendar.MONTH, monthValue - 1);
                calendar.set(Calendar.DAY_OF_MONTH, dayValue);
                calendar.set(Calendar.HOUR_OF_DAY, hourValue);
                calendar.set(Calendar.MINUTE, minuteValue);
                calendar.set(Calendar.SECOND, secondValue);

                return calendar.getTime();
            } else if (quarter >= 60) {
                quarter--;
            }
        }

        // Makes the day of the year 1-based; for 60.25 it becomes 60.
        quarter++;

        /*
         * Months
         */
        for (month = (int) (quarter >> 5) + 1; quarter > MONTH_DAYS[(int) month]; month++);
        // The month search starts at quarter / 32 + 1, which can never pass the right month
        // because no month exceeds 31 days, and then steps forward. Day 60 starts at month 2 and
        // moves to 3 because 60 > 59, so the day is 60 - 59 = 1, which is March 1.
        day = (int) (quarter - MONTH_DAYS[(int) month - 1]);

        int secondValue;
        int minuteValue;
        int hourValue;
        // Splits the seconds into hours, minutes and seconds; 21600 gives 360 minutes, which is
        // 06:00:00.
        if (second == 0) {
            secondValue = 0;
            minuteValue = 0;
            hourValue = 0;
        } else {
            secondValue = (int) second % 60;
            long minutes = second / 60;
            minuteValue = (int) minutes % 60;
            hourValue = (int) minutes / 60;
        }

        /*
         * Time
         */
        calendar.set(Calendar.YEAR, (int) year);
        calendar.set(Calendar.MONTH, (int) month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, (int) day);
        calendar.set(Calendar.HOUR_OF_DAY, hourValue);
        calendar.set(Calendar.MINUTE, minuteValue);
        calendar.set(Calendar.SECOND, secondValue);

        return calendar.getTime();
    }
}
