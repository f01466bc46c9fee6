package com.dorsatec.utils.pdf;

import com.dorsatec.utils.report.PDF;

/**
 * A page size in points.
 */
public class Page extends PDF.PageSize {

	/**
	 * Width and height are in points, the unit of the report PDF page size.
	 */
	public Page(float width, float height) {
		super(width, height);
	}
}
