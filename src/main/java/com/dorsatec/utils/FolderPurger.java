/*
 * Deletes the entries of a directory that are older than a maximum age. A single pass runs through
 * run, and watch repeats that pass on a named Timer thread. The watched purger and its TimerTask
 * share one Timer, so stop cancels every later pass. A purger built with the two-argument
 * constructor has no timer and is driven by calling run directly.
 */
package com.dorsatec.utils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderPurger implements Runnable {
    private final static Logger log = LoggerFactory.getLogger(FolderPurger.class);

    private long maxAge;
    private File dir;
    private Timer timer;

    public FolderPurger(File dir, long maxAge, Timer timer) {
        this.maxAge = maxAge;
        this.dir = dir;
        this.timer = timer;
    }

    public FolderPurger(File dir, long maxAge) {
        this.maxAge = maxAge;
        this.dir = dir;
    }

    public void stop() {
        timer.cancel();
    }

    @Override
    public void run() {
        // A missing path or a plain file makes the pass do nothing, so a watch can start before
        // the folder exists and will begin purging once it appears.
        if (!dir.isDirectory()) {
            return;
        }
        // maxAge is in seconds
        long cutoff = DateUtils.epoch() - (maxAge * 1000l);
        // With maxAge 86400 the cutoff is now minus 86,400,000 ms, and that instant in epoch
        // milliseconds is what FileUtils.find receives as its cutoff.
        File[] files = FileUtils.find(dir, cutoff);
        if (files.length > 0) log.debug("Purging folder: " + dir + " of " + files.length + " files ");


        for (File file : files) {
            // A failed delete is ignored and the file is tried again on the next pass; a folder goes
            // with its content.
            FileUtils.deleteQuietly(file);
        }
    }

    public static FolderPurger watch(final File dir, final int maxAge) {
        // The thread name carries the folder and age, so each watcher can be told apart in a
        // thread dump; this Timer's thread is not a daemon, so it runs until stop cancels it.
        final Timer timer = new Timer("Folder Purger - " + dir + " (" + maxAge + ")");
        final FolderPurger purger = new FolderPurger(dir, maxAge, timer);
        // purge immediately, then once an hour
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                purger.run();
            }
        }, 0L, 3600000L);
        log.info("Watching: " + dir);
        return purger;
    }

}
