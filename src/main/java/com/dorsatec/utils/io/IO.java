package com.dorsatec.utils.io;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Stream helpers that throw unchecked exceptions.
 */
public class IO {

    private IO() {
    }

    public static byte[] getBytes(InputStream in) {
        try {
            // IOUtils reads to the end but leaves the stream open, so callers close it.
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** the string's UTF-8 bytes */
    public static InputStream toStream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /** a resource relative to the class, else from its class loader */
    public static InputStream getResourceAsStream(Class clazz, String resource) {
        // Class.getResourceAsStream treats a name starting with / as absolute and others as
        // relative to the class's package. The class loader then treats the name as a path from
        // the root.
        InputStream is = clazz.getResourceAsStream(resource);
        if (is == null) {
            is = clazz.getClassLoader().getResourceAsStream(resource);
        }
        if (is == null) {
            // Fails instead of returning null, so callers never check for a missing resource.
            throw new RuntimeException(clazz.getSimpleName() + "/" + resource + " not found");
        }
        return is;
    }

    public static String resourceAsString(Class clazz, String resource) {
        return read(getResourceAsStream(clazz, resource));
    }

    /** the whole stream as UTF-8 text; the stream is closed */
    public static String read(InputStream in) {
        try {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            close(in);
        }
    }

    public static String read(File file) {
        try {
            // A FileNotFoundException from opening the file is rethrown unchecked. read closes the
            // stream.
            return read(new FileInputStream(file));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** the whole stream as text, or null where it cannot be read */
    public static String safeToString(InputStream in) {
        try {
            // Only runtime failures are caught. read closes the stream either way.
            return read(in);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static List<String> readLines(InputStream in) {
        try {
            // Unlike read, this leaves the stream open.
            return IOUtils.readLines(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** close quietly; null is ignored */
    public static void close(Closeable c) {
        IOUtils.closeQuietly(c);
    }
}
