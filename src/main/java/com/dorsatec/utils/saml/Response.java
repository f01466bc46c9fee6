/*
 * Holds a SAML XML message parsed into a DOM and checks it with the JDK's XML signature API.
 * isValid verifies the first ds:Signature in the document against a certificate's public key and
 * requires the current time to lie inside the Conditions window. getNameId, getNotBefore and
 * getNotAfter read from the element that this signature signs, while getId reads the document's
 * first child.
 */
package com.dorsatec.utils.saml;

import com.dorsatec.utils.DateUtils;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Response
{
    private Document xml;

    public Response(String xml)
    {
        try
        {
            DocumentBuilderFactory fty = DocumentBuilderFactory.newInstance();
            fty.setNamespaceAware(true);
            // reject DOCTYPE declarations so external entities cannot be resolved
            fty.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = fty.newDocumentBuilder();
            // The string is turned into bytes with the platform default charset before parsing.
            this.xml = builder.parse(new ByteArrayInputStream(xml.getBytes()));
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public boolean isValid(X509Certificate cert)
    {
        // Only the first Signature element in document order is verified, and any later ones are
        // ignored. A missing signature throws rather than returning false.
        NodeList nodes = xml.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if(nodes == null || nodes.getLength() == 0)
            throw new RuntimeException("Can't find signature in document.");
        try
        {
            DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), nodes.item(0));
            // The signature's "#id" reference names the signed element by its ID attribute, which
            // the JDK no longer takes for an XML ID by itself.
            ctx.setIdAttributeNS((org.w3c.dom.Element) nodes.item(0).getParentNode(), null, "ID");
            XMLSignatureFactory sigF = XMLSignatureFactory.getInstance("DOM");
            XMLSignature xmlSignature = sigF.unmarshalXMLSignature(ctx);
            Calendar now = Calendar.getInstance();
            // The zone and daylight offsets are subtracted because getNotBefore and getNotAfter
            // parse the timestamps in the JVM's default zone. Shifting the current time by the
            // same amount lets the two be compared.
            int offset = now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET);
            Date date = new Date(DateUtils.epoch()-offset);
            // Both time comparisons are strict, so a current time exactly equal to NotBefore or
            // NotOnOrAfter makes the message invalid. Missing Conditions or a missing bound throws
            // instead.
            return xmlSignature.validate(ctx) && date.after(getNotBefore()) && date.before(getNotAfter());
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * The element that the first signature signs, which isValid checks; NameID and Conditions are
     * read from it alone.
     */
    private Element signed()
    {
        NodeList nodes = xml.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        return nodes.getLength() == 0 ? xml.getDocumentElement() : (Element) nodes.item(0).getParentNode();
    }

    public String getNameId()
    {
        NodeList nodes = signed().getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID");
        if(nodes.getLength() == 0)
            throw new RuntimeException("No name id found in document");
        return nodes.item(0).getTextContent();
    }

    public String getId()
    {
        // Reads the ID attribute of the document's first child node, which is the root element
        // only when no comment or processing instruction comes before it.
        return xml.getChildNodes().item(0).getAttributes().getNamedItem("ID").getTextContent();
    }

    public Date getNotBefore()
    {
        NodeList nodes = signed().getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Conditions");
        if(nodes.getLength() == 0)
            throw new RuntimeException("No name id found in document");
        try
        {
            // The pattern reads up to the seconds, and parse(String) leaves any remaining text
            // unread, so fractional seconds and a trailing zone letter are ignored.
            return new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss").parse(nodes.item(0).getAttributes().getNamedItem("NotBefore").getTextContent());
        }
        catch(ParseException e)
        {
            throw new RuntimeException(e);
        }
    }

    public Date getNotAfter()
    {
        NodeList nodes = signed().getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Conditions");
        if(nodes.getLength() == 0)
            throw new RuntimeException("No name id found in document");
        try
        {
            // Parsed the same way as NotBefore, so it is also read in the JVM's default zone.
            return new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss").parse(nodes.item(0).getAttributes().getNamedItem("NotOnOrAfter").getTextContent());
        }
        catch(ParseException e)
        {
            throw new RuntimeException(e);
        }
    }
}
