/*
 * Scans a folder tree on each run and hands each non-hidden, non-empty file whose path it has not
 * yet seen to the registered listeners. A scan lists files through the file and directory filters,
 * skips paths already in the processed set, optionally touches the file, records its path and then
 * calls the listeners in order. Callers share the processed set: clearProcessed lets a path be
 * dispatched again on the next run, and addProcessed suppresses it. A run that starts while
 * another holds the write lock returns at once instead of waiting.
 */
package com.dorsatec.utils.file;

import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderPoller implements Runnable {
	
	private final static Logger log = LoggerFactory.getLogger(FolderPoller.class);

	private final IOFileFilter fileFilter;

	private final IOFileFilter dirFilter;

	private final File folder;

	private List<FolderListener> listeners = new ArrayList<FolderListener>();

	/**
	 * Paths already dispatched or marked by addProcessed. The set is synchronized so
	 * clearProcessed and addProcessed can run alongside a scan.
	 */
	private final Set<String> processed = Collections.synchronizedSet(new HashSet<String>());
	private boolean checkValidFile;
	private boolean touch;
	
	private ReadWriteLock rwLock = new ReentrantReadWriteLock(false);

	public FolderPoller(File folder, IOFileFilter fileFilter, IOFileFilter dirFilter) {
		this.folder = folder;
		this.dirFilter = dirFilter;
		this.fileFilter = fileFilter;
		// Both checks default to false unless the named properties are set.
		checkValidFile = Utils.prop(false, "folder.manager.file.check");
		touch = Utils.prop(false, "folder.manager.touch");
	}

	public void run() {
		Lock lock = rwLock.writeLock();
		// A scan already in progress holds the lock, so this call skips its turn rather than
		// queueing a second scan.
		if (!lock.tryLock()) {
			return;
		}

		try {
			log.trace("Checking for new files in {}", folder);
			if (!folder.exists()) {
				return;
			}
			Collection<File> files = FileUtils.listFiles(folder, fileFilter, dirFilter);
			for (final File file : files) {
				try {
					if (file.isHidden()) {
						log.trace("Not dispatching hidden file: {}", file);
						continue;
					}
					if (file.length() == 0) {
						log.trace("Not dispatching empty file: {}", file);
						continue;
					}
					// The lock test runs only when checkValidFile is enabled.
					if (checkValidFile && FileUtils.isLocked(file)) {
						log.trace("Not dispatching locked/inaccessible file: {}", file);
						continue;
					}
					if (processed.contains(file.getPath())) {
						continue;
					}
					
					if (touch) {
						FileUtils.touch(file);
					}

					// The path is recorded before any listener runs, so a listener that throws
					// does not cause the same file to be dispatched again on the next run.
					processed.add(file.getPath());

					for (FolderListener listener : listeners) {
						log.debug("Dispatching new file: {} ", file);
						listener.newFile(file);
					}
				} catch (Exception e) {
					log.error("Error dispatching new file: " + file, e);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	public void addListener(FolderListener listener) {
		listeners.add(listener);
	}

	public List<FolderListener> getListeners() {
		return listeners;
	}

	public void setListeners(List<FolderListener> listeners) {
		this.listeners = listeners;
	}

	public boolean isCheckValidFile() {
		return checkValidFile;
	}

	public void setCheckValidFile(boolean checkValidFile) {
		this.checkValidFile = checkValidFile;
	}

	public void clearProcessed(File file) {
		processed.remove(file.getPath());
	}

	public void addProcessed(File file) {
		processed.add(file.getPath());
	}

	@Override
	public String toString() {
		return "FolderPoller[" + folder + "]";
	}

}
