package com.dorsatec.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.set.ListOrderedSet;
import org.apache.commons.lang.StringUtils;

public class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * Returns a list with duplicates and nulls removed while preserving the order of the elements.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> dedupe(List<T> list) {
        // The TreeSet underneath needs mutually Comparable elements and treats items that compare
        // equal as duplicates; ListOrderedSet keeps first-insertion order.
        ListOrderedSet set = ListOrderedSet.decorate(new TreeSet<>());

        for (T item : list) {
            if (item != null) {
                ((Set) set).add(item);
            }
        }

        return new ArrayList<T>((Collection) set);
    }

    /**
     * Convenience method to get the first key/value pair by way of a map entry in a Map.
     */
    @SuppressWarnings("unchecked")
    public static Map.Entry getFirstEntry(Map fields) {
        if (fields == null || fields.isEmpty()) {
            return null;
        }

        return (Map.Entry)fields.entrySet().iterator().next();
    }

    /**
     * Removes the object from the list and inserts it again at its previous index.
     */
    public static <T> void updateList(List<T> list, T obj) {
        if (list != null) {
            // If obj is absent, index is -1 and the add throws IndexOutOfBoundsException. With
            // duplicates only the first occurrence is moved.
            int index = list.indexOf(obj);
            list.remove(obj);
            list.add(index, obj);
        }
    }

    /**
     * Creates a comma separated list of every value in the array.
     */
    public static String debug(Object[] array) {
        if (array == null) {
            return "[]";
        }

        String str = "";

        for (Object o: array) {
            if (str.length() > 0) {
                str += ", ";
            }

            // Null elements add an empty entry, e.g. [a, null, b] gives "a, , b". Because the
            // separator depends on the text so far, a leading empty element gets no separator
            // after it.
            str += (o == null) ? "" : String.valueOf(o);
        }

        return str;
    }

    /**
     * Returns a comma-separated list of every stringified element in the array.
     */
    public static String toString(Object... array) {
        if (array == null) {
            return "[]";
        }

        String str = "";

        for (Object o: array) {
            if (str.length() > 0) {
                str += ", ";
            }

            str += (o == null) ? "" : String.valueOf(o);
        }

        return str;
    }

    public static String toString(Map map) {
        return toString(map, ",");
    }

    public static String toString(Map map, String delimiter) {
        List<String> s = new ArrayList<>();

        for (Object prop : map.keySet()) {
            s.add(prop + "=" + map.get(prop));
        }

        // Entry order follows the map's own iteration order.
        return StringUtils.join(s, delimiter);
    }

    /**
     * Removes any keys from the map that match the prefix.
     */
    public static void removeEntries(Map<String, ?> map,
                                     String prefix) {
        List<String> toRemove = new ArrayList<>();

        for (String key : map.keySet()) {
            if (key.startsWith(prefix)) {
                toRemove.add(key);
            }
        }

        for (String key : toRemove) {
            map.remove(key);
        }
    }

    /**
     * Returns a new set instance with only the values that start with the given prefix. This does not cascade or
     * recursively retrieve keys branching off of sub-keys.
     *
     * @param set    original set
     * @param prefix prefix to collect against. parent key names should end with a '.'
     */
    public static Set<String> subSet(Set<String> set,
                                     String prefix) {
        Set<String> copy = new HashSet<>();

        for (String val : set) {
            if (val.startsWith(prefix)) {
                copy.add(val);
            }
        }

        return copy;
    }

    /**
     * Remove any entries with empty values.
     */
    public static Map<String, String> stripEmptyEntries(Map<String, String> map) {
        if (map == null) {
            return null;
        }

        Map<String, String> output = new HashMap<>();

        for (String key : map.keySet()) {
            if (!Utils.isEmpty(map.get(key))) {
                output.put(key, map.get(key));
            }
        }

        return output;
    }

    /**
     * Convenience method to parse a comma-or-semi-colon-delimited string of values into a list removing any leading or trailing whitespace.
     */
    public static List<String> parseList(String string) {
        List<String> list = new ArrayList<>();

        if (Is.empty(string)) {
            return list;
        }

        // Empty pieces stay in, e.g. "a,,b" gives [a, "", b]; trailing empty pieces are dropped by
        // split.
        for (String s : string.split(",|;")) {
            list.add(s.trim());
        }

        return list;
    }

    /**
     * Parses a list of key/value pairs separated by anything matching the entry delimiter regex.
     * If an entry does not have a key/value pair split, then it is just taken to be
     * both the key and the value.
     *
     * @param str            key value pair string
     * @param entryDelimiter a regex to use to split on to get individual key/value pairs.
     *
     * @return a map constructed from the key value delimited string
     */
    public static Map<String, String> parseMap(String str,
                                               String entryDelimiter) {
        if (Utils.isEmpty(str)) {
            return new HashMap<>();
        }

        Map<String, String> result = new HashMap<>();

        // The delimiter is a regex. Only the first "=" splits an entry, so "a=b=c" maps a to
        // "b=c"; a later duplicate key overwrites an earlier one.
        for (String entry: str.split(entryDelimiter)) {
            int index = entry.indexOf("=");

            if (index == -1) {
                result.put(entry.trim(), entry.trim());
            } else {
                result.put(entry.substring(0,
                                           index).trim(),
                           entry.substring(index + 1,
                                           entry.length()).trim());
            }
        }

        return result;
    }

    /**
     * @see #parseMap(String, String)
     */
    public static Map<String, String> parseMap(String str) {
        return parseMap(str, ",");
    }

    public static <K, V> Map<K, V> map(Object... args) {
        return toMap(args);
    }

    /**
     * Thrifty little utility that takes a series of arguments in groups of two's to form a key-value relation and returns a mapped form.
     * <p/>
     * e.g. toMap('key1', 'value1', 'key2', 'value2') returns a map with said key-values.
     *
     * @param args series of key-value pairs
     */
    public static Map<String, String> toMap(String... args) {
        Map<String, String> map = new HashMap<>();

        // An odd count is rejected before any pair is added, so no partial map is returned.
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("Must specify a even number of arguments");
        }

        for (int i = 0; i < args.length; i += 2) {
            map.put(args[i],
                    args[i + 1]);
        }

        return map;
    }

    public static <K, V> Map toMap(Object... args) {
        Map<K, V> map = new HashMap<>();

        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("Must specify a even number of arguments");
        }

        for (int i = 0; i < args.length; i += 2) {
            // The casts are unchecked; a wrong key or value type shows up only when the map is
            // read.
            map.put((K)args[i],
                    (V)args[i + 1]);
        }

        return map;
    }
}
