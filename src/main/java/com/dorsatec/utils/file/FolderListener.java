/*
 * Callback that pollers and watchers call once for each file they dispatch.
 */
package com.dorsatec.utils.file;

import java.io.File;

public interface FolderListener {

  public void newFile(File file);

}
