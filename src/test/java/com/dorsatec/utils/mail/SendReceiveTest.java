/*
 * Runs an in-process GreenMail SMTP and IMAP server for each test, sends mail through
 * MultipartEmail and reads it back through EmailClient. start and stop bracket every test, so each
 * one begins with an empty mailbox for the single user bob. mail and client use whatever ports the
 * server picked, so they only work after start. The first test also renders an EmailTemplate into
 * an EmailDTO and sends the result; the second checks how EmailClient passes settings on to the
 * JavaMail session.
 */
package com.dorsatec.utils.mail;

import static org.junit.Assert.*;

import com.dorsatec.utils.Email;
import com.dorsatec.utils.EmailClient;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.EmailTemplate;
import com.dorsatec.utils.ExpressionTemplate;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.MultipartEmail;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.io.IO;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.Arrays;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SendReceiveTest {

    private GreenMail greenMail;

    @Before
    public void start() {
        // dynamicPort lets the server pick free ports, so the tests never depend on fixed port
        // numbers. The user is created with its address, login and password.
        greenMail = new GreenMail(new ServerSetup[]{ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.IMAP.dynamicPort()});
        greenMail.start();
        greenMail.setUser("bob@example.com", "bob", "secret");
    }

    @After
    public void stop() {
        greenMail.stop();
    }

    private MultipartEmail mail(String from, String to, String subject) throws Exception {
        MultipartEmail mail = new MultipartEmail();
        mail.setHostName("127.0.0.1");
        // Every mail goes to the local GreenMail SMTP port read at call time.
        mail.setSmtpPort(greenMail.getSmtp().getPort());
        mail.setFrom(from);
        mail.addTo(to);
        mail.setSubject(subject);
        return mail;
    }

    private EmailClient client() {
        return new EmailClient().type("imap").host("127.0.0.1").port(greenMail.getImap().getPort())
                .username("bob").password("secret");
    }

    @Test
    public void mailIsSentAndReadBack() throws Exception {
        MultipartEmail mail = mail("ann@example.com", "bob@example.com", "Threaded");
        mail.setHtmlMsg("<p>Hello Bob</p>");
        mail.setTextMsg("Hello Bob");
        // The DSN address set here is read back later through getMdn on the received message.
        mail.setDSN("ann@example.com");
        mail.setInReplyTo("<m1@example.com>");
        mail.addReference("<m2@example.com>");
        mail.send();

        // The template is a set of key = value lines, and the line after body continues the body.
        // ${name} is filled from the map, so the subject becomes Welcome Bob and to holds two
        // addresses.
        EmailDTO dto = new EmailTemplate(new ExpressionTemplate("subject = Welcome ${name}\nto = bob@example.com, carol@example.com\nbcc = dan@example.com\ncc = eve@example.com\nbody = Hi ${name}\nSee you"))
                .process(Utils.toMap("name", "Bob"));
        assertEquals("Welcome Bob", dto.getSubject());
        assertEquals(2, dto.getAddresses(EmailDTO.AddressType.TO).size());
        assertEquals("eve@example.com", dto.getCc());
        // a spooled file whose name is already taken is read back under its renamed key
        dto.attach("note.txt", "elsewhere/note.txt").attach(new FileObject(IO.toStream("spooled"), "note.txt"));
        // The attachments pass through save and load before their bytes are checked; cleanup runs
        // only after that check.
        dto.save();
        dto.load();
        assertEquals("spooled", new String(dto.getAttachmentFiles().get(0).getBytes()));
        dto.cleanup();
        // toString joins the To list and the subject with an arrow.
        assertEquals(dto.getTo() + " -> Welcome Bob", dto.toString());
        assertTrue(dto.toString().contains("carol@example.com"));
        MultipartEmail fromDto = mail("ann@example.com", "bob@example.com", dto.getSubject());
        fromDto.setHtmlMsg(dto.getHtmlBody());
        fromDto.send();

        EmailClient client = client();
        Message[] messages = client.getMessages();
        // Messages arrive in send order, so index 0 is the threaded mail and index 1 the one built
        // from the template.
        assertEquals(2, messages.length);
        Email threaded = new Email((MimeMessage) messages[0]);
        assertEquals("Threaded", threaded.getSubject());
        assertEquals("ann@example.com", threaded.getMdn().trim());
        assertEquals("m1@example.com", threaded.getInReplyTo());
        // References lists the In-Reply-To id first, then each added reference, with angle
        // brackets stripped.
        assertEquals(Arrays.asList("m1@example.com", "m2@example.com"), threaded.getReferences());
        assertTrue(threaded.getHtmlBody(false).contains("Hello Bob"));
        Email welcome = new Email((MimeMessage) messages[1]);
        assertEquals("Welcome Bob", welcome.getSubject());
        // Line breaks in the template body come out as <br> in the HTML body. Carriage returns
        // added in transport are removed before comparing.
        assertTrue(welcome.getHtmlBody(false), welcome.getHtmlBody(false).replace("\r", "").contains("Hi Bob\n<br>See you"));
        client.close();
    }

    @Test
    public void clientPropertiesReachTheSession() {
        // isValid reports a failed connection as false instead of throwing, which is why the next
        // line can use assertFalse.
        assertTrue(client().isValid());
        // the server offers no STARTTLS, so requiring it must make the connection fail
        assertFalse(client().properties(Utils.toMap("mail.imap.starttls.required", "true")).isValid());
        // without port(...) JavaMail picks the protocol's port, here from mail.imap.port
        assertTrue(new EmailClient().type("imap").host("127.0.0.1").username("bob").password("secret")
                .properties(Utils.toMap("mail.imap.port", String.valueOf(greenMail.getImap().getPort()))).isValid());
        // a clone reads the same folder
        EmailClient archive = client();
        archive.setFolderName("Archive");
        try {
            // The clone must fail on the Archive folder, which does not exist on the server; this
            // shows the folder name was copied into the clone.
            archive.clone().getMessages();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Archive"));
        }
    }
}
