/*
 * Hands out bytes-per-second budgets to child buckets according to time-of-day rate rules. The
 * constructor turns the rate map into a per-second lookup table and starts one scheduler thread.
 * On that thread a ticker resets the budget to the current second's rate about once a second, and
 * hourly and daily tasks log and reset consumption counters. refill serves a caller straight from
 * the budget when enough is left; otherwise it queues the caller's bucket, which a later tick
 * fills through the allocation strategy. lock guards the rate and budget fields that callers and
 * the ticker share.
 */
package com.dorsatec.utils.io.throttle;

import com.dorsatec.utils.Pair;
import com.dorsatec.utils.io.throttle.allocationstrategy.BandwidthAllocationStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token Bucket algorithm implementation with one main differences:
 *
 * Buckets would not accumulate all missed tokens while it's not used, as it would violate one second interval.
 *
 * 255 rate rules are supported + 1 special value for unlimited bandwidth.
 *
 * The smallest bucket refill interval is 1 second.
 *
 * Basically this is just a simple state machine that refills buckets according to pre-defined rules.
 */
public class FixedRateBucket implements ParentBucket
{
    private static final Logger logger = LoggerFactory.getLogger(FixedRateBucket.class.getName());

    /**
     * Tick length in milliseconds. The ticker polls every TICK / 10 = 100 ms and acts only once a
     * full tick has passed.
     */
    private static final int TICK = 1000;
    private static final int SECONDS_IN_DAY = 86400;
    public static final int UNLIMITED = -1;

    /**
     * Written only by the scheduler thread, which runs the ticker and doTick.
     */
    private long _lastTick = 0;
    private int _currentRateInBytes = 0;
    private int _availableBandwidth = 0;
    /**
     * One byte per second of the day, holding a 1-based index into _rates. A 0 means no configured
     * period covers that second, and getRateByTime reads it as unlimited.
     */
    private final byte[] _rateByTimeLookup = new byte[SECONDS_IN_DAY];
    private final List<Integer> _rates = new ArrayList<>();

    private final Lock lock = new ReentrantLock();

    private final ScheduledExecutorService _scheduler;
    private final List<Bucket> _consumers;
    private final BandwidthAllocationStrategy _allocator;

    /**
     * Added to by every direct grant in refill and zeroed by the hourly and daily logging tasks.
     */
    private final AtomicLong consumedInHour = new AtomicLong(0);
    private final AtomicLong consumedInDay = new AtomicLong(0);

    public FixedRateBucket(Map<Pair<LocalTime,LocalTime>,Integer> rates,
                           BandwidthAllocationStrategy allocationStrategy) throws Exception
    {
        constructLookupTable(rates);
        if (allocationStrategy == null)
        {
            throw new IllegalArgumentException("Invalid allocation strategy");
        }
        logger.debug("Using allocation strategy: " + allocationStrategy.getClass().getName() + '\n' +
                     "Bandwidth configuration: " + rates.toString());
        _allocator = allocationStrategy;
        _consumers = Collections.synchronizedList(new LinkedList<Bucket>());
        // Created only after the table and strategy checks have passed, so a constructor that
        // throws leaves no running thread behind.
        _scheduler = Executors.newSingleThreadScheduledExecutor();
        runAllocatorTicker();
        runStatisticsLogger();
    }

