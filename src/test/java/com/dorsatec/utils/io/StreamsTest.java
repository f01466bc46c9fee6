package com.dorsatec.utils.io;

import static org.junit.Assert.*;

import com.dorsatec.StorageStream;
import com.dorsatec.utils.ChecksumUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.HtmlUtils;
import com.dorsatec.utils.MimeType;
import com.dorsatec.utils.MimeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class StreamsTest {

    @Test
    public void checksumsAndMimeTypes() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", ChecksumUtils.getChecksum(IO.toStream("abc")));
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        ChecksumUtils.Checksum sum = ChecksumUtils.copyAndChecksum(IO.toStream("abc"), copy);
        assertEquals(3, sum.length);
        assertEquals("abc", copy.toString());
        assertEquals("application/pdf", MimeUtils.getMimeType("a.pdf"));
        assertEquals("application/pdf", MimeUtils.getMimeType("%PDF-1.4\n".getBytes()));
        assertEquals(".png", MimeUtils.getExtension("image/png"));
        assertEquals(MimeType.MS_POWERPOINT_2007, MimeUtils.getMimeType("slides.pptx"));
    }

    @Test
    public void dataUriImagesBecomeAttachments() {
        List<FileObject> files = new ArrayList<>();
        String html = HtmlUtils.parseEmbeddedImages("<p><img src=\"data:image/png;base64,iVBORw0KGgo=\"></p>", files);
        assertEquals(1, files.size());
        assertEquals("image/png", files.get(0).getContentType());
        assertEquals(8, files.get(0).getBytes().length);
        assertTrue(files.get(0).getFilename().endsWith(".png"));
        assertTrue(html.contains("cid:" + files.get(0).getFilename()));
        assertEquals("<p>plain</p>", HtmlUtils.parseEmbeddedImages("<p>plain</p>", files));
    }

    @Test
    public void storageStreamOpensItsProviderOnFirstRead() throws Exception {
        final AtomicInteger opened = new AtomicInteger();
        StorageStream stream = new StorageStream(() -> {
            opened.incrementAndGet();
            return new ByteArrayInputStream("data".getBytes());
        }, "sum", 4);
        assertEquals(0, opened.get());
        stream.close();
        assertEquals(0, opened.get());
        assertEquals("data", IO.read(stream));
        assertEquals(1, opened.get());
        assertEquals(4, stream.length);
    }

    @Test
    public void teeMirrorsExactlyWhatThePrimaryGets() {
        ByteArrayOutputStream primary = new ByteArrayOutputStream();
        ByteArrayOutputStream mirror = new ByteArrayOutputStream();
        PrintStream tee = new TeePrintStream(primary, new PrintStream(mirror, true));
        tee.print("hello");
        tee.println(true);
        tee.println(new char[]{'c', 'd'});
        tee.println(42);
        tee.printf("%s-%d", "x", 1);
        tee.append("ab").append('c');
        tee.println();
        tee.write("raw\n".getBytes(), 0, 4);
        tee.write('!');
        tee.flush();
        assertEquals("hellotrue\ncd\n42\nx-1abc\nraw\n!", primary.toString().replace(System.lineSeparator(), "\n"));
        assertEquals(primary.toString(), mirror.toString());
    }
}
