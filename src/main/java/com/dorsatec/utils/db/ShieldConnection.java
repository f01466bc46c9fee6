package com.dorsatec.utils.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Wraps a connection whose close does nothing, so callers that close it keep the delegate open.
 */
public class ShieldConnection extends ProxyConnection{


    public ShieldConnection(Connection delegate) {
        super(delegate);
    }

    // closing is suppressed so the delegate stays open
    public void close()throws SQLException{

    }
}
