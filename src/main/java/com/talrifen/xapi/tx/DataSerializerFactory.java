/*
 * Maps a data-type name to its serializer, part serializer or deserializer, keeping all three
 * kinds in one shared map whose keys are the trimmed type plus a kind suffix. Each value is either
 * a ready object, handed to every caller as is, or a Class, from which each lookup builds a fresh
 * object through its no-argument constructor. The static block fills in the built-in entries when
 * the class loads, and the register methods add or replace entries afterwards. A lookup logs a
 * failed construction and returns null, as it does for an unknown type.
 */
package com.talrifen.xapi.tx;

import com.talrifen.xapi.tx.impl.PlatformHtmlDataSerializer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for finding instance of DataSerializer.
 * 
 * @see DataSerializer
 */
public class DataSerializerFactory {

    /**
     * The suffixes keep the three kinds apart in the single map, so "PlatformXml" has the distinct
     * keys "PlatformXml.serializer", "PlatformXml.partserializer" and "PlatformXml.deserializer".
     */
    private static final String SUFFIX_SERIALIZER = ".serializer"; //$NON-NLS-1$
    private static final String SUFFIX_PART_SERIALIZER = ".partserializer"; //$NON-NLS-1$
    private static final String SUFFIX_DESERIALIZER = ".deserializer"; //$NON-NLS-1$

    /**
     * Shared by every lookup and registration; the synchronized wrapper makes each get and put
     * atomic across threads. Values are serializer or deserializer objects, or Class objects to
     * instantiate on demand, and a later put under the same key replaces the earlier value.
     */
    private static Map filters = Collections.synchronizedMap(new HashMap());

    static {
        // This runs after filters is assigned, because that initializer comes earlier in the file.
        // If an implementation class cannot be found, a NoClassDefFoundError is thrown
        // here and the factory class fails to initialize.
        initSerializers(filters);
        initPartSerializers(filters);
        initDeserializers(filters);
    }

    /**
     * Returns DataSerializer corresponding the specified data type.
     * 
     * @param type data type
     * @return DataSerializer
     */
    public static DataSerializer getSerializer(String type) {

        // The type is trimmed, as registration trims it, so " PlatformXml" finds PlatformXml. A
        // null type becomes the key "null.serializer".
        Object obj = filters.get(String.valueOf(type).trim() + SUFFIX_SERIALIZER);
        // A stored object is shared, so every caller of this type gets this same instance.
        if (obj instanceof DataSerializer) {
            return (DataSerializer) obj;
        }

        // A stored Class yields a new instance on every call; if it has no accessible no-argument
        // constructor, its constructor throws, or the result is not a DataSerializer, the
        // Throwable is logged and the method falls through to null.
        if (obj instanceof Class) {
            Class c = (Class) obj;
            try {
                return (DataSerializer) c.newInstance();
            } catch (Throwable e) {
                Log log = LogFactory.getLog(DataSerializerFactory.class);
                if (log.isErrorEnabled()) {
                    log.error("Could not create DataSerializer: type=" + type, e);
                }
            }
        }
        // Reached for an unregistered type, e.g. "Unknown" whose key "Unknown.serializer" is
        // absent, or after a failed construction.
        return null;
    }

    /**
     * Returns PartDataSerializer corresponding the specified data type.
     * 
     * @param type data type
     * @return PartDataSerializer
     */
    public static PartDataSerializer getPartSerializer(String type) {

        // Same lookup as getSerializer under the ".partserializer" key; only PlatformXml,
        // PlatformBinary and PlatformSsv are built in, so "MiXml" gives null unless a part
        // serializer is registered for it.
        Object obj = filters.get(String.valueOf(type).trim() + SUFFIX_PART_SERIALIZER);
        if (obj instanceof PartDataSerializer) {
            return (PartDataSerializer) obj;
        }

        // Class entries give a new PartDataSerializer per call; construction or cast failures are
        // logged and end in null.
        if (obj instanceof Class) {
            Class c = (Class) obj;
            try {
                return (PartDataSerializer) c.newInstance();
            } catch (Throwable e) {
                Log log = LogFactory.getLog(DataSerializerFactory.class);
                if (log.isErrorEnabled()) {
                    log.error("Could not create PartDataSerializer: type=" + type, e);
                }
            }
        }
        return null;
    }

    /**
     * Returns DataDeserializer corresponding the specified data type.
     * 
     * @param type data type
     * @return DataDeserializer
     */
    public static DataDeserializer getDeserializer(String type) {

        // Trims the type and looks up the ".deserializer" key; a null type becomes
        // "null.deserializer", which no built-in entry uses.
        Object obj = filters.get(String.valueOf(type).trim() + SUFFIX_DESERIALIZER);
        if (obj instanceof DataDeserializer) {
            return (DataDeserializer) obj;
        }

        // Class entries give a new DataDeserializer per call; construction or cast failures are
        // logged and end in null.
        if (obj instanceof Class) {
            Class c = (Class) obj;
            try {
                return (DataDeserializer) c.newInstance();
            } catch (Throwable e) {
                Log log = LogFactory.getLog(DataSerializerFactory.class);
                if (log.isErrorEnabled()) {
                    log.error("Could not create DataDeserializer: type=" + type, e);
                }
            }
        }
        return null;
    }

