package com.talrifen.xapi.tx;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpJavaTypePlatformResponse extends JavaTypePlatformResponse {

    private Log log = LogFactory.getLog(HttpJavaTypePlatformResponse.class);

    private HttpServletResponse httpRes;

    public HttpJavaTypePlatformResponse(HttpServletResponse res) {
        this(res, (String) null);
    }

    public HttpJavaTypePlatformResponse(HttpServletResponse res, String contentType) {
        this(res, contentType, null);
    }

    public HttpJavaTypePlatformResponse(HttpServletResponse res, String contentType, String charset) {
        super(contentType, charset);
        this.httpRes = res;
    }
    
    public HttpJavaTypePlatformResponse(HttpServletResponse res, HttpServletRequest req) {
        this(res);
        // License checking is turned off when the request was addressed to localhost or 127.0.0.1.
        // This is judged by server name, not by client address.
        this.setCheckLicense(!isLocalRequest(req));
    }

    public HttpJavaTypePlatformResponse(HttpServletResponse res, PlatformRequest req) {
        super(req);
        this.httpRes = res;
    }

    public HttpJavaTypePlatformResponse(HttpServletResponse res, Writer writer) {
        this(res, writer, (String) null);
    }

    public HttpJavaTypePlatformResponse(HttpServletResponse res, Writer writer, String contentType) {
        this(res, writer, contentType, null);
    }

    public HttpJavaTypePlatformResponse(HttpServletResponse res, Writer writer, String contentType, String charset) {
        super(writer, contentType, charset);
        this.httpRes = res;
    }

    public HttpJavaTypePlatformResponse(HttpServletResponse res, Writer writer, HttpServletRequest req) {
        this(res, writer);
        this.setCheckLicense(!isLocalRequest(req));
    }

    public HttpJavaTypePlatformResponse(HttpServletResponse res, Writer writer, PlatformRequest req) {
        super(writer, req);
        this.httpRes = res;
    }

    public void start() throws PlatformException {
        
        if (isCurrentVerbose()) {
            if (log.isInfoEnabled()) {
                log.info("Sending data to HTTP: " + toSimpleString());
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Sending data to HTTP: " + toSimpleString());
            }
        }

        // set content type
        String contentType = getHttpContentType();
        String charset = getCurrentCharset();
        
        if (log.isDebugEnabled()) {
            log.debug("Sending data: httpContentType=" + contentType + ", charset=" + charset);
        }

        // The content type, including charset, must be set before the writer is obtained so the
        // servlet writer encodes with that charset.
        httpRes.setContentType(contentType);
        // The HTTP stream is fetched only when the caller supplied neither a writer nor an output
        // stream.
        if (this.getOutputStream() == null && this.getWriter() == null) {
            // Text formats write through a Writer; any other format writes through the byte
            // OutputStream.
            if (this.isCharStream()) {
                try {
                    this.setWriter(httpRes.getWriter());
                } catch (IOException e) {
                    if (log.isErrorEnabled()) {
                        log.error("Could not get HTTP Writer", e);
                    }
                    throw new PlatformException("Could not get HTTP Writer", e);
                }
            } else {
                try {
                    this.setOutputStream(httpRes.getOutputStream());
                } catch (IOException e) {
                    if (log.isErrorEnabled()) {
                        log.error("Could not get HTTP OutputStream", e);
                    }
                    throw new PlatformException("Could not get HTTP OutputStream", e);
                }
            }
        }
        
        // clear JSP buffer
        if (!useOutputStream() && this.getWriter() instanceof JspWriter) {
            // Anything the JSP page has already buffered would come before the data, so the buffer
            // is cleared. This is done only when writing through a JspWriter.
            try {
                ((JspWriter) this.getWriter()).clearBuffer();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("Could not clear JSP Buffer", e);
                }
                throw new PlatformException("Could not clear JSP Buffer", e);
            }
        }
        
        // Called last, after the content type and output target are in place.
        super.start();
    }

    String getHttpContentType() {
        return PlatformUtils.getHttpContentType(getCurrentContentType(), getCurrentCharset());
    }
    
    private boolean isLocalRequest(HttpServletRequest req) {
        String serverName = req.getServerName(); 
        // Only these two literal names count as local; other names for the same host do not.
        return "localhost".equals(serverName) || "127.0.0.1".equals(serverName);
    }

    private boolean isCharStream() {
        // Any protocol type forces byte output, even for XML or HTML content.
        if (getProtocolTypeCount() == 0) {
            String contentType = getCurrentContentType();
            return "PlatformXml".equals(contentType) || "MiXml".equals(contentType) || "PlatformHtml".equals(contentType);
        } else {
            return false;
        }
    }

}
