/*
 * Hands out uniquely named files and folders inside named directories under the JVM temp folder.
 * Two shared instances back the static helpers. The first has its folder watched by a FolderPurger
 * with an age taken from temp.file.purge.age, default 3600. The persistent one has age 0, so no
 * purger is started for it. Each file method picks a name that is not yet on disk, can mark it for
 * deletion on exit, and touches it so the file exists when returned.
 */
package com.dorsatec.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class Temp {

   private final static Temp INSTANCE = new Temp("temp", Utils.prop(3600, "temp.file.purge.age"));
   private final static Temp INSTANCE_PERSISTENT = new Temp("persistent", 0);

   /**
    * Static and shared by every instance, so within one JVM run no two numbered names get the same
    * number; the first incrementAndGet yields 2.
    */
   private static AtomicLong tempNum = new AtomicLong(1);
   private File dir;
   private int maxAge;
   private FolderPurger purger;
   /**
    * Read per instance from delete.temp.file.on.exit, false by default.
    */
   private boolean deleteOnExit = Utils.prop(false, "delete.temp.file.on.exit");

   public Temp(String name, int maxAge) {
      this(new File(System.getProperty("java.io.tmpdir"), name), maxAge);
   }

   public Temp(File dir, int maxAge) {
      this.dir = dir;
      // Creates the folder and any parents before the purger starts watching it.
      dir.mkdirs();

      this.maxAge = maxAge;
      start();
   }

   public static File dir() {
      return INSTANCE.tempDir();
   }

   public static File file(String ext) {
      return INSTANCE.tempFile(ext);
   }

   public static File filename(String filename) {
      return INSTANCE.tempFilename(filename);
   }

   public static File file(InputStream is, String ext) {
      return INSTANCE.toTempFile(is, ext);
   }

   public static File persistentFile(String ext) {
      return INSTANCE_PERSISTENT.tempFile(ext);
   }

   public static File persistentFile(InputStream is, String ext) {
      return INSTANCE_PERSISTENT.toTempFile(is, ext);
   }

   /**
    * A maxAge of zero or less starts no purger.
    */
   public void start() {
      if (maxAge > 0)
         purger = FolderPurger.watch(dir, maxAge);
   }

   public void stop() {
      if (purger != null)
         purger.stop();
   }

   /**
    * Stops the purger when the instance is finalized; errors from the superclass finalize are
    * ignored so that stop still runs.
    */
   @Override
   public void finalize() {
      try {
         super.finalize();
      } catch (Throwable e) {
      }
      stop();
   }

   @Deprecated
   public File tempFile(String ext) {
      try {
         File file;
         //noinspection ConstantConditions
         do {
            // The name is the next counter value plus the trimmed extension, e.g. counter 5 and "
            // pdf " give "6.pdf"; the loop skips numbers already on disk, such as files left from
            // an earlier run.
            file = new File(dir, tempNum.incrementAndGet() + "." + ext.trim());
         } while (file.exists());
         if (deleteOnExit)
            file.deleteOnExit();
         org.apache.commons.io.FileUtils.touch(file);
         return file;
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   public File tempFilename(String filename) {
      try {
         String name = FilenameUtils.getBaseName(filename).trim();
         String ext = FilenameUtils.getExtension(filename).trim();
         name = FileUtils.getSafeFilename(name);

         // Keeps the caller's sanitized name first; on a clash it adds an underscore and a
         // counter, e.g. a taken "report.pdf" becomes "report_7.pdf". A name without an extension
         // gets "name_7." on a clash.
         File file = new File(dir, ext.isEmpty() ? name : name + "." + ext);
         while (file.exists())
            file = new File(dir, name + '_' +tempNum.incrementAndGet() + "." + ext);
         if (deleteOnExit)
            file.deleteOnExit();
         org.apache.commons.io.FileUtils.touch(file);
         return file;
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   public File tempDir() {
      // The folder is named by System.nanoTime and retried until the name is unused.
      File file = new File(dir, String.valueOf(System.nanoTime()));
      while (file.exists()) {
         file = new File(dir, String.valueOf(System.nanoTime()));
      }
      file.mkdirs();
      return file;
   }

   public File tempFile() {
      return tempFile("tmp");
   }

   public File toTempFile(InputStream is, String ext) {
      FileOutputStream out = null;
      try {
         File temp = tempFile(ext);
         if (deleteOnExit)
            temp.deleteOnExit();
         out = new FileOutputStream(temp);
         // Copies the whole stream into the new file; both the caller's stream and the file stream
         // are closed whether the copy succeeds or not.
         IOUtils.copy(is, out);
         return temp;
      } catch (IOException e) {
         throw new RuntimeException(e);
      } finally {
         IOUtils.closeQuietly(is);
         IOUtils.closeQuietly(out);
      }
   }
}
