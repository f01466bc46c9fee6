/*
 * Callback that maps a value of type V to a result of type T.
 */
package com.dorsatec.utils;

public interface ResponseHandler<T, V> {
    T handle(V value);
}
