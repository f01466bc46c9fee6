/*
 * Checks that Text styling reaches the font made by createFont and survives a round trip through
 * getStyle and parseStyle. The round trip also holds when only the foreground or only the
 * background colour is set.
 */
package com.dorsatec.utils.report.parts;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextStyleTest {

    @Test
    public void stylesRoundTripAndReachTheFont() {
        Text text = Text.create("x").bold(true).strikethrough(true);
        text.color = java.awt.Color.RED;
        text.backgroundColor = java.awt.Color.WHITE;
        assertTrue(text.createFont().isStrikethru());
        assertTrue(text.createFont().isBold());
        // parseStyle fills the Text passed as its second argument from the style string: bold and
        // strikethrough return, while italic stays off.
        Text parsed = Text.parseStyle(text.getStyle(), new Text());
        assertTrue(parsed.bold && parsed.strikethrough && !parsed.italic);
        assertEquals(text.fontSize, parsed.fontSize);
        // with only some colours set, a style reads back too
        Text coloured = new Text().italic(true).color(java.awt.Color.RED);
        Text background = new Text().bold(true).backgroundColor(java.awt.Color.GREEN);
        for (Text t : java.util.Arrays.asList(new Text().bold(true), coloured, background)) {
            Text back = Text.parseStyle(t.getStyle(), new Text());
            assertEquals(t.getStyle(), back.getStyle());
            assertEquals(t.color, back.color);
            assertEquals(t.backgroundColor, back.backgroundColor);
        }
    }
}
