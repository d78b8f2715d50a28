package com.talrifen.xapi.tx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Copies the raw bytes of a received stream to a file in the log dir (the temp dir when none is
 * set), named from the prefix and suffix, at most logMaxSize bytes (no cap when it is 0 or less).
 * The bytes pass through unchanged; a log that cannot be written is warned about and skipped.
 */
class StreamLog {
    private Log log = LogFactory.getLog(StreamLog.class);
    private boolean logEnabled;
    private String logDir;
    private int logMaxSize;
    private String logPrefix = "xapi";
    private String logSuffix = "log";
    private OutputStream logOut;
    private long logSize;

    public boolean isLogEnabled() {
        return this.logEnabled;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public String getLogDir() {
        return this.logDir;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public int getLogMaxSize() {
        return this.logMaxSize;
    }

    public void setLogMaxSize(int logMaxSize) {
        this.logMaxSize = logMaxSize;
    }

    public void setLogPrefix(String logPrefix) {
        this.logPrefix = logPrefix;
    }

    public void setLogSuffix(String logSuffix) {
        this.logSuffix = logSuffix;
    }

    /**
     * Returns a stream that reads <code>in</code> and logs what is read, or <code>in</code> itself
     * when logging is off or the log file cannot be created.
     */
    InputStream start(InputStream in) {
        if (!isLogEnabled()) {
            return in;
        }
        File dir = (this.logDir == null) ? null : new File(this.logDir);
        try {
            if (dir != null) {
                dir.mkdirs();
            }
            File file = File.createTempFile(this.logPrefix, "." + this.logSuffix, dir);
            this.logOut = new FileOutputStream(file);
            this.logSize = 0;
            if (this.log.isDebugEnabled()) {
                this.log.debug("Logging stream: file=" + file);
            }
        } catch (IOException e) {
            if (this.log.isWarnEnabled()) {
                this.log.warn("Could not create stream log: dir=" + this.logDir, e);
            }
            return in;
        }
        return new FilterInputStream(in) {
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) {
                    write(new byte[] { (byte) b }, 0, 1);
                }
                return b;
            }

            public int read(byte[] buffer, int offset, int length) throws IOException {
                int count = super.read(buffer, offset, length);
                write(buffer, offset, count);
                return count;
            }
        };
    }

    /**
     * Closes the log file of the last stream.
     */
    void end() {
        if (this.logOut == null) {
            return;
        }
        try {
            this.logOut.close();
        } catch (IOException e) {
            if (this.log.isWarnEnabled()) {
                this.log.warn("Closing stream log failed", e);
            }
        }
        this.logOut = null;
    }

    private void write(byte[] buffer, int offset, int count) {
        if (this.logOut == null || count <= 0) {
            return;
        }
        int length = count;
        if (this.logMaxSize > 0 && this.logSize + length > this.logMaxSize) {
            length = (int) (this.logMaxSize - this.logSize);
        }
        try {
            this.logOut.write(buffer, offset, length);
            this.logSize += length;
        } catch (IOException e) {
            if (this.log.isWarnEnabled()) {
                this.log.warn("Writing stream log failed", e);
            }
            end();
        }
    }
}
