package com.talrifen.xapi.tx;

import com.talrifen.xapi.tx.impl.PlatformHtmlDataSerializer;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static registry that maps a content type to its serializer, part serializer and deserializer.
 */
public class DataSerializerFactory {

	private static final String SUFFIX_SERIALIZER = ".serializer";
	private static final String SUFFIX_PART_SERIALIZER = ".partserializer";
	private static final String SUFFIX_DESERIALIZER = ".deserializer";
	
	/**
	 * Keys are the trimmed type plus a suffix, so one type name can hold all three kinds. A value
	 * is either an instance, which is returned as-is and shared by every caller, or a Class, which
	 * is instantiated anew on each lookup.
	 */
	private static Map filters = new HashMap();
	
	static {
		// Runs at class load. A missing built-in class throws NoClassDefFoundError here, so the
		// factory itself fails to initialize.
		initSerializers(filters);
		initPartSerializers(filters);
		initDeserializers(filters);
	}
	
	/**
	 * Returns null when the type is unknown or instantiation fails, and never throws for a bad
	 * type. The type is not trimmed here, so " PlatformXml" misses an entry registered as
	 * "PlatformXml".
	 */
	public static DataSerializer getSerializer(String type) {
		Object filter = filters.get(type + SUFFIX_SERIALIZER);
		if(filter instanceof DataSerializer) {
			return (DataSerializer)filter;
		} else if(filter instanceof Class) {
			try {
				// Class entries give a fresh object per call, so properties set on it do not reach
				// other callers.
				return (DataSerializer)((Class)filter).newInstance();			
			} catch (Throwable t) {
				Log log = LogFactory.getLog(DataSerializerFactory.class);
				if (log.isErrorEnabled()) {
					log.error("Could not create DataSerializer: type=" + type, t);
				}
				return null;
			}			
		} else {
			return null;
		}
	}
	
    /**
     * Same lookup rules as getSerializer, under the ".partserializer" key.
     */
    public static PartDataSerializer getPartSerializer(String type) {
        Object filter = filters.get(type + SUFFIX_PART_SERIALIZER);
        if(filter instanceof PartDataSerializer) {
            return (PartDataSerializer)filter;
        } else if(filter instanceof Class) {
            try {
                return (PartDataSerializer)((Class)filter).newInstance();
            } catch (Throwable t) {
                Log log = LogFactory.getLog(DataSerializerFactory.class);
                if (log.isErrorEnabled()) {
                    log.error("Could not create PartDataSerializer: type=" + type, t);
                }
                return null;
            }
        } else {
            return null;
        }
    }
    
    /**
     * Same lookup rules as getSerializer, under the ".deserializer" key.
     */
    public static DataDeserializer getDeserializer(String type) {
        Object filter = filters.get(type + SUFFIX_DESERIALIZER);
        if(filter instanceof DataDeserializer) {
            return (DataDeserializer)filter;
        } else if(filter instanceof Class) {
            try {
                return (DataDeserializer)((Class)filter).newInstance();         
            } catch (Throwable t) {
                Log log = LogFactory.getLog(DataSerializerFactory.class);
                if (log.isErrorEnabled()) {
                    log.error("Could not create DataDeserializer: type=" + type, t);
                }
                return null;
            }           
        } else {
            return null;
        }
    }
	
	/**
	 * Replaces any existing entry for the trimmed type. An instance is stored as-is and shared by
	 * all later lookups. A Class is kept only if a trial instance implements DataSerializer. Other
	 * objects, and classes that fail to instantiate, are only logged; nothing is thrown.
	 */
	public static void registerSerializer(String type, Object serializer) {
		checkType(type);
		Log log = LogFactory.getLog(DataSerializerFactory.class);
		
		String contentType = type.trim();
		
		if(serializer instanceof DataSerializer) {
			filters.put(contentType + SUFFIX_SERIALIZER, serializer);
			if (log.isDebugEnabled()) {
				log.debug("Register DataSerializer: type=" + type + ", serializer=" + serializer);
			}
		} else if(serializer instanceof Class) {
			try {
				// The trial instance checks the interface and the no-arg constructor up front. It
				// is then discarded and the Class is stored.
				Object o = ((Class) serializer).newInstance();
				if (o instanceof DataSerializer) {
					filters.put(contentType + SUFFIX_SERIALIZER, serializer);
					if (log.isDebugEnabled()) {
						log.debug("Register DataSerializer: type=" + type + ", serializer=" + serializer);
					}
				} else {
					if(log.isWarnEnabled()) {
						log.warn("Could not register DataSerializer: type=" + type + ", serializer=" + serializer);
					}
				}
			} catch (Throwable t) {
				if (log.isErrorEnabled()) {
					log.error("Could not register DataSerializer: type=" + type + ", serializer=" + serializer, t);
				}
			}
		} else {
			if(log.isWarnEnabled()) {
				log.warn("Could not register DataSerializer: type=" + type + ", serializer=" + serializer);
			}
		}
	}

