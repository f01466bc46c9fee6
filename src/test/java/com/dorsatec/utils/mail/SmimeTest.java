/*
 * Encrypts a short text part as S/MIME enveloped data for a freshly generated certificate, then
 * checks that SmimeUtils.decrypt and Email recover the text with the matching PKCS12 keystore. The
 * BouncyCastle provider is registered first because the generator and the recipient info both name
 * the BC provider. The test also shows three more cases: a keystore written under an uppercase
 * .PFX name decrypts the same, Email decrypts when the keystore path and password are given as
 * system properties, and a keystore for another certificate fails with a Missing certificate
 * message.
 */
package com.dorsatec.utils.mail;

import static org.junit.Assert.*;

import com.dorsatec.utils.Email;
import com.dorsatec.utils.SmimeUtils;
import com.dorsatec.utils.io.IO;
import com.dorsatec.utils.test.Certs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmimeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void envelopedMailIsDecrypted() throws Exception {
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        Certs certs = new Certs("Recipient", null);
        // The keystore holds the recipient key under alias me, protected by the password secret,
        // which every decrypt call below passes again.
        File p12 = certs.write(new File(tmp.getRoot(), "recipient.p12"), "PKCS12", "me", "secret");

        MimeBodyPart content = new MimeBodyPart();
        content.setText("top secret text");
        SMIMEEnvelopedGenerator generator = new SMIMEEnvelopedGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certs.certificate).setProvider("BC"));
        // The content is encrypted with AES-128 in CBC mode for the one recipient added above.
        MimeBodyPart enveloped = generator.generate(content,
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build());
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("ann@example.com"));
        message.setSubject("Encrypted");
        // Copying the enveloped part's content and content type makes the whole message body the
        // encrypted payload. saveChanges then updates the headers before the message is written
        // out.
        message.setContent(enveloped.getContent(), enveloped.getContentType());
        message.saveChanges();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        message.writeTo(raw);

        String decrypted = IO.read(SmimeUtils.decrypt(new ByteArrayInputStream(raw.toByteArray()), p12, "secret"));
        // decrypt returns the inner MIME part including its headers, so the text starts with the
        // Content-Type header and ends with the body.
        assertTrue(decrypted, decrypted.startsWith("Content-Type: text/plain"));
        assertTrue(decrypted, decrypted.endsWith("top secret text"));
        File upper = certs.write(new File(tmp.getRoot(), "RECIPIENT.PFX"), "PKCS12", "me", "secret");
        assertTrue(IO.read(SmimeUtils.decrypt(new ByteArrayInputStream(raw.toByteArray()), upper, "secret")).endsWith("top secret text"));

        // Email reads the keystore location and password from these system properties. They are
        // cleared in finally so no other test sees them.
        System.setProperty("email.smime.cert.path", p12.getPath());
        System.setProperty("email.smime.password", "secret");
        try {
            Email email = new Email(new ByteArrayInputStream(raw.toByteArray()));
            assertEquals("Encrypted", email.getSubject());
            assertTrue(email.getTextBody(false).contains("top secret text"));
            // The decrypted part is a plain text body, so no attachments are reported.
            assertTrue(email.getAttachments().isEmpty());
        } finally {
            System.clearProperty("email.smime.cert.path");
            System.clearProperty("email.smime.password");
        }

        Certs other = new Certs("Other", null);
        File wrong = other.write(new File(tmp.getRoot(), "other.p12"), "PKCS12", "other", "secret");
        try {
            SmimeUtils.decrypt(new ByteArrayInputStream(raw.toByteArray()), wrong, "secret");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Missing certificate"));
        }
    }
}
