/*
 * Helpers for log output. They shorten strings and hide non-printable ones, capture the current
 * call stack as text, and pull the message line out of a printed stack trace.
 */
package com.dorsatec.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Debug {

    /**
     * Keeps the first 1000 characters; the Is.printable check then runs on that cut text.
     */
    public static String printable(String string) {
        String debug = string;
        if (debug.length() > 1000) {
            debug = string.substring(0, 1000);
        }
        if (!Is.printable(debug)) {
            debug = "** binary data **";
        }
        return debug;
    }

    /**
     * Throwing and catching its own exception is how this gets a printed trace. The first frame is
     * this method.
     */
    public static String getCurrentStack() {
        try {
            throw new RuntimeException();
        } catch (RuntimeException e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            return writer.getBuffer().toString();
        }
    }

    /**
     * Tabs are removed first, so indented "at" frames are skipped. Empty input returns "", and
     * null comes back only when every line is skipped.
     */
    public static String getMessageFromStacktace(String stacktrace) {
        for (String line : stacktrace.split("\n")) {
            line = line.replaceAll("\t", "");
            if (line.startsWith("at") || line.startsWith("Caused By")) {
                continue;
            }
            // The result starts at the first colon, colon included; without a colon it is empty.
            return line.contains(":") ? line.substring(line.indexOf(":")) : "";
        }
        return null;
    }

}
