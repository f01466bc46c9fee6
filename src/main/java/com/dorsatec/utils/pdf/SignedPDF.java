/*
 * Presents a PDF given as a stream through the FDF interface. Only getInputStream, which returns
 * the constructor's stream, and getMimeType, which reports application/pdf, carry data. The
 * getters return null, and the setters, save and close do nothing, so the stream is left open.
 */
package com.dorsatec.utils.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class SignedPDF implements FDF {

	private InputStream in;

	public SignedPDF(InputStream in) {
		this.in = in;
	}

	public void setFile(String url) {

	}

	public void setTargetFrame(String frame) {

	}

	public String getTargetFrame() {
		return null;
	}

	@Override
	public Map<String, String> getFields() {
		return null;
	}

	@Override
	public void setFields(Map<String, String> map) {

	}

	@Override
	public void set(String name, Object value) {

	}

	@Override
	public String get(String name) {
		return null;
	}

	@Override
	public InputStream getInputStream() {
		return in;
	}

	public void setMessage(String msg) {

	}

	public void setJavaScript(String js) {

	}

	@Override
	public void save(OutputStream out) throws IOException {

	}

	@Override
	public void close() {

	}

	public String getFile() {
		return null;
	}

	@Override
	public String getMimeType() {
		return "application/pdf";
	}
}