	/**
	 * Same registration rules as registerSerializer, checked against PartDataSerializer.
	 */
	public static void registerPartSerializer(String type, Object serializer) {
		checkType(type);
		Log log = LogFactory.getLog(DataSerializerFactory.class);
		
		String contentType = type.trim();
		
		if(serializer instanceof PartDataSerializer) {
			filters.put(contentType + SUFFIX_PART_SERIALIZER, serializer);
			if (log.isDebugEnabled()) {
				log.debug("Register PartDataSerializer: type=" + type + ", serializer=" + serializer);
			}
		} else if(serializer instanceof Class) {
			try {
				Object o = ((Class) serializer).newInstance();
				if (o instanceof PartDataSerializer) {
					filters.put(contentType + SUFFIX_PART_SERIALIZER, serializer);
					if (log.isDebugEnabled()) {
						log.debug("Register PartDataSerializer: type=" + type + ", serializer=" + serializer);
					}
				} else {
					if(log.isWarnEnabled()) {
						log.warn("Could not register PartDataSerializer: type=" + type + ", serializer=" + serializer);
					}
				}
			} catch (Throwable t) {
				if (log.isErrorEnabled()) {
					log.error("Could not register PartDataSerializer: type=" + type + ", serializer=" + serializer, t);
				}
			}
		} else {
			if(log.isWarnEnabled()) {
				log.warn("Could not register PartDataSerializer: type=" + type + ", serializer=" + serializer);
			}
		}
	}
	
	/**
	 * Same registration rules as registerSerializer, checked against DataDeserializer.
	 */
	public static void registerDeserializer(String type, Object deserializer) {
		checkType(type);
		Log log = LogFactory.getLog(DataSerializerFactory.class);
		
		String contentType = type.trim();
		
		if(deserializer instanceof DataDeserializer) {
			filters.put(contentType + SUFFIX_DESERIALIZER, deserializer);
			if (log.isDebugEnabled()) {
				log.debug("Register DataDeserializer: type=" + type + ", deserializer=" + deserializer);
			}
		} else if(deserializer instanceof Class) {
			try {
				Object o = ((Class) deserializer).newInstance();
				if (o instanceof DataDeserializer) {
					filters.put(contentType + SUFFIX_DESERIALIZER, deserializer);
					if (log.isDebugEnabled()) {
						log.debug("Register DataDeserializer: type=" + type + ", deserializer=" + deserializer);
					}
				} else {
					if(log.isWarnEnabled()) {
						log.warn("Could not register DataDeserializer: type=" + type + ", deserializer=" + deserializer);
					}
				}
			} catch (Throwable t) {
				if (log.isErrorEnabled()) {
					log.error("Could not register DataDeserializer: type=" + type + ", deserializer=" + deserializer, t);
				}
			}
		} else {
			if(log.isWarnEnabled()) {
				log.warn("Could not register DataDeserializer: type=" + type + ", deserializer=" + deserializer);
			}
		}
	}

	/**
	 * Per-class caches for the built-in implementations, filled on first use by the conditional
	 * expressions in the init methods.
	 */
	static Class platformXmlDataSerializerClass;
	static Class platformBinaryDataSerializerClass;
	static Class platformSsvDataSerializerClass;
	static Class miXmlDataSerializerClass;
	static Class miBinaryDataSerializerClass;
	static Class platformSsvExtDataSerializerClass;
	static Class platformXmlPartDataSerializerClass;
	static Class platformBinaryPartDataSerializerClass;
	static Class platformSsvPartDataSerializerClass;
	static Class platformXmlDataDeserializerClass;
	static Class platformBinaryDataDeserializerClass;
	static Class platformSsvDataDeserializerClass;
	static Class miXmlDataDeserializerClass;
	static Class miBinaryDataDeserializerClass;

