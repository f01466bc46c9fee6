/*
 * Merges PDFs by opening a PdfCopy over a new temp file, then importing every page of each input
 * in list order, and returns that file. Each reader is freed and closed before the next one opens.
 * With an empty list, a single blank A4 page is added only when asked for. Any failure comes back
 * as a RuntimeException, and the document, the copier and the stream are closed on every path.
 */
package com.dorsatec.utils.pdf;

import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Temp;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Copies the pages of every PDF, in list order, into one new temp file.
 */
public class DynamicPdfMerger implements PdfMerger {

	private final List<FileObject> pdfs;

	public DynamicPdfMerger(List<FileObject> pdfs) {
		this.pdfs = pdfs;
	}

	@Override
	public File merge(boolean blankWhenEmpty) {
		Document document = new Document();
		PdfCopy copier = null;
		OutputStream out = null;
		try {
			// The temp file is created before any input is read, and it is the file returned.
			File temp = Temp.file("pdf");
			out = new FileOutputStream(temp);
			copier = new PdfCopy(document, out);
			document.open();
			for (FileObject pdf : pdfs) {
				PdfReader reader = new PdfReader(pdf.getInputStream());
				// PdfReader numbers pages from 1, so the loop runs from 1 up to and including the
				// page count.
				for (int i = 1; i <= reader.getNumberOfPages(); i++) {
					copier.addPage(copier.getImportedPage(reader, i));
				}
				// freeReader writes out what was imported from this reader and releases it, so
				// memory does not build up as more inputs are merged.
				copier.freeReader(reader);
				PdfUtils.closeQuietly(reader);
			}
			if (pdfs.isEmpty() && blankWhenEmpty) {
				// This adds a blank A4 page with rotation 0 to the otherwise empty output.
				copier.addPage(PageSize.A4, 0);
			}
			return temp;
		} catch (Exception e) {
			// Checked exceptions from iText or from file access, such as a damaged input, are
			// wrapped and rethrown unchecked.
			throw new RuntimeException(e);
		} finally {
			// The document closes first to finish the PDF structure, then the copier and finally
			// the file stream, so the output is complete before the stream is released.
			PdfUtils.closeQuietly(document);
			PdfUtils.closeQuietly(copier);
			IOUtils.closeQuietly(out);
		}
	}
}
