/*
 * Optionally replaces every zero character in a string with a configured character. Whether to
 * replace, and with which character, is read once from PlatformGlobals in the constructor,
 * defaulting to off and '.', so property changes made later do not affect an existing instance.
 */
package com.talrifen.xapi.data;

import com.talrifen.xapi.util.PlatformGlobals;

class PlatformCodec
{
  private static final String CONVERSION_NULL_CHAR_KEY = "platform.tx.DataSerializer.conversion.nullchar";
  private static final String CONVERSION_NULL_CHAR_REPLACE_CHAR_KEY = "platform.tx.DataSerializer.conversion.nullchar.replacechar";
  private static final char NULL_CHAR = '\000';

  private boolean isConversionNullChar;
  private char nullCharReplaceChar;

  public PlatformCodec() {
    init();
  }

  public String encode(String str)
  {
    String ret = str;

    if (this.isConversionNullChar) {
      ret = str.replace(NULL_CHAR, this.nullCharReplaceChar);
    }

    return ret;
  }

  private void init() {
    this.isConversionNullChar = PlatformGlobals.getBooleanProperty(CONVERSION_NULL_CHAR_KEY, false);
    this.nullCharReplaceChar = PlatformGlobals.getCharProperty(CONVERSION_NULL_CHAR_REPLACE_CHAR_KEY, '.');
  }
}
