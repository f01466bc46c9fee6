package com.dorsatec.utils.apm;

import static org.junit.Assert.*;

import com.dorsatec.utils.test.Databases;
import com.codahale.metrics.MetricRegistry;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MetricsTest {

    @Test
    public void countersMetersAndTimers() {
        // The window is given in minutes.
        RollingCounter counter = RollingCounter.inMinutes(60);
        counter.increment();
        counter.increment(2);
        assertEquals(3, counter.getCount());
        assertTrue(counter.toString(), counter.toString().startsWith("3 @ "));
        // For the same positive count, the hourly rate is above the per-minute rate.
        assertTrue(counter.getRatePerHour() > counter.getRatePerMinute());
        RollingCounter shortWindow = RollingCounter.inMinutes(5);
        shortWindow.increment();
        assertEquals(1, shortWindow.getCount());

        LongMeter meter = new LongMeter(60);
        meter.increment(5);
        meter.increment();
        assertEquals(6, meter.getCurrent());
        assertTrue(meter.toString(), meter.toString().contains("load="));

        LongTimer timer = new LongTimer(60);
        // Durations go in as nanoseconds; 250 ms prints as max=250ms.
        timer.add(TimeUnit.MILLISECONDS.toNanos(250));
        assertEquals(1, timer.getCurrent());
        assertTrue(timer.toString(), timer.toString().contains("max=250ms"));
    }

    @Test
    public void hikariPoolsReportToTheRegistry() throws Exception {
        HikariDataSource ds = (HikariDataSource) Databases.hsqldb("metrics", false);
        MetricRegistry registry = new MetricRegistry();
        Metrics.monitor(ds, registry);
        // The names are checked while a connection is held. The pool is closed in the finally even
        // when an assertion fails.
        try (Connection con = ds.getConnection()) {
            assertFalse(registry.getNames().isEmpty());
            assertTrue(registry.getNames().stream().anyMatch(name -> name.endsWith("pool.ActiveConnections")));
        } finally {
            ds.close();
        }
    }
}
