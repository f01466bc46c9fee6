/*
 * Describes a cell border as one colour plus four per-side widths held in a Box, and copies it
 * onto an OpenPDF PdfPCell. Its setters return the border so calls can be chained. The owner field
 * names the element the border belongs to, and Table.add(Object...) uses that owner when it is
 * handed a border.
 */
package com.dorsatec.utils.report.parts;

import com.dorsatec.utils.Utils;
import com.lowagie.text.pdf.PdfPCell;

import java.awt.Color;

/**
 * Border that will be applied to all sides. (Used for table cells/text elements)
 */
public class Border<T> implements Cloneable, Child<T> {
    /**
     * Marked transient, which keeps it out of standard serialisation; Text.border(Border)
     * reassigns it.
     */
    public transient T owner;
    public Color color = Color.black;
    public Box<T> widths;

    public Border(T owner) {
        this.owner = owner;
        // Every side starts at 0.05, so a new border draws a thin line on all four sides.
        this.widths = new Box<T>(owner, 0.05f);
    }

    public Border color(Color color) {
        this.color = color;
        return this;
    }

    public Border color(String color) {
        this.color = Utils.colorFromString(color);
        return this;
    }


    /**
     * Replaces the whole Box with all four sides set to width, so any per-side widths set earlier
     * are lost.
     */
    public Border width(float width) {
        this.widths = new Box<T>(owner, width);
        return this;
    }

    public Box<T> widths() {
        return widths;
    }


    /**
     * A null colour leaves the cell's borders as they are. A side with a positive width gets that
     * width and the colour; a null or non-positive side is coloured white instead, so with top 1,
     * bottom 0, left and right 1 the bottom edge is white.
     */
    public void apply(PdfPCell c) {
        if (color == null) return;

        if (widths.top != null && widths.top > 0) {
            c.setBorderWidthTop(widths.top);
            c.setBorderColorTop(color);
        } else {
            c.setBorderColorTop(Color.white);
        }

        if (widths.bottom != null && widths.bottom > 0) {
            c.setBorderWidthBottom(widths.bottom);
            c.setBorderColorBottom(color);
        } else {
            c.setBorderColorBottom(Color.white);
        }

        if (widths.left != null && widths.left > 0) {
            c.setBorderWidthLeft(widths.left);
            c.setBorderColorLeft(color);
        } else {
            c.setBorderColorLeft(Color.white);
        }

        if (widths.right != null && widths.right > 0) {
            c.setBorderWidthRight(widths.right);
            c.setBorderColorRight(color);
        } else {
            c.setBorderColorRight(Color.white);
        }

    }

    @Override
    public Border clone() {
        // The copy gets its own Box, so changing its widths leaves this border unchanged; the
        // owner is shared.
        Border b = new Border(owner);
        b.color = this.color;
        b.widths = this.widths.clone();
        return b;
    }

    @Override
    public T getOwner() {
        return owner;
    }
}
