/*
 * Passes its message and the fixed text "Connection failure" to LocalException.
 */
package com.dorsatec.utils;

public class ConnectionException extends LocalException {
    public ConnectionException(String msg) {
        super(msg, "Connection failure");
    }
}
