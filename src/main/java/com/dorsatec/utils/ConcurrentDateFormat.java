package com.dorsatec.utils;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is a date formatter that allows for parsing or formatting dates safely
 * in multi-threaded environments. The JDK implementation of SimpleDateFormat does
 * not do this at all. This achieves the same effect by creating a thread-specific
 * instance of the date format in its own ThreadLocal so each thread only has one
 * instance that it ever really uses. It works without us having to synchronize
 * the format() and parse() methods.
 */
public class ConcurrentDateFormat {
    /**
     * Per-thread cached formatter, softly referenced so it can be reclaimed under memory pressure.
     */
    private ThreadLocal<SoftReference<SimpleDateFormat>> tl = new ThreadLocal<>();
    private String format;

    public ConcurrentDateFormat(String format) {
        this.format = format;
    }

    public String format(Object date) {
        if (date == null) {
            return "";
        }

        return _getFormat().format(date);
    }

    public String format(Date date) {
        if (date == null) {
            return "";
        }

        return _getFormat().format(date);
    }

    public Date parse(String date) throws ParseException {
        // Empty input gives null instead of a ParseException.
        if (Is.empty(date)) {
            return null;
        }

        return _getFormat().parse(date);
    }

    public String getFormat() {
        return format;
    }

    /**
     * Returns the valid cached format or sets up a new one.
     */
    private SimpleDateFormat _getFormat() {
        // The soft reference can be cleared between the null check and get(), so the result is
        // checked again below.
        SoftReference<SimpleDateFormat> ref = tl.get();

        if (ref != null && ref.get() != null) {
            SimpleDateFormat result = ref.get();
            // Strict parsing is reapplied on every reuse, so input such as month 13 is rejected
            // instead of rolled over.
            result.setLenient(false);

            if (result != null) {
                return result;
            }
        }

        SimpleDateFormat created = new SimpleDateFormat(format);
        created.setLenient(false);
        ref = new SoftReference<SimpleDateFormat>(created);
        tl.set(ref);
        // The strong local created keeps the referent reachable, so this get() cannot return null.
        return ref.get();
    }
}
