/*
 * Collects time-period rates from strings or explicit calls plus an optional allocation strategy,
 * then builds a FixedRateBucket from them. EqualAllocationStrategy is used when no strategy was
 * set.
 */
package com.dorsatec.utils.io.throttle;

import com.dorsatec.utils.Pair;
import com.dorsatec.utils.io.throttle.allocationstrategy.BandwidthAllocationStrategy;
import com.dorsatec.utils.io.throttle.allocationstrategy.EqualAllocationStrategy;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalTime;

public class ThrottlingConfigBuilder
{
    private BandwidthAllocationStrategy allocator = null;
    private final Map<Pair<LocalTime,LocalTime>,Integer> rates = new HashMap<>();

    public static ThrottlingConfigBuilder newConfig()
    {
        return new ThrottlingConfigBuilder();
    }

    public ThrottlingConfigBuilder addFromString(String config)
    {
        rates.putAll(ThrottlingConfigParser.parse(config));
        return this;
    }

    public ThrottlingConfigBuilder addTimePeriod(LocalTime from, LocalTime to, int bytesPerSecond) throws Exception
    {
        if (rates.size() >= 256)
        {
            throw new Exception("Maximum of 256 time periods is supported.");
        }
        // A repeated from/to pair replaces the earlier rate instead of adding a period.
        rates.put(Pair.of(from, to), bytesPerSecond);
        return this;
    }

    public ThrottlingConfigBuilder setAllocationStrategy(BandwidthAllocationStrategy allocationStrategy)
    {
        allocator = allocationStrategy;
        return this;
    }

    public FixedRateBucket getBucket() throws Exception
    {
        if (allocator == null)
        {
            allocator = getDefaultAllocationStrategy();
        }
        // Each call builds a new bucket with its own scheduler thread, all sharing this builder's
        // rate map.
        return new FixedRateBucket(rates, allocator);
    }

    private BandwidthAllocationStrategy getDefaultAllocationStrategy()
    {
        return new EqualAllocationStrategy();
    }
}
