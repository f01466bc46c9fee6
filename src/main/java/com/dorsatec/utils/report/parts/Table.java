/*
 * Builds an OpenPDF PdfPTable from header Text columns and cell values, and draws all its rows at
 * an absolute position. The PdfPTable is created lazily by table() on the first cell added or on
 * write. Cells are styled from Text objects, so alignment, colours, border and padding come from
 * the Text, while fixed and minimum heights come from the table. Rows can come from maps keyed by
 * header text or from a JSON list of such maps.
 */
package com.dorsatec.utils.report.parts;

import com.dorsatec.utils.Utils;
import com.dorsatec.utils.serialize.SerializeUtils;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Table extends ContentPart<Table> {
    /**
     * Header definitions in order; their count fixes the column count and their widths the
     * relative column widths.
     */
    public List<Text> columns;
    public Float fixedCellHeight, minCellHeight;
    public boolean keepTogether = false;
    public Text font, headerFont;
    /**
     * Transient, so it is not serialised; built once by table().
     */
    transient PdfPTable table;

    public Table() {
        columns = new ArrayList<>();
        font = Text.create(null);
        // Header style: Helvetica 14 with colour black and background blue, in the order
        // parseStyle reads it.
        headerFont = Text.style("Helvetica 14 black blue");
    }


    public Table cellFont(Text font) {
        this.font = font;
        return this;
    }

    public Table headerFont(Text font) {
        this.headerFont = font;
        return this;
    }

    public Table header(Text text) {
        //text string is header name
        columns.add(text);
        return this;
    }

    public Table header(String name, int width) {
        // The header copies headerFont's style as it is now, so set headerFont before calling
        // this.
        columns.add(headerFont.clone(name).width(width));
        return this;
    }

    public Table fixedCellHeight(Float fixedCellHeight) {
        this.fixedCellHeight = fixedCellHeight;
        return this;
    }

    public Table minCellHeight(Float minCellHeight) {
        this.minCellHeight = minCellHeight;
        return this;
    }

    private PdfPTable table() {
        // The cached table is returned as is, so headers, widths or fonts changed after the first
        // cell or write do not reach it.
        if (table != null) return table;

        table = new PdfPTable(columns.size());
        table.setKeepTogether(keepTogether);
        // Styles the table's default cell from the cell font; PdfPTable uses the default cell as
        // the template for cells it creates itself, such as nested tables.
        getCell(font, table.getDefaultCell());
        table.setKeepTogether(keepTogether);

        if (!columns.isEmpty()) {
            float[] widths = new float[columns.size()];
            // Each header's width must be set, since a null width fails on unboxing. Widths are
            // relative, so 100 and 300 give a quarter and three quarters of the total.
            for (int i = 0; i < columns.size(); i++) widths[i] = columns.get(i).width;

            try {
                table.setWidths(widths);
            } catch (DocumentException e) {
                throw new RuntimeException(e);
            }
        }
        // The table width must be set before the first cell is added; a null width fails on
        // unboxing.
        table.setTotalWidth(width);

        // left align the table
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setSpacingBefore(10f);
        table.setSpacingAfter(10f);
        // A header row is added only when some header has non-empty text; when all are empty the
        // columns still size the table but no row is added.
        boolean allEmpty = columns.stream().allMatch(it -> Utils.isEmpty(it.text));
        if (!allEmpty) {
            table.setHeaderRows(1);
            for (Text header : columns) {
                // Header text and width come from the column and the style from headerFont, so a
                // header Text's own font settings are not used here.
                PdfPCell c = getCell(headerFont.clone(header.text).width(header.width));
                // Each header cell gets the header font's border.
                headerFont.border.apply(c);
                table.addCell(c);
            }
        }

        return table;
    }

    private PdfPCell getCell(Text t) {
        // A null Text is replaced with a default one.
        if (t == null) return getCell(new Text());
        PdfPCell cell = new PdfPCell(new Phrase(t.text, t.createFont()));
        return getCell(t, cell);
    }

    @Override
    public boolean isEmpty() {
        // Empty until table() has run and at least one row exists; the header row counts.
        return table == null || table.getRows().isEmpty();
    }

    @Override
    public void write(PdfContentByte contentByte) {
        PdfContentByte[] content = PdfPTable.beginWritingRows(contentByte);

        // Rows 0 to -1 means all rows, drawn with the table's top-left corner at x, y, so both
        // must be set.
        this.table().writeSelectedRows(0, -1, x, y, content);

        PdfPTable.endWritingRows(content);
    }

    /**
     * Each value becomes a cell styled like t.
     */
    public Table add(Text t, String... values) {
        for (String val : values) try {
            addCell(t, val);
        } catch (Exception e) {
            throw new RuntimeException();
        }
        return this;
    }

    public Table add(Text... values) {
        for (Text val : values) try {
            addCell(val);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return this;
    }

    /**
     * A Child adds its owner through addCell(Object), a Text is used as is, and any other value
     * becomes a plain Text of its string form without the table's cell font; null becomes an empty
     * string.
     */
    public Table add(Object... values) {
        for (Object val : values) try {
            if (val instanceof Child<?>) addCell(((Child) val).getOwner());
            else if (val instanceof Text) addCell((Text) val);
            else addCell(new Text(val == null ? "" : val.toString()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /**
     * Copies a Text's alignment, background, border, padding and column span onto a cell. The
     * table-wide heights come last and apply to every cell, headers included.
     */
    private PdfPCell getCell(Text t, PdfPCell c) {
        c.setHorizontalAlignment(t.getHorizontalAlignment());
        c.setVerticalAlignment(t.getVerticalAlignment());
        c.setBackgroundColor(t.backgroundColor);
        t.border.apply(c);
        t.padding.apply(c);
        if (t.colSpan != null) c.setColspan(t.colSpan);
        if (fixedCellHeight != null) c.setFixedHeight(fixedCellHeight);
        if (minCellHeight != null) c.setMinimumHeight(minCellHeight);
        return c;
    }

    public Table addCell(Object val) {
        if (val instanceof Text) return addCell((Text) val);
        // Non-Text values take the cell font's style; null becomes an empty string, which
        // Text.clone(String) keeps as is.
        return addCell(font.clone(val != null ? val.toString() : ""));
    }

    public Table addCell(PdfPTable inner) {
        try {
            table().addCell(inner);
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Table addCell(Text font, String value) {
        addCell(font.clone(value));
        return this;
    }

    public Table addCell(Text text) {
        table().addCell(getCell(text));
        return this;
    }

    public Table add(Map row) {
        // Adds one cell per header in column order, looked up by header text; a missing key gives
        // null, which becomes an empty cell.
        for (Text header : columns)
            addCell(row.get(header.text));
        return this;
    }

    public Table addRows(String json) {
        // The JSON must be a list of objects; each becomes one row through add(Map).
        List<Map> rows = (List<Map>) SerializeUtils.deserialize(List.class, json);
        rows.forEach(this::add);
        return this;
    }

    public String toJSON() {
        return SerializeUtils.serialize(this);
    }

    public static Table fromJSON(String json) {
        return (Table) SerializeUtils.deserialize(Table.class, json);
    }
}
