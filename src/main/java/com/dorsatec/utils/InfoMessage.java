/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.dorsatec.utils;

public class InfoMessage extends RuntimeException {

    public InfoMessage(String msg) {
        super(msg);
    }
}
