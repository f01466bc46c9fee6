package com.dorsatec.utils;

import static org.junit.Assert.*;

import com.dorsatec.utils.io.IO;
import com.dorsatec.utils.text.Text;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class TextHelpersTest {

    @Test
    public void isChecksValuesAndStrings() {
        assertTrue(Is.empty("  \n"));
        assertTrue(Is.empty((Object) new int[0]));
        assertTrue(Is.empty(Collections.emptyMap()));
        assertFalse(Is.empty((Object) 0));
        assertTrue(Is.empty(0L));
        assertTrue(Is.email("jo.smith@example.co.za"));
        assertFalse(Is.email("jo@localhost"));
        assertTrue(Is.integer(" 42 "));
        assertFalse(Is.Long("4.2"));
        assertTrue(Is.Double("4.2"));
        assertFalse(Is.number(""));
        assertFalse(Is.printable("bell\u0007"));
        assertTrue(Is.printable("tab\tline\r\n"));
        assertTrue(Is.primitive("text"));
        assertFalse(Is.primitive(new Object()));
    }

    @Test
    public void textReshapesStrings() {
        assertEquals("First Name", Text.toReadableString("firstName"));
        assertEquals("firstName", Text.fromReadableString("First Name"));
        assertEquals("camel Case", Text.splitWords("camelCase"));
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(Text.split("a, b;;c", ",", ";")));
        assertEquals("a/b", Text.trimPath("/a/b\\"));
        assertEquals("it's", Text.unquote("\"it's\""));
        assertEquals("mid", Text.trim("--mid--", "--"));
        assertEquals("one", Text.firstLine("one\r\ntwo"));
        assertEquals("a b", Text.toShortString("a\n  b"));
        assertEquals("Aeiou", Text.unidecode("Äéîõü"));
        assertEquals("", Text.safe(null));
        assertEquals("xName", Utils.lowercaseFirst("XName"));
    }

    @Test
    public void ioReadsStreamsAndResources() {
        assertEquals("héllo", IO.read(IO.toStream("héllo")));
        assertEquals(Arrays.asList("a", "b"), IO.readLines(IO.toStream("a\nb")));
        assertEquals(3, IO.getBytes(IO.toStream("abc")).length);
        try {
            IO.getResourceAsStream(getClass(), "missing.txt");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("missing.txt"));
        }
    }

    @Test
    public void utilsEncodesAndSerializes() {
        assertEquals("YQ==", Utils.toBase64(IO.toStream("a")));
        assertEquals("a", Utils.fromBase64(Utils.toBase64(IO.toStream("a"))));
        assertEquals("secret", Utils.decrypt(Utils.encrypt("secret")));
        assertEquals("a%20b%26c", Utils.encode("a b&c"));
        assertEquals("a b&c", Utils.decode(Utils.encode("a b&c")));
        byte[] bytes = Utils.serialize(new java.util.Date(7));
        assertEquals(new java.util.Date(7), Utils.deserialize(java.util.Date.class, bytes));
        assertEquals(Color.DARK_GRAY, Utils.colorFromString("darkGray"));
        assertEquals(new Color(0x11, 0x22, 0x33), Utils.colorFromString("#112233"));
    }

    @Test
    public void utilsExtractsWithRegexAndConvertsHtml() {
        Map<String, String> found = Utils.extractUsingRegex("Invoice: 123\nTotal: 45.00",
                "Invoice: (?<invoice>\\d+)", "Total: (?<total>[\\d.]+)");
        assertEquals("123", found.get("invoice"));
        assertEquals("45.00", found.get("total"));
        assertEquals("jo@example.com", Utils.extractEmail("Jo <jo@example.com>"));
        assertEquals("Title\nOne & two\nline\n* item", Utils.convertHtmlToText(
                "<h1>Title</h1><p>One &amp; two<br>line</p><ul><li>item</li></ul>"));
    }

    @Test
    public void propsReadSystemPropertiesThenDefaults() {
        System.setProperty("test.prop.int", "7");
        assertEquals(7, Utils.prop(1, "test.prop.int"));
        assertEquals(1, Utils.prop(1, "test.prop.missing"));
        assertEquals("def", Utils.prop("def", "test.prop.missing"));
        assertTrue(Utils.prop(true, "test.prop.missing"));
        assertEquals(9, Utils.prop("test.prop.created", () -> 9));
        assertEquals("9", System.getProperty("test.prop.created"));
    }
}
