/*
 * Counter that forwards counts and rates to a RollingCounter covering the given number of minutes.
 * Each increment call also marks a Codahale Meter once, and toString appends that meter's 1, 5 and
 * 15 minute rates after the counter's own text, e.g. "12 @ 0.40/m, load=0.20  0.18  0.07".
 */
package com.dorsatec.utils.apm;

import com.codahale.metrics.Meter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

public class LongMeter implements Counter {

	private Meter ALL = new Meter();
	private Counter counter;
	private long start = System.currentTimeMillis();
	private static NumberFormat formatter = new DecimalFormat("#0.00");

	public LongMeter(int minutes) {
		this.counter = new RollingCounter(minutes);
	}

	@Override
	public Double getRatePerHour() {
		return counter.getRatePerHour();
	}

	@Override
	public Double getRatePerMinute() {
		return counter.getRatePerMinute();
	}

	@Override
	public int getCurrent() {
		return counter.getCurrent();
	}

	@Override
	public void increment() {
		increment(1);
	}

	/**
	 * Whole minutes since construction, with integer division; e.g. 150 seconds gives 2.
	 */
	public long getAgeInMinutes(){
		return (System.currentTimeMillis() - start) / TimeUnit.MINUTES.toMillis(1);
	}

	@Override
	public void increment(int amount){
		ALL.mark();
		counter.increment(amount);
	}

	@Override
	public String toString() {
		return counter.toString() + ", load=" +
				formatter.format(ALL.getOneMinuteRate()) + "  " +
				formatter.format(ALL.getFiveMinuteRate()) + "  " +
				formatter.format(ALL.getFifteenMinuteRate());
	}
}
