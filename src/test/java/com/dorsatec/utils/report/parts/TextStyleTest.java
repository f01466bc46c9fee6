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
        Text parsed = Text.parseStyle(text.getStyle(), new Text());
        assertTrue(parsed.bold && parsed.strikethrough && !parsed.italic);
        assertEquals(text.fontSize, parsed.fontSize);
    }
}
