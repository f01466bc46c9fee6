package com.dorsatec.utils;

import java.sql.Connection;

/**
 * Defines a callback block for running a specific use of an active connection
 * and returning a response value.
 */
public interface ConnectionResponseCallback<T> {
    T executeInConnection(Connection conn);
}