    /**
     * Register DataSerializer 
     */
    public static void registerSerializer(String type, Object serializerObject) {

        // Rejects null, empty and space-only types with IllegalArgumentException before anything
        // is stored.
        checkType(type);

        Log log = LogFactory.getLog(DataSerializerFactory.class);
        // The key uses the trimmed type while the log messages show it as given; registering " Foo
        // " stores under "Foo.serializer", the same key getSerializer("Foo") builds.
        String trimmedType = type.trim();
        // An object of the right interface is stored as is and later returned to all callers,
        // replacing any earlier entry for the type.
        if (serializerObject instanceof DataSerializer) {
            filters.put(trimmedType + SUFFIX_SERIALIZER, serializerObject);

            if (log.isDebugEnabled()) {
                log.debug("Register DataSerializer: type=" + type + ", serializer=" + serializerObject);
            }
        } else {
            if (serializerObject instanceof Class) {
                try {
                    // The Class is instantiated once only to test that it yields a DataSerializer;
                    // that instance is discarded and the Class itself is stored, so its
                    // constructor runs here and again on each getSerializer call.
                    Object obj = ((Class) serializerObject).newInstance();
                    if (obj instanceof DataSerializer) {
                        filters.put(trimmedType + SUFFIX_SERIALIZER, serializerObject);

                        if (log.isDebugEnabled()) {
                            log.debug("Register DataSerializer: type=" + type + ", serializer=" + serializerObject);
                        }
                    } else {
                        if (log.isWarnEnabled()) {
                            log.warn("Could not register DataSerializer: type=" + type + ", serializer=" + serializerObject);
                        }
                    }
                } catch (Throwable e) {
                    // Construction failures are logged, not rethrown, and leave any earlier entry
                    // for the type in place.
                    if (log.isErrorEnabled()) {
                        log.error("Could not register DataSerializer: type=" + type + ", serializer=" + serializerObject, e);
                    }
                }
            } else {
                // Anything that is neither a DataSerializer nor a Class, null included, is only
                // logged as a warning and nothing is stored.
                if (log.isWarnEnabled()) {
                    log.warn("Could not register DataSerializer: type=" + type + ", serializer=" + serializerObject);
                }
            }
        }
    }

    /**
     * Register PartDataSerializer
     */
   public static void registerPartSerializer(String type, Object serializerObject) {

        // Same rules as registerSerializer, checked against PartDataSerializer and stored under
        // the ".partserializer" key.
        checkType(type);

        Log log = LogFactory.getLog(DataSerializerFactory.class);
        String trimmedType = type.trim();
        if (serializerObject instanceof PartDataSerializer) {
            filters.put(trimmedType + SUFFIX_PART_SERIALIZER, serializerObject);

            if (log.isDebugEnabled()) {
                log.debug("Register PartDataSerializer: type=" + type + ", serializer=" + serializerObject);
            }
        } else {
            if (serializerObject instanceof Class) {
                try {
                    Object obj = ((Class) serializerObject).newInstance();
                    if (obj instanceof PartDataSerializer) {
                        filters.put(trimmedType + SUFFIX_PART_SERIALIZER, serializerObject);

                        if (log.isDebugEnabled()) {
                            log.debug("Register PartDataSerializer: type=" + type + ", serializer=" + serializerObject);
                        }
                    } else {
                        if (log.isWarnEnabled()) {
                            log.warn("Could not register PartDataSerializer: type=" + type + ", serializer=" + serializerObject);
                        }
                    }
                } catch (Throwable e) {
                    if (log.isErrorEnabled()) {
                        log.error("Could not register PartDataSerializer: type=" + type + ", serializer=" + serializerObject, e);
                    }
                }
            } else {
                if (log.isWarnEnabled()) {
                    log.warn("Could not register PartDataSerializer: type=" + type + ", serializer=" + serializerObject);
                }
            }
        }
    }
    
