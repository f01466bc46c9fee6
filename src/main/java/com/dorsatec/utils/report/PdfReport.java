/*
 * Builds an A4 PDF with the iText (com.lowagie) library behind the Report interface, writing into
 * an in-memory buffer that create() turns into a file. open() must run first, because it builds
 * the Document and PdfWriter from the landscape flag and the margins. Tables go through one
 * pending PdfPTable: headers and their widths are collected first, init() builds the table from
 * them on the first added row or cell, and flush(), finishTable() or create() hand it to the
 * document. Paragraphs, spaces and separator lines flow into the document. Absolute text,
 * checkboxes, boxes, drawn lines, canvases and absolutely positioned images are placed at page
 * coordinates. Text objects carry the styling that getFont and getAlignment turn into iText fonts
 * and alignments.
 */
package com.dorsatec.utils.report;

import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.io.Buffer;
import com.dorsatec.utils.pdf.PdfUtils;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;
import com.lowagie.text.pdf.draw.LineSeparator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one open document and at most one pending table at a time, so it holds state between calls
 * and one instance serves one report.
 */
public class PdfReport implements Report {

    /**
     * Points per millimetre (72 points per inch divided by 25.4 mm per inch), used by mmFromTop
     * and mmFromLeft.
     */
    public static float POINT_MM_RATIO = 2.8346457f;
    
    /**
     * Side flags are distinct bits, so they can be OR-ed together into one mask.
     */
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int TOP = 1 << 0;
    public static final int BOTTOM = 1 << 1;
    
    private static final Logger log = LoggerFactory.getLogger(PdfReport.class);
    /**
     * Parallel to headerWidths: entry i of each describes column i of the next table init()
     * builds; both are cleared by flush().
     */
    private List<Text> headers = new ArrayList<Text>();
    private List<Float> headerWidths = new ArrayList<Float>();
    private PdfPTable table;
    private boolean fitTableToPage;
    private boolean keepTogether = false;
    private boolean applyHeaders = true;
    private boolean allowEmptyHeaders = true;
    private boolean landscape;
    /**
     * Percentage of the usable page width the table takes; addForm with a margin sets it to 100,
     * and it stays at 100 until changed again.
     */
    private float tableWidth = 95;
    /**
     * Base padding that the default cell and getCell derive their paddings from whenever the
     * explicit padding fields below are null.
     */
    private float cellPadding = 1;
    private float borderWidth = 0.1f;
    /**
     * Fallback for each of the four margin fields while that field is still null.
     */
    private float margins = 5;
    private float fontSize = 8;
    /**
     * Explicit per-side padding for getCell; null means derive the padding from cellPadding
     * instead.
     */
    private Float paddingRight;
    private Float paddingLeft;
    private Float paddingTop;
    private Float paddingBottom;
    private String font;
    private Float marginLeft;
    private Float marginRight;
    private Float marginTop;
    private Float marginBottom;
    /**
     * When non-null, every cell built by getCell gets this fixed height; minCellHeight works the
     * same way for a minimum height.
     */
    private Float fixedCellHeight;
    private Float minCellHeight;
    private Document document;
    /**
     * Receives the PDF bytes from the writer until create() reads them out.
     */
    private Buffer buffer;
    private PdfWriter writer;
    private Color borderColor = Color.BLACK;
    /**
     * Font for cells added through addCell(Object); set by init() from the font name, or bold
     * Helvetica when that name is not registered.
     */
    private Font cellFont;
    /**
     * Template for headers given as plain strings, and the source of the default header background
     * colour.
     */
    private Text header = new Text().fontSize(10).align("top left");

    public PdfReport() {

    }

