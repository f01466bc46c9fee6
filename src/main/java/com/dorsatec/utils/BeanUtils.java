package com.dorsatec.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Transient;

import org.apache.commons.beanutils.BeanMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanUtils {
    private static final Logger log = LoggerFactory.getLogger(BeanUtils.class);

    private BeanUtils() {
    }

    public static Map<String, String> getStringMap(String prefix, Object object) {
        return getFieldMap(prefix, object, true);
    }

    public static Map<String, String> getStringMap(Object object) {
        return getFieldMap("", object, true);
    }

    public static Map<String, Object> getObjectMap(String prefix, Object object) {
        return getFieldMap(prefix, object, false);
    }

    public static Map<String, Object> getObjectMap(Object object) {
        return getObjectMap("", object);
    }

    /**
     * Keys are used as bean property names directly, with no prefix stripped.
     */
    public static <T> T load(T object, Map<String, ? extends Object> map) {
        return load(object, "", map);
    }

    /**
     * @param object the object that is being loaded
     * @param prefix the prefix used for all map keys when determining what properties to set on the object.
     */
    public static <T> T load(T object, String prefix, Map<String, ?> map) {
        BeanMap beanMap = new BeanMap(object);

        for (String key : map.keySet()) {
            // Keys without the prefix are skipped; the prefix is stripped so we can compare directly
            // with a bean property key.
            if (!key.startsWith(prefix)) {
                continue;
            }
            String field = key.substring(prefix.length());

            if (beanMap.containsKey(field)) {
                try {
                    Object value = map.get(key);

                    // Empty values are skipped, so they never overwrite an existing property
                    // value.
                    if (Utils.isEmpty(value)) {
                        continue;
                    }

                    // BeanMap converts the value to the property type where it can; failures fall
                    // through to the warning below.
                    beanMap.put(field, value);
                } catch (Exception e) {
                    // Just log a warning. Read-only properties are going to be unsettable and always throw an exception.
                    log.warn("failed to set " + field + " on " + object + " (" + e.getMessage() + ")");
                }
            }
        }

        return object;
    }

    /**
     * Returns the non-null bean properties of the object keyed by prefix plus property name.
     * When stringsOnly is set, every value is converted with toString().
     */
    @SuppressWarnings("unchecked")
    public static Map getFieldMap(String prefix, Object object, boolean stringsOnly) {
        Map<String, Object> map = new HashMap<>();
        BeanMap beanMap = new BeanMap(object);

        // Null-valued properties are left out entirely rather than mapped to null.
        for (Object field : beanMap.keySet()) {
            Object value = beanMap.get(field.toString());

            if (value != null) {
                map.put(prefix + field, (stringsOnly) ? value.toString() : value);
            }
        }

        // remove unused class property
        map.remove(prefix + "class");
        return map;
    }

    /**
     * Returns a map of all the non-null/empty non-static fields - regardless of type - for an object.
     * Uses normal reflection. Does not attempt to map them to properties.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getFields(Object object) {
        Map<String, Object> map = new HashMap<>();

        // Only fields declared on the object's own class are read; inherited fields are not
        // included.
        for (Field field : object.getClass().getDeclaredFields()) {
            if (isSerializable(field)) {
                boolean hacked = false;

                // Accessibility is restored afterwards only when this method changed it, so fields
                // already accessible stay that way.
                if (!field.isAccessible()) {
                    hacked = true;
                    field.setAccessible(true);
                }

                try {
                    Object value = field.get(object);

                    // Only include strings if not empty. Empty strings returned through REST interfaces
                    // wipes the values out.
                    if (value != null && !((value instanceof String) && Utils.isEmpty(value))) {
                        map.put(field.getName(), value);
                    }
                } catch (IllegalAccessException e) {
                    // Just ignore for now
                }

                if (hacked) {
                    field.setAccessible(false);
                }
            }
        }

        return map;
    }

    /**
     * Determines whether a field should be treated as a serializable property. Excludes transient,
     * static, known generated and "$" or "_" prefixed fields.
     */
    public static boolean isSerializable(Field field) {
        if (field.isAnnotationPresent(Transient.class)) {
            return false;
        }
        String name = field.getName();

        // Filter out serialVersionUID and known generated fields.
        if ("serialVersionUID".equals(name) || "default_interceptor".equals(name) || "handler".equals(name) || "metaClass".equals(name)) {
            return false;
        }

        // Now filter anything that isn't a real non-static property field.
        return !(name.startsWith("$") || name.startsWith("_") || Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()));
    }

    /**
     * Removes all entries in the map matching the prefix.
     */
    public static Map<String, ?> removeAll(String prefix, Map<String, ?> map) {
        // Keys are collected first and removed afterwards because removing during the keySet
        // iteration would throw ConcurrentModificationException.
        List<String> toRemove = new ArrayList<>();

        for (String key : map.keySet()) {
            if (key.startsWith(prefix)) {
                toRemove.add(key);
            }
        }

        for (String key : toRemove) {
            map.remove(key);
        }

        return map;
    }
}
