/*
 * Demonstrates throttling: builds a FixedRateBucket from a three-period schedule, reads 100 KiB
 * from a URL through a ThrottlingInputStream and prints a running byte count every second.
 */
package com.dorsatec.utils.io.throttle;

import com.dorsatec.utils.Utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class UsageExample
{
    private static final int KILOBYTES = 1024;

    private static class StatInputStream extends FilterInputStream
    {
        private AtomicInteger bytesRead = new AtomicInteger(0);

        public StatInputStream(InputStream is)
        {
            super(is);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            // Counts the length requested, not the number of bytes actually returned.
            bytesRead.addAndGet(len);
            return super.read(b, off, len);
        }

        public int getBytesRead()
        {
            return bytesRead.get();
        }
    }

    public static void main(String[] args) throws Exception
    {
        ThrottlingConfigBuilder config = getConfig();
        FixedRateBucket throttlingBandwidth = config.getBucket();

        // The throttle.example.url setting points the example at another address, such as a local file.
        URL ubuntuIso = new URL(Utils.prop("http://releases.ubuntu.com/14.04.1/ubuntu-14.04.1-desktop-amd64.iso", "throttle.example.url"));
        final StatInputStream inputStream = new StatInputStream(ubuntuIso.openStream());
        ThrottlingInputStream throttlingInputStream = new ThrottlingInputStream(inputStream, throttlingBandwidth);
        TimerTask outputStats = new TimerTask()
        {
            @Override
            public void run()
            {
                // Integer division happens before Math.round, so the figure is already truncated
                // to whole kilobytes.
                System.out.println("downloaded " + Math.round(inputStream.getBytesRead()/KILOBYTES) + " KB");
            }
        };
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(outputStats, 1000, 1000);
        byte[] b = new byte[KILOBYTES*100+1];

        // One call, which ThrottlingInputStream loops until 100 KiB are read or the stream ends,
        // taking bandwidth from the bucket as it goes.
        throttlingInputStream.read(b, 0, KILOBYTES*100);

        throttlingInputStream.close();
        timer.cancel();
        // Shuts down the bucket's scheduler thread. Like the Timer thread, it is not a daemon and
        // would keep the program running.
        throttlingBandwidth.stop();
    }

    private static ThrottlingConfigBuilder getConfig() throws Exception
    {
        // The KiB rates resolve to 10240, 20480 and 15360 bytes per second, and the last period
        // wraps midnight.
        return ThrottlingConfigBuilder.newConfig()
                .addFromString("8:00-14:00 = 10 KiB; 14:00-22:00 = 20 KiB; 22:00 - 8:00 = 15 KiB");
    }
}
