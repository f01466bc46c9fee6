/*
 * Holds four optional Float values, one per side, used as cell padding by Text and as border
 * widths by Border. A null side means unset: apply skips it and leaves that cell padding as it
 * was.
 */
package com.dorsatec.utils.report.parts;

import com.lowagie.text.pdf.PdfPCell;

public class Box<T> implements Child<T> {
    /**
     * Shared instance with no owner and all sides null; the Object cast selects the owner
     * constructor.
     */
    public static final Box NULL = new Box((Object) null);

    public transient T owner;
    public Float top, bottom, left, right;

    public Box(T t) {
        owner = t;
    }

    /**
     * Sets all four sides to def, with no owner.
     */
    public Box(Float def) {
        this(null, def);
    }

    public Box(T owner, Float def) {
        this.owner = owner;
        left = def;
        right = def;
        bottom = def;
        top = def;
    }

    public Box left(float left) {
        this.left = left;
        return this;
    }

    public Box right(float right) {
        this.right = right;
        return this;
    }

    public Box top(float top) {
        this.top = top;
        return this;
    }

    public Box bottom(float bottom) {
        this.bottom = bottom;
        return this;
    }

    void apply(PdfPCell c) {
        if (top != null) c.setPaddingTop(top);
        if (bottom != null) c.setPaddingBottom(bottom);
        if (right != null) c.setPaddingRight(right);
        if (left != null) c.setPaddingLeft(left);
    }

    @Override
    public Box<T> clone() {
        // A fresh box with the same owner and side values; Float values are immutable, so edits to
        // the copy stay separate.
        Box<T> b = new Box<>(this.owner);
        b.right = this.right;
        b.left = this.left;
        b.bottom = this.bottom;
        b.top = this.top;
        return b;
    }

    @Override
    public T getOwner() {
        return owner;
    }
}
