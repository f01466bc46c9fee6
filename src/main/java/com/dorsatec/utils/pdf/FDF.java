package com.dorsatec.utils.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * A form document: named field values over a PDF stream.
 */
public interface FDF {

	/**
	 * Values are held as text: set takes any object, and get and getFields give back strings.
	 */
	Map<String, String> getFields();

	void setFields(Map<String, String> map);

	void set(String name, Object value);

	String get(String name);

	InputStream getInputStream();

	void save(OutputStream out) throws IOException;

	void close();

	String getMimeType();
}
