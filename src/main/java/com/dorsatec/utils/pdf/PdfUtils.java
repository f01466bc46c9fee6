/*
 * Static helpers that read, change and build PDFs with two libraries: the com.lowagie reader,
 * stamper and copy classes, and PDFBox. Methods that make a new document write it to a file from
 * Temp.file and return that file, or build it in memory and return a ByteArrayInputStream. Each
 * method opens its own reader or document and releases it in a finally block through the
 * closeQuietly overloads. Most failures are rethrown as RuntimeException, but isValid,
 * extractLinks, extractText and getPageCount return a fallback value instead. Watermark work is
 * passed straight to PdfWatermarker.
 */
package com.dorsatec.utils.pdf;

import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Temp;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.TextToPDF;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.PDFTextStripper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfUtils {

	private static final Logger log = LoggerFactory.getLogger(PdfUtils.class);

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private PdfUtils() {
	}

	/**
	 * Reads the input file and turns form fields and free-text annotations into fixed page
	 * content, written to a new file that is returned. Any failure, including a missing or
	 * unreadable input, reaches the caller as a RuntimeException.
	 */
	public static File flatten(File pdf) {
		FileOutputStream out = null;
		PdfReader reader = null;
		PdfStamper stamper = null;
		FileInputStream in = null;
		try {
			// The result goes to a new file; the input is only read.
			File temp = Temp.file("pdf");
			// creating out, in and stamper stream
			out = new FileOutputStream(temp);
			in = new FileInputStream(pdf);
			/* creating new PdfReader instance */
			reader = new PdfReader(in);
			stamper = new PdfStamper(reader, out);
			/* flattening the Pdf form fields */
			stamper.setFormFlattening(true);
			stamper.setFreeTextFlattening(true);
			// Closing the stamper writes the flattened document, so a failed write reaches the caller.
			stamper.close();
			return temp;

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// The stamper is closed before the reader, as in getAutoPrint; it needs the reader's data
			// when it writes on close.
			closeQuietly(stamper);
			closeQuietly(reader);
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * True only when the file exists and a PdfReader can parse it. Any exception gives false,
	 * including the BadPasswordException that isEncrypted counts as encrypted, so a document that
	 * needs a user password is reported as not valid.
	 */
	public static boolean isValid(File pdf) {
		// Checked first so a missing file returns false without building a reader.
		if (!pdf.exists())
			return false;

		PdfReader reader = null;
		try {
			reader = new PdfReader(pdf.getPath());
			return true;

		} catch (Exception e) {
			return false;
		} finally {
			closeQuietly(reader);
		}
	}

	public static boolean isCertified(InputStream pdf) {
		PdfReader reader = null;
		try {
			reader = new PdfReader(pdf);
			// Any certification level other than NOT_CERTIFIED gives true, whatever its kind.
			return reader.getCertificationLevel() != PdfSignatureAppearance.NOT_CERTIFIED;

		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			closeQuietly(reader);
		}
	}

	/**
	 * Loads the stream with PDFBox and builds one DTO for each signature field that holds a
	 * signature, copying its contact, location, reason, date, signer and full field name. The list
	 * may be empty but is never null.
	 */
	public static List<PdfSignatureDTO> getSignatures(InputStream pdf) {
		PDDocument doc = null;
		List<PdfSignatureDTO> signatures = new ArrayList<PdfSignatureDTO>();
		try {
			doc = PDDocument.load(pdf);
			List<PDSignatureField> signatureFields = doc.getSignatureFields();
			for (PDSignatureField field : signatureFields) {
				PdfSignatureDTO dto = new PdfSignatureDTO();
				// The DTO made above is dropped for an unsigned field, so those fields never
				// appear in the result.
				if (field.getSignature() == null)
					continue;
				dto.setContact(field.getSignature().getContactInfo());
				dto.setLocation(field.getSignature().getLocation());
				dto.setReason(field.getSignature().getReason());
				dto.setDate(field.getSignature().getSignDate());
				dto.setFieldName(field.getFullyQualifiedName());
				dto.setSigner(field.getSignature().getName());
				signatures.add(dto);
			}
			return signatures;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			closeQuietly(doc);
		}
	}

	public static boolean isEncrypted(InputStream pdf) {
		PdfReader reader = null;
		try {
			reader = new PdfReader(pdf);
			return reader.isEncrypted();

		} catch (BadPasswordException e) {
			// Opening needs the user password, so the document is encrypted.
			return true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeQuietly(reader);
		}
	}

	public static List<File> convertToImages(FileObject fo, int resolution) {
		try {
			// The resolution is passed to the converter unchanged; only IOException is wrapped.
			return new PdfToImageConverter(resolution).writeImage(fo.getInputStream());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static List<File> convertToImages(InputStream input, int resolution, int startPage, int endPage) {
		try {
			return new PdfToImageConverter(resolution).writeImage(input, startPage, endPage);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Wrapping each file in a FileObject lets files and URLs share the one collate path.
	 */
	public static File collateFiles(List<File> files) {
		List<FileObject> list = new ArrayList<FileObject>();
		for (File file : files)
			list.add(new FileObject(file));
		return collate(list);
	}

	public static File collateUrls(List<URL> urls) {
		List<FileObject> list = new ArrayList<FileObject>();
		for (URL url : urls)
			list.add(new FileObject(url));
		return collate(list);
	}

	public static File collate(List<FileObject> pdfs) {
		PdfMerger merger = new DynamicPdfMerger(pdfs);
		return merger.merge(true);
	}

	/**
	 * Adds degrees to every page's Rotate entry; a page with no entry gets degrees itself. The sum
	 * is stored as is, e.g. a page at 270 rotated by 180 stores 450, and a page at 90 rotated by
	 * -90 stores 0.
	 */
	public static File rotate(FileObject input, int degrees) {
		PdfStamper stamper = null;
		PdfReader reader = null;
		try {
			reader = new PdfReader(input.getInputStream());
			File temp = Temp.file("pdf");
			int n = reader.getNumberOfPages();

			// PdfReader numbers pages from 1, so the loop runs 1 to n inclusive.
			for (int i = 1; i <= n; i++) {
				final PdfDictionary pageDict = reader.getPageN(i);
				if (pageDict.get(PdfName.ROTATE) != null) {
					PdfNumber current = (PdfNumber) pageDict.get(PdfName.ROTATE);
					pageDict.put(PdfName.ROTATE, new PdfNumber(current.intValue() + degrees));
				} else {
					pageDict.put(PdfName.ROTATE, new PdfNumber(degrees));
				}

			}

			// The stamper writes the changed page dictionaries into temp when it is closed in the
			// finally block, which runs before the file reaches the caller.
			stamper = new PdfStamper(reader, new FileOutputStream(temp));
			return temp;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeQuietly(stamper);
			closeQuietly(reader);
		}
	}

	/**
	 * Copies only the pages named by the selection string into a new file. After selectPages the
	 * reader counts only the chosen pages, so the loop index walks the selection, e.g. a
	 * three-page selection gives pages 1 to 3 of the selection.
	 */
	public static File extractPages(FileObject input, String pages) {
		PdfReader reader = null;
		Document document = null;
		PdfCopy copier = null;
		OutputStream out = null;
		try {
			reader = new PdfReader(input.getInputStream());
			reader.selectPages(pages);
			File temp = Temp.file("pdf");
			document = new Document();
			out = new FileOutputStream(temp);
			copier = new PdfCopy(document, out);

			// The document must be open before pages can be added through the copier.
			document.open();

			for (int i = 1; i <= reader.getNumberOfPages(); i++) {
				document.newPage();
				copier.addPage(copier.getImportedPage(reader, i));
			}
			return temp;

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeQuietly(copier);
			closeQuietly(reader);
			closeQuietly(document);
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Collects the URI of each link annotation whose action is a URI action, page by page in
	 * document order. Other annotations and other link actions are skipped. On any failure a
	 * warning is logged and an empty list is returned, so links found before the failure are
	 * dropped.
	 */
	public static List<String> extractLinks(FileObject input) {
		List<String> list = new ArrayList<String>();
		PDDocument pdf = null;
		try {
			pdf = PDDocument.load(input.getInputStream());
			List allPages = pdf.getDocumentCatalog().getAllPages();
			for (Iterator iter = allPages.iterator(); iter.hasNext();) {
				PDPage page = (PDPage) iter.next();
				page.getResources();
				List l = page.getAnnotations();
				for (Iterator it = l.iterator(); it.hasNext();) {
					PDAnnotation annotation = (PDAnnotation) it.next();
					if (annotation instanceof PDAnnotationLink) {
						PDAnnotationLink link = (PDAnnotationLink) annotation;
						if (link.getAction() instanceof PDActionURI) {
							PDActionURI uri = (PDActionURI) link.getAction();
							list.add(uri.getURI());
						}
					}
				}
			}
		} catch (Exception e) {
			log.warn("Failed to extract links: ", e);
			return Collections.emptyList();
		} finally {
			closeQuietly(pdf);
		}
		return list;
	}

	/* IO STREAM FUNCTIONS */

	public static void closeQuietly(PDDocument doc) {
		if (doc == null)
			return;
		try {
			doc.close();
		} catch (Exception e) {
		}
	}

	public static void closeQuietly(PdfReader reader) {
		if (reader == null)
			return;
		try {
			reader.close();
		} catch (Exception e) {
		}
	}

	public static void closeQuietly(PdfWriter writer) {
		if (writer == null)
			return;
		try {
			writer.close();
		} catch (Exception e) {
		}
	}

	public static void closeQuietly(PdfStamper stamper) {
		if (stamper == null)
			return;
		try {
			stamper.close();
		} catch (Exception e) {
		}
	}

	public static void closeQuietly(com.lowagie.text.Document document) {
		if (document == null)
			return;
		try {
			document.close();
		} catch (Exception e) {
		}
	}

	public static File addAttachments(File file, List<FileObject> attachments) {
		return addAttachments(new FileObject(file), attachments);
	}

	/**
	 * Reads the source from its bytes, draws each of its pages onto a new document, then embeds
	 * the attachments. The result is a new file; the source is not changed.
	 */
	public static File addAttachments(FileObject pdfFile, List<FileObject> attachments) {
		PdfReader reader = null;
		File temp = Temp.file("pdf");
		PdfWriter writer = null;
		com.lowagie.text.Document doc = null;
		try {
			reader = new PdfReader(pdfFile.getBytes());
			doc = new com.lowagie.text.Document();
			writer = PdfWriter.getInstance(doc, new FileOutputStream(temp));
			doc.open();
			append(reader, writer, doc);
			addAttachments(writer, attachments);
			return temp;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeQuietly(doc);
			closeQuietly(reader);
			closeQuietly(writer);
		}
	}

	/**
	 * Each source page is imported as a template and drawn at the origin on a fresh page of doc.
	 * The reader is closed here once all pages are copied.
	 */
	private static void append(PdfReader reader, PdfWriter writer, com.lowagie.text.Document doc) {
		PdfContentByte cb = writer.getDirectContent();
		int pages = reader.getNumberOfPages();
		for (int i = 1; i <= pages; i++) {
			doc.newPage();
			PdfImportedPage page = writer.getImportedPage(reader, i);
			cb.addTemplate(page, 0, 0);
		}
		closeQuietly(reader);
	}

	/**
	 * Each attachment is added by its bytes with its description and file name. The viewer
	 * preference then makes a reader show the attachment panel on opening.
	 */
	public static void addAttachments(PdfWriter doc, List<FileObject> attachments) throws IOException {
		for (FileObject file : attachments)
			doc.addFileAttachment(file.getDescription(), file.getBytes(), null, file.getFilename());

		doc.setViewerPreferences(PdfWriter.PageModeUseAttachments);
	}

	/**
	 * Returns 1 when the stream cannot be read as a PDF (IOException); other exceptions are not
	 * caught.
	 */
	public static int getPageCount(InputStream pdf) {
		PdfReader reader = null;
		try {
			reader = new PdfReader(pdf);
			return reader.getNumberOfPages();
		} catch (IOException e) {
			return 1;
		} finally {
			closeQuietly(reader);
		}
	}

	/**
	 * Accepts whatever a FileObject can wrap. Walks catalog, names dictionary and embedded-files
	 * node, returning 0 at the first level that is missing, and otherwise counts the entries of
	 * that node's names map.
	 */
	public static int getAttachmentCount(Object pdf) {
		PDDocument pdDoc = null;
		try {
			pdDoc = PDDocument.load(new FileObject(pdf, "test.pdf").getStream());
			PDDocumentCatalog cat = pdDoc.getDocumentCatalog();
			if (cat == null)
				return 0;
			PDDocumentNameDictionary dict = cat.getNames();
			if (dict == null)
				return 0;
			PDEmbeddedFilesNameTreeNode file = dict.getEmbeddedFiles();
			if (file == null)
				return 0;
			Map map = file.getNames();
			if (map != null)
				return map.size();
			else
				return 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeQuietly(pdDoc);
		}
	}

	/**
	 * Builds one single-page text PDF per page, holding "page 1", "page 2" and so on, then
	 * collates them and opens the merged file as a stream. E.g. pages = 3 gives three pages in
	 * that order.
	 */
	public static InputStream blankPdf(int pages) {
		List<FileObject> list = new ArrayList<FileObject>();
		for (int i = 0; i < pages; i++) {
			list.add(new FileObject(createPdf("page " + (i + 1)), "test.pdf"));
		}
		return FileUtils.open(collate(list));
	}

	/**
	 * One empty page of PDFBox's default size, saved to a new file.
	 */
	public static File blankPdf() {
		PDDocument document = null;
		try {
			File file = Temp.file("pdf");
			document = new PDDocument();
			PDPage blankPage = new PDPage();
			document.addPage(blankPage);
			document.save(file.getPath());
			return file;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeQuietly(document);
		}
	}

	/**
	 * TextToPDF lays out the text; the bytes are copied out before the document is closed, so the
	 * stream does not depend on it.
	 */
	public static InputStream createPdf(String content) {
		PDDocument doc = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TextToPDF createPDF = new TextToPDF();
			doc = createPDF.createPDFFromText(new StringReader(content));
			doc.save(out);
			return new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeQuietly(doc);
		}
	}

	/**
	 * The same single empty page as blankPdf(), returned as bytes with no file.
	 */
	public static byte[] blankPdfData() {
		ByteArrayOutputStream baout = new ByteArrayOutputStream();
		try {
			PDDocument document = new PDDocument();
			PDPage blankPage = new PDPage();
			document.addPage(blankPage);
			document.save(baout);
			document.close();
			return baout.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Every permission is allowed unless its key maps to exactly "false". The match is
	 * case-sensitive and a missing key allows, so {"print": "FALSE"} still allows printing. A null
	 * map fails with a NullPointerException before the try block.
	 */
	public static InputStream applySecurity(InputStream pdf, String user, String owner, Map<String, String> permissions) {
		AccessPermission access = new AccessPermission();
		access.setCanAssembleDocument(!"false".equals(permissions.get("assemble")));
		access.setCanExtractContent(!"false".equals(permissions.get("extractContent")));
		access.setCanExtractForAccessibility(!"false".equals(permissions.get("extractContentAccessibility")));
		access.setCanFillInForm(!"false".equals(permissions.get("fillInForm")));
		access.setCanModify(!"false".equals(permissions.get("modify")));
		access.setCanModifyAnnotations(!"false".equals(permissions.get("modifyAnnotations")));
		access.setCanPrint(!"false".equals(permissions.get("print")));
		access.setCanPrintDegraded(!"false".equals(permissions.get("printDegraded")));

		try {
			PDDocument document = PDDocument.load(pdf);
			// StandardProtectionPolicy takes the owner password first, the reverse of this
			// method's parameters.
			StandardProtectionPolicy policy = new StandardProtectionPolicy(owner, user, access);
			policy.setEncryptionKeyLength(128);
			document.protect(policy);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			document.close();
			return new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static File getAutoPrint(File file) {
		PdfReader reader = null;
		PdfStamper pdf = null;
		OutputStream out = null;
		try {
			reader = new PdfReader(file.getPath());
			File temp = Temp.file("pdf");
			out = new FileOutputStream(temp);
			pdf = new PdfStamper(reader, out);
			// Document-level script that opens the print dialog with shrink-to-fit and then closes
			// the document.
			pdf.addJavaScript("this.print({bUI: true,bSilent: false,bShrinkToFit: true});\r\nthis.closeDoc();");
			return temp;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// the stamper writes its output on close, so it must be closed before the stream
			closeQuietly(pdf);
			IOUtils.closeQuietly(out);
			closeQuietly(reader);
		}
	}

	public static String extractText(InputStream is) {
		return extractText(is, true);
	}

	/**
	 * Returns the trimmed text of every page, or null on any failure: Errors are logged at warn
	 * and exceptions at debug. The given stream is closed in every case, so the caller cannot read
	 * it again.
	 */
	public static String extractText(InputStream is, boolean byPosition) {
		PDDocument doc = null;
		try {
			doc = PDDocument.load(is);
			// A PDF with only an owner password opens with the empty user password.
			if (doc.isEncrypted()) {
				doc.openProtection(new StandardDecryptionMaterial(""));
			}
			PDFTextStripper strip = new PDFTextStripper();
			return strip.getText(doc).trim();
		} catch (Error e) {
			log.warn("Error extracting text", e);
			return null;
		} catch (Exception e) {
			log.debug("Error extracting text:" + e.getMessage());
			return null;
		} finally {
			closeQuietly(doc);
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Looks up the lower-cased name among the fonts FontFactory has registered, e.g. "Courier" is
	 * checked as "courier". A name that is not registered gives embedded Helvetica in CP1252; a
	 * null name ends in a RuntimeException.
	 */
	public static BaseFont getFont(String s) {
		try {
			Set<String> fonts = FontFactory.getRegisteredFonts();
			if (fonts.contains(s.toLowerCase())) {
				Font font = FontFactory.getFont(s.toLowerCase());
				return font.getBaseFont();
			} else {
				return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.EMBEDDED);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gives the page size as shown, swapping media box width and height for a rotation of 90 or
	 * 270. E.g. a 612 x 792 box at 90 gives Page(792, 612). Other values such as -90 are not
	 * swapped, and a page with no media box falls back to A4.
	 */
	public static Page getPageSize(PDPage page) {
		Integer rotation = page.getRotation();
		PDRectangle box = page.findMediaBox();
		if (box == null)
			return new Page(PageSize.A4.getWidth(), PageSize.A4.getHeight());

		if (rotation != null && (rotation == 270 || rotation == 90))
			return new Page(box.getHeight(), box.getWidth());
		else
			return new Page(box.getWidth(), box.getHeight());
	}

	public static File applyWatermark(PdfWatermark watermark, File pdf) {
		return PdfWatermarker.applyWatermark(watermark, pdf);
	}

	public static File applyWatermarks(File pdf, PdfWatermark... watermarks) {
		return PdfWatermarker.applyWatermarks(pdf, watermarks);
	}

	public static void applyWatermark(PdfReader reader, PdfStamper stamp, PdfWatermark watermark) throws Exception {

		PdfWatermarker.applyWatermark(reader, stamp, watermark);
	}
}
