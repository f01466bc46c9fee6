package com.dorsatec.utils.file;

import static org.junit.Assert.*;

import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.io.IO;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;

/**
 * Needs the samba share that .ci/services.sh starts on 127.0.0.1.
 */
public class SmbTest {

    private static final String SHARE = Utils.prop("smb://smbtest:smbtest@127.0.0.1/test/", "test.smb.share");

    @Test
    public void smbPathsReadWriteListAndDelete() throws Exception {
        File dir = new File(SHARE + "dir" + System.nanoTime());
        FileUtils.mkdirs(dir);
        File file = new File(dir, "a.txt");
        assertTrue(FileUtils.isSMB(file));
        assertFalse(FileUtils.exists(file));

        OutputStream out = FileUtils.out(file);
        out.write("hello smb".getBytes());
        out.close();
        assertTrue(FileUtils.exists(file));
        assertEquals(9, FileUtils.length(file));
        assertEquals("hello smb", IO.read(FileUtils.open(file)));

        File copy = new File(dir, "b.txt");
        FileUtils.copyFile(file, copy);
        List<File> listed = FileUtils.listFiles(dir);
        assertEquals(2, listed.size());
        assertEquals(1, FileUtils.listFiles(dir, "b.*").size());

        FileUtils.delete(copy);
        assertFalse(FileUtils.exists(copy));

        // a moved file is closed on the share, so it can be deleted at once
        File local = File.createTempFile("move", ".txt");
        FileUtils.writeStringToFile(local, "moved", "UTF-8");
        File moved = new File(dir, "m.txt");
        FileUtils.moveFile(local, moved);
        assertFalse(local.exists());
        assertEquals("moved", IO.read(FileUtils.open(moved)));
        FileUtils.delete(moved);
        assertFalse(FileUtils.exists(moved));
        assertTrue(FileUtils.deleteQuietly(dir));
    }
}
