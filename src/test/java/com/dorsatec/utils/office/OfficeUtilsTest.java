/*
 * Builds Word, Excel and OpenDocument files in memory and checks OfficeUtils against them. It
 * covers filling merge fields, inserting an image, placing a body into a letterhead and extracting
 * plain text. docx assembles a document from raw paragraph XML, run wraps text in a single run,
 * workbook writes one cell to either workbook kind, and odt writes a minimal OpenDocument zip by
 * hand. Each helper returns a fresh in-memory stream, so every OfficeUtils call gets its own
 * unread input.
 */
package com.dorsatec.utils.office;

import static org.junit.Assert.*;

import com.dorsatec.StorageStream;
import com.dorsatec.utils.OfficeUtils;
import com.dorsatec.utils.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OfficeUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The namespace declaration is repeated on each paragraph so every fragment unmarshals on its
     * own.
     */
    private static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

    private static InputStream docx(String... paragraphsXml) throws Exception {
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        for (String p : paragraphsXml) {
            // Each argument becomes one paragraph appended to the body of a new, otherwise empty
            // package.
            pkg.getMainDocumentPart().getContent().add(XmlUtils.unmarshalString("<w:p " + W + ">" + p + "</w:p>"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkg.save(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static String run(String text) {
        // Text goes in unescaped, so callers must not pass markup characters such as < or &.
        return "<w:r><w:t>" + text + "</w:t></w:r>";
    }

    @Test
    public void wordDocumentsAreMerged() throws Exception {
        // The field result «name» is only a placeholder; mergeFields must replace it with the map
        // value Alice.
        InputStream letter = docx(run("Dear ") + "<w:fldSimple w:instr=\" MERGEFIELD name \">" + run("«name»") + "</w:fldSimple>");
        String merged = OfficeUtils.extractText("letter.docx", OfficeUtils.mergeFields(letter, Utils.toMap("name", "Alice")));
        assertTrue(merged, merged.contains("Dear Alice"));

        File png = tmp.newFile("logo.png");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        InputStream withImage = OfficeUtils.mergeImage(docx(run("Body")), png, OfficeUtils.JUSTIFY_CENTER, OfficeUtils.IMAGE_PLACEMENT_TOP, 1000000);
        WordprocessingMLPackage pkg = WordprocessingMLPackage.load(withImage);
        assertTrue(pkg.getParts().getParts().values().stream().anyMatch(part -> part instanceof BinaryPartAbstractImage));
        // The body holds the original paragraph plus the one carrying the image, two elements in
        // all.
        assertEquals(2, pkg.getMainDocumentPart().getContent().size());

        // The letterhead is kept as bytes so the supplier below can hand out a new stream each
        // time it is called.
        final byte[] head = readAll(docx(run("Letterhead placeholder")));
        // the body's image comes along with its content
        InputStream body = OfficeUtils.mergeImage(docx(run("The letter body")), png, OfficeUtils.JUSTIFY_CENTER, OfficeUtils.IMAGE_PLACEMENT_TOP, 1000000);
        // The result must carry the body's text, drop the letterhead's placeholder, and keep the
        // body's image.
        byte[] combined = readAll(OfficeUtils.mergeLetterHead(body, new StorageStream(() -> new ByteArrayInputStream(head), null, head.length)));
        String text = OfficeUtils.extractText("combined.docx", new ByteArrayInputStream(combined));
        assertTrue(text, text.contains("The letter body") && !text.contains("Letterhead placeholder"));
        pkg = WordprocessingMLPackage.load(new ByteArrayInputStream(combined));
        // The first r:embed id in the merged body must resolve, through the main part's
        // relationships, to an image part. A relationship left behind in the body package would
        // not resolve here and would fail the check.
        java.util.regex.Matcher embed = java.util.regex.Pattern.compile("r:embed=\"([^\"]+)\"")
                .matcher(XmlUtils.marshaltoString(pkg.getMainDocumentPart().getJaxbElement(), true, true));
        assertTrue(embed.find());
        assertTrue(pkg.getMainDocumentPart().getRelationshipsPart().getPart(embed.group(1)) instanceof BinaryPartAbstractImage);
    }

    private static byte[] readAll(InputStream in) {
        return com.dorsatec.utils.io.IO.getBytes(in);
    }

    private static InputStream workbook(Workbook workbook) throws Exception {
        // Both workbook kinds get the same single cell, so one expected string covers both
        // formats.
        workbook.createSheet("Sheet").createRow(0).createCell(0).setCellValue("cell text");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static InputStream odt(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        byte[] mimetype = "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);
        ZipEntry entry = new ZipEntry("mimetype");
        // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
        // rejects it. The OpenDocument format also wants this mimetype entry first and
        // uncompressed.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(mimetype.length);
        CRC32 crc = new CRC32();
        crc.update(mimetype);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(mimetype);
        zip.putNextEntry(new ZipEntry("content.xml"));
        // content.xml holds a single paragraph, and no manifest is written.
        zip.write(("<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" "
                + "xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\">"
                + "<office:body><office:text><text:p>" + text + "</text:p></office:text></office:body></office:document-content>")
                .getBytes(StandardCharsets.UTF_8));
        zip.close();
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void textIsExtractedFromOfficeFormats() throws Exception {
        assertTrue(OfficeUtils.extractText("a.docx", docx(run("word text"))).contains("word text"));
        assertTrue(OfficeUtils.extractText("a.xlsx", workbook(new XSSFWorkbook())).contains("cell text"));
        // the legacy binary formats go through the same parser as .doc
        assertTrue(OfficeUtils.extractText("a.xls", workbook(new HSSFWorkbook())).contains("cell text"));
        assertTrue(OfficeUtils.extractText("a.odt", odt("open text")).contains("open text"));
        // Input that is not a document yields an empty string rather than an exception.
        assertEquals("", OfficeUtils.extractText("a.docx", new ByteArrayInputStream("not a document".getBytes())));
    }
}
