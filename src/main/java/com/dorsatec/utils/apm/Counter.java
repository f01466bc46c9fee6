/*
 * Contract for an event counter that reports its current count and its rates per minute and per
 * hour.
 */
package com.dorsatec.utils.apm;

public interface Counter {

	Double getRatePerHour();
	Double getRatePerMinute();
	int getCurrent();
	void increment();
	void increment(int amount);

}
