package com.dorsatec.utils.text;

import com.dorsatec.utils.io.IO;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.gcardone.junidecode.Junidecode;

import org.apache.commons.lang.StringUtils;

/**
 * String helpers: case, words, trimming, splitting and transliteration.
 */
public class Text {

    /**
     * toShortString's maximum length, counting the "..." that StringUtils.abbreviate appends.
     */
    private static final int SHORT_LENGTH = 100;

    private Text() {
    }

    public static String lowercaseFirst(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return Character.toLowerCase(str.charAt(0)) + str.substring(1);
    }

    public static String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    /** "camelCaseWord" becomes "camel Case Word" */
    public static String splitWords(String s) {
        if (s == null) {
            return null;
        }
        // The first alternative splits a lowercase letter or digit from a capital that follows.
        // The second splits an acronym from the next word: "XMLParser" becomes "XML Parser".
        return s.replaceAll("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", " ");
    }

    /** an identifier such as "firstName" becomes the words "First Name" */
    public static String toReadableString(String str) {
        if (str == null) {
            return null;
        }
        // Underscores turn into spaces first, so "first_name" gives "First name".
        return capitalize(splitWords(str.replace('_', ' ')).trim());
    }

    /** the words "First Name" become the identifier "firstName" */
    public static String fromReadableString(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        // capitalize leaves the rest of each word as it is, so "FIRST name" gives "fIRSTName". The
        // trim stops a leading space from making an empty first word.
        for (String word : str.trim().split("[\\s_]+")) {
            out.append(capitalize(word));
        }
        return lowercaseFirst(out.toString());
    }

    /** split on any of the literal tokens, trimming the pieces and dropping empty ones */
    public static String[] split(String word, String... tokens) {
        if (word == null) {
            // A null word gives an empty array, never null.
            return new String[0];
        }
        List<String> pieces = new ArrayList<String>();
        pieces.add(word);
        // Tokens apply in turn, and each one splits every piece left by the ones before. They are
        // matched as whole strings, not character sets, and empty pieces stay until the end.
        for (String token : tokens) {
            List<String> next = new ArrayList<String>();
            for (String piece : pieces) {
                for (String part : StringUtils.splitByWholeSeparatorPreserveAllTokens(piece, token)) {
                    next.add(part);
                }
            }
            pieces = next;
        }
        List<String> result = new ArrayList<String>();
        // Pieces are trimmed and blank ones dropped: "a, b;;c" split on "," and ";" gives a, b, c.
        for (String piece : pieces) {
            if (!piece.trim().isEmpty()) {
                result.add(piece.trim());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    public static String trim(String string) {
        return string == null ? null : string.trim();
    }

    /** remove one occurrence of both from each end */
    public static String trim(String from, String both) {
        // The start is removed before the end, so "--" trimmed of "--" becomes empty and is not
        // cut a second time.
        return trimEnd(trimStart(from, both), both);
    }

    public static String trimStart(String from, String prefix) {
        if (from != null && prefix != null && from.startsWith(prefix)) {
            return from.substring(prefix.length());
        }
        return from;
    }

    public static String trimEnd(String from, String suffix) {
        if (from != null && suffix != null && from.endsWith(suffix)) {
            return from.substring(0, from.length() - suffix.length());
        }
        return from;
    }

    /** strip leading and trailing / and \ */
    public static String trimPath(String p) {
        if (p == null) {
            return null;
        }
        // Whole runs of slashes go at each end and inner ones stay: "//a/b\\" gives "a/b".
        return p.replaceAll("^[/\\\\]+|[/\\\\]+$", "");
    }

    /** remove one pair of enclosing double or single quotes */
    public static String unquote(String s) {
        // At least two characters, so a lone quote is never taken as both the opening and the
        // closing one.
        if (s != null && s.length() >= 2
                && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'"))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    public static String firstLine(String s) {
        if (s == null) {
            return null;
        }
        int end = s.indexOf('\n');
        // Only \n ends the line. Any \r in the part kept is removed, so "one\r\ntwo" gives "one".
        return (end < 0 ? s : s.substring(0, end)).replace("\r", "");
    }

    /** the text on one line, abbreviated */
    public static String toShortString(String str) {
        if (str == null) {
            return null;
        }
        // A line break, with the spaces around it, becomes one space before abbreviating.
        return StringUtils.abbreviate(str.replaceAll("\\s*[\r\n]+\\s*", " ").trim(), SHORT_LENGTH);
    }

    public static String safe(Object o) {
        return o == null ? "" : o.toString();
    }

    /** transliterate to ASCII */
    public static String unidecode(String str) {
        return str == null ? null : Junidecode.unidecode(str);
    }

    /** a resource beside the class, one word a line, trimmed and lower-cased, blank lines skipped */
    public static Set<String> loadWordList(Class clz, String path) {
        InputStream in = IO.getResourceAsStream(clz, path);
        // Keeps the order of the file and drops words that repeat once lower-cased.
        Set<String> words = new LinkedHashSet<String>();
        try {
            for (String line : IO.readLines(in)) {
                if (!line.trim().isEmpty()) {
                    words.add(line.trim().toLowerCase());
                }
            }
        } finally {
            // Closed even when reading fails.
            IO.close(in);
        }
        return words;
    }
}
