/*
 * Models a styled piece of text that either fills a table cell, through createFont and the
 * alignment getters used by Table, or is drawn on its own at a position as a ColumnText paragraph.
 * Style can be set with fluent setters or read from and written to a compact string such as
 * "Helvetica 14 black blue;bold". Each Text is created with its own padding Box and Border, and
 * clone copies both, so copies can be restyled independently.
 */
package com.dorsatec.utils.report.parts;

import com.dorsatec.utils.Utils;
import com.dorsatec.utils.pdf.PdfUtils;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;

import java.awt.Color;

public class Text extends ContentPart<Text> {
    public String text;
    public String font = "Helvetica";
    public Color color;
    public String align;
    /**
     * Font size in points. It is also the default line spacing and the minimum column height in
     * write.
     */
    public int fontSize = 12;
    /**
     * Read as a percent: write divides it by 100, so 50 gives half fill opacity, and null leaves
     * opacity unchanged.
     */
    public Integer opacity;
    public boolean italic, bold, underline, strikethrough;
    public Color backgroundColor;
    /**
     * Null keeps the cell's default span.
     */
    public Integer colSpan;
    /**
     * Zero means fontSize is used as the leading.
     */
    public int lineSpacing;
    /**
     * Padding starts with all sides null, so apply and write leave it out.
     */
    public Box<Text> padding = new Box<>(this);
    public Border<Text> border = new Border<>(this);

    public static Text create(String text) {
        Text t = new Text();
        t.text = text;
        return t;
    }

    public Text() {
        //json serialize
    }

    public Text(String text) {
        this.text = text;
    }

    /**
     * Table uses this as the relative column width, and write uses it as the column width.
     */
    public Text width(int width) {
        this.width = (float) width;
        return this;
    }

    public Text opacity(Integer opacity) {
        this.opacity = opacity;
        return this;
    }

    public Text text(String text) {
        this.text = text;
        return this;
    }

    public Text font(String font) {
        this.font = font;
        return this;
    }

    public Text fontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public Text italic(boolean italic) {
        this.italic = italic;
        return this;
    }

    public Text bold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public Text underline(boolean underline) {
        this.underline = underline;
        return this;
    }

    public Text strikethrough(boolean strikethrough) {
        this.strikethrough = strikethrough;
        return this;
    }

    public Text align(String align) {
        this.align = align;
        return this;
    }

    public int getVerticalAlignment() {
        // A null align is stored as "top", so this getter changes the field.
        if (align == null) align = "top";
        // Middle is checked first, so "top middle" gives middle; a value with none of the three
        // words gives top.
        if (align.contains("middle")) return Element.ALIGN_MIDDLE;
        else if (align.contains("top")) return Element.ALIGN_TOP;
        else if (align.contains("bottom")) return Element.ALIGN_BOTTOM;
        return Element.ALIGN_TOP;
    }

    public int getHorizontalAlignment() {
        // Keywords are matched anywhere in align, so "center middle" gives centre, and center wins
        // over right.
        if (align == null) return Element.ALIGN_LEFT;
        else if (align.contains("center")) return Element.ALIGN_CENTER;
        else if (align.contains("right")) return Element.ALIGN_RIGHT;
        return Element.ALIGN_LEFT;
    }

    Font createFont() {
        // An empty or null font name falls back to Helvetica.
        Font _font = new Font(PdfUtils.getFont(Utils.isEmpty(font) ? "Helvetica" : font));
        String style = "";
        if (bold) style += " bold";
        if (italic) style += "italic";
        if (underline) style += "underline";
        if (strikethrough) style += " line-through";
        _font.setStyle(style);
        if (color != null) _font.setColor(color);
        _font.setSize(fontSize);
        return _font;
    }

    public Text color(String color) {
        this.color = Utils.colorFromString(color);
        return this;
    }

    public Text color(Color color) {
        this.color = color;
        return this;
    }

    public Text backgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public Text backgroundColor(String backgroundColor) {
        this.backgroundColor = Utils.colorFromString(backgroundColor);
        return this;
    }

    public Text colSpan(Integer colSpan) {
        this.colSpan = colSpan;
        return this;
    }

