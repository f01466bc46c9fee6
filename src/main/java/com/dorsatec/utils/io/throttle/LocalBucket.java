/*
 * Holds one reader's share of bandwidth granted by a ParentBucket. take draws bytes from the pool
 * and asks the parent for more when it is empty. The parent hands bytes over through fill, which
 * wakes a thread blocked in awaitFull through a lock condition.
 */
package com.dorsatec.utils.io.throttle;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Child bucket implementation that communicates only with it's parent {@code Bucket},
 * ergo is *not* thread-safe.
 */
public class LocalBucket implements Bucket
{
    private ParentBucket _bucket;
    private AtomicInteger _bandwidthPool = new AtomicInteger(0);
    private Lock lock = new ReentrantLock();
    private Condition isFilled = lock.newCondition();

    public LocalBucket(ParentBucket bucket)
    {
        _bucket = bucket;
    }

    @Override
    public void fill(int bytes)
    {
        if (bytes < 0 && bytes != FixedRateBucket.UNLIMITED)
        {
            throw new IllegalArgumentException("Invalid number of bytes has been provided.");
        }

        lock.lock();
        try
        {
            // Replaces the pool instead of adding to it. UNLIMITED is stored as is and makes later
            // takes return their full length.
            _bandwidthPool.set(bytes);
            isFilled.signalAll();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void awaitFull() throws InterruptedException
    {
        lock.lock();
        try
        {
            while (isEmpty())
            {
                isFilled.await();
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public boolean isEmpty()
    {
        int available = _bandwidthPool.get();
        return available <= 0 && available != FixedRateBucket.UNLIMITED;
    }

    @Override
    public int take(int len) throws InterruptedException
    {
        if (isEmpty())
        {
            _bucket.refill(this, len);
        }

        if (_bandwidthPool.get() == FixedRateBucket.UNLIMITED)
        {
            return len;
        }

        int remaining = _bandwidthPool.addAndGet(-len);
        // Example: with a pool of 300 and len 500, remaining is -200, so 300 is returned. The pool
        // stays negative, which isEmpty reads as empty, so the next take asks for a refill.
        return (remaining < 0) ? remaining + len : len;
    }
}
