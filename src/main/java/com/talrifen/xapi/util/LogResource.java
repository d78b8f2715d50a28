/*
 * Static facade that resolves log message strings for a class from the bundle named log-strings,
 * optionally filling in up to four arguments or an array. Each Object overload takes the
 * argument's runtime class and forwards to the matching Class overload. That overload asks
 * StringResource for the resource of that class and bundle on every call and delegates the key
 * lookup to it.
 */
package com.talrifen.xapi.util;

/**
 * 로그 메시지 문자열을 조회한다.
 */
public class LogResource {

	//---------------------------------------------------------------------------
	// static fields
	//---------------------------------------------------------------------------

	private static final String BUNDLE_NAME = "log-strings";

	//---------------------------------------------------------------------------
	// methods
	//---------------------------------------------------------------------------

	public static String getString(Object object, String key) {
		// Uses getClass, so a subclass instance resolves by the subclass. A null object raises
		// NullPointerException before any lookup.
		return getString(object.getClass(), key);
	}
	public static String getString(Object object, String key, Object[] param) throws CloneNotSupportedException {
		return getString(object.getClass(), key, param);
	}
	public static String getString(Object object, String key, Object param1) throws CloneNotSupportedException {
		return getString(object.getClass(), key, param1);
	}
	public static String getString(Object object, String key, Object param1, Object param2) throws CloneNotSupportedException {
		return getString(object.getClass(), key, param1, param2);
	}
	public static String getString(Object object, String key, Object param1, Object param2, Object param3) throws CloneNotSupportedException {
		return getString(object.getClass(), key, param1, param2, param3);
	}
	public static String getString(Object object, String key, Object param1, Object param2, Object param3, Object param4) throws CloneNotSupportedException {
		return getString(object.getClass(), key, param1, param2, param3, param4);
	}

	public static String getString(Class cls, String key) {
		return getResource(cls).getString(key);
	}
	public static String getString(Class cls, String key, Object[] params) throws CloneNotSupportedException {
		return getResource(cls).getString(key, params);
	}
	public static String getString(Class cls, String key, Object param1) throws CloneNotSupportedException {
		return getResource(cls).getString(key, param1);
	}
	public static String getString(Class cls, String key, Object param1, Object param2) throws CloneNotSupportedException {
		return getResource(cls).getString(key, param1, param2);
	}
	public static String getString(Class cls, String key, Object param1, Object param2, Object param3) throws CloneNotSupportedException {
		return getResource(cls).getString(key, param1, param2, param3);
	}
	public static String getString(Class cls, String key, Object param1, Object param2, Object param3, Object param4) throws CloneNotSupportedException {
		return getResource(cls).getString(key, param1, param2, param3, param4);
	}

	/**
	 * Every overload routes through here, so changing BUNDLE_NAME or this lookup affects all
	 * messages.
	 */
	private static StringResource getResource(Class cls) {
		return StringResource.getResource(cls, BUNDLE_NAME);
	}

	/**
	 * A private constructor keeps the class from being instantiated outside itself.
	 */
	private LogResource() {
	}

}
