/*
 * Counts steps toward a known total and logs the description plus the whole percentage each time
 * that integer value changes, e.g. with total 200 it logs at steps 2, 4, 6 and so on. A total of
 * zero makes increment throw ArithmeticException.
 */
package com.dorsatec.utils;

import org.slf4j.Logger;

public class Progress {
    private long total;
    private long current;
    private long currentPercent;
    private Logger log;
    private String description;

    public Progress(long total, Logger log, String description) {
        this.total = total;
        this.log = log;
        this.description = description;
    }

    public void increment() {
        current++;
        long percent = current * 100 / total;
        if (percent != currentPercent) {
            log.info(description + percent + "%");
            currentPercent = percent;
        }
    }
}
