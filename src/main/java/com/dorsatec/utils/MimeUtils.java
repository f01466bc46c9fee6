/*
 * Detects MIME types with one shared Tika instance, by file name, file, stream or bytes. It also
 * maps a MIME type back to a file extension through Tika's MIME repository. All three statics are
 * built once at class load from Tika's default configuration.
 */
package com.dorsatec.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.mime.MimeTypes;

public class MimeUtils {

    private static TikaConfig tikaConfig = TikaConfig.getDefaultConfig();
    private static Tika tika = new Tika(tikaConfig);
    private static MimeTypes mimeTypes = tikaConfig.getMimeRepository();

    private MimeUtils() {
    }

    public static String getMimeType(String filename) {
        return tika.detect(filename);
    }

    /**
     * Detection by content comes first; if reading the file fails, detection falls back to the
     * file's name alone.
     */
    public static String getMimeType(File file) {
        try {
            return tika.detect(file);
        } catch (IOException e) {
            return tika.detect(file.getName());
        }
    }

    /**
     * Any failure gives application/octet-stream instead of an exception.
     */
    public static String getMimeType(InputStream stream) {
        try {
            return tika.detect(stream);
        } catch (Exception e) {
            return MimeType.OCTET_STREAM;
        }
    }

    public static String getMimeType(byte[] file) {
        try {
            return tika.detect(new ByteArrayInputStream(file));
        } catch (Exception e) {
            return MimeType.OCTET_STREAM;
        }
    }

    public static String getMimeType(String filename, InputStream stream) {
        try {
            return tika.detect(filename);
        } catch (Exception e) {
            return MimeType.OCTET_STREAM;
        }
    }

    /**
     * Returns the primary extension with its dot, so "image/png" gives ".png"; a malformed type
     * string makes forName throw and the method returns null.
     */
    public static String getExtension(String mimeType) {
        try {
            return mimeTypes.forName(mimeType).getExtension();
        } catch (Exception e) {
            return null;
        }
    }
}
