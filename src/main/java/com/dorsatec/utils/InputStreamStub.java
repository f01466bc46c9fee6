/*
 * Empty input stream that carries a checksum and a length as metadata. Reading it yields end of
 * stream at once, and the length says nothing about the bytes actually readable.
 */
package com.dorsatec.utils;

import java.io.FilterInputStream;

import org.apache.commons.io.IOUtils;

public class InputStreamStub extends FilterInputStream {

    private String checksum;
    private long length;

    public InputStreamStub(String checksum, long length) {
        // A zero-byte stream gives FilterInputStream something to delegate to.
        super(IOUtils.toInputStream(""));
        this.checksum = checksum;
        this.length = length;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
