/*
 * Callback that receives the mark and the stored bytes of each replayed journal entry.
 */
package com.dorsatec.utils.journal;

public interface RecoveryListener {
    void recover(Object mark, byte[] data);
}
