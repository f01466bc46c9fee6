/*
 * Counts events in a live LongAdder. Once more than one tick interval has passed, tickIfNecessary
 * moves that count into a SlidingTimeWindowReservoir, which keeps the given number of minutes of
 * such totals. getCount sums the live count with the values still in the reservoir. The rates
 * divide that sum by the counter's age, capped at the window length. Increments and rate reads
 * each call tickIfNecessary first, so the reservoir advances only when the counter is used.
 */
package com.dorsatec.utils.apm;

import com.codahale.metrics.Clock;
import com.codahale.metrics.EWMA;
import com.codahale.metrics.SlidingTimeWindowReservoir;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Simple rolling counter.
 * Keeps "minutes" history.
 */
public class RollingCounter implements Counter {

	private final int minutes;
	private long startTime = System.currentTimeMillis();
	private EWMA average;
	private LongAdder count = new LongAdder();
	private final AtomicLong lastTick;
	private final Clock clock;
	private final long TICK_INTERVAL;

	private static NumberFormat formatter = new DecimalFormat("#0.00");
	private SlidingTimeWindowReservoir history;

	public RollingCounter(int minutes) {
		// Tick interval is minutes/8 seconds, at least 1 and capped at 10; e.g. 60 minutes gives 7
		// seconds.
		long interval = Math.max(minutes / 8, 1);
		interval = Math.min(interval, 10);
		interval = TimeUnit.SECONDS.toNanos(interval);
		this.average = new EWMA(Math.exp(-interval/60.0/minutes), interval, TimeUnit.SECONDS);
		this.TICK_INTERVAL = interval;
		this.clock = Clock.defaultClock();
		this.lastTick = new AtomicLong(clock.getTick());
		this.minutes = minutes;
		this.history = new SlidingTimeWindowReservoir(minutes, TimeUnit.MINUTES, clock);
	}

	public static RollingCounter inMinutes(int minutes) {
		return new RollingCounter(minutes);
	}

	@Override
	public void increment(){
		increment(1);
	}

	@Override
	public void increment(int n) {
		tickIfNecessary();
		count.add(n);
		average.update(n);
	}

	private void tickIfNecessary() {
		final long oldTick = lastTick.get();
		final long newTick = clock.getTick();
		final long age = newTick - oldTick;
		if (age > TICK_INTERVAL) {
			// Aligns lastTick to the start of the current interval; e.g. with a 7-second interval
			// and an age of 17 seconds, the new start is now minus 3 seconds and 2 EWMA ticks are
			// owed.
			final long newIntervalStartTick = newTick - age % TICK_INTERVAL;
			// compareAndSet lets only one thread per expired interval run the owed EWMA ticks.
			if (lastTick.compareAndSet(oldTick, newIntervalStartTick)) {
				final long requiredTicks = age / TICK_INTERVAL;
				for (long i = 0; i < requiredTicks; i++) {
					average.tick();
				}
			}
			// Resets the live count as it moves it into the window, so getCount does not add it
			// twice.
			history.update(count.sumThenReset());
		}
	}

	public int getCount(){
		long sum = count.sum();
		for(long val : history.getSnapshot().getValues()){
			sum += val;
		}
		// The sum is narrowed to int.
		return (int) sum;
	}

	@Override
	public Double getRatePerHour() {
		tickIfNecessary();
		return getRatePerMinute() * 60d;
	}

	@Override
	public Double getRatePerMinute() {
		tickIfNecessary();
		long total = getCount();
		// Right after construction the age is 0, giving Infinity, or NaN when nothing has been
		// counted.
		double minutes = (double)getAgeInMillis() / TimeUnit.MINUTES.toMillis(1);
		return (double)total / minutes;
	}

	public long getAgeInMillis(){
		long since = System.currentTimeMillis() - startTime;
		// Capping the age keeps the rate matched to the window; e.g. 30 events in a 60-minute
		// window read after two hours gives 0.5 per minute.
		return Math.min(since, minutes * 60 * 1000);
	}

	@Override
	public int getCurrent() {
		return getCount();
	}

	@Override
	public String toString() {
		long total = getCount();
		return total + " @ " + formatter.format(getRatePerMinute()) + "/m";
	}
}
