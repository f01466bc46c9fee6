/*
 * Static file helpers covering local paths, SMB shares, zip archives, temporary files, text
 * reading and directory searching, all built on Commons IO's FileUtils. Paths whose text starts
 * with "smb:/" are routed to jcifs SmbFile objects by way of fileToSMB, and other paths use
 * java.io directly, so callers can pass either kind of File to exists, delete, open, out, length,
 * listFiles, mkdirs and moveFile. Zip creation feeds files or FileObjects into one
 * ZipOutputStream, and a shared name-count map renames repeated entries through duplicateFilename.
 * Directory traversal goes through two private DirectoryWalker subclasses: one collects regex
 * matches, and one hands each visible file to a Handler.
 */
package com.dorsatec.utils;

import com.dorsatec.utils.file.FolderListener;
import com.dorsatec.utils.file.FolderWatcher;
import com.dorsatec.utils.io.Buffer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.MalformedURLException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the Commons IO FileUtils, so its inherited statics such as touch and listFiles(File,
 * IOFileFilter, IOFileFilter) are used unqualified here, and same-named methods declared below,
 * such as deleteQuietly and moveFile, hide the parent versions for callers of this class.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);
    /**
     * Shared by every formatBytes call; the static block limits it to one fraction digit.
     */
    private static final DecimalFormat SIZE_FORMAT = new DecimalFormat();

    static {
        SIZE_FORMAT.setMaximumFractionDigits(1);
    }

    /**
     * Only static members exist, so no instances are made.
     */
    private FileUtils() {
    }

    /**
     * Joins the parts with the platform separator and adds none before the first or after the
     * last; with no arguments the path is empty.
     */
    public static File getFile(String...paths) {
        String p = "";
        for (int i = 0; i < paths.length; i++) {
            if (i > 0) {
                p += File.separator;
            }
            p += paths[i];
        }
        return new File(p);
    }

    /**
     * Sizes strictly above 1048576 bytes are shown in megabytes and all others in kilobytes, so
     * 1536 gives 1.5 KB, 2621440 gives 2.5 MB, and exactly 1048576 stays in kilobytes as 1024 KB.
     * Null counts as zero.
     */
    public static String formatBytes(Long size) {
        if (size == null) {
            return "0B";
        }
        if (size > 1024 * 1024) {
            return SIZE_FORMAT.format(size / (float) (1024 * 1024)) + "MB";
        }
        return SIZE_FORMAT.format(size / (float) 1024) + "KB";
    }

    /**
     * Inserts " (n)" before the extension: "report.pdf" with 2 gives "report (2).pdf", and
     * "README" with 3 gives "README (3)" with no trailing dot.
     */
    public static String duplicateFilename(String filename, int duplicateNo) {
        String file = FilenameUtils.removeExtension(filename);
        String ext = FilenameUtils.getExtension(filename);
        return file + " (" + duplicateNo + ")" + (Utils.isEmpty(ext) ? "" : "." + ext);
    }

    /**
     * Opening in append mode leaves the contents untouched. tryLock returns null when another
     * process holds a lock. An exception, such as a lock already held inside this JVM or a denied
     * open, is also treated as locked.
     */
    public static boolean isLocked(File file) {
        if (!file.exists()) {
            throw new IllegalArgumentException("File does not exist");
        }
        FileLock lock = null;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, true);
            lock = out.getChannel().tryLock();
            return lock == null;
        } catch (Throwable e) {
            log.trace("File is locked or inaccessible: " + file, e);
            return true;
        } finally {
            // The lock is released before the stream that owns its channel is closed.
            releaseQuietly(lock);
            IOUtils.closeQuietly(out);
        }
    }

    public static void cleanDirectory(File dir) {
        if (dir.exists()) {
            org.apache.commons.io.FileUtils.deleteQuietly(dir);
        }
    }

    /**
     * The returned lock is null when another process already holds one, and the caller must
     * release it through releaseQuietly or FileLock.release.
     */
    public static FileLock lock(File file) throws IOException {
        if (!file.exists()) {
            throw new IllegalArgumentException("File does not exist");
        }
        FileChannel fc = new RandomAccessFile(file, "rw").getChannel();
        return fc.tryLock();
    }

    /**
     * Readability is tested by actually opening the file, so a missing file, a directory or denied
     * access all give false.
     */
    public static boolean canRead(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    public static void releaseQuietly(FileLock lock) {
        try {
            if (lock != null) {
                lock.release();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Missing parent directories and the file itself are created first, then the text is appended
     * followed by one "\n". Any IOException is rethrown unchecked.
     */
    public static void append(String str, File file) {
        Writer out = null;
        try {
            if (!file.exists()) {
                if (!file.getAbsoluteFile().getParentFile().exists()) {
                    file.getAbsoluteFile().getParentFile().mkdirs();
                }
                touch(file);
            }
            out = new FileWriter(file, true);
            out.append(str).append("\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * The byte overloads wrap the array in a stream and reuse the stream-to-temp-file copy; they
     * default to the "tmp" extension when none is given.
     */
    public static File toFile(byte[] contents, String ext) {
        return toFile(new ByteArrayInputStream(contents), ext);
    }

    public static File toFile(byte[] contents) {
        return toFile(contents, "tmp");
    }

    /**
     * getBytes uses the platform default charset, so non-ASCII text is written in that encoding.
     */
    public static File toFile(String contents, String ext) {
        return toFile(new ByteArrayInputStream(contents.getBytes()), ext);
    }

    public static File toFile(InputStream in) {
        return toFile(in, "tmp");
    }

    /**
     * Copies into a temporary file that Temp.filename names after the given filename, and closes
     * both streams whether or not the copy succeeds, so the caller's stream is consumed.
     */
    public static File toFile(String filename, InputStream in) {
        OutputStream out = null;
        try {
            File temp = Temp.filename(filename);
            touch(temp);
            out = new FileOutputStream(temp);
            IOUtils.copy(in, out);
            return temp;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Same copy as the filename overload, but the temporary file is chosen by extension through
     * Temp.file. Checked failures surface as RuntimeException.
     */
    public static File toFile(InputStream in, String ext) {
        OutputStream out = null;
        try {
            File temp = Temp.file(ext);
            touch(temp);
            out = new FileOutputStream(temp);
            IOUtils.copy(in, out);
            return temp;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Writes the archive to a new temporary ".zip" file and returns it. Directories are included
     * recursively by addEntries.
     */
    public static File zip(File... files) {
        File file = Temp.file("zip");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            zip(out, files);
            return file;
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Opens the archive file and delegates to the stream overload, closing the file stream
     * afterwards.
     */
    public static void unzip(File file, File dir) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            unzip(is, dir);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Every entry name is checked by entryFile before anything is written, so each target lies
     * inside dir. Existing files are overwritten.
     */
    public static void unzip(InputStream is, File dir) {
        ZipInputStream zis = null;
        try {
           zis = new ZipInputStream(is);
           ZipEntry entry;
           while ((entry = zis.getNextEntry()) != null) {
               FileOutputStream out = null;
               try {
                   File target = entryFile(dir, entry.getName());
                   // Names ending in "/" are directory entries and carry no data. File entries
                   // create their parent directory, as an archive need not hold directory entries.
                   if (entry.getName().endsWith("/")) {
                       target.mkdirs();
                   } else {
                       target.getParentFile().mkdirs();
                       out = new FileOutputStream(target);
                       IOUtils.copy(zis, out);
                   }
               } finally {
                   IOUtils.closeQuietly(out);
               }
           }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(zis);
        }
    }

    /**
     * Comparing canonical paths resolves "..", "." and symbolic links. An entry "../x" under /out
     * resolves to /x, which neither equals /out nor starts with "/out/", so it is rejected. The
     * separator is appended to the prefix so /outside does not pass as a child of /out.
     */
    private static File entryFile(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + name);
        }
        return file;
    }

    /**
     * Reads every entry, directory entries included, fully into memory as a FileObject named by
     * the entry's full path. Nothing is written to disk.
     */
    public static List<FileObject> unzip(InputStream is) {
        List<FileObject> list = new ArrayList<>();
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(is);
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
               Buffer buffer = Buffer.create();
               IOUtils.copy(zis, buffer.getOutputStream());
               list.add(new FileObject(buffer.get(), entry.getName()));
            }
            return list;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(zis);
        }
    }

    /**
     * The parent prefix is put before each top-level name and must end in "/" when given. finish
     * and close also close the caller's stream, and exceptions from closing are swallowed.
     */
    public static void zip(OutputStream out, String parent, File... files) {
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(out);
            addEntries(zip, parent, files);
        } finally {
            if (zip != null) {
                try {
                    zip.finish();
                    zip.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Recurses into directories with the extended prefix. A directory "docs" holding "a.txt"
     * yields the entries "docs/" and "docs/a.txt". Any failure to read or write an entry aborts
     * with RuntimeException.
     */
    private static void addEntries(ZipOutputStream zip, String parent, File... files) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // A directory gets an entry of its own, so unzip creates it before its files,
                    // and its files go into the same zip stream under its path.
                    String path = (parent == null ? "" : parent) + file.getName() + "/";
                    try {
                        zip.putNextEntry(new ZipEntry(path));
                        zip.closeEntry();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    addEntries(zip, path, file.listFiles());
                } else {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(file);
                        zip.putNextEntry(new ZipEntry((parent == null ? "" : parent) + file.getName()));
                        IOUtils.copy(fis, zip);
                        zip.closeEntry();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    } finally {
                        if (fis != null)
                        try {
                            fis.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
    }

    /**
     * Each map key is a relative path in a fresh temporary directory. A key ending in "/" names a
     * folder, and the FileObject's own name is appended, so "docs/" with "a.txt" lands at
     * "docs/a.txt". After all copies the directory's top-level items are zipped and returned as
     * "file.zip".
     */
    public static FileObject zip(Map<String, FileObject> files) {
        File dir = Temp.dir();
        Map<String, Integer> map = new HashMap<>();
        for (Map.Entry<String, FileObject> entry : files.entrySet()) {
            try {
                String path = entry.getKey();
                if (path.endsWith("/")) {
                    String name = entry.getValue().getName();
                    path = path + entry.getValue().getName();
                    if (map.containsKey(path)) {
                        name = duplicateFilename(name, map.get(path));
                        path = entry.getKey() + name;
                        map.put(path, map.get(path) + 1);
                    } else {
                        map.put(path, 1);
                    }
                }
                File to = new File(dir, path);
                to.getParentFile().mkdirs();
                // Each FileObject is closed as soon as its content has been copied.
                copy(entry.getValue().getInputStream(), to);
                entry.getValue().close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return new FileObject(zip(dir.listFiles()), "file.zip");
    }

    public static void zip(OutputStream out, File... files) {
        zip(out, null, files);
    }

    /**
     * Converts the list to an array and delegates to the varargs overload.
     */
    public static File zip(List<FileObject> files) {
        return zip(files.toArray(new FileObject[0]));
    }

    /**
     * Same temp-file pattern as zip(File...), but for FileObjects, so repeated names are renamed.
     */
    public static File zip(FileObject... files) {
        File temp = Temp.file("zip");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            zip(out, files);
            return temp;
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * One map counts names across all inputs. Directories are walked recursively, and each child
     * entry is named relative to the directory's parent, so it keeps the directory name. With base
     * "/tmp/x/", child /tmp/x/docs/a.txt becomes "docs/a.txt".
     */
    public static void zip(OutputStream out, FileObject... files) {
        ZipOutputStream zip = new ZipOutputStream(out);
        Map<String, Integer> map = new HashMap<>();
        try {
            for (FileObject file : files) {
                if (file.isDirectory()) {
                    String base = file.getFile().getParentFile().getAbsolutePath() + File.separator;
                    walk(file.getFile(), child -> appendFile(zip, map, open(child), child.getAbsolutePath().substring(base.length())));
                } else {
                    appendFile(zip, map, file.getInputStream(), file.getFilename());
                }
            }
        } finally {
            try {
                zip.finish();
                zip.close();
            } catch (IOException e) {}
        }
    }

    /**
     * The first "a.txt" is recorded with count 1 and stored as is. A second raises the count to 2
     * and is stored as "a (2).txt". The stream is closed in every case, including failure.
     */
    private static InputStream appendFile(ZipOutputStream zip, Map<String, Integer> map, InputStream fis, String name) {
        try {
            if (map.containsKey(name)) {
                map.put(name, map.get(name) + 1);
                name = duplicateFilename(name, map.get(name));
            } else {
                map.put(name, 1);
            }
            zip.putNextEntry(new ZipEntry(name));
            IOUtils.copy(fis, zip);
            zip.closeEntry();
            return fis;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Returns up to the given number of lines, each ended by "\r". Because the check follows the
     * append, a count of zero or less still returns the first line.
     */
    public static String head(File file, int lines) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            long currentLine = 0;
            String line, head = "";
            while ((line = reader.readLine()) != null) {
                currentLine++;
                // Each line ends in "\r", as in tail.
                head += line + "\r";
                if (currentLine >= lines) {
                    break;
                }
            }
            return head;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Keeps each line whose running byte count, plus one per line terminator, passes fileLength
     * minus length. For a 100-byte file and length 30, lines ending after byte 70 are kept, so the
     * line crossing that point is returned whole. Bytes use the default charset.
     */
    public static String tail(File file, int length) {
        long fileLength = file.length();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            long currentLength = 0;
            String line, tail = "";
            while ((line = reader.readLine()) != null) {
                currentLength += line.getBytes().length + 1;
                if (currentLength > fileLength - length) {
                    tail += line + "\r";
                }
            }
            return tail;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Writes through writeStream, so SMB targets work too. Only the output is closed, and the
     * input stays open for the caller.
     */
    public static void copy(InputStream is, File file) {
        OutputStream out = null;
        try {
            out = writeStream(file);
            IOUtils.copy(is, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }
    /**
     * Patterns split on "," or ";" are trimmed and combined so a file is accepted only if it
     * matches none of them. "*.tmp, *.bak" rejects both kinds. An empty string accepts everything.
     */
    public static IOFileFilter exclusionFilter(String exclusionFilter) {
        List<IOFileFilter> filters = new ArrayList<>();
        if (!Utils.isEmpty(exclusionFilter)) {
            for (String exclude : Utils.split(exclusionFilter, ",", ";")) {
                filters.add(new NotFileFilter(new WildcardFilter(exclude.trim())));
            }
            return new AndFileFilter(filters);
        }
        return TrueFileFilter.INSTANCE;
    }

    /**
     * A zero or negative interval means no watcher is created at all.
     */
    public static void watch(File folder, FolderListener listener, int interval) {
        if (interval <= 0) {
            return;
        }
        FolderWatcher watcher = new FolderWatcher(folder);
        watcher.setInterval(interval);
        watcher.addListener(listener);
        watcher.start();
    }

    /**
     * Uses the watcher's default interval and hands it to ExecutorUtils instead of calling start.
     */
    public static void watch(File folder, FolderListener listener) {
        FolderWatcher watcher = new FolderWatcher(folder);
        watcher.addListener(listener);
        ExecutorUtils.execute(watcher);
    }

    /**
     * Searches all subdirectories recursively for files whose name equals the given name exactly.
     */
    public static Collection<File> find(File root, String name) {
        return listFiles(root, new NameFileFilter(name), TrueFileFilter.INSTANCE);
    }

    /**
     * Not recursive. AgeFileFilter by default accepts files last modified at or before the cutoff
     * in milliseconds. listFiles returns null when dir cannot be listed.
     */
    public static File[] find(File dir, long cutoff) {
        FileFilter filter = new AgeFileFilter(cutoff);
        return dir.listFiles(filter);
    }

    /**
     * Files that survive the immediate delete, for example because they are still open, are queued
     * for deletion when the JVM exits.
     */
    public static void deleteAll(File[] files) {
        for (File file : files) {
            file.delete();
            if (file.exists()) {
                file.deleteOnExit();
            }
        }
    }

    /**
     * SMB errors count as not existing instead of being thrown.
     */
    public static boolean exists(File file) {
        if (isSMB(file)) {
            try {
                return getSmbFile(file).exists();
            } catch (SmbException e) {
                return false;
            }
        }
        return file.exists();
    }

    /**
     * For SMB, true means delete raised no SmbException. Local paths fall back to the Commons IO
     * version, which also removes directories recursively.
     */
    public static boolean deleteQuietly(File file) {
        if (file == null) {
            return false;
        }
        if (isSMB(file)) {
            try {
                getSmbFile(file).delete();
                return true;
            } catch (SmbException e) {
                return false;
            }
        }
        return org.apache.commons.io.FileUtils.deleteQuietly(file);
    }

    /**
     * SMB failures are rethrown unchecked. The local result of delete is ignored.
     */
    public static void delete(File file) {
        if (isSMB(file)) {
            try {
                getSmbFile(file).delete();
            } catch (SmbException e) {
                throw new RuntimeException(e);
            }
        } else {
            file.delete();
        }
    }

    /**
     * Replaces any last extension, or adds one if there is none: "a.txt" with "csv" gives "a.csv".
     */
    public static String changeExt(String filename, String ext) {
        return FilenameUtils.removeExtension(filename) + "." + ext;
    }

    /**
     * SMB targets are written by copying the bytes, because a rename cannot cross onto the share.
     * The local source is deleted only after the lengths agree.
     */
    public static void moveFile(File from, File to) throws IOException {
        if (isSMB(to)) {
            SmbFile smb = new SmbFile(fileToSMB(to));
            try (InputStream in = new FileInputStream(from); OutputStream out = smb.getOutputStream()) {
                IOUtils.copy(in, out);
            }
            // A size mismatch is reported and the source stays in place.
            if (from.length() != smb.length()) {
                throw new IOException("SMB transfer failed target is " + smb.length() + " bytes but should be" + from.length());
            }
            from.delete();
        } else {
            org.apache.commons.io.FileUtils.moveFile(from, to);
        }
    }

    public static String toString(File file) {
        if (isSMB(file)) {
            return fileToSMB(file);
        }
        return file.getAbsolutePath();
    }

    public static void mkdirs(File file) {
        try {
            if (isSMB(file)) {
                SmbFile smb = new SmbFile(fileToSMB(file));
                if (fileToSMB(file).split("/").length > 4) {
                    if (!smb.exists()) {
                        smb.mkdirs();
                    }
                }
            } else {
                file.mkdirs();
            }
        } catch (Exception e) {
            // Messages naming an unknown host are reduced to "Unknown host: " followed by the text
            // after the exception name up to the next line break. Other errors are wrapped by
            // Utils.
            if (e.toString().length() > 50 && e.toString().contains("UnknownHostException")) {
                int index = e.toString().indexOf("UnknownHostException");
                throw new RuntimeException("Unknown host: " + e.toString().substring(index + "UnknownHostException".length(), e.toString().indexOf("\n", index)));
            }
            throw Utils.wrapIfNecessary(e);
        }
    }

    /**
     * Returns the first match in walk order, or null. Both patterns must match the whole string,
     * as in SearchingDirectoryWalker.
     */
    public static File search(File dir, String regex, String dirRegex) {
        SearchingDirectoryWalker searcher = new SearchingDirectoryWalker();
        List<File> results = searcher.search(dir, regex, dirRegex);
        if (results.isEmpty()) {
            return null;
        }
        return results.get(0);
    }

    /**
     * Like search but returns every match, with an empty list when nothing matches.
     */
    public static List<File> searchAll(File dir, String regex, String dirRegex) {
        SearchingDirectoryWalker searcher = new SearchingDirectoryWalker();
        List<File> results = searcher.search(dir, regex, dirRegex);
        if (results.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        return results;
    }

    /**
     * The filter lets in visible directories and all plain files. Hidden files are skipped later
     * in FileWalker.handleFile, and traversal stops below depth 10.
     */
    public static void walk(File dir, Handler<File> handler) {
        IOFileFilter filter = FileFilterUtils.and(HiddenFileFilter.VISIBLE, FileFilterUtils.directoryFileFilter());
        filter = FileFilterUtils.or(filter, FileFilterUtils.fileFileFilter());
        new FileWalker(dir, handler, filter).start();
    }

    /**
     * Opens a local or SMB file for reading; the caller must close the stream.
     */
    public static InputStream open(File file) {
        try {
            if (isSMB(file)) {
                return new SmbFile(fileToSMB(file)).getInputStream();
            }
            return new FileInputStream(file);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static long length(File file) {
        try {
            if (isSMB(file)) {
                return new SmbFile(fileToSMB(file)).length();
            }
            return file.length();
        } catch (Exception e) {
            throw Utils.wrapIfNecessary(e);
        }
    }

    /**
     * Opens a local or SMB file for writing, replacing any existing content; the caller must close
     * the stream.
     */
    public static OutputStream out(File file) {
        try {
            if (isSMB(file)) {
                return new SmbFile(fileToSMB(file)).getOutputStream();
            }
            return new FileOutputStream(file);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Either side may be local or SMB, since open and out pick the access method per file.
     */
    public static void copyFile(File src, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = open(src);
            out = out(dest);
            IOUtils.copy(in, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * The pattern is a wildcard, not a regex, and is matched case-insensitively: "*.CSV" keeps
     * "data.csv". The filtering happens on a mutable copy of the listing.
     */
    public static List<File> listFiles(File file, String regex) {
        List<File> list = listFiles(file);
        Iterator<File> iter = list.iterator();
        while (iter.hasNext()) {
            if (!FilenameUtils.wildcardMatch(iter.next().getName(), regex, IOCase.INSENSITIVE)) {
                iter.remove();
            }
        }
        return list;
    }

    /**
     * SMB children are built from the share URL plus each listed name, so isSMB still recognises
     * them. A missing share folder gives an immutable empty list, and a local path that cannot be
     * listed gives an empty list.
     */
    public static List<File> listFiles(File file) {
        List<File> files = new ArrayList<>();
        try {
            if (isSMB(file)) {
                SmbFile smb = new SmbFile(fileToSMB(file));
                if (!smb.exists()) {
                    return Collections.emptyList();
                }
                for (String name : smb.list()) {
                    files.add(new File(fileToSMB(file), name));
                }
            } else {
                File[] array = file.listFiles();
                if (array != null) {
                    files.addAll(Arrays.asList(array));
                }
            }
            return files;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads through open, so SMB files work, and always decodes as UTF-8.
     */
    public static List<String> readLines(File file) {
        InputStream in = null;
        try {
            in = open(file);
            return IOUtils.readLines(in, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Same selection as out, but it declares IOException instead of wrapping it.
     */
    public static OutputStream writeStream(File file) throws IOException {
        if (isSMB(file)) {
            return new SmbFile(fileToSMB(file)).getOutputStream();
        } else {
            return new FileOutputStream(file);
        }
    }

    public static boolean isSMB(File file) {
        return file.getPath().startsWith("smb:/");
    }

    /**
     * Walks every directory with ".*" patterns and sums only regular files. A missing path counts
     * as 0.
     */
    public static long sizeOfDirectory(File file) {
        if (!file.exists()) {
            return 0;
        }
        long size = 0;
        for (File f : new SearchingDirectoryWalker().search(file, ".*", ".*")) {
            if (f.isFile()) {
                size += f.length();
            }
        }
        return size;
    }

    public static String fileToSMB(File file) {
        String path = file.getPath();
        // File collapses "smb://" to "smb:/" and may use backslashes; restore the URL form
        path = path.replaceAll("\\\\", "/").replaceAll("smb:/", "smb://");
        return path + "/";
    }

    private static SmbFile getSmbFile(File file) {
        try {
            return new SmbFile(fileToSMB(file));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Transliterates with Utils.unidecode, then replaces each of / \ ? % * : | " < > with "_", so
     * "a/b:c?.txt" becomes "a_b_c_.txt".
     */
    public static String getSafeFilename(String filename) {
        return Utils.unidecode(filename).replaceAll("/|\\\\|\\?|%|\\*|:|\\||\\\"|<|>", "_");
    }

    /**
     * Holds per-search state in fields, so each search call creates its own instance.
     */
    private static class SearchingDirectoryWalker extends DirectoryWalker {
        private Pattern pattern;
        private Pattern dirPattern;
        private File dir;

        /**
         * Both patterns are compiled on every call, and an invalid regex throws
         * PatternSyntaxException before any walking.
         */
        public List<File> search(File dir, String regex, String dirRegex) {
            pattern = Pattern.compile(regex);
            dirPattern = Pattern.compile(dirRegex);
            this.dir = dir;
            List<File> list = new ArrayList<>();
            try {
                walk(dir, list);
                return list;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        @Override
        protected void handleFile(File file, int i, Collection collection) throws IOException {
            // Files are matched on their bare name, with case kept.
            if (pattern.matcher(file.getName()).matches()) {
                collection.add(file);
            }
        }
        @Override
        protected boolean handleDirectory(File file, int i, Collection collection) throws IOException {
            // Directories are matched on their lowercased absolute path, not their name, so the
            // file regex must allow for the full path to add a directory.
            if (pattern.matcher(file.getAbsolutePath().toLowerCase()).matches()) {
                collection.add(file);
            }
            // The start directory is always entered. Any other directory is descended into only
            // when its lowercased absolute path matches dirRegex, so a lowercase pattern is needed
            // to match paths with upper-case letters.
            return file.equals(dir) || dirPattern.matcher(file.getAbsolutePath().toLowerCase()).matches();
        }
    }

    /**
     * Passes files to the handler rather than collecting them, so the results list given to walk
     * stays empty.
     */
    private static class FileWalker extends DirectoryWalker {
        private Handler<File> handler;
        private File dir;

        public FileWalker(File dir, Handler<File> handler, IOFileFilter filter) {
            // Depth limit 10: the start directory is depth 0, and nothing deeper than ten levels
            // below it is visited.
            super(filter, 10);
            this.handler = handler;
            this.dir = dir;
        }

        private void start() {
            try {
                walk(dir, new ArrayList<>());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void handleFile(File file, int depth, Collection results) throws IOException {
            // Both the platform hidden flag and a leading dot exclude a file. A handler failure is
            // logged and the walk goes on to the next file.
            if (!file.isHidden() && !file.getName().startsWith(".")) {
                try {
                    handler.handle(file);
                } catch(Exception e) {
                    log.error(file.getPath(), e);
                }
            }
        }
    }

}
