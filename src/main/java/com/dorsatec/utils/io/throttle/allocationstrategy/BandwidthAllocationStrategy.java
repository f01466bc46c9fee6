/*
 * Declares one operation that hands an int amount of bandwidth to a list of Bucket consumers.
 */
package com.dorsatec.utils.io.throttle.allocationstrategy;

import com.dorsatec.utils.io.throttle.Bucket;

import java.util.List;

public interface BandwidthAllocationStrategy {
    int allocate(int bandwidth, List<Bucket> consumers);
}
