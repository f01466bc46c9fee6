/*
 * Parses a .msg message, from a file or a stream, through the com.independentsoft.msg library into
 * the fields of Email. It fills in the sender, the recipient lists, subject, date and time, the
 * text and HTML bodies, the inline parts and the attachments. Recipients are joined into
 * comma-separated "Name [ address ]" strings. Parts with a content id go into contentParts.
 * Embedded messages are saved to a temp .msg file and attached, and other named attachments are
 * copied to temp files through FileUtils.toFile. Any failure during parsing is rethrown unchecked.
 */
package com.dorsatec.utils;

import com.dorsatec.utils.io.Buffer;
import com.independentsoft.msg.Attachment;
import com.independentsoft.msg.Message;
import com.independentsoft.msg.Recipient;
import com.independentsoft.msg.RecipientType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgEmail extends Email {

    private Logger log = LoggerFactory.getLogger(MsgEmail.class);

    /**
     * Keeps the source file and parses it; try-with-resources closes the stream after parsing, and
     * an IOException on open or close becomes a RuntimeException.
     */
    public MsgEmail(File message) throws EmailParseException {
        file = message;
        try (FileInputStream in = new FileInputStream(message)) {
            parseMsg(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public MsgEmail(InputStream in) {
        // The bytes are kept, so getStream and getFile serve the .msg as with a file.
        buffer = Buffer.buffer(in);
        parseMsg(buffer.get());
    }

    private void parseMsg(InputStream in) {
        try {

            Message msg = new Message(in);

            // to and cc start empty so that the first recipient is added without a leading comma.
            to = "";
            cc = "";

            // Each recipient of type TO, CC or BCC is appended to the matching list; recipients of
            // any other type are dropped.
            for (Recipient rcp : msg.getRecipients()) {

                if (rcp.getRecipientType() == RecipientType.CC) {
                    cc = address(cc, rcp);
                }

                if (rcp.getRecipientType() == RecipientType.BCC) {
                    bcc = address(bcc, rcp);
                }

                if (rcp.getRecipientType() == RecipientType.TO) {
                    to = address(to, rcp);
                }
            }

            // The client submit time is preferred, falling back to the creation time when no
            // submit time is present.
            if (msg.getClientSubmitTime() != null){
                this.dateTime = msg.getClientSubmitTime();
            } else {
                this.dateTime = msg.getCreationTime();
            }

            // If DateUtils cannot format the timestamp, date and time keep their previous values
            // and parsing continues.
            try {
                this.date = DateUtils.getDate(dateTime).trim();
                this.time = DateUtils.getTime(dateTime).trim();
            } catch (Exception e){
                // Ignore;
            }

            this.subject = msg.getSubject();

            // A non-empty sent-representing address wins over the sender address, and its display
            // name goes with it.
            if (!Utils.isEmpty(msg.getSentRepresentingEmailAddress())) {
                this.from = address(msg.getSentRepresentingName(), msg.getSentRepresentingEmailAddress());
            } else {
                this.from = address(msg.getSenderName(), msg.getSenderEmailAddress());
            }

            this.bodyText = msg.getBody();

            this.bodyHtml = msg.getBodyHtmlText();

            // hasHTMLBody is true only when the HTML body is non-empty.
            this.hasHTMLBody = !Utils.isEmpty(bodyHtml);

            for (Attachment attachment : msg.getAttachments()) {

                String filename = getFilename(attachment);

                if (filename != null) filename = filename.trim();

                // Parts with a content id are stored under that id so cid references in the HTML
                // can find them. Because the branches below do not exclude this case, the same
                // part can also be added as an ordinary attachment. A read failure is logged and
                // leaves the part out of contentParts only.
                if (!Utils.isEmpty(attachment.getContentId())) {
                    try {
                        FileObject fo = new FileObject(attachment.getInputStream(), filename);
                        fo.contentType(attachment.getMimeTag());
                        contentParts.put(attachment.getContentId(), fo);
                    } catch (Exception e) {
                        log.warn("Failed to read attachment: " + filename, e.getMessage());
                        log.debug("Failed to read attachment: " + filename, e);
                    }
                }

                // An embedded message is marked non-embedded, saved to a temp file, and attached
                // under Utils.unidecode of its name plus ".msg".
                Message embedded = attachment.getEmbeddedMessage();
                if (embedded != null) {

                    embedded.setEmbedded(false);
                    File tmp = Temp.file("msg");
                    embedded.save(tmp.getAbsolutePath());
                    addAttachment(Utils.unidecode(filename) + ".msg", tmp);

                } else {
                    // Attachments with neither a long nor a short file name are skipped. A failed
                    // copy is logged, and the remaining attachments are still processed.
                    if (!Utils.isEmpty(getFilename(attachment))) {
                        String ext = FilenameUtils.getExtension(filename);
                        try {
                            addAttachment(filename, FileUtils.toFile(attachment.getInputStream(), ext == null ? "msg" : ext));
                        } catch (Exception e) {
                            log.warn("Failed to parse attachment: " + filename + " in email: " + subject, e);
                        }
                    }
                }

            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The long file name is preferred; otherwise the short file name is returned, which may itself
     * be null or empty.
     */
    private String getFilename(Attachment attachment) {
        String name = attachment.getLongFileName();
        if (!Utils.isEmpty(name)) return name;
        return attachment.getFileName();
    }

    private String address(String existing, Recipient rcp) {
        if (Utils.isEmpty(existing)) {
            return address(rcp.getDisplayName(), getEmail(rcp));
        } else {
            return existing + ", " + address(rcp.getDisplayName(), getEmail(rcp));
        }
    }

    private String getEmail(Recipient rcp) {
        // Takes the first of the two addresses that contains "@"; if neither does, the address is
        // empty, so a named recipient appears as "Name [  ]".
        if (rcp.getEmailAddress() != null && rcp.getEmailAddress().contains("@")) {
            return rcp.getEmailAddress();
        } else if (rcp.getSmtpAddress() != null && rcp.getSmtpAddress().contains("@")) {
            return rcp.getSmtpAddress();
        } else {
            return "";
        }
    }

    private String address(String name, String address) {
        if (Utils.isEmpty(name)) return address;
        if (Utils.equals(name, address)) return address;
        return name + " [ " + address + " ]";
    }

}
