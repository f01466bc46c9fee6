/*
 * Runs a cron4j scheduler on the first crontab file found among a fixed list of paths, then keeps
 * the main thread alive by sleeping until it is interrupted.
 */
package com.dorsatec.utils;

import it.sauronsoftware.cron4j.Scheduler;

import java.io.File;

/**
 * Runs a cron4j scheduler against the first crontab file found.
 */
public class Cron4jService {
    private Cron4jService() {
    }

    public static void main(String[] args) {
        File file = Cron4jService.find("crontab", "C:\\crontab", "D:\\crontab", "E:\\crontab");

        if (file == null || !file.exists()) {
            file = new File("C:\\crontab");
        }

        Scheduler scheduler = new Scheduler();
        scheduler.scheduleFile(file);
        // Starts the scheduler
        scheduler.start();

        try {
            // Keeps main from returning while the scheduler runs; an interrupt stops the scheduler
            // and ends main.
            while (true) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            scheduler.stop();
        }
    }

    /**
     * Checks the paths in argument order and returns the first that exists, or null.
     */
    private static File find(String... files) {
        for (String file : files) {
            File f = new File(file);

            if (f.exists()) {
                return f;
            }
        }

        return null;
    }
}
