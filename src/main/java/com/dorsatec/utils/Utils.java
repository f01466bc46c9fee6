/*
 * Static helpers used across the program, all on a class that is never instantiated: value
 * comparison and hashing, number padding and parsing, configuration lookup, colour conversion, URL
 * and Base64 encoding, Java serialization, zip reading, prefix-keyed map flattening and
 * percentiles. Many methods only forward to Is, Text, CollectionUtils, IO, Network, Environment,
 * Errors or Debug and keep the older entry points compiling. The class holds no mutable fields of
 * its own. The global state it touches belongs to the JVM: system properties read by the prop
 * family and written by prop(name, creator), and Logback logger levels changed by setLogLevel.
 */
package com.dorsatec.utils;

import ch.qos.logback.classic.Level;

import com.dorsatec.utils.http.HtmlToPlainText;
import org.apache.commons.httpclient.URI;
import com.dorsatec.utils.io.IO;
import com.dorsatec.utils.text.Text;
import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    private static final Logger log = LoggerFactory.getLogger(Utils.class);

    /**
     * matches() must cover the whole input, so the reluctant prefix and the greedy tail surround
     * the first address; the address needs a dotted domain ending in 2 to 20 letters, and because
     * '.' does not cross line breaks, any input containing a newline fails to match.
     */
    private static final Pattern EXTRACT_EMAIL = Pattern.compile(".*?([A-Za-z0-9._%+-]+@([A-Za-z0-9-_]+\\.)+[A-Za-z]{2,20}).*");


    /**
     * Private so the class is used only through its static methods.
     */
    private Utils() {
    }

    /**
     * @deprecated Use Arrays.asList
     */

    @Deprecated
    public static <T> List<T> toList(T... objects) {

        // Arrays.asList gives a fixed-size list backed by the argument array, so add or remove on
        // the result throws.
        return Arrays.asList(objects);
    }

    /**
     * @deprecated use Is.empty
     */
    @Deprecated
    public static boolean isEmpty(String str) {

        return Is.empty(str);
    }

    /**
     * @deprecated use Is.empty
     */
    @Deprecated
    public static boolean isEmpty(String... str) {

        return Is.empty(str);
    }

    /**
     * @deprecated use Is.empty
     */
    @Deprecated
    public static boolean isEmpty(List list) {

        return Is.empty(list);
    }

    /**
     * @deprecated use Is.empty
     */

    @Deprecated
    public static boolean isEmpty(Long num) {

        return Is.empty(num);
    }

    /**
     * @deprecated use Is.empty
     */

    @Deprecated
    public static boolean isEmpty(Object obj) {

        return Is.empty(obj);
    }

    /**
     * @deprecated Use Arrays.asList instead!
     */
    @Deprecated
    public static List toList(Object o1, Object o2) {
        // Unlike toList(T...), this builds a growable ArrayList, so callers may add to the result.
        List list = new ArrayList();
        list.add(o1);
        list.add(o2);
        return list;
    }

    public static String md5Hash(String str) {

        StringBuilder hashBuffer = new StringBuilder();

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // String.valueOf turns null into the text "null", so a null input hashes that
            // four-letter string instead of failing; bytes come from the platform default charset,
            // so non-ASCII input can hash differently across machines.
            byte[] hash = digest.digest(String.valueOf(str).getBytes());
            for (int hashByte : hash) {
                // Java bytes are signed, so -1 becomes 255 and is written "ff" rather than a
                // negative hex value.
                if (hashByte < 0) {
                    hashByte += 256;
                }
                // Integer.toHexString drops leading zeros, so byte 10 would give "a"; the padding
                // keeps every byte at two digits ("0a") and the digest at 32 characters.
                if (hashByte < 16) {
                    hashBuffer.append('0');
                }
                hashBuffer.append(Integer.toHexString(hashByte));
            }

        } catch (NoSuchAlgorithmException e) {
            // MD5 has to be supported, an exception here is BAD
        }

        return hashBuffer.toString();
    }

    /**
     * Compare objects. java mindset.. not db mindset!
     */

    public static boolean equals(Object o1, Object o2) {

        // Two nulls count as equal; when only o2 is null, the outcome is left to o1.equals(null).
        if (o1 == null && o2 == null) {
            return true;
        }

        if (o1 == null && o2 != null) {
            return false;
        }

        // Both values are rounded down to whole seconds, so 12:00:00.100 and 12:00:00.900 compare
        // equal while 12:00:00.900 and 12:00:01.000 do not.
        if (o1 instanceof Date && o2 instanceof Date) {

            // dates are compared without their milliseconds
            DateTime d1 = new DateTime(((Date) o1).getTime());
            DateTime d2 = new DateTime(((Date) o2).getTime());
            return d1.withMillisOfSecond(0).equals(d2.withMillisOfSecond(0));
        }

        return o1.equals(o2);
    }

    public static boolean allEqual(Object... o) {

        // Arguments are read as pairs (a0,b0,a1,b1,…), and an odd count throws
        // ArrayIndexOutOfBoundsException on the last index; the static type Object selects
        // equals(Object,Object), so strings here get no trimming or empty handling.
        for (int i = 0; i < o.length; i += 2) {
            if (!equals(o[i], o[i + 1])) {
                return false;
            }
        }

        return true;
    }

    public static int allHashCode(Object... o) {

        int result = hashCode(o[0]);
        for (int i = 1; i < o.length; i++) {
            result = 31 * result * hashCode(o[i]);
        }

        return result;
    }

    /**
     * Integer hashes to its own value and Long to the folded value from compress, so boxed numbers
     * hash the same regardless of their hashCode implementation.
     */
    public static int hashCode(Object o) {

        if (o instanceof Integer) {
            return (int) o;
        } else if (o instanceof Long) {
            return compress((Long) o);
        } else {
            // null hashes to 0, as equals takes two nulls as equal
            return o == null ? 0 : o.hashCode();
        }
    }

    public static int compress(long l) {
        // XORs the high 32 bits into the low 32 and keeps the low half, e.g. compress(1L << 32) =
        // (2^32 + 1) cast to int = 1.
        return (int) (l ^ (l >>> 32));
    }

    public static boolean equals(String s1, String s2) {

        // Chosen over the Object overload whenever both arguments are typed String; inputs that
        // Is.empty accepts count as equal to each other before any null checks run.
        if (Is.empty(s1) && Is.empty(s2)) {
            return true;
        }

        if (s1 == null && s2 != null) {
            return false;
        }

        if (s2 == null && s1 != null) {
            return false;
        }

        // Leading and trailing whitespace is ignored, so " a" equals "a ".
        return s1.trim().equals(s2.trim());
    }

    public static String padNumber(long num, int total) {
        return padNumberObject(num, total);
    }

    public static String padNumber(float num, int total) {
        return padNumberObject(num, total);
    }

    public static String padNumber(double num, int total) {
        return padNumberObject(num, total);
    }

    /**
     * Parsing falls back from long to double truncated toward zero and finally to 0, e.g. "12.7"
     * pads as 12 and "abc" as 0.
     */
    public static String padNumber(String num, int total) {

        Object value;

        try {
            value = Long.valueOf(num);
        } catch (NumberFormatException ex) {
            try {
                value = Double.valueOf(num).longValue();
            } catch (NumberFormatException ex2) {
                value = 0;
            }
        }

        return padNumberObject(value, total);
    }

    public static String padNumberObject(Object num, int total) {

        // Number formatting follows the default locale, so digits and the decimal separator may
        // differ between machines.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setGroupingUsed(false);
        // Equal minimum and maximum integer digits force exactly total digits: 12 with total 4
        // becomes "0012", and 12345 with total 3 loses its high digits and becomes "345"; float
        // and double arguments keep the format's default fraction digits.
        format.setMaximumIntegerDigits(total);
        format.setMinimumIntegerDigits(total);
        return format.format(num);
    }

    /**
     * Handle null safe toString()
     */

    public static String getString(Object o) {

        if (o == null) {
            return "";
        } else {
            return String.valueOf(o);
        }
    }

    /**
     * @deprecated use Text.lowercaseFirst(s)
     *
     */
    @Deprecated
    public static String lowercaseFirst(String str) {

        return Text.lowercaseFirst(str);
    }

    /**
     *
     * @deprecated use Is.email
     */

    @Deprecated
    public static boolean validateEmail(String email) {

        return Is.email(email);
    }


    /**
     * Returns null both for empty input and when no address is found, so callers must null-check.
     */
    public static String extractEmail(String str) {

        if (Is.empty(str)) {
            return null;
        }

        Matcher matcher = EXTRACT_EMAIL.matcher(str);

        if (matcher.matches()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }


    /**
     * @deprecated use Is.number
     */
    @Deprecated
    public static boolean isNumber(String str) {

        return Is.number(str);

    }


    /**
     * @deprecated use Is.integer
     */

    @Deprecated
    public static boolean isInteger(String str) {

        return Is.integer(str);

    }


    /**
     *@deprecated use Is.Long
     */

    @Deprecated
    public static boolean isLong(String str) {

        return Is.Long(str);
    }

    /**
     * @deprecated use Is.Double
     */
    @Deprecated
    public static boolean isDouble(String str) {

        return Is.Double(str);
    }

    /**
     * @deprecated use Is.Float
     */

    @Deprecated
    public static boolean isFloat(String str) {

        return Is.Float(str);
    }

    public static String dbName(String str) {

        if (isEmpty(str)) {
            return "";
        }

        // Every character outside letters, digits, '_' and '-' becomes '_', then runs of
        // underscores collapse, e.g. "my  table.v2" gives "my_table_v2"; underscores already
        // present in the input collapse too.
        return str.replaceAll("[^A-Za-z0-9_-]", "_").replaceAll("_{2,}", "_");
    }



    public static Integer getMajor(String version) {

        // Splits at the first dot: "3.7" gives 3, and input with no dot makes substring(0, -1)
        // throw StringIndexOutOfBoundsException.
        int index = version.indexOf(".");
        return Integer.valueOf(version.substring(0, index));
    }

    public static Integer getMinor(String version) {

        // Takes everything after the first dot, so "1.2.3" yields "2.3" and Integer.valueOf throws
        // NumberFormatException; with no dot the whole string is parsed.
        int index = version.indexOf(".");
        return Integer.valueOf(version.substring(index + 1));
    }


    public static String newMajor(String old) {

        // Bumping the major resets the minor, e.g. "3.7" becomes "4.0", while newMinor turns "3.7"
        // into "3.8".
        return (getMajor(old) + 1) + ".0";
    }

    public static String newMinor(String old) {

        return getMajor(old) + "." + (getMinor(old) + 1);
    }

    /**
     * @deprecated use CollectionUtils.parseMap
     */

    @Deprecated
    public static Map<String, String> parseMap(String str, String entryDelimiter) {

        return CollectionUtils.parseMap(str, entryDelimiter);
    }

    /**
     * @deprecated use CollectionUtils.parseMap
     */

    @Deprecated
    public static Map<String, String> parseMap(String str) {

        return CollectionUtils.parseMap(str, ",");
    }

    /**
     * @deprecated use CollectionUtils.toMap
     */

    @Deprecated
    public static <K, V> Map<K, V> map(Object... args) {

        return CollectionUtils.toMap(args);
    }

    /**
     * @deprecated use CollectionUtils.toMap
     */

    @Deprecated
    public static <K, V> Map toMap(Object... args) {

        return CollectionUtils.toMap(args);
    }

    public static Color colorFromString(String color) {

        // All-letter input is first tried as a static field of Color by its lowercase name, so
        // "RED" resolves to Color.red; letter-only hex such as "abcdef" finds no field and falls
        // through to hex parsing.
        if (StringUtils.isAlpha(color)) {
            try {
                Field field = Reflection.getField(Color.class, color.toLowerCase(), false);
                if (field != null) {
                    return (Color) field.get(null);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        String tempColor;

        // A 7-character value is taken as "#RRGGBB" and its first character dropped, whatever that
        // character is; shorter input is parsed as is, and fewer than 6 characters makes substring
        // throw.
        if (color.length() == 7) {
            tempColor = color.substring(1);
        } else if (color.length() > 7) {
            throw new RuntimeException("Invalid html color");
        } else {
            tempColor = color;
        }

        int[] colors = new int[3];

        for (int i = 0; i < 3; i++) {
            // Each colour takes two hex digits, e.g. "#FF8000" becomes red 255, green 128, blue 0.
            colors[i] = Integer.parseInt(tempColor.substring(i * 2, i * 2 + 2), 16);
        }

        return new Color(colors[0], colors[1], colors[2]);
    }

    public static String colorToString(Color color) {

        // Inverse of colorFromString without the leading '#': (255,128,0) becomes "FF8000", each
        // channel padded to two digits by toHexString.
        String s = "";

        s += toHexString(color.getRed());
        s += toHexString(color.getGreen());
        s += toHexString(color.getBlue());

        return s.toUpperCase();
    }

    private static String toHexString(int i) {

        if (i < 16) {
            return "0" + Integer.toHexString(i);
        } else {
            return Integer.toHexString(i);
        }
    }

    /**
     * @deprecated Use CollectionUtils.getFirstEntry
     */

    @Deprecated
    public static Map.Entry getFirstEntry(Map fields) {

        return CollectionUtils.getFirstEntry(fields);
    }

    /**
     * @deprecated use CollectionUtils.updateList
     */

    @Deprecated
    public static <T> void updateList(List<T> list, T obj) {

        CollectionUtils.updateList(list, obj);
    }

    public static String encode(String string) {

        try {
            // allowed_abs_path leaves path characters unescaped, including '/' and '&', so both
            // are escaped afterwards to make the result usable as a single query or path value;
            // any exception, including a null argument, yields null.
            return new String(URLCodec.encodeUrl(URI.allowed_abs_path, string.getBytes()))
                    .replaceAll("/", "%2F")
                    .replaceAll("&", "%26");

        } catch (Exception ignore) {

            return null;
        }
    }

    public static String decode(String string) {

        try {
            // A malformed percent escape makes decodeUrl throw, which is turned into a null
            // result; bytes use the platform default charset in both directions.
            return new String(URLCodec.decodeUrl(string.getBytes()));
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * @deprecated Use Is.printable
     */
    @Deprecated
    public static boolean isPrintable(String str) {

        return (Is.printable(str));
    }

    /**
     * @deprecated use Network.hostname
     */

    @Deprecated
    public static String hostname() {

        return Network.hostname();
    }


    /**
     * @deprecated use Network.mac
     * */

    @Deprecated
    public static List<String> mac() {

        return Network.mac();
    }

    /**
     * @deprecated use Network.canonicalHostname
     */
    @Deprecated
    public static String canonicalHostname() {

        return Network.canonicalHostname();
    }

    /**
     * @deprecated use Text.splitWords
     */
    @Deprecated
    public static String splitWords(String s) {

        return Text.splitWords(s);
    }

    /**
     *@deprecated use Is.windows
     */

    @Deprecated
    public static boolean isWindows() {

        return Is.windows();
    }

    /**
     * @deprecated use Is.unix
     */

    @Deprecated
    public static boolean isUnix() {

        return Is.unix();
    }

    /**
     * @deprecated use Is.mac
     */
    @Deprecated
    public static boolean isMac() {

        return Is.mac();
    }

    /**
     * @deprecated use Is.linux
     */

    @Deprecated
    public static boolean isLinux() {

        return Is.linux();
    }

    public static String getOSName() {

        return System.getProperty("os.name").toLowerCase();
    }

    public static void sleep(long millis) {

        try {
            // The checked InterruptedException is rethrown as an unchecked exception, so callers
            // of sleep need no try block.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The default comes first in the argument list, as in all the prop overloads; an empty
     * variable counts as unset and yields def.
     */
    public static String env(String def, String name) {

        String env = System.getenv(name);

        if (!Is.empty(env)) {
            return env;
        }

        return def;
    }

    /**
     * read first from System properties and then from Environment
     */

    public static String prop(String name) {

        String value = System.getProperty(name);
        // System properties take precedence; only when one is empty is the environment variable of
        // the same name consulted, giving null if that is empty too.
        return Is.empty(value) ? env(null, name) : value;
    }

    public static String prop(String def, String name) {

        if (!Is.empty(Utils.prop(name))) {
            return Utils.prop(name);
        }

        return def;
    }

    public static int prop(int def, String name) {

        if (!Is.empty(Utils.prop(name))) {
            // A non-numeric value throws NumberFormatException rather than falling back to def.
            return Integer.valueOf(Utils.prop(name));
        }

        return def;
    }

    /**
     * Read the property, or create it with the given supplier and store it as a System property
     */

    public static int prop(String name, Supplier<Integer> creator) {

        // When the name is unset, the supplier's value is stored as a system property, so every
        // later prop(name) call in this JVM reads that same value instead of invoking the supplier
        // again.
        if (!Is.empty(Utils.prop(name))) {
            return Integer.valueOf(Utils.prop(name));
        } else {

            int port = creator.get();
            System.setProperty(name, port + "");
            return port;
        }
    }

    public static short prop(short def, String name) {

        if (!Is.empty(Utils.prop(name))) {
            return Short.valueOf(Utils.prop(name));
        }

        return def;
    }

    /**
     * @deprecated use Text.split
     */

    @Deprecated
    public static String[] split(String word, String... tokens) {

        return Text.split(word, tokens);
    }


    public static boolean prop(boolean def, String name) {

        if (!Is.empty(Utils.prop(name))) {
            // Boolean.valueOf returns true only for "true" in any case, so a set value like "yes"
            // yields false instead of def.
            return Boolean.valueOf(Utils.prop(name));
        }

        return def;
    }

    public static String bytesToString(Long size) {

        // Null passes through as null instead of a size text.
        if (size == null) {
            return null;
        }

        return FileUtils.byteCountToDisplaySize(size);
    }

    /**
     * @deprecated use IO.getBytes
     */

    @Deprecated
    public static byte[] getBytes(InputStream in) {

        return IO.getBytes(in);
    }

    public static String interpolate(String string) {

        // All system properties serve as the values for the placeholders.
        return ExpressionUtils.interpolate(string, System.getProperties());
    }

    public static String interpolate(String string, Map params) {

        // The plain map is wrapped in a MapValueResolver so that ExpressionUtils sees one resolver
        // type.
        return ExpressionUtils.interpolate(string, new MapValueResolver(params));
    }

    public static boolean validateExpression(String str) {

        return ExpressionUtils.validate(str);
    }

    public static String interpolate(String string, ValueResolver values) {

        return ExpressionUtils.interpolate(string, values);
    }

    public static String getResourceAsString(Class clazz, String resource) {

        try {

            // Class.getResourceAsStream resolves names relative to the class's package unless they
            // start with '/', so the class-loader lookup next serves as a fallback that resolves
            // names from the classpath root.
            InputStream is = clazz.getResourceAsStream(resource);
            if (is == null) {
                is = clazz.getClassLoader().getResourceAsStream(resource);
            }

            if (is == null) {
                throw new RuntimeException(clazz.getSimpleName() + "/" + resource + " not found");
            }

            // IOUtils.toString decodes with the platform default charset.
            return IOUtils.toString(is);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @deprecated use IO.toStream
     */

    @Deprecated
    public static InputStream toStream(String s) {

        return IO.toStream(s);
    }

    /**
     * @deprecated use CollectionUtils.toString
     */

    @Deprecated
    public static String toString(Object... array) {

        return CollectionUtils.toString(array);
    }

    /**
     * @deprecated use CollectionUtils.toString
     */
    @Deprecated
    public static String toString(Map map) {

        return CollectionUtils.toString(map, ",");
    }

    /**
     * @deprecated use CollectionUtils.toString
     */

    @Deprecated
    public static String toString(Map map, String delimiter) {

        return CollectionUtils.toString(map, delimiter);
    }

    public static boolean isEmpty(Integer num) {

        // Zero counts as empty along with null; generic callers such as def still bind to
        // isEmpty(Object), since overloads are picked by static type.
        return (num == null || num == 0);
    }

    /**
     * @deprecated use IO.resourceAsString
     */

    @Deprecated
    public static String resourceAsString(Class clazz, String resource) {

        return IO.resourceAsString(clazz, resource);
    }

    /**
     * @deprecated use IO.getResourceAsStream
     */

    @Deprecated
    public static InputStream getResourceAsStream(Class clazz, String resource) {

        return IO.getResourceAsStream(clazz, resource);
    }

    public static <T> List<T> nullSafe(List<T> list) {

        if (list == null) {
            // The empty list is immutable, so callers may iterate over the result but must not add
            // to it.
            return Collections.emptyList();
        } else {
            return list;
        }
    }

    /**
     * @deprecated use Text.capitalize
     */

    @Deprecated
    public static String capitalize(String string) {

        return Text.capitalize(string);
    }

    /**
     * @deprecated use Is.primitive
     */

    @Deprecated
    public static boolean isPrimitive(Object o) {

        return Is.primitive(o);
    }


    /**
     * @deprecated use Is.primitive
     */

    @Deprecated
    public static boolean isPrimitive(Class clazz) {

        return Is.primitive(clazz);
    }

    /**
     * @deprecated use Text.toReadableString
     */

    @Deprecated
    public static String toReadableString(String str) {

        return Text.toReadableString(str);
    }

    /**
     * @deprecated use CollectionUtils.removeEntries
     */

    @Deprecated
    public static void removeEntries(Map<String, ?> map, String prefix) {

        CollectionUtils.removeEntries(map, prefix);
    }

    public static Map<String, byte[]> unzip(InputStream is) {

        Map<String, byte[]> map = new HashMap<>();

        ZipInputStream zis = null;

        try {

            zis = new ZipInputStream(is);
            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
                // Each entry's bytes are read fully into memory; a later entry with the same name
                // replaces an earlier one, and directory entries map to empty arrays.
                map.put(entry.getName(), IOUtils.toByteArray(zis));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Closing the ZipInputStream also closes the caller's stream, and on success or
            // failure alike.
            IOUtils.closeQuietly(zis);
        }

        return map;
    }


    /**
     * @deprecated use Text.fromReadableString
     */

    @Deprecated
    public static String fromReadableString(String str) {

        return Text.fromReadableString(str);
    }

    /**
     * @deprecated use CollectionUtils.subSet
     */

    @Deprecated
    public static Set<String> subSet(Set<String> set, String prefix) {

        return CollectionUtils.subSet(set, prefix);
    }

    /**
     * @deprecated use Environment.cpuCount
     */

    @Deprecated
    public static int cpuCount() {

        return Environment.cpuCount();
    }

    /**
     * @deprecated use Environment.systemEnvironment
     */

    @Deprecated
    public static String systemEnvironment() {

        return Environment.systemEnvironment();
    }

    /**
     * @deprecated use Environment.cpuInfo
     */

    @Deprecated
    public static String cpuInfo() {

        return Environment.cpuInfo();
    }

    /**
     * @deprecated use Environment.systemProperties
     */

    @Deprecated
    public static String systemProperties() {

        return Environment.systemProperties();

    }

    public static String toString(Throwable t) {

        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));

        // Collapses doubled "\n" pairs; with "\r\n" line endings the pattern does not match and
        // blank lines remain.
        return writer.toString().replaceAll("\n\n", "\n");
    }

    /**
     * @deprecated use Errors.getAnyCause
     */

    @Deprecated
    public static Throwable getAnyCause(Throwable e, Class<? extends Throwable>... causes) {

        return Errors.getAnyCause(e, causes);
    }

    /**
     * @deprecated use Errors.getCause
     */

    @Deprecated
    public static <T> T getCause(Throwable e, Class<T> cause) {

        return Errors.getCause(e, cause);
    }

    public static String substringTo(String str, String... tos) {

        // Tokens are tried in argument order, not by position in str, so substringTo("a.b-c", "-",
        // ".") gives "a.b"; an empty token cuts everything, and when no token occurs str comes
        // back whole.
        for (String to : tos) {
            if (str.contains(to)) {
                return str.substring(0, str.indexOf(to));
            }
        }

        return str;
    }

    public static String workingDir() {

        return System.getProperty("user.dir");
    }

    /**
     * Map::subMap prefix + count (0, 1, 2 ...) to a list of sub maps with the given fields,
     * stopping at the first count where all fields are missing
     * @see #subMap(String, java.util.Map)
     */

    public static List<Map> listMap(Map m, String prefix, String... fields) {

        // Keys are first stripped of the prefix, so for
        // {"row.name0":"a","row.age0":1,"row.name1":"b"} with prefix "row." and fields name, age
        // the result is [{name=a, age=1}, {name=b, age=null}].
        Map map = subMap(prefix, m);
        List<Map> list = new ArrayList<>();

        // 1 << 20 is 1,048,576 and caps the rows read when no terminating gap appears.
        int count = 1 << 20; // one million max rows

        for (int i = 0; i < count; i++) {

            Map row = new HashMap();
            boolean allNull = true;

            for (String field : fields) {
                Object val = map.get(field + i);

                allNull = allNull && (val == null);
                row.put(field, val);
            }

            // The first index where every field is missing ends the list, so rows after a gap are
            // never read; with no fields given the list is empty at once.
            if (allNull) {
                return list;
            }

            list.add(row);
        }

        return list;
    }

    /**
     * Map::subMap prefix and remove it
     */
    public static <V> Map<String, V> subMap(String prefix, Map map) {

        Map<String, V> subMap = new HashMap<>();

        for (Object o : map.keySet()) {

            // Every key must be a String, or the cast throws ClassCastException.
            String key = (String) o;

            if (key.startsWith(prefix)) {
                // Only the prefix is cut off: prefix "db." turns "db.url" into "url", and a key
                // equal to the prefix maps to "".
                subMap.put(key.substring(prefix.length(), key.length()), (V) map.get(key));
            }
        }

        return subMap;
    }

    public static byte[] serialize(Serializable value) {

        try {

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);

            return bytes.toByteArray();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T deserialize(String clazz, byte[] data) {
        // The class is loaded from its name by Reflection.forName before the bytes are read.
        return (T) deserialize(Reflection.forName(clazz), data);
    }

    public static <T> T deserialize(Class<? extends T> clazz, byte[] data) {

        ByteArrayInputStream bytes = new ByteArrayInputStream(data);

        try {

            ObjectInputStream in = new ObjectInputStream(bytes);
            // The class argument only fixes the generic return type; the object read is cast
            // unchecked, so a type mismatch shows up where the caller uses it.
            return (T) in.readObject();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public static <T> T deserialize(Class<T> clazz, String data) {

        // Inverse of serializeToBase64: the text is Base64-decoded back into the serialized bytes.
        byte[] decoded = Base64.decodeBase64(data.getBytes());
        return deserialize(clazz, decoded);
    }

    public static String serializeToBase64(Serializable object) {

        byte[] bytes = serialize(object);

        return new String(Base64.encodeBase64(bytes));
    }

    public static String toBase64(String string) {
        return new String(Base64.encodeBase64(string.getBytes()));
    }

    public static String toBase64(InputStream inputStream) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            // A line length of Integer.MAX_VALUE with no separator keeps the output on one line.
            Base64OutputStream base64 = new Base64OutputStream(out, true, Integer.MAX_VALUE, null);
            IOUtils.copy(inputStream, base64);
            // close writes the final, padded Base64 group; the bytes of out are complete only
            // after it.
            base64.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return new String(out.toByteArray());
    }


    public static String fromBase64(String base64) {
        // The decoded bytes become text in the platform default charset, pairing with
        // toBase64(String).
        return new String(Base64.decodeBase64(base64.getBytes()));
    }

    /**
     * trim a value to be of maximum size
     * and if null return the given value
     *
     * @param length maximum size
     */

    public static String substr(String value, int length) {

        // Empty input comes back unchanged rather than being cut.
        if (Is.empty(value)) {
            return value;
        }

        if (value.length() > length) {
            // Cuts to the first length characters, e.g. substr("abcdef", 3) gives "abc"; a
            // negative length makes substring throw.
            return value.substring(0, length);
        }

        return value;

    }


    public static URL toURL(String url) {

        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    @Deprecated
    public static String ip() {

        return Network.ip();
    }

    /**
     * @deprecated use Text.trimPath
     */
    @Deprecated
    public static String trimPath(String p) {

        return Text.trimPath(p);
    }

    /**
     * @deprecated use CollectionUtils.stripEmptyEntries
     */

    @Deprecated
    public static Map<String, String> stripEmptyEntries(Map<String, String> map) {

        return CollectionUtils.stripEmptyEntries(map);
    }


    public static java.net.URI toURI(String uri) {

        try {
            return new java.net.URI(uri);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * @deprecated use Text.loadWordList
     */

    @Deprecated
    public static Set<String> loadWordList(Class clz, String path) {

        return Text.loadWordList(clz, path);
    }

    @Deprecated
    public static String unquote(String s) {

        return Text.unquote(s);
    }

    /**
     * @deprecated use IO.read
     */

    @Deprecated
    public static String safeToString(InputStream is) {

        return IO.read(is);
    }

    public static <T> T def(T val, T def) {

        // T is erased, so this binds to isEmpty(Object) and therefore to Is.empty(Object), never
        // to isEmpty(Integer).
        if (isEmpty(val)) {
            return def;
        }

        return val;
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    public static String uuidBase36() {
        // The 32 hex digits form one 128-bit number written in base 36, at most 25 characters;
        // leading zeros vanish, so lengths vary.
        return new BigInteger(Utils.uuid().replace("-", ""), 16).toString(36);
    }

    public static String encrypt(String s) {

        String encrypted = "";

        for (char c : s.toCharArray()) {
            // Each char is shifted up by 3 ("abc" becomes "def") before Base64 encoding; decrypt
            // decodes and shifts back by 3.
            encrypted += ((char) (c + 3));
        }

        return new String(Base64.encodeBase64(encrypted.getBytes()));
    }

    public static String decrypt(String s) {

        String decoded = new String(Base64.decodeBase64(s.getBytes()));

        String decrypted = "";

        for (char c : decoded.toCharArray()) {
            decrypted += ((char) (c - 3));
        }

        return decrypted;
    }

    /**
     * @deprecated use Text.unidecode
     */

    @Deprecated
    public static String unidecode(String str) {

        return Text.unidecode(str);
    }

    public static Map<String, String> extractUsingRegex(String fullText, String... expressions) {

        Map<String, String> data = new HashMap<>();


        for (String expression : expressions) {

            // Each expression is compiled once and then applied line by line with find, so a match
            // may start anywhere in the line.
            NamedPattern pattern = NamedPattern.compile(expression);

            // Splitting on "\n" alone leaves a trailing '\r' on Windows-style lines, where
            // patterns may see it.
            for (String text : fullText.split("\\n")) {

                NamedMatcher matcher = pattern.matcher(text);

                if (matcher.find()) {
                    // Named groups of every matching line are merged, so a group name matched
                    // again by a later line or expression replaces the earlier value.
                    data.putAll(matcher.namedGroups());
                }
            }
        }

        return data;
    }


    public static String convertHtmlToText(String html) {

        if (Is.empty(html)) {
            // Empty input gives "" without calling the converter.
            return "";
        }

        return HtmlToPlainText.getPlainText(html);
    }

    /**
     * @deprecated use Errors.parseStrackTraceElement
     */

    @Deprecated
    public static StackTraceElement parseStrackTraceElement(String line) {

        return Errors.parseStrackTraceElement(line);
    }


    /**
     * @deprecated use Errors.getExceptionClass
     */

    @Deprecated
    public static String getExceptionClass(final String stacktrace) {

        return Errors.getExceptionClass(stacktrace);
    }

    /**
     * @deprecated use Debug.getMessageFromStacktace
     */

    @Deprecated
    public static String getExceptionMsg(final String stacktrace) {

        return Debug.getMessageFromStacktace(stacktrace);
    }


    /**
     * @deprecated use Debug.getCurrentStack
     */

    @Deprecated
    public static String getCurrentStack() {

        return Debug.getCurrentStack();

    }


    public static RuntimeException wrapIfNecessary(Throwable e) {

        // Runtime exceptions are returned as they are, so rethrowing never wraps them twice; only
        // checked throwables get a RuntimeException around them.
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        } else {
            return new RuntimeException(e);
        }
    }


    public static long[] toLongs(List<Long> list) {

        long[] arr = new long[list.size()];

        for (int i = 0; i < list.size(); i++) {
            // Each element is unboxed, so a null entry throws NullPointerException.
            arr[i] = list.get(i);
        }

        return arr;
    }

    public static String getPID() {

        String name = ManagementFactory.getRuntimeMXBean().getName();
        // The runtime name is commonly "pid@host" on common JVMs, and the part before '@' is
        // returned.
        return name.split("@")[0];
    }


    /**
     * @deprecated use Text.toShortString
     */

    @Deprecated
    public static String toShortString(String str) {
        return Text.toShortString(str);
    }

    /**
     * @deprecated use Text.safe
     */

    @Deprecated
    public static String safeToString(Object o) {
        return Text.safe(o);
    }

    /**
     * @deprecated Use Text.trimEnd
     */

    @Deprecated
    public static String trimEnd(String from, String suffix) {
        return Text.trimEnd(from, suffix);
    }

    /**
     * @deprecated use Text.trimStart
     */

    @Deprecated
    public static String trimStart(String from, String prefix) {
        return Text.trimStart(from, prefix);
    }

    /**
     * @deprecated Use Text.trim instead!
     */

    @Deprecated
    public static String trim(String string) {
        return Text.trim(string);
    }

    /**
     * @deprecated Use Text.trim()
     */

    @Deprecated
    public static String trim(String from, String both) {
        return Text.trim(from, both);
    }

    /**
     * @deprecated Use Text.firstLine()
     */

    @Deprecated
    public static String firstLine(String s) {
        return Text.firstLine(s);
    }

    public static void setLogLevel(String logger, String level) {

        Logger _logger = LoggerFactory.getLogger(logger);

        // Works only when SLF4J is bound to Logback and does nothing otherwise; Level.toLevel
        // turns an unknown level name into DEBUG.
        if (_logger instanceof ch.qos.logback.classic.Logger) {
            ((ch.qos.logback.classic.Logger) _logger).setLevel(Level.toLevel(level));
        }
    }

    public static String format(Number val) {

        if (val == null) {
            return "";
        }

        // Fractions are cut toward zero, so 3.9 is written "3".
        return val.longValue() + "";
    }


    public static Integer parseInt(Object val) {

        if (Is.empty(val)) {
            return null;
        }

        // Text such as "3.0" throws NumberFormatException; only empty input maps to null.
        return Integer.valueOf(val.toString());
    }


    public static Integer parseInt(Object val, int def) {
        // def replaces only an empty result, so non-numeric text still throws instead of giving
        // def.
        return def(parseInt(val), def);
    }

    public static Double parseDouble(Object val) {

        if (Is.empty(val)) {
            return null;
        }

        return Double.valueOf(val.toString());
    }


    public static Double parseDouble(Object val, Double def) {
        return def(parseDouble(val), def);
    }


    /**
     * compute the percentile for the given percent value,
     * interpolating between the neighbouring items of the list
     */

    public static double takePercentile(List<Number> items, int pc) {

        // Expects items sorted ascending, since nothing here sorts them; the rank is 0.5 +
        // n·pc/100, e.g. n = 10, pc = 50 gives 5.5, and an empty list throws on the first get.
        double i = 0.5 + ((items.size() * pc) / 100.0);
        double f = i % 1;
        // k is the whole part of the rank and f its fraction, so 5.5 splits into k = 5 and f =
        // 0.5.
        int k = (int) (i - f);

        if (f > 0) {

            // The rank is 1-based, so k - 1 and k are the neighbours: for 5.5 the result is
            // 0.5·items[4] + 0.5·items[5]; for pc = 0 or pc = 100 both indexes clamp to the first
            // or last item.
            Number x1 = items.get(Math.max(0, k - 1));
            Number x2 = items.get(Math.min(k + 1 - 1, items.size() - 1));

            return (1.0 - f) * x1.doubleValue() + f * ((x2 != null) ? x2.doubleValue() : x1.doubleValue());
        } else {
            // A whole rank picks one item: n = 10, pc = 25 gives rank 3.0 and returns items[2].
            return items.get(k - 1).doubleValue();
        }
    }


    public static long now() {
        // Joda's clock is used instead of System.currentTimeMillis, so
        // DateTimeUtils.setCurrentMillisFixed can pin the time that now() reports.
        return DateTimeUtils.currentTimeMillis();
    }
}
