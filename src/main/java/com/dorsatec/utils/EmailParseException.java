/*
 * A checked exception with an optional message and cause; each constructor passes its arguments
 * straight to Exception.
 */
package com.dorsatec.utils;

public class EmailParseException extends Exception {

	private static final long serialVersionUID = -8112093748795655809L;

	public EmailParseException() {
	}

	public EmailParseException(String s) {
		super(s);
	}

	public EmailParseException(String s, Throwable throwable) {
		super(s, throwable);
	}

	public EmailParseException(Throwable throwable) {
		super(throwable);
	}
}
