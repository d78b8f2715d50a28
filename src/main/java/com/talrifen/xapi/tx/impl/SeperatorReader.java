/*
 * Splits character input into segments at a chosen separator character instead of at line breaks,
 * by overriding readLine. Each call reads one character at a time through the buffered read() and
 * collects them in a CharArrayWriter that is created on the first call and reset on later ones.
 */
package com.talrifen.xapi.tx.impl;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;

class SeperatorReader extends BufferedReader {

	private CharArrayWriter buffer;
	private char seperator;
	
	public SeperatorReader(Reader in, char seperator) {
		super(in);
		
		this.seperator = seperator;
	}

	public SeperatorReader(Reader in, int sz, char seperator) {
		super(in, sz);
		
		this.seperator = seperator;
	}

	public String readLine() throws IOException
    {
        // Returns the text before the next separator, which is consumed but not included. With ','
        // the input "a,,b" gives "a", "", "b" and then null, and "a," gives "a" and then null,
        // because an empty segment counts as the end only once the stream is exhausted.
        if(buffer == null)
        {
            buffer = new CharArrayWriter();
        }
        else
        {
            buffer.reset();
        }

        int ch;

        boolean eofReached = false;
        while(true)
        {
            ch = read();
            if(ch == -1)
            {
                eofReached = true;
                break;
            }

            if(ch == seperator)
            {
                eofReached = false;
                break;
            }

            buffer.write(ch);
        }

        String line = buffer.toString();

        // an empty segment at the end of the stream means there is nothing more to read
        if(line.length() == 0)
        {
            if(eofReached)
            {
                line = null;
            }
        }

        return line;
    }
}