    private void runAllocatorTicker()
    {
        _scheduler.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                long now = DateTime.now().getMillis();

                // Fires once more than 1000 ms have passed, or when the clock has moved backwards.
                // With 100 ms polling, ticks usually land every 1.0 to 1.1 s.
                if (_lastTick > now || (now - _lastTick) > TICK)
                {
                    _lastTick = now;
                    doTick();
                }
            }
        }, 0, TICK / 10, TimeUnit.MILLISECONDS);
    }

    private void runStatisticsLogger()
    {
        _scheduler.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                logger.debug("Consumed bytes in an hour: " + consumedInHour.getAndSet(0));
            }
        }, 1, 1, TimeUnit.HOURS);
        _scheduler.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                logger.debug("Consumed bytes in 24 hours: " + consumedInDay.getAndSet(0));
            }
        }, 24, 24, TimeUnit.HOURS);
    }

    /**
     * Once shut down, no tick runs again, so buckets still waiting in refill are no longer filled
     * by the ticker.
     */
    public void stop()
    {
        _scheduler.shutdown();
    }

    private void doTick()
    {
        lock.lock();
        try
        {
            // The rate comes from the time of this tick, looked up in the per-second table.
            int newRate = getRateByTime(new LocalTime(_lastTick));
            if (_currentRateInBytes != newRate)
            {
                logger.trace("Bandwidth rate has changed: " + newRate);
                _currentRateInBytes = newRate;
            }
            // The budget is overwritten rather than added to, so bytes unused in the previous
            // second are dropped and never pile up.
            _availableBandwidth = _currentRateInBytes;

            // Iterating a synchronizedList needs a manual lock on the list itself, since add in
            // refill can run concurrently. The size check avoids taking that lock when no bucket
            // waits.
            if (_consumers.size() > 0)
            {
                synchronized (_consumers)
                {
                    if (_currentRateInBytes == UNLIMITED)
                    {
                        for (Bucket bucket: _consumers)
                        {
                            bucket.fill(UNLIMITED);
                        }
                        // An UNLIMITED fill releases every waiting bucket at once, so none of them
                        // needs to stay queued.
                        _consumers.clear();
                    }
                    else
                    {
                        // The strategy shares the new budget among waiting buckets and returns
                        // what is left, which refill can still grant directly during this tick.
                        int remainingBandwidth = _allocator.allocate(_availableBandwidth, _consumers);
                        _availableBandwidth = remainingBandwidth;
                    }
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void refill(Bucket bucket, int len) throws InterruptedException
    {
        if (len <= 0)
        {
            throw  new IllegalArgumentException("Requested bandwidth cannot be less than or equal to 0.");
        }

        lock.lock();
        try
        {
            if (isUnlimitedBandwidth())
            {
                bucket.fill(len);
                updateStatistics(len);
                return;
            }

            // Example: with 10240 bytes left and len 4096, the bucket gets 4096 and 6144 remain
            // for this tick.
            if (_availableBandwidth >= len)
            {
                _availableBandwidth -= len;
                bucket.fill(len);
                updateStatistics(len);
                return;
            }
        }
        finally
        {
            lock.unlock();
        }

        // not enough bandwidth: wait outside the lock until the allocator fills the bucket
        _consumers.add(bucket);
        // Blocks until a fill arrives from doTick. lock is already released here, so the ticker
        // can take it.
        bucket.awaitFull();
    }

    private boolean isUnlimitedBandwidth()
    {
        return _currentRateInBytes == UNLIMITED;
    }

    private void updateStatistics(int consumedBytes)
    {
        consumedInHour.addAndGet(consumedBytes);
        consumedInDay.addAndGet(consumedBytes);
    }

    private void constructLookupTable(Map<Pair<LocalTime,LocalTime>,Integer> rates) throws Exception
    {
        if (rates.size() > 256)
        {
            throw new Exception("More than 256 different time periods is unsupported.");
        }

        for (Pair<LocalTime, LocalTime> timePeriod: rates.keySet())
        {
            // Converts both ends to the second of the day, 0 to 86399, which is the index into the
            // lookup table.
            int spanStart = timePeriod.getKey().getMillisOfDay() / 1000;
            int spanEnd = timePeriod.getValue().getMillisOfDay() / 1000;

            // don't check if rate index is less than 256, because it's implicitly assured in the code above
            _rates.add(rates.get(timePeriod));
            // Equals the position of this rate in _rates plus one, which keeps 0 free for seconds
            // that have no rule.
            byte rate = (byte) (_rates.size() % 256);

            // A period that crosses midnight is split in two. For 22:00-8:00, spanStart 79200 >
            // spanEnd 28800, so seconds [0, 28800) and [79200, 86400) get this index.
            if (spanEnd < spanStart)
            {
                modifyRatesTable(rate, 0, spanEnd);
                modifyRatesTable(rate, spanStart, SECONDS_IN_DAY);
            }
            else
            {
                modifyRatesTable(rate, spanStart, spanEnd);
            }
        }
    }

    private void modifyRatesTable(byte rate, int from, int to)
    {
        // The end is exclusive. Where periods overlap, the one iterated later overwrites the
        // earlier.
        for (int seconds = from; seconds < to; seconds++)
        {
            _rateByTimeLookup[seconds] = rate;
        }
    }

    private int getRateByTime(LocalTime time)
    {
        int index = time.getMillisOfDay() / 1000 % SECONDS_IN_DAY;
        // Masking reads the signed byte as 0 to 255.
        int rateIndex = _rateByTimeLookup[index] & 0xFF;
        if (rateIndex == 0)
        {
            return UNLIMITED;
        }
        // Undoes the +1 offset stored by constructLookupTable.
        return _rates.get(rateIndex - 1);
    }
}
