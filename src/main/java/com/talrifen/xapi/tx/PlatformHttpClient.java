/*
 * Sends PlatformData to an HTTP endpoint and reads PlatformData back over one URLConnection,
 * encoding through PlatformResponse and decoding through PlatformRequest. The URL is parsed once
 * from spec, and the connection is opened lazily by init. sendData opens a POST and leaves the
 * connection open, so a following receiveData reuses it to read the reply, while receiveData on
 * its own opens a GET. Once receiveData has its stream it closes the connection, and close copies
 * the server's response headers into lists that grow across calls. Content type, charset, protocol
 * types, request headers and stream-log settings are shared state, read when a connection opens or
 * a stream is wrapped.
 */
package com.talrifen.xapi.tx;

import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformHttpClient {
    
    private Log log = LogFactory.getLog(PlatformHttpClient.class);
    
    /**
     * Prefix and suffix for stream log files, handed to PlatformRequest only when receiving;
     * sendData never logs its stream.
     */
    private static final String STREAM_LOG_PREFIX = "xapi_http";

    private static final String STREAM_LOG_SUFFIX = "req";
    
    /**
     * Parsed into url on the first init and cached there, so the endpoint is fixed after the first
     * send or receive.
     */
    private String spec;
    
    private URL url;
    
    /**
     * Null until init and again after close; while it is non-null, init reuses it whatever request
     * method it was opened with.
     */
    private URLConnection connection;
    
    private String contentType;
    
    private String charset;
    
    /**
     * Created by the first addProtocolType and kept free of duplicates; its order is the order in
     * which types are passed to every PlatformResponse and PlatformRequest.
     */
    private List protocolTypes;
    
    private boolean verbose;
    
    /**
     * Created by the first stream-log setter; while it is null the getters report false, null and
     * 0.
     */
    private StreamLog streamLog;
    
    /**
     * Keys in insertion order, with values in requestHeaderMap; a key added twice appears twice
     * here, but the map keeps only the last value.
     */
    private List requestHeaderKeyList;
    
    private Map requestHeaderMap;
    
    /**
     * Filled by close and never cleared, so keys from successive exchanges pile up here, while the
     * map holds the latest value per key.
     */
    private List responseHeaderKeyList;
    
    private Map responseHeaderMap;
    
    public PlatformHttpClient(String spec) {
        this(spec, null);
    }
    
    public PlatformHttpClient(String spec, String contentType) {
        this(spec, contentType, null);
    }
    
    /**
     * Nothing is parsed or opened here, so a malformed spec only surfaces on the first send or
     * receive, wrapped in a PlatformException.
     */
    public PlatformHttpClient(String spec, String contentType, String charset) {
        this.spec = spec;
        this.contentType = contentType;
        this.charset = charset;
    }
    
    public String getContentType() {
        return contentType;
    }
    
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    
    public String getCharset() {
        return charset;
    }
    
    public void setCharset(String charset) {
        this.charset = charset;
    }
    
    public String getProtocolType(int index) {
        // Returns null for any index while no type has been added; once the list exists, an
        // out-of-range index throws.
        return protocolTypes == null ? null : (String) protocolTypes.get(index);
    }
    
    public void addProtocolType(String protocolType) {
        if (protocolTypes == null) {
            protocolTypes = new ArrayList();
        }
        
        // Adding the same type twice is rejected rather than ignored.
        if (protocolTypes.contains(protocolType)) {
            throw new IllegalArgumentException("Duplicate protocol type: " + protocolType);
        }
        
        protocolTypes.add(protocolType);
    }
    
    /**
     * Needs at least one earlier addProtocolType, since the list is only created there.
     */
    public void removeProtocolType(int index) {
        protocolTypes.remove(index);
    }
    
    public void removeProtocolType(String protocolType) {
        protocolTypes.remove(protocolType);
    }
    
    public boolean containsProtocolType(String protocolType) {
        return protocolTypes == null ? false : protocolTypes.contains(protocolType);
    }
    
    public void clearProtocolTypes() {
        // The count check guards the list, which is still null if no type was ever added.
        if (getProtocolTypeCount() > 0) {
            protocolTypes.clear();
        }
    }
    
    public int getProtocolTypeCount() {
        return protocolTypes == null ? 0 : protocolTypes.size();
    }
    
    /**
     * Headers are applied only when open builds a connection, so a header added while a connection
     * is open takes effect after the next close.
     */
    public void addRequestHeader(String key, String value) {
        checkRequestHeader(key, value);
        
        // Both collections are created together, so the key list and the map stay in step.
        if (requestHeaderKeyList == null || requestHeaderMap == null) {
            requestHeaderKeyList = new ArrayList();
            requestHeaderMap = new HashMap();
        }
        
        requestHeaderKeyList.add(key);
        requestHeaderMap.put(key, value);
    }
    
    String getRequestHeaderKey(int index) {
        return requestHeaderKeyList == null ? null : (String) requestHeaderKeyList.get(index);
    }
    
    String getRequestHeaderValue(String key) {
        return requestHeaderMap == null ? null : (String) requestHeaderMap.get(key);
    }
    
    int getRequestHeaderCount() {
        return requestHeaderKeyList == null ? 0 : requestHeaderKeyList.size();
    }
    
    void addResponseHeader(String key, String value) {
        // Null keys are dropped, so nothing is stored under null.
        if (key == null) {
            return;
        }
        
        if (responseHeaderKeyList == null || responseHeaderMap == null) {
            responseHeaderKeyList = new ArrayList();
            responseHeaderMap = new HashMap();
        }
        
        responseHeaderKeyList.add(key);
        responseHeaderMap.put(key, value);
    }
    
    String getResponseHeaderKey(int index) {
        return responseHeaderKeyList == null ? null : (String) responseHeaderKeyList.get(index);
    }
    
    String getResponseHeaderValue(String key) {
        return responseHeaderMap == null ? null : (String) responseHeaderMap.get(key);
    }
    
    int getResponseHeaderCount() {
        return responseHeaderKeyList == null ? 0 : responseHeaderKeyList.size();
    }
    
    public boolean isVerbose() {
        return verbose;
    }
    
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
    
    public boolean isStreamLogEnabled() {
        return streamLog == null ? false : streamLog.isLogEnabled();
    }
    
    public void setStreamLogEnabled(boolean logEnabled) {
        // Any setter creates the StreamLog, so even disabling logging leaves one in place with its
        // other settings at their defaults.
        checkStreamLog();
        streamLog.setLogEnabled(logEnabled);
    }
    
    public String getStreamLogDir() {
        return streamLog == null ? null : streamLog.getLogDir();
    }
    
    public void setStreamLogDir(String logDir) {
        checkStreamLog();
        streamLog.setLogDir(logDir);
    }
    
    public int getStreamLogMaxSize() {
        return streamLog == null ? 0 : streamLog.getLogMaxSize();
    }
    
    public void setStreamLogMaxSize(int logMaxSize) {
        checkStreamLog();
        streamLog.setLogMaxSize(logMaxSize);
    }
    
    public void sendData(PlatformData data) throws PlatformException {
        // Verbose mode logs at info level; otherwise the same message goes to debug with raw
        // timestamps added.
        boolean verbose = isVerbose();
        long startTime = System.currentTimeMillis();
        
        if (verbose) {
            if (log.isInfoEnabled()) {
                log.info("Sending data: "
                        + toSimpleString()
                        + ", spec="
                        + spec
                        + ", contentType="
                        + contentType
                        + ", charset="
                        + charset);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Sending data: "
                        + toSimpleString()
                        + ", spec="
                        + spec
                        + ", contentType="
                        + contentType
                        + ", charset="
                        + charset
                        + ", startTime="
                        + startTime);
            }
        }
        
        OutputStream outputStream = null;
        
        try {
            // init(true) opens a POST only when no connection is open; a connection left over from
            // an earlier send is reused as it stands.
            init(true);
            outputStream = connection.getOutputStream();
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("Could not create OutputStream: connection=" + connection, e);
            }
            String message = "Could not create OutputStream: connection=" + connection;
            // The failed connection is dropped, so the next send or receive opens a new one.
            close();
            throw new PlatformException(message, e);
        }
        
        try {
            // The effective content type and charset are passed, so an empty setting resolves to
            // "PlatformXml" or "UTF-8".
            PlatformResponse response = new PlatformResponse(outputStream);
            response.setContentType(getCurrentContentType());
            response.setCharset(getCurrentCharset());
            int size = getProtocolTypeCount();
            
            for (int i = 0; i < size; i++) {
                response.addProtocolType(getProtocolType(i));
            }
            
            response.setData(data);
            response.sendData();
        } catch (PlatformException e) {
            // The cause is wrapped to record the connection; runtime exceptions pass through
            // unwrapped.
            throw new PlatformException("Sending data failed: connection=" + connection, e);
        } finally {
            // Only the stream is closed; the connection stays open so receiveData can read the
            // server's reply to this POST.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                if (log.isWarnEnabled()) {
                    log.warn("Closing OutputStream failed: connection=" + connection, e);
                }
            }
        }
        
        long endTime = System.currentTimeMillis();
        // Example: start 1000 and end 1250 give 250 ms; an exception above skips this logging.
        long elapsedTime = endTime - startTime;
        
        if (verbose) {
            if (log.isInfoEnabled()) {
                log.info("Sent data: " + toSimpleString() + ", elapsedTime=" + elapsedTime);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Sent data: " + toSimpleString() + ", elapsedTime=" + elapsedTime + ", endTime="
                        + endTime);
            }
        }
    }
    
    public PlatformData receiveData() throws PlatformException {
        boolean verbose = isVerbose();
        long startTime = System.currentTimeMillis();
        
        if (verbose) {
            if (log.isInfoEnabled()) {
                log.info("Receiving data: "
                        + toSimpleString()
                        + ", spec="
                        + spec
                        + ", contentType="
                        + contentType
                        + ", charset="
                        + charset);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Receiving data: "
                        + toSimpleString()
                        + ", spec="
                        + spec
                        + ", contentType="
                        + contentType
                        + ", charset="
                        + charset
                        + ", startTime="
                        + startTime);
            }
        }
        
        InputStream inputStream = null;
        
        try {
            // After sendData the connection is still open, so this reuses the POST and reads its
            // reply; without one, init opens a GET.
            init(false);
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("Could not create InputStream: connection=" + connection, e);
            }
            String message = "Could not create InputStream: connection=" + connection;
            // The failed connection is dropped, so the next send or receive opens a new one.
            close();
            throw new PlatformException(message, e);
        }
        
        try {
            PlatformRequest request = new PlatformRequest(inputStream);
            request.setContentType(getCurrentContentType());
            request.setCharset(getCurrentCharset());
            int size = getProtocolTypeCount();
            
            for (int i = 0; i < size; i++) {
                request.addProtocolType(getProtocolType(i));
            }
            
            // Stream-log settings are copied only when logging is enabled, so the request keeps
            // its own defaults otherwise.
            if (streamLog != null && streamLog.isLogEnabled()) {
                request.setStreamLogEnabled(true);
                request.setStreamLogDir(streamLog.getLogDir());
                request.setStreamLogMaxSize(streamLog.getLogMaxSize());
                request.setStreamLogPrefix(STREAM_LOG_PREFIX);
                request.setStreamLogSuffix(STREAM_LOG_SUFFIX);
            }
            
            request.receiveData();
            long endTime = System.currentTimeMillis();
            long elapsedTime = endTime - startTime;
            
            if (verbose) {
                if (log.isInfoEnabled()) {
                    log.info("Received data: " + toSimpleString() + ", elapsedTime=" + elapsedTime);
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Received data: " + toSimpleString() + ", elapsedTime=" + elapsedTime + ", endTime="
                            + endTime);
                }
            }
            
            // getData is read after request.receiveData has consumed the stream.
            return request.getData();
        } catch (PlatformException e) {
            throw new PlatformException("Receiving data failed: connection=" + connection, e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                if (log.isWarnEnabled()) {
                    log.warn("Closing InputStream failed: connection=" + connection, e);
                }
            }
            
            // Closing here ends the exchange, and it also records the response headers before the
            // connection is dropped.
            close();
        }
    }
    
    /**
     * Calling this again is harmless, because close(URLConnection) ignores null.
     */
    public void close() {
        close(connection);
        connection = null;
    }
    
    /**
     * doOutput only matters when a new connection is opened; an existing one keeps its method.
     */
    void init(boolean doOutput) throws IOException {
        if (url == null) {
            url = new URL(spec);
        }
        
        if (connection == null) {
            connection = open(url, doOutput);
        }
    }
    
    URLConnection open(URL url, boolean doOutput) throws IOException {
        // The cast needs an http or https spec; any other scheme throws ClassCastException, which
        // the IOException handlers in send and receive do not catch.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Content-Type always comes from the effective content type and charset, and custom
        // headers cannot override it because checkRequestHeader rejects that key.
        connection.setRequestProperty("Content-Type", getHttpContentType());
        
        int size = getRequestHeaderCount();
        
        for (int i = 0; i < size; i++) {
            String requestHeaderKey = getRequestHeaderKey(i);
            String requestHeaderValue = getRequestHeaderValue(requestHeaderKey);
            connection.setRequestProperty(requestHeaderKey, requestHeaderValue);
        }
        
        // POST enables both directions, so the same connection can write the request body and then
        // read the reply.
        if (doOutput) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
        } else {
            connection.setRequestMethod("GET");
        }
        
        return connection;
    }
    
    void close(URLConnection connection) {
        if (connection == null) {
            return;
        }
        
        // HttpURLConnection reports its status line under a null key, which the loop below skips.
        Map headerMap = connection.getHeaderFields();
        int size = headerMap == null ? 0 : headerMap.size();
        
        if (size > 0) {
            Iterator iter = headerMap.entrySet().iterator();
            
            for (; iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                
                if (key == null) {
                    continue;
                }
                
                // getHeaderField returns only the last value of a header the server sent more than
                // once.
                addResponseHeader(key, connection.getHeaderField(key));
            }
        }
        
        // disconnect is reached only for HTTP connections, which open always creates.
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
        }
    }
    
    String toSimpleString() {
        // getClass picks up a subclass name. Example: "com.talrifen.xapi.tx.PlatformHttpClient"
        // with hash 1b6d3586 gives "PlatformHttpClient@1b6d3586".
        String name = getClass().getName();
        int index = name.lastIndexOf('.');
        
        // A class in the default package has no dot, so the full name is used as it is.
        if (index == -1) {
            return name + "@" + Integer.toHexString(hashCode());
        }
        
        return name.substring(index + 1) + "@" + Integer.toHexString(hashCode());
    }
    
    private String getHttpContentType() {
        return PlatformUtils.getHttpContentType(getCurrentContentType(), getCurrentCharset());
    }
    
    private String getCurrentContentType() {
        String contentType = getContentType();
        // Falls back to the default whenever StringUtils.isEmpty holds for the configured value,
        // so callers may leave it unset.
        return StringUtils.isEmpty(contentType) ? getDefaultContentType() : contentType;
    }
    
    private String getCurrentCharset() {
        String charset = getCharset();
        return StringUtils.isEmpty(charset) ? getDefaultCharset() : charset;
    }
    
    private String getDefaultContentType() {
        return "PlatformXml";
    }
    
    private String getDefaultCharset() {
        return "UTF-8";
    }
    
    private void checkStreamLog() {
        if (streamLog == null) {
            streamLog = new StreamLog();
        }
    }
    
    private void checkRequestHeader(String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("No header key specified");
        }
        
        if ("".equals(key)) {
            throw new IllegalArgumentException("No header key specified");
        }
        
        // Example: "   " is rejected, while " a" passes because it trims to "a".
        if (key.charAt(0) == ' ' && "".equals(key.trim())) {
            throw new IllegalArgumentException("Invalid header key: \"" + key + "\"");
        }
        
        // Content-Type is always set from the content type and charset
        if ("content-type".equals(key.toLowerCase())) {
            // The match ignores case, so "CONTENT-TYPE" is rejected as well.
            throw new IllegalArgumentException("Invalid header key: \"" + key + "\"");
        }
    }
}
