/*
 * Builds SAML 2 assertions in memory with OpenSAML and signs them with the IdP key, optionally
 * encrypting them for the SP certificate. The resulting XML goes to OpenSAMLAuthenticator and
 * Response to check the extracted values and the refusals. keys runs once per class to bootstrap
 * OpenSAML's builder and marshaller registry, which build, attribute and xml all look up, and to
 * make both key pairs. signedAssertion marshals before signing, and xml serialises an existing DOM
 * as it stands, so the signature value stays in the text.
 */
package com.dorsatec.utils.security;

import static org.junit.Assert.*;

import com.dorsatec.utils.Utils;
import com.dorsatec.utils.io.IO;
import com.dorsatec.utils.saml.OpenSAMLAuthenticator;
import com.dorsatec.utils.saml.Response;
import com.dorsatec.utils.test.Certs;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.impl.SAMLObjectContentReference;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.encryption.Encrypter;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.encryption.EncryptionConstants;
import org.opensaml.xml.encryption.EncryptionParameters;
import org.opensaml.xml.encryption.KeyEncryptionParameters;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;

/**
 * Assertions built and signed here with OpenSAML 2, with SHA-256 digests (Java 17 refuses SHA-1).
 */
public class SamlTest {

    private static Certs idp;
    private static Certs sp;

