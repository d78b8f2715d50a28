/*
 * Escapes and unescapes text for XML markup, holding no state between calls. encode first scans
 * with needToEncode and returns the input itself when nothing needs escaping; otherwise it
 * rebuilds the string through encode(char). decode checks needToDecode, then streams the text
 * through decode(Reader), which turns the five named references and one- or two-digit numeric
 * references back into characters and copies anything else through.
 */
package com.talrifen.xapi.data;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class XmlCodec
{
  public XmlCodec()
  {
  }

  public String encode(String str)
  {
    if (needToEncode(str)) {
      int len = str.length();

      // Fifteen extra chars of headroom cover a few expansions up front; the buffer grows by
      // itself when more are needed.
      StringBuffer sb = new StringBuffer(len + 3 * 5);
      for (int i = 0; i < len; i++) {
        char ch = str.charAt(i);
        if (needToEncode(ch)) {
          sb.append(encode(ch));
        }
        else {
          sb.append(ch);
        }
      }

      return sb.toString();
    }

    return str;
  }

  /**
   * Characters needing no escape come back as a one-character string, so any char may be passed.
   */
  public String encode(char ch)
  {
    if (ch < ' ') {
      // Control characters become decimal references, e.g. a newline becomes "&#10;".
      return new StringBuffer().append("&#").append((int)ch).append(";").toString();
    }

    // Reached only when encode(char) is called directly, because needToEncode(char) excludes space
    // and encode(String) therefore leaves spaces alone.
    if (ch == ' ') {
      return "&#32;";
    }

    if (ch == '<') {
      return "&lt;";
    }

    if (ch == '>') {
      return "&gt;";
    }

    if (ch == '&') {
      return "&amp;";
    }

    if (ch == '"') {
      return "&quot;";
    }

    if (ch == '\'') {
      return "&apos;";
    }

    return String.valueOf(ch);
  }

  public String decode(String str)
  {
    if (needToDecode(str))
    {
      // On an IOException the error is logged, with the text only when it is under 512 chars, and
      // the input is returned unchanged, as are null and empty inputs.
      Reader reader = new StringReader(str);
      try {
        return decode(reader);
      }
      catch (IOException ex) {
        Log log = LogFactory.getLog(XmlCodec.class);
        if (log.isErrorEnabled()) {
          if (str.length() < 512) {
            log.error(new StringBuffer().append("Could not decode: ").append(str).toString(), ex);
          } else {
            log.error("Could not decode", ex);
          }
        }
      } finally {
        try {
          reader.close(); } catch (IOException ex) {
        }
      }
    }
    return str;
  }

  public String decode(Reader reader) throws IOException
  {
    CharArrayWriter writer = new CharArrayWriter();
    // Five slots fit "quot;" or "apos;", the longest references recognised.
    char[] buf = new char[5];
    try
    {
      while (true)
      {
        int chCode = reader.read();
        if (chCode == -1) {
          break;
        }

        char ch = (char)chCode;

        if (ch == '&')
        {
          // Read up to five characters looking for the terminating ';'
          int i = -1;
          int n = 0;
          // Characters read here are not rescanned, so in "&abcd&lt;" the second '&' is used up by
          // the lookahead and the output stays "&abcd&lt;".
          for (int j = 0; j < 5; j++)
          {
            int next = reader.read();
            if (next == -1) {
              break;
            }
            buf[n++] = (char)next;
            // n and j advance together, so buf[j] is the char just stored.
            if (buf[j] == ';')
            {
              i = j;
              break;
            }
          }

          if (i == -1) {
            // No reference: the '&' and the characters read after it are kept.
            writer.write(38);
            writer.write(buf, 0, n);
          }
          else if (i == 0) {
            // "&;" is written back unchanged.
            writer.write(38);
            writer.write(59);
          }
          else if (buf[0] == '#')
          {
            // "&#32;" from encode(char) has i == 3 and gives 3*10 + 2 = 32; three-digit forms such
            // as "&#127;" have i == 4 and are copied literally.
            if (i == 2 || i == 3) {
              // One- or two-digit numeric reference, e.g. "&#9;" gives 9 and "&#10;" gives 1*10 + 0 = 10;
              // the code is written as that character.
              int code = (i == 2) ? (buf[1] - '0') : (buf[1] - '0') * 10 + (buf[2] - '0');
              writer.write(code);
            }
            else
            {
              writer.write(38);
              writer.write(buf, 0, i + 1);
            }
          }
          else if (i == 2) {
            // Codes 60 and 62 are '<' and '>'.
            if ((buf[0] == 'l') && (buf[1] == 't'))
              writer.write(60);
            else if ((buf[0] == 'g') && (buf[1] == 't'))
              writer.write(62);
            else {
              writer.write(38);
              writer.write(buf, 0, i + 1);
            }
          }
          else if (i == 3) {
            if ((buf[0] == 'a') && (buf[1] == 'm') && (buf[2] == 'p')) {
              writer.write(38);
            } else {
              writer.write(38);
              writer.write(buf, 0, i + 1);
            }
          }
          else if (i == 4) {
            if ((buf[0] == 'q') && (buf[1] == 'u') && (buf[2] == 'o') && (buf[3] == 't'))
            {
              // Codes 34 and 39 are '"' and the apostrophe.
              writer.write(34);
            }
            else if ((buf[0] == 'a') && (buf[1] == 'p') && (buf[2] == 'o') && (buf[3] == 's'))
            {
              writer.write(39);
            }
            else {
              writer.write(38);
              writer.write(buf, 0, i + 1);
            }
          }
          else {
            // Unknown references are kept as they are.
            writer.write(38);
            writer.write(buf, 0, i + 1);
          }
        }else
        {
          writer.write(ch);
        }
      }
    } finally {
      writer.close();
    }
    return writer.toString();
  }

  public boolean needToEncode(String str)
  {
    if ((str == null) || ("".equals(str))) {
      return false;
    }

    int len = str.length();

    for (int i = 0; i < len; i++) {
      char ch = str.charAt(i);

      if (needToEncode(ch)) {
        return true;
      }
    }

    return false;
  }

  public boolean needToDecode(String str)
  {
    if ((str == null) || ("".equals(str))) {
      return false;
    }

    // A bare '&' or an unknown name such as "&nbsp;" does not trigger decoding, so such text is
    // returned as it was.
    return (str.indexOf("&#") != -1) || (str.indexOf("&lt;") != -1) || (str.indexOf("&gt;") != -1) || (str.indexOf("&amp;") != -1) || (str.indexOf("&quot;") != -1) || (str.indexOf("&apos;") != -1);
  }

  public boolean needToEncode(char ch)
  {
    // Space is left out here although encode(char) maps it.
    return (ch < ' ') || (ch == '<') || (ch == '>') || (ch == '&') || (ch == '"') || (ch == '\'');
  }
}
