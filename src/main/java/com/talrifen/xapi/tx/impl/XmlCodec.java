/*
 * Turns characters into XML character and entity references and back again. encode(String) and
 * decode(String) first run a quick check and return the input itself when nothing applies, null
 * and empty input included. Encoding turns control characters and space into decimal references
 * and five markup characters into named entities. Decoding reads ahead after each '&' and restores
 * only those five entities and one- or two-digit decimal references, which covers every reference
 * encode produces. Anything else after '&' is written back as it was read.
 */
package com.talrifen.xapi.tx.impl;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * It provide capabilities to encoding or decoding given source into 'XML format.
 */
class XmlCodec {
	
	/**
	 * Holds no state, so one instance can serve any number of calls.
	 */
	public XmlCodec() {
	}
	
	/**
     * Encode given <code>s</code> to XML format.
     */
    public String encode(String s)
    {
        if(needToEncode(s))
        {
            int l = s.length();
            // The capacity leaves room for about three five-character entities beyond the input
            // length, and the buffer grows past that when needed.
            StringBuffer sb = new StringBuffer(l + (3 * 5));

            for(int cc = 0; cc < l; cc++)
            {
                char ch = s.charAt(cc);
                if(needToEncode(ch))
                {
                    sb.append(encode(ch));
                }
                else
                {
                    sb.append(ch);
                }
            }

            return sb.toString();
        }
        else
        {
            // Input that needs no escaping is returned as the same reference.
            return s;
        }
    }
    
    /**
     * Encode given <code>c</code> to XML format.
     */
    public String encode(char c)
    {
        // Control characters become decimal references, e.g. newline (10) gives "&#10;".
        if(c < ' ') // ACSII control characters. [#00-#1F]
        {
            return "&#" + (int)c + ";";
        }

        // Space is escaped as well, so "a b" encodes to "a&#32;b".
        if(c == ' ') // ' '
        {
            return "&#32;";
        }

        if(c == '<')
        {
            return "&lt;";
        }

        if(c == '>')
        {
            return "&gt;";
        }

        if(c == '&')
        {
            return "&amp;";
        }

        if(c == '"')
        {
            return "&quot;";
        }

        if(c == '\'')
        {
            return "&apos;";
        }

        // Reached only for characters that needToEncode(char) rejects, so encode(String) never
        // gets here; direct callers get the character back as a string.
        return String.valueOf(c);
    }
    
    /**
     * Decode given <code>s</code> from XML format.
     */
    public String decode(String s)
    {
        // This check only filters: "a&b" has none of the listed patterns and is returned
        // untouched, while "&#100;" passes it and is then written back unchanged by
        // decode(Reader).
        if(needToDecode(s))
        {
            Reader sr = new StringReader(s);
            try
            {
                return decode(sr);
            }
            catch(IOException e)
            {
                // When reading fails, the error is logged and the original input is returned
                // instead of an exception being thrown.
                Log log = LogFactory.getLog(XmlCodec.class);
                if(log.isErrorEnabled())
                {
                    // Inputs of 512 characters or more are left out of the log message to keep it
                    // short.
                    if(s.length() < 512)
                    {
                        log.error("Could not decode: " + s, e);
                    }
                    else
                    {
                        log.error("Could not decode", e);
                    }
                }

                return s;
            }
            finally
            {
                try
                {
                    // A failure while closing is ignored, so it cannot replace the value already
                    // being returned.
                    sr.close();
                }
                catch(IOException ignored)
                {
                }
            }
        }
        else
        {
           return s; 
        }
    }
    
