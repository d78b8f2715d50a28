/*
 * Splits a character stream into tokens ended by a configurable separator character instead of
 * line terminators, by overriding readLine. The separator itself is dropped, and one
 * CharArrayWriter is reused across calls.
 */
package com.talrifen.xapi.data;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;

class SeperatorReader extends BufferedReader
{
    private CharArrayWriter buffer;
    private char seperator;
        
    public SeperatorReader(Reader reader, char seperator)
    {
        super(reader);
        this.seperator = seperator;
    }

    public SeperatorReader(Reader reader, int size, char seperator)
    {
        super(reader, size);
        this.seperator = seperator;
    }
    
    public String readLine() throws IOException
    {
        if (buffer == null)
        {
            buffer = new CharArrayWriter();
        }
        else
        {
            buffer.reset();
        }
        
        boolean lastLine = false;
        while (true)
        {
            int ch = read();
            if (ch == -1)
            {
                lastLine = true;
                break;
            }
            if (ch == seperator)
            {
                break;
            }
            buffer.write(ch);
        }
        
        String line = buffer.toString();
        // An empty token between separators comes back as "", but an empty read at end of stream
        // returns null; so "a;;b" gives "a", "", "b", then null, and a trailing separator adds no
        // empty token.
        if (line.length() == 0)
        {
            return lastLine ? null : line;
        }
        else
        {
            return line;
        }
    }
}
