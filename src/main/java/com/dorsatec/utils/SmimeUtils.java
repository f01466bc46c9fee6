/*
 * Decrypts an S/MIME enveloped message read from a stream, using a private key from a keystore
 * file, and returns the plaintext as a stream that starts with a Content-Type header and a blank
 * line. The keystore type is chosen from the file name's suffix. Each recipient entry of the
 * message is then matched by certificate serial number against the keystore until one yields a
 * key. The same password opens the keystore and is passed to the key lookup. Any failure is
 * rethrown unchecked, and both the message stream and the keystore stream are closed on every
 * path.
 */
package com.dorsatec.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.util.List;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEUtil;

public class SmimeUtils {

   static{Security.addProvider(new BouncyCastleProvider());}

   public static InputStream decrypt(InputStream in, File file, String password) {

      InputStream cert = null;
      try {
         KeyStore ks = null;

         cert = FileUtils.open(file);
         // The suffix check is case-insensitive, so "store.PFX" and "cert.p12" load as PKCS12
         // through the BC provider added in the static block; a jceks suffix uses JCEKS, and
         // anything else uses the JVM default type.
         if(file.getName().toLowerCase().endsWith("pfx") || file.getName().toLowerCase().endsWith("p12")) {
            ks = KeyStore.getInstance("PKCS12", "BC");
         } else if(file.getName().toLowerCase().endsWith("jceks")) {
            ks = KeyStore.getInstance("JCEKS");
         } else {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
         }

         ks.load(cert, password.toCharArray());

         Session session = Session.getDefaultInstance(System.getProperties(), null);
         MimeMessage msg = new MimeMessage(session, in);
         SMIMEEnveloped m = new SMIMEEnveloped(msg);
         List<KeyTransRecipientInformation> recipients = (List) m.getRecipientInfos().getRecipients();
         KeyTransRecipientInformation recipient = null;
         String desc = "";
         Key key = null;
         // Stops at the first recipient whose serial finds a key; every recipient tried adds
         // "issuer(serial);" to desc, e.g. "CN=A(17);CN=B(42);", so the error lists all
         // candidates.
         for(KeyTransRecipientInformation _recipient : recipients) {
            KeyTransRecipientId rid = (KeyTransRecipientId) _recipient.getRID();
            BigInteger id = rid.getSerialNumber();
            desc += rid.getIssuer() + "(" + id + ");";
            // The lookup uses only the serial number; the issuer appears only in the message.
            key = EncryptionUtils.findKey(ks, id, password.toCharArray());
            if(key != null) {
               recipient = _recipient;
               break;
            }
         }

         if(recipient == null)
            throw new ValidationException("Missing certificate for one of: " + desc);

         // Decrypts with the matched private key through BC and parses the plaintext back into a
         // MIME body part.
         MimeBodyPart res = SMIMEUtil.toMimeBodyPart(recipient.getContent(new JceKeyTransEnvelopedRecipient((PrivateKey) key).setProvider("BC")));
         Object content = res.getContent();
         // Multipart content gets its own Content-Type line prepended to the raw body bytes, so
         // the result can be parsed as a MIME entity; any other content is rendered with toString
         // under a fixed us-ascii text/plain header.
         if(content instanceof MimeMultipart) {
            MimeMultipart part = (MimeMultipart) content;
            return new SequenceInputStream(
                  new ByteArrayInputStream(("Content-Type:" + part.getContentType() + "\n\n").getBytes()),
                  res.getRawInputStream()
            );
         } else {
            return new ByteArrayInputStream(("Content-Type: text/plain; charset=\"us-ascii\"\n\n" + content.toString()).getBytes());
         }
      } catch(Exception e) {
         throw new RuntimeException(e);
      } finally {
         // The caller's message stream is closed here whether decryption succeeds or fails, so
         // callers must not reuse it.
         IOUtils.closeQuietly(in);
         IOUtils.closeQuietly(cert);
      }
   }
}