    /**
     * Decode given <code>r</code> from XML format.
     * @throws IOException
     */
    public String decode(Reader r) throws IOException
    {
        // Collects the decoded output; it is closed in the finally block only after toString() has
        // built the result.
        CharArrayWriter caw = new CharArrayWriter();

        try
        {
            int ch;
            final int maxLength = 5; // "&amp;".length()
            // Reused for every '&'; it holds the characters that follow, with the ';' included
            // when one is found.
            char[] escapedBuffer = new char[maxLength];
            int escapeCharLength;
            while((ch = r.read()) != -1)
            {
                if(ch == '&')
                {
                    // Set to the index of ';' in escapedBuffer, which is the entity body length
                    // without ';'. For "&#10;" that is 3.
                    escapeCharLength = -1;
                    // Counts the characters stored; when ';' is found this is one past its index,
                    // and without one it can reach five.
                    int readLength = 0;

                    // Reads at most five characters after '&', stopping at the first ';' or the end.
                    for(int ii = 0; ii < maxLength; ii++)
                    {
                        int next = r.read();
                        if(next == -1)
                        {
                            break;
                        }
                        escapedBuffer[readLength++] = (char)next;
                        // readLength was just incremented, so ii is the slot filled on this pass.
                        if(escapedBuffer[ii] == ';')
                        {
                            escapeCharLength = ii;
                            break;
                        }
                    }

                    // For example, "&abcde" reads five characters with no ';', and "&x" stops at
                    // the end of input; both come out unchanged.
                    if(escapeCharLength == -1)
                    {
                        // No reference: the '&' and the characters read after it are kept.
                        caw.write('&');
                        caw.write(escapedBuffer, 0, readLength);
                    }
                    else
                    {
                        // "&;" is written back as it stood.
                        if(escapeCharLength == 0) // ";"
                        {
                            caw.write('&');
                            caw.write(';');
                            continue;
                        }

                        if(escapedBuffer[0] == '#')
                        {
                            // Only one- and two-digit references are interpreted here. Any other
                            // length is kept as it is by the else branch.
                            if(escapeCharLength == 2 || escapeCharLength == 3)
                            {
                                // The characters after '#' are taken as decimal digits, e.g.
                                // "&#13;" gives 1 * 10 + 3 = 13, written as '\r'.
                                int c = (escapeCharLength == 2) ? (escapedBuffer[1] - '0')
                                    : ((escapedBuffer[1] - '0') * 10) + (escapedBuffer[2] - '0');
                                // Written as the raw character: "&#9;" gives '\t', "&#32;" ' '
                                // and "&#65;" 'A'.
                                caw.write(c);
                            }
                            else
                            {
                                caw.write('&');
                                // "&#100;" puts ';' at index 4 and is written back unchanged; the
                                // + 1 includes the ';'.
                                caw.write(escapedBuffer, 0, escapeCharLength + 1);
                            }
                        }
                        else // should be a PREDEFINED ENTITY
                        {
                            // "&lt;" stores 'l', 't', ';', which puts ';' at index 2.
                            if(escapeCharLength == 2) // LT, GT
                            {
                                if((escapedBuffer[0] == 'l') && (escapedBuffer[1] == 't')) // lt
                                {
                                    caw.write('<');
                                }
                                else if((escapedBuffer[0] == 'g') && (escapedBuffer[1] == 't')) // gt
                                {
                                    caw.write('>');
                                }
                                else
                                {
                                    // An unknown name such as "&ab;" is written back with its ';'.
                                    caw.write('&');
                                    caw.write(escapedBuffer, 0, escapeCharLength + 1);
                                }
                            }
                            else if(escapeCharLength == 3) // amp
                            {
                                // "&amp;" puts ';' at index 3.
                                if((escapedBuffer[0] == 'a') &&
                                   (escapedBuffer[1] == 'm') &&
                                   (escapedBuffer[2] == 'p')) // amp
                                {
                                    caw.write('&');
                                }
                                else
                                {
                                    caw.write('&');
                                    caw.write(escapedBuffer, 0, escapeCharLength + 1);
                                }
                            }
                            else if(escapeCharLength == 4)// quot, apos
                            {
                                // Four-letter names fill the buffer: "&quot;" stores five
                                // characters, with ';' last at index 4.
                                if((escapedBuffer[0] == 'q') &&
                                   (escapedBuffer[1] == 'u') &&
                                   (escapedBuffer[2] == 'o') &&
                                   (escapedBuffer[3] == 't')) // quot
                                {
                                    caw.write('\"');
                                }
                                else if((escapedBuffer[0] == 'a') &&
                                        (escapedBuffer[1] == 'p') &&
                                        (escapedBuffer[2] == 'o') &&
                                        (escapedBuffer[3] == 's')) // apos
                                {
                                    caw.write('\'');
                                }
                                else
                                {
                                    caw.write('&');
                                    caw.write(escapedBuffer, 0, escapeCharLength + 1);
                                }
                            }
                            else
                            {
                                // Other lengths, such as "&x;" with ';' at index 1, are kept as
                                // they were.
                                caw.write('&');
                                caw.write(escapedBuffer, 0, escapeCharLength + 1);
                            }
                        }
                    }
                }
                else
                {
                    // Characters outside a reference pass straight through.
                    caw.write(ch);
                }
            }

            return caw.toString();
        }
        finally
        {
            caw.close();
        }
    }
    
    public boolean needToEncode(String s)
    {
        // Null and empty strings never need escaping.
        if((s == null) || ("".equals(s)))
        {
            return false;
        }

        int l = s.length();
        char c[] = s.toCharArray();
        for(int cc = 0; cc < l; cc++)
        {
            // Stops at the first character that would be escaped.
            if(needToEncode(c[cc]))
            {
                return true;
            }
        }

        return false;
    }
    
    public boolean needToDecode(String s)
    {
        if((s == null) || ("".equals(s)))
        {
           return false; 
        }

        // Any "&#" counts, whether or not a reference that decode(Reader) can read follows it.
        return (s.indexOf("&#") != -1) ||
               (s.indexOf("&lt;") != -1) ||
               (s.indexOf("&gt;") != -1) ||
               (s.indexOf("&amp;") != -1) ||
               (s.indexOf("&quot;") != -1) ||
               (s.indexOf("&apos;") != -1);
    }
    
    public boolean needToEncode(char c)
    {
        // Must list the same characters that encode(char) maps to a reference; a character added
        // only here would come back unchanged from the fallback in encode(char).
        return ((c < ' ') || (c == ' ') || (c == '<') || (c == '>') || (c == '&') || (c == '"') || (c == '\''));
    }
}
