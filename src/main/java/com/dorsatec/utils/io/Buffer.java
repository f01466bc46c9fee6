package com.dorsatec.utils.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bytes written once and read back as often as needed: every get() is a new stream from the first
 * byte that sees all that was written, whether or not the output stream was closed.
 */
public class Buffer {

    private Storage storage = new Storage();

    /**
     * Subclassing gives direct access to buf and count, so reads share the written bytes without
     * copying them.
     */
    private static class Storage extends ByteArrayOutputStream {
        InputStream open() {
            // The stream's end is fixed at count as it is now. Bytes written later are not seen by
            // this stream.
            return new ByteArrayInputStream(buf, 0, count);
        }
    }

    public static Buffer create() {
        return new Buffer();
    }

    /** copies the stream into a new buffer and closes it */
    public static Buffer buffer(InputStream in) {
        Buffer buffer = create();
        try {
            byte[] bytes = IO.getBytes(in);
            buffer.storage.write(bytes, 0, bytes.length);
        } finally {
            IO.close(in);
        }
        return buffer;
    }

    public OutputStream getOutputStream() {
        return storage;
    }

    public InputStream get() {
        return storage.open();
    }

    /** a stream over the content; closing it releases the buffer */
    public InputStream getThenClose() {
        return new FilterInputStream(get()) {
            @Override
            public void close() {
                // The inner ByteArrayInputStream holds nothing to release, so it is not closed.
                Buffer.this.close();
            }
        };
    }

    public void close() {
        // A new storage, rather than reset(), leaves streams already handed out reading the old
        // bytes. Later writes through an earlier getOutputStream() go to the discarded storage.
        storage = new Storage();
    }
}
