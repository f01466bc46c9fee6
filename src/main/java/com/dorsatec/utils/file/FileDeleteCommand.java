/*
 * Deletes a file, ignoring failures, and if it still exists asks the JVM to delete it at exit.
 */
package com.dorsatec.utils.file;

import com.dorsatec.utils.FileUtils;

import java.io.File;

public class FileDeleteCommand implements Runnable {

  private File file;

  public FileDeleteCommand(File file) {
    this.file = file;
  }

  @Override
  public void run() {
    FileUtils.deleteQuietly(file);
    if (file.exists()) {
      file.deleteOnExit();
    }

  }

}
