/*
 * Carries a piece of text with its display style: font, size, colours, alignment, emphasis flags,
 * column span, border, padding and line spacing. Each property has a bean getter and setter plus a
 * fluent method that returns this. clone copies every field, so one styled template can be reused
 * for many values. The deprecated colour methods convert to and from strings through Utils.
 */
package com.dorsatec.utils.report;

import com.dorsatec.utils.Utils;

import java.awt.Color;

public class Text {

  public Text() {
  }

  /**
   * Only sets the text; every style field keeps its declared default, such as Helvetica at size
   * 12.
   */
  public Text(String text) {
    this.text = text;
  }

  private String text;
  private String font = "Helvetica";
  private Color color;
  private String align;
  private int fontSize = 12;
  private boolean italic;
  private boolean bold;
  private boolean underline;
  private boolean strikethrough;
  private Color backgroundColor;
  /**
   * These are boxed so they can stay null when never set, unlike the primitive fields, which
   * always hold a value.
   */
  private Integer colSpan;
  private Float borderWidth;
  private Color borderColor;
  private Float padding;
  private int lineSpacing;
  private int border = 15;

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public boolean isUnderline() {
    return underline;
  }

  public void setUnderline(boolean underline) {
    this.underline = underline;
  }

  public String getAlign() {
    return align;
  }

  public void setAlign(String align) {
    this.align = align;
  }

  public Integer getColSpan() {
    return colSpan;
  }

  public void setColSpan(Integer colSpan) {
    this.colSpan = colSpan;
  }

  public Color getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(Color backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public String getFont() {
    return font;
  }

  public void setFont(String font) {
    this.font = font;
  }

  public int getFontSize() {
    return fontSize;
  }

  public void setFontSize(int fontSize) {
    this.fontSize = fontSize;
  }

  public boolean isItalic() {
    return italic;
  }

  public void setItalic(boolean italic) {
    this.italic = italic;
  }

  public boolean isBold() {
    return bold;
  }

  public void setBold(boolean bold) {
    this.bold = bold;
  }

  @Deprecated
  public String getColour() {
    return Utils.colorToString(color);
  }

  public Color getColor() {
    return color;
  }

  @Deprecated
  public void setColour(String colour) {
    // Parses the string with Utils.colorFromString; getColour formats the colour back with
    // Utils.colorToString.
    this.color = Utils.colorFromString(colour);
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public boolean isStrikethrough() {
    return strikethrough;
  }

  public void setStrikethrough(boolean strikethrough) {
    this.strikethrough = strikethrough;
  }

  public Text text(String text) {
    // Stores null as is, unlike clone(String), which turns null into a space.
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

  @Deprecated
  public Text colour(String colour) {
    this.color = Utils.colorFromString(colour);
    return this;
  }

  public Text color(Color color) {
    // Delegates to the deprecated colour(Color), which sets the same field.
    return colour(color);
  }

  @Deprecated
  public Text colour(Color colour) {
    this.color = colour;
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

  public Text borderWidth(Float borderWidth) {
    this.borderWidth = borderWidth;
    return this;
  }

  public Text borderColor(Color borderColor) {
    this.borderColor = borderColor;
    return this;
  }

  public Text lineSpacing(int lineSpacing) {
    this.lineSpacing = lineSpacing;
    return this;
  }

  public Text border(int border) {
    this.border = border;
    return this;
  }

  public Float getBorderWidth() {
    return borderWidth;
  }

  public void setBorderWidth(Float borderWidth) {
    this.borderWidth = borderWidth;
  }

  public Color getBorderColor() {
    return borderColor;
  }

  public void setBorderColor(Color borderColor) {
    this.borderColor = borderColor;
  }

  public Text clone(String text) {
    // A null text becomes a single space instead of null; clone(null) yields a Text whose text is
    // " " and whose style matches this one.
    return clone().text(text == null ? " " : text);
  }

  public Text padding(Number padding) {
    // Accepts any Number and stores its float value, so padding(3) stores 3.0f; a null argument
    // throws NullPointerException.
    this.padding = padding.floatValue();
    return this;
  }

  public Float getPadding() {
    return padding;
  }

  public void setPadding(Float padding) {
    this.padding = padding;
  }

  public int getLineSpacing() {
    return lineSpacing;
  }

  public void setLineSpacing(int lineSpacing) {
    this.lineSpacing = lineSpacing;
  }

  public int getBorder() {
    return border;
  }

  public void setBorder(int border) {
    this.border = border;
  }

  @Override
  public Text clone() {
    // Builds a new Text field by field instead of calling Object.clone, so any field added to the
    // class must be copied here too, or clones fall back to its default.
    Text t = new Text();
    t.text = text;
    t.font = font;
    // Colour objects are shared between the original and the copy, not duplicated.
    t.color = color;
    t.align = align;
    t.fontSize = fontSize;
    t.italic = italic;
    t.bold = bold;
    t.underline = underline;
    t.strikethrough = strikethrough;
    t.backgroundColor = backgroundColor;
    t.colSpan = colSpan;
    t.borderColor = borderColor;
    t.borderWidth = borderWidth;
    t.padding = padding;
    t.lineSpacing = lineSpacing;
    t.border = border;

    return t;
  }

  @Override
  public String toString() {
    // Only the text, font, colour and background colour appear here; the other style fields are
    // left out.
    return "Text{" +
        "text='" + text + '\'' +
        ", font='" + font + '\'' +
        ", colour='" + color + '\'' +
        ", backgroundColor=" + backgroundColor +
        '}';
  }
}
