/*
 * Adapts a Commons VFS file to the local FileObject type, so any path VFS can resolve is read and
 * written through one API. open resolves paths through a shared manager and options set up on
 * first use, with strict SFTP host key checking. Streams come from the VFS content when a VFS file
 * is present, and otherwise from the inherited file or stream fields.
 */
package com.dorsatec.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;

public class VFSFileObject extends FileObject {

   protected static FileSystemManager fs;
   protected static FileSystemOptions opts = new FileSystemOptions();
   private org.apache.commons.vfs2.FileObject vfs;

   public static FileObject open(String path) {
      try {
         // The manager is fetched once and reused, and the SFTP option is written into the shared
         // opts before the first resolve uses them.
         if(fs == null) {
            // With "yes", SFTP connections to hosts missing from the known-hosts list are refused.
            SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(opts, "yes");
            fs = VFS.getManager();
         }
         return new VFSFileObject(fs.resolveFile(path, opts));
      } catch (FileSystemException e) {
         throw new RuntimeException(e);
      }
   }

   public VFSFileObject(org.apache.commons.vfs2.FileObject fileObject) {
      this.vfs = fileObject;
      FileName name = vfs.getName();
      this.filename = name.getBaseName();
   }

   @Override
   public OutputStream getOutputStream() {
      try {
         // Writes go to the VFS file when one is present; the local-file branch first creates
         // missing parent folders.
         if(vfs != null) {
            return vfs.getContent().getOutputStream();
         } else if(file != null) {
            file.getParentFile().mkdirs();
            return new FileOutputStream(file);
         } else {
            throw new IllegalStateException("Cannot write to file object: " + toString());
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   public InputStream getInputStream() {
      try{
         InputStream is = super.getInputStream();
         // The inherited stream is used when present; otherwise the VFS content is opened, and
         // null is returned when there is no VFS file either.
         if(is != null || vfs == null)
            return is;
         return vfs.getContent().getInputStream();
      }catch (FileSystemException e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   public void close() throws IOException {
      // Closes the VFS handle and any inherited stream.
      if(vfs != null) {
         vfs.close();
      }
      if(stream != null) {
         IOUtils.closeQuietly(stream);
      }
   }
}
