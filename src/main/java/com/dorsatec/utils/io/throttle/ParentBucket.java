package com.dorsatec.utils.io.throttle;

/**
 * Parent Bucket abstraction.
 * Although it's not necessary (and is against current design),
 * theoretically it supports acting as a child (kind of like a tree)
 */
public interface ParentBucket
{
    /**
     * Gives bucket bandwidth for len bytes, blocking until it can.
     */
    void refill(Bucket bucket, int len) throws InterruptedException;
}
