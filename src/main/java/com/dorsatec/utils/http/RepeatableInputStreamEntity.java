package com.dorsatec.utils.http;

import com.dorsatec.utils.io.IO;

import java.io.InputStream;

import org.apache.http.entity.ByteArrayEntity;

/**
 * A request body read from a stream once and held, so it can be sent again after a redirect or a
 * retry.
 */
public class RepeatableInputStreamEntity extends ByteArrayEntity {

	public RepeatableInputStreamEntity(InputStream in) {
		// The whole stream is read into memory here, then closed, so its size is bounded only by
		// the heap.
		super(IO.getBytes(in));
		IO.close(in);
	}
}