    @BeforeClass
    public static void keys() throws Exception {
        // Configuration's builder and marshaller factories are empty until bootstrap runs, so it
        // must come before any helper is called.
        DefaultBootstrap.bootstrap();
        idp = new Certs("IdP", null);
        sp = new Certs("SP", null);
    }

    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(QName name) {
        // The cast is unchecked: a QName whose builder makes another type fails only where the
        // caller uses the result.
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    private static Attribute attribute(String name, String friendlyName, String text) {
        Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setName(name);
        attribute.setFriendlyName(friendlyName);
        // The value needs the xs:string type, so its builder is found by XSString.TYPE_NAME and
        // given the AttributeValue element name.
        XSString value = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
                .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
        value.setValue(text);
        attribute.getAttributeValues().add(value);
        return attribute;
    }

    private static Assertion signedAssertion(boolean withConditions) throws Exception {
        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        // The fixed ID is what the tests expect back under "ID" and from getId.
        assertion.setID("_assertion1");
        assertion.setVersion(SAMLVersion.VERSION_20);
        assertion.setIssueInstant(new DateTime());
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue("https://idp.example.com");
        assertion.setIssuer(issuer);
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue("jsmith");
        subject.setNameID(nameId);
        assertion.setSubject(subject);
        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        // The window opens five minutes ago and closes in thirty, so the current time falls inside
        // it whenever Conditions are present.
        conditions.setNotBefore(new DateTime().minusMinutes(5));
        conditions.setNotOnOrAfter(new DateTime().plusMinutes(30));
        if (withConditions) {
            assertion.setConditions(conditions);
        }
        AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        statement.getAttributes().add(attribute("urn:mail", "mail", "john@example.com"));
        // without a FriendlyName
        statement.getAttributes().add(attribute("urn:uid", null, "u42"));
        assertion.getAttributeStatements().add(statement);

        BasicX509Credential credential = new BasicX509Credential();
        credential.setEntityCertificate(idp.certificate);
        credential.setPrivateKey(idp.keys.getPrivate());
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        // setSignature adds the content reference read on the next line, so its digest algorithm
        // can only be set after this call.
        assertion.setSignature(signature);
        ((SAMLObjectContentReference) signature.getContentReferences().get(0)).setDigestAlgorithm(SignatureConstants.ALGO_ID_DIGEST_SHA256);
        // Signer.signObject works on the DOM, so the assertion is marshalled first. Without that,
        // the signature would have no element to fill in.
        Configuration.getMarshallerFactory().getMarshaller(assertion).marshall(assertion);
        Signer.signObject(signature);
        return assertion;
    }

    private static String xml(XMLObject object) throws Exception {
        // Only objects without a DOM are marshalled. The signed assertion already has one, and it
        // is serialised with its signature.
        if (object.getDOM() == null) {
            Configuration.getMarshallerFactory().getMarshaller(object).marshall(object);
        }
        return XMLHelper.nodeToString(object.getDOM());
    }

    @Test
    public void signedAssertionsAreValidated() throws Exception {
        String xml = xml(signedAssertion(true));
        Map<String, String> attributes = new OpenSAMLAuthenticator()
                .verificationCertificate(new ByteArrayInputStream(idp.certificate.getEncoded()))
                .validate(IO.toStream(xml));
        // Attributes are keyed by FriendlyName when one is set ("mail") and by Name otherwise
        // ("urn:uid"), beside the NameID and ID entries.
        assertEquals("jsmith", attributes.get("NameID"));
        assertEquals("_assertion1", attributes.get("ID"));
        assertEquals("john@example.com", attributes.get("mail"));
        assertEquals("u42", attributes.get("urn:uid"));

        Response response = new Response(xml);
        // Response parses the same XML on its own and checks the signature against the IdP
        // certificate.
        assertTrue(response.isValid(idp.certificate));
        // the window holds in a zone where daylight saving time is in force now
        TimeZone zone = TimeZone.getDefault();
        // The default zone becomes the first one now in daylight saving time. The finally block
        // restores it so later tests see the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone(Arrays.stream(TimeZone.getAvailableIDs())
                .filter(id -> TimeZone.getTimeZone(id).inDaylightTime(new Date())).findFirst().get()));
        try {
            assertTrue(response.isValid(idp.certificate));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("jsmith", response.getNameId());
        assertEquals("_assertion1", response.getId());

        // Replacing the NameID text changes signed content, so the digest no longer matches.
        String tampered = xml.replace("jsmith", "intruder");
        assertFalse(new Response(tampered).isValid(idp.certificate));
        try {
            // A certificate other than the signer's must make validate throw.
            new OpenSAMLAuthenticator().verificationCertificate(new ByteArrayInputStream(sp.certificate.getEncoded()))
                    .validate(IO.toStream(xml));
            fail();
        } catch (RuntimeException expected) {
        }
        // an unsigned assertion is refused, with or without a certificate to check it against
        String unsigned = xml.replaceAll("(?s)<ds:Signature.*</ds:Signature>", "");
        // Neither an authenticator without a certificate nor one holding the IdP certificate may
        // accept the stripped assertion.
        for (OpenSAMLAuthenticator authenticator : Arrays.asList(new OpenSAMLAuthenticator(),
                new OpenSAMLAuthenticator().verificationCertificate(new ByteArrayInputStream(idp.certificate.getEncoded())))) {
            try {
                authenticator.validate(IO.toStream(unsigned));
                fail();
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void encryptedAssertionsAreDecryptedThenValidated() throws Exception {
        // Encryption needs only the SP certificate. The matching private key is handed over later
        // for decryption.
        BasicX509Credential recipient = new BasicX509Credential();
        recipient.setEntityCertificate(sp.certificate);
        EncryptionParameters data = new EncryptionParameters();
        // AES-128 encrypts the assertion and RSA-OAEP carries its key. INLINE placement puts the
        // EncryptedKey inside the EncryptedData.
        data.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128);
        KeyEncryptionParameters key = new KeyEncryptionParameters();
        key.setEncryptionCredential(recipient);
        key.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
        Encrypter encrypter = new Encrypter(data, key);
        encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
        // Conditions are optional
        EncryptedAssertion encrypted = encrypter.encrypt(signedAssertion(false));

        // decryptionKey takes the SP private key as PKCS#8 DER bytes. The decrypted assertion's
        // signature is then checked against the IdP certificate.
        Map<String, String> attributes = new OpenSAMLAuthenticator()
                .verificationCertificate(new ByteArrayInputStream(idp.certificate.getEncoded()))
                .decryptionKey(new ByteArrayInputStream(sp.keys.getPrivate().getEncoded()))
                .validate(IO.toStream(xml(encrypted)));
        assertEquals("jsmith", attributes.get("NameID"));
        assertEquals("john@example.com", attributes.get("mail"));
        try {
            // Without decryptionKey the encrypted assertion is refused, and the message names the
            // missing key.
            new OpenSAMLAuthenticator().validate(IO.toStream(xml(encrypted)));
            fail();
        } catch (RuntimeException expected) {
            assertTrue(Utils.toString(expected), Utils.toString(expected).contains("decryption key not specified"));
        }
    }
}
