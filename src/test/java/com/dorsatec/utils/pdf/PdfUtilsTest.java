/*
 * Exercises PdfUtils on generated PDFs: inspection, signatures, page transforms, security,
 * rendering to images and watermarks. pages writes a blank document whose pages read as page 1,
 * page 2 and so on. text extracts a file's text with whitespace runs collapsed, so most assertions
 * compare against strings like page 1 page 2 page 3. The signed and linked files are produced
 * directly with the lowagie iText API and then read back through PdfUtils.
 */
package com.dorsatec.utils.pdf;

import static org.junit.Assert.*;

import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.io.IO;
import com.dorsatec.utils.test.Certs;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdfUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String text(File pdf) throws Exception {
        // Collapsing every whitespace run to one space makes the comparison independent of the
        // line breaks between pages.
        return PdfUtils.extractText(new FileInputStream(pdf)).replaceAll("\\s+", " ");
    }

    private static File pages(int count) {
        // The generated bytes are stored as a .pdf file, so a test can pass the File itself or
        // open fresh streams on it.
        return FileUtils.toFile(PdfUtils.blankPdf(count), "pdf");
    }

    @Test
    public void inspect() throws Exception {
        File three = pages(3);
        assertTrue(PdfUtils.isValid(three));
        assertFalse(PdfUtils.isValid(FileUtils.toFile("not a pdf", "pdf")));
        assertEquals(3, PdfUtils.getPageCount(new FileInputStream(three)));
        // Called with no count, blankPdfData gives a single page.
        assertEquals(1, PdfUtils.getPageCount(new ByteArrayInputStream(PdfUtils.blankPdfData())));
        assertEquals("page 1 page 2 page 3", text(three));
        assertFalse(PdfUtils.isEncrypted(new FileInputStream(three)));
        assertFalse(PdfUtils.isCertified(new FileInputStream(three)));

        PDDocument doc = PDDocument.load(PdfUtils.blankPdf());
        PDPage page = (PDPage) doc.getDocumentCatalog().getAllPages().get(0);
        page.setRotation(90);
        // With a rotation of 90 the reported width comes from the media box height, because the
        // page is turned on its side.
        Page size = PdfUtils.getPageSize(page);
        assertEquals(page.findMediaBox().getHeight(), size.width, 0.01);
        doc.close();

        File linked = tmp.newFile("linked.pdf");
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(linked));
        document.open();
        com.lowagie.text.Chunk link = new com.lowagie.text.Chunk("a link");
        link.setAnchor("http://example.com/doc");
        document.add(new Paragraph(link));
        document.close();
        // The anchor becomes a link annotation, and its URI is the only link in the file.
        assertEquals(Arrays.asList("http://example.com/doc"), PdfUtils.extractLinks(new FileObject(linked)));
    }

    @Test
    public void signaturesAreFound() throws Exception {
        Certs signer = new Certs("Signer", null);
        File signed = tmp.newFile("signed.pdf");
        PdfReader reader = new PdfReader(new FileInputStream(pages(1)));
        FileOutputStream out = new FileOutputStream(signed);
        // '\0' keeps the source file's PDF version.
        PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0');
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        appearance.setCrypto(signer.keys.getPrivate(), new Certificate[]{signer.certificate}, null, PdfSignatureAppearance.SELF_SIGNED);
        appearance.setReason("Approved");
        appearance.setLocation("Cape Town");
        appearance.setContact("signer@example.com");
        // Certifying with no changes allowed is what isCertified detects below.
        appearance.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
        // The field name approval, drawn on page 1, is what getSignatures later reports as the
        // field name.
        appearance.setVisibleSignature(new Rectangle(100, 100, 200, 150), 1, "approval");
        stamper.close();
        out.close();

        assertTrue(PdfUtils.isCertified(new FileInputStream(signed)));
        List<PdfSignatureDTO> signatures = PdfUtils.getSignatures(new FileInputStream(signed));
        assertEquals(1, signatures.size());
        assertEquals("approval", signatures.get(0).getFieldName());
        assertEquals("Approved", signatures.get(0).getReason());
        assertEquals("Cape Town", signatures.get(0).getLocation());
        assertEquals("signer@example.com", signatures.get(0).getContact());
        assertNotNull(signatures.get(0).getDate());
        // An unsigned file gives an empty list, not null.
        assertTrue(PdfUtils.getSignatures(new FileInputStream(pages(1))).isEmpty());
    }

    @Test
    public void transform() throws Exception {
        File four = pages(4);
        // The page spec takes comma-separated single pages and hyphen ranges, so 1-2,4 keeps pages
        // 1, 2 and 4 of the four.
        File some = PdfUtils.extractPages(new FileObject(four), "1-2,4");
        assertEquals("page 1 page 2 page 4", text(some));

        File rotated = PdfUtils.rotate(new FileObject(four), 90);
        assertEquals(90, new PdfReader(rotated.getPath()).getPageRotation(1));
        assertTrue(PdfUtils.isValid(PdfUtils.flatten(four)));

        File two = pages(2);
        // Collation appends all pages, 4 + 2 = 6, whether the sources are files or URLs.
        assertEquals(6, PdfUtils.getPageCount(new FileInputStream(PdfUtils.collateFiles(Arrays.asList(four, two)))));
        assertEquals(6, PdfUtils.getPageCount(new FileInputStream(PdfUtils.collateUrls(Arrays.asList(two.toURI().toURL(), four.toURI().toURL())))));
        // Output order follows the list, so two pages followed by one page reads page 1 page 2
        // page 1.
        assertEquals("page 1 page 2 page 1", text(PdfUtils.collate(Arrays.asList(new FileObject(two), new FileObject(pages(1))))));
        // Asking for zero pages still yields a one-page document.
        assertEquals(1, PdfUtils.getPageCount(PdfUtils.blankPdf(0)));

        File attached = PdfUtils.addAttachments(two, Collections.singletonList(FileObject.fromText("notes", "notes.txt")));
        assertEquals(1, PdfUtils.getAttachmentCount(attached));
        assertEquals(0, PdfUtils.getAttachmentCount(two));
        // getAutoPrint adds document JavaScript that calls this.print.
        assertTrue(new PdfReader(PdfUtils.getAutoPrint(two).getPath()).getJavaScript().contains("this.print"));
        assertEquals("hello", PdfUtils.extractText(PdfUtils.createPdf("hello")));
    }

    @Test
    public void securityAndImages() throws Exception {
        byte[] secured = IO.getBytes(PdfUtils.applySecurity(new FileInputStream(pages(1)), "user", "owner",
                Utils.toMap("print", "false")));
        assertTrue(PdfUtils.isEncrypted(new ByteArrayInputStream(secured)));
        PdfReader reader = new PdfReader(secured, "user".getBytes());
        assertTrue(reader.isEncrypted());
        // With print set to false, the degraded-printing permission bit is cleared.
        assertEquals(0, reader.getPermissions() & PdfWriter.ALLOW_DEGRADED_PRINTING);
        // only an owner password: the text can still be read
        com.dorsatec.utils.report.PdfReport report = new com.dorsatec.utils.report.PdfReport();
        report.open();
        report.addText(new com.dorsatec.utils.report.Text("Beta one"));
        // The user password is empty, so the file opens without a password and text extraction
        // still works.
        byte[] ownerOnly = IO.getBytes(PdfUtils.applySecurity(new FileInputStream(report.create()), "", "owner", Utils.toMap()));
        assertEquals("Beta one", PdfUtils.extractText(new ByteArrayInputStream(ownerOnly)));

        List<File> images = PdfUtils.convertToImages(new FileObject(pages(2)), 72);
        assertEquals(2, images.size());
        BufferedImage first = ImageIO.read(images.get(0));
        // At 72 dpi one pixel matches one point, so the blank page is 612 px wide. At 36 dpi the
        // width halves: 612 × 36 / 72 = 306.
        assertEquals(612, first.getWidth());
        // Pages 2 through 3 are rendered, inclusive, giving two images.
        List<File> last = PdfUtils.convertToImages(new FileInputStream(pages(3)), 36, 2, 3);
        assertEquals(2, last.size());
        assertEquals(306, ImageIO.read(last.get(0)).getWidth());
    }

    @Test
    public void watermarks() throws Exception {
        File two = pages(2);
        PdfWatermark text = new PdfWatermark();
        // ${page} and ${pageTotal} are filled per page, giving Page 1 of 2 and Page 2 of 2.
        text.setString("Page ${page} of ${pageTotal}");
        text.setPosition("OVER");
        text.setRotation(45);
        text.setOpacity(50);
        PdfWatermark boxed = new PdfWatermark();
        boxed.setString("Boxed");
        boxed.setX(20);
        boxed.setY(20);
        boxed.setAlignment("CENTER");
        boxed.width(100);
        boxed.font("Helvetica").bold().italic();
        PdfWatermark image = new PdfWatermark();
        image.setImage(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB));
        image.setPage(1);
        // All three watermarks are applied in one call; the image watermark is limited to page 1.
        File marked = PdfUtils.applyWatermarks(two, text, boxed, image);
        // the rotated text comes out a few letters a line
        String content = text(marked).replace(" ", "");
        assertTrue(content, content.contains("Page1of2") && content.contains("Page2of2") && content.contains("Boxed"));
        // The bold italic Helvetica request shows up as the base font Helvetica-BoldOblique.
        // ISO-8859-1 maps each byte to one character, so the raw font name can be searched for.
        assertTrue(new String(IO.getBytes(new FileInputStream(marked)), "ISO-8859-1").contains("/Helvetica-BoldOblique"));
        // Page 1 carries exactly one XObject, the image watermark.
        assertEquals(1, new PdfReader(marked.getPath()).getPageN(1).getAsDict(com.lowagie.text.pdf.PdfName.RESOURCES).getAsDict(com.lowagie.text.pdf.PdfName.XOBJECT).size());
    }
}
