/*
 * Stand-in for the message of a commercial Outlook .msg reader that no registry serves. It reads
 * the .msg through Apache POI's HSMF (missing chunks give null) and writes an embedded message out
 * as a standalone .msg with POIFS.
 */
package com.independentsoft.msg;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.datatypes.Chunk;
import org.apache.poi.hsmf.datatypes.MAPIProperty;
import org.apache.poi.hsmf.datatypes.PropertyValue;
import org.apache.poi.hsmf.datatypes.RecipientChunks;
import org.apache.poi.hsmf.datatypes.StringChunk;
import org.apache.poi.hsmf.exceptions.ChunkNotFoundException;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.EntryUtils;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.IOUtils;

public class Message {

	private static final String PROPERTIES = "__properties_version1.0";
	/** the properties stream of a top-level message has a 32-byte header, an embedded one 24 */
	private static final int EMBEDDED_HEADER = 24, TOP_LEVEL_HEADER = 32;

	private final MAPIMessage msg;
	/** the storage of an embedded message, null for a top-level one */
	private final DirectoryNode directory;
	private boolean embedded;

	public Message(InputStream in) throws IOException {
		this(new MAPIMessage(in), null);
	}

	Message(DirectoryNode directory) throws IOException {
		this(new MAPIMessage(directory), directory);
		embedded = true;
	}

	private Message(MAPIMessage msg, DirectoryNode directory) {
		this.msg = msg;
		this.directory = directory;
		msg.setReturnNullOnMissingChunk(true);
	}

	static String value(StringChunk chunk) {
		return chunk == null ? null : chunk.getValue();
	}

	private String string(MAPIProperty property) {
		List<Chunk> chunks = msg.getMainChunks().getAll().get(property);
		return chunks == null || chunks.isEmpty() ? null : chunks.get(0).toString();
	}

	private Date time(MAPIProperty property) {
		List<PropertyValue> values = msg.getMainChunks().getProperties().get(property);
		if (values == null || values.isEmpty() || !(values.get(0).getValue() instanceof Calendar)) {
			return null;
		}
		return ((Calendar) values.get(0).getValue()).getTime();
	}

	public List<Recipient> getRecipients() {
		List<Recipient> list = new ArrayList<Recipient>();
		for (RecipientChunks chunks : msg.getRecipientDetailsChunks()) {
			list.add(new Recipient(chunks));
		}
		return list;
	}

	public List<Attachment> getAttachments() {
		List<Attachment> list = new ArrayList<Attachment>();
		for (AttachmentChunks chunks : msg.getAttachmentFiles()) {
			list.add(new Attachment(chunks));
		}
		return list;
	}

	public Date getClientSubmitTime() {
		return time(MAPIProperty.CLIENT_SUBMIT_TIME);
	}

	public Date getCreationTime() {
		return time(MAPIProperty.CREATION_TIME);
	}

	public String getSubject() throws ChunkNotFoundException {
		return msg.getSubject();
	}

	public String getBody() throws ChunkNotFoundException {
		return msg.getTextBody();
	}

	public String getBodyHtmlText() throws ChunkNotFoundException {
		return msg.getHtmlBody();
	}

	public String getSentRepresentingName() {
		return string(MAPIProperty.SENT_REPRESENTING_NAME);
	}

	public String getSentRepresentingEmailAddress() {
		return string(MAPIProperty.SENT_REPRESENTING_EMAIL_ADDRESS);
	}

	public String getSenderName() {
		return string(MAPIProperty.SENDER_NAME);
	}

	public String getSenderEmailAddress() {
		return string(MAPIProperty.SENDER_EMAIL_ADDRESS);
	}

	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	/**
	 * Writes an embedded message as a .msg file: its storage is copied into a new file system and,
	 * once it is no longer marked embedded, its properties header is widened to a top-level one.
	 */
	public void save(String path) throws IOException {
		POIFSFileSystem fs = new POIFSFileSystem();
		EntryUtils.copyNodes(directory, fs.getRoot());
		if (!embedded && directory.hasEntry(PROPERTIES)) {
			InputStream in = directory.createDocumentInputStream(PROPERTIES);
			byte[] properties = IOUtils.toByteArray(in);
			in.close();
			byte[] widened = new byte[properties.length + TOP_LEVEL_HEADER - EMBEDDED_HEADER];
			System.arraycopy(properties, 0, widened, 0, EMBEDDED_HEADER);
			System.arraycopy(properties, EMBEDDED_HEADER, widened, TOP_LEVEL_HEADER, properties.length - EMBEDDED_HEADER);
			fs.getRoot().getEntry(PROPERTIES).delete();
			fs.getRoot().createDocument(PROPERTIES, new ByteArrayInputStream(widened));
		}
		OutputStream out = new FileOutputStream(path);
		try {
			fs.writeFilesystem(out);
		} finally {
			out.close();
			fs.close();
		}
	}
}