	private static void initSerializers(Map filters) {
		filters.put("PlatformXml" + SUFFIX_SERIALIZER, (null == platformXmlDataSerializerClass ? (platformXmlDataSerializerClass = loadClass("com.talrifen.xapi.tx.impl.PlatformXmlDataSerializer")) : platformXmlDataSerializerClass));
		filters.put("PlatformBinary" + SUFFIX_SERIALIZER, (null == platformBinaryDataSerializerClass ? (platformBinaryDataSerializerClass = loadClass("com.talrifen.xapi.tx.impl.PlatformBinaryDataSerializer")) : platformBinaryDataSerializerClass));
		filters.put("PlatformSsv" + SUFFIX_SERIALIZER, (null == platformSsvDataSerializerClass ? (platformSsvDataSerializerClass = loadClass("com.talrifen.xapi.tx.impl.PlatformSsvDataSerializer")) : platformSsvDataSerializerClass));
		filters.put("MiXml" + SUFFIX_SERIALIZER, (null == miXmlDataSerializerClass ? (miXmlDataSerializerClass = loadClass("com.talrifen.xapi.tx.impl.MiXmlDataSerializer")) : miXmlDataSerializerClass));
		filters.put("MiBinary" + SUFFIX_SERIALIZER, (null == miBinaryDataSerializerClass ? (miBinaryDataSerializerClass = loadClass("com.talrifen.xapi.tx.impl.MiBinaryDataSerializer")) : miBinaryDataSerializerClass));
		// Stored as one instance, so every getSerializer("PlatformHtml") call returns the same
		// object.
		filters.put("PlatformHtml" + SUFFIX_SERIALIZER, new PlatformHtmlDataSerializer());
		
		filters.put("PlatformSsvExt" + SUFFIX_SERIALIZER, (null == platformSsvExtDataSerializerClass ? (platformSsvExtDataSerializerClass = loadClass("com.talrifen.xapi.tx.impl.PlatformSsvExtDataSerializer")) : platformSsvExtDataSerializerClass));
	}

	private static void initPartSerializers(Map filters) {
		filters.put("PlatformXml" + SUFFIX_PART_SERIALIZER, (null == platformXmlPartDataSerializerClass ? (platformXmlPartDataSerializerClass = loadClass("com.talrifen.xapi.tx.impl.PlatformXmlPartDataSerializer")) : platformXmlPartDataSerializerClass));
		filters.put("PlatformBinary" + SUFFIX_PART_SERIALIZER, (null == platformBinaryPartDataSerializerClass ? (platformBinaryPartDataSerializerClass = loadClass("com.talrifen.xapi.tx.impl.PlatformBinaryPartDataSerializer")) : platformBinaryPartDataSerializerClass));
		filters.put("PlatformSsv" + SUFFIX_PART_SERIALIZER, (null == platformSsvPartDataSerializerClass ? (platformSsvPartDataSerializerClass = loadClass("com.talrifen.xapi.tx.impl.PlatformSsvPartDataSerializer")) : platformSsvPartDataSerializerClass));
	}

	private static void initDeserializers(Map filters) {
		filters.put("PlatformXml" + SUFFIX_DESERIALIZER, (null == platformXmlDataDeserializerClass ? (platformXmlDataDeserializerClass = loadClass("com.talrifen.xapi.tx.impl.PlatformXmlDataDeserializer")) : platformXmlDataDeserializerClass));
		filters.put("PlatformBinary" + SUFFIX_DESERIALIZER, (null == platformBinaryDataDeserializerClass ? (platformBinaryDataDeserializerClass = loadClass("com.talrifen.xapi.tx.impl.PlatformBinaryDataDeserializer")) : platformBinaryDataDeserializerClass));
		filters.put("PlatformSsv" + SUFFIX_DESERIALIZER, (null == platformSsvDataDeserializerClass ? (platformSsvDataDeserializerClass = loadClass("com.talrifen.xapi.tx.impl.PlatformSsvDataDeserializer")) : platformSsvDataDeserializerClass));
		filters.put("MiXml" + SUFFIX_DESERIALIZER, (null == miXmlDataDeserializerClass ? (miXmlDataDeserializerClass = loadClass("com.talrifen.xapi.tx.impl.MiXmlDataDeserializer")) : miXmlDataDeserializerClass));
		filters.put("MiBinary" + SUFFIX_DESERIALIZER, (null == miBinaryDataDeserializerClass ? (miBinaryDataDeserializerClass = loadClass("com.talrifen.xapi.tx.impl.MiBinaryDataDeserializer")) : miBinaryDataDeserializerClass));
	}

	/**
	 * Throws IllegalArgumentException for null, for empty, or for a value that starts with a space
	 * and is empty after trimming.
	 */
	private static void checkType(String type) {
		if (type == null || "".equals(type)) {
			throw new IllegalArgumentException("No type specified");
		}
		if (type.charAt(0) == ' ' && "".equals(type.trim())) {
			throw new IllegalArgumentException("Invalid type: \"" + type + "\"");
		}
	}
	
	/**
	 * Only static members; no instances.
	 */
	private DataSerializerFactory() {
	}

    /*
     * Loads a class by name; a missing class is reported as NoClassDefFoundError.
     */
    static Class loadClass(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Rethrown as an Error so the static initializer needs no checked-exception handling;
            // the original exception is kept as the cause.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