    public Text lineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
        return this;
    }

    /**
     * Adopts the given border, makes this text its owner, and returns the border so its setters
     * can follow.
     */
    public Border<Text> border(Border border) {
        this.border = border;
        this.border.owner = this;
        return border;
    }


    /**
     * Replaces any existing border with a fresh default one and returns it.
     */
    public Border<Text> border() {
        this.border = new Border<>(this);
        return border;
    }

    public Text clone(String text) {
        // A null text becomes a single space.
        return this.clone().text(text == null ? " " : text);
    }

    public Text clone() {
        // Width, height, position, page and opacity are not copied, so the clone starts with them
        // null or at their defaults. Border and padding are copied, so restyling the clone leaves
        // this text unchanged.
        Text clone = new Text();
        clone.border = this.border.clone();
        clone.padding = this.padding.clone();
        clone.text = this.text;
        clone.font = this.font;
        clone.color = this.color;
        clone.align = this.align;
        clone.fontSize = this.fontSize;
        clone.italic = this.italic;
        clone.bold = this.bold;
        clone.underline = this.underline;
        clone.strikethrough = this.strikethrough;
        clone.backgroundColor = this.backgroundColor;
        clone.colSpan = this.colSpan;
        clone.lineSpacing = this.lineSpacing;

        return clone;
    }

    @Override
    public String toString() {
        return "Text{" +
                "text='" + text + '\'' +
                ", font='" + font + '\'' +
                ", colour='" + color + '\'' +
                ", backgroundColor=" + backgroundColor +
                '}';
    }

    @Override
    public boolean isEmpty() {
        // Null or empty text counts as empty.
        return Utils.isEmpty(text);
    }


    public static Text parse(String text, String style) {
        Text t = Text.create(text);
        return parseStyle(style, t);
    }

    public static Text style(String style) {
        // Gives a Text with empty text and only the style applied, used as a template to clone.
        return parse("", style);
    }

    /**
     * Gives a string in the same order parseStyle reads: font, size, colour ("-" for none when a
     * background follows) and background, then the flags after a ';'.
     */
    public String getStyle() {
        // With font Helvetica, size 12, no colours, bold and italic, this gives "Helvetica 12;
        // bold italic".
        String style = "";
        if (font != null) style += font;
        style += " " + fontSize;
        // The colour slot is filled with "-" when only a background is set, so the background
        // still lands in the fourth slot.
        if (color != null || backgroundColor != null) style += " " + (color == null ? "-" : Utils.colorToString(this.color));
        if (backgroundColor != null)
            style += " " + Utils.colorToString(this.backgroundColor);
        String flags = "";
        if (bold) flags += " bold";
        if (italic) flags += " italic";
        if (underline) flags += " underline";
        if (strikethrough) flags += " strikethrough";
        return flags.isEmpty() ? style : style + ";" + flags;
    }

    public static Text parseStyle(String style, Text t) {
        // A null or empty style leaves t unchanged.
        if (Utils.isEmpty(style)) return t;
        // Only the part before the first ';' is read by position, split on single spaces into
        // font, size, colour and background.
        String[] _font = style.split(";")[0].split(" ");
        t.font = _font[0];
        // A non-numeric size throws NumberFormatException.
        if (_font.length > 1) t.fontSize = Integer.valueOf(_font[1]);
        // "-" in the colour slot leaves color as it was.
        if (_font.length > 2 && !_font[2].equals("-")) {
            t.color = Utils.colorFromString(_font[2]);
        }
        if (_font.length > 3)
            t.backgroundColor = Utils.colorFromString(_font[3]);
        // Flags are searched in the whole lower-cased string, so a flag word before the ';' also
        // sets it. Each flag that is not found is reset to false, overwriting any earlier value.
        style = style.toLowerCase();
        t.bold = style.contains("bold");
        t.italic = style.contains("italic");
        t.underline = style.contains("underline");
        t.strikethrough = style.contains("strikethrough");

        return t;
    }

    @Override
    public void write(PdfContentByte cb) {
        Font font = createFont();

        // The graphics state is saved and restored, so the opacity stays with this text.
        cb.saveState();
        // The base font comes from createFont, used at this text's own size.
        cb.setFontAndSize(font.getBaseFont(), fontSize);
        if (opacity != null) {
            PdfGState opac = new PdfGState();
            // An opacity of 40 gives a fill opacity of 0.4.
            opac.setFillOpacity(opacity / 100f);
            cb.setGState(opac);
        }

        // Without a positive width, the column is as wide as the text (measured without kerning,
        // as ColumnText lays it out, and a hundredth of a point more against float rounding);
        // left padding widens it, so 100 plus a padding of 5 gives 105.
        float stringWidth = width != null && width > 0 ? width : cb.getEffectiveStringWidth(text, false) + 0.01f;
        if (padding.left != null) stringWidth += padding.left;
        ColumnText ct = new ColumnText(cb);

        // Top padding moves the column down, so it is space above the first line.
        float top = padding.top != null ? padding.top : 0;
        // The lower edge is y minus the top padding, and the upper edge adds the larger of
        // fontSize and height to that. With y 700, fontSize 12, no height and top padding 4, the
        // column spans 696 to 708.
        ct.setSimpleColumn(x, y - top,
                x + stringWidth, y + Math.max(fontSize, height == null ? 0 : height) - top);
        try {
            Chunk c = new Chunk(text, font);

            // Leading is lineSpacing, or fontSize when lineSpacing is 0.
            Paragraph p = new Paragraph(lineSpacing == 0 ? fontSize : lineSpacing);
            p.setAlignment(getHorizontalAlignment());
            // Left padding both widens the column above and indents the paragraph by the same
            // amount, so the text keeps its measured width inside.
            if (padding.left != null) p.setIndentationLeft(padding.left);
            if (padding.right != null) p.setIndentationRight(padding.right);

            p.add(c);
            ct.addElement(p);
            // go() lays the paragraph out inside the column; text that does not fit is not drawn.
            ct.go();
            cb.restoreState();

        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }
}
