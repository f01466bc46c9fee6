/*
 * Gives all available bandwidth to the first consumer in the list and removes it, so the next call
 * serves the following one.
 */
package com.dorsatec.utils.io.throttle.allocationstrategy;

import com.dorsatec.utils.io.throttle.Bucket;

import java.util.List;

public class RoundRobinAllocationStrategy implements BandwidthAllocationStrategy {
    @Override
    public int allocate(int availableBandwidth, List<Bucket> consumers) {
        Bucket consumer = consumers.get(0);
        consumer.fill(availableBandwidth);
        consumers.remove(consumer);
        return 0;
    }
}
