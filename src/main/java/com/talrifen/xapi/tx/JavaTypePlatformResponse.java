package com.talrifen.xapi.tx;

import com.talrifen.xapi.util.PlatformGlobals;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Response that writes variables and DataSets given as Java values.
 */
public class JavaTypePlatformResponse extends PlatformTransaction {

	/**
	 * Logger per instance.
	 */
	private Log log = LogFactory.getLog(JavaTypePlatformResponse.class);
	/**
	 * Constant for ioclose
	 */
	private static final String IO_CLOSE_KEY = "platform.tx.PlatformResponse.ioclose";

	/**
	 * Write states in their required order. The send methods compare against them with < and >, so
	 * the numbering must stay ascending.
	 */
	private static final int INDEX_INIT = 0;
	private static final int INDEX_STARTED = 1;
	private static final int INDEX_HEAD = 2;
	private static final int INDEX_VARIABLE = 3;
	private static final int INDEX_DATASET = 4;
	private static final int INDEX_DATASET_HEADER = 5;
	private static final int INDEX_DATASET_ROW = 6;
	private static final int INDEX_TAIL = 7;
	private static final int INDEX_ENDED = 8;
	/**
	 * Names are indexed by the constants above; the last entry stands for any out-of-range index.
	 */
	private static final String[] INDEX_NAMES = {
		"INIT", 
		"STARTED", 
		"HEAD", 
		"VARIABLE", 
		"DATASET", 
		"DATASET_HEADER", 
		"DATASET_ROW", 
		"TAIL", 
		"ENDED", 
		"UNKNOWN"
	};

	private JavaTypeDataConverter dataConverter;

	private JavaTypeDataConverter defaultDataConverter = new DefaultJavaTypeDataConverter();

	/**
	 * One reusable row buffer per arity from 1 to 5. Each call overwrites the same array, so the
	 * serializer must not keep a reference to it past writeDataSetRow.
	 */
	private Object[][] values = {{null}, {null, null}, {null, null, null}, {null, null, null, null}, {null, null, null, null, null}};

	private OutputStream out;
	private Writer writer;
	private int index;
	private long startTime;
	
	private JavaTypeDataSerializer serializer;
	private OutputStream[] streamEncoders;
	private OutputStream streamEncoder;
	private Writer[] writerEncoders;
	private Writer writerEncoder;

	/**
	 * Default constructor
	 */
	public JavaTypePlatformResponse() {
	}

	/**
	 * @param contentType
	 */
	public JavaTypePlatformResponse(String contentType) {
		this(contentType, null);
	}

	/**
	 * @param contentType
	 * @param charset
	 */
	public JavaTypePlatformResponse(String contentType, String charset) {
		super(contentType, charset);
	}

	/**
	 * Constructor
	 * @param request PlatformRequest
	 */
	public JavaTypePlatformResponse(PlatformRequest request) {
		// Takes content type, charset and the license flag from the request. Output must still be
		// supplied, since out and writer stay null here.
		this(request.getContentType(), request.getCharset());
		setCheckLicense(request.isCheckLicense());
	}

	/**
	 * @param out OutputStream
	 */
	public JavaTypePlatformResponse(OutputStream out) {
		this(out, (String) null);
	}

	/**
	 * @param out OutputStream
	 * @param contentType
	 */
	public JavaTypePlatformResponse(OutputStream out, String contentType) {
		this(out, contentType, null);
	}

	/**
	 * @param out OutputStream
	 * @param contentType
	 * @param charset
	 */
	public JavaTypePlatformResponse(OutputStream out, String contentType, String charset) {
		super(contentType, charset);
		this.out = out;
	}

	/**
	 * @param out OutputStream
	 * @param request PlatformRequest
	 */
	public JavaTypePlatformResponse(OutputStream out, PlatformRequest request) {
		this(out, request.getContentType(), request.getCharset());
		setCheckLicense(request.isCheckLicense());
	}

