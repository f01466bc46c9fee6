/*
 * Fills merge fields, adds an aligned image paragraph, moves a letter body into a letterhead
 * document, and extracts plain text from office files, using docx4j and Tika. Each of the three
 * docx methods loads a package from a stream, changes its main document part, saves it to a new
 * temporary file from Temp.file and returns a fresh stream over that file, which is left open for
 * the caller. Checked failures are wrapped in RuntimeException. The one exception is a failed
 * parse in extractText, which returns an empty string.
 */
package com.dorsatec.utils;

import com.dorsatec.StorageStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MimeTypes;
import org.apache.tika.parser.CompositeParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.microsoft.OfficeParser;
import org.apache.tika.parser.microsoft.ooxml.OOXMLParser;
import org.apache.tika.parser.odf.OpenDocumentParser;
import org.apache.tika.sax.BodyContentHandler;
import org.docx4j.XmlUtils;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.jaxb.Context;
import org.docx4j.model.fields.merge.DataFieldName;
import org.docx4j.model.fields.merge.MailMerger;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart.AddPartBehaviour;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Document;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small utility class for office document manipulation like
 * mail merging, text extraction and image insertion. Uses Apache TIKA and DOCX4J
 *
 */
public class OfficeUtils {
    /**
     * Values matched by mergeImage's justification switch; any other non-null value falls back to
     * left alignment.
     */
    public final static String JUSTIFY_RIGHT = "right";
    public final static String JUSTIFY_LEFT = "left";
    public final static String JUSTIFY_CENTER = "center";
    /**
     * Values for mergeImage's imagePlacement; only bottom appends, and every other non-null value
     * inserts the image as the first body element.
     */
    public final static String IMAGE_PLACEMENT_TOP = "top";
    public final static String IMAGE_PLACEMENT_BOTTOM = "bottom";
    private final static Logger log = LoggerFactory.getLogger(OfficeUtils.class);

