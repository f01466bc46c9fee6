/*
 * Static helpers for PDF streams: blank returns an empty document from PdfUtils, and overlay
 * stamps content parts onto the pages of an existing PDF and returns the result as a new stream.
 */
package com.dorsatec.utils.report;

import com.dorsatec.utils.io.Buffer;
import com.dorsatec.utils.pdf.PdfUtils;
import com.dorsatec.utils.report.parts.Child;
import com.dorsatec.utils.report.parts.ContentPart;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class PDF {

  public static class PageSize {

    public float width;
    public float height;

    public PageSize(float width, float height) {
      this.width = width;
      this.height = height;
    }
  }

  public static PageSize A4 = new PageSize(com.lowagie.text.PageSize.A4.getWidth(), com.lowagie.text.PageSize.A4.getHeight());

  /**
   * Points per millimetre, 72 per inch over 25.4 mm per inch, about 2.835; 10 mm times this gives
   * about 28.35 pt.
   */
  public static float POINT_MM_RATIO = 72f / 25.4f;

  private PDF() {
  }

  public static InputStream blank() {
    return new ByteArrayInputStream(PdfUtils.blankPdfData());
  }

  public static InputStream overlay(InputStream pdf, final List contents) {
    OutputStream out = null;
    PdfReader reader = null;
    PdfStamper stamp = null;
    try {
      reader = new PdfReader(pdf);
      Buffer buffer = Buffer.create();
      stamp = new PdfStamper(reader, buffer.getOutputStream());
      int numberOfPages = reader.getNumberOfPages();
      // Pages are numbered from 1. Parts are drawn in list order, so later parts paint over
      // earlier ones. A part whose page is null or past the last page is never drawn.
      for (int i = 1; i <= numberOfPages; i++) {
        for (Object object : contents) {
          ContentPart content;
          if (object instanceof ContentPart) {
            content = (ContentPart) object;
          } else if (object instanceof Child) {
            // A Child stands in for its owner, which must itself be a ContentPart.
            content = (ContentPart) ((Child) object).getOwner();
          } else {
            throw new RuntimeException("Unknown content type: " + object);
          }
          if (!content.isEmpty() && content.page != null && content.page == i) {
            PdfContentByte cb = stamp.getOverContent(i);
            content.write(cb);
          }
        }
      }

      // The stamper writes its output when closed, so this must come before the buffer is read.
      stamp.close();

      return buffer.getThenClose();

    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      PdfUtils.closeQuietly(reader);
      PdfUtils.closeQuietly(stamp);
      IOUtils.closeQuietly(out);
    }
  }
}
