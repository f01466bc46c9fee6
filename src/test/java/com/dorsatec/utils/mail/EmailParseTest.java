package com.dorsatec.utils.mail;

import static org.junit.Assert.*;

import com.dorsatec.utils.Email;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.io.IO;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmailParseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String EML = String.join("\r\n",
            "From: Ann Sender <ann@example.com>",
            "To: Bob <bob@example.com>",
            "Cc: carol@example.com",
            "Subject: Quarterly report",
            "Message-ID: <m1@example.com>",
            "In-Reply-To: <m0@example.com>",
            "References: <m0@example.com>",
            "Date: Fri, 5 Jan 2024 10:00:00 +0000",
            "MIME-Version: 1.0",
            "Content-Type: multipart/mixed; boundary=\"outer\"",
            "",
            "--outer",
            "Content-Type: multipart/alternative; boundary=\"alt\"",
            "",
            "--alt",
            "Content-Type: text/plain; charset=utf-8",
            "",
            "Plain text body",
            "--alt",
            "Content-Type: text/html; charset=utf-8",
            "",
            "<p>HTML body <img src=\"cid:img1\"><img src=\"cid:img2\"></p>",
            "--alt--",
            "--outer",
            "Content-Type: image/png",
            "Content-Disposition: inline; filename=\"image.png\"",
            "Content-ID: <img1>",
            "Content-Transfer-Encoding: base64",
            "",
            "AQID",
            "--outer",
            "Content-Type: image/png",
            "Content-Disposition: inline; filename=\"image.png\"",
            "Content-ID: <img2>",
            "Content-Transfer-Encoding: base64",
            "",
            "BAUG",
            "--outer",
            "Content-Type: application/pdf",
            "Content-Disposition: attachment; filename=\"a rather long report name that is",
            "\tfolded.pdf\"",
            "Content-ID: <doc>",
            "Content-Transfer-Encoding: base64",
            "",
            "JVBERi0=",
            "--outer--",
            "");

    private static byte[] bytes(com.dorsatec.utils.FileObject fo) {
        return fo.getBytes();
    }

    @Test
    public void mimeMailIsParsedFromAFile() throws Exception {
        File file = tmp.newFile("mail.eml");
        FileUtils.writeStringToFile(file, EML, "UTF-8");
        Email email = new Email(file);
        assertEquals("Quarterly report", email.getSubject());
        assertTrue(email.getFrom(), email.getFrom().contains("ann@example.com"));
        assertTrue(email.getTo().contains("bob@example.com"));
        assertTrue(email.getCc().contains("carol@example.com"));
        assertEquals("m0@example.com", email.getInReplyTo());
        assertTrue(email.getTextBody(false).contains("Plain text body"));
        assertTrue(email.hasHTMLBody());
        assertTrue(email.getHtmlBody(false).contains("HTML body"));

        Map<String, File> attachments = email.getAttachments();
        assertEquals(3, attachments.size());
        assertTrue(attachments.containsKey("image.png"));
        assertTrue(attachments.containsKey("image (1).png"));
        Map<String, com.dorsatec.utils.FileObject> parts = email.getContentParts();
        // each inline image points at its own file, and the folded name is found
        assertArrayEquals(new byte[]{1, 2, 3}, bytes(parts.get("img1")));
        assertArrayEquals(new byte[]{4, 5, 6}, bytes(parts.get("img2")));
        assertEquals("%PDF-", new String(bytes(parts.get("doc"))));

        assertEquals(EML, IO.read(email.getStream()).replace("\n", "\r\n").replace("\r\r\n", "\r\n"));
    }

    @Test
    public void singlePartMessagesKeepTheirBodyTagAndUnnamedFile() throws Exception {
        Email html = new Email(IO.toStream("Subject: Hi\r\nContent-Type: text/html\r\n\r\n<body class=\"x\"><p>Hi</p></body>"));
        assertTrue(html.getHtmlBody(true), html.getHtmlBody(true).contains("<body class=\"x\">"));
        Email binary = new Email(IO.toStream("Subject: Data\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n\r\nAQID"));
        assertEquals(3, binary.getAttachments().get("attachment").length());
    }

    @Test
    public void mimeMessagesAreParsedAndKeptReadable() throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), IO.toStream(EML));
        Email email = new Email(message);
        assertEquals("Quarterly report", email.getSubject());
        assertTrue(IO.read(email.getStream()).contains("Subject: Quarterly report"));
        assertTrue(FileUtils.readFileToString(email.getFile(), "UTF-8").contains("folded.pdf"));
    }
}
