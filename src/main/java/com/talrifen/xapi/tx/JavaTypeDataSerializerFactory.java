/*
 * Maps a content type to a serializer, keeping either a shared instance or a Class in a static
 * synchronized map keyed by the trimmed type plus ".serializer". The static block seeds two types
 * as classes, and registerSerializer adds or replaces entries under the same key. getSerializer
 * hands back a stored instance as is, so every caller shares it, while a stored Class yields a new
 * instance on each call. Lookup failures give null rather than an exception.
 */
package com.talrifen.xapi.tx;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory for JavaTypeDataSerializer instances.
 */
public class JavaTypeDataSerializerFactory {

	/** Constant for serializer*/
	private static final String SUFFIX_SERIALIZER = ".serializer";
	/** filters */
	private static Map filters = Collections.synchronizedMap(new HashMap());
	static {
		// Runs once at class load, before any lookup or registration, so a later registration
		// under the same type replaces these defaults.
		initSerializers(filters);
	}

	/**
	 * Returns the JavaTypeDataSerializer registered for the specified type.
	 *
	 * @param contentType type of filter
	 * @return filter
	 */
	public static JavaTypeDataSerializer getSerializer(String contentType) {
		// Keys are the type plus SUFFIX_SERIALIZER, e.g. "PlatformXml" becomes
		// "PlatformXml.serializer". Lookup trims the type, as registration does.
		Object serializer = filters.get(new StringBuffer().append(String.valueOf(contentType).trim()).append(SUFFIX_SERIALIZER).toString());
		// A registered instance is returned unchanged and is shared by all callers.
		if (serializer instanceof JavaTypeDataSerializer) {
			return (JavaTypeDataSerializer) serializer;
		}
		if (serializer instanceof Class) {
			try {
				// Needs a public no-argument constructor; any Throwable, including a
				// ClassCastException, is logged and ends in the null return below.
				return (JavaTypeDataSerializer) ((Class) serializer).newInstance();
			} catch (Throwable t) {		
				Log log = LogFactory.getLog(JavaTypeDataSerializerFactory.class);
				if (log.isErrorEnabled()) {
					log.error(new StringBuffer().append("Could not create JavaTypeDataSerializer: type=").append(contentType).toString(), t);
				}
			}
		}
		// Also reached when nothing is registered, e.g. a null type looks up "null.serializer".
		return null;
	}
	
	/**
	 * Registers the specified serializer instance or class for the specified type.
	 *
	 * @param contentType
	 * @param serializer JavaTypeDataSerializer or its Class
	 */
	public static void registerSerializer(String contentType, Object serializer) {

		// Throws IllegalArgumentException before anything is logged or stored.
		checkType(contentType);

		Log log = LogFactory.getLog(JavaTypeDataSerializerFactory.class);
		String trimType = contentType.trim();
		if (serializer instanceof JavaTypeDataSerializer) {

			filters.put(new StringBuffer().append(trimType).append(SUFFIX_SERIALIZER).toString(), serializer);
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer().append("Register JavaTypeDataSerializer: type=").append(contentType).append(", serializer=").append(serializer).toString());
			}

		} else if (serializer instanceof Class) {

			try {
				// Builds a throwaway instance only to check its type; the Class itself is stored,
				// so each later lookup creates its own instance.
				if ((((Class) serializer).newInstance()) instanceof JavaTypeDataSerializer) {
					filters.put(new StringBuffer().append(trimType).append(SUFFIX_SERIALIZER).toString(), serializer);
					if (log.isDebugEnabled()) {
						log.debug(new StringBuffer().append("Register JavaTypeDataSerializer: type=").append(contentType).append(", serializer=").append(serializer).toString());
					}
				} else {
					if (log.isWarnEnabled()) {
						log.warn(new StringBuffer().append("Could not register JavaTypeDataSerializer: type=").append(contentType).append(", serializer=").append(serializer).toString());
					}
				}
			} catch (Throwable t) {
				// When instantiation fails, any existing entry for this type stays as it was.
				if (log.isErrorEnabled()) {
					log.error(new StringBuffer().append("Could not register JavaTypeDataSerializer: type=").append(contentType).append(", serializer=").append(serializer).toString(), t);
				}
			}

		} else {

			// A value that is neither an instance nor a Class, null included, is not stored and
			// only logged as a warning.
			if (log.isWarnEnabled()) {
				log.warn(new StringBuffer().append("Could not register JavaTypeDataSerializer: type=").append(contentType).append(", serializer=").append(serializer).toString());
			}
		}
	}

	/**
	 * Initializes the specified filters to default values.
	 *
	 * @param filters	filters
	 */
	private static void initSerializers(Map filters) {
		filters.put(new StringBuffer().append("PlatformXml").append(SUFFIX_SERIALIZER).toString(), com.talrifen.xapi.tx.impl.PlatformXmlJavaTypeDataSerializer.class);
		filters.put(new StringBuffer().append("PlatformBinary").append(SUFFIX_SERIALIZER).toString(), com.talrifen.xapi.tx.impl.PlatformBinaryJavaTypeDataSerializer.class);
	}

	/**
	 * Checks the specified contentType.
	 *
	 * @param contentType	contentType
	 */
	private static void checkType(String contentType) {
		if (contentType == null || "".equals(contentType)) {
			throw new IllegalArgumentException("No type specified");
		}
		// Rejects a type that starts with a space and is blank after trimming.
		if (contentType.charAt(0) == ' ' && "".equals(contentType.trim())) {
			throw new IllegalArgumentException(new StringBuffer().append("Invalid type: \"").append(contentType).append("\"").toString());
		}
	}

	/**
	 * Disallow construction
	 */
	private JavaTypeDataSerializerFactory() {
	}
}
