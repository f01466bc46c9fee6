/*
 * Draws a raster image at the part's position, taken either from a BufferedImage or from a stream
 * read at write time, and scaled to fit within width and height.
 */
package com.dorsatec.utils.report.parts;

import com.lowagie.text.pdf.PdfContentByte;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import org.apache.poi.util.IOUtils;

public class Image extends ContentPart<Image> {
    private BufferedImage image;
    private InputStream in;

    public Image(BufferedImage img) {
        this.image = img;
    }

    public Image(InputStream in) {
        this.in = in;
    }

    /**
     * Empty when it has neither a decoded image nor a stream to read one from.
     */
    public boolean isEmpty() {
        return image == null && in == null;
    }

    @Override
    public void write(PdfContentByte contentByte) {
        com.lowagie.text.Image img;
        try {
            // A stream, when present, takes precedence over the BufferedImage and is read to its
            // end by IOUtils.toByteArray.
            if (in != null)
                img = com.lowagie.text.Image.getInstance(IOUtils.toByteArray(in));
            else
                img = com.lowagie.text.Image.getInstance(image, null);
            // x, y, width and height must all be set; unboxing a null Float throws here, and the
            // catch below wraps it.
            img.setAbsolutePosition(x, y);
            img.scaleToFit(width, height);
            contentByte.addImage(img);
        } catch (Exception e) {
            // Checked and unchecked failures alike surface as RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
