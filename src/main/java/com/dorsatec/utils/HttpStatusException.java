/*
 * Exposes an HTTP status code on any type that implements it.
 */
package com.dorsatec.utils;

public interface HttpStatusException {
    int getStatusCode();
}
