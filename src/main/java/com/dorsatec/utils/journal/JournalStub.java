/*
 * No-op Journal in which add returns null as its mark and every other method does nothing, so
 * nothing is stored or recovered.
 */
package com.dorsatec.utils.journal;

public class JournalStub implements Journal {
    @Override
    public Object add(byte[] data) {
        return null;
    }

    @Override
    public void mark(Object mark) {
    }

    @Override
    public void recover(RecoveryListener l) {
    }

    @Override
    public void close() {
    }

    @Override
    public void debug() {
    }
}
