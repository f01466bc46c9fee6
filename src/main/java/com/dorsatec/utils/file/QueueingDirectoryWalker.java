/*
 * Walks a directory tree with commons-io DirectoryWalker and puts the files it accepts onto a
 * blocking queue supplied by the caller. walk(queue) stores the queue, then walks from dir,
 * entering every directory. handleFile skips hidden files, then files whose lower-cased name
 * matches an exclusion pattern. It queues the rest when there are no inclusion patterns, or
 * otherwise only those whose name matches one.
 */
package com.dorsatec.utils.file;

import com.dorsatec.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

public class QueueingDirectoryWalker extends DirectoryWalker {
	private String inclusion;
	private String exclusion;
	private BlockingQueue<File> queue;
	private File dir;

	public QueueingDirectoryWalker(File dir, String inclusion, String exclusion) {
		this.inclusion = inclusion;
		this.exclusion = exclusion;
		this.dir = dir;
	}

	public void walk(BlockingQueue<File> queue) {
		this.queue = queue;
		try {
			// Files go to the queue, not into this results list.
			walk(dir, new ArrayList());
		} catch (IOException e) {
			// A walk I/O error is rethrown unchecked, wrapping the IOException.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void handleFile(File file, int depth, Collection results) throws IOException {
		if (file.isHidden()) {
			return;
		}
		if (!Utils.isEmpty(exclusion)) {
			if (matches(file.getName().toLowerCase(), exclusion)) {
				return;
			}
		}
		if (Utils.isEmpty(inclusion)) {
			try {
				// put blocks while the queue is full. If interrupted, this file is not queued and
				// the walk moves on.
				queue.put(file);
			} catch (InterruptedException e) {
			}
		} else if (matches(file.getName().toLowerCase(), inclusion)) {
			try {
				queue.put(file);
			} catch (InterruptedException e) {
			}

		}
	}

	@Override
	protected boolean handleDirectory(File file, int depth, Collection results) throws IOException {
		return true;
	}

	private boolean matches(String filename, String filter) {
		// The filter string holds wildcard patterns split on the given separators, matched
		// case-insensitively. Any single match is enough.
		for (String regex : Utils.split(filter, ",", ";")) {
			if (FilenameUtils.wildcardMatch(filename, regex, IOCase.INSENSITIVE)) {
				return true;
			}
		}
		return false;
	}

}
