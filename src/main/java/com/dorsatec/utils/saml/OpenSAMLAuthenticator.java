/*
 * Checks a SAML 2.0 assertion read from a stream and returns its identity data as a string map.
 * The constructor bootstraps OpenSAML. The builder-style setters then supply a verification
 * certificate and, optionally, a private key for encrypted content. validate parses and unmarshals
 * the XML, decrypts an EncryptedAssertion if needed, and verifies the assertion's signature
 * against the certificate. It then checks the NotBefore and NotOnOrAfter bounds with a clock skew
 * and collects ID, IssueInstant, NameID and the attribute values. verificationCertificate must be
 * called before validate, because validate fails without a certificate.
 */
package com.dorsatec.utils.saml;

import com.dorsatec.utils.EncryptionUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.EncryptedAttribute;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.encryption.ChainingEncryptedKeyResolver;
import org.opensaml.xml.encryption.InlineEncryptedKeyResolver;
import org.opensaml.xml.encryption.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.keyinfo.KeyInfoCredentialResolver;
import org.opensaml.xml.security.keyinfo.StaticKeyInfoCredentialResolver;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.SignatureValidator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OpenSAMLAuthenticator {


    /**
     * Locates the EncryptedKey elements of an encrypted element by trying each resolver in its
     * chain in turn. decryptionKey sets it together with kekResolver, and both stay null until
     * then.
     */
    private ChainingEncryptedKeyResolver keyResolver;
    private KeyInfoCredentialResolver kekResolver;
    /**
     * Shared by every validate call. Namespace awareness is set once in the constructor, and
     * validate sets the DOCTYPE feature again on each call before building a parser.
     */
    private DocumentBuilderFactory fty = DocumentBuilderFactory.newInstance();
    private BasicX509Credential certificate;

    public OpenSAMLAuthenticator() {
        try {
            // Registers OpenSAML's builders and unmarshallers, which
            // Configuration.getUnmarshallerFactory in validate relies on. A ConfigurationException
            // is rethrown unchecked, so construction either fully succeeds or throws.
            DefaultBootstrap.bootstrap();
            fty.setNamespaceAware(true);
        } catch (ConfigurationException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Wraps the certificate read from the stream in a credential whose chain holds just that one
     * certificate. validate checks the signature against this credential only, with no other trust
     * source. Calling this again replaces the credential.
     */
    public OpenSAMLAuthenticator verificationCertificate(InputStream is) {
        this.certificate = new BasicX509Credential();
        this.certificate.setEntityCertificate(EncryptionUtils.getCertificate(is));
        this.certificate.setEntityCertificateChain(Utils.toList(new X509Certificate[]{this.certificate.getEntityCertificate()}));
        return this;
    }

    /**
     * A null stream returns at once and leaves both resolvers null. validate then rejects an
     * EncryptedAssertion with IllegalStateException.
     */
    public OpenSAMLAuthenticator decryptionKey(InputStream is) {
        if (is == null)
            return this;

        BasicX509Credential decryptionCredential = new BasicX509Credential();
        decryptionCredential.setPrivateKey(EncryptionUtils.getPrivateKeyFromDER(is));

        // The credential holds only the private key, so it is handed out for every encrypted key
        // rather than matched by public key or key name.
        kekResolver = new StaticKeyInfoCredentialResolver(decryptionCredential);

        // The resolvers are tried in the order added: an EncryptedKey inside the EncryptedData's
        // KeyInfo, then one carried beside it in the encrypted element, then one reached through a
        // RetrievalMethod.
        keyResolver = new ChainingEncryptedKeyResolver();
        keyResolver.getResolverChain().add(new InlineEncryptedKeyResolver());
        keyResolver.getResolverChain().add(new EncryptedElementTypeEncryptedKeyResolver());
        keyResolver.getResolverChain().add(new SimpleRetrievalMethodEncryptedKeyResolver());
        return this;
    }



    /**
     * Accepts only a bare Assertion or an EncryptedAssertion as the document root. Any other root,
     * such as a Response wrapping the assertion, ends in the unknown object type error.
     */
    public Map<String, String>  validate(InputStream is) {
        Element metadataRoot = null;
        try {
            // reject DOCTYPE declarations so external entities cannot be resolved
            fty.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = fty.newDocumentBuilder();
            Document document =
                    builder.parse(is);
            metadataRoot = document.getDocumentElement();
            UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
            Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(metadataRoot);
            XMLObject object = unmarshaller.unmarshall(metadataRoot);
            Decrypter decrypter = null;
            //Set up all the security stuff
            if (kekResolver != null) {
                // No resolver is given for the data key itself, so it can only be obtained by
                // unwrapping an EncryptedKey found by keyResolver with the private key from
                // kekResolver.
                decrypter = new Decrypter(null, kekResolver, keyResolver);
                // The decrypted assertion becomes the root of a document of its own, where its
                // signature's ID reference can be resolved.
                decrypter.setRootInNewDocument(true);
            }
            Assertion assertion = null;
            if (object instanceof Assertion) {
                assertion = (Assertion) object;
            } else if (object instanceof EncryptedAssertion) {
                if (decrypter == null) {
                    throw new IllegalStateException("Cannot decrypt assertion, decryption key not specified");
                }
                assertion = decrypter.decrypt((EncryptedAssertion) object);
            } else {
                throw new IllegalStateException("Unknown object type: " + object.getClass().getName());
            }

            // The assertion must be signed, its signature must reference the assertion itself, and
            // it must verify against the certificate.
            if (certificate == null) {
                throw new IllegalStateException("Cannot validate assertion, verification certificate not specified");
            }
            if (assertion.getSignature() == null) {
                throw new ValidationException("Assertion is not signed");
            }
            // The profile check runs first. It checks the signature's form, such as its single
            // reference to the assertion's ID, before the cryptographic check against the
            // certificate.
            new SAMLSignatureProfileValidator().validate(assertion.getSignature());
            SignatureValidator validator = new SignatureValidator(certificate);
            validator.validate(assertion.getSignature());
            DateTime now = DateTime.now().withZone(DateTimeZone.UTC);
            // Conditions and both of their bounds are optional; a bound that is absent is not checked.
            Conditions conditions = assertion.getConditions();
            DateTime notBefore = conditions == null || conditions.getNotBefore() == null ? null : conditions.getNotBefore().withZone(DateTimeZone.UTC);
            DateTime notAfter = conditions == null || conditions.getNotOnOrAfter() == null ? null : conditions.getNotOnOrAfter().withZone(DateTimeZone.UTC);
            // Allowed clock difference in seconds, with 15 * 60 = 900 passed as the first
            // argument. It widens both bounds.
            int skew = Utils.prop(15 * 60, "saml.allowed.skew");
            // Example with the default 900: for NotBefore 10:00:00, a current time of 09:45:01
            // passes and 09:44:59 is rejected. NotOnOrAfter is widened the same way, by adding the
            // skew.
            if (notBefore != null && now.isBefore(notBefore.minusSeconds(skew))) {
                throw new ValidationException("SAML Ticket is not valid until: " + notBefore + "( current time = " + now + ")");
            }
            if (notAfter != null && now.isAfter(notAfter.plusSeconds(skew))) {
                throw new ValidationException("SAML Ticket expired on: " + notAfter + "( current time = " + now + ")");
            }
            // The three fixed keys are written first, so an attribute whose name is ID,
            // IssueInstant or NameID overwrites them. Between attributes with the same name, the
            // later one wins.
            Map<String, String> attributes = new HashMap<>();
            attributes.put("ID", assertion.getID());
            attributes.put("IssueInstant", assertion.getIssueInstant().toString());
            attributes.put("NameID", assertion.getSubject().getNameID().getValue());
            for (XMLObject child: assertion.getAttributeStatements()) {
                if (child == null)
                    continue;
                for (XMLObject element: child.getOrderedChildren()) {
                    if (element == null)
                        continue;
                    Attribute attribute = null;
                    if (element instanceof EncryptedAttribute) {
                        // An EncryptedAttribute is decrypted with the same Decrypter that handles
                        // an encrypted assertion.
                        attribute = decrypter.decrypt((EncryptedAttribute) element);
                    } else if (element instanceof Attribute) {
                        attribute = (Attribute) element;
                    } else {
                        throw new RuntimeException("Unknown element");
                    }
                    // Only the first value of a multi-valued attribute is kept. An attribute with
                    // no values makes get(0) throw, which fails the whole call.
                    Object value = attribute.getAttributeValues().get(0);
                    // FriendlyName is optional; without it the attribute is keyed by its Name.
                    String name = Utils.def(attribute.getFriendlyName(), attribute.getName());
                    if (value instanceof XSAny) {
                        attributes.put(name, ((XSAny)value).getTextContent());
                    } else if (value instanceof XSString) {
                        attributes.put(name, ((XSString)value).getValue());
                    } else {
                        throw new RuntimeException("Unknown attribute type: " + value);
                    }
                }
            }
            return attributes;
        } catch (Exception e) {
            // Every failure, including the ValidationException and IllegalStateException thrown
            // above, reaches the caller as a RuntimeException wrapping it.
            throw new RuntimeException(e);
        }
    }

    public void start() {

    }
}
