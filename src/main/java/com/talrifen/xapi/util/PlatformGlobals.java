/*
 * Holds process-wide settings in one static map shared by every caller, seeded once at class load
 * from x-api.properties found through the thread's context class loader. Typed getters read the
 * raw value and accept either the String form that properties files produce or the matching boxed
 * type, falling back to a default otherwise. Typed setters box primitives so those getters find
 * them. Values set at runtime overwrite loaded ones for as long as the class stays loaded.
 */
package com.talrifen.xapi.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 시스템 특성 값 조회 및 적용 기능을 제공한다.
 */
public class PlatformGlobals {

	//---------------------------------------------------------------------------
	// static fields
	//---------------------------------------------------------------------------

	/**
	 * 기본 시스템 특성 파일명
	 */
	private static final String PROPERTIES_NAME = "x-api.properties";

	private static final String DEFAULT_VALUE_STRING = null;
	/**
	 * The default char has code 32, a space, and is returned when no usable one-character value
	 * exists.
	 */
	private static final char DEFAULT_VALUE_CHAR = 32;
	private static final int DEFAULT_VALUE_INT = 0;
	private static final boolean DEFAULT_VALUE_BOOLEAN = false;

	/**
	 * Shared by all callers, and filled before first use by the static block below.
	 */
	private static Map map = new HashMap();

	static {
		// A missing file leaves the map empty, because getResource then returns null and load
		// returns at once.
		URL url = getResource(PROPERTIES_NAME);

		load(url);
	}

	//---------------------------------------------------------------------------
	// constructors
	//---------------------------------------------------------------------------

	private PlatformGlobals() {
	}

	//---------------------------------------------------------------------------
	// methods
	//---------------------------------------------------------------------------

	public static Object getProperty(String name) {
		return map.get(name);
	}
	public static void setProperty(String name, Object value) {
		map.put(name, value);
	}
	public static void removeProperty(String name) {
		map.remove(name);
	}

	//---------------------------------------------------------------------------

	public static String getStringProperty(String name) {
		return getStringProperty(name, DEFAULT_VALUE_STRING);
	}
	public static String getStringProperty(String name, String defaultValue) {
		Object value = getProperty(name);

		return (value == null) ? defaultValue : value.toString();
	}

	//---------------------------------------------------------------------------

	public static char getCharProperty(String name) {
		return getCharProperty(name, DEFAULT_VALUE_CHAR);
	}
	public static char getCharProperty(String name, char defaultValue) {
		Object value = getProperty(name);

		// Strings longer than one char are trimmed first, so " x " gives 'x' while a lone space
		// stays a space. "ab" or an empty string falls back to the default.
		if (value instanceof String) {
			String s = value.toString();

			if (s.length() > 1) {
				s = s.trim();
			}

			if (s.length() == 1) {
				return s.charAt(0);
			}
		} else
		if (value instanceof Character) {
			return ((Character) value).charValue();
		}

		return defaultValue;
	}

	//---------------------------------------------------------------------------

	public static int getIntProperty(String name) {
		return getIntProperty(name, DEFAULT_VALUE_INT);
	}
	public static int getIntProperty(String name, int defaultValue) {
		Object value = getProperty(name);

		// "42" parses to 42, while a non-numeric string such as "4x" returns the default. Boxed
		// types other than Integer, for example Long, also fall back to the default.
		if (value instanceof String) {
			try {
				return Integer.parseInt(value.toString());
			} catch (NumberFormatException number) {
				return defaultValue;
			}
		} else
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}

		return defaultValue;
	}
	public static void setProperty(String name, int value) {
		// Stored boxed, so getIntProperty reads it through its Integer branch.
		setProperty(name, new Integer(value));
	}

	//---------------------------------------------------------------------------

	public static boolean getBooleanProperty(String name) {
		return getBooleanProperty(name, DEFAULT_VALUE_BOOLEAN);
	}
	public static boolean getBooleanProperty(String name, boolean defaultValue) {
		Object value = getProperty(name);

		if (value instanceof String) {
			// Any string other than true, on or yes, in any letter case, yields false rather than
			// the default: "maybe" gives false.
			String string = value.toString().toLowerCase();
			return "true".equals(string) || "on".equals(string) || "yes".equals(string);
		} else
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}

		return defaultValue;
	}
	public static void setProperty(String name, boolean value) {
		setProperty(name, (value) ? Boolean.TRUE : Boolean.FALSE);
	}

	//---------------------------------------------------------------------------

	private static void load(URL url) {
		if (url == null) {
			return;
		}

		InputStream in = null;
		try {
			in = url.openStream();

			Properties prop = new Properties();
			prop.load(in);

			// Keys and values from the file arrive as strings, which is why each getter has a
			// String branch.
			map.putAll(prop);
		} catch (IOException ignore) {
			Log log = LogFactory.getLog(PlatformGlobals.class);
			if (log.isTraceEnabled()) {
				log.trace("Could not load properties file", ignore);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	private static URL getResource(String name) {
		URL url = null;

		// If the context loader is null, the call below throws and is caught, giving a null URL
		// and an empty map.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			return loader.getResource(name);
		} catch (Throwable ignore) {
			Log log = LogFactory.getLog(PlatformGlobals.class);
			if (log.isTraceEnabled()) {
				log.trace("Could not find properties file", ignore);
			}
		}

		return url;
	}

}
