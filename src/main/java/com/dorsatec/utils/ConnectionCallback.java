package com.dorsatec.utils;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Defines a callback block for running a specific use of an active connection.
 */
public interface ConnectionCallback {
    /**
     * Implementations may throw SQLException; it is passed on to the caller.
     */
    void executeInConnection(Connection conn)
        throws SQLException;
}
