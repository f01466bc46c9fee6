/*
 * Assembles a minimal Outlook .msg file in a temporary folder with Apache POI's POIFS, then checks
 * what MsgEmail reads back: subject, sender, To/Cc/Bcc recipients, date, both bodies, a plain
 * attachment, an inline content part and an embedded message. The string, binary and properties
 * helpers each write one stream into a given directory entry. recipient and message combine those
 * streams into the storages the format expects. message writes and closes the whole filesystem
 * before MsgEmail opens the file.
 */
package com.dorsatec.utils.mail;

import static org.junit.Assert.*;

import com.dorsatec.utils.MsgEmail;
import com.dorsatec.utils.io.IO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds a small Outlook .msg with POIFS: string and binary properties are streams named
 * __substg1.0_IIIITTTT, fixed-size ones (recipient type, times) go into __properties_version1.0.
 */
public class MsgEmailTest {

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards, so mail.msg never collides
     * between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void string(DirectoryEntry dir, int id, String value) throws Exception {
        // The stream name is the property id as four hex digits followed by the string type 001F,
        // so id 0x0037 gives __substg1.0_0037001F. The value is stored as UTF-16LE with no
        // terminator.
        dir.createDocument(String.format("__substg1.0_%04X001F", id), new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_16LE)));
    }

    private static void binary(DirectoryEntry dir, int id, byte[] value) throws Exception {
        // Uses the same naming with type 0102, and stores the bytes exactly as given.
        dir.createDocument(String.format("__substg1.0_%04X0102", id), new ByteArrayInputStream(value));
    }

    /** property entries: tag (id << 16 | type), flags, 8-byte value */
    private static void properties(DirectoryEntry dir, int header, long... idTypeValue) throws Exception {
        // Each id/type/value triple becomes a 16-byte entry after the header, so a recipient
        // (header 8, one triple) gets 8 + 16 = 24 bytes. The header bytes stay zero because
        // ByteBuffer.allocate zero-fills. Callers pass values in groups of three.
        ByteBuffer buf = ByteBuffer.allocate(header + idTypeValue.length / 3 * 16).order(ByteOrder.LITTLE_ENDIAN);
        buf.position(header);
        for (int i = 0; i < idTypeValue.length; i += 3) {
            // The tag packs id and type into one int, e.g. 0x0C15 << 16 | 0x0003 = 0x0C150003. It
            // is followed by the flags word and the value as a little-endian long.
            buf.putInt((int) (idTypeValue[i] << 16 | idTypeValue[i + 1])).putInt(6).putLong(idTypeValue[i + 2]);
        }
        dir.createDocument("__properties_version1.0", new ByteArrayInputStream(buf.array()));
    }

    private static void recipient(DirectoryEntry root, int n, int type, String name, String email) throws Exception {
        // Recipient storages are numbered with eight hex digits, so n = 2 gives
        // __recip_version1.0_#00000002.
        DirectoryEntry dir = root.createDirectory(String.format("__recip_version1.0_#%08X", n));
        string(dir, 0x3001, name);
        string(dir, 0x3003, email);
        // The type value is the recipient's only fixed-size property. The test below expects 1 to
        // land in To, 2 in Cc and 3 in Bcc.
        properties(dir, 8, 0x0C15, 0x0003, type);
    }

    private static long fileTime(long millis) {
        // Adds the fixed millisecond offset, then multiplies by 10000, turning Java epoch
        // milliseconds into the 100-nanosecond ticks a Windows FILETIME counts.
        return (millis + 11644473600000L) * 10000L;
    }

    private static File message(File file) throws Exception {
        POIFSFileSystem fs = new POIFSFileSystem();
        DirectoryEntry root = fs.getRoot();
        string(root, 0x001A, "IPM.Note");
        string(root, 0x0037, "Outlook subject");
        string(root, 0x1000, "Plain body");
        binary(root, 0x1013, "<p>HTML body</p>".getBytes(StandardCharsets.UTF_8));
        string(root, 0x0C1A, "Ann Sender");
        string(root, 0x0C1F, "ann@example.com");
        // The header length differs by storage: 32 here at the root, 24 for the embedded message,
        // and 8 for recipients and attachments.
        properties(root, 32, 0x0039, 0x0040, fileTime(1704448800000L));
        recipient(root, 0, 1, "Bob", "bob@example.com");
        recipient(root, 1, 2, "Carol", "carol@example.com");
        recipient(root, 2, 3, "Dan", "dan@example.com");

        DirectoryEntry file1 = root.createDirectory("__attach_version1.0_#00000000");
        string(file1, 0x3707, "report.txt");
        binary(file1, 0x3701, "report text".getBytes(StandardCharsets.UTF_8));
        // An attachment storage still gets a properties stream, here just its 8-byte header with
        // no entries.
        properties(file1, 8);

        DirectoryEntry inline = root.createDirectory("__attach_version1.0_#00000001");
        string(inline, 0x3707, "logo.png");
        string(inline, 0x370E, "image/png");
        string(inline, 0x3712, "logo@cid");
        binary(inline, 0x3701, new byte[]{1, 2, 3});
        properties(inline, 8);

        DirectoryEntry attached = root.createDirectory("__attach_version1.0_#00000002");
        string(attached, 0x3707, "Forwarded");
        properties(attached, 8);
        // The embedded message is a directory rather than a stream, named with type 000D, and it
        // holds a complete message of its own.
        DirectoryEntry embedded = attached.createDirectory("__substg1.0_3701000D");
        string(embedded, 0x001A, "IPM.Note");
        string(embedded, 0x0037, "Inner subject");
        string(embedded, 0x1000, "Inner body");
        properties(embedded, 24, 0x0039, 0x0040, fileTime(1704448800000L));

        try (OutputStream out = new FileOutputStream(file)) {
            // The filesystem is fully written and the output stream closed before the file is
            // handed to MsgEmail.
            fs.writeFilesystem(out);
        }
        fs.close();
        return file;
    }

    @Test
    public void outlookMessagesAreParsed() throws Exception {
        File file = message(tmp.newFile("mail.msg"));
        MsgEmail email = new MsgEmail(file);
        assertEquals("Outlook subject", email.getSubject());
        // Sender and recipients are rendered as the display name followed by the address in spaced
        // square brackets.
        assertEquals("Ann Sender [ ann@example.com ]", email.getFrom());
        assertEquals("Bob [ bob@example.com ]", email.getTo());
        assertEquals("Carol [ carol@example.com ]", email.getCc());
        // Bcc is checked only with contains, so extra text around the entry does not fail the
        // test.
        assertTrue(email.getBcc().contains("Dan [ dan@example.com ]"));
        assertEquals(1704448800000L, email.getDateTime().getTime());
        assertTrue(email.hasHTMLBody());
        assertTrue(email.getHtmlBody(false).contains("<p>HTML body</p>"));
        assertEquals("Plain body", email.getTextBody(false).trim());

        Map<String, File> attachments = email.getAttachments();
        // Attachments are keyed by file name. The embedded message appears under its attachment
        // name plus .msg, and the inline part is looked up by its content id in getContentParts.
        assertEquals("report text", IO.read(attachments.get("report.txt")));
        assertArrayEquals(new byte[]{1, 2, 3}, email.getContentParts().get("logo@cid").getBytes());
        assertEquals("image/png", email.getContentParts().get("logo@cid").getContentType());
        // the embedded message is saved as a standalone .msg that reads back
        MAPIMessage inner = new MAPIMessage(attachments.get("Forwarded.msg"));
        assertEquals("Inner subject", inner.getSubject());
        assertEquals(1704448800000L, inner.getMessageDate().getTimeInMillis());

        // getStream must return the full original file length, whether MsgEmail was built from a
        // File or, as below, from a stream.
        assertEquals(file.length(), IO.getBytes(email.getStream()).length);
        assertEquals(file, email.getFile());
        // read from a stream, the message keeps its bytes
        assertEquals(file.length(), IO.getBytes(new MsgEmail(new java.io.FileInputStream(file)).getStream()).length);
    }
}
