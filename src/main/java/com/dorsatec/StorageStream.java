/*
 * Holds an input stream behind a provider passed to DeferredInputStream, and keeps a checksum
 * string and byte length alongside it in public fields.
 */
package com.dorsatec;

import com.dorsatec.utils.Provider;
import com.dorsatec.utils.io.DeferredInputStream;

import java.io.InputStream;

/**
 * An InputStream wrapper that carries checksum and length metadata about the stream.
 */
public class StorageStream extends DeferredInputStream {
    public String checksum;
    public long length;

    public StorageStream(final InputStream in) {
        // Wraps the given stream in a provider that returns that same stream each time; checksum
        // stays null and length stays zero.
        super(new Provider<InputStream>() {
            @Override
            public InputStream get() {
                return in;
            }
        });
    }

    public StorageStream(Provider<InputStream> provider, String checksum, long length) {
        super(provider);
        this.checksum = checksum;
        this.length = length;
    }
}