    /**
     * Register DataDeserializer 
     */
    public static void registerDeserializer(String type, Object deserializerObject) {

        // Same rules as registerSerializer, checked against DataDeserializer and stored under the
        // ".deserializer" key.
        checkType(type);

        Log log = LogFactory.getLog(DataSerializerFactory.class);
        String trimmedType = type.trim();
        if (deserializerObject instanceof DataDeserializer) {
            filters.put(trimmedType + SUFFIX_DESERIALIZER, deserializerObject);

            if (log.isDebugEnabled()) {
                log.debug("Register DataDeserializer: type=" + type + ", deserializer=" + deserializerObject);
            }
        } else {
            if (deserializerObject instanceof Class) {
                try {
                    Object obj = ((Class) deserializerObject).newInstance();
                    if (obj instanceof DataDeserializer) {
                        filters.put(trimmedType + SUFFIX_DESERIALIZER, deserializerObject);

                        if (log.isDebugEnabled()) {
                            log.debug("Register DataDeserializer: type=" + type + ", deserializer=" + deserializerObject);
                        }
                    } else {
                        if (log.isWarnEnabled()) {
                            log.warn("Could not register DataDeserializer: type=" + type + ", deserializer=" + deserializerObject);
                        }
                    }
                } catch (Throwable e) {
                    if (log.isErrorEnabled()) {
                        log.error("Could not register DataDeserializer: type=" + type + ", deserializer=" + deserializerObject, e);
                    }
                }
            } else {
                if (log.isWarnEnabled()) {
                    log.warn("Could not register DataDeserializer: type=" + type + ", deserializer=" + deserializerObject);
                }
            }
        }
    }

    /**
     * Six built-in serializers are stored as classes and built per lookup, while PlatformHtml is a
     * single instance made during class initialization and shared by every caller; these puts skip
     * the interface test the register methods make.
     */
    private static void initSerializers(Map filters) {

        filters.put("PlatformXml" + SUFFIX_SERIALIZER, com.talrifen.xapi.tx.impl.PlatformXmlDataSerializer.class);
        filters.put("PlatformBinary" + SUFFIX_SERIALIZER, com.talrifen.xapi.tx.impl.PlatformBinaryDataSerializer.class);
        filters.put("PlatformSsv" + SUFFIX_SERIALIZER, com.talrifen.xapi.tx.impl.PlatformSsvDataSerializer.class);
        filters.put("MiXml" + SUFFIX_SERIALIZER, com.talrifen.xapi.tx.impl.MiXmlDataSerializer.class);
        filters.put("MiBinary" + SUFFIX_SERIALIZER, com.talrifen.xapi.tx.impl.MiBinaryDataSerializer.class);

        filters.put("PlatformHtml" + SUFFIX_SERIALIZER, new PlatformHtmlDataSerializer());
        filters.put("PlatformSsvExt" + SUFFIX_SERIALIZER, com.talrifen.xapi.tx.impl.PlatformSsvExtDataSerializer.class);
    }

    /**
     * Only these three types have built-in part serializers.
     */
    private static void initPartSerializers(Map filters) {
        filters.put("PlatformXml" + SUFFIX_PART_SERIALIZER, com.talrifen.xapi.tx.impl.PlatformXmlPartDataSerializer.class);
        filters.put("PlatformBinary" + SUFFIX_PART_SERIALIZER, com.talrifen.xapi.tx.impl.PlatformBinaryPartDataSerializer.class);
        filters.put("PlatformSsv" + SUFFIX_PART_SERIALIZER, com.talrifen.xapi.tx.impl.PlatformSsvPartDataSerializer.class);
    }

    /**
     * Five built-in deserializers; PlatformHtml and PlatformSsvExt have serializers but no
     * deserializer, so getDeserializer returns null for them unless one is registered.
     */
    private static void initDeserializers(Map filters) {

        filters.put("PlatformXml" + SUFFIX_DESERIALIZER, com.talrifen.xapi.tx.impl.PlatformXmlDataDeserializer.class);
        filters.put("PlatformBinary" + SUFFIX_DESERIALIZER, com.talrifen.xapi.tx.impl.PlatformBinaryDataDeserializer.class);
        filters.put("PlatformSsv" + SUFFIX_DESERIALIZER, com.talrifen.xapi.tx.impl.PlatformSsvDataDeserializer.class);
        filters.put("MiXml" + SUFFIX_DESERIALIZER, com.talrifen.xapi.tx.impl.MiXmlDataDeserializer.class);
        filters.put("MiBinary" + SUFFIX_DESERIALIZER, com.talrifen.xapi.tx.impl.MiBinaryDataDeserializer.class);
    }

    private static void checkType(String type) {
        // Null and the empty string are refused outright.
        if (type == null || "".equals(type)) { //$NON-NLS-1$
            throw new IllegalArgumentException("No type specified"); //$NON-NLS-1$
        }

        // A blank string starting with a space, such as "   ", would trim to "" and give keys like
        // ".serializer", so it is refused; a type with text, such as " Foo ", passes and the
        // caller trims it.
        if (type.charAt(0) == ' ' && "".equals(type.trim())) { //$NON-NLS-1$
            throw new IllegalArgumentException("Invalid type: \"" + type + "\""); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Private, so the factory is used only through its static methods.
     */
    private DataSerializerFactory() {
        super();
    }
}
