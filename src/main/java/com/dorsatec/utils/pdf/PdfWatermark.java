/*
 * Mutable settings for one watermark: text or image, font, color, size, rotation, opacity,
 * placement, margin, box size, border and target page. Fields start with defaults, and bean
 * validation annotations put ranges on some of them. Each setting can be written through a void
 * setter or through a fluent method that returns this; both write the same field, so the two
 * styles can be mixed. PdfUtils passes instances to PdfWatermarker, which reads them through the
 * getters.
 */
package com.dorsatec.utils.pdf;

import java.awt.image.BufferedImage;

import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.hibernate.validator.constraints.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfWatermark {
	private static final Logger log = LoggerFactory.getLogger(PdfWatermark.class);
	private @NotEmpty String color = "C0C0C0";
	private @NotEmpty String font = "Courier";
	/**
	 * The ranges hold only when a validator runs; the setters store any value, e.g. fontSize(100)
	 * is kept as is.
	 */
	private @NotNull @Range(min = 6, max = 72) Integer fontSize = 12;
	private @NotNull @Range(min = -360, max = 360) Integer rotation = 0;
	private @NotNull @Range(min = 20, max = 100) Integer opacity = 60;
	private boolean bold = false;
	private boolean italic = false;
	private boolean multiLine = false;
	private String coordinateUnit = "mm";
	private String string;
	@Transient
	private BufferedImage image;
	/**
	 * alignment and attachment are also set through horizontal() and vertical().
	 */
	private @NotEmpty String alignment = "LEFT";
	private @NotEmpty String attachment = "BOTTOM";
	private String position = "UNDER";
	/**
	 * A null x or y means no coordinate is set; both Integer and Float writers exist.
	 */
	private Float x;
	private Float y;
	private Integer margin = 3;
	private Float width;
	private Float height;
	private Integer border;
	private Integer page;

	public String getColor() {
		return this.color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Integer getFontSize() {
		return this.fontSize;
	}

	public void setFontSize(Integer fontSize) {
		this.fontSize = fontSize;
	}

	public Integer getRotation() {
		return this.rotation;
	}

	public void setRotation(Integer rotation) {
		this.rotation = rotation;
	}

	public Integer getOpacity() {
		return this.opacity;
	}

	public void setOpacity(Integer opacity) {
		this.opacity = opacity;
	}

	public String getString() {
		return this.string;
	}

	public void setString(String string) {
		this.string = string;
	}

	public boolean isBold() {
		return this.bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public PdfWatermark multiLine(boolean multiLine) {
		this.multiLine = multiLine;
		return this;
	}

	public boolean isMultiLine() {
		return this.multiLine;
	}

	public void setMultiLine(boolean multiLine) {
		this.multiLine = multiLine;
	}

	public PdfWatermark italic() {
		setItalic(true);
		return this;
	}

	public PdfWatermark bold() {
		setBold(true);
		return this;
	}

	public boolean isItalic() {
		return this.italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public String getAlignment() {
		return this.alignment;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	public String getAttachment() {
		return this.attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public String getFont() {
		return this.font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public String getPosition() {
		return this.position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public Float getX() {
		return this.x;
	}

	/**
	 * A null Integer stays null here, unlike x(Integer), which unboxes it.
	 */
	public void setX(Integer x) {
		this.x = (x == null ? null : x.floatValue());
	}

	public Float getY() {
		return this.y;
	}

	public void setY(Integer y) {
		this.y = (y == null ? null : y.floatValue());
	}

	public void setX(Float x) {
		this.x = x;
	}

	public void setY(Float y) {
		this.y = y;
	}

	public PdfWatermark border(Integer border) {
		this.border = border;
		return this;
	}

	public Integer getBorder() {
		return this.border;
	}

	public void setBorder(Integer border) {
		this.border = border;
	}

	/**
	 * The primitive float is boxed to Float, so this writer cannot clear the width to null;
	 * setWidth(null) can.
	 */
	public PdfWatermark width(float width) {
		this.width = width;
		return this;
	}

	public PdfWatermark height(float height) {
		this.height = height;
		return this;
	}

	public Float getWidth() {
		return this.width;
	}

	public void setWidth(Float width) {
		this.width = width;
	}

	public Float getHeight() {
		return this.height;
	}

	public void setHeight(Float height) {
		this.height = height;
	}

	public String getCoordinateUnit() {
		return this.coordinateUnit;
	}

	public void setCoordinateUnit(String coordinateUnit) {
		this.coordinateUnit = coordinateUnit;
	}

	public PdfWatermark coordinateUnit(String unit) {
		setCoordinateUnit(unit);
		return this;
	}

	public Integer getMargin() {
		return this.margin;
	}

	public void setMargin(Integer margin) {
		this.margin = margin;
	}

	public BufferedImage getImage() {
		return this.image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	public PdfWatermark color(String color) {
		this.color = color;
		return this;
	}

	public PdfWatermark font(String font) {
		this.font = font;
		return this;
	}

	public PdfWatermark fontSize(Integer fontSize) {
		this.fontSize = fontSize;
		return this;
	}

	public PdfWatermark rotation(Integer rotation) {
		this.rotation = rotation;
		return this;
	}

	public PdfWatermark opacity(Integer opacity) {
		this.opacity = opacity;
		return this;
	}

	public PdfWatermark string(String string) {
		this.string = string;
		return this;
	}

	public PdfWatermark image(BufferedImage image) {
		this.image = image;
		return this;
	}

	public PdfWatermark alignment(String alignment) {
		this.alignment = alignment;
		return this;
	}

	public PdfWatermark attachment(String attachment) {
		this.attachment = attachment;
		return this;
	}

	public PdfWatermark position(String position) {
		this.position = position;
		return this;
	}

	/**
	 * Needs a non-null argument, because floatValue() is called on it.
	 */
	public PdfWatermark x(Integer x) {
		this.x = x.floatValue();
		return this;
	}

	public PdfWatermark y(Integer y) {
		this.y = y.floatValue();
		return this;
	}

	public PdfWatermark x(Float x) {
		this.x = x;
		return this;
	}

	public PdfWatermark y(Float y) {
		this.y = y;
		return this;
	}

	public PdfWatermark margin(Integer margin) {
		this.margin = margin;
		return this;
	}

	/**
	 * Writes the attachment field, the same one setAttachment writes.
	 */
	public PdfWatermark vertical(String vertical) {
		setAttachment(vertical);
		return this;
	}

	/**
	 * Writes the alignment field, the same one setAlignment writes.
	 */
	public PdfWatermark horizontal(String horizontal) {
		setAlignment(horizontal);
		return this;
	}

	/**
	 * The int is boxed, so this writer cannot clear the page; setPage(null) can.
	 */
	public PdfWatermark page(int page) {
		setPage(page);
		return this;
	}

	public Integer getPage() {
		return this.page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	@Override
	public String toString() {
		// Shows only page, coordinates, size and text; color, font and the other settings are left
		// out.
		return "PdfWatermark[" + this.page + ":" + this.x + "," + this.y + ":" + this.width + "x" + this.height + " = " + this.string + "]";
	}
}
