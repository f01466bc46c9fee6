/*
 * Wraps the result of one HTTP call: status code, body stream, headers, an optional exception and
 * the underlying Apache CloseableHttpResponse, which must be closed. getString reads the body
 * once, caches it and closes the response. Because of that cache, readString, toString, getJson
 * and getException can all use the body repeatedly. close releases the Apache response at most
 * once, and finalize logs and closes a response never closed, adding the creation stack when
 * http.track.close is set.
 */
package com.dorsatec.utils.http;

import com.dorsatec.utils.Debug;
import com.dorsatec.utils.Errors;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.io.IO;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponse {
	CloseableHttpResponse _response;
	private Logger log = LoggerFactory.getLogger(HttpResponse.class);

	private InputStream inputStream;
	private Exception exception;
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> cookies;
	private int code;
	private HttpRequest request;
	private String responseUrl;
	private long requestLength;
	private String string;
	private Exception tracker;

	private HttpResponse(HttpRequest request) {
		this.request = request;
		// The logger is named after the request method, such as "com.dorsatec.utils.http.GET", so
		// log levels can be set per method.
		this.log = LoggerFactory.getLogger("com.dorsatec.utils.http." + request.method);
		// The exception is created only to record where this response was built, for the finalize
		// trace, and it is never thrown.
		tracker = Utils.prop(false, "http.track.close") ? new RuntimeException() : null;
	}

	public HttpResponse(HttpRequest req, int code, InputStream in) {
		this(req);
		this.code = code;
		this.inputStream = in;
	}

	public HttpResponse(HttpRequest request, CloseableHttpResponse _response) {
		this(request);
		this._response = _response;
	}

	public InputStream getInputStream() {
		// Each call returns a new wrapper around the same underlying stream, also passing the
		// Apache response and this object.
		return new ResponseClosingInputStream(inputStream, _response, this, tracker);
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public String getString() {
		// Once cached, the body is returned without touching the stream again.
		if (string != null) {
			return string;
		}
		InputStream stream = null;
		try {
			stream = getInputStream();
			if (stream == null) {
				return null;
			}
			string = IO.safeToString(stream);
			if (log.isTraceEnabled()) {
				log.trace(request.getUrl() + "\n" + Debug.printable(string));
			}
			return string;
		} finally {
			// The stream and the Apache response are closed even when reading fails.
			IO.close(stream);
			close();
		}
	}

	public String toString() {
		return getString();
	}

	public HttpResponse readString() {
		getString();
		return this;
	}

	public JsonElement getJson() {
		try {
			return new JsonParser().parse(getString());
		} catch (JsonSyntaxException e) {
			throw new RuntimeException(e + "\n" + getString());
		}
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public HttpResponse close() {
		if (_response != null) {
			try {
				log.trace("{}, {}", request, "close");
				_response.close();
			} catch (Exception e) {
			}
			// Clearing the field makes later close calls no-ops and stops finalize from warning.
			_response = null;
		}
		return this;
	}

	public void finalize() {
		if (_response != null) {
			log.warn("Unclosed HTTP response {}", request);
			if (tracker != null) {
				log.trace("Root cause {}", Errors.sanitize(tracker));
			}
			close();
		}
	}

	public Map<String, String> getCookies() {
		if (cookies == null) {
			// The Set-Cookie header is parsed on the first call and cached, so later header
			// changes do not appear here.
			cookies = Utils.parseMap(headers.get("Set-Cookie"), ";");
		}
		return cookies;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public HttpRequest getRequest() {
		return request;
	}

	public void setRequest(HttpRequest request) {
		this.request = request;
	}

	public long getRequestLength() {
		return requestLength;
	}

	void setRequestLength(long requestLength) {
		this.requestLength = requestLength;
	}

	public boolean isOK() {
		// Any 3xx counts as OK. The code -1 set for a failed attempt is neither OK nor a client
		// error.
		return code >= 200 && code <= 399;
	}

	public boolean isClientError() {
		return code >= 400 && code <= 499;
	}

	public RuntimeException getException() {
		try {
			if (exception != null) {
				// With a stored exception the message names the request and the cause. Otherwise
				// the body is read into the message, which also closes the response.
				return new HttpException(code, request.toString() + "\n\t->" + exception.toString(), exception);
			}
			return new HttpException(code, request + " returned " + getString());
		} finally {
			close();
		}
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public HttpResponse maybeThrowError() {
		// Throws for any code outside 200–399, including -1.
		if (!isOK()) {
			throw getException();
		}
		return this;
	}
}