    @Override
    public void open() {
        try {
            // Page size and orientation are fixed here, so setLandscape has to be called before
            // open().
            document = new Document(landscape ? PageSize.A4.rotate() : PageSize.A4);
            document.setMargins(getMarginLeft(), getMarginRight(), getMarginTop(), getMarginBottom());
            buffer = Buffer.create();
            writer = PdfWriter.getInstance(document, buffer.getOutputStream());
            document.open();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the pending table from the collected headers and must run after open(); the add
     * methods call it when table is null. With no headers it returns after setting cellFont and
     * leaves table null.
     */
    public void init() {
        try {

            if (!Utils.isEmpty(font) && FontFactory.contains(font)) {
                cellFont = FontFactory.getFont(font, fontSize);
            }
            else {
                cellFont = new Font(Font.HELVETICA, fontSize, Font.BOLD);
            }
            if (headers.isEmpty()) {
                return;
            }
            // One column per header, so each later row must supply headers.size() cells to
            // complete a row.
            table = new PdfPTable(headers.size());
            table.setKeepTogether(keepTogether);
            table.getDefaultCell().setTop(0);
            table.getDefaultCell().setLeft(0);
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
            table.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
            table.getDefaultCell().setBorderColor(borderColor);
            table.getDefaultCell().setBorderWidth(borderWidth);
            // With cellPadding 1 the top padding is 0 and the bottom padding is 3, so text sits
            // higher in the cell; any cellPadding of 0 or less gives a top padding of 0.
            float top = cellPadding > 0 ? (cellPadding - 1) : 0;
            table.getDefaultCell().setPaddingTop(top);
            float bottom = cellPadding + 2;
            table.getDefaultCell().setPaddingBottom(bottom);
            table.getDefaultCell().setPaddingRight(cellPadding);
            table.getDefaultCell().setPaddingLeft(cellPadding);

            if (!headerWidths.isEmpty()) {
                float[] widths = new float[headerWidths.size()];
                for (int i = 0; i < headerWidths.size(); i++) {
                    widths[i] = headerWidths.get(i);
                }
                // The widths are relative weights, so [1, 1, 2] gives the last column half the
                // table.
                table.setWidths(widths);
            }
            table.setWidthPercentage(tableWidth);
            table.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.setSpacingBefore(10f);
            table.setSpacingAfter(10f);
            // Marks the first row as a header, so iText repeats it on each page the table spans.
            if (isApplyHeaders()) {
                table.setHeaderRows(1);
            }

            // Ends true only when every header text is empty, as in the grid that
            // addEmptyGridLayout builds for addForm.
            boolean allEmpty = true;
            for (Text header : headers) {
                allEmpty = allEmpty && Utils.isEmpty(header.getText());
            }
            // All-empty headers are still added when allowEmptyHeaders is set, but as a collapsed,
            // zero-height row that only fixes the column layout.
            if (allowEmptyHeaders || !allEmpty) {
                for (Text header : headers) {
                    PdfPCell c = getCell(header);
                    if (!allEmpty) {
                        c.setBackgroundColor(header.getBackgroundColor());
                    }
                    else {
                        c.setPaddingTop(0);
                        c.setPaddingBottom(0);
                        c.setFixedHeight(0);
                        c.setBorder(header.getBorder());
                    }
                    table.addCell(c);
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers columns empty headers, taking one width from widths for each, so widths needs at
     * least columns entries.
     */
    public void addEmptyGridLayout(int columns, List<Float> widths) {
        for (int i = 0; i < columns; i++) {
            addHeader("", widths.get(i));
        }
    }

    /**
     * Gives every column the same weight of 1.
     */
    public void addForm(Text fontLabel, Text fontValue, int columns, List<Map<String, String>> fields) {
        List<Float> widths = new ArrayList<Float>();
        for (int i = 0; i < columns; i++) {
            widths.add(1f);
        }
        addForm(fontLabel, fontValue, columns, fields, widths);
    }

    public void addForm(Text fontLabel, Text fontValue, int columns, List<Map<String, String>> fields, List<Float> widths) {
        addForm(new Form().label(fontLabel).value(fontValue).columns(columns).fields(fields).widths(widths));
    }

    /**
     * Flushing first ends any pending table and clears its headers, so the form starts a table of
     * its own; y records the vertical position before the form so the border box can span it.
     */
    public void addForm(Form form) {
        flush();
        float y = getY();
        if (form.margin != null) {
            float total = 0;
            // Only a form with a margin is checked for widths summing to 100, since they are
            // rescaled against a full-width table.
            for (Float width : form.widths) {
                total += width;
            }
            if (total != 100) {
                throw new IllegalArgumentException("Widths must equal 100 but they equal " + total + " = " + form.widths);
            }
            tableWidth = 100;
            float ratio = ((float) form.width) / 100;
            // Inserting into form.widths changes the caller's list, so the same Form object cannot
            // be passed in twice.
            // The margin is in points, so the spacer takes its share of the page width in percent.
            form.widths.add(0, form.margin * 100f / getWidth());
            // Worked example: a page 595 points wide, a margin of 30 and a form width of 50 with
            // widths [50, 50]. The spacer is 30/595 ≈ 5.04%, the columns become 25 and 25, and the
            // balance column is 100 − 5.04 − 50 ≈ 44.96.
            float balance = tableWidth - form.widths.get(0);
            // Starts at 1 to skip the spacer column just inserted at index 0.
            for (int i = 1; i < form.widths.size(); i++) {
                float scaled = form.widths.get(i) * ratio;
                form.widths.set(i, scaled);
                balance -= scaled;
            }
            // The trailing column fills the rest of the full-width table and is never given a
            // cell, so it stays blank.
            form.widths.add(balance);
        }
        addEmptyGridLayout(form.widths.size(), form.widths);
        // form.columns counts label and value columns together, so a form of 4 columns holds 2
        // field pairs per row.
        int columnsPerForm = form.columns / 2;
        // A partial last row counts, so 5 fields with 2 pairs per row take 3 rows.
        int rows = (form.fields.size() + columnsPerForm - 1) / columnsPerForm;
        // Slots left null become blank cells, because addCell(Text) turns null into an empty Text.
        Text[][] table = new Text[rows][form.widths.size()];
        for (int i = 0; i < form.fields.size(); i++) {
            // Dividing with scale 3 and keeping the integer part gives the row: field 5 with 2
            // pairs per row is 2.500, so it goes to row 2, column 1.
            int row = new BigDecimal(i).divide(new BigDecimal(columnsPerForm), 3).intValue();
            int col = i % columnsPerForm;
            String label = "";
            String value = "";
            // Each map is read as one label-value pair; if it holds more entries, the last one
            // iterated wins.
            for (Map.Entry<String, String> field : form.fields.get(i).entrySet()) {
                label = field.getKey().toString();
                value = field.getValue().toString();
            }
            // Shifts each pair one column right, past the spacer column that a margin inserts.
            int offset = form.margin != null ? 1 : 0;
            table[row][col * 2 + offset] = form.label.clone(label);
            table[row][col * 2 + 1 + offset] = form.value.clone(value);
        }
        for (int row = 0; row < rows; row++) {
            // Each row array has one slot per grid column, so every call fills one whole table
            // row.
            addRow(table[row]);
        }
        flush();
        if (form.border != null) {
            // The box height is the distance the form moved down the page, from the old vertical
            // position to the current one. A form without a margin has none in its width.
            addBox(getMarginLeft(), getY(), (form.margin == null ? 0 : form.margin) + (form.width / 100f) * getWidth(), y - getY(), 1, form.border);
        }
    }

    @Override
    public void addHeader(String header, int width) {
        addHeader(header, (float) width);
    }

    public void addHeader(String header, float width) {
        addHeader(this.header.clone(header), width);
    }

    public void addHeader(Text header, int width) {
        addHeader(header, (float) width);
    }

    /**
     * A header without its own background takes the default header's background before it is
     * stored.
     */
    public void addHeader(Text header, float width) {
        if (Utils.isEmpty(header.getBackgroundColor())) {
            header.backgroundColor(this.header.getBackgroundColor());
        }
        headers.add(header.clone());
        headerWidths.add(width);
    }

    /**
     * Styles each value with t through addCell(t, val), so all cells of the row share one look.
     */
    public void addRow(Text t, String... values) {
        if (table == null) {
            init();
        }
        for (String val : values) {
            try {
                addCell(t, val);
            }
            catch (Exception e) {
                throw new RuntimeException();
            }
        }
    }

    public void addRow(final Text... values) {
        if (table == null) {
            init();
        }
        for (Text val : values) {
            try {
                addCell(val);

            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void addRow(Object... values) {
        if (table == null) {
            init();
        }
        for (Object val : values) {
            try {
                addCell(new Text(val == null ? "" : val.toString()));
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Keeps the headers, so the next add call rebuilds a new table with the same columns; flush()
     * clears them instead.
     */
    public void finishTable() {
        try {
            if (table != null) {
                document.add(table);
                table = null;
            }
        }
        catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears the headers as well, so the next table needs addHeader calls first; a table without
     * headers is never created.
     */
    public void flush() {
        try {
            if (table != null) {
                document.add(table);
            }
            table = null;
            headers.clear();
            headerWidths.clear();
        }
        catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the default cell, this applies per-text border colour and width, falling back to the
     * report's own values, and honours the explicit padding fields.
     */
    private PdfPCell getCell(Text t) {
        if (t == null) {
            return getCell(new Text());
        }
        PdfPCell c = new PdfPCell(new Phrase(t == null ? "" : t.getText(), getFont(t)));
        c.setHorizontalAlignment(getAlignment(t.getAlign()));
        // getAlignment returns one value, so the same constant is used for both horizontal and
        // vertical alignment.
        c.setVerticalAlignment(getAlignment(t.getAlign()));
        c.setBackgroundColor(t.getBackgroundColor());

        c.setBorderColor(Utils.def(t.getBorderColor(), borderColor));
        c.setBorderWidth(Utils.def(t.getBorderWidth(), borderWidth));
        c.setBorder(t.getBorder());
        if (paddingTop != null) {
            c.setPaddingTop(paddingTop);
        }
        else {
            float top = cellPadding > 0 ? (cellPadding - 1) : 0;
            c.setPaddingTop(top);
        }
        if (paddingBottom != null) {
            c.setPaddingBottom(paddingBottom);
        }
        else {
            float bottom = cellPadding + 2;
            c.setPaddingBottom(bottom);
        }
        c.setPaddingRight(paddingRight != null ? paddingRight : cellPadding);
        c.setPaddingLeft(paddingLeft != null ? paddingLeft : cellPadding);
        if (t.getColSpan() != null) {
            c.setColspan(t.getColSpan());
        }
        if (fixedCellHeight != null) {
            c.setFixedHeight(fixedCellHeight);
        }
        if (minCellHeight != null) {
            c.setMinimumHeight(minCellHeight);
        }
        return c;
    }

    /**
     * Puts the chunk inside a paragraph in a new cell, so the cell lays out in composite mode and
     * ignores the table's default cell settings.
     */
    public void addChunk(Chunk chunk) {
        if (table == null) {
            init();
        }
        try {
            Paragraph paragraph = new Paragraph();
            paragraph.add(chunk);
            PdfPCell cell = new PdfPCell();
            cell.addElement(paragraph);
            table.addCell(cell);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes its look from the table's default cell and cellFont, not from a Text, so it ignores
     * the report's per-cell padding and height settings.
     */
    public void addCell(Object val) {
        if (table == null) {
            init();
        }
        try {
            table.addCell(new Phrase(val != null ? val.toString() : "", cellFont));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The nested table fills a single cell of the pending table.
     */
    public void addCell(PdfPTable inner) {
        if (table == null) {
            init();
        }
        try {
            table.addCell(inner);
        }
        catch (Exception e) {
            throw new RuntimeException(e);

        }
    }

    public void addCell(Text font, String value) {
        addCell(font.clone(value));
    }

    public void addCell(Text text) {
        if (table == null) {
            init();
        }
        table.addCell(getCell(text));
    }

    /**
     * Width and height 0 leave the image at its natural size.
     */
    public void addImage(InputStream in, float x, float y) {
        addImage(in, x, y, 0, 0);
    }

    public void addImage(BufferedImage image, Number x, Number y, Number width, Number height) {
        try {
            Image img = Image.getInstance(image, null);
            addImage(img, x, y, width, height);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void addImage(InputStream in, Number x, Number y, Number width) {
        try {
            byte[] bytes = IOUtils.toByteArray(in);
            final Image image = Image.getInstance(bytes);
            // Height follows the aspect ratio: a 400×200 image drawn 100 wide gets ratio 0.25 and
            // height 50.
            float ratio = width.floatValue() / image.getWidth();
            addImage(image, x, y, width, image.getHeight() * ratio);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public void addImage(InputStream in, Number x, Number y, Number width, Number height) {
        try {
            byte[] bytes = IOUtils.toByteArray(in);
            final Image image = Image.getInstance(bytes);
            addImage(image, x, y, width, height);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An absolute position makes the image ignore the flowing content; width or height of zero or
     * less leaves that side unscaled.
     */
    private void addImage(Image image, Number x, Number y, Number width, Number height) {
        try {
            image.setSpacingAfter(5f);
            image.setAbsolutePosition(x.floatValue(), y.floatValue());
            if (width.floatValue() > 0) {
                image.scaleAbsoluteWidth(width.floatValue());
            }
            if (height.floatValue() > 0) {
                image.scaleAbsoluteHeight(height.floatValue());
            }
            document.add(image);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public File create() {
        try {
            // Adds the pending table first; without this its rows would never reach the page.
            if (table != null) {
                document.add(table);
            }
            // Closing finishes the PDF in the buffer, so nothing can be added after create().
            document.close();
            return FileUtils.toFile(buffer.get(), "pdf");
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * width and height are passed to setSimpleColumn as the upper-right corner, so they are page
     * coordinates, not sizes; the leading is 15.
     */
    public void addAbsoluteText(float x, float y, float width, float height, int space, float iLeft, float iRight, Text... texts) {
        final PdfContentByte cb = writer.getDirectContent();
        final ColumnText ct = new ColumnText(cb);
        ct.setSimpleColumn(x, y, width, height, 15, Element.ALIGN_LEFT);
        try {
            for (Text t : texts) {
                final Font font = getFont(t);
                final Chunk c = new Chunk(t.getText(), font);
                // A line spacing of 0 means use the font size as the paragraph's leading.
                final Paragraph p = new Paragraph(t.getLineSpacing() == 0 ? t.getFontSize() : t.getLineSpacing());
                p.setAlignment(getAlignment(t.getAlign()));
                p.setIndentationLeft(iLeft);
                p.setIndentationRight(iRight);
                p.add(c);
                p.setSpacingAfter(space);
                ct.addElement(p);
            }
            ct.go();
        }
        catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Needs at least one Text: the first one alone sets the paragraph's leading and alignment, the
     * later ones only add styled runs.
     */
    @Override
    public void addText(final Text... texts) {
        final Paragraph p = new Paragraph(texts[0].getLineSpacing() == 0 ? texts[0].getFontSize() : texts[0].getLineSpacing());
        p.setAlignment(getAlignment(texts[0].getAlign()));

        for (final Text t : texts) {
            final Font font = getFont(t);
            final Chunk c = new Chunk(t.getText(), font);

            // Indentation applies to the whole paragraph, so the last text with padding sets it.
            if (t.getPadding() != null) {
                p.setIndentationLeft(t.getPadding());
            }
            p.add(c);
        }
        try {
            document.add(p);
        }
        catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    public void addText(float x, float y, Text t) {
        addText(x, y, t, -1);
    }

    public void addText(float x, float y, Text t, float width) {
        PdfContentByte cb = this.writer.getDirectContent();
        final Font font = getFont(t);
        // The font is set on the content byte first, because getEffectiveStringWidth measures with
        // its current font and size.
        cb.setFontAndSize(font.getBaseFont(), t.getFontSize());
        // With width -1 the column is as wide as the measured text, so the text fits on one line;
        // a hundredth of a point more keeps float rounding in the layout from pushing the last
        // word onto a line of its own. The height is one font size below y. ColumnText lays out
        // without kerning, so the text is measured without it.
        float stringWidth = width == -1 ? cb.getEffectiveStringWidth(t.getText(), false) + 0.01f : width;

        ColumnText ct = new ColumnText(cb);
        ct.setSimpleColumn(x, y, x + stringWidth, y - t.getFontSize(), 15, Element.ALIGN_CENTER);
        try {
            final Chunk c = new Chunk(t.getText(), font);
            final Paragraph p = new Paragraph(t.getLineSpacing() == 0 ? t.getFontSize() : t.getLineSpacing());
            p.setAlignment(getAlignment(t.getAlign()));
            p.add(c);
            ct.addElement(p);
            ct.go();
        }
        catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * values holds pairs of label and flag, where a flag of "true" in any case checks the box.
     * Each pair moves 14 points down: pair 0 spans y to y-10, pair 1 spans y-14 to y-24. The
     * fields are read-only.
     */
    public void addCheckbox(Text text, float x, float y, final String name, final String... values) {
        try {
            PdfContentByte cb = this.writer.getDirectContent();
            for (int i = 0; i < values.length; i = i + 2) {
                float top = y - i * 7;
                float bottom = y - 10 - i * 7;
                float right = x + 11;
                Rectangle rect = new Rectangle(x, top, right, bottom);
                RadioCheckField check = new RadioCheckField(writer, rect, name + "_" + i, "On");
                check.setCheckType(RadioCheckField.TYPE_CROSS);
                check.setBorderColor(Color.BLACK);
                check.setBorderWidth(0.5f);
                check.setChecked(values[i + 1].equalsIgnoreCase("true"));
                check.setOptions(RadioCheckField.READ_ONLY);
                writer.addAnnotation(check.getCheckField());

                // label text next to the checkbox
                cb.beginText();
                Font font = getFont(text);
                cb.setFontAndSize(font.getBaseFont(), text.getFontSize());
                cb.showTextAligned(Element.ALIGN_LEFT, values[i], x + 20, y - 8 - i * 7, 0);
                cb.endText();
            }
        }
        catch (Exception e) {
            // Failures are only logged, so a broken checkbox does not stop the report.
            log.error("failed to add checkbox annotations", e);
        }
    }

    /**
     * x and y are the lower-left corner, with width and height extending right and up.
     */
    public void addBox(float x, float y, float width, float height, float border, Color color) {
        try {
            PdfContentByte cb = this.writer.getDirectContent();
            cb.setLineWidth(border);
            cb.rectangle(x, y, width, height); //x, y, width, height
            cb.setColorStroke(color);
            cb.stroke();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Values that are not Text get a new Text copying font's styling; the inner cells lose their
     * borders, and ascender and descender padding is on so the text sits on real font metrics.
     */
    public void addTableAsCell(Text font, float[] widths, Object... values) {
        PdfPTable inner = new PdfPTable(widths);
        for (Object value : values) {
            Text text;
            if (value instanceof Text) {
                text = ((Text) value);
            }
            else {
                text = new Text().text(value == null ? "" : value.toString()).font(font.getFont()).fontSize(font.getFontSize()).align(font.getAlign()).bold(font.isBold()).italic(font.isItalic()).backgroundColor(font.getBackgroundColor()).strikethrough(font.isStrikethrough()).colSpan(font.getColSpan());
            }
            PdfPCell cell = getCell(text);
            cell.setBorder(0);
            cell.setUseAscender(true);
            cell.setUseDescender(true);
            inner.addCell(cell);

        }
        addCell(inner);
    }

    /**
     * Aligns the values under one another after the longest key; with keys "a" and "name",
     * maxWidth is 4 and each key plus ":  " is padded to 9 characters, while continuation lines
     * get 10 spaces. The alignment holds only in a monospaced font.
     */
    public void addTextTable(Text t, Map<String, String> table) {
        int maxWidth = 0;
        for (String key : table.keySet()) {
            maxWidth = Math.max(maxWidth, key.length());
        }
        for (String key : table.keySet()) {
            String val = table.get(key);
            val = val.replaceAll("\n", "\n" + StringUtils.repeat(" ", maxWidth + 6));
            addText(t.text(StringUtils.rightPad(key + ":  ", maxWidth + 5) + val));
        }
    }

    /**
     * Builds a one-column, one-cell table with white borders and flushes it at once. The cell is
     * made while the colour is still white, so it takes white borders unless text sets its own;
     * restoring the colour afterwards keeps later tables unchanged.
     */
    public void addTableHeader(Text text) {
        Color color = borderColor;
        setBorderColor(Color.WHITE);
        addHeader("", 100);
        addCell(text);
        flush();
        setBorderColor(color);
    }

    @Override
    public void addSpace(int amount) {
        Paragraph p = new Paragraph();
        p.setSpacingAfter(amount);
        try {
            document.add(p);
        }
        catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An empty font name falls back to Helvetica; the style keywords are joined into one string
     * for Font.setStyle(String).
     */
    private Font getFont(final Text t) {
        final Font font = new Font(PdfUtils.getFont(Utils.isEmpty(t.getFont()) ? "Helvetica" : t.getFont()));
        String style = "";
        if (t.isBold()) {
            style += " bold";
        }
        if (t.isItalic()) {
            style += "italic";
        }
        if (t.isUnderline()) {
            style += "underline";
        }
        if (t.isStrikethrough()) {
            style += " line-through";
        }
        font.setStyle(style);
        if (t.getColor() != null) {
            font.setColor(t.getColor());
        }
        font.setSize(t.getFontSize());
        return font;
    }

    @Override
    public void addLine() {
        try {
            // A 0.5-point grey rule across the full width, set 3 points below the baseline of the
            // current line.
            document.add(new LineSeparator(0.5f, 100, Color.gray, Element.ALIGN_CENTER, -3));
        }
        catch (DocumentException e) {
            throw new RuntimeException();
        }
    }

    /**
     * Draws a rectangle outline of height lineWidth, not a stroked line of that thickness.
     */
    public void addLine(float x, float y, float width, float lineWidth) {
        PdfContentByte content = writer.getDirectContent();
        content.setColorFill(Color.black);
        content.rectangle(x, y, width, lineWidth);
        content.stroke();
    }

    public void addLineFixedPos(float x, float y, float width) {
        final PdfContentByte cb = writer.getDirectContent();
        cb.setLineWidth(0.5f);
        cb.setColorStroke(Color.GRAY);
        cb.moveTo(x, y);
        cb.lineTo(x + width, y);
        cb.stroke();
    }

    /**
     * Margins changed after open() are applied to the document here and take effect on the pages
     * that follow.
     */
    public void addNewPage() {
        document.newPage();
    }

    public float getLeft() {
        return document.left();
    }

    public float getWidth() {
        return document.getPageSize().getWidth();
    }

    public float getHeight() {
        return document.getPageSize().getHeight();
    }

    @Deprecated
    public float getRight() {
        return getX();
    }

    public float getX() {
        return document.right();
    }

    /**
     * Current vertical position on the page in points, measured up from the bottom edge, so it
     * shrinks as content is added.
     */
    public float getY() {
        return this.writer.getVerticalPosition(true);
    }

    /**
     * The first keyword found wins, in the order center, right, left, middle, top, bottom: "middle
     * right" gives ALIGN_RIGHT and "top left" gives ALIGN_LEFT. Null or unmatched text falls back
     * to the result for "top left".
     */
    public int getAlignment(String align) {
        if (align == null) {
            align = "top left";
        }
        if (align.contains("center")) {
            return Element.ALIGN_CENTER;
        }
        if (align.contains("right")) {
            return Element.ALIGN_RIGHT;
        }
        if (align.contains("left")) {
            return Element.ALIGN_LEFT;
        }
        if (align.contains("middle")) {
            return Element.ALIGN_MIDDLE;
        }
        if (align.contains("top")) {
            return Element.ALIGN_TOP;
        }
        if (align.contains("bottom")) {
            return Element.ALIGN_BOTTOM;
        }
        return getAlignment("top left");
    }

    public int getHorizontalAlignment(String align) {
        return getAlignment(align);
    }

    public int getVerticalAlignment(String align) {
        return getAlignment(align);
    }

    public boolean isApplyHeaders() {
        return this.applyHeaders;
    }

    public void setApplyHeaders(final boolean applyHeaders) {
        this.applyHeaders = applyHeaders;
    }

    public void setPadding(final float padding) {
        this.paddingBottom = padding;
        this.paddingTop = padding;
        this.paddingLeft = padding;
        this.paddingRight = padding;
    }

    public void setPaddingBottom(final float paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setPaddingTop(final float paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setPaddingLeft(final float paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingRight(final float paddingRight) {
        this.paddingRight = paddingRight;
    }

    public String getFont() {
        return this.font;
    }

    @Override
    public void setFont(String font) {
        this.font = font;
    }

    @Override
    public float getTableWidth() {
        return this.tableWidth;
    }

    public void setHeader(Text header) {
        this.header = header;
    }

    @Override
    public void setTableWidth(final float tableWidth) {
        this.tableWidth = tableWidth;
    }

    @Override
    public Color getHeaderColor() {
        return header.getBackgroundColor();
    }

    @Override
    @Deprecated
    public void setHeaderColor(final Color headerColor) {
        header.backgroundColor(headerColor);
    }

    public Font getHeaderFont() {
        return getFont(header);
    }

    @Deprecated
    public void setHeaderFont(String font, int size) {
        header.font(font).fontSize(size);
    }

    @Override
    public Color getBorderColor() {
        return this.borderColor;
    }

    @Override
    public void setBorderColor(final Color borderColor) {
        this.borderColor = borderColor;
    }

    public boolean isFitTableToPage() {
        return fitTableToPage;
    }

    public void setFitTableToPage(boolean fitTableToPage) {
        this.fitTableToPage = fitTableToPage;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public float getMargins() {
        return margins;
    }

    @Override
    public void setMargins(float margins) {
        // Stores the shared fallback and also sets all four sides explicitly, overriding any
        // earlier per-side margins.
        this.margins = margins;
        setMargins(margins, margins, margins, margins);
    }

    public void setMargins(float left, float right, float top, float bottom) {
        this.marginLeft = left;
        this.marginRight = right;
        this.marginTop = top;
        this.marginBottom = bottom;
        _setMargins();
    }

    /**
     * Before open() there is no document yet, so the margins are only stored and open() applies
     * them.
     */
    private void _setMargins() {
        if (document != null) {
            document.setMargins(getMarginLeft(), getMarginRight(), getMarginTop(), getMarginBottom());
        }
    }

    public float getMarginLeft() {
        return marginLeft == null ? margins : marginLeft;
    }

    public void setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
        _setMargins();
    }

    public float getMarginRight() {
        return marginRight == null ? margins : marginRight;
    }

    public void setMarginRight(float marginRight) {
        this.marginRight = marginRight;
        _setMargins();
    }

    public float getMarginTop() {
        return marginTop == null ? margins : marginTop;
    }

    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop;
        _setMargins();
    }

    public float getMarginBottom() {
        return marginBottom == null ? margins : marginBottom;
    }

    public void setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
        _setMargins();
    }

    public float getCellPadding() {
        return cellPadding;
    }

    public void setCellPadding(float cellPadding) {
        this.cellPadding = cellPadding;
    }

    public Float getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingRight(Float paddingRight) {
        this.paddingRight = paddingRight;
    }

    public Float getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingLeft(Float paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public Float getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(Float paddingTop) {
        this.paddingTop = paddingTop;
    }

    public Float getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(Float paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public float getFontSize() {
        return fontSize;
    }

    @Override
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Takes a whole percentage, unlike setTableWidth, and sets the same field.
     */
    public void setWidthPercentage(int tableWidth) {
        this.tableWidth = tableWidth;
    }

    public void setMinCellHeight(Float minCellHeight) {
        this.minCellHeight = minCellHeight;
    }

    public void setFixedCellHeight(Float fixedCellHeight) {
        this.fixedCellHeight = fixedCellHeight;
    }

    public void setAllowEmptyHeaders(boolean allowEmptyHeaders) {
        this.allowEmptyHeaders = allowEmptyHeaders;
    }

    public boolean isKeepTablesTogether() {
        return keepTogether;
    }

    public void setKeepTablesTogether(boolean keepTables) {
        this.keepTogether = keepTables;
    }

    /**
     * Converts a distance in mm from the top of an A4 page (297 mm tall) into a point y-coordinate
     * from the bottom: 10 mm gives (297 − 10) × 2.8346 ≈ 813.5 points.
     */
    public static float mmFromTop(final int y) {
        return 297 * POINT_MM_RATIO - y * POINT_MM_RATIO;
    }

    public static float mmFromLeft(final int x) {
        return x * POINT_MM_RATIO;
    }

    /**
     * Space left in points between the current position and the bottom margin before content wraps
     * to a new page.
     */
    public float getAvailableHeight() {
        return writer.getDirectContent().getPdfDocument().getVerticalPosition(true) - document.bottomMargin();
    }

    /**
     * The drawing function paints into a Graphics2D over a new template; dispose() is what writes
     * that drawing into the template, so it must come before the template is used.
     */
    public PdfTemplate createCanvas(float width, float height, Consumer<Graphics2D> drawFunc) {
        PdfTemplate tpl = writer.getDirectContent().createTemplate(width, height);
        Graphics2D graphics = tpl.createGraphics(width, height);
        drawFunc.accept(graphics);
        graphics.dispose();
        return tpl;
    }

    /**
     * Places the template with its lower-left corner at x, y; one template can be placed several
     * times.
     */
    public void addCanvas(float x, float y, PdfTemplate tpl) {
        writer.getDirectContent().addTemplate(tpl, x, y);
    }
}
