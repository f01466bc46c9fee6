/*
 * Holds one email to send: sender, subject, HTML and plain text bodies, recipients kept in one
 * list of typed addresses, and attachments and inline content parts held either as name-to-path
 * maps or as file objects. Recipient strings are split on commas or semicolons and merged, so each
 * email, compared without case, appears once. save, run on serialize, copies file objects into a
 * spool directory named by the uuid and leaves "spool" entries in the maps. load, run on
 * deserialize, turns those entries back into file objects and parses the raw to, cc and bcc
 * strings.
 */
package com.dorsatec.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailDTO implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(EmailDTO.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Each email spools into a subdirectory of this one named by its uuid.
	 */
	private static File dir = new File(Utils.prop("email-spool", "email.spool.dir"));

	private String uuid;
	private String sender;
	private String from;
	private String fromName;

	private String inReplyTo;
	private String subject;
	private String htmlBody;
	private String plainTextBody;
	private boolean isHtmlType = false;

	private List<Address> addresses = new ArrayList<Address>();
	/**
	 * Attachment name to path; the value "spool" marks a file that save copied into the spool
	 * directory.
	 */
	private Map<String, String> attachments = new HashMap<String, String>();
	private List<FileObject> attachmentFiles = new ArrayList<FileObject>();
	private Map<String, String> contentParts = new HashMap();
	private List<FileObject> contentPartFiles = new ArrayList<FileObject>();

	private Map<String, String> indexes = new HashMap<String, String>();
	private String encryptionCertificate;

	/**
	 * Raw recipient strings read only by load, which parses them into addresses and then clears
	 * them.
	 */
	private String to;
	private String cc;
	private String bcc;

	/**
	 * Parses both strings into one list, dropping repeats by case-insensitive email, and joins
	 * each Address.toString with commas.
	 */
	public static String mergeAddress(String existing, String add) {
		return StringUtils.join(new EmailDTO().addTo(existing).addTo(add).getAddresses(), ",");
	}

	public String getUuid() {
		// Generated on first use and then kept; save and load must see the same uuid to find the
		// spool directory.
		if (uuid == null) {
			uuid = Utils.uuid();
		}
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}
	
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		// Unlike from(String), this parses the text, taking the name from before the last '['.
		Address address = Address.parse(from);
		this.from = address == null ? null : address.email;
		this.fromName = address == null ? null : address.name;
	}
	
	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		 this.fromName = fromName;
	}

	public String getEncryptionCertificate() {
		return encryptionCertificate;
	}

	public void setEncryptionCertificate(String encryptionCertificate) {
		this.encryptionCertificate = encryptionCertificate;
	}
	
	public EmailDTO encryptionCertificate(String path) {
		this.setEncryptionCertificate(path);
		return this;
	}

	public String getInReplyTo() {
		return inReplyTo;
	}

	/**
	 * Example: "abc@host" is stored as "<abc@host>"; a value already starting with '<' is kept,
	 * and null stays null.
	 */
	public void setInReplyTo(String inReplyTo) {
		this.inReplyTo = inReplyTo;
		
		// make sure it's wrapped with <>
		if(this.inReplyTo != null && !this.inReplyTo.startsWith("<"))
			this.inReplyTo = "<" + this.inReplyTo + ">";
	}

	public String getTo() {
		return StringUtils.join(getAddresses(AddressType.TO), ",");
	}

	public void setTo(String to) {
		// Adds to the recipients already held instead of replacing them, so two calls keep both
		// sets.
		addTo(to);
	}

	public String getCc() {
		return StringUtils.join(getAddresses(AddressType.CC), ",");
	}

	public void setCc(String cc) {
		addCc(cc);
	}

	public String getBcc() {
		return StringUtils.join(getAddresses(AddressType.BCC), ",");
	}

	public void setBcc(String bcc) {
		addBcc(bcc);
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Deprecated
	public String getBody() {
		return getHtmlBody();
	}

	@Deprecated
	public void setBody(String body) {
		setHtmlBody(body);
	}

	public String getHtmlBody() {
		return htmlBody;
	}

	public void setHtmlBody(String htmlBody) {
		// Also sets the HTML flag and overwrites the plain text body with a conversion of the
		// HTML, so a custom plain text body must be set afterwards.
		this.htmlBody = htmlBody;
		setHtmlType(true);
		setPlainTextBody(Utils.convertHtmlToText(htmlBody));
	}

	public String getPlainTextBody() {
		return plainTextBody;
	}

	public void setPlainTextBody(String plainTextBody) {
		this.plainTextBody = plainTextBody;
	}

	public boolean isHtml() {
		return isHtmlType;
	}
	
	public EmailDTO html(boolean isHtmlType) {
		this.isHtmlType = isHtmlType;
		return this;
	}

	public void setHtmlType(boolean isHtml) {
		this.isHtmlType = isHtml;
	}

	public Map<String, String> getAttachments() {
		return attachments;
	}

	public void setAttachments(Map<String, String> attachments) {
		this.attachments = attachments;
	}

	public Map<String, String> getContentParts() {
		return contentParts;
	}

	public List<FileObject> getContentPartFiles() {
		return contentPartFiles;
	}
	
	public List<FileObject> getAttachmentFiles() {
		return attachmentFiles;
	}

	public void setAttachmentFiles(List<FileObject> attachmentFiles) {
		this.attachmentFiles = attachmentFiles;
	}

	public boolean hasAttachments() {
		return !attachments.isEmpty() || !attachmentFiles.isEmpty();
	}

	public boolean hasImages() {
		return !contentParts.isEmpty() || !contentPartFiles.isEmpty();
	}

	public EmailDTO uuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public EmailDTO sender(String sender) {
		this.sender = sender;
		return this;
	}

	public EmailDTO from(String from) {
		// Validated and stored as given, with no name parsing.
		ValidationUtils.email(from);
		this.from = from;		
		return this;
	}
	
	public EmailDTO from(String from, String name) {
		from(from);
		this.fromName = name;
		return this;
	}

	public EmailDTO addAddress(String email, AddressType type) {
		return addAddress(email, null, type);
	}

	/**
	 * Splits on commas and semicolons and skips parts with no email. The name argument only fills
	 * parts that carry no name of their own. An address already present only takes a new name when
	 * one is given, and its type stays, so adding a TO recipient again as CC keeps it TO.
	 */
	public EmailDTO addAddress(String email, String name, AddressType type) {
		if (Is.empty(email)) {
			return this;
		}

		for (String part : email.split(",|;")) {

			Address address = Address.parse(part.trim(), type);

			if(address == null || Is.empty(address.email))
				continue;

			if (!Is.empty(name) && Is.empty(address.name)) {
				address.name = name;
			}

			Address existing = find(address.email);
			if (existing != null) {
				if (!Is.empty(address.name)) {
					existing.name = address.name;
				}
			} else {
				addresses.add(address);
			}
		}

		return this;
	}
	
	/**
	 * Case-insensitive; returns the first match or null.
	 */
	public Address find(String email) {
		for (Address address : addresses) {
			if(address != null && address.email != null && address.email.equalsIgnoreCase(email)) {
				return address;
			}
		}
		return null;
	}

	/**
	 * The live list, so changes made by the caller go into this email.
	 */
	public List<Address> getAddresses() {
		return addresses;
	}
	
	public List<Address> getAddresses(AddressType type) {
		List<Address> list = new ArrayList<Address>();
		for (Address address : addresses) {
			if (address != null && address.type == type) {
				list.add(address);
			}
		}
		return list;
	}

	public EmailDTO to(String to) {
		// Like addTo, but the whole string first goes through ValidationUtils.email.
		ValidationUtils.email(to);
		addAddress(to, AddressType.TO);
		return this;
	}

	public EmailDTO cc(String cc) {
		ValidationUtils.email(cc);
		addAddress(cc, AddressType.CC);
		return this;
	}

	public EmailDTO bcc(String bcc) {
		ValidationUtils.email(bcc);
		addAddress(bcc, AddressType.BCC);
		return this;
	}

	public EmailDTO addTo(String to) {
		addAddress(to, AddressType.TO);
		return this;
	}

	public EmailDTO addCc(String cc) {
		addAddress(cc, AddressType.CC);
		return this;
	}

	public EmailDTO addBcc(String bcc) {
		addAddress(bcc, AddressType.BCC);
		return this;
	}

	public EmailDTO subject(String subject) {
		this.subject = subject;
		return this;
	}

	public EmailDTO body(String body) {
		setHtmlBody(body);
		return this;
	}
	
	public EmailDTO htmlBody(String htmlBody) {
		setHtmlBody(htmlBody);
		return this;
	}
	
	public EmailDTO attachments(Map<String, String> attachments) {
		this.attachments = attachments;
		return this;
	}
	public EmailDTO attachContentPart(String filename, String path) {
		contentParts.put(filename, path);
		return this;
	}
	public EmailDTO attachContentPart(FileObject file) {
		contentPartFiles.add(file);
		return this;
	}

	@Deprecated
	public EmailDTO attachImage(String filename, String path) {
		attachContentPart(filename, path);
		return this;
	}

	@Deprecated
	public EmailDTO attachImage(FileObject file) {
		attachContentPart(file);
		return this;
	}

	public EmailDTO attach(String filename, String path) {
		// An existing key is never overwritten; the new entry takes a numbered duplicate name.
		attachments.put(freeName(filename), path);
		return this;
	}

	/**
	 * The filename itself when the attachments map does not hold it yet, else its first numbered
	 * duplicate that it does not hold.
	 */
	private String freeName(String filename) {
		if (attachments.containsKey(filename)) {
			int i = 0;
			while (attachments.containsKey(FileUtils.duplicateFilename(filename, i))) {
				i++;
			}
			return FileUtils.duplicateFilename(filename, i);
		}
		return filename;
	}

	public EmailDTO attach(FileObject file) {

		// Names are compared without case, and only against file attachments, not the path map;
		// numbering here starts at 1, while freeName starts at 0.
		if (exists(file.getFilename())) {
			int i = 1;
			while (exists(FileUtils.duplicateFilename(file.getFilename(), i))) {
				i++;
			}
			file.ensureResetable();
			// The duplicate wraps the same file under the new name, and only the duplicate is
			// added.
			FileObject duplicate = new FileObject(file.getFile(), FileUtils.duplicateFilename(file.getFilename(), i));
			attachmentFiles.add(duplicate);
		} else {
			attachmentFiles.add(file);
		}
		return this;
	}

	private boolean exists(String filename) {
		for (FileObject existing : attachmentFiles) {
			if (existing.getFilename().equalsIgnoreCase(filename)) {
				return true;
			}
		}
		return false;
	}

	public String toString() {
		return getTo() + " -> " + this.subject;
	}
	
	public void cleanup(){
		// save always creates the uuid before spooling, so a null uuid means there is nothing to
		// delete.
		if(!Is.empty(uuid)){
			File f= new File(dir, uuid);
			FileUtils.deleteQuietly(f);
		}
	}

	@OnSerialize
	public void save() {
		for (FileObject file : getAttachmentFiles()) {
			File d = new File(dir, getUuid());
			d.mkdirs();
			// A name already in the map gets a renamed key, and the spooled file is written under
			// that key, which load reads it back by.
			String name = freeName(file.getFilename());

			try (FileOutputStream out = new FileOutputStream(new File(d, name))) {
				log.debug("Copying attachment {} to spool directory {}", file.getFilename(), d);
				IOUtils.copy(file.getInputStream(), out);
			} catch (IOException e) {
				throw new RuntimeException("Error while spooling e");
			}

			// attach runs the name through freeName again, which leaves it as it is, so the key
			// matches the file written.
			attach(name, "spool");
		}
		getAttachmentFiles().clear();

		for (FileObject file : getContentPartFiles()) {
			File d = new File(dir, getUuid());
			d.mkdirs();

			try (FileOutputStream out = new FileOutputStream(new File(d, file.getName()))) {
				log.debug("Copying content part {} to spool directory {}", file.getFilename(), d);
				IOUtils.copy(file.getInputStream(), out);
			} catch (IOException e) {
				throw new RuntimeException("Error while spooling e");
			}

			attachImage(file.getFilename(), "spool");
		}
		getContentPartFiles().clear();
	}

	@OnDeserialize
	public void load() {
		if (getAttachments() != null) {
			Iterator<Map.Entry<String, String>> it = getAttachments().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				if (entry.getValue().equals("spool")) {
					File d = new File(dir, getUuid());
					attach(new FileObject(new File(d, entry.getKey())));
					it.remove();
				}
			}
		}

		if (getContentParts() != null) {
			Iterator<Map.Entry<String, String>> it = getContentParts().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				if (entry.getValue().equals("spool")) {
					File d = new File(dir, getUuid());
					attachImage(new FileObject(new File(d, entry.getKey())));
					it.remove();
				}
			}
		}

		// parse the To, CC, and BCC strings.
		addTo(this.to);
		// Merged with the addresses already held; nulling the raw strings stops a later load from
		// parsing them again.
		addBcc(this.bcc);
		addCc(this.cc);
		to = null;
		bcc = null;
		cc = null;
	}

	/**
	 * Parses the HTML body for embedded images, adds them as content parts and returns the modified body
	 */
	public String parseEmbeddedImages() {
		// Found images are added as content parts, but htmlBody itself is unchanged; only the
		// caller gets the rewritten body.
		List<FileObject> embedded = new ArrayList();
		String modifiedBody = HtmlUtils.parseEmbeddedImages(htmlBody, embedded);

		for (FileObject f : embedded) {
			this.attachContentPart(f);
		}

		return modifiedBody;
	}

	public Map<String, String> getIndexes() {
		return indexes;
	}

	public void setIndexes(Map<String, String> indexes) {
		this.indexes = indexes;
	}
	
	public static enum AddressType {
		TO,
		CC,
		BCC,
		FROM
	}
	
	public static class Address {
		public String name;
		public String email;
		public AddressType type = AddressType.TO;
		
		/**
		 * Used by parse, so parsed addresses skip the checks in the public constructor.
		 */
		private Address() {}
		
		/**
		 * The name must be non-null, since it is trimmed.
		 */
		public Address(String email, String name, AddressType type) {
			this.email = email.trim();
			
			if(!Utils.validateEmail(email))
				throw new ValidationException("Invalid email address: " + email);
			
			this.name = name.trim();
			this.type = type;
		}
		
		public static Address parse(String string) {
			return parse(string, AddressType.TO);
		}
		
		public static Address parse(String string, AddressType type) {
			if(Is.empty(string))
				return null;
			
			Address address = new Address();
			address.email = Utils.trim(Utils.extractEmail(string));
			
			int indexOf = string.lastIndexOf('[');
			if(indexOf > 0) {
				address.name = string.substring(0, indexOf).trim();
			}
			
			address.type = type;
			return address;
		}		
		
		@Override
		public String toString() {
			if(Is.empty(name) || email.equalsIgnoreCase(name))
				return email;
			
			return name + " [" + email + "]";
		}
	}

}
