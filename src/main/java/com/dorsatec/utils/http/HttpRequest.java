/*
 * Describes one HTTP call and runs it through HttpUtils. It holds the method, the trimmed URL, the
 * body and an HttpSettings that carries headers, cookies, credentials, timeout, the redirect flag
 * and the client certificate. Static factories and fluent setters build the request. execute and
 * executeAsync first call settings.apply on this request, then hand it to HttpUtils.run or
 * runAsync. The header, cookie, credential, timeout and redirect accessors delegate to the
 * settings object, so replacing it through settings() changes what they return.
 */
package com.dorsatec.utils.http;

import com.dorsatec.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequest implements Serializable {

	private static final long serialVersionUID = 1532364307962620856L;

	private static final Logger log = LoggerFactory.getLogger(HttpRequest.class);

	protected String description;

	protected String method;

	protected String url;

	protected Object body;

	protected HttpSettings settings;

	HttpUriRequest _request;

	public HttpRequest(String method, String url, Object body, Map<String, String> headers) {
		this.method = method;
		// setUrl trims the URL, but description below is built from the argument as given.
		setUrl(url);
		this.body = body;
		this.settings = new HttpSettings();
		// The supplied headers are copied into the fresh settings' header map.
		headers(headers);
		this.description = method + ": " + url;
	}

	public HttpRequest(String method, String url, Object body) {
		this(method, url, body, new HashMap<String, String>());
	}

	public static HttpRequest get(String url) {
		return new HttpRequest("GET", url, null);
	}

	public static HttpRequest method(String method, String url, Object body) {
		return new HttpRequest(method, url, body);
	}

	public static HttpRequest post(String url, Object body) {
		return new HttpRequest("POST", url, body);
	}

	public static HttpRequest put(String url, Object body) {
		return new HttpRequest("PUT", url, body);
	}

	public static HttpRequest post(String url, Object body, Map<String, String> headers) {
		return new HttpRequest("POST", url, body, headers);
	}

	public static HttpRequest delete(String url) {
		return new HttpRequest("DELETE", url, null);
	}

	public static HttpRequest options(String url) {
		return new HttpRequest("OPTIONS", url, null);
	}

	public static HttpRequest head(String url) {
		return new HttpRequest("HEAD", url, null);
	}

	public HttpRequest settings(HttpSettings settings) {
		// The passed settings object is modified: this request's current headers are copied into
		// it and overwrite any header of the same name there, so headers already set survive the
		// swap.
		settings.headers.putAll(this.settings.headers);
		this.settings = settings;
		return this;
	}

	public boolean isFollowRedirects() {
		return settings.followRedirects;
	}

	public HttpRequest followRedirects(boolean followRedirects) {
		settings.followRedirects = followRedirects;
		return this;
	}


	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = Utils.trim(url);
	}

	public java.net.URI getUri() {
		try {
			// A malformed URL surfaces as a RuntimeException wrapping the URISyntaxException.
			return new java.net.URI(url);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	public HttpRequest cookie(String name, String value) {
		this.settings.cookie(name, value);
		return this;
	}

	public Map<String, String> getCookies() {
		return settings.getCookies();
	}

	public void setCookies(Map<String, String> cookies) {
		settings.setCookies(cookies);
	}

	public HttpRequest headers(Map<String, String> headers) {
		setHeaders(headers);
		return this;
	}

	public Map<String, String> getHeaders() {
		return settings.getHeaders();
	}

	public void setHeaders(Map<String, String> headers) {
		// Merges rather than replaces: existing names are overwritten and others are kept.
		settings.headers.putAll(headers);
	}

	public HttpRequest header(String header, String value) {
		this.settings.header(header, value);
		return this;
	}

	public HttpRequest basic(String username, String password) {
		setUsername(username);
		setPassword(password);
		return this;
	}

	public String getUsername() {
		return settings.username;
	}

	public void setUsername(String username) {
		settings.username = username;
	}

	public String getPassword() {
		return settings.password;
	}

	public void setPassword(String password) {
		settings.password = password;
	}

	public Integer getTimeout() {
		return settings.timeout;
	}

	public void setTimeout(Integer timeout) {
		settings.timeout = timeout;
	}

	public HttpRequest timeout(int timeout) {
		setTimeout(timeout);
		return this;
	}

	public HttpRequest certificate(InputStream stream, String password) {
		try {
			// If reading fails, the error is logged and certBytes keeps its previous value, but
			// the password is still stored.
			settings.certBytes = IOUtils.toByteArray(stream);
		} catch (IOException e) {
			log.error("HttpRequest.certificate: unable to read certificate input stream", e);
		}
		settings.certPass = password;
		return this;
	}

	public HttpResponse execute() {
		// Settings are applied here, at execution time, so changes made through the setters after
		// construction still take effect.
		settings.apply(this);
		return HttpUtils.run(this);
	}

	public Future<HttpResponse> executeAsync() {
		settings.apply(this);
		return HttpUtils.runAsync(this);
	}

	@Override
	public String toString() {
		return method + ": " + url;
	}

}
