/*
 * Fills every listed consumer with an equal integer share of the bandwidth, then clears the list
 * and returns 0.
 */
package com.dorsatec.utils.io.throttle.allocationstrategy;

import com.dorsatec.utils.io.throttle.Bucket;

import java.util.List;

public class EqualAllocationStrategy implements BandwidthAllocationStrategy {
    @Override
    public int allocate(int availableBandwidth, List<Bucket> consumers) {
        // Integer division: 10 units over 3 consumers gives a chunk of 3 each.
        int chunk = availableBandwidth/consumers.size();
        for (Bucket consumer : consumers) {
            consumer.fill(chunk);
        }
        consumers.clear();
        return 0;
    }
}
