/*
 * FileObject wraps one content source behind the DataSource interface: a local file, a URL, an
 * input stream, or a stub that has only a checksum. getInputStream checks the sources in a fixed
 * order: the file, then the URL, then a stub stream when there is no stream but a checksum is set,
 * then the held stream rewound to its mark. getFile and ensureResetable can copy the current
 * content into a temporary file, which then takes precedence over the stream. The filename,
 * content type and length are worked out from whichever source is set, and close affects only a
 * held stream.
 */
package com.dorsatec.utils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.activation.DataSource;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileObject implements DataSource, Closeable {

  protected static final Logger log = LoggerFactory.getLogger(FileObject.class);

  protected File file;
  protected URL url;
  protected InputStream stream;
  protected long size;
  protected String filename;
  protected String description;
  protected String contentType;
  protected String checksum;

  protected FileObject() {
  }

  /**
   * A malformed link URL is rethrown unchecked, and the link's filename is kept so getFilename
   * does not derive one from the URL.
   */
  private FileObject(PermLink permLink) {
    try {
      this.url = new URL(permLink.getUrl());
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
    this.filename = permLink.getFilename();
  }

  public FileObject(URL url) {
    this.url = url;
  }

  public FileObject(File file) {
    this.file = file;
  }

  private FileObject(String checksum, String filename) {
    this.filename = filename;
    this.checksum = checksum;
  }

  public FileObject(InputStream inputStream, String filename) {
    this.stream = inputStream;
    // The mark has no read limit, so reset works however much of the stream was read.
    if (inputStream.markSupported()) {
      inputStream.mark(Integer.MAX_VALUE);
    }
    this.filename = filename;
  }

  /**
   * Besides File, URL and InputStream, a byte array is accepted and wrapped in a
   * ByteArrayInputStream, whose default mark is its start, so reset rereads it; other types raise
   * IllegalArgumentException.
   */
  @Deprecated
  public FileObject(Object object, String filename) {
    if (object instanceof File) {
      file = (File) object;
    } else if (object instanceof java.net.URL) {
      url = (URL) object;
    } else if (object instanceof InputStream) {
      stream = (InputStream) object;
      if (stream.markSupported()) {
        stream.mark(Integer.MAX_VALUE);
      }
    } else if (object instanceof byte[]) {
      stream = new ByteArrayInputStream((byte[]) object);
    } else {
      throw new IllegalArgumentException("Only File, InputStream and URL classes allowed: " + object.getClass().getName());
    }
    this.filename = filename;
  }

  /**
   * Create stub file object without reading the content
   */
  public static FileObject stub(String checksum, String filename) {
    // With no file, URL or stream, getInputStream returns an InputStreamStub built from this
    // checksum and size, and size stays 0 unless setSize is called.
    return new FileObject(checksum, filename);
  }

  public static FileObject permLink(PermLink permLink) {
    return new FileObject(permLink);
  }

  public static FileObject fromUrl(URL url) {
    return new FileObject(url);
  }

  public static FileObject fromInputStream(InputStream inputStream, String filename) {
    return new FileObject(inputStream, filename);
  }

  public static FileObject open(File file) {
    return new FileObject(file);
  }

  /**
   * The prefix checks are case-sensitive; http and https become URL sources, the remote schemes go
   * to VFSFileObject, and anything else is taken as a local path without checking that it exists.
   */
  public static FileObject open(String pathOrURL) {
    try {
      if (pathOrURL.startsWith("http://") || pathOrURL.startsWith("https://")) {
        return new FileObject(new URL(pathOrURL));
      } else if (pathOrURL.startsWith("ftp://") || pathOrURL.startsWith("ftps://")
              || pathOrURL.startsWith("sftp://") || pathOrURL.startsWith("webdav://")) {
        return VFSFileObject.open(pathOrURL);
      } else {
        return new FileObject(new File(pathOrURL));
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * The text is written as UTF-8 to a temp file with the filename's extension, so "notes.txt"
   * gives a ".txt" temp file, while the given filename is still reported by getFilename.
   */
  public static FileObject fromText(String text, String filename) {
    try {
      String extension = FilenameUtils.getExtension(filename);
      File file = Temp.file(extension);
      FileUtils.writeStringToFile(file, text, "UTF-8");
      return new FileObject(file, filename);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  public String getFilename() {
    if (filename != null) {
      return filename;
    }
    if (file != null) {
      return file.getName();
    } else {
      String ref = url.getRef();
      if (!Utils.isEmpty(ref)) {
        return ref;
      }
      return url.getFile();
    }
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public File getLocalFile() {
    return file;
  }

  /**
   * A file destination gets its parent directories created and is overwritten with a warning;
   * otherwise the copy goes through the destination's getOutputStream, and both objects are closed
   * afterwards.
   */
  public void copyTo(FileObject dest) {
    if (dest.file != null) {
      FileUtils.mkdirs(dest.file.getParentFile());
      if (dest.file.exists()) {
        log.warn("Overwriting file: {}", dest.file);
      }
      FileUtils.copy(getInputStream(), dest.file);
    } else {
      try {
        IOUtils.copy(getInputStream(), dest.getOutputStream());
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      } finally {
        dest.closeQuietly();
        closeQuietly();
      }
    }
  }

  /**
   * @deprecated use getInputStream()
   */
  @Deprecated
  public InputStream getStream() {
    return getInputStream();
  }

  /**
   * Only content that cannot be read twice is copied to a temp file; once it is copied,
   * getInputStream opens a new FileInputStream on each call.
   */
  public void ensureResetable() {
    if (file == null && url == null && (stream == null || !stream.markSupported())) {
      file = FileUtils.toFile(getInputStream(), FilenameUtils.getExtension(filename));
    }
  }

  public boolean isDirectory() {
    return file != null && file.isDirectory();
  }

  public File getFile() {
    if (file != null) {
      return file;
    } else {
      if (stream != null) {
        // The stream is spooled to a temporary file that is kept, so later calls and reads use it.
        file = FileUtils.toFile(getInputStream(), FilenameUtils.getExtension(filename));
        return file;
      } else {
        // The URL (or, in a subclass, its own content) is downloaded to a temporary file named
        // with the extension of getFilename(), which falls back to the URL's fragment or path.
        File temp = Temp.file(FilenameUtils.getExtension(getFilename()));
        // Unlike the stream branch, the temp file is not stored in file, so each call downloads
        // the content again.
        OutputStream output = null;
        InputStream inputStream = null;
        try {
          inputStream = getInputStream();
          output = new FileOutputStream(temp);
          IOUtils.copy(inputStream, output);
          return temp;
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        } finally {
          IOUtils.closeQuietly(output);
          IOUtils.closeQuietly(inputStream);
        }

      }
    }
  }

  /**
   * For a stream, available() counts only the bytes readable without blocking, which may be fewer
   * than the total; -1 means unknown, as for URL sources.
   */
  public long getLength() {
    if (file != null) {
      return file.length();
    }
    if (stream != null) {
      try {
        return stream.available();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    return -1;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * size changes only through setSize; it is separate from getLength and is what the stub stream
   * receives.
   */
  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public String getChecksum() {
    return checksum;
  }

  public void setChecksum(String checksum) {
    this.checksum = checksum;
  }

  /**
   * A held stream is the same instance on every call, rewound to its mark, so a caller who closes
   * it closes this object's stream; file and URL streams are new on each call and belong to the
   * caller.
   */
  @Override
  public InputStream getInputStream() {
    try {
      if (file != null) {
        return new FileInputStream(file);
      } else if (url != null) {
        return url.openStream();
      } else {
        if (stream == null && !Utils.isEmpty(checksum)) {
          return new InputStreamStub(checksum, size);
        }
        if (stream != null && stream.markSupported()) {
          stream.reset();
        }
        return stream;
      }
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public OutputStream getOutputStream() {
    try {
      if (file == null) {
        throw new IllegalStateException("Cannot write to file object: " + toString());
      } else {
        file.getAbsoluteFile().getParentFile().mkdirs();
        return new FileOutputStream(file);
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Unlike getString, this closes the stream it reads.
   */
  public byte[] getBytes() {
    InputStream stream = getInputStream();
    byte[] bytes = Utils.getBytes(stream);
    IOUtils.closeQuietly(stream);
    return bytes;
  }

  /**
   * IOUtils.toString without a charset decodes with the platform default, and the stream is not
   * closed here.
   */
  public String getString() {
    try {
      return IOUtils.toString(getInputStream());
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * A content type set explicitly wins; otherwise it is derived from the filename's extension.
   */
  @Override
  public String getContentType() {
    // set by setter
    if (contentType != null) {
      return contentType;
    }

    // try by file extension
    return MimeUtils.getMimeType(getFilename());
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /**
   * Fluent form of setContentType for chaining after a factory method.
   */
  public FileObject contentType(String contentType) {
    setContentType(contentType);
    return this;
  }

  @Override
  public String getName() {
    return getFilename();
  }

  public FileObject filename(String filename) {
    this.filename = filename;
    return this;
  }

  /**
   * The media type comes from the filename alone, so a content type set with setContentType is not
   * used here.
   */
  public Response.ResponseBuilder toResponse() {
    return Response.ok()
            .type(MimeUtils.getMimeType(getFilename()))
            .header("Content-Disposition", "attachment; filename=\"" + getFilename() + "\"")
            // Only a file's length is known; for other sources the header is left out.
            .header("Content-Length", file != null ? getLength() : null)
            .entity(getInputStream());
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * Any IOException from close is ignored.
   */
  public void closeQuietly() {
    try {
      close();
    } catch (IOException ex) {
    }
  }

  /**
   * Only the held stream is closed, since streams opened from a file or URL are handed to callers.
   */
  @Override
  public void close() throws IOException {
    if (stream != null) {
      IOUtils.closeQuietly(stream);
    }
  }
}
