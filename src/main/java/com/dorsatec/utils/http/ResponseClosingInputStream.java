package com.dorsatec.utils.http;

import com.dorsatec.utils.Errors;
import com.dorsatec.utils.io.IO;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A response body that closes its HTTP response, through the owning HttpResponse, when it is
 * closed. The stream and the response may be null.
 */
public class ResponseClosingInputStream extends FilterInputStream {

	private static final Logger log = LoggerFactory.getLogger(ResponseClosingInputStream.class);

	private CloseableHttpResponse resp;
	private final HttpResponse owner;
	/** where the stream was created, for the log when it is never closed */
	private final Exception tracker;

	public ResponseClosingInputStream(InputStream in, CloseableHttpResponse resp, HttpResponse owner, Exception tracker) {
		// A missing stream becomes an empty one, so reads return end of stream instead of failing.
		super(in == null ? new ByteArrayInputStream(new byte[0]) : in);
		this.resp = resp;
		this.owner = owner;
		this.tracker = tracker;
	}

	@Override
	public void close() {
		IO.close(in);
		// With an owner, closing goes through it so the owner releases the response. resp is
		// closed directly only when there is no owner.
		if (owner != null) {
			owner.close();
		} else {
			IO.close(resp);
		}
		// Clearing resp marks the stream as closed, which silences the warning in finalize.
		resp = null;
	}

	@Override
	protected void finalize() {
		// Only streams that were never closed and were created with a tracker are logged.
		if (resp != null && tracker != null) {
			log.warn("Unclosed HTTP response stream, opened at {}", Errors.sanitize(tracker));
		}
	}
}
