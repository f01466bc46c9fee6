package com.dorsatec.utils.io.throttle;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.junit.Test;

public class ThrottlingTest {

    private static long timedRead(String config, byte[] data) throws Exception {
        FixedRateBucket bucket = ThrottlingConfigBuilder.newConfig().addFromString(config).getBucket();
        try {
            InputStream in = new ThrottlingInputStream(new ByteArrayInputStream(data), bucket);
            byte[] b = new byte[data.length];
            // the first tick's budget (10 KiB) is spent before the clock starts
            assertEquals(10240, in.read(b, 0, 10240));
            long start = System.nanoTime();
            assertEquals(data.length - 10240, in.read(b, 10240, b.length - 10240));
            long elapsed = System.nanoTime() - start;
            assertEquals(-1, in.read(b, 0, 1));
            in.close();
            return elapsed;
        } finally {
            bucket.stop();
        }
    }

    @Test
    public void limitedPeriodsAreSlowerThanUnlimitedOnes() throws Exception {
        byte[] data = new byte[4 * 10240];
        long limited = timedRead("0:00-12:00 = 10 KiB; 12:00-0:00 = 10 KiB", data);
        long unlimited = timedRead("0:00-12:00 = unlimited\n12:00-00:00 = unlimited", data);
        assertTrue(limited + " vs " + unlimited, limited > 5 * unlimited);
        // a reader reading steadily gets close to the configured rate, every tick
        double ratio = (data.length - 10240) / (limited / 1e9) / 10240;
        assertTrue("rate ratio " + ratio, ratio > 0.7 && ratio < 1.3);
    }

    @Test
    public void configParsesUnitsAndRejectsGarbage() {
        assertEquals(Integer.valueOf(10240), ThrottlingConfigParser.parse("8:00-14:00 = 10 KiB").values().iterator().next());
        assertEquals(Integer.valueOf(125000), ThrottlingConfigParser.parse("08:00-14:00=1mbit").values().iterator().next());
        assertEquals(Integer.valueOf(FixedRateBucket.UNLIMITED), ThrottlingConfigParser.parse("22:00 - 8:00 = Unlimited").values().iterator().next());
        assertNull(ThrottlingConfigParser.parse("whenever = fast"));
    }

    @Test
    public void anUnlimitedPoolGivesTheWholeLength() throws Exception {
        LocalBucket bucket = new LocalBucket((b, len) -> b.fill(len));
        bucket.fill(FixedRateBucket.UNLIMITED);
        assertEquals(100, bucket.take(100));
        assertEquals(100, bucket.take(100));

        bucket.fill(300);
        assertEquals(300, bucket.take(500));
    }

    @Test
    public void singleBytesAndInterruptsGoThroughTheBucket() throws Exception {
        int[] asked = {0};
        InputStream one = new ThrottlingInputStream(new ByteArrayInputStream(new byte[]{7}), (b, len) -> {
            asked[0] += len;
            b.fill(len);
        });
        assertEquals(7, one.read());
        assertEquals(1, asked[0]);

        InputStream interrupted = new ThrottlingInputStream(new ByteArrayInputStream(new byte[4]), (b, len) -> {
            throw new InterruptedException();
        });
        try {
            interrupted.read(new byte[4], 0, 4);
            fail();
        } catch (InterruptedIOException expected) {
            assertTrue(Thread.interrupted());
        }
    }
}
