/*
 * Supplies a controllable Joda-Time clock for tests. getMillis returns the start value plus an
 * offset; setIncrement replaces the offset and addSeconds or addHours add to it. Each setter
 * returns this, so calls can be chained.
 */
package com.dorsatec.utils.tests;

import org.joda.time.DateTimeUtils;

public class MockTimeProvider implements DateTimeUtils.MillisProvider {

	private final long timerStart;
	private long timerInc = 0;
	
	public MockTimeProvider(long millisStart) {
		timerStart = millisStart;
	}
	
	public MockTimeProvider setIncrement(long increment) {
		timerInc = increment;
		return this;
	}
	
	public MockTimeProvider addSeconds(long increment) {
		timerInc += (increment * 1000);
		return this;
	}
	
	public MockTimeProvider addHours(long increment) {
		// One hour is 3600 seconds, so addHours(2) adds 7,200,000 ms to the offset.
		addSeconds(increment*60*60);
		return this;
	}
	
	public long getIncrement() {
		return timerInc;
	}
	
	@Override
	public long getMillis() {
		return timerStart+timerInc;
	}

}
