package com.dorsatec.utils.io.throttle;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Throttles bandwidth using Token Bucket Algorithm but only allowing 1 second refill intervals
 */
public class ThrottlingInputStream extends FilterInputStream
{
    private ParentBucket _originBucket;
    private Bucket _bucket;

    public ThrottlingInputStream(InputStream is, ParentBucket bucket)
    {
        super(is);
        _originBucket = bucket;
        _bucket = new LocalBucket(_originBucket);
    }

    @Override
    public void close() throws IOException
    {
        super.close();
    }

    /**
     * Loops until len bytes are read or the stream ends. Each chunk is limited to what the bucket
     * grants, so one call may block across several seconds.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int totalBytesRead = 0;
        try
        {
            int bytesRead;
            do
            {
                int availableBandwidth = _bucket.take(len - totalBytesRead);
                bytesRead = super.read(b, off + totalBytesRead, availableBandwidth);
                // -1 is returned only when nothing at all was read.
                if (bytesRead < 0 && totalBytesRead > 0)
                {
                    // end of stream after some data: report only the bytes read
                    break;
                }
                totalBytesRead += bytesRead;
            } while (bytesRead >= 0 && totalBytesRead < len);
        }
        catch (InterruptedException e)
        {
            // we should return bytes that have been *really* read; with none the read fails, and
            // the interrupt stays set for the caller
            Thread.currentThread().interrupt();
            if (totalBytesRead == 0)
            {
                throw new InterruptedIOException();
            }
        }

        return totalBytesRead;
    }

    /**
     * Reads one byte through the bucket like the other reads.
     */
    @Override
    public int read() throws IOException
    {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }
}