	/**
	 * Constructor
	 * @param writer Writer
	 */
	public JavaTypePlatformResponse(Writer writer) {
		this(writer, (String) null);
	}

	/**
	 * Constructor
	 * @param writer Writer
	 * @param contentType
	 */
	public JavaTypePlatformResponse(Writer writer, String contentType) {
		this(writer, contentType, null);
	}

	/**
	 * Constructor
	 * @param writer Writer
	 * @param contentType
	 * @param charset
	 */
	public JavaTypePlatformResponse(Writer writer, String contentType, String charset) {
		super(contentType, charset);
		this.writer = writer;
	}

	/**
	 * Constructor
	 * @param writer Writer
	 * @param request PlatformRequest
	 */
	public JavaTypePlatformResponse(Writer writer, PlatformRequest request) {
		this(writer, request.getContentType(), request.getCharset());
		setCheckLicense(request.isCheckLicense());
	}

	/**
	 * @return JavaTypeDataConverter
	 */
	public JavaTypeDataConverter getDataConverter() {
		return dataConverter;
	}

	/**
	 * @param dataConverter JavaTypeDataConverter
	 */
	public void setDataConverter(JavaTypeDataConverter dataConverter) {
		this.dataConverter = dataConverter;
	}

	/**
	 * Starts sending data and writes the head.
	 *
	 * @throws PlatformException
	 */
	public void start() throws PlatformException {

		// start may run only once, from INIT.
		if (getIndex() > INDEX_INIT) {
			throw new PlatformException(new StringBuffer().append("Sending data failed. command=start, index=").append(getIndexName(getIndex())).toString());
		}

		// The license check and the start time come before any output is written.
		checkLicense();
		setStartTime(System.currentTimeMillis());

		if (isCurrentVerbose()) {
			if (log.isInfoEnabled()) {
				log.info(new StringBuffer().append("Sending data: ").append(toSimpleString()).append(", contentType=").append(getContentType()).append(", charset=").append(getCharset()).toString());
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer().append("Sending data: ").append(toSimpleString()).append(", contentType=").append(getContentType()).append(", charset=").append(getCharset()).append(", startTime=").append(startTime).toString());
			}
		}

		// Fails before a serializer is created if neither out nor writer is set.
		checkStream();
		init();

