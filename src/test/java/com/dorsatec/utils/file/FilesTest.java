package com.dorsatec.utils.file;

import static org.junit.Assert.*;

import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.FolderPurger;
import com.dorsatec.utils.Temp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.filefilter.TrueFileFilter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        FileUtils.writeStringToFile(file, text, "UTF-8");
        return file;
    }

    @Test
    public void localHelpersReadWriteAndZip() throws Exception {
        File a = write("dir/a.txt", "line1\nline2\nline3\n");
        write("dir/sub/b.log", "12345");
        assertEquals(18 + 5, FileUtils.sizeOfDirectory(new File(tmp.getRoot(), "dir")));
        assertEquals("line1\r", FileUtils.head(a, 1));
        FileUtils.append("line4", a);
        assertEquals(4, FileUtils.readLines(a).size());
        assertEquals("report (1).pdf", FileUtils.duplicateFilename("report.pdf", 1));
        assertEquals("doc.txt", FileUtils.changeExt("doc.pdf", "txt"));
        assertEquals(1, FileUtils.listFiles(a.getParentFile(), "*.TXT").size());
        assertEquals("b.log", FileUtils.search(tmp.getRoot(), ".*\\.log", ".*").getName());

        File copy = new File(tmp.getRoot(), "copy.txt");
        FileUtils.copyFile(a, copy);
        assertEquals(FileUtils.length(a), FileUtils.length(copy));

        File out = tmp.newFolder("out");
        FileUtils.unzip(FileUtils.zip(new File(tmp.getRoot(), "dir")), out);
        assertEquals("12345", FileUtils.readFileToString(new File(out, "dir/sub/b.log"), "UTF-8"));
        // a folder whose path holds regex characters, zipped without directory entries
        write("c++/dir/sub/c.txt", "c");
        File plain = tmp.newFolder("plain");
        FileUtils.unzip(FileUtils.zip(new FileObject(new File(tmp.getRoot(), "c++/dir"))), plain);
        assertEquals("c", FileUtils.readFileToString(new File(plain, "dir/sub/c.txt"), "UTF-8"));
        // a bare file name lies in the working directory
        File bare = new File("appended.txt");
        FileUtils.append("x", bare);
        assertTrue(bare.delete());
        FileUtils.delete(copy);
        assertFalse(FileUtils.exists(copy));

        File log = write("log.txt", "l0\nl1\nl2\nl3\nl4\nl5\nl6\nl7\nl8\nl9\n");
        assertEquals("l8\rl9\r", FileUtils.tail(log, 6));
    }

    @Test
    public void tempFilesAreMadeAndOldOnesPurged() throws Exception {
        File temp = Temp.file("txt");
        assertTrue(temp.getName().endsWith(".txt"));
        assertTrue(temp.getParentFile().getPath().startsWith(System.getProperty("java.io.tmpdir")));
        // a name with folders in it is made in the temp folder itself
        File named = Temp.filename("reports/2026/summary.pdf");
        assertEquals(temp.getParentFile(), named.getParentFile());
        assertEquals("abc", FileUtils.readFileToString(Temp.file(FileObject.fromText("abc", "x.txt").getInputStream(), "txt"), "UTF-8"));

        File old = write("purge/old.txt", "old");
        File fresh = write("purge/new.txt", "new");
        old.setLastModified(System.currentTimeMillis() - 120000);
        File oldDir = write("purge/oldDir/inner.txt", "old").getParentFile();
        oldDir.setLastModified(System.currentTimeMillis() - 120000);
        new FolderPurger(old.getParentFile(), 60).run();
        assertFalse(old.exists());
        assertFalse(oldDir.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void foldersArePolledWatchedAndWalked() throws Exception {
        File top = write("watch/top.txt", "x");
        write("watch/sub/deep.txt", "x");
        write("watch/empty.txt", "");
        write("watch/skip.tmp", "x");

        final List<String> polled = Collections.synchronizedList(new ArrayList<String>());
        FolderPoller poller = new FolderPoller(top.getParentFile(), TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        poller.addListener(f -> polled.add(f.getName()));
        poller.run();
        poller.run();
        Collections.sort(polled);
        assertEquals(java.util.Arrays.asList("deep.txt", "skip.tmp", "top.txt"), polled);

        final List<String> watched = Collections.synchronizedList(new ArrayList<String>());
        FolderWatcher watcher = new FolderWatcher(top.getParentFile());
        watcher.setRecursive(false);
        watcher.setInterval(50);
        watcher.addListener(f -> watched.add(f.getName()));
        Thread thread = new Thread(watcher);
        thread.start();
        Thread.sleep(500);
        thread.interrupt();
        Collections.sort(watched);
        assertEquals(java.util.Arrays.asList("empty.txt", "top.txt"), watched);

        LinkedBlockingQueue<File> queue = new LinkedBlockingQueue<>();
        new QueueingDirectoryWalker(top.getParentFile(), "*.txt", "empty*").walk(queue);
        assertEquals(2, queue.size());
    }
}
