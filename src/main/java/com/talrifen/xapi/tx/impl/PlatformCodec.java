/*
 * Optionally replaces NUL characters in strings before they are serialized; the switch (off by
 * default) and the replacement character ('.' by default) are read once from global properties at
 * construction.
 */
package com.talrifen.xapi.tx.impl;

import com.talrifen.xapi.util.PlatformGlobals;

class PlatformCodec
{
  private static final String CONVERSION_NULL_CHAR_KEY = "platform.tx.DataSerializer.conversion.nullchar";
  private static final String CONVERSION_NULL_CHAR_REPLACE_CHAR_KEY = "platform.tx.DataSerializer.conversion.nullchar.replacechar";
  private static final char NULL_CHAR = '\0';
  private boolean isConversionNullChar;
  private char nullCharReplaceChar;

  public PlatformCodec()
  {
    init();
  }

  /**
   * Returns value unchanged while conversion is off; when it is on, each NUL becomes the
   * replacement character, so "a\0b" becomes "a.b" with the default.
   */
  public String encode(String value)
  {
    String result = value;
    if (this.isConversionNullChar) {
      result = result.replace(NULL_CHAR, this.nullCharReplaceChar);
    }

    return result;
  }

  private void init()
  {
    this.isConversionNullChar = PlatformGlobals.getBooleanProperty(CONVERSION_NULL_CHAR_KEY, false);

    this.nullCharReplaceChar = PlatformGlobals.getCharProperty(CONVERSION_NULL_CHAR_REPLACE_CHAR_KEY, '.');
  }
}
