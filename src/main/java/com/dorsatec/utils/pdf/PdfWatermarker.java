/*
 * Stamps text or image watermarks onto every page of a PDF, or onto one page when a watermark
 * names it. applyWatermarks reads the source with a PdfReader and writes through a PdfStamper into
 * a new temp file, which it returns. The three-argument applyWatermark does the per-page work, so
 * it can also run with a caller's own reader and stamper. Each watermark is placed at explicit
 * coordinates or at a point that calculateX and calculateY derive from alignment, attachment and
 * margin. findWidth and findHeight size rotated text for that placement.
 */
package com.dorsatec.utils.pdf;

import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class PdfWatermarker {

	/**
	 * Points per millimetre: a PDF point is 1/72 inch, so 72 / 25.4 ≈ 2.8346457, and 10 mm becomes
	 * about 28.35 points.
	 */
	public static float POINT_MM_RATIO = 2.8346457f;

	private PdfWatermarker() {
	}

	public static File applyWatermark(PdfWatermark watermark, File pdf) {
		return applyWatermarks(pdf, watermark);
	}

	/**
	 * Any failure, including one while reading the source, is rethrown unchecked. The finally
	 * block closes reader, stamper and stream whether or not stamping succeeded, and the caller
	 * owns the returned temp file.
	 */
	public static File applyWatermarks(File pdf, PdfWatermark... watermark) {
		OutputStream out = null;
		PdfReader reader = null;
		PdfStamper stamp = null;
		try {
			reader = new PdfReader(pdf.getPath());
			File file = Temp.file("pdf");
			out = new FileOutputStream(file);
			stamp = new PdfStamper(reader, out);
			applyWatermark(reader, stamp, watermark);
			// Closing the stamper writes the document, so a failed write reaches the caller.
			stamp.close();
			return file;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			PdfUtils.closeQuietly(reader);
			PdfUtils.closeQuietly(stamp);
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Throws whatever the PDF library raises; the reader and stamper are left open for the caller
	 * to close.
	 */
	public static void applyWatermark(PdfReader reader, PdfStamper stamp, PdfWatermark... watermarks) throws Exception {
		// Ensure Fonts are initialised first.
		FontFactory.getRegisteredFonts();
		int numberOfPages = reader.getNumberOfPages();
		for (int i = 1; i <= numberOfPages; i++) {
			for (PdfWatermark watermark : watermarks) {
				// A watermark applies when its page is null (every page) or equals the current
				// page, and only if it has an image or non-empty text; other watermarks are
				// skipped without error.
				if ((watermark.getPage() == null || watermark.getPage() == i) && (watermark.getImage() != null || !Utils.isEmpty(watermark.getString()))) {
					BaseFont baseFont = PdfUtils.getFont(watermark.getFont().toLowerCase());
					// The bold, italic or bold-italic face of a registered font family.
					int style = (watermark.isBold() ? Font.BOLD : Font.NORMAL) | (watermark.isItalic() ? Font.ITALIC : Font.NORMAL);
					// When neither flag is set, or FontFactory yields no base font for the styled
					// face, the plain font from PdfUtils stays in use.
					if (style != Font.NORMAL) {
						BaseFont face = FontFactory.getFont(watermark.getFont().toLowerCase(), FontFactory.defaultEncoding, FontFactory.defaultEmbedding, Font.UNDEFINED, style).getBaseFont();
						if (face != null) baseFont = face;
					}
					if (watermark.getPage() != null && watermark.getPage() != i) {
						continue;
					}
					Rectangle rect = reader.getCropBox(i);
					PdfContentByte contentByte;
					// Only the position values OVER or Over Text, in any case, draw above the page
					// content; any other value, null included, draws beneath it.
					if ("OVER".equalsIgnoreCase(watermark.getPosition()) || "Over Text".equalsIgnoreCase(watermark.getPosition())) {
						contentByte = stamp.getOverContent(i);
					} else {
						contentByte = stamp.getUnderContent(i);
					}
					String text = watermark.getString();
					// The text is given the current page number and the page count as page and
					// pageTotal, so one watermark can read differently on each page.
					text = Utils.interpolate(text, Utils.toMap("page", i, "pageTotal", numberOfPages));
					Float x = null;
					Float y = null;
					int alignment = Element.ALIGN_LEFT;
					// Explicit coordinates apply only when both X and Y are set, and only then
					// does the alignment string choose the text anchor; otherwise the alignment
					// drives calculateX and the text is anchored at its left.
					if (watermark.getX() != null && watermark.getY() != null) {
						if ("mm".equals(watermark.getCoordinateUnit())) {
							x = watermark.getX() * POINT_MM_RATIO;
							y = watermark.getY() * POINT_MM_RATIO;
						} else {
							x = watermark.getX();
							y = watermark.getY();
						}
						if ("LEFT".equalsIgnoreCase(watermark.getAlignment())) {
							alignment = Element.ALIGN_LEFT;
						} else if ("CENTER".equalsIgnoreCase(watermark.getAlignment())) {
							alignment = Element.ALIGN_CENTER;
						} else if ("RIGHT".equalsIgnoreCase(watermark.getAlignment())) {
							alignment = Element.ALIGN_RIGHT;
						}
					}
					float stringWidth = 0;
					if (watermark.getImage() != null) {
						if (x == null) {
							x = calculateX(watermark, rect, watermark.getImage().getWidth(), watermark.getImage().getHeight());
							y = calculateY(watermark, rect, watermark.getImage().getWidth(), watermark.getImage().getHeight());
						}
						Image img = Image.getInstance(watermark.getImage(), null);
						img.setAbsolutePosition(x, y);
						// Scales to fit the watermark's width and height, each of which defaults
						// to the image's own size.
						img.scaleToFit(watermark.getWidth() == null ? img.getWidth() : watermark.getWidth(), watermark.getHeight() == null ? img.getHeight() : watermark.getHeight());
						contentByte.addImage(img);
					} else {
						// Create a unique GState for each watermark.
						PdfGState gState = new PdfGState();
						// Opacity is a percentage: 50 becomes a fill alpha of 0.5.
						gState.setFillOpacity(watermark.getOpacity() / 100f);
						// Tell the PDF writer the new GState values.
						contentByte.setGState(gState);
						contentByte.setFontAndSize(baseFont, watermark.getFontSize());
						contentByte.setColorFill(Utils.colorFromString(watermark.getColor()));

						stringWidth = contentByte.getEffectiveStringWidth(text, true);
						// Size of the text's bounding box after rotation, used for placement; a
						// 200-point string at 45 degrees spans about 141.4 points each way.
						float textWidth = findWidth(watermark.getRotation(), stringWidth, watermark.getFontSize());
						float textHeight = findHeight(watermark.getRotation(), stringWidth, watermark.getFontSize());
						if (x == null) {
							x = calculateX(watermark, rect, textWidth, textHeight);
							y = calculateY(watermark, rect, textWidth, textHeight);
						} else if(watermark.getWidth() != null){
							//Align to top when a height is specified too
							if (watermark.getHeight() != null) {
								// Puts the baseline one font size below the top of the box: y 100,
								// height 50 and font size 12 give y 138.
								y = y + (watermark.getHeight() - watermark.getFontSize());
							}
							// Centre and right alignment are done by shifting x within the given
							// width, and the alignment is then reset to LEFT so the text is not
							// shifted twice. For example, width 300 and string width 200 move x by
							// 50 when centred or by 100 when right-aligned.
							if (alignment == Element.ALIGN_CENTER) {
								float diff = (watermark.getWidth() - stringWidth);
								x = x + (diff / 2);
								alignment = Element.ALIGN_LEFT;
							} else if (alignment == Element.ALIGN_RIGHT) {
								float diff = (watermark.getWidth() - stringWidth);
								x = x + diff;
								alignment = Element.ALIGN_LEFT;
							}
						}
						if (watermark.isMultiLine()) {
							ColumnText columnText = new ColumnText(contentByte);
							// The column spans x to x plus the width and uses the watermark's own
							// Y and height vertically, so multi-line watermarks need Y, width and
							// height set; rotation is not applied on this path.
							columnText.setSimpleColumn(x, watermark.getY() + watermark.getHeight(), x + watermark.getWidth(), watermark.getHeight(), 0, Element.ALIGN_LEFT);
							try {
								Chunk chunk = new Chunk(text, new Font(baseFont));
								// The font size serves as the paragraph's leading, so lines sit
								// one font size apart.
								Paragraph paragraph = new Paragraph(watermark.getFontSize());
								paragraph.setAlignment(alignment);
								paragraph.add(chunk);
								columnText.addElement(paragraph);
								columnText.go();
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						} else {
							contentByte.saveState();
							contentByte.beginText();
							contentByte.setTextMatrix(x, y);
							contentByte.showTextAligned(alignment, text, x, y, watermark.getRotation());
							contentByte.endText();
							contentByte.restoreState();
						}
					}
					// The border always goes on the over layer, even for watermarks drawn under
					// the page content. It is a rectangle of the text width and the watermark
					// height, drawn from the anchor point.
					if (watermark.getBorder() != null) {
						PdfContentByte border = stamp.getOverContent(i);
						border.saveState();
						border.setRGBColorFill(0, 0, 0);
						border.setLineWidth(watermark.getBorder());
						border.rectangle(x, y, stringWidth, watermark.getHeight());
						border.stroke();
						border.restoreState();
					}
				}
			}
		}
	}

	/**
	 * PDF y grows upwards, so top attachment, which is also the default, is page height minus box
	 * height minus margin: 842, 12 and 20 give 810. Middle ignores the margin, and bottom sits one
	 * margin above the crop box's bottom edge.
	 */
	private static float calculateY(PdfWatermark watermark, Rectangle rect, float width, float height) {
		int margin = watermark.getMargin();
		float y;
		if (Utils.isEmpty(watermark.getAttachment()) || "top".equalsIgnoreCase(watermark.getAttachment())) {
			y = rect.getHeight() - height - margin;
		} else if ("middle".equalsIgnoreCase(watermark.getAttachment())) {
			y = (rect.getHeight() - height) / 2;
		} else if ("bottom".equalsIgnoreCase(watermark.getAttachment())) {
			y = rect.getBottom() + margin;
		} else {
			throw new IllegalArgumentException("Unknown attachment point: " + watermark.getAttachment());
		}
		return y;
	}

	/**
	 * Left, the default, starts at the margin and moves right by the height argument for a
	 * rotation of plus or minus 90. Centre ignores the margin: a 595-point crop box and a
	 * 200-point box give 197.5. Right ends the box one margin before the crop box's right edge,
	 * and unknown values throw.
	 */
	private static float calculateX(PdfWatermark watermark, Rectangle rect, float width, float height) {
		int margin = watermark.getMargin();
		float x;
		if (Utils.isEmpty(watermark.getAlignment()) || "left".equalsIgnoreCase(watermark.getAlignment())) {
			x = margin;
			if (watermark.getRotation() == 90 || watermark.getRotation() == -90) {
				x = margin + height;
			}
		} else if ("center".equalsIgnoreCase(watermark.getAlignment())) {
			x = (rect.getWidth() - width) / 2;
		} else if ("right".equalsIgnoreCase(watermark.getAlignment())) {
			x = rect.getRight() - width - margin;
		} else {
			throw new IllegalArgumentException("Unknown alignment: " + watermark.getAlignment());
		}
		return x;
	}

	/**
	 * Only 45 and 90 degrees change the height: a diagonal line spans length divided by the square
	 * root of 2, and a vertical line spans its full length. Any other angle, including -45 and
	 * -90, counts as one font size high.
	 */
	public static float findHeight(int rotation, float length, float fontSize) {
		if (rotation == 45) {
			return (float) Math.sqrt(length * length / 2);
		} else if (rotation == 90) {
			return length;
		}
		return fontSize;
	}

	/**
	 * Plus or minus 45 gives length over the square root of 2, and plus or minus 90 gives one font
	 * size; any other angle keeps the full length.
	 */
	public static float findWidth(int rotation, float length, float fontSize) {
		if (rotation == 45 || rotation == -45) {
			return (float) Math.sqrt(length * length / 2);
		} else if (rotation == 90 || rotation == -90) {
			return fontSize;
		}
		return length;
	}
}
