/*
 * Parses a MIME message with mime4j into plain fields: subject, sender and recipient strings,
 * name-to-address maps, the message id, reply and reference ids, the date, plain and HTML body
 * text, attachments saved to temp files, and inline parts keyed by Content-ID. Each public
 * constructor ends in parse, which reads the top-level headers and then walks the body. A text
 * body fills the body strings, a single binary body becomes one attachment, and a multipart is
 * walked part by part through _processBody, which recurses into nested multiparts and messages.
 * The raw message is kept in buffer or file, so getStream, getFile and S/MIME decryption in
 * finishProcessing can read it again after parsing. The remaining methods format the parsed fields
 * into text or HTML header blocks and attachment summaries.
 */
package com.dorsatec.utils;

import static com.dorsatec.utils.Utils.def;
import static com.dorsatec.utils.Utils.isEmpty;
import static com.dorsatec.utils.Utils.unidecode;

import com.dorsatec.utils.io.Buffer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.codec.DecoderUtil;
import org.apache.james.mime4j.field.ContentDispositionField;
import org.apache.james.mime4j.field.ContentTypeField;
import org.apache.james.mime4j.field.DateTimeField;
import org.apache.james.mime4j.field.address.Address;
import org.apache.james.mime4j.field.address.Mailbox;
import org.apache.james.mime4j.message.BinaryBody;
import org.apache.james.mime4j.message.Body;
import org.apache.james.mime4j.message.BodyPart;
import org.apache.james.mime4j.message.Header;
import org.apache.james.mime4j.message.Message;
import org.apache.james.mime4j.message.Multipart;
import org.apache.james.mime4j.message.TextBody;
import org.apache.james.mime4j.parser.Field;
import org.apache.james.mime4j.parser.MimeEntityConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads in a MIME message and gives access to the to/from/body text/attachments etc..
 *
 */
public class Email {

  /**
   * Pattern for the Sent line of getTextHeader and getHtmlHeader; one instance is shared by all
   * Email objects.
   */
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd MMMM yyyy HH:mm");

  private static final Logger log = LoggerFactory.getLogger(Email.class);

  protected String subject;
  protected String from;
  protected String to;
  protected String cc;
  protected String bcc;

  protected String id;
  protected String replyTo;
  protected String inReplyTo;
  /**
   * Message ids from References and In-Reply-To, with whitespace and angle brackets removed, in
   * header order; In-Reply-To comes last when it is not already listed.
   */
  protected List<String> references = new ArrayList<>();
  protected String mdn;
  protected String received;
  protected boolean hasHTMLBody;

  /**
   * Text parts are appended, so several text/plain parts of a multipart end up concatenated in
   * part order; the field starts empty rather than null.
   */
  protected String bodyText = "";
  protected String bodyHtml = "";

  protected List<MimeMessage> embeddedMessages = new ArrayList<>();

  /**
   * Maps each stored attachment name to the temp file holding its bytes; addAttachment makes the
   * names unique, so a duplicate name does not overwrite an earlier entry.
   */
  protected transient Map<String, File> attachments = new HashMap<>();
  /**
   * Maps a Content-ID, with angle brackets removed by getHeader, to its inline part; filled by
   * _processBody for named binary parts with an id and by addContentPart for unnamed ones.
   */
  protected transient Map<String, FileObject> contentParts = new HashMap<>();

  /**
   * The source file when built from a File, or the temp .eml made by getFile; getStream prefers it
   * over buffer.
   */
  protected transient File file;
  protected transient byte[] data;

  /**
   * Display-name-to-address maps built by getAddressMap; unlike the address strings, they get no
   * fallback to the raw header when empty.
   */
  protected Map toMap;
  protected Map fromMap;
  protected Map ccMap;

  /**
   * Filled from the Date header through DateUtils; they stay null when the header is missing or
   * cannot be read.
   */
  protected String date;
  protected String time;
  /**
   * delivery status report when the message is an undeliverable mail
   */
  private String deliveryStatus;
  protected Date dateTime;
  protected String mimeType;

