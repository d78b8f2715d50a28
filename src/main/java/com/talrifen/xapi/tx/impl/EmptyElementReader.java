/*
 * Applies the same rewrite as the byte version, over characters: each "/>" read through this
 * reader comes out as " empty=\"true\"/>". A chunk read from the wrapped reader is split at its
 * first "/>". The text before it is returned, and the suffix plus the rewritten remainder wait in
 * buffer, which later reads drain before reading the source again. A trailing '/' is settled by
 * reading one extra character from the source. Only read(char[], int, int) works; single-character
 * reads throw.
 */
package com.talrifen.xapi.tx.impl;

import java.io.CharArrayWriter;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class EmptyElementReader extends FilterReader {
    
    private Log log = LogFactory.getLog(EmptyElementReader.class);
    
    private static final char[] EMPTY_SUFFIX = " empty=\"true\"/>".toCharArray();
    
    /**
     * Holds rewritten characters not yet handed out; pos marks the next one to return.
     */
    private char[] buffer;
    private int pos;

    public EmptyElementReader(Reader reader) {
        super(reader);
    }

    @Override
    public int read() throws IOException {
        throw new IOException("Unsupported operation");
    }
    
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        // Pending characters take priority, so output keeps source order.
        if(buffer == null || (buffer.length - pos) <= 0) {
            return readFromSource(cbuf, off, len);
        } else {
            return readFromBuffer(cbuf, off, len);
        }
    }
    
    private int readFromBuffer(char[] cbuf, int off, int len) throws IOException {
        int readLen = buffer.length - pos;
        if (readLen > len) readLen = len;
        
        System.arraycopy(buffer, pos, cbuf, off, readLen);
        pos += readLen;
        return readLen;
    }
    
    private int readFromSource(char[] cbuf, int off, int len) throws IOException {
        // A result of zero or -1 from the source passes through unchanged.
        int readLen = super.read(cbuf, off, len);
        
        //read fail or end
        if (readLen <= 0)
            return readLen;
        
        int emptypos = indexOfEmptyElement(cbuf, off, readLen);
        
        if (emptypos == -1) {
            // check '/'
            if (cbuf[off + readLen - 1] == '/') {
                // The chunk might stop between '/' and '>', so the next character decides whether
                // a rewrite is needed.
                int next = super.read();
                // end
                if (next == -1) {
                    return readLen;
                }
                // remove '/'
                if (next == '>') {
                    // Returns the chunk without its final '/'. The queued suffix ends in "/>", so
                    // the tag end is restored after the attribute.
                    buffer = EMPTY_SUFFIX;
                    pos = 0;
                    return readLen - 1;
                }

                // not changed
                buffer = new char[] { (char) next };
                pos = 0;
                return readLen;
            }

            return readLen;
        } else {
            if (emptypos == off) {
                initBuffer(cbuf, off, readLen, emptypos);
                // The chunk began with "/>", so the first readLen characters of the rewritten text
                // are copied back right away, leaving pos past them.
                System.arraycopy(buffer, 0, cbuf, off, readLen);
                pos = readLen;
                return readLen;
            } else {
                initBuffer(cbuf, off, readLen, emptypos);
                // Only the text before the first "/>" is returned, so the next call starts with
                // the suffix.
                return emptypos - off;
            }
        }
    }
    
    private void initBuffer(char[] cbuf, int off, int len, int emptypos) throws IOException {
        char[] ESUFFIX = EMPTY_SUFFIX;
        final int endPos = off + len;
        
        // The capacity is only an initial size hint; the writer grows as the loop appends.
        CharArrayWriter bout = new CharArrayWriter(endPos - emptypos + ESUFFIX.length * 4);
        //CharArrayWriter는 close하더라도 버퍼가 유지됨
        
        bout.write(ESUFFIX);
        while (true) {
            int tagPos = emptypos + 2;
            int tagLen = endPos - tagPos;

            // The "/>" ended exactly at the chunk's end, so nothing remains to copy.
            if (tagLen == 0)
                break;

            emptypos = indexOfEmptyElement(cbuf, tagPos, tagLen);
            if (emptypos == -1) {
                // check '/'
                if (cbuf[tagPos + tagLen - 1] == '/') {
                    int next = super.read();
                    // remove '/'
                    if (next == -1) {
                        bout.write(cbuf, tagPos, tagLen);
                    } else if (next == '>') {
                        bout.write(cbuf, tagPos, tagLen - 1);
                        bout.write(ESUFFIX);
                     } else { 
                        bout.write(cbuf, tagPos, tagLen);
                        // The peeked character was not '>', so it is written back after the
                        // chunk's remainder rather than lost.
                        bout.write(next);
                    }
                } else {
                    bout.write(cbuf, tagPos, tagLen);
                }
                break;
            }

            // write before tag start
            bout.write(cbuf, tagPos, emptypos - tagPos);

            bout.write(ESUFFIX);
        }
        bout.close();
        buffer = bout.toCharArray();
        pos = 0;
    }
    
    private int indexOfEmptyElement(char[] cbuf, int off, int len) {
        // The last position that can start a two-character "/>" is off + len - 2.
        int n = off + len - 1;
        for (int i = off; i < n; i++) {
            if ((cbuf[i] == '/')
                    && (cbuf[i + 1] == '>')) {
                return i;
            }
        }

        return -1;
    }

}
