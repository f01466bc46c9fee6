package com.dorsatec.utils.io;

import com.dorsatec.utils.Provider;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that is opened through its provider only when it is first read, skipped or asked how
 * much is available.
 */
public class DeferredInputStream extends InputStream {

    private final Provider<InputStream> provider;
    private InputStream in;

    public DeferredInputStream(Provider<InputStream> provider) {
        this.provider = provider;
    }

    private InputStream in() {
        // The provider runs on first use. If it returns null, it is asked again on the next call.
        if (in == null) {
            in = provider.get();
        }
        return in;
    }

    @Override
    public int read() throws IOException {
        // Only these calls open the stream. mark and reset keep InputStream's defaults, so marking
        // is unsupported.
        return in().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in().read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return in().skip(n);
    }

    @Override
    public int available() throws IOException {
        return in().available();
    }

    /** closes the delegate only where it was opened */
    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