  /**
   * Longest line mime4j will accept, passed to MimeEntityConfig both in parse and when decrypted
   * S/MIME content is re-parsed.
   */
  protected int MAX_LINE_LENGTH = Utils.prop(25000, "email.parse.max.line.length");

  /**
   * Holds the raw message bytes for re-reading after parse: getStream, getFile and
   * finishProcessing all read it again.
   */
  protected Buffer buffer;

  /**
   * Set only by the MimeMessage-only constructor; getStream falls back to serialising it when
   * neither file nor buffer exists.
   */
  private MimeMessage msg;

  /**
   * Writes the message into the given buffer and parses from it; the caller's buffer is kept for
   * later getStream calls.
   */
  public Email(MimeMessage message, Buffer buffer) {
    init(message, buffer);
  }

  public Email(MimeMessage message) throws EmailParseException {
    try {
      msg = message;
      // The buffer stays open: getStream and getFile read the message from it later.
      init(message, Buffer.create());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Serialises the message into buffer and parses a stream taken from it; because buffer is set
   * first, parse reads that stream directly instead of buffering it again. Any failure, including
   * EmailParseException, is rethrown wrapped in RuntimeException.
   */
  public void init(MimeMessage message, Buffer buffer) {
    try {
      this.buffer = buffer;
      message.writeTo(buffer.getOutputStream());
      parse(buffer.get());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Parses the file's bytes; parse buffers the stream, and file stays set, so getStream reopens
   * the file rather than reading the buffer. A missing file surfaces as RuntimeException.
   */
  public Email(File message) throws EmailParseException {
    try {
      file = message;
      InputStream in = new FileInputStream(message);

      parse(in);
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  protected Email() {
  }

  /**
   * A parse failure is passed through Utils.wrapIfNecessary, so this constructor declares no
   * checked exception.
   */
  public Email(InputStream in) {
    try {
      parse(in);
    } catch (EmailParseException e) {
      throw Utils.wrapIfNecessary(e);
    }
  }

  /**
   * Reads the top-level headers, then dispatches on the body type. When no buffer exists yet, the
   * whole stream is copied into one first, so the raw message stays available after the mime4j
   * Message is disposed. Every exception, including IOException and the test subject check, is
   * rethrown as EmailParseException.
   */
  private void parse(InputStream in) throws EmailParseException {
    Message msg = null;
    try {
      MimeEntityConfig cfg = new MimeEntityConfig();
      cfg.setMaxLineLen(MAX_LINE_LENGTH);

      if (this.buffer == null) {
        buffer = Buffer.buffer(in);
        msg = new Message(buffer.get(), cfg);
      } else {
        msg = new Message(in, cfg);
      }
      if (msg.getSubject() != null) {
        subject = msg.getSubject();
      }

      // A message with exactly this subject makes parsing fail, which ends as EmailParseException
      // from the catch below.
      if ("THIS_SHOULD_FAIL_FOR_TEST".equals(subject)) {
        throw new IllegalStateException("Fail for testing");
      }

      Header header = msg.getHeader();
      if (header == null)
        throw new EmailParseException("Unable to get header");
      Field idH = header.getField("Message-ID");
      // Angle brackets are removed, so a Message-ID of <abc@host> is stored as abc@host; a missing
      // header gives an empty string.
      this.id = idH == null ? "" : decode(idH.getBody());

      // getAddressString keeps only Mailbox entries, so a header made only of groups, or one for
      // which mime4j returned no list, yields an empty string; the checks below then fall back to
      // the raw header text run through stripHeader.
      from = getAddressString(msg.getFrom());
      fromMap = getAddressMap(msg.getFrom());
      to = getAddressString(msg.getTo());
      cc = getAddressString(msg.getCc());

      if (Utils.isEmpty(to))
        to = header(header, "To");

      if (Utils.isEmpty(from))
        from = header(header, "From");

      if (Utils.isEmpty(cc))
        cc = header(header, "Cc");

      toMap = getAddressMap(msg.getTo());
      bcc = getAddressString(msg.getBcc());
      ccMap = getAddressMap(msg.getCc());
      replyTo = header(header, "Reply-To");
      inReplyTo = header(header, "In-Reply-To");
      mdn = header(header, "Disposition-Notification-To");
      Field referencesHeader = header.getField("References");
      if (referencesHeader != null) {
        // Whitespace and every '<' are removed and the rest is split at '>': "<a@x> <b@y>" becomes
        // "a@x>b@y>" and then a@x and b@y; empty pieces are skipped.
        for (String id : referencesHeader.getBody().replaceAll("\\s", "").replaceAll("<", "").split(">")) {
          if (!Utils.isEmpty(id))
            references.add(id);
        }
      }
      // inReplyTo came through stripHeader, so <c@z> is already c@z; it is added, with whitespace
      // and brackets removed, when the References list does not already hold it.
      if (!Utils.isEmpty(inReplyTo)) {
        if (!references.contains(inReplyTo)) {
          references.add(inReplyTo.replaceAll("\\s", "").replaceAll("<|>", ""));
        }
      }

      // A Date field that is not a DateTimeField, or a date DateUtils cannot handle, is swallowed,
      // leaving dateTime, date and time unset.
      if (header.getField("Date") != null) {
        try {
          dateTime = ((DateTimeField) header.getField("Date")).getDate();
          date = DateUtils.getDate(dateTime).trim();
          time = DateUtils.getTime(dateTime).trim();
        } catch (Exception e) {
        }
      }

      Body body = msg.getBody();
      if (body instanceof TextBody) {
        TextBody text = (TextBody) body;
        // A single-part text body always fills bodyText; when Content-Type mentions html (checked
        // case-insensitively), the same text is read a second time into bodyHtml as well.
        bodyText += IOUtils.toString(text.getReader());
        String type = header(header, "Content-Type");
        if (type != null && type.toLowerCase().contains("html")) {
          bodyHtml += IOUtils.toString(text.getReader());
          hasHTMLBody = true;
        }
      } else if (body instanceof BinaryBody) {
        // For a single-part binary message, the whole body becomes one attachment, named
        // "attachment" when its headers give no filename.
        // finishProcessing then checks whether that attachment is an S/MIME envelope.
        String fileName = def(getFilename(body.getParent().getHeader()), "attachment");
        BinaryBody bin = (BinaryBody) body;
        addAttachment(fileName, bin.getInputStream());
        finishProcessing(body);
      } else if (body instanceof Multipart) {
        // finishProcessing is not called for multiparts here, so S/MIME detection runs only for a
        // single binary body or an unnamed nested message.
        processMultiPart((Multipart) body);
      }
    } catch (Exception e) {
      throw new EmailParseException("Could not parse email ", e);
    } finally {
      // Disposing the mime4j Message releases what it holds for the parsed bodies; msg stays null
      // if constructing it failed.
      if (msg != null) {
        msg.dispose();
      }
    }
  }

  /**
   * Returns null when the field is absent, otherwise its body passed through stripHeader.
   */
  private static String header(Header header, String field) {
    if (header.getField(field) == null)
      return null;
    String str = header.getField(field).getBody();
    return stripHeader(str);
  }

  /**
   * Maps each mailbox's display name (or its address when it has no name), with double and single
   * quotes removed, to the address: "'Ann'" <a@x> gives Ann -> a@x. When two mailboxes share a
   * name, only the later address is kept; a null list gives an empty map that cannot be modified.
   */
  private Map getAddressMap(List<? extends Address> list) {
    if (list == null)
      return Collections.emptyMap();
    Map<String, String> map = new HashMap<String, String>();
    for (Address address : list) {
      if (address instanceof Mailbox) {
        Mailbox mailbox = (Mailbox) address;
        String name = def(mailbox.getName(), mailbox.getAddress());
        name = name.replaceAll("\"|'", "");
        map.put(name, mailbox.getAddress());
      }
    }
    return map;
  }

  /**
   * Joins mailboxes with ", "; a mailbox whose name is empty or equals its address is shown as the
   * bare address, and others as "Ann [ a@x ]".
   */
  private String getAddressString(List<? extends Address> list) {
    if (list == null)
      return "";
    String s = "";
    for (Address address : list) {
      if (address instanceof Mailbox) {
        if (s.length() > 0)
          s += ", ";
        Mailbox mailbox = (Mailbox) address;
        if (isEmpty(mailbox.getName()) || mailbox.getAddress().equals(mailbox.getName())) {
          s += mailbox.getAddress();
        } else {
          s += mailbox.getName() + " [ " + mailbox.getAddress() + " ]";
        }
      }
    }
    return s;
  }

  public Map getFromMap() {
    return this.fromMap;
  }

  public Map getToMap() {
    return this.toMap;
  }

  public Map getCCMap() {
    return this.ccMap;
  }

  /**
   * Quoted headers keep the address in square brackets, matching getAddressString: "Ann" <a@x>
   * becomes Ann [ a@x ]. Without a quote the brackets are simply dropped, so <a@x> becomes a@x.
   */
  public static String stripHeader(String str) {
    if (str.contains("\"")) {
      return str.replaceAll("<", "[ ").replaceAll(">", " ]").replaceAll("\"", "");
    }
    return str.replaceAll("<", "").replaceAll(">", "");
  }

  @Deprecated
  public List<MimeMessage> getEmbeddedMessages() {
    return Collections.emptyList();
  }

  /**
   * Sources are tried in order: the file when it exists on disk, then the buffer, then a fresh
   * serialisation of msg.
   */
  public InputStream getStream() {
    if (file != null && file.exists()) {
      return FileUtils.open(file);
    } else if (buffer != null) {
      return buffer.get();
    } else if (msg != null) {
      Buffer buf = Buffer.create();
      try {
        msg.writeTo(buf.getOutputStream());
        return buf.getThenClose();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      throw new IllegalStateException("Unable to to getStream");
    }
  }

  @Deprecated
  public File getFile() {
    if (file == null) {
      file = Temp.file(".eml");
      InputStream in = null;
      OutputStream out = null;
      try {
        in = buffer.get();
        out = FileUtils.out(file);
        IOUtils.copy(in, out);
      } catch (IOException e) {
        throw new RuntimeException(e);
      } finally {
        IOUtils.closeQuietly(in);
        IOUtils.closeQuietly(out);
      }
    }
    return file;
  }

  public String getSubject() {
    return subject;
  }

  public String getFrom() {
    return from;
  }

  public String getTo() {
    return to;
  }

  public String getBody() {
    return bodyText;
  }

  public Map<String, File> getAttachments() {
    return attachments;
  }

  public List<String> getReferences() {
    return references;
  }

  /**
   * Writes bodyText, not bodyHtml, to a new temp file whose suffix follows hasHTMLBody; an
   * IOException gives null instead of throwing.
   */
  public File getBodyFile() {
    try {
      File body = Temp.file(hasHTMLBody ? "html" : "txt");
      FileOutputStream out = new FileOutputStream(body);
      IOUtils.write(bodyText, out);

      return body;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Wraps the same bodyText as getBodyFile in memory, named Email Body.html or Email Body.txt.
   */
  public FileObject getBodyFileObject() {
    return new FileObject(IOUtils.toInputStream(bodyText), hasHTMLBody ? "Email Body.html" : "Email Body.txt");
  }

  public boolean hasHTMLBody() {
    return this.hasHTMLBody;
  }

  /**
   * Hands each part's body to _processBody in part order; nested multiparts come back here, so the
   * tree is walked depth-first, and a text/plain and a text/html alternative fill bodyText and
   * bodyHtml respectively.
   */
  private void processMultiPart(Multipart multi) throws IOException {
    List parts = multi.getBodyParts();
    for (int i = 0; i < parts.size(); i++) {
      BodyPart p = (BodyPart) parts.get(i);
      _processBody(p.getBody());
    }
  }

  /**
   * Used for an unnamed nested message: its body is merged into this email and then checked for
   * S/MIME.
   */
  private void processBody(Body part) throws IOException {
    _processBody(part);
    finishProcessing(part);
  }

  /**
   * An attachment stored under exactly the name smime.p7m marks the message as S/MIME. Decryption
   * needs both system properties; if either is missing, the encrypted attachment is left as it is.
   * The whole raw message from buffer is decrypted and re-parsed, attachments are cleared to drop
   * the p7m, and the decrypted body is processed; bodyText and bodyHtml are not reset, so
   * decrypted text is appended to them.
   */
  private void finishProcessing(Body part) throws IOException {
    boolean isSmime = attachments.keySet().contains("smime.p7m");

    if (isSmime) {
      String certPath = System.getProperty("email.smime.cert.path");
      String pass = System.getProperty("email.smime.password");
      if (Utils.isEmpty(certPath) || Utils.isEmpty(pass))
        return;

      InputStream in = SmimeUtils.decrypt(buffer.get(), new File(certPath), pass);

      MimeEntityConfig cfg = new MimeEntityConfig();
      cfg.setMaxLineLen(MAX_LINE_LENGTH);
      Message msg = new Message(in, cfg);
      attachments.clear();
      _processBody(msg.getBody());
    }
  }

  /**
   * Dispatches one part by type and naming, and the branch order decides the outcome: a named text
   * part or a named binary part becomes an attachment, and an unnamed binary part with a
   * Content-ID becomes only a content part. The delivery-status branch is reached only by binary
   * parts with neither a name nor a Content-ID.
   */
  private void _processBody(Body part) throws IOException {

    String fileName = getFilename(part.getParent().getHeader());
    String contentId = getHeader(part.getParent().getHeader(), "Content-ID");
    String contentType = getHeader(part.getParent().getHeader(), "Content-Type");
    // Content-Location serves as the name when neither Content-Disposition nor Content-Type gives
    // one.
    if (isEmpty(fileName)) {
      Field f = part.getParent().getHeader().getField("Content-Location");
      if (f != null) {
        fileName = f.getBody();
      }
    }

    if (part instanceof TextBody && fileName == null) {
      TextBody text = (TextBody) part;
      // getType returns the raw field text, so the html check is case-sensitive and also sees the
      // field name and parameters.
      String type = getType(text);
      String str = IOUtils.toString(text.getReader());
      if (type.contains("html")) {
        bodyHtml += str;
        this.hasHTMLBody = true;
      } else {
        bodyText += str;
      }
    } else if (part instanceof TextBody && fileName != null) {
      // generally the attachment is encoded so we need to read it with
      // IOUtils and write it back out as binary data.
      TextBody text = (TextBody) part;
      // getBytes uses the platform default charset to turn the decoded text back into bytes.
      InputStream stream = new ByteArrayInputStream(IOUtils.toString(text.getReader()).getBytes());
      addAttachment(fileName, stream);
    } else if (part instanceof BinaryBody && !Utils.isEmpty(fileName)) {
      BinaryBody bin = (BinaryBody) part;
      String stored = addAttachment(fileName, bin.getInputStream());
      // Inline images that have both a name and a Content-ID are also registered as content parts,
      // so "cid:" references can resolve to the same file, looked up under the name it was stored
      // as.
      if (!Utils.isEmpty(contentId))
        contentParts.put(contentId, new FileObject(attachments.get(stored), contentId).contentType(contentType));
    } else if (part instanceof Multipart) {
      processMultiPart((Multipart) part);
    } else if (part instanceof BinaryBody && !Utils.isEmpty(contentId)) {
      // Such parts are not added to attachments, so they do not appear in getAttachmentNames or in
      // the attachment counts.
      addContentPart(part, contentId);
    } else if (part instanceof Message) {
      Message message = ((Message) part);
      // The nested message is always written to a temp .eml first, even when it is later merged
      // inline instead of attached.
      File temp = Temp.file(".eml");
      message.writeTo(new FileOutputStream(temp));
      // The name falls back from the part's filename to the nested subject and then to its
      // Message-ID; a subject of Invoice gives the attachment Invoice.eml.
      fileName = def(fileName, message.getSubject());
      fileName = def(fileName, message.getMessageId());
      if (isEmpty(fileName)) {
        processBody(((Message) part).getBody());
      } else {
        if (!fileName.endsWith(".eml")) {
          fileName = fileName + ".eml";
        }
        addAttachment(fileName, new FileInputStream(temp));
      }
    } else if (part instanceof BinaryBody && contentType != null && contentType.startsWith("message/delivery-status")) {
      BinaryBody body = (BinaryBody) part;
      // Reached only for a binary part with no name and no Content-ID; the report text is kept as
      // a string, not as an attachment.
      this.deliveryStatus = IOUtils.toString(body.getInputStream());
    } else {
      log.warn("Unknown part: " + part + "(" + part.getParent().getHeader() + ")");
    }
  }

  /**
   * Stores an unnamed inline part under its Content-ID, with the placeholder name cid and the
   * part's Content-Type.
   */
  private void addContentPart(Body part, String contentId) throws IOException {
    String contentType = getHeader(part.getParent().getHeader(), "Content-Type");
    FileObject fo = new FileObject(((BinaryBody) part).getInputStream(), "cid").contentType(contentType);
    contentParts.put(contentId, fo);
  }

  /** @return the name the attachment is stored under */
  protected String addAttachment(String fileName, InputStream stream) {
    return addAttachment(fileName, Temp.file(stream, FilenameUtils.getExtension(fileName)));
  }

  /** @return the name the attachment is stored under */
  protected String addAttachment(String fileName, File file) {
    String name = unidecode(fileName.replaceAll("\t|\n", " "));

    if (attachments.containsKey(name)) {
      int i = 1;
      while (attachments.containsKey(FileUtils.duplicateFilename(name, i))) {
        i++;
      }
      name = FileUtils.duplicateFilename(name, i);
    }

    attachments.put(name, file);
    return name;
  }

  /**
   * Decodes only when the whole string starts with =? and ends with ?=; a name with plain text
   * around such words is returned unchanged, as is one that fails to decode.
   */
  private static String decodeWord(String word) {
    if (word.startsWith("=?") && word.endsWith("?=")) {
      try {
        return unidecode(DecoderUtil.decodeEncodedWords(word));
      } catch (Exception e) {
        // Failed to decode, just return the string
        return word;
      }
    }
    return word;
  }

  /**
   * Builds a plain-text block of labelled lines; Sent appears only with a parsed date, and Cc and
   * Attachments only when non-empty.
   */
  public String getTextHeader() {
    String s = "From: " + def(from, "") + "\n";
    if (this.dateTime != null) {
      s += "Sent: " + DATE_FORMAT.format(this.dateTime) + "\n";
    }
    s += "To: " + def(to, "") + "\n";
    if (!isEmpty(cc))
      s += "Cc: " + def(cc, "") + "\n";
    s += "Subject: " + def(subject, "") + "\n";
    // Attachment names come from a HashMap, so their order is not the order in which they were
    // found.
    String attachments = getAttachmentNames();
    if (!isEmpty(attachments))
      s += "Attachments: " + attachments + "\n";

    return s;
  }

  public String getHtmlHeader() {
    // Header values come from the message, so each is escaped before being placed in the HTML; the
    // date is formatted locally and left as it is.
    String s = "<div>" + "<b>From: </b>" + escapeHtml(String.valueOf(from)) + "</br>";
    if (this.dateTime != null) {
      s += "<b>Sent: </b>" + DATE_FORMAT.format(this.dateTime) + "</br>";
    }
    s += "<b>To: </b>" + escapeHtml(def(to, "")) + "</br>";
    if (!isEmpty(cc))
      s += "<b>Cc: </b>" + escapeHtml(def(cc, "")) + "</br>";
    s += "<b>Subject: </b>" + escapeHtml(def(subject, "")) + "</br>";
    String attachments = getAttachmentNames();
    if (!isEmpty(attachments))
      s += "<b>Attachments: </b> " + escapeHtml(attachments) + "</br>";
    s += "<br>";
    s += "</div>";
    return s;
  }

  /**
   * Replaces the five HTML-special characters with entities, so A&B <x> becomes A&amp;B &lt;x&gt;.
   */
  private static String escapeHtml(String str) {
    StringBuilder sb = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      switch (c) {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&#39;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  public String getAttachmentNames() {
    String s = "";
    for (String file : this.attachments.keySet()) {
      if (!s.equals(""))
        s += ", ";
      s += file;
    }
    return s;
  }

  /**
   * Sums file lengths over all attachments. Two files give " (2 attachments -", then the size text
   * and ")"; one file gives " (1 attachment - " with a space before the size; no files give an
   * empty string.
   */
  public String getAttachmentDescription() {
    int count = 0;
    int size = 0;
    for (String name : attachments.keySet()) {
      count += 1;
      size += attachments.get(name).length();
    }

    if (count == 0)
      return "";

    return " (" + count + " attachment" + (count > 1 ? "s -" : " - ") + FileUtils.byteCountToDisplaySize(size) + ")";
  }

  /**
   * One line per attachment in the form name (size), separated by newlines.
   */
  public String getAttachmentList() {
    String s = "";
    for (String name : attachments.keySet()) {
      if (s.length() > 0)
        s += "\n";
      s += name + " (" + FileUtils.byteCountToDisplaySize(attachments.get(name).length()) + ")";
    }
    return s;
  }

  public Map<String, FileObject> getContentParts() {
    return this.contentParts;
  }

  public String getDate() {
    return this.date;
  }

  public String getTime() {
    return this.time;
  }

  public Date getDateTime() {
    return this.dateTime;
  }

  public String getId() {
    return id;
  }

  /**
   * Removes all angle brackets: <abc@host> gives abc@host.
   */
  private static String decode(String str) {
    return str.replaceAll("<", "").replaceAll(">", "");
  }

  /**
   * Returns the whole raw field as stored, or text/plain when the part has no Content-Type.
   */
  private static String getType(TextBody part) {
    Field type = part.getParent().getHeader().getField("Content-Type");
    if (type == null)
      return "text/plain";
    return new String(type.getRaw().toByteArray());
  }

  /**
   * Content-Disposition wins over a Content-Type name or filename. Any exception, such as a field
   * not of the expected class, is logged at trace level and gives null, so the part is then
   * treated as unnamed.
   */
  private String getFilename(Header header) {
    try {
      String filename = getFilenameViaDisposition(header);
      if (Utils.isEmpty(filename)) {
        filename = getFilenameViaContentType(header);
      }
      return filename;
    } catch (Exception e) {
      log.trace("Error extracting filename", e);
      return null;
    }
  }

  /**
   * Returns the first name or filename parameter met in the map's iteration order, matched
   * case-insensitively.
   */
  private static String getFilenameViaContentType(Header header) {
    ContentTypeField contentType = (ContentTypeField) header.getField("Content-Type");
    if (contentType == null) {
      return null;
    }
    Map<String, String> params = contentType.getParameters();
    for (String key : params.keySet()) {
      if ("name".equalsIgnoreCase(key)) {
        return strip(params.get(key));
      } else if ("filename".equalsIgnoreCase(key)) {
        return strip(params.get(key));
      }
    }

    return null;
  }

  /**
   * When the plain filename parameter is empty, continuation pieces filename*0, filename*1, ...
   * are joined up to the first missing index: filename*0=long and filename*1=name.pdf give
   * longname.pdf.
   */
  private static String getFilenameViaDisposition(Header header) {
    ContentDispositionField field = (ContentDispositionField) header.getField("Content-Disposition");
    if (field == null) {
      return null;
    }

    if (Utils.isEmpty(field.getFilename())) {
      String filename = "";

      if (field.getParameters().containsKey("filename*0")) {
        int i = 0;
        while (field.getParameters().containsKey("filename*" + i)) {
          filename += field.getParameter("filename*" + i);
          i++;
        }
        return strip(filename);
      }
    }
    return strip(field.getFilename());
  }

  /**
   * Unlike stripHeader, removes every angle bracket with no quote handling; a Content-ID of
   * <img1@x> gives the key img1@x.
   */
  private String getHeader(Header header, String field) {
    Field fld = header.getField(field);
    if (fld == null)
      return null;
    return fld.getBody().replaceAll("[<>]", "");
  }

  /**
   * Decodes an encoded word, then replaces characters not allowed in file names with underscores,
   * so a:b?.txt gives a_b_.txt; null passes through unchanged.
   */
  private static String strip(String filename) {
    if (filename == null)
      return null;
    filename = decodeWord(filename);

    // Keep Unicode, just strip out specifically invalid characters
    return filename.replaceAll("[\\\\//\\\"\\*\\?\\|<>:\n\r]", "_");
  }

  public String getMdn() {
    return mdn;
  }

  public String getDeliveryStatus() {
    return deliveryStatus;
  }

  public String getReplyTo() {
    return replyTo;
  }

  public String getInReplyTo() {
    return inReplyTo;
  }

  public String getCc() {
    return cc;
  }

  public void setCc(String cc) {
    this.cc = cc;
  }

  public String getBcc() {
    return bcc;
  }

  public void setBcc(String bcc) {
    this.bcc = bcc;
  }

  /**
   * Accepts only the exact lowercase names listed; any other name, including To, throws
   * IllegalArgumentException.
   */
  public String getField(String field) {
    if ("to".equals(field)) {
      return this.to;
    } else if ("from".equals(field)) {
      return this.from;
    } else if ("subject".equals(field)) {
      return this.subject;
    } else if ("date".equals(field)) {
      return this.date;
    } else if ("time".equals(field)) {
      return this.time;
    } else if ("cc".equals(field)) {
      return this.cc;
    } else if ("bcc".equals(field)) {
      return this.bcc;
    } else if ("body".equals(field)) {
      return this.bodyText;
    }

    throw new IllegalArgumentException("Invalid field: " + field);
  }

  /**
   * Puts the header block right after the opening body tag, which is found case-insensitively:
   * <body class=x>Hi becomes <body class=x>, then the header, then Hi. Without a body tag the
   * header goes first. With <body but no closing >, endOfBodyTag is -1, first is empty, and the
   * header again goes first. The result is always wrapped in html tags.
   */
  public String getHtmlBody(boolean includeHeader) {
    String body = def(bodyHtml, "");
    if (includeHeader) {
      int startOfBodyTag = body.toLowerCase().indexOf("<body");
      if (startOfBodyTag == -1) {
        body = this.getHtmlHeader() + body;
      } else {
        int endOfBodyTag = body.indexOf(">", startOfBodyTag);
        String first = body.substring(0, endOfBodyTag + 1);
        String last = body.substring(first.length());
        body = first + this.getHtmlHeader() + last;
      }
    }
    return "<html>\n" + body + " \n</html>";
  }

  /**
   * The header and the text are separated by one blank line, since getTextHeader already ends each
   * of its lines with a newline.
   */
  public String getTextBody(boolean includeHeader) {
    if (includeHeader) {
      return this.getTextHeader() + "\n" + def(bodyText, "");
    } else {
      return def(bodyText, "");
    }
  }

  @Override
  public String toString() {
    return "Email[" + subject + "]";
  }

}
