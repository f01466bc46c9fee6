/*
 * Draws an unfilled rectangle outline at the part's position and size, with a configurable stroke
 * colour and line width; rectangle() is the only factory.
 */
package com.dorsatec.utils.report.parts;

import com.dorsatec.utils.Utils;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;

public class Shape extends ContentPart<Shape> {

    //    General options
    public float lineWidth = 1.0f;
    public Color color = Color.BLACK;

    public Shape color(String color) {
        this.color = Utils.colorFromString(color);
        return this;
    }

    public Shape lineWidth(float width) {
        this.lineWidth = width;
        return this;
    }

    public static Shape rectangle() {
        return new Shape();
    }

    @Override
    public boolean isEmpty() {
        // A shape never counts as empty.
        return false;
    }

    @Override
    public void write(PdfContentByte cb) {
        // Saving and restoring the graphics state keeps this colour and line width from affecting
        // later drawing.
        cb.saveState();
        // Only the outline is drawn, in the shape's colour.
        cb.setColorStroke(this.color);
        cb.setLineWidth(this.lineWidth);
        // x, y, width and height must all be set; a null Float fails on unboxing.
        cb.rectangle(this.x, this.y, this.width, this.height);
        cb.stroke();
        cb.restoreState();
    }
}
