/*
 * Static yes-or-no checks on strings, collections, numbers, numeric text, the host operating
 * system and primitive types. Each method stands alone; the only shared pieces are the compiled
 * email pattern and the os() lookup that the operating system checks call. The text-parsing checks
 * trim their input and turn any parsing failure into false instead of throwing, so null, blank or
 * out-of-range text simply answers false.
 */
package com.dorsatec.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Checks on strings, values and the operating system.
 */
public class Is {

    /**
     * The local part takes letters, digits and ._%+'- characters; after the @ there must be at
     * least one label ending in a dot and then 2 to 20 letters, so a value with no dot after the @
     * fails.
     */
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+'-]+@([A-Za-z0-9-_]+\\.)+[A-Za-z]{2,20}");

    private Is() {
    }

    /** null, or nothing but whitespace */
    public static boolean empty(String str) {
        // Trimming first makes a string of spaces, tabs or newlines count as empty.
        return str == null || str.trim().isEmpty();
    }

    /** true when no string is given, or every one is empty */
    public static boolean empty(String... str) {
        // A null array and a call with no arguments both fall through to true.
        if (str != null) {
            for (String s : str) {
                if (!empty(s)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean empty(List list) {
        return list == null || list.isEmpty();
    }

    public static boolean empty(Long num) {
        // Zero counts as empty here, unlike empty(Object), where any Number is not empty.
        return num == null || num == 0;
    }

    /** null, a blank CharSequence, an empty Collection or Map, or a zero-length array; a Number is never empty */
    public static boolean empty(Object obj) {
        // Checks run in order and the first matching type decides. A StringBuilder of spaces is
        // empty through the CharSequence rule, while a Long 0 passed as Object reaches the final
        // false.
        if (obj == null) {
            return true;
        } else if (obj instanceof CharSequence) {
            return empty(obj.toString());
        } else if (obj instanceof Collection) {
            return ((Collection) obj).isEmpty();
        } else if (obj instanceof Map) {
            return ((Map) obj).isEmpty();
        } else if (obj.getClass().isArray()) {
            // Array.getLength also handles primitive arrays such as int[], which cannot be cast to
            // Object[].
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    public static boolean email(String email) {
        // matches() must cover the whole trimmed string, so trailing text after a valid address
        // makes the check fail.
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    public static boolean number(String str) {
        return Double(str);
    }

    public static boolean integer(String str) {
        try {
            // A null string throws on trim() and an out-of-range value such as "3000000000" throws
            // NumberFormatException; both are caught, so the method returns false.
            Integer.parseInt(str.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean Long(String str) {
        try {
            java.lang.Long.parseLong(str.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean Double(String str) {
        try {
            // parseDouble also accepts "NaN", "Infinity" and type suffixes such as "1d" or "2f",
            // so this check counts them as numbers.
            java.lang.Double.parseDouble(str.trim());
            return !empty(str);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean Float(String str) {
        try {
            java.lang.Float.parseFloat(str.trim());
            return !empty(str);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** no control characters except \r, \n and \t */
    public static boolean printable(String str) {
        if (str == null) {
            return false;
        }
        for (char c : str.toCharArray()) {
            // isISOControl covers U+0000 to U+001F and U+007F to U+009F. An empty string has no
            // characters to reject and returns true.
            if (Character.isISOControl(c) && c != '\r' && c != '\n' && c != '\t') {
                return false;
            }
        }
        return true;
    }

    private static String os() {
        return System.getProperty("os.name").toLowerCase();
    }

    public static boolean windows() {
        return os().contains("win");
    }

    public static boolean mac() {
        return os().contains("mac");
    }

    public static boolean linux() {
        return os().contains("linux");
    }

    /** any Unix-like system */
    public static boolean unix() {
        // The check matches on lower-case fragments of os.name: "FreeBSD" passes through "bsd" and
        // "SunOS" through "sunos".
        return linux() || mac() || os().contains("nix") || os().contains("nux") || os().contains("aix")
                || os().contains("bsd") || os().contains("sunos");
    }

    public static boolean primitive(Class clazz) {
        return Reflection.isPrimitive(clazz);
    }

    public static boolean primitive(Object o) {
        // A null object answers false without looking up a class.
        return o != null && primitive(o.getClass());
    }
}
