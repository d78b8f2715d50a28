/*
 * Saves PlatformData to a file and loads it back, with its own content type, charset and list of
 * protocol types for each direction. sendData opens the target, creating missing parent
 * directories first, and hands the stream to a PlatformResponse set up from the target settings.
 * receiveData does the same with a PlatformRequest over the source. Combined setters such as
 * setContentType and addProtocolType apply one value to both directions, while the Source and
 * Target variants change only one side. Content type and charset fall back to PlatformXml and
 * UTF-8 whenever StringUtils.isEmpty judges the setting empty.
 */
package com.talrifen.xapi.tx;

import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformFileClient {
    private Log log;
    private File source;
    private String sourceCharset;
    private String sourceContentType;
    /**
     * Created on the first add. While null, getSourceProtocolType returns null, contains returns
     * false and the count is 0.
     */
    private List sourceProtocolTypes;
    private File target;
    private String targetCharset;
    private String targetContentType;
    private List targetProtocolTypes;
    private boolean verbose;

    /**
     * Source and target are the same file, so a load after a save reads back what was written.
     */
    public PlatformFileClient(String path) {
        this(path, path);
    }

    public PlatformFileClient(String source, String target) {
        this(new File(source), new File(target));
    }

    public PlatformFileClient(File file) {
        this(file, file);
    }

    public PlatformFileClient(File file, String contentType) {
        this(file, file, contentType);
    }

    public PlatformFileClient(File file, String contentType, String charset) {
        this(file, file, contentType, charset);
    }

    public PlatformFileClient(File source, File target) {
        this(source, target, null, null);
    }

    public PlatformFileClient(File source, File target, String contentType) {
        this(source, target, contentType, null);
    }

    /**
     * One content type and charset set up both directions; the Source and Target setters make them
     * differ afterwards.
     */
    public PlatformFileClient(File source, File target, String contentType, String charset) {
        this.log = LogFactory.getLog(PlatformFileClient.class);
        this.source = source;
        this.target = target;
        this.sourceContentType = contentType;
        this.targetContentType = contentType;
        this.sourceCharset = charset;
        this.targetCharset = charset;
    }

    public File getSource() {
        return this.source;
    }

    public void setSource(File source) {
        this.source = source;
    }

    public File getTarget() {
        return this.target;
    }

    public void setTarget(File target) {
        this.target = target;
    }

    public void setContentType(String contentType) {
        setSourceContentType(contentType);
        setTargetContentType(contentType);
    }

    public String getSourceContentType() {
        return this.sourceContentType;
    }

    public void setSourceContentType(String contentType) {
        this.sourceContentType = contentType;
    }

    public String getTargetContentType() {
        return this.targetContentType;
    }

    public void setTargetContentType(String contentType) {
        this.targetContentType = contentType;
    }

    public void setCharset(String charset) {
        setSourceCharset(charset);
        setTargetCharset(charset);
    }

    public String getSourceCharset() {
        return this.sourceCharset;
    }

    public void setSourceCharset(String sourceCharset) {
        this.sourceCharset = sourceCharset;
    }

    public String getTargetCharset() {
        return this.targetCharset;
    }

    public void setTargetCharset(String targetCharset) {
        this.targetCharset = targetCharset;
    }

    /**
     * Adds to the source list, then the target list; each list rejects a type it already holds
     * with IllegalArgumentException.
     */
    public void addProtocolType(String type) {
        addSourceProtocolType(type);
        addTargetProtocolType(type);
    }

    public void removeProtocolType(String type) {
        removeSourceProtocolType(type);
        removeTargetProtocolType(type);
    }

    public void clearProtocolTypes() {
        clearSourceProtocolTypes();
        clearTargetProtocolTypes();
    }

    /**
     * Returns null when no type was ever added; otherwise an index outside the list throws from
     * List.get.
     */
    public String getSourceProtocolType(int index) {
        if (this.sourceProtocolTypes == null) {
            return null;
        }
        return (String) this.sourceProtocolTypes.get(index);
    }

    public void addSourceProtocolType(String type) {
        if (this.sourceProtocolTypes == null) {
            this.sourceProtocolTypes = new ArrayList();
        }
        // The list keeps the order of addition, which is the order receiveData hands the types to
        // the request; adding a type already in the list is refused.
        if (this.sourceProtocolTypes.contains(type)) {
            throw new IllegalArgumentException(new StringBuffer().append("Duplicate protocol type: ").append(type).toString());
        }
        this.sourceProtocolTypes.add(type);
    }

    public void removeSourceProtocolType(int index) {
        this.sourceProtocolTypes.remove(index);
    }

    public void removeSourceProtocolType(String type) {
        this.sourceProtocolTypes.remove(type);
    }

    public boolean containsSourceProtocolType(String type) {
        if (this.sourceProtocolTypes == null) {
            return false;
        }
        return this.sourceProtocolTypes.contains(type);
    }

    /**
     * The count check skips clear when the list was never created.
     */
    public void clearSourceProtocolTypes() {
        if (getSourceProtocolTypeCount() > 0) {
            this.sourceProtocolTypes.clear();
        }
    }

    public int getSourceProtocolTypeCount() {
        if (this.sourceProtocolTypes == null) {
            return 0;
        }
        return this.sourceProtocolTypes.size();
    }

    public String getTargetProtocolType(int index) {
        if (this.targetProtocolTypes == null) {
            return null;
        }
        return (String) this.targetProtocolTypes.get(index);
    }

    public void addTargetProtocolType(String type) {
        if (this.targetProtocolTypes == null) {
            this.targetProtocolTypes = new ArrayList();
        }
        if (this.targetProtocolTypes.contains(type)) {
            throw new IllegalArgumentException(new StringBuffer().append("Duplicate protocol type: ").append(type).toString());
        }
        this.targetProtocolTypes.add(type);
    }

    public void removeTargetProtocolType(int index) {
        this.targetProtocolTypes.remove(index);
    }

    public void removeTargetProtocolType(String type) {
        this.targetProtocolTypes.remove(type);
    }

    public boolean containsTargetProtocolType(String type) {
        if (this.targetProtocolTypes == null) {
            return false;
        }
        return this.targetProtocolTypes.contains(type);
    }

    public void clearTargetProtocolTypes() {
        if (getTargetProtocolTypeCount() > 0) {
            this.targetProtocolTypes.clear();
        }
    }

    public int getTargetProtocolTypeCount() {
        if (this.targetProtocolTypes == null) {
            return 0;
        }
        return this.targetProtocolTypes.size();
    }

    public boolean isVerbose() {
        return this.verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Overwrites the target file. A PlatformException from the response is wrapped again with the
     * target path. The file stream is closed in finally either way, and a close failure is only
     * logged at warn, so it never replaces the exception already being thrown.
     */
    public void sendData(PlatformData data) throws PlatformException {
        if (this.log.isDebugEnabled()) {
            this.log.debug(new StringBuffer().append("Saving data: target=").append(this.target).append(", contentType=").append(this.targetContentType).append(", charset=").append(this.targetCharset).toString());
        }
        // Parent directories are created before opening, because FileOutputStream fails when the
        // target's directory does not exist.
        makeParentDirs(this.target);
        OutputStream out;
        try {
            out = new FileOutputStream(this.target);
        } catch (IOException e) {
            if (this.log.isErrorEnabled()) {
                this.log.error(new StringBuffer().append("Could not create FileOutputStream: target=").append(this.target).toString(), e);
            }
            throw new PlatformException(new StringBuffer().append("Could not create FileOutputStream: target=").append(this.target).toString(), e);
        }
        try {
            PlatformResponse response = new PlatformResponse(out);
            // Settings are resolved here, so an empty content type is sent as PlatformXml and an
            // empty charset as UTF-8.
            response.setContentType(getTargetCurrentContentType());
            response.setCharset(getTargetCurrentCharset());
            int count = getTargetProtocolTypeCount();
            // Protocol types go to the response in list order, the order in which they were added.
            for (int i = 0; i < count; i++) {
                response.addProtocolType(getTargetProtocolType(i));
            }
            response.setData(data);
            response.sendData();
        } catch (PlatformException e) {
            throw new PlatformException(new StringBuffer().append("Saving file failed: target=").append(this.target).toString(), e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                if (this.log.isWarnEnabled()) {
                    this.log.warn(new StringBuffer().append("Closing OutputStream failed: target=").append(this.target).toString(), e);
                }
            }
        }
    }

    /**
     * Counterpart of sendData over the source file. The request reads the data before finally
     * closes the file stream, and a close failure is only logged at warn. A PlatformException from
     * the request is wrapped again with the source path.
     */
    public PlatformData receiveData() throws PlatformException {
        if (this.log.isDebugEnabled()) {
            this.log.debug(new StringBuffer().append("Loading data: source=").append(this.source).append(", contentType=").append(this.sourceContentType).append(", charset=").append(this.sourceCharset).toString());
        }
        InputStream in;
        try {
            in = new FileInputStream(this.source);
        } catch (IOException e) {
            if (this.log.isErrorEnabled()) {
                this.log.error(new StringBuffer().append("Could not create FileInputStream: source=").append(this.source).toString(), e);
            }
            throw new PlatformException(new StringBuffer().append("Could not create FileInputStream: source=").append(this.source).toString(), e);
        }
        try {
            PlatformRequest request = new PlatformRequest(in);
            request.setContentType(getSourceCurrentContentType());
            request.setCharset(getSourceCurrentCharset());
            int count = getSourceProtocolTypeCount();
            for (int i = 0; i < count; i++) {
                request.addProtocolType(getSourceProtocolType(i));
            }
            request.receiveData();
            return request.getData();
        } catch (PlatformException e) {
            throw new PlatformException(new StringBuffer().append("Loading file failed: source=").append(this.source).toString(), e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                if (this.log.isWarnEnabled()) {
                    this.log.warn(new StringBuffer().append("Closing InputStream failed: source=").append(this.source).toString(), e);
                }
            }
            close();
        }
    }

    public void close() {
    }

    /**
     * Resolved on each call, so setter changes made between calls apply to the next send or
     * receive.
     */
    private String getSourceCurrentContentType() {
        String contentType = getSourceContentType();
        return StringUtils.isEmpty(contentType) ? getDefaultContentType() : contentType;
    }

    private String getTargetCurrentContentType() {
        String contentType = getTargetContentType();
        return StringUtils.isEmpty(contentType) ? getDefaultContentType() : contentType;
    }

    private String getSourceCurrentCharset() {
        String charset = getSourceCharset();
        return StringUtils.isEmpty(charset) ? getDefaultCharset() : charset;
    }

    private String getTargetCurrentCharset() {
        String charset = getTargetCharset();
        return StringUtils.isEmpty(charset) ? getDefaultCharset() : charset;
    }

    private String getDefaultContentType() {
        return "PlatformXml";
    }

    private String getDefaultCharset() {
        return "UTF-8";
    }

    /**
     * getParentFile returns null for a bare file name, and then nothing is created; an existing
     * directory is also left alone.
     */
    private void makeParentDirs(File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            if (this.log.isDebugEnabled()) {
                this.log.debug(new StringBuffer().append("Creating parent dir: file=").append(file).toString());
            }
            dir.mkdirs();
        }
    }
}
