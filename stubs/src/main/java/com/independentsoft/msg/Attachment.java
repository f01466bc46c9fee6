/*
 * Stand-in for the attachment of a commercial Outlook .msg reader that no registry serves. It reads
 * an attachment storage through Apache POI's HSMF.
 */
package com.independentsoft.msg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hsmf.datatypes.AttachmentChunks;

public class Attachment {

	private final AttachmentChunks chunks;

	Attachment(AttachmentChunks chunks) {
		this.chunks = chunks;
	}

	public String getLongFileName() {
		return Message.value(chunks.getAttachLongFileName());
	}

	public String getFileName() {
		return Message.value(chunks.getAttachFileName());
	}

	public String getContentId() {
		return Message.value(chunks.getAttachContentId());
	}

	public String getMimeTag() {
		return Message.value(chunks.getAttachMimeTag());
	}

	/** the attachment's bytes; empty where it holds a message */
	public InputStream getInputStream() {
		byte[] data = chunks.getAttachData() == null ? new byte[0] : chunks.getAttachData().getValue();
		return new ByteArrayInputStream(data);
	}

	/** the attached message, or null where the attachment is not a message */
	public Message getEmbeddedMessage() throws IOException {
		if (!chunks.isEmbeddedMessage()) {
			return null;
		}
		return new Message(chunks.getAttachmentDirectory().getDirectory());
	}
}