		// The index moves to STARTED before writeHead. If the head write throws, a later start is
		// refused because the index is already past INIT.
		setIndex(INDEX_STARTED);
		serializer.writeHead();
		setIndex(INDEX_HEAD);

	}

	/**
	 * Writes the tail and ends sending data.
	 *
	 * @throws PlatformException
	 */
	public void end() throws PlatformException {

		// end without any prior send writes an empty response, head followed by tail.
		if (getIndex() < INDEX_HEAD) {
			start();
		} else {
			// Allowed from HEAD through DATASET_ROW. A second end is refused.
			if (getIndex() > INDEX_DATASET_ROW) {
				throw new PlatformException(new StringBuffer().append("Sending data failed. command=end, index=").append(getIndexName(getIndex())).toString());
			}
		}

		serializer.writeTail();
		setIndex(INDEX_TAIL);

		// Flushes, optionally closes, and ends the encoders after the tail is written.
		destroy();
		setIndex(INDEX_ENDED);
		
		long endTime = System.currentTimeMillis();
		long elapsedTime = endTime - getStartTime();

		if (isCurrentVerbose()) {
			if (log.isInfoEnabled()) {
				log.info(new StringBuffer().append("Sent data: ").append(toSimpleString()).append(", elapsedTime=").append(elapsedTime).toString());
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer().append("Sent data: ").append(toSimpleString()).append(", elapsedTime=").append(elapsedTime).append(", endTime=").append(endTime).toString());
			}
		}
	}

	/**
	 * @param name	String
	 * @param dataType	int
	 * @param value	Object
	 * @throws PlatformException
	 */
	public void sendVariable(String name, int dataType, Object value) throws PlatformException {

		// The first send implicitly calls start.
		if (getIndex() < INDEX_HEAD) {
			start();
		} else {
			// Variables must come before any DataSet. Once a DataSet starts, the index is above
			// VARIABLE.
			if (getIndex() > INDEX_VARIABLE) {
				throw new PlatformException(new StringBuffer().append("Sending data failed. command=variable, index=").append(getIndexName(getIndex())).toString());
			}
		}

		checkVariable(name, dataType, value);

		serializer.writeVariable(name, dataType, value);
		setIndex(INDEX_VARIABLE);
	}

	/**
	 * @param name String
	 * @throws PlatformException
	 */
	public void sendDataSet(String name) throws PlatformException {

		if (getIndex() < INDEX_HEAD) {
			start();
		} else {
			// A new DataSet may follow the head, variables, or another DataSet at any stage.
			if (getIndex() > INDEX_DATASET_ROW) {
				throw new PlatformException(new StringBuffer().append("Sending data failed. command=dataset, index=").append(getIndexName(getIndex())).toString());
			}

		}

		checkDataSet(name);

		serializer.writeDataSet(name);
		setIndex(INDEX_DATASET);
	}

	/**
	 * @param name String
	 * @param dataType int
	 * @param dataSize int
	 * @throws PlatformException
	 */
	public void sendDataSetHeader(String name, int dataType, int dataSize) throws PlatformException {
		// Column headers are allowed only right after sendDataSet or another header, never after
		// rows.
		if (getIndex() != INDEX_DATASET && getIndex() != INDEX_DATASET_HEADER) {
			throw new PlatformException(new StringBuffer().append("Sending data failed. command=datasetheader, index=").append(getIndexName(getIndex())).toString());
		}

		checkDataSetHeader(name, dataType, dataSize);

		serializer.writeDataSetHeader(name, dataType, dataSize);
		setIndex(INDEX_DATASET_HEADER);
	}

	/**
	 * @param name String
	 * @param dataType int
	 * @param dataSize int
	 * @param constant Object
	 * @throws PlatformException
	 */
	public void sendDataSetConstantHeader(String name, int dataType, int dataSize, Object constant) throws PlatformException {
		if (getIndex() != INDEX_DATASET && getIndex() != INDEX_DATASET_HEADER) {
			throw new PlatformException(new StringBuffer().append("Sending data failed. command=datasetconstantheader, index=").append(getIndexName(getIndex())).toString());
		}

		checkDataSetHeader(name, dataType, dataSize);

		serializer.writeDataSetConstantHeader(name, dataType, dataSize, constant);
		setIndex(INDEX_DATASET_HEADER);
	}


	/**
	 * Sends a DataSet row with the specified values.
	 *
	 * @param value1
	 * @throws PlatformException
	 */
	public void sendDataSetRow(Object value1) throws PlatformException {
		// Fills the shared one-element buffer; see the values field.
		values[0][0] = value1;
		sendDataSetRow(values[0]);
	}

	/**
	 * Sends a DataSet row with the specified values.
	 *
	 * @param value1
	 * @param value2
	 * @throws PlatformException
	 */
	public void sendDataSetRow(Object value1, Object value2) throws PlatformException {
		values[1][0] = value1;
		values[1][1] = value2;
		sendDataSetRow(values[1]);
	}

	/**
	 * Sends a DataSet row with the specified values.
	 *
	 * @param value1
	 * @param value2
	 * @param value3
	 * @throws PlatformException
	 */
	public void sendDataSetRow(Object value1, Object value2, Object value3) throws PlatformException {
		values[2][0] = value1;
		values[2][1] = value2;
		values[2][2] = value3;
		sendDataSetRow(values[2]);
	}

	/**
	 * Sends a DataSet row with the specified values.
	 *
	 * @param value1
	 * @param value2
	 * @param value3
	 * @param value4
	 * @throws PlatformException
	 */
	public void sendDataSetRow(Object value1, Object value2, Object value3, Object value4) throws PlatformException {
		values[3][0] = value1;
		values[3][1] = value2;
		values[3][2] = value3;
		values[3][3] = value4;
		sendDataSetRow(values[3]);
	}

	/**
	 * Sends a DataSet row with the specified values.
	 *
	 * @param value1
	 * @param value2
	 * @param value3
	 * @param value4
	 * @param value5
	 * @throws PlatformException
	 */
	public void sendDataSetRow(Object value1, Object value2, Object value3, Object value4, Object value5) throws PlatformException {
		values[4][0] = value1;
		values[4][1] = value2;
		values[4][2] = value3;
		values[4][3] = value4;
		values[4][4] = value5;
		sendDataSetRow(values[4]);
	}

	/**
	 * Sends a DataSet row with the specified values.
	 *
	 * @param values Object[]
	 * @throws PlatformException
	 */
	public void sendDataSetRow(Object[] values) throws PlatformException {

		// Rows require at least one header in the current DataSet.
		if (getIndex() != INDEX_DATASET_HEADER && getIndex() != INDEX_DATASET_ROW) {
			throw new PlatformException(new StringBuffer().append("Sending data failed. command=datasetrow, index=").append(getIndexName(getIndex())).toString());
		}

		checkDataSetRow(values);

		serializer.writeDataSetRow(values);
		setIndex(INDEX_DATASET_ROW);
	}


	OutputStream getOutputStream() {
		return out;
	}

	void setOutputStream(OutputStream out) {
		this.out = out;
	}

	Writer getWriter() {
		return writer;
	}

	void setWriter(Writer writer) {
		this.writer = writer;
	}

	/**
	 * When both out and writer are set, the writer wins.
	 */
	boolean useOutputStream() {
		return writer == null;
	}

	/**
	 * Initializes the specified PlatformResponse.
	 *
	 * @throws PlatformException
	 */
	private void init() throws PlatformException {

		// The serializer must exist first, because the encoder setup hands it the charset,
		// converter and output.
		initSerializer();

		if (useOutputStream()) {
			initStreamEncoders(getOutputStream());
		} else {
			initWriterEncoders(getWriter());
		}
	}

	/**
	 * Destroys the specified PlatformResponse.
	 *
	 * @throws PlatformException
	 */
	private void destroy() throws PlatformException {

		destroySerializer();

		if (useOutputStream()) {
			destroyStreamEncoders();
		} else {
			destroyWriterEncoders();
		}
	}

	/**
	 * Initializes the serializer.
	 * @throws PlatformException JavaTypePlatformResponse-Error
	 */
	private void initSerializer() throws PlatformException {
		// The content type and charset are read at start. Changing them afterwards has no effect
		// on this response.
		String contentType = getCurrentContentType();
		JavaTypeDataSerializer serializer = JavaTypeDataSerializerFactory.getSerializer(contentType);

		if (serializer == null) {
			throw new PlatformException(new StringBuffer().append("Could not create JavaTypeDataSerializer: ").append(contentType).toString());
		}

		this.serializer = serializer;
	}

	/**
	 * Initializes the encoders using OutputStream.
	 *
	 * @param out	OutputStream
	 * @throws PlatformException JavaTypePlatformResponse-Error
	 */
	private void initStreamEncoders(OutputStream out) throws PlatformException {
		// The encoders form a chain. encoders[0] wraps the raw output and each next one wraps the
		// previous. With two protocol types the serializer writes to encoders[1], which feeds
		// encoders[0], which feeds out.
		int encodeCount = getProtocolTypeCount();
		String encodeType = null;
		OutputStream[] encoders = null;
		OutputStream encoder = out;

		if (encodeCount > 0) {
			encoders = new OutputStream[encodeCount];
			for (int idx = 0; idx < encodeCount; idx++) {
				encodeType = getProtocolType(idx);
				encoder = ProtocolFilterFactory.getEncoder(encodeType, encoder);
				encoders[idx] = encoder;

				// The null entry has already been stored, but the exception aborts start before
				// any field is assigned.
				if (encoder == null) {
					throw new PlatformException(new StringBuffer().append("Could not create ProtocolEncoder: ").append(encodeType).toString());
				}
			}
		}

		this.streamEncoders = encoders;
		this.streamEncoder = encoder;
		// The converter is fixed here, so setDataConverter must be called before the first send.
		this.serializer.setCharset(getCurrentCharset());
		this.serializer.setDataConverter(getCurrentDataConverter());
		// With no protocol types, the serializer writes straight to out.
		this.serializer.setOutputStream(encoder);
	}

	/**
	 * Initializes the encoders using Writer.
	 *
	 * @param writer	Writer
	 * @throws PlatformException JavaTypePlatformResponse-Error
	 */
	private void initWriterEncoders(Writer writer) throws PlatformException {
		int encodeCount = getProtocolTypeCount();
		String encodeType = null;
		Writer[] encoders = null;
		Writer encoder = writer;

		if (encodeCount > 0) {
			encoders = new Writer[encodeCount];
			for (int idx = 0; idx < encodeCount; idx++) {
				encodeType = getProtocolType(idx);
				encoder = ProtocolFilterFactory.getEncoder(encodeType, encoder);
				encoders[idx] = encoder;

				if (encoder == null) {
					throw new PlatformException(new StringBuffer().append("Could not create ProtocolEncoder: ").append(encodeType).toString());
				}
			}
		}

		this.writerEncoders = encoders;
		this.writerEncoder = encoder;
		this.serializer.setCharset(getCurrentCharset());
		this.serializer.setDataConverter(getCurrentDataConverter());
		this.serializer.setWriter(encoder);
	}

	/**
	 * Destroys the serializer.
	 *
	 * @throws PlatformException JavaTypePlatformResponse-Error
	 */
	private void destroySerializer() throws PlatformException {
	}


	/**
	 * Destroys the encoders using OutputStream.
	 * @throws PlatformException JavaTypePlatformResponse-Error
	 */
	private void destroyStreamEncoders() throws PlatformException {
		// flush
		// close
		// end

		int encodeCount = getProtocolTypeCount();
		OutputStream[] encoders = this.streamEncoders;
		OutputStream encoder = this.streamEncoder;

		try {
			// Flushing the outermost encoder pushes buffered data through the whole chain.
			encoder.flush();
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Flushing OutputStream failed", e);
			}
			throw new PlatformException("Flushing OutputStream failed", e);
		}

		// Closing is opt-in through the global property and defaults to false, so the caller's
		// stream normally stays open.
		if (PlatformGlobals.getBooleanProperty(IO_CLOSE_KEY, false)) {
			try {
				encoder.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("Closing OutputStream failed", e);
				}
				throw new PlatformException("Closing OutputStream failed", e);
			}
		}

		// end() is called outermost first, so each trailer still passes through the encoders
		// below it, down to encoders[0]. Every entry must be a
		// ProtocolEncoder or the cast throws.
		if (encodeCount > 0) {
			// end
			for (int idx = encodeCount - 1; idx >= 0; idx--) {
				((ProtocolEncoder) encoders[idx]).end();

				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer().append("Ended ProtocolEncoder: encoders[").append(idx).append("]=").append(encoders[idx]).toString());
				}
			}
		}
	}

	/**
	 * Destroys the encoders using Writer.
	 * @throws PlatformException JavaTypePlatformResponse-Error
	 */
	private void destroyWriterEncoders() throws PlatformException {
		// flush
		// close
		// end

		int encodeCount = getProtocolTypeCount();
		Writer[] encoders = this.writerEncoders;
		Writer encoder = this.writerEncoder;

		try {
			encoder.flush();
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Flushing Writer failed", e);
			}
			throw new PlatformException("Flushing Writer failed", e);
		}

		// Same close rule as the stream path.
		if (PlatformGlobals.getBooleanProperty(IO_CLOSE_KEY, false)) {
			try {
				encoder.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("Closing Writer failed", e);
				}
				throw new PlatformException("Closing Writer failed", e);
			}
		}

		if (encodeCount > 0) {
			// end
			for (int idx = encodeCount - 1; idx >= 0; idx--) {
				((ProtocolEncoder) encoders[idx]).end();

				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer().append("Ended ProtocolEncoder: encoders[").append(idx).append("]=").append(encoders[idx]).toString());
				}
			}
		}
	}

	/**
	 * @return int
	 */
	private int getIndex() {
		return index;
	}

	/**
	 * @param index int
	 */
	private void setIndex(int index) {
		this.index = index;
	}

	/**
	 * @param index int
	 * @return String
	 */
	private String getIndexName(int index) {
		int length = INDEX_NAMES.length;
		// Maps a state to its name for error messages.
		if (index >= 0 && index < length) {
			return INDEX_NAMES[index];
		}
		return INDEX_NAMES[length];
	}

	/**
	 * @return long
	 */
	private long getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime long
	 */
	private void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Checks the stream.
	 *
	 * @throws PlatformException JavaTypePlatformResponse-Error
	 */
	private void checkStream() throws PlatformException {
		if (out == null && writer == null) {
			throw new PlatformException("OutputStream and Writer are null");
		}
	}

	/**
	 * @return JavaTypeDataConverter
	 */
	private JavaTypeDataConverter getCurrentDataConverter() {
		// Falls back to a DefaultJavaTypeDataConverter made per response when none was set.
		return dataConverter == null ? defaultDataConverter : dataConverter;
	}

	/**
	 * @param name	String
	 * @param dataType	int
	 * @param value	Object
	 */
	private void checkVariable(String name, int dataType, Object value) throws PlatformException {
		// The value itself is not checked here; null passes through to the serializer.
		checkName(name);
		checkDataType(dataType);
	}

	/**
	 * @param name	String
	 */
	private void checkDataSet(String name) {
		checkName(name);
	}

	/**
	 * @param name	String
	 * @param dataType	int
	 * @param dataSize	int
	 */
	private void checkDataSetHeader(String name, int dataType, int dataSize) {
		checkName(name);
		checkDataType(dataType);
		checkDataSize(dataSize);
	}

	/**
	 * @param values	Object[]
	 */
	private void checkDataSetRow(Object[] values) {

		// Only a null array is rejected. An empty array or null elements go to the serializer
		// unchecked.
		if (values == null) {
			throw new IllegalArgumentException(new StringBuffer().append("Invalid values: ").append(values).toString());
		}
	}

	/**
	 * @param name	String
	 */
	private void checkName(String name) {
		if (name == null || "".equals(name)) {
			throw new IllegalArgumentException("No name specified");
		}
		// A name that starts with a space and is otherwise blank is rejected. Names with padding
		// around real text pass untrimmed.
		if (name.charAt(0) == ' ' && "".equals(name.trim())) {
			throw new IllegalArgumentException(new StringBuffer().append("Invalid name: \"").append(name).append("\"").toString());
		}
	}

	/**
	 * @param dataType	int
	 */
	private void checkDataType(int dataType) {
		// Accepted data types are 2 to 12 inclusive.
		if (dataType < 2 || dataType > 12) {
			throw new IllegalArgumentException(new StringBuffer().append("Invalid data type: ").append(dataType).toString());
		}
	}

	/**
	 * @param dataSize	int
	 */
	private void checkDataSize(int dataSize) {
		// A size of 0 is accepted; only negative sizes are rejected.
		if (dataSize < 0) {
			throw new IllegalArgumentException(new StringBuffer().append("Invalid data size: ").append(dataSize).toString());
		}
	}

}
