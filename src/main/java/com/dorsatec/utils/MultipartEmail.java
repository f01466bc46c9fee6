/*
 * Extends commons-email's HtmlEmail with helpers for the read-receipt, In-Reply-To and References
 * headers. It also adds SMTP delivery-status notify options and mail extensions, which are applied
 * when the MimeMessage is created. Every header helper writes to the inherited headers map, which
 * getHeaders exposes directly. save writes the already built message, so the message must be built
 * before save is called.
 */
package com.dorsatec.utils;

import com.sun.mail.smtp.SMTPMessage;

import java.io.OutputStream;
import java.util.Map;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.mail.HtmlEmail;

public class MultipartEmail extends HtmlEmail {

    private Integer notifyOptions;
    private String extensions;

    private static String REFERENCES = "References";

    private static String IN_REPLY_TO = "In-Reply-To";

    public MultipartEmail() {
        setCharset("utf-8");
    }

    public void setDSN(String to) {
        // Disposition-Notification-To asks the receiving client to send a read receipt to that
        // address.
        headers.put("Disposition-Notification-To", to);
    }

    /**
     * Also appends the id to References, so a reply carries both headers.
     */
    public void setInReplyTo(String to) {
        headers.put(IN_REPLY_TO, to);
        addReference(to);
    }

    public void addReference(String id) {
        // Ids accumulate separated by a tab character: adding "<a>" and then "<b>" gives "<a>", a
        // tab, then "<b>".
        if (headers.containsKey(REFERENCES)) {
            headers.put(REFERENCES, headers.get(REFERENCES) + "\t" + id);
        } else {
            headers.put(REFERENCES, id);
        }
    }

    public String getInReplyTo() {
        return headers.get(IN_REPLY_TO);
    }

    public Integer getNotifyOptions() {
        return notifyOptions;
    }

    public void setNotifyOptions(Integer notifyOptions) {
        this.notifyOptions = notifyOptions;
    }

    public String getExtensions() {
        return extensions;
    }

    public void setExtensions(String extensions) {
        this.extensions = extensions;
    }

    public Map getHeaders() {
        return headers;
    }

    /**
     * Called by commons-email while building the message. SMTPMessage carries the per-message
     * notify options and mail extension that JavaMail's SMTP transport applies when sending, so
     * both setters must run before the build.
     */
    protected MimeMessage createMimeMessage(Session aSession) {
        SMTPMessage msg = new SMTPMessage(aSession);
        if (notifyOptions != null) {
            msg.setNotifyOptions(notifyOptions);
        }
        if (!Utils.isEmpty(extensions)) {
            msg.setMailExtension(extensions);
        }
        return msg;
    }

    public void save(OutputStream out) {
        try {
            message.writeTo(out);
            // Closes the caller's stream after writing.
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
