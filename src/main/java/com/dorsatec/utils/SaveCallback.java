/*
 * Callback with no arguments or result, triggered through onSave.
 */
package com.dorsatec.utils;

public interface SaveCallback {
    void onSave();
}
