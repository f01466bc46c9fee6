/*
 * Holds the settings for rendering a form: field maps, column count, label and value text styles,
 * border colour, column widths, margin and overall width. Fluent methods return this for chaining
 * and bean accessors mirror them. The package-private fields let code in the same package read the
 * settings directly.
 */
package com.dorsatec.utils.report;

import java.awt.Color;
import java.util.List;
import java.util.Map;

public class Form {
    List<Map<String, String>> fields;
    int columns;
    Text label;
    Text value;
    Color border;
    List<Float> widths;
    Integer margin;
    /**
     * Defaults to 100 when never set; the other settings start as null or zero.
     */
    Float width = 100f;

    public Form fields(List<Map<String, String>> fields) {
        this.fields = fields;
        return this;
    }

    public Form columns(int columns) {
        this.columns = columns;
        return this;
    }

    public Form label(Text text) {
        label = text;
        return this;
    }

    public Form value(Text text) {
        value = text;
        return this;
    }

    public Form border(Color border) {
        this.border = border;
        return this;
    }

    /**
     * The list is kept by reference, not copied, so later changes made by the caller show through.
     */
    public Form widths(List<Float> widths) {
        this.widths = widths;
        return this;
    }

    public Form margin(int height) {
        this.margin = height;
        return this;
    }

    public Form width(float width) {
        this.width = width;
        return this;
    }

    public Float getWidth() {
        return width;
    }

    public void setWidth(Float width) {
        this.width = width;
    }

    /**
     * margin is an Integer that starts null, so calling this before margin() or setMargin() throws
     * NullPointerException on unboxing.
     */
    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public List<Float> getWidths() {
        return widths;
    }

    public void setWidths(List<Float> widths) {
        this.widths = widths;
    }

    public List<Map<String, String>> getFields() {
        return fields;
    }

    public void setFields(List<Map<String, String>> fields) {
        this.fields = fields;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public Text getLabel() {
        return label;
    }

    public void setLabel(Text label) {
        this.label = label;
    }

    public Text getValue() {
        return value;
    }

    public void setValue(Text value) {
        this.value = value;
    }

    public Color getBorder() {
        return border;
    }

    public void setBorder(Color border) {
        this.border = border;
    }
}
