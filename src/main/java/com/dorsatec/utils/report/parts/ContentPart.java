/*
 * Base for drawable parts: holds size, position and page, with fluent setters that return the
 * concrete subtype T, and leaves drawing and the emptiness check to subclasses. The Number
 * overloads convert to float and call the Float versions.
 */
package com.dorsatec.utils.report.parts;

import com.lowagie.text.pdf.PdfContentByte;

public abstract class ContentPart<T extends ContentPart> {
    public Float width, height;
    public Float x, y;
    /**
     * Defaults to page 1.
     */
    public Integer page = 1;

    public T height(Number height) {
        // A null Number throws NullPointerException here, while the Float overload stores null.
        return height(height.floatValue());
    }

    public T height(Float height) {
        this.height = height;
        // Unchecked cast, correct only when T is the subclass itself, as in Image extends
        // ContentPart<Image>.
        return (T) this;
    }

    public T width(Number width) {
        return width(width.floatValue());
    }


    public T width(Float width) {
        this.width = width;
        return (T) this;
    }

    public T size(Float width, Float height) {
        this.width = width;
        this.height = height;
        return (T) this;
    }

    public T position(Number x, Number y) {
        return position(x.floatValue(), y.floatValue());
    }

    public T position(Float x, Float y) {
        this.x = x;
        this.y = y;
        return (T) this;
    }

    public T page(Integer page) {
        this.page = page;
        return (T) this;
    }

    public abstract void write(PdfContentByte contentByte);

    public abstract boolean isEmpty();
}
