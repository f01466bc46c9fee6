package com.dorsatec.utils.io.throttle;

/**
 * A child bucket. It can be exhausted and refilled from it's parent {@code Bucket}.
 */
public interface Bucket
{
    /**
     * Sentinel passed to fill meaning no limit; it is never a real byte count.
     */
    int UNLIMITED = -1;

    void awaitFull() throws InterruptedException;
    void fill(int bytes);
    int take(int len) throws InterruptedException;
    boolean isEmpty();
}
