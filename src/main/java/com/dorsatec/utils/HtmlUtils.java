/*
 * Moves images embedded as data URLs in an HTML body into separate file objects and points each
 * image at the new part by content id.
 */
package com.dorsatec.utils;

import com.github.ooxi.jdatauri.DataUri;

import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlUtils {

    private HtmlUtils(){}

    /**
     * Appends one FileObject to attachedFiles for each data-URL image, in document order. With no
     * such image it returns body untouched; otherwise it returns Jsoup's reserialized document,
     * whose whitespace and wrapping tags may differ from the input.
     */
    public static String parseEmbeddedImages(String body, List<FileObject> attachedFiles) {
        Document doc = Jsoup.parse(body);
        Elements dataUrlImages = doc.select("img[src^=data]");

        if(dataUrlImages.size() == 0) return body;

        for(Element img : dataUrlImages) {
            // Get Data
            DataUri dataUri = DataUri.parse(img.attr("src"), Charset.forName("UTF-8"));
            // A data URL without a filename gets a random UUID plus the extension for its MIME
            // type, so image/png yields a name such as "<uuid>.png".
            String filename = dataUri.getFilename() != null ? dataUri.getFilename() : UUID.randomUUID().toString() + MimeUtils.getExtension(dataUri.getMime());

            FileObject fo = new FileObject(dataUri.getData(), filename);
            fo.setContentType(dataUri.getMime());
            attachedFiles.add(fo);
            // The src becomes "cid:" plus the same filename, so the attachment's name also serves
            // as its content id.
            img.attr("src", "cid:" + filename);
        }

        return doc.toString();
    }
}
