package com.dorsatec.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;

public class ChecksumUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    /**
     * Both settings are read once when the class loads; later property changes have no effect.
     */
    private static final String ALGORITHM = Utils.prop("SHA-1", "checksum.digest");
    private static final int BUFFER_SIZE = Utils.prop(4096, "checksum.buffer.size");

    private ChecksumUtils() {
    }

    /**
     * Get the checksum on the given inputstream.
     *
     * @param input     the input stream
     * @param algorithm the algorithm to use (SHA-1, MD5, etc.)
     * @return the checksum in bytes
     */
    public static byte[] getChecksum(InputStream input, String algorithm) throws IOException {
        // Unlike the other overloads this takes the algorithm explicitly and returns raw digest
        // bytes instead of hex.
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);

            byte[] b = new byte[BUFFER_SIZE];

            for (int n = input.read(b); n != -1; n = input.read(b)) {
                digest.update(b, 0, n);
            }

            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the checksum of the given file's contents.
     */
    public static String getChecksum(File file) {
        // The file stream is always closed here, including when hashing fails.
        InputStream out = FileUtils.open(file);

        try {
            return ChecksumUtils.getChecksum(out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Get the checksum for the given {@link InputStream}.
     *
     * @param input the input stream
     * @return the checksum
     */
    public static String getChecksum(InputStream input) throws IOException {
        MessageDigest digest = getDigest();
        byte[] b = new byte[BUFFER_SIZE];

        for (int n = input.read(b); n != -1; n = input.read(b)) {
            digest.update(b, 0, n);
        }

        return toString(digest);
    }

    /**
     * Copies the contents of the given {@link InputStream} and returns
     * the checksum that was calculated on it.
     * <p/>
     * Does not close the input stream after copying.
     *
     * @param input  the input stream
     * @param output the output stream
     * @return the checksum
     */
    public static Checksum copyAndChecksum(InputStream input, OutputStream output)
            throws IOException {
        MessageDigest digest = getDigest();
        long length = 0;
        byte[] b = new byte[BUFFER_SIZE];

        // Each chunk is written and hashed together, so the stream is read once; length counts
        // every byte copied.
        for (int n = input.read(b); n != -1; n = input.read(b)) {
            output.write(b, 0, n);
            digest.update(b, 0, n);
            length += n;
        }

        String checksum = toString(digest);
        return new Checksum(checksum, length);
    }

    private static MessageDigest getDigest() {
        try {
            return MessageDigest.getInstance(ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toString(MessageDigest digest) {
        byte[] identifier = digest.digest();

        // Convert the identifier to a hexadecimal value.
        char[] buffer = new char[identifier.length * 2];

        for (int i = 0; i < identifier.length; ++i) {
            // Each byte becomes two lowercase hex characters, high nibble first, e.g. 0x3f gives
            // "3f"; the mask drops sign bits from the shift.
            buffer[2 * i] = HEX[(identifier[i] >> 4) & 0x0F];
            buffer[2 * i + 1] = HEX[identifier[i] & 0x0F];
        }

        return new String(buffer);
    }

    /**
     * A checksum consisting of the encoded digest and length information.
     */
    public static class Checksum {
        public Checksum(String checksum, long length) {
            this.checksum = checksum;
            this.length = length;
        }

        public String checksum;

        public long length;
    }
}
