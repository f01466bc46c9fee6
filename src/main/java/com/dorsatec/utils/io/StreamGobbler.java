package com.dorsatec.utils.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

/**
 * Reads a process's output line by line on a thread of its own, so that the process never blocks
 * on a full pipe.
 */
public class StreamGobbler {

    private StreamGobbler() {
    }

    private interface LineHandler {
        void line(String line);
    }

    private static Thread gobble(final InputStream in, final LineHandler handler) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        handler.line(line);
                    }
                } catch (IOException e) {
                    // the stream was closed under us: nothing more to read
                }
            }
        }, "StreamGobbler");
        // A daemon thread, so a gobbler still waiting on a stream never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void await(Thread thread, int timeoutMs) {
        try {
            // A timeout of 0 waits until the stream ends. After a timeout the reader keeps going,
            // so out may still grow after this returns.
            thread.join(timeoutMs);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees it. The reader thread keeps
            // running.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Appends each line and a newline to out, logging it under name; returns at the end of the
     * stream or after timeoutMs.
     */
    public static void buffer(final StringBuffer out, InputStream in, final String name, final Logger log, int timeoutMs) {
        await(gobble(in, new LineHandler() {
            public void line(String line) {
                // StringBuffer is synchronized, and this matters because the reader thread appends
                // while the caller may already be reading.
                out.append(line).append("\n");
                log.debug(name + ": " + line);
            }
        }), timeoutMs);
    }

    /** the text read up to the end of the stream or until timeoutMs has passed */
    public static String buffer(InputStream in, int timeoutMs) {
        StringBuffer out = new StringBuffer();
        buffer(out, in, "", NOPLogger.NOP_LOGGER, timeoutMs);
        // Only what was read before the timeout is returned. A late line can be missing.
        return out.toString();
    }

    /** copies the lines to System.out in the background and returns at once */
    public static void console(InputStream in) {
        // The thread is not awaited, so lines may still print after this returns.
        gobble(in, new LineHandler() {
            public void line(String line) {
                System.out.println(line);
            }
        });
    }
}