    /**
     * Each map key is wrapped as a DataFieldName, and the merge writes the matching value in place
     * of that MERGEFIELD; the input stream is not closed by this method.
     */
    public static InputStream mergeFields(InputStream inputStream, Map<String, String> fields) {
        try {
            WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(inputStream);

            HashMap<DataFieldName, String> mergeFields = new HashMap<>();

            for (Map.Entry<String, String> entry : fields.entrySet()) {
                mergeFields.put(new DataFieldName(entry.getKey()), entry.getValue());
            }

            // This is a static MailMerger setting, so it stays set for later merges in the same
            // process; REMOVED drops the field codes and keeps only the merged text.
            MailMerger.setMERGEFIELDInOutput(MailMerger.OutputField.REMOVED);
            MailMerger.performMerge(wordMLPackage, mergeFields, true);

            // Writing to a temporary file and reopening it means the returned data is read from
            // disk, not held in memory.
            File output = Temp.file("docx");
            wordMLPackage.save(new FileOutputStream(output));
            return new FileInputStream(output);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The filename's extension alone picks the content type handed to the parser. The stream is
     * closed on both success and failure.
     */
    public static String extractText(String filename, InputStream is) {

        try {

            TikaConfig tika = new TikaConfig();
            MimeTypes mime = tika.getMimeRepository();

            // CompositeParser dispatches on the content type set in metadata, so only legacy
            // Office, OpenDocument and OOXML formats are parsed here.
            Parser parser = new CompositeParser(
                    tika.getMediaTypeRegistry(),
                    new OfficeParser(),
                    new OpenDocumentParser(),
                    new OOXMLParser());
            Metadata metadata = new Metadata();

            metadata.set(Metadata.RESOURCE_NAME_KEY, filename);
            // getMimeType(filename) works from the name only, e.g. report.docx maps to the OOXML
            // word-processing type.
            metadata.set(Metadata.CONTENT_TYPE, mime.getMimeType(filename).getName());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BodyContentHandler handler = new BodyContentHandler(out);
            try {
                parser.parse(is, handler, metadata, new ParseContext());
                // new String(byte[]) decodes with the platform default charset.
                return new String(out.toByteArray());
            } catch (Throwable e) {
                log.debug("Unable to extract content from: " + filename, e);
                return "";
            } finally {
                IOUtils.closeQuietly(is);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the whole image into memory, builds an aligned paragraph holding it through newImage,
     * with imageScale passed as cx, and adds the paragraph to the body. Both the image stream and
     * the document stream are closed in finally.
     */
    public static InputStream mergeImage(InputStream inputStream, File image, String justification, String imagePlacement, long imageScale) {
        InputStream in = null;

        try {
            WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(inputStream);

            in = new FileInputStream(image);

            // Check for very large files
            long length = image.length();
            // The array size must fit in an int. A file over Integer.MAX_VALUE bytes raises
            // ValidationException, which the outer catch wraps in RuntimeException.
            if (length > Integer.MAX_VALUE) {
                throw new ValidationException("Image file is too large: " + image.getName());
            }
            // Create a byte array for the file.
            byte[] bytes = new byte[(int) length];

            // Read in the bytes
            int offset = 0;
            // read may return fewer bytes than requested, so the loop continues from the new
            // offset until the array is full or read returns -1. For example, a 10,000-byte file
            // read as 4096, 4096 and 1808 bytes ends with offset 10,000.
            int nRead = 0;
            while (offset < bytes.length
                    && (nRead = in.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += nRead;
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                log.error("Cannot read entire file: " + image.getName());
            }

            P imageObj;

            //determine alignment
            switch (justification) {
                case JUSTIFY_LEFT:
                    imageObj = newImage(wordMLPackage, bytes, imageScale, JcEnumeration.LEFT);
                    break;
                case JUSTIFY_RIGHT:
                    imageObj = newImage(wordMLPackage, bytes, imageScale, JcEnumeration.RIGHT);
                    break;
                case JUSTIFY_CENTER:
                    imageObj = newImage(wordMLPackage, bytes, imageScale, JcEnumeration.CENTER);
                    break;
                default:
                    imageObj = newImage(wordMLPackage, bytes, imageScale, JcEnumeration.LEFT);
                    break;
            }

            // This is the body's live content list, so adding to it changes the document that is
            // saved below.
            List<Object> contentList = wordMLPackage.getMainDocumentPart().getJaxbElement().getBody().getContent();

            //determine placement
            switch (imagePlacement) {
                case IMAGE_PLACEMENT_BOTTOM:
                    contentList.add(imageObj);
                    break;
                default:
                    // Index 0 places the image before all existing body content, e.g. above a
                    // letter's first paragraph.
                    contentList.add(0, imageObj);
                    break;
            }

            File output = Temp.file("docx");
            wordMLPackage.save(new FileOutputStream(output));
            return new FileInputStream(output);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * The letterhead package becomes the output. Its body content is emptied and refilled from the
     * body document, so its other parts, such as headers, footers and styles, stay as they were.
     * Both input streams are closed in finally.
     */
    public static InputStream mergeLetterHead(InputStream letterBody, StorageStream letterHead) {
        try {
            WordprocessingMLPackage letter = WordprocessingMLPackage.load(letterHead);
            WordprocessingMLPackage body = WordprocessingMLPackage.load(letterBody);

            List<Object> letterContent = letter.getMainDocumentPart().getContent();
            letterContent.clear();
            // Images and links are referenced by relationship id, so each part or link that the
            // body's content refers to moves to the letterhead under an id of its own there, and
            // the content's references follow.
            String content = XmlUtils.marshaltoString(body.getMainDocumentPart().getJaxbElement(), true, true);
            RelationshipsPart rels = body.getMainDocumentPart().getRelationshipsPart();
            Map<String, String> ids = new HashMap<>();
            for (Relationship rel : rels.getRelationships().getRelationship()) {
                // A relationship moves only if its id appears in the body XML as a quoted
                // attribute value, e.g. r:embed="rId5"; relationships the content never names are
                // skipped.
                if (!content.contains("\"" + rel.getId() + "\"")) {
                    continue;
                }
                // An external link has no part to copy, so the relationship itself is cloned and
                // given the letterhead's next free id.
                if ("External".equals(rel.getTargetMode())) {
                    Relationship link = XmlUtils.deepCopy(rel, Context.jcRelationships);
                    link.setId(letter.getMainDocumentPart().getRelationshipsPart().getNextId());
                    letter.getMainDocumentPart().getRelationshipsPart().addRelationship(link);
                    ids.put(rel.getId(), link.getId());
                } else {
                    Part part = rels.getPart(rel);
                    // A binary part is read in first, as the letterhead's package cannot load it.
                    if (part instanceof BinaryPart) {
                        ((BinaryPart) part).getBuffer();
                    }
                    // RENAME_IF_NAME_EXISTS renames the part if the letterhead already has one
                    // with the same name. The id the letterhead assigns is recorded for the
                    // rewrite below.
                    ids.put(rel.getId(), letter.getMainDocumentPart().addTargetPart(part, AddPartBehaviour.RENAME_IF_NAME_EXISTS).getId());
                }
            }
            // Every quoted attribute value is looked up in the old-to-new id map and replaced only
            // on a match, e.g. r:embed="rId4" becomes r:embed="rId9" if the letterhead assigned
            // rId9; all other attributes pass through unchanged.
            Matcher reference = Pattern.compile("=\"([^\"]*)\"").matcher(content);
            StringBuffer moved = new StringBuffer();
            while (reference.find()) {
                String id = ids.get(reference.group(1));
                // quoteReplacement keeps any $ or backslash in the replacement text literal for
                // appendReplacement.
                reference.appendReplacement(moved, Matcher.quoteReplacement(id == null ? reference.group() : "=\"" + id + "\""));
            }
            reference.appendTail(moved);
            // The rewritten XML is parsed back into a Document, and its body content is appended
            // to the emptied letterhead body.
            letterContent.addAll(((Document) XmlUtils.unmarshalString(moved.toString())).getBody().getContent());

            File output = Temp.file("docx");
            letter.save(new FileOutputStream(output));
            return new FileInputStream(output);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(letterHead);
            IOUtils.closeQuietly(letterBody);
        }
    }

    /**
     * Registers the bytes as an image part of the package, builds an inline drawing for it, and
     * returns a paragraph with one run holding that drawing, aligned by position. The paragraph is
     * not yet in the body; the caller adds it.
     */
    private static P newImage(WordprocessingMLPackage wordMLPackage, byte[] bytes, long cx, JcEnumeration position) throws Exception {

        BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(wordMLPackage, bytes);
        // Null filename hint and alt text; link false embeds the image bytes in the package
        // instead of linking to them.
        Inline inline = imagePart.createImageInline(null, null, 0, 1, cx, false);

        ObjectFactory factory = Context.getWmlObjectFactory();
        // Now add the in-line image to a paragraph
        P p = factory.createP();
        R run = factory.createR();

        PPr paragraphProperties = factory.createPPr();
        paragraphProperties.setAdjustRightInd(new BooleanDefaultTrue());

        Jc jc = factory.createJc();
        jc.setVal(position);
        paragraphProperties.setJc(jc);
        p.setPPr(paragraphProperties);

        p.getContent().add(run);

        // Now add our inline drawing...
        Drawing drawing = factory.createDrawing();
        run.getContent().add(drawing);
        drawing.getAnchorOrInline().add(inline);
        return p;
    }
}
