/*
 * Journal contract: add stores bytes and returns a mark, mark releases that entry, and recover
 * replays entries to a listener.
 */
package com.dorsatec.utils.journal;

public interface Journal {

    // returns a unique mark
    Object add(byte[] data);

    void mark(Object mark);

    void recover(RecoveryListener l);

    void close();

    void debug();

}
