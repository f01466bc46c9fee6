package com.dorsatec.utils.idl;

import java.io.InputStream;

/**
 * Content that can write itself out as a stream, to be sent as a body or an attachment.
 */
public interface Data {
	/**
	 * Nothing here promises that a second call gives a fresh stream.
	 */
	InputStream save();
}
