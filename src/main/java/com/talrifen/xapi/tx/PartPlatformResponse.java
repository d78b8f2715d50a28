/*
 * Streams one response in parts: a head, then any variables, then any data sets, then a tail. Each
 * part is written as soon as it is sent, not gathered first. The index field records how far the
 * stream has got, and each public send method checks it, so variables must come before data sets
 * and start can succeed only once. The send methods and end call start themselves if it has not
 * run. Start picks a serializer for the content type and wraps the caller's OutputStream or Writer
 * in one encoder per protocol type; end writes the tail, flushes the outermost link and ends the
 * encoders.
 */
package com.talrifen.xapi.tx;

import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.util.PlatformGlobals;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PartPlatformResponse extends PlatformTransaction {
    private static final String AUTO_DATA_CLEAR_KEY = "platform.tx.PartPlatformResponse.autodataclear";
    // Sending state: INIT -> STARTED -> HEAD -> VARIABLE -> DATASET -> TAIL -> ENDED
    private static final int INDEX_DATASET = 4;
    private static final int INDEX_ENDED = 6;
    private static final int INDEX_HEAD = 2;
    private static final int INDEX_INIT = 0;
    /**
     * Indexed by the INDEX_ constants, so the order of names here must match their values.
     */
    private static final String[] INDEX_NAMES = {"INIT", "STARTED", "HEAD", "VARIABLE", "DATASET", "TAIL", "ENDED", "UNKNOWN"};
    private static final int INDEX_STARTED = 1;
    private static final int INDEX_TAIL = 5;
    private static final int INDEX_VARIABLE = 3;
    /**
     * Read by the destroy methods when end runs, with a default of false, so by default the
     * caller's stream is flushed but left open.
     */
    private static final String IO_CLOSE_KEY = "platform.tx.PlatformResponse.ioclose";
    /**
     * Read from the global property once for each new instance, defaulting to true;
     * setAutoDataClear changes it for this instance only.
     */
    private boolean autoDataClear = PlatformGlobals.getBooleanProperty(AUTO_DATA_CLEAR_KEY, true);
    /**
     * Starts at 0 (INIT) as a Java field default. Every setIndex call keeps it equal or moves it
     * forward, so an ended instance cannot be started again.
     */
    private int index;
    private Log log = LogFactory.getLog(PartPlatformResponse.class);
    private OutputStream out;
    /**
     * Chain built in start and read back in end; the array holds every link in wrapping order and
     * stays null when there are no protocol types.
     */
    private OutputStream[] streamEncoders;
    private long startTime;
    /**
     * Outermost link of the chain, the one the serializer writes to; it is the raw stream itself
     * when no protocol types are set.
     */
    private OutputStream streamEncoder;
    private PartDataSerializer serializer;
    private Writer writer;
    private Writer[] writerEncoders;
    private Writer writerEncoder;

    public PartPlatformResponse() {
    }

    public PartPlatformResponse(String contentType) {
        this(contentType, null);
    }

    public PartPlatformResponse(String contentType, String charset) {
        super(contentType, charset);
    }

    /**
     * Copies content type, charset and the license check flag from the request, but no stream;
     * setOutputStream or setWriter must supply one before start.
     */
    public PartPlatformResponse(PlatformRequest request) {
        this(request.getContentType(), request.getCharset());
        setCheckLicense(request.isCheckLicense());
    }

    public PartPlatformResponse(OutputStream out) {
        this(out, (String) null);
    }

    public PartPlatformResponse(OutputStream out, String contentType) {
        this(out, contentType, null);
    }

    public PartPlatformResponse(OutputStream out, String contentType, String charset) {
        super(contentType, charset);
        this.out = out;
    }

    public PartPlatformResponse(OutputStream out, PlatformRequest request) {
        this(out, request.getContentType(), request.getCharset());
        setCheckLicense(request.isCheckLicense());
    }

    public PartPlatformResponse(Writer writer) {
        this(writer, (String) null);
    }

    public PartPlatformResponse(Writer writer, String contentType) {
        this(writer, contentType, null);
    }

    public PartPlatformResponse(Writer writer, String contentType, String charset) {
        super(contentType, charset);
        this.writer = writer;
    }

    public PartPlatformResponse(Writer writer, PlatformRequest request) {
        this(writer, request.getContentType(), request.getCharset());
        setCheckLicense(request.isCheckLicense());
    }

    public boolean isAutoDataClear() {
        return this.autoDataClear;
    }

    public void setAutoDataClear(boolean autoDataClear) {
        this.autoDataClear = autoDataClear;
    }

    /**
     * Allowed only from INIT, so a second call or a call after end throws. The license and stream
     * checks run before anything is written, and init must come before writeHead because it hands
     * the serializer its stream. If writeHead throws, index stays at STARTED, below HEAD, so any
     * later send or end re-enters start and fails this check.
     */
    public void start() throws PlatformException {
        if (getIndex() > INDEX_INIT) {
            throw new PlatformException(new StringBuffer().append("Sending data failed. command=start, index=").append(getIndexName(getIndex())).toString());
        }
        checkLicense();
        setStartTime(System.currentTimeMillis());
        // Verbose responses log at info; otherwise the same message, plus the start time, goes to
        // debug.
        if (isCurrentVerbose()) {
            if (this.log.isInfoEnabled()) {
                this.log.info(new StringBuffer().append("Sending data: ").append(toSimpleString()).append(", contentType=").append(getContentType()).append(", charset=").append(getCharset()).toString());
            }
        } else if (this.log.isDebugEnabled()) {
            this.log.debug(new StringBuffer().append("Sending data: ").append(toSimpleString()).append(", contentType=").append(getContentType()).append(", charset=").append(getCharset()).append(", startTime=").append(this.startTime).toString());
        }
        checkStream();
        init();
        setIndex(INDEX_STARTED);
        this.serializer.writeHead();
        setIndex(INDEX_HEAD);
    }

    /**
     * Allowed up to DATASET; if nothing was sent yet it calls start first, so an empty response
     * still gets a head and a tail. A second end throws because index is then ENDED. Elapsed time
     * is measured from the startTime set in start.
     */
    public void end() throws PlatformException {
        if (getIndex() < INDEX_HEAD) {
            start();
        } else if (getIndex() > INDEX_DATASET) {
            throw new PlatformException(new StringBuffer().append("Sending data failed. command=end, index=").append(getIndexName(getIndex())).toString());
        }
        this.serializer.writeTail();
        setIndex(INDEX_TAIL);
        destroy();
        setIndex(INDEX_ENDED);
        long endTime = System.currentTimeMillis();
        long elapsedTime = endTime - getStartTime();
        if (isCurrentVerbose()) {
            if (this.log.isInfoEnabled()) {
                this.log.info(new StringBuffer().append("Sent data: ").append(toSimpleString()).append(", elapsedTime=").append(elapsedTime).toString());
            }
        } else if (this.log.isDebugEnabled()) {
            this.log.debug(new StringBuffer().append("Sent data: ").append(toSimpleString()).append(", elapsedTime=").append(elapsedTime).append(", endTime=").append(endTime).toString());
        }
    }

    /**
     * Accepted only at HEAD or VARIABLE, so all variables must come before the first data set. For
     * example, sendVariable, sendDataSet, sendVariable makes the last call throw with
     * index=DATASET. The null check runs after the implicit start, so a null first variable still
     * writes the head.
     */
    public void sendVariable(Variable var) throws PlatformException {
        if (getIndex() < INDEX_HEAD) {
            start();
        } else if (getIndex() > INDEX_VARIABLE) {
            throw new PlatformException(new StringBuffer().append("Sending data failed. command=variable, index=").append(getIndexName(getIndex())).toString());
        }
        if (var == null) {
            throw new PlatformException("Variable is null");
        }
        this.serializer.writeVariable(var);
        setIndex(INDEX_VARIABLE);
    }

    /**
     * Accepted at HEAD, VARIABLE or DATASET, so data sets may follow variables and each other, but
     * not end. With autoDataClear on, clearData runs only after writeDataSet returns, so a failed
     * write leaves the data and the index as they were.
     */
    public void sendDataSet(DataSet dataset) throws PlatformException {
        if (getIndex() < INDEX_HEAD) {
            start();
        } else if (getIndex() > INDEX_DATASET) {
            throw new PlatformException(new StringBuffer().append("Sending data failed. command=dataset, index=").append(getIndexName(getIndex())).toString());
        }
        if (dataset == null) {
            throw new PlatformException("DataSet is null");
        }
        this.serializer.writeDataSet(dataset);
        if (isAutoDataClear()) {
            dataset.clearData();
        }
        setIndex(INDEX_DATASET);
    }

    OutputStream getOutputStream() {
        return this.out;
    }

    void setOutputStream(OutputStream out) {
        this.out = out;
    }

    Writer getWriter() {
        return this.writer;
    }

    void setWriter(Writer writer) {
        this.writer = writer;
    }

    /**
     * The Writer takes precedence: when both a Writer and an OutputStream are set, only the Writer
     * is used.
     */
    boolean useOutputStream() {
        return this.writer == null;
    }

    /**
     * The serializer must exist before the encoders are built, because the init encoder methods
     * set its charset, type changer and output.
     */
    private void init() throws PlatformException {
        initSerializer();
        if (useOutputStream()) {
            initStreamEncoders(getOutputStream());
        } else {
            initWriterEncoders(getWriter());
        }
    }

    private void destroy() throws PlatformException {
        destroySerializer();
        if (useOutputStream()) {
            destroyStreamEncoders();
        } else {
            destroyWriterEncoders();
        }
    }

    private void initSerializer() throws PlatformException {
        String currentContentType = getCurrentContentType();
        PartDataSerializer serializer = DataSerializerFactory.getPartSerializer(currentContentType);
        if (serializer == null) {
            throw new PlatformException(new StringBuffer().append("Could not create PartDataSerializer: ").append(currentContentType).toString());
        }
        this.serializer = serializer;
    }

    /**
     * Wraps the stream once per protocol type, each encoder around the previous one, and points
     * the serializer at the last. With types [A, B], encoders[0] is A over out and encoders[1] is
     * B over that, so output passes through B, then A, then out. With no types, encoders stays
     * null and the serializer writes to out directly.
     */
    private void initStreamEncoders(OutputStream out) throws PlatformException {
        int protocolTypeCount = getProtocolTypeCount();
        OutputStream[] encoders = null;
        OutputStream current = out;
        if (protocolTypeCount > 0) {
            encoders = new OutputStream[protocolTypeCount];
            for (int i = 0; i < protocolTypeCount; i++) {
                String protocolType = getProtocolType(i);
                current = ProtocolFilterFactory.getEncoder(protocolType, current);
                encoders[i] = current;
                // Checked after storing, so the failing slot holds null; the exception stops start
                // while index is still STARTED.
                if (current == null) {
                    throw new PlatformException(new StringBuffer().append("Could not create ProtocolEncoder: ").append(protocolType).toString());
                }
            }
        }
        this.streamEncoders = encoders;
        this.streamEncoder = current;
        this.serializer.setCharset(getCurrentCharset());
        this.serializer.setDataTypeChanger(getDataTypeChanger());
        this.serializer.setOutputStream(current);
    }

    /**
     * Same chaining as initStreamEncoders, built over a Writer instead of an OutputStream.
     */
    private void initWriterEncoders(Writer writer) throws PlatformException {
        int protocolTypeCount = getProtocolTypeCount();
        Writer[] encoders = null;
        Writer current = writer;
        if (protocolTypeCount > 0) {
            encoders = new Writer[protocolTypeCount];
            for (int i = 0; i < protocolTypeCount; i++) {
                String protocolType = getProtocolType(i);
                current = ProtocolFilterFactory.getEncoder(protocolType, current);
                encoders[i] = current;
                if (current == null) {
                    throw new PlatformException(new StringBuffer().append("Could not create ProtocolEncoder: ").append(protocolType).toString());
                }
            }
        }
        this.writerEncoders = encoders;
        this.writerEncoder = current;
        this.serializer.setCharset(getCurrentCharset());
        this.serializer.setDataTypeChanger(getDataTypeChanger());
        this.serializer.setWriter(current);
    }

    private void destroySerializer() throws PlatformException {
    }

    /**
     * Flushes only the outermost encoder, which pushes buffered data down the chain. Closing
     * happens only when the global ioclose property is true. Each encoder is then ended,
     * outermost first, so its trailer still passes through the encoders below it. The cast
     * requires every encoder returned by ProtocolFilterFactory to implement ProtocolEncoder.
     */
    private void destroyStreamEncoders() throws PlatformException {
        int protocolTypeCount = getProtocolTypeCount();
        OutputStream[] encoders = this.streamEncoders;
        OutputStream current = this.streamEncoder;
        try {
            current.flush();
            if (PlatformGlobals.getBooleanProperty(IO_CLOSE_KEY, false)) {
                try {
                    current.close();
                } catch (IOException e) {
                    if (this.log.isErrorEnabled()) {
                        this.log.error("Closing OutputStream failed", e);
                    }
                    throw new PlatformException("Closing OutputStream failed", e);
                }
            }
            // With no protocol types the encoder array is null and this loop is skipped, so only
            // the raw stream is flushed.
            if (protocolTypeCount > 0) {
                for (int i = protocolTypeCount - 1; i >= 0; i--) {
                    ProtocolEncoder encoder = (ProtocolEncoder) encoders[i];
                    encoder.end();
                    if (this.log.isDebugEnabled()) {
                        this.log.debug(new StringBuffer().append("Ended ProtocolEncoder: encoders[").append(i).append("]=").append(encoders[i]).toString());
                    }
                }
            }
        } catch (IOException e) {
            if (this.log.isErrorEnabled()) {
                this.log.error("Flushing OutputStream failed", e);
            }
            // Reached when flush or an encoder's end throws IOException; a close failure is
            // already wrapped above as a PlatformException and passes through this catch.
            throw new PlatformException("Flushing OutputStream failed", e);
        }
    }

    /**
     * Writer counterpart of destroyStreamEncoders, using the writer chain built in
     * initWriterEncoders and the same ioclose property.
     */
    private void destroyWriterEncoders() throws PlatformException {
        int protocolTypeCount = getProtocolTypeCount();
        Writer[] encoders = this.writerEncoders;
        Writer current = this.writerEncoder;
        try {
            current.flush();
            if (PlatformGlobals.getBooleanProperty(IO_CLOSE_KEY, false)) {
                try {
                    current.close();
                } catch (IOException e) {
                    if (this.log.isErrorEnabled()) {
                        this.log.error("Closing Writer failed", e);
                    }
                    throw new PlatformException("Closing Writer failed", e);
                }
            }
            if (protocolTypeCount > 0) {
                for (int i = protocolTypeCount - 1; i >= 0; i--) {
                    ProtocolEncoder encoder = (ProtocolEncoder) encoders[i];
                    encoder.end();
                    if (this.log.isDebugEnabled()) {
                        this.log.debug(new StringBuffer().append("Ended ProtocolEncoder: encoders[").append(i).append("]=").append(encoders[i]).toString());
                    }
                }
            }
        } catch (IOException e) {
            if (this.log.isErrorEnabled()) {
                this.log.error("Flushing Writer failed", e);
            }
            throw new PlatformException("Flushing Writer failed", e);
        }
    }

    private int getIndex() {
        return this.index;
    }

    private void setIndex(int index) {
        this.index = index;
    }

    /**
     * Maps an in-range index to its state name for the error messages thrown by the send methods.
     */
    private String getIndexName(int index) {
        int length = INDEX_NAMES.length;
        if (index >= 0 && index < length) {
            return INDEX_NAMES[index];
        }
        return INDEX_NAMES[length];
    }

    private long getStartTime() {
        return this.startTime;
    }

    private void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Runs in start before init, so a response built without any stream fails before the
     * serializer or encoders are created.
     */
    private void checkStream() throws PlatformException {
        if (this.out == null && this.writer == null) {
            throw new PlatformException("OutputStream and Writer are null");
        }
    }
}
