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
	/**
	 * Shared registry used by the one-argument monitor.
	 */
	public static MetricRegistry instance = new MetricRegistry();

	/**
	 * Only Hikari pools are registered; any other DataSource is ignored.
	 */
	public static void monitor(DataSource ds, MetricRegistry instance){
		if (ds instanceof HikariDataSource){
			HikariDataSource hds = (HikariDataSource) ds;
			hds.setMetricRegistry(instance);
		}
	}
	
	public static void monitor(DataSource ds){
		monitor(ds, instance);
	}

	public static String formatTimer(Timer ALL){
		return formatTimer(ALL, 1);
	}

	public static String formatTimer(Timer ALL, long div){
		return formatRate(ALL) + " " + formatPercentile(ALL, div);
	}

	public static String formatPercentile(Timer ALL, long div){
		Snapshot snap = ALL.getSnapshot();
		// The figure labelled 50% is the snapshot mean, not the median; each value is divided by
		// div.
		return " 50%=" + Double.valueOf(snap.getMean()).longValue()/div +
				"ms 95%=" + Double.valueOf(snap.get95thPercentile()).longValue()/div +
				"ms 99%=" + Double.valueOf(snap.get99thPercentile()).longValue()/div +
				"ms max=" + Double.valueOf(snap.getMax()).longValue()/div + "ms";
	}

	public static String formatRate(Timer ALL){
		return formatter.format(ALL.getOneMinuteRate()) + "  " +
				formatter.format(ALL.getFiveMinuteRate()) + "  " +
				formatter.format(ALL.getFifteenMinuteRate());
	}

	public static String formatHistogram(Histogram histo){
		Snapshot snap = histo.getSnapshot();
		return " 50%=" + Double.valueOf(snap.getMean()).longValue() +
				"ms 95%=" + Double.valueOf(snap.get95thPercentile()).longValue() +
				"ms 99%=" + Double.valueOf(snap.get99thPercentile()).longValue() +
				"ms max=" + Double.valueOf(snap.getMax()).longValue() + "ms";
	}

}
