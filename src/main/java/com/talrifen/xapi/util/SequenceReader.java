/*
 * Reads a series of Readers as one stream, moving to the next when the current one reports its end
 * and closing each one as it is left. nextReader is the only place that advances, so current
 * becomes null once all readers are consumed, and every read method treats that as end of input.
 * Both constructors open the first reader immediately.
 */
package com.talrifen.xapi.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 여러개의 문자-입력스트림을 결합해서 리딩하기 위한 기능을 제공한다.
 */
public class SequenceReader extends Reader {

    //---------------------------------------------------------------------------
	// fields
	//---------------------------------------------------------------------------

	private Enumeration elements;
	private Reader current;

    //---------------------------------------------------------------------------
    // constructors
    //---------------------------------------------------------------------------

    public SequenceReader(Enumeration elements) {
    	this.elements = elements;

    	try {
	    	nextReader();
	    } catch (IOException exception) {
	    	// At construction, current is still null, so nextReader has no previous reader to
	    	// close; the IOException branch is handled as a fatal Error.
	    	throw new Error("panic");
	    }
    }

    public SequenceReader(Reader reader0, Reader reader1) {
    	Vector elements = new Vector(2);
    	elements.addElement(reader0);
    	elements.addElement(reader1);
    	this.elements = elements.elements();

    	try {
	    	nextReader();
	    } catch (IOException exception) {
	    	throw new Error("panic");
	    }
    }

    //---------------------------------------------------------------------------
    // method
    //---------------------------------------------------------------------------

	public int read() throws IOException {
		if (current == null) {
			return -1;
		}

		// At the end of one reader, advance and retry, so an empty reader in the middle is
		// skipped; each exhausted reader adds one level of recursion.
		int read = current.read();
		if (read == -1) {
			nextReader();
			return read();
		}

		return read;
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		// The end-of-input check comes before the argument checks, so once every reader is
		// consumed, even a bad buffer returns -1 instead of throwing.
		if (current == null) {
			return -1;
		}

		if (cbuf == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (off > cbuf.length) || (len < 0) ||
                   ((off + len) > cbuf.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        int nread = current.read(cbuf, off, len);
    	// A count of 0 from the underlying reader is also taken as its end and triggers the move
    	// to the next reader.
    	if (nread <= 0) {
    		nextReader();
			return read(cbuf, off, len);
		}

        return nread;
	}

	public boolean ready() throws IOException {
		if (current == null) {
			return false;
		}

		return current.ready();
	}

	public void close() throws IOException {
		// Closes the current reader and every remaining one in turn through nextReader, including
		// readers that were never read.
		do {
			nextReader();
		} while (current != null);
	}

	//---------------------------------------------------------------------------

	private void nextReader() throws IOException {
		if (current != null) {
			current.close();
		}

		if (elements.hasMoreElements()) {
    		current = (Reader) elements.nextElement();
    		// A null element raises NullPointerException when it is reached; for a null first
    		// element, this happens inside the constructor.
    		if (current == null) {
    			throw new NullPointerException();
    		}
    	} else {
    		current = null;
    	}
	}

}
