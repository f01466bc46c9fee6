/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.dorsatec.utils;

public class HandledException extends RuntimeException {

    public HandledException(String msg) {
        super(msg);
    }
}
