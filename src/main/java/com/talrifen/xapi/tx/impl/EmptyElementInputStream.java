/*
 * Rewrites every self-closing tag end "/>" in a byte stream into " empty=\"true\"/>", so "<a/>"
 * reaches the caller as "<a empty=\"true\"/>". Each bulk read either drains the pending buffer or
 * reads a fresh chunk from the wrapped stream. A chunk containing "/>" is cut at its first match:
 * the bytes before it are returned now, and the suffix plus the rewritten remainder go into
 * buffer. A chunk that ends in '/' is resolved by peeking one more byte. Only the array read
 * methods are usable.
 */
package com.talrifen.xapi.tx.impl;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class EmptyElementInputStream extends FilterInputStream {
    
    private Log log = LogFactory.getLog(EmptyElementInputStream.class);
    
    private static final byte[] EMPTY_SUFFIX = " empty=\"true\"/>".getBytes();
    
    /**
     * Holds output already taken from the source but not yet returned. Reads drain it from pos
     * before touching the source again.
     */
    private byte[] buffer;
    private int pos;

    public EmptyElementInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        // Single-byte reads are refused, so callers must use the array forms.
        throw new IOException("Unsupported operation");
    }
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if(buffer == null || (buffer.length - pos) <= 0) {
            return readFromSource(b, off, len);
        } else {
            return readFromBuffer(b, off, len);
        }
    }
    
    private int readFromBuffer(byte[] b, int off, int len) throws IOException {
        int readLen = buffer.length - pos;
        if (readLen > len) readLen = len;
        
        System.arraycopy(buffer, pos, b, off, readLen);
        pos += readLen;
        return readLen;
    }
    
    private int readFromSource(byte[] b, int off, int len) throws IOException {
        int readLen = super.read(b, off, len);
        
        //read fail or end
        if (readLen <= 0)
            return readLen;
        
        int emptypos = indexOfEmptyElement(b, off, readLen);
        
        if (emptypos == -1) {
            // check '/'
            if (b[off + readLen - 1] == '/') {
                // A '/' at the end of the chunk may pair with a '>' that has not been read yet, so
                // one byte is peeked. If it is not '>', it is kept in a one-byte buffer so it is
                // still delivered next.
                int next = super.read();
                // end
                if (next == -1) {
                    return readLen;
                }
                // remove '/'
                if (next == '>') {
                    // The '/' is withheld by returning readLen - 1, and the suffix, which supplies
                    // "/>" itself, is queued.
                    buffer = EMPTY_SUFFIX;
                    pos = 0;
                    return readLen - 1;
                }

                // not changed
                buffer = new byte[] { (byte) next };
                pos = 0;
                return readLen;
            }

            return readLen;
        } else {
            if (emptypos == off) {
                // With "/>" at the very start there is no prefix to return, so the first readLen
                // bytes of the rewritten buffer are returned at once. The buffer is always longer
                // than readLen because it gains 15 suffix bytes and loses only 2.
                initBuffer(b, off, readLen, emptypos);
                System.arraycopy(buffer, 0, b, off, readLen);
                pos = readLen;
                return readLen;
            } else {
                initBuffer(b, off, readLen, emptypos);
                // For example, a chunk "<a/><b>" at off 0 has emptypos 2, so "<a" is returned now
                // and buffer holds " empty=\"true\"/><b>".
                return emptypos - off;
            }
        }
    }
    
    private void initBuffer(byte[] b, int off, int len, int emptypos) throws IOException {
        byte[] ESUFFIX = EMPTY_SUFFIX;
        final int endPos = off + len;
        
        // Starts with the suffix for the match at emptypos, then walks the rest of the chunk and
        // appends a suffix in place of each further "/>".
        ByteArrayOutputStream bout = new ByteArrayOutputStream(endPos - emptypos + ESUFFIX.length * 4);
        bout.write(ESUFFIX);
        while (true) {
            // Skips the two bytes of the "/>" that was just replaced.
            int tagPos = emptypos + 2;
            int tagLen = endPos - tagPos;

            if (tagLen == 0)
                break;

            emptypos = indexOfEmptyElement(b, tagPos, tagLen);
            if (emptypos == -1) {
                // check '/'
                if (b[tagPos + tagLen - 1] == '/') {
                    // The same one-byte peek as in readFromSource, for a trailing '/' in the
                    // chunk's remainder.
                    int next = super.read();
                    // remove '/'
                    if (next == -1) {
                        bout.write(b, tagPos, tagLen);
                    } else if (next == '>') {
                        bout.write(b, tagPos, tagLen - 1);
                        bout.write(ESUFFIX);
                     } else { 
                        bout.write(b, tagPos, tagLen);
                        bout.write(next);
                    }
                } else {
                    bout.write(b, tagPos, tagLen);
                }
                break;
            }

            // write before tag start
            bout.write(b, tagPos, emptypos - tagPos);

            bout.write(ESUFFIX);
        }
        bout.close();
        buffer = bout.toByteArray();
        pos = 0;
    }
    
    private int indexOfEmptyElement(byte[] b, int off, int len) {
        int n = off + len - 1;
        // Stops one byte before the end so that i + 1 stays within the range, and returns the
        // absolute index of the first '/' that is followed by '>'.
        for (int i = off; i < n; i++) {
            if ((b[i] == '/')
                    && (b[i + 1] == '>')) {
                return i;
            }
        }

        return -1;
    }

}
