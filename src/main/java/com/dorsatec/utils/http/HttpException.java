/*
 * An unchecked exception that carries an HTTP status code beside its message, exposed through the
 * HttpStatusException interface.
 */
package com.dorsatec.utils.http;

import com.dorsatec.utils.HttpStatusException;

/**
 * An HTTP call that answered with an error status.
 */
public class HttpException extends RuntimeException implements HttpStatusException {

    /**
     * The code is stored as given, with no range check, so any int is kept.
     */
    private final int code;

    public HttpException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public HttpException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public int getStatusCode() {
        return code;
    }
}
