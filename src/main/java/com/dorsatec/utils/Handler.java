/*
 * Callback that takes one value and may throw any checked exception.
 */
package com.dorsatec.utils;

@FunctionalInterface
public interface Handler<T> {

    void handle(T t) throws Exception;

}
