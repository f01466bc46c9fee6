package com.dorsatec.utils.file;

import static org.junit.Assert.*;

import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.test.SshServers;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.ws.rs.core.Response;

import org.apache.sshd.server.SshServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileObjectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void check(FileObject fo, String name) throws Exception {
        assertEquals(name, fo.getFilename());
        assertEquals("content", new String(fo.getBytes()));
        assertEquals("content", FileUtils.readFileToString(fo.getFile(), "UTF-8"));
        File copy = new File(tmp.getRoot(), "copies/" + name);
        fo.copyTo(FileObject.open(copy));
        assertEquals("content", FileUtils.readFileToString(copy, "UTF-8"));
    }

    @Test
    public void localFile() throws Exception {
        File file = tmp.newFile("local.txt");
        FileUtils.writeStringToFile(file, "content", "UTF-8");
        FileObject fo = FileObject.open(file.getPath());
        check(fo, "local.txt");
        Response response = fo.toResponse().build();
        assertEquals("attachment; filename=\"local.txt\"", response.getHeaderString("Content-Disposition"));
        assertEquals("text/plain", response.getMediaType().toString());
        assertEquals("7", response.getHeaderString("Content-Length"));
        // a bare file name is written in the working directory
        FileObject bare = FileObject.open("written.txt");
        bare.getOutputStream().close();
        assertTrue(new File("written.txt").delete());
    }

    @Test
    public void streamsAreReadAgain() throws Exception {
        // a buffered stream read past its buffer
        FileObject buffered = new FileObject(new BufferedInputStream(new ByteArrayInputStream("content".getBytes()), 2), "buffered.txt");
        assertEquals("content", buffered.getString());
        assertEquals("content", buffered.getString());
        // a stream that cannot be reset is spooled once
        File file = tmp.newFile("once.txt");
        FileUtils.writeStringToFile(file, "content", "UTF-8");
        FileObject once = new FileObject(new FileInputStream(file), "once.txt");
        once.getFile();
        assertEquals("content", FileUtils.readFileToString(once.getFile(), "UTF-8"));
    }

    @Test
    public void httpUrl() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", exchange -> {
            exchange.sendResponseHeaders(200, 7);
            OutputStream out = exchange.getResponseBody();
            out.write("content".getBytes());
            out.close();
        });
        server.start();
        try {
            FileObject fo = FileObject.open("http://127.0.0.1:" + server.getAddress().getPort() + "/files/web.txt");
            check(fo, "/files/web.txt");
            assertNull(fo.toResponse().build().getHeaderString("Content-Length"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sftpUrlThroughVfs() throws Exception {
        File root = tmp.newFolder("sftp");
        FileUtils.writeStringToFile(new File(root, "report.txt"), "content", "UTF-8");
        File sshDir = tmp.newFolder("ssh");
        SshServer server = SshServers.start(0, root.toPath(), sshDir, "known_hosts");
        System.setProperty("vfs.sftp.sshdir", sshDir.getPath());
        try {
            FileObject fo = FileObject.open("sftp://tester:secret@127.0.0.1:" + server.getPort() + "/report.txt");
            check(fo, "report.txt");
            fo.ensureResetable();
            assertEquals("content", new String(fo.getBytes()));
            try (java.io.OutputStream out = fo.getOutputStream()) {
                out.write("v2".getBytes());
            }
            assertEquals("v2", FileUtils.readFileToString(new File(root, "report.txt"), "UTF-8"));
            fo.close();
        } finally {
            server.stop();
        }
    }
}
