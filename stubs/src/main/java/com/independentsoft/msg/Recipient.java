/*
 * Stand-in for the recipient of a commercial Outlook .msg reader that no registry serves. It reads
 * a recipient storage through Apache POI's HSMF.
 */
package com.independentsoft.msg;

import java.util.List;

import org.apache.poi.hsmf.datatypes.MAPIProperty;
import org.apache.poi.hsmf.datatypes.PropertyValue;
import org.apache.poi.hsmf.datatypes.RecipientChunks;

public class Recipient {

	private final RecipientChunks chunks;

	Recipient(RecipientChunks chunks) {
		this.chunks = chunks;
	}

	public RecipientType getRecipientType() {
		List<PropertyValue> type = chunks.getProperties().get(MAPIProperty.RECIPIENT_TYPE);
		return type == null || type.isEmpty() ? null : RecipientType.of(type.get(0).getValue());
	}

	public String getDisplayName() {
		return Message.value(chunks.recipientDisplayNameChunk);
	}

	public String getEmailAddress() {
		return Message.value(chunks.recipientEmailChunk);
	}

	public String getSmtpAddress() {
		return Message.value(chunks.recipientSMTPChunk);
	}
}
