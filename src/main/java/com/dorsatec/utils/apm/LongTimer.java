/*
 * Tracks durations given in nanoseconds. Each add records the duration in a Codahale Timer for
 * percentiles and rates, and increments a RollingCounter over the given minutes for the count and
 * the per-minute and per-hour rates.
 */
package com.dorsatec.utils.apm;

import com.codahale.metrics.Timer;

import java.util.concurrent.TimeUnit;

public class LongTimer {

	private Timer ALL = new Timer();
	private Counter counter;
	private long start = System.currentTimeMillis();

	public LongTimer(int minutes) {
		this.counter = new RollingCounter(minutes);
	}

	public Double getRatePerHour() {
		return counter.getRatePerHour();
	}

	public Double getRatePerMinute() {
		return counter.getRatePerMinute();
	}

	/**
	 * Comes back in the units recorded, which add gives as nanoseconds, truncated to long.
	 */
	public long get95thPercentile() {
		return (long) ALL.getSnapshot().get95thPercentile();
	}

	public int getCurrent() {
		return counter.getCurrent();
	}

	public void add(long duration){
		ALL.update(duration, TimeUnit.NANOSECONDS);
		counter.increment();
	}

	public long getAgeInMinutes(){
		return (System.currentTimeMillis() - start) / TimeUnit.MINUTES.toMillis(1);
	}

	@Override
	public String toString() {
		// the timer holds nanoseconds, shown in milliseconds
		return counter.toString() + ", " + Metrics.formatTimer(ALL, TimeUnit.MILLISECONDS.toNanos(1));
	}
}
