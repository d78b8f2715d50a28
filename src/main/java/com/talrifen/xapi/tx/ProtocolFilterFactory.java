/*
 * Builds protocol filters that wrap a caller's byte or character stream. Each get method adds a
 * suffix for stream kind and direction to the protocol type name, looks up the registered class in
 * the shared static map, and calls that class's one-argument constructor reflectively with the
 * given stream. The map is filled once when the class loads and is only read afterwards. Failures
 * such as an unregistered name, a missing or throwing constructor, or an object of the wrong type
 * are logged and return null instead of throwing.
 */
package com.talrifen.xapi.tx;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProtocolFilterFactory
{
  /**
   * Each suffix selects one of the four lookups, so one protocol name can register up to four
   * classes, one for each stream kind and direction.
   */
  private static final String SUFFIX_BYTE_ENCODER = ".byteEncoder";
  private static final String SUFFIX_CHAR_ENCODER = ".charEncoder";
  private static final String SUFFIX_BYTE_DECODER = ".byteDecoder";
  private static final String SUFFIX_CHAR_DECODER = ".charDecoder";
  // filter implementation classes, keyed by protocol type name plus suffix
  private static Map filters = new HashMap();

  public static OutputStream getEncoder(String type, OutputStream out)
  {
    // For type "PlatformZlib" the key becomes "PlatformZlib.byteEncoder". A name with no entry
    // leaves cls null, so getConstructor throws NullPointerException, which the catch below logs
    // before null is returned.
    Class cls = (Class)filters.get(new StringBuffer().append(type).append(SUFFIX_BYTE_ENCODER).toString());
    try {
      // The class must have a public constructor taking exactly an OutputStream; the new filter
      // wraps out.
      Object obj = cls.getConstructor(new Class[] { OutputStream.class }).newInstance(new Object[] { out });
      // Both checks must pass: the object has to be the returned stream type and also a
      // ProtocolEncoder. Otherwise the created object is dropped and only a warning is logged.
      if ((obj instanceof ProtocolEncoder) && ((obj instanceof OutputStream))) {
        return (OutputStream)obj;
      }
      Log log = LogFactory.getLog(ProtocolFilterFactory.class);
      // The type name is URL-encoded before it is logged, so unusual characters in it appear
      // escaped.
      if (log.isWarnEnabled())
        log.warn(new StringBuffer().append("Could not create ProtocolEncoder: type=").append(URLEncoder.encode(type, "UTF-8")).append(", obj=").append(obj).toString());
    }
    catch (Throwable e)
    {
      // Throwable is caught so that reflective errors, including exceptions thrown by the
      // constructor and wrapped by newInstance, end in a null result.
      Log log = LogFactory.getLog(ProtocolFilterFactory.class);
      if (log.isErrorEnabled())
        try {
          log.error(new StringBuffer().append("Could not create ProtocolEncoder: type=").append(URLEncoder.encode(type, "UTF-8")).toString(), e);
        }
        catch (UnsupportedEncodingException ex) {
        }
    }
    return null;
  }

  /**
   * Does the same lookup and checks as the byte version, using the char-encoder key and a Writer
   * constructor. No char encoder is registered at load, so with the current map this returns null.
   */
  public static Writer getEncoder(String type, Writer out)
  {
    Class cls = (Class)filters.get(new StringBuffer().append(type).append(SUFFIX_CHAR_ENCODER).toString());
    try {
      Object obj = cls.getConstructor(new Class[] { Writer.class }).newInstance(new Object[] { out });
      if ((obj instanceof ProtocolEncoder) && ((obj instanceof Writer))) {
        return (Writer)obj;
      }
      Log log = LogFactory.getLog(ProtocolFilterFactory.class);
      if (log.isWarnEnabled())
        log.warn(new StringBuffer().append("Could not create ProtocolEncoder: type=").append(URLEncoder.encode(type, "UTF-8")).append(", obj=").append(obj).toString());
    }
    catch (Throwable e)
    {
      Log log = LogFactory.getLog(ProtocolFilterFactory.class);
      if (log.isErrorEnabled())
        try {
          log.error(new StringBuffer().append("Could not create ProtocolEncoder: type=").append(URLEncoder.encode(type, "UTF-8")).toString(), e);
        }
        catch (UnsupportedEncodingException ex) {
        }
    }
    return null;
  }

  /**
   * Mirrors the byte encoder for input: the class needs an InputStream constructor and must be
   * both a ProtocolDecoder and an InputStream.
   */
  public static InputStream getDecoder(String type, InputStream in)
  {
    Class cls = (Class)filters.get(new StringBuffer().append(type).append(SUFFIX_BYTE_DECODER).toString());
    try {
      Object obj = cls.getConstructor(new Class[] { InputStream.class }).newInstance(new Object[] { in });
      if ((obj instanceof ProtocolDecoder) && ((obj instanceof InputStream))) {
        return (InputStream)obj;
      }
      Log log = LogFactory.getLog(ProtocolFilterFactory.class);
      if (log.isWarnEnabled())
        log.warn(new StringBuffer().append("Could not create ProtocolDecoder: type=").append(URLEncoder.encode(type, "UTF-8")).append(", obj=").append(obj).toString());
    }
    catch (Throwable e)
    {
      Log log = LogFactory.getLog(ProtocolFilterFactory.class);
      if (log.isErrorEnabled())
        try {
          log.error(new StringBuffer().append("Could not create ProtocolDecoder: type=").append(URLEncoder.encode(type, "UTF-8")).toString(), e);
        }
        catch (UnsupportedEncodingException ex) {
        }
    }
    return null;
  }

  public static Reader getDecoder(String type, Reader r)
  {
    Class cls = (Class)filters.get(new StringBuffer().append(type).append(SUFFIX_CHAR_DECODER).toString());
    try {
      Object obj = cls.getConstructor(new Class[] { Reader.class }).newInstance(new Object[] { r });
      if ((obj instanceof ProtocolDecoder) && ((obj instanceof Reader))) {
        return (Reader)obj;
      }
      Log log = LogFactory.getLog(ProtocolFilterFactory.class);
      if (log.isWarnEnabled())
        log.warn(new StringBuffer().append("Could not create ProtocolDecoder: type=").append(URLEncoder.encode(type, "UTF-8")).append(", obj=").append(obj).toString());
    }
    catch (Throwable e)
    {
      Log log = LogFactory.getLog(ProtocolFilterFactory.class);
      if (log.isErrorEnabled())
        try {
          log.error(new StringBuffer().append("Could not create ProtocolDecoder: type=").append(URLEncoder.encode(type, "UTF-8")).toString(), e);
        }
        catch (UnsupportedEncodingException ex) {
        }
    }
    return null;
  }

  /**
   * Runs after filters is assigned above, because static initializers execute in textual order;
   * above the field declaration it would write into a null map.
   */
  static
  {
    initEncoders(filters);
    initDecoders(filters);
  }

  private static void initEncoders(Map map)
  {
    // Registered under "PlatformZlib.byteEncoder", the key that getEncoder(String, OutputStream)
    // builds for type "PlatformZlib".
    map.put("PlatformZlib" + SUFFIX_BYTE_ENCODER, com.talrifen.xapi.tx.impl.PlatformZlibByteEncoder.class);
  }

  private static void initDecoders(Map map)
  {
    map.put("PlatformZlib" + SUFFIX_BYTE_DECODER, com.talrifen.xapi.tx.impl.PlatformZlibByteDecoder.class);
  }

  /**
   * Private so the factory is used only through its static methods.
   */
  private ProtocolFilterFactory()
  {
  }
}
