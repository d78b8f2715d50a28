/*
 * Writes one PlatformData to the stream given at construction. sendData checks the licence first.
 * It then wraps the stream in one encoder per protocol type in the order they were added, and lets
 * the serializer of the current content type write into the last of them. After that it flushes
 * and ends the encoders from the outside in. The caller's stream is closed only when the global
 * property named by IO_CLOSE_KEY is true.
 */
package com.talrifen.xapi.tx;

import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.util.PlatformGlobals;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends a whole PlatformData to an output stream: the serializer of the content type writes it
 * through the encoders of the protocol types, after the licence check.
 */
public class PlatformResponse extends PlatformTransaction {
    /**
     * Read through PlatformGlobals with a default of false, so by default the output is flushed
     * but left open.
     */
    private static final String IO_CLOSE_KEY = "platform.tx.PlatformResponse.ioclose";
    private Log log = LogFactory.getLog(PlatformResponse.class);
    private OutputStream out;
    private PlatformData data;

    public PlatformResponse(OutputStream out) {
        this.out = out;
    }

    public PlatformData getData() {
        return this.data;
    }

    public void setData(PlatformData data) {
        this.data = data;
    }

    public void sendData() throws PlatformException {
        // Runs before anything is logged or written, so a failed licence leaves the output
        // untouched.
        checkLicense();
        long startTime = System.currentTimeMillis();
        if (isCurrentVerbose()) {
            if (this.log.isInfoEnabled()) {
                this.log.info(new StringBuffer().append("Sending data: ").append(toSimpleString()).append(", contentType=").append(getContentType()).append(", charset=").append(getCharset()).toString());
            }
        } else if (this.log.isDebugEnabled()) {
            this.log.debug(new StringBuffer().append("Sending data: ").append(toSimpleString()).append(", contentType=").append(getContentType()).append(", charset=").append(getCharset()).append(", startTime=").append(startTime).toString());
        }
        String currentContentType = getCurrentContentType();
        // Resolved through getCurrentContentType, so an unset content type means PlatformXml.
        DataSerializer serializer = DataSerializerFactory.getSerializer(currentContentType);
        if (serializer == null) {
            throw new PlatformException(new StringBuffer().append("Could not create DataSerializer: ").append(currentContentType).toString());
        }
        int protocolTypeCount = getProtocolTypeCount();
        OutputStream[] encoders = new OutputStream[protocolTypeCount];
        // With no protocol types the serializer writes straight to the caller's stream.
        OutputStream current = this.out;
        for (int i = 0; i < protocolTypeCount; i++) {
            String protocolType = getProtocolType(i);
            // encoders[0] wraps the caller's stream and each later one wraps the one before. The
            // serializer's bytes therefore pass the last-added encoder first.
            current = ProtocolFilterFactory.getEncoder(protocolType, current);
            if (current == null) {
                throw new PlatformException(new StringBuffer().append("Could not create ProtocolEncoder: ").append(protocolType).toString());
            }
            encoders[i] = current;
        }
        serializer.writeData(current, this.data, getDataTypeChanger(), getCurrentCharset());
        try {
            current.flush();
            if (PlatformGlobals.getBooleanProperty(IO_CLOSE_KEY, false)) {
                current.close();
            }
        } catch (IOException e) {
            if (this.log.isErrorEnabled()) {
                this.log.error("Flushing OutputStream failed", e);
            }
            throw new PlatformException("Flushing OutputStream failed", e);
        }
        // Without end() an encoder such as zlib keeps its last block.
        for (int i = protocolTypeCount - 1; i >= 0; i--) {
            ((ProtocolEncoder) encoders[i]).end();
        }
        // The elapsed time covers the licence check, serialization, flush and the ends of the
        // encoders.
        long endTime = System.currentTimeMillis();
        if (isCurrentVerbose()) {
            if (this.log.isInfoEnabled()) {
                this.log.info(new StringBuffer().append("Sent data: ").append(toSimpleString()).append(", elapsedTime=").append(endTime - startTime).toString());
            }
        } else if (this.log.isDebugEnabled()) {
            this.log.debug(new StringBuffer().append("Sent data: ").append(toSimpleString()).append(", elapsedTime=").append(endTime - startTime).append(", endTime=").append(endTime).toString());
        }
    }
}
