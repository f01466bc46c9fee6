/*
 * Holds a shared MetricRegistry, attaches it to Hikari connection pools, and formats Codahale
 * timers and histograms as one-line text. monitor does nothing for a data source that is not a
 * HikariDataSource. formatTimer joins the 1, 5 and 15 minute rates with snapshot figures divided
 * by div, which converts the recorded units to milliseconds.
 */
package com.dorsatec.utils.apm;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.zaxxer.hikari.HikariDataSource;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.sql.DataSource;

public class Metrics {

	private static NumberFormat formatter = new DecimalFormat("#0.00");
	public static MetricRegistry instance = new MetricRegistry();

	public static void monitor(DataSource ds, MetricRegistry instance){
		if (ds instanceof HikariDataSource){
			HikariDataSource hds = (HikariDataSource) ds;
			hds.setMetricRegistry(instance);
		}
	}
	
	public static void monitor(DataSource ds){
		monitor(ds, instance);
	}

	/**
	 * A divisor of 1 leaves the snapshot values as recorded.
	 */
	public static String formatTimer(Timer timer){
		return formatTimer(timer, 1);
	}

	public static String formatTimer(Timer timer, long div){
		return formatRate(timer) + " " + formatPercentile(timer, div);
	}

	public static String formatPercentile(Timer timer, long div){
		Snapshot snap = timer.getSnapshot();
		// The 50% figure is the snapshot mean. The cast binds before the division, so each value
		// is truncated to long and then divided as an integer; e.g. 2500000 ns with div 1000000
		// gives 2ms.
		return " 50%=" + (long) snap.getMean()/div +
				"ms 95%=" + (long) snap.get95thPercentile()/div +
				"ms 99%=" + (long) snap.get99thPercentile()/div +
				"ms max=" + (long) snap.getMax()/div + "ms";
	}

	public static String formatRate(Timer timer){
		return formatter.format(timer.getOneMinuteRate()) + "  " +
				formatter.format(timer.getFiveMinuteRate()) + "  " +
				formatter.format(timer.getFifteenMinuteRate());
	}

	/**
	 * Applies no divisor, so the values are labelled ms exactly as recorded.
	 */
	public static String formatHistogram(Histogram histo){
		Snapshot snap = histo.getSnapshot();
		return " 50%=" + (long) snap.getMean() +
				"ms 95%=" + (long) snap.get95thPercentile() +
				"ms 99%=" + (long) snap.get99thPercentile() +
				"ms max=" + (long) snap.getMax() + "ms";
	}

}
