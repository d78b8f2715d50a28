/*
 * Hands out cached message lookups, one per package and bundle base name, and formats their texts
 * with MessageFormat. Each static getResource overload funnels into the two-string form, which
 * builds the bundle name and reuses a shared instance from the table, creating it on the first
 * request. Each instance loads its ResourceBundle once in the constructor; the getString forms
 * then read a text through getStringInternal and substitute any arguments. Lookup failures never
 * throw: a missing bundle or key yields fallback text instead.
 */
package com.talrifen.xapi.util;

import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringResource {

	private static final String DEFAULT_BUNDLE_NAME = "local-strings";

	/**
	 * Shared cache of instances keyed by full bundle name; it is read and written only inside the
	 * synchronized getResource methods.
	 */
	private static Hashtable resources = new Hashtable();

	/**
	 * Resolves the package name of the class specified and creates a
	 * StringResource using the package name as the path.
	 */
	public static synchronized StringResource getResource(Class packageClass) {

		return getResource(packageClass.getPackage().getName());

	}

	/**
	 * Returns a StringResource for the package name specified.
	 */
	public static synchronized StringResource getResource(String packageName) {

		return getResource(packageName, DEFAULT_BUNDLE_NAME);

	}

	static synchronized StringResource getResource(Class packageClass,
			String baseName) {

		return getResource(packageClass.getPackage().getName(), baseName);

	}

	static synchronized StringResource getResource(String packageName,
			String baseName) {

		// For package com.talrifen.xapi.util and the default base name, the key is
		// com.talrifen.xapi.util.local-strings, which is also the bundle name that gets loaded.
		String key = new StringBuffer().append(packageName).append('.').append(
				baseName).toString();

		StringResource resource = (StringResource) resources.get(key);

		if (resource == null) {

			resource = new StringResource(key);
			resources.put(key, resource);

		}

		return resource;

	}

	/**
	 * Stays null when neither class loader finds the bundle, so every lookup then returns the key
	 * itself.
	 */
	private ResourceBundle bundle;

	private StringResource(String bundleName) {

		try {

			bundle = ResourceBundle.getBundle(bundleName);

		} catch (MissingResourceException ex) {

			// Second attempt uses the thread's context class loader; when that loader is null, the
			// class's own loader is used only for the debug output.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl != null)
				try {
					bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), cl);
					return;
				} catch (MissingResourceException ex2)	{
					//ignore
				}
			else
				cl = getClass().getClassLoader();
			Log log = LogFactory.getLog(StringResource.class);
			if (log.isDebugEnabled())
				log.debug((new StringBuffer()).append("Cannot find resource ").append(bundleName).append(" ").append(cl).toString());
			if ((cl instanceof URLClassLoader) && log.isDebugEnabled())
				log.debug(Arrays.asList(((URLClassLoader) cl).getURLs()));

		}

	}

	public String getString(String key) {

		return MessageFormat.format(getStringInternal(key), (Object[]) null);

	}

	public String getString(String key, Object[] args)
			throws CloneNotSupportedException {

		String message = getStringInternal(key);

		try {

			// Copy on write: the caller's array is cloned only at the first null, so {"a", null}
			// becomes a new {"a", "null"} and the original array is left untouched.
			Object[] safeArgs = args;

			for (int i = 0; i < args.length; i++) {

				if (args[i] == null) {

					if (safeArgs == args) {
						safeArgs = (Object[]) args.clone();
					}

					safeArgs[i] = "null";

				}

			}

			return MessageFormat.format(message, safeArgs);

		} catch (IllegalArgumentException ex) {

			// Fallback for a malformed pattern: the raw text is followed by each argument, for
			// example " arg[0]=a arg[1]=null".
			StringBuffer buffer = new StringBuffer();

			buffer.append(message);

			for (int i = 0; i < args.length; i++) {

				buffer.append(new StringBuffer().append(" arg[").append(i)
						.append("]=").append(args[i]).toString());

			}

			return buffer.toString();

		}

	}

	public String getString(String key, Object arg)
			throws CloneNotSupportedException {

		return getString(key, new Object[] { arg });

	}

	public String getString(String key, Object arg0, Object arg1)
			throws CloneNotSupportedException {

		return getString(key, new Object[] { arg0, arg1 });

	}

	public String getString(String key, Object arg0, Object arg1, Object arg2)
			throws CloneNotSupportedException {

		return getString(key, new Object[] { arg0, arg1, arg2 });

	}

	public String getString(String key, Object arg0, Object arg1, Object arg2,
			Object arg3) throws CloneNotSupportedException {

		return getString(key, new Object[] { arg0, arg1, arg2, arg3 });

	}

	private String getStringInternal(String key) {

		if (key == null) {
			throw new NullPointerException("key is null");
		}

		if (bundle == null) {
			return key;
		}

		try {

			return bundle.getString(key);

		} catch (MissingResourceException ex) {

			// A missing key produces a readable message instead of an exception.
			return new StringBuffer().append(
					"Cannot find message associated with key '").append(key)
					.append("'").toString();

		}

	}

}
