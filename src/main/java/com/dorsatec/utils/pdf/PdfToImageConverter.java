package com.dorsatec.utils.pdf;

import com.dorsatec.utils.Temp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Renders PDF pages to PNG files at a resolution in dots per inch.
 */
public class PdfToImageConverter {

	/**
	 * Dots per inch for every page. Pixels grow with its square: doubling it gives four times the
	 * pixels.
	 */
	private final int resolution;

	public PdfToImageConverter(int resolution) {
		this.resolution = resolution;
	}

	public List<File> writeImage(InputStream pdf) throws IOException {
		return writeImage(pdf, null, null);
	}

	/**
	 * One temp PNG a page, from startPage to endPage (1-based, inclusive; null for the first or
	 * the last page).
	 */
	public List<File> writeImage(InputStream pdf, Integer startPage, Integer endPage) throws IOException {
		// The finally below closes the document even when rendering or writing a page fails.
		PDDocument doc = PDDocument.load(pdf);
		try {
			List pages = doc.getDocumentCatalog().getAllPages();
			int first = startPage == null ? 1 : startPage;
			// An endPage past the document is cut to the page count. A start after the end gives
			// an empty list.
			int last = endPage == null ? pages.size() : Math.min(endPage, pages.size());
			List<File> files = new ArrayList<File>();
			for (int i = first; i <= last; i++) {
				// Callers count pages from 1, but the list counts from 0.
				BufferedImage image = ((PDPage) pages.get(i - 1)).convertToImage(BufferedImage.TYPE_INT_RGB, resolution);
				// Nothing here deletes these files; whoever receives the list must.
				File file = Temp.file("png");
				ImageIO.write(image, "png", file);
				files.add(file);
			}
			return files;
		} finally {
			doc.close();
		}
	}
}
