package com.dorsatec.utils;

import java.lang.reflect.Array;

/**
 * Utility class that provides some useful array manipulation methods.
 */
public class ArrayUtils {
    private ArrayUtils() {
    }

    /**
     * Creates a new array with a new element object appended to the end.
     */
    public static <T> T[] add(Class<? extends T> clazz, T[] array, T element) {
        // The new array's component type comes from clazz rather than from array, so clazz must be
        // assignable to the element type or stores into it fail.
        T[] copy = (T[])Array.newInstance(clazz, array.length + 1);
        System.arraycopy(array, 0, copy, 0, array.length);
        copy[array.length] = element;

        return copy;
    }

    /**
     * Joins the values into a single string separated by the delimiter.
     */
    public static String join(String[] values, String delimiter) {
        String str = "";

        // An empty array yields an empty string; the delimiter goes only between values, e.g.
        // ["a","b"] with "-" gives "a-b".
        for (int i = 0; i < values.length; i++) {
            if (i > 0) str += delimiter;
            str += values[i];
        }

        return str;
    }
}
