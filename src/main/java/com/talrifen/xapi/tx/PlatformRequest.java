/*
 * Reads one PlatformData from the stream given at construction. receiveData picks the deserializer
 * for the current content type. It wraps the stream first in the stream log, then in one decoder
 * per protocol type in the order they were added, and the deserializer reads from the last of
 * them. The stream log setters change the StreamLog that receiveData starts, so they only take
 * effect when called before it.
 */
package com.talrifen.xapi.tx;

import com.talrifen.xapi.data.PlatformData;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Receives a whole PlatformData from an input stream: the raw bytes pass the stream log, then the
 * decoders of the protocol types, then the deserializer of the content type. The caller's stream
 * is not closed.
 */
public class PlatformRequest extends PlatformTransaction {
    private Log log = LogFactory.getLog(PlatformRequest.class);
    private InputStream in;
    /**
     * Null until a receiveData call completes; a read that throws leaves the earlier value in
     * place.
     */
    private PlatformData data;
    private StreamLog streamLog = new StreamLog();

    public PlatformRequest(InputStream in) {
        this.in = in;
    }

    public PlatformData getData() {
        return this.data;
    }

    public void setStreamLogEnabled(boolean logEnabled) {
        this.streamLog.setLogEnabled(logEnabled);
    }

    public void setStreamLogDir(String logDir) {
        this.streamLog.setLogDir(logDir);
    }

    public void setStreamLogMaxSize(int logMaxSize) {
        this.streamLog.setLogMaxSize(logMaxSize);
    }

    public void setStreamLogPrefix(String logPrefix) {
        this.streamLog.setLogPrefix(logPrefix);
    }

    public void setStreamLogSuffix(String logSuffix) {
        this.streamLog.setLogSuffix(logSuffix);
    }

    /**
     * Logs at info when verbose, otherwise at debug with the timestamps. The closing elapsed-time
     * log runs only when reading returns normally.
     */
    public void receiveData() throws PlatformException {
        long startTime = System.currentTimeMillis();
        if (isCurrentVerbose()) {
            if (this.log.isInfoEnabled()) {
                this.log.info(new StringBuffer().append("Receiving data: ").append(toSimpleString()).append(", contentType=").append(getContentType()).append(", charset=").append(getCharset()).toString());
            }
        } else if (this.log.isDebugEnabled()) {
            this.log.debug(new StringBuffer().append("Receiving data: ").append(toSimpleString()).append(", contentType=").append(getContentType()).append(", charset=").append(getCharset()).append(", startTime=").append(startTime).toString());
        }
        String currentContentType = getCurrentContentType();
        DataDeserializer deserializer = DataSerializerFactory.getDeserializer(currentContentType);
        // Checked before the stream log starts, so an unknown content type opens no log file.
        if (deserializer == null) {
            throw new PlatformException(new StringBuffer().append("Could not create DataDeserializer: ").append(currentContentType).toString());
        }
        int protocolTypeCount = getProtocolTypeCount();
        // Slots after a decoder that could not be created stay null, which is why the cleanup loop
        // tests each entry.
        InputStream[] decoders = new InputStream[protocolTypeCount];
        try {
            InputStream current = this.streamLog.start(this.in);
            for (int i = 0; i < protocolTypeCount; i++) {
                String protocolType = getProtocolType(i);
                // Each decoder wraps the stream before it. With types A then B, A reads the logged
                // bytes and B reads A's output, so the log keeps the raw bytes and the
                // deserializer gets them after every decoding step.
                current = ProtocolFilterFactory.getDecoder(protocolType, current);
                if (current == null) {
                    throw new PlatformException(new StringBuffer().append("Could not create ProtocolDecoder: ").append(protocolType).toString());
                }
                decoders[i] = current;
            }
            this.data = deserializer.readData(current, getDataTypeChanger(), getCurrentCharset());
        } finally {
            // Runs whether or not reading succeeded: it ends the decoders from the first added
            // outward, then closes the log file.
            for (int i = 0; i < protocolTypeCount; i++) {
                if (decoders[i] != null) {
                    ((ProtocolDecoder) decoders[i]).end();
                }
            }
            this.streamLog.end();
        }
        long endTime = System.currentTimeMillis();
        if (isCurrentVerbose()) {
            if (this.log.isInfoEnabled()) {
                this.log.info(new StringBuffer().append("Received data: ").append(toSimpleString()).append(", elapsedTime=").append(endTime - startTime).toString());
            }
        } else if (this.log.isDebugEnabled()) {
            this.log.debug(new StringBuffer().append("Received data: ").append(toSimpleString()).append(", elapsedTime=").append(endTime - startTime).append(", endTime=").append(endTime).toString());
        }
    }
}
