/*
 * A thread-safe Commons Collections buffer. The public constructor wraps a fixed-capacity circular
 * FIFO buffer, which evicts its oldest element when full.
 */
package com.dorsatec.utils.collections;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.buffer.CircularFifoBuffer;

public class SynchronizedBuffer extends org.apache.commons.collections.buffer.SynchronizedBuffer {

    public SynchronizedBuffer(int maxSize) {
        super(new CircularFifoBuffer(maxSize));
    }

    protected SynchronizedBuffer(Buffer buffer) {
        super(buffer);
    }

    protected SynchronizedBuffer(Buffer buffer, Object lock) {
        super(buffer, lock);
    }

    /**
     * Reports the capacity for a circular buffer, but for any other wrapped buffer it falls back
     * to the current element count.
     */
    public int getMaxSize() {
        if (getBuffer() instanceof CircularFifoBuffer) {
            return ((CircularFifoBuffer)getBuffer()).maxSize();
        } else {
            return getBuffer().size();
        }
    }
}
