package com.dorsatec.utils.pdf;

import java.io.File;

/**
 * Joins PDFs into one new file.
 */
public interface PdfMerger {

	/**
	 * @param blankWhenEmpty with nothing to merge, give one blank page
	 */
	File merge(boolean blankWhenEmpty);
}
