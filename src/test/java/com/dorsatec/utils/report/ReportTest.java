/*
 * Checks the report builders end to end. A PdfReport is filled with a table, text, forms, a
 * checkbox, shapes, an image and a canvas, then written to a file. That file is read back three
 * ways: as extracted text, as raw bytes and as the first page's content operators. A CSVReport is
 * compared line by line, and standalone parts are overlaid on a blank one-page PDF. The two
 * helpers reduce a written PDF either to its text, with whitespace folded, or to page 1's content
 * stream, which the regular expressions match against.
 */
package com.dorsatec.utils.report;

import static org.junit.Assert.*;

import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.io.IO;
import com.dorsatec.utils.pdf.PdfUtils;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfTemplate;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ReportTest {

    private static String text(File pdf) throws Exception {
        // Folding every run of whitespace into one space lets cells split over lines, such as
        // "Name" and "City", match as one phrase in reading order.
        return PdfUtils.extractText(new FileInputStream(pdf)).replaceAll("\\s+", " ");
    }

    private static String content(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getPath());
        // ISO-8859-1 maps each byte to exactly one char, so the operators such as "re", "RG" and
        // "Tm" come through intact for the regex checks.
        String content = new String(reader.getPageContent(1), "ISO-8859-1");
        reader.close();
        return content;
    }

    @Test
    public void pdfReportsHoldTablesTextFormsAndDrawings() throws Exception {
        PdfReport report = new PdfReport();
        // The calls run in order: open first, then the adds, then create, which returns the
        // written file.
        report.open();
        // Two headers of width 50 make a two-column table, so the cells that follow fill rows of
        // two.
        report.addHeader("Name", 50);
        report.addHeader("City", 50);
        report.addRow("Ann", "Durban");
        // Styled Text cells keep their words: "Gone" is struck through and still extracts as
        // "Gone".
        report.addRow(new Text("Bob"), new Text("Gone").strikethrough(true));
        // plain cells take the report's cell font
        report.addCell((Object) "Cy");
        // The (Object) cast selects the Object overload of addCell, and these two cells make the
        // third row "Cy Paris" before finishTable.
        report.addCell((Object) "Paris");
        report.finishTable();
        report.addText(new Text("A paragraph"));
        // LinkedHashMap keeps insertion order, and the text check expects the single entry as
        // "Total: 42", with key and value joined by a colon.
        report.addTextTable(new Text(), new LinkedHashMap<>(com.dorsatec.utils.Utils.toMap("Total", "42")));
        List<Map<String, String>> fields = new ArrayList<>();
        fields.add(com.dorsatec.utils.Utils.toMap("Field", "Value"));
        fields.add(com.dorsatec.utils.Utils.toMap("Other", "Thing"));
        // a third field on a row of its own
        fields.add(com.dorsatec.utils.Utils.toMap("Phone", "555-0101"));
        // The three one-entry maps must come out as label then value, in list order, within the
        // four-column form.
        report.addForm(new Text(), new Text(), 4, fields);
        // a framed form without a margin, on a report whose margins were never set
        report.addForm(new Form().label(new Text()).value(new Text()).columns(4).fields(fields)
                .widths(Arrays.asList(1f, 1f, 1f, 1f)).border(Color.BLUE));
        report.addText(100, 100, new Text("Hello world").fontSize(12));
        report.addCheckbox(new Text(), 300, 200, "agree", "Agree", "true");
        report.addBox(50, 50, 100, 20, 1, Color.RED);
        report.addLine(50, 40, 100, 1);
        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        report.addImage(image, 400, 400, 20, 20);
        // createCanvas hands the lambda a graphics context on a 50 by 50 template, here drawing
        // one diagonal line, and addCanvas places the template at 400,300.
        PdfTemplate canvas = report.createCanvas(50, 50, g -> g.drawLine(0, 0, 50, 50));
        report.addCanvas(400, 300, canvas);
        File pdf = report.create();

        String text = text(pdf);
        assertTrue(text, text.contains("Name City Ann Durban Bob Gone Cy Paris"));
        assertTrue(text, text.contains("A paragraph") && text.contains("Total: 42"));
        assertTrue(text, text.contains("Field Value Other Thing Phone 555-0101"));
        // the whole string, not only the words that fit a kerned width
        assertTrue(text, text.contains("Hello world"));
        assertTrue(text, text.contains("Agree"));
        // Reading the whole file as ISO-8859-1 exposes the font names written into it, such as
        // /Helvetica-Bold.
        String fonts = new String(IO.getBytes(new FileInputStream(pdf)), "ISO-8859-1");
        // table cells use the bold default cell font
        assertTrue(fonts.contains("/Helvetica-Bold"));
        // the frame starts at the default left margin
        assertTrue(content(pdf).matches("(?s).*\n5 [0-9.]+ 595 [0-9.]+ re\n0 0 1 RG.*"));
        // The checkbox is the only AcroForm field, so the form fields and text add none.
        assertEquals(1, new PdfReader(pdf.getPath()).getAcroFields().getFields().size());

        // a margin in points indents the form by about that much
        PdfReport indented = new PdfReport();
        indented.open();
        // Only the first field is used, so this form holds one label and value pair across two
        // 50-wide columns, with a 30-point margin.
        indented.addForm(new Form().label(new Text()).value(new Text()).columns(2).fields(fields.subList(0, 1))
                .widths(new ArrayList<>(Arrays.asList(50f, 50f))).margin(30));
        // The expected x of 35.5 lies past the 5-point default left margin plus the 30-point
        // margin.
        assertTrue(content(indented.create()).contains("1 0 0 1 35.5 "));
    }

    @Test
    public void csvReportsWriteRows() throws Exception {
        CSVReport report = new CSVReport();
        report.open();
        report.addHeader("Name", 10);
        report.addHeader("City", 10);
        report.addRow("Ann", "Durban");
        report.addRow("Bob", "Cape Town");
        File csv = report.create();
        // Every field is wrapped in double quotes and joined by commas without spaces, so "Cape
        // Town" keeps its space. Header widths leave no trace in the file.
        assertEquals(Arrays.asList("\"Name\",\"City\"", "\"Ann\",\"Durban\"", "\"Bob\",\"Cape Town\""), FileUtils.readLines(csv));
    }

    @Test
    public void overlaysDrawPartsOnExistingPages() throws Exception {
        // The parts classes are named in full because a plain Text in this package refers to the
        // report's own Text class.
        com.dorsatec.utils.report.parts.Text label = com.dorsatec.utils.report.parts.Text.create("Hello world").position(72, 700);
        com.dorsatec.utils.report.parts.Text faded = com.dorsatec.utils.report.parts.Text.create("Faded").align("right").width(200).opacity(50).position(72, 650);
        // A top padding of 20 moves the text down, from y 650 to the 630 that the Tm check
        // expects.
        faded.padding.top = 20f;
        com.dorsatec.utils.report.parts.Table table = new com.dorsatec.utils.report.parts.Table();
        table.width(200).position(100, 600);
        table.header("Col", 1);
        // The border colour set on the table font shows up later as the red stroke operator "1 0 0
        // RG".
        table.font.border.color(Color.RED);
        table.addCell((Object) "cell");
        // A round trip through toJSON and fromJSON must keep the column's header text.
        com.dorsatec.utils.report.parts.Table copy = com.dorsatec.utils.report.parts.Table.fromJSON(table.toJSON());
        assertEquals("Col", copy.columns.get(0).text);
        // The hex colour becomes the green stroke "0 1 0 RG", and size with position gives the
        // rectangle "300 300 200 50 re".
        com.dorsatec.utils.report.parts.Shape box = com.dorsatec.utils.report.parts.Shape.rectangle().color("#00FF00").size(200f, 50f).position(300, 300);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        // One image comes from encoded PNG bytes and the next from an in-memory BufferedImage, and
        // each must become its own XObject on the page.
        com.dorsatec.utils.report.parts.Image picture = new com.dorsatec.utils.report.parts.Image(new java.io.ByteArrayInputStream(png.toByteArray()))
                .size(20f, 20f).position(400, 400);
        com.dorsatec.utils.report.parts.Image drawn = new com.dorsatec.utils.report.parts.Image(new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB))
                .size(20f, 20f).position(450, 400);
        // overlay draws all six parts onto the single blank page, and toFile writes the resulting
        // bytes to a file with the pdf extension.
        File pdf = FileUtils.toFile(PDF.overlay(PdfUtils.blankPdf(1), Arrays.asList(label, faded, table, box, picture, drawn)), "pdf");

        String text = text(pdf);
        assertTrue(text, text.contains("Hello world") && text.contains("Col") && text.contains("cell"));
        // both images, from a stream and decoded
        assertEquals(2, new PdfReader(pdf.getPath()).getPageN(1).getAsDict(com.lowagie.text.pdf.PdfName.RESOURCES).getAsDict(com.lowagie.text.pdf.PdfName.XOBJECT).size());
        String content = content(pdf);
        // the cell's own red border, and the green rectangle 200 wide and 50 high
        assertTrue(content, content.contains("1 0 0 RG"));
        assertTrue(content, content.contains("0 1 0 RG") && content.contains("300 300 200 50 re"));
        // right-aligned in its 200 points, 20 points lower, and its opacity ends with it
        assertTrue(content, content.matches("(?s).*gs\nBT\n1 0 0 1 2[0-9.]+ 630 Tm\n.*\\(Faded\\)Tj\nET\nQ\n.*"));
    }
}
