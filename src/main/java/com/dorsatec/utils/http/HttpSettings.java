package com.dorsatec.utils.http;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The reusable part of a request: headers, cookies, credentials, timeout and client certificate.
 * HttpRequest reads and writes these fields directly.
 */
public class HttpSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Package-private so HttpRequest can read it without getters. A later header() with the same
	 * name replaces the earlier value.
	 */
	Map<String, String> headers = new HashMap<String, String>();

	boolean followRedirects;

	String username;

	String password;

	/** milliseconds; null means the http.request.timeout property */
	Integer timeout;

	byte[] certBytes;

	String certPass;

	private Map<String, String> cookies = new HashMap<String, String>();

	public HttpSettings cookie(String name, String value) {
		cookies.put(name, value);
		return this;
	}

	public Map<String, String> getCookies() {
		return cookies;
	}

	public void setCookies(Map<String, String> cookies) {
		// null resets to an empty map, so cookie() never meets a null map. A given map is kept as
		// passed, not copied.
		this.cookies = cookies == null ? new HashMap<String, String>() : cookies;
	}

	/** the live header map */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public HttpSettings header(String header, String value) {
		headers.put(header, value);
		return this;
	}

	/**
	 * Called by the request just before it runs; the request already reads these settings, so
	 * there is nothing to copy here. Subclasses may adjust the request.
	 */
	public void apply(HttpRequest request) {
	}
}
