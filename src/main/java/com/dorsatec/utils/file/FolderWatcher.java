/*
 * Polls a folder on its own thread, forever, and notifies listeners of files that are new or whose
 * modification time has grown since it last saw them. Each pass lists the files that pass the
 * filter, descending into subdirectories when recursive is true. It compares each file's
 * lastModified with the remembered value, stores the new value and dispatches the file. Between
 * passes the thread sleeps for interval milliseconds, and an interrupt ends the loop.
 */
package com.dorsatec.utils.file;

import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Identifiable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class FolderWatcher implements Runnable, Identifiable {

	private Map<File, Long> fileMap = new HashMap<File, Long>();
	private List<FolderListener> listeners = new ArrayList<FolderListener>();
	private long lastChecked;
	private File folder;
	/**
	 * Sleep between passes, in milliseconds.
	 */
	private int interval = 5000;
	private IOFileFilter filter = FileUtils.exclusionFilter("*.tmp,!*,.DS_Store,thumb.db");
	private boolean recursive = true;

	public FolderWatcher(File folder) {
		this.folder = folder;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/**
	 * Each call starts another thread running the same loop over the same state.
	 */
	public void start() {
		new Thread(this).start();
	}

	public void run() {
		while (true) {
			if (folder != null && folder.exists() && folder.isDirectory()) {
				Collection<File> files = FileUtils.listFiles(folder, filter, recursive ? TrueFileFilter.INSTANCE : null);
				for (File file : files) {
					Long modified = fileMap.get(file);
					// A file is dispatched the first time it is seen and again whenever its time
					// exceeds the stored one: with 1000 stored, a file now at 2000 is dispatched
					// and 2000 is stored. Entries for deleted files stay in the map.
					if (modified == null || file.lastModified() > modified) {
						fileMap.put(file, file.lastModified());
						dispatchNewFile(file);
					}
				}
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void dispatchNewFile(File file) {
		for (FolderListener listener : listeners) {
			listener.newFile(file);
		}

	}

	public void addListener(FolderListener listener) {
		listeners.add(listener);
	}

	@Override
	public Serializable getId() {
		return "Folder Watcher - " + folder;
	}

}
