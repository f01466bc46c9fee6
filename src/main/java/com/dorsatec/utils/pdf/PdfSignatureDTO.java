package com.dorsatec.utils.pdf;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One signature found in a PDF.
 */
public class PdfSignatureDTO implements Serializable {

	/**
	 * Keep this at 1 while the fields keep their names and types, so copies serialized earlier
	 * still read.
	 */
	private static final long serialVersionUID = 1L;

	private String contact;
	private String location;
	private String reason;
	/**
	 * Calendar is mutable, and the getter hands back the very instance it holds, so changes by a
	 * caller show here.
	 */
	private Calendar date;
	private String fieldName;
	private String signer;

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getSigner() {
		return signer;
	}

	public void setSigner(String signer) {
		this.signer = signer;
	}
}
