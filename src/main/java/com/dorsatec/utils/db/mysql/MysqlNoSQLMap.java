package com.dorsatec.utils.db.mysql;

import com.dorsatec.utils.Provider;
import com.dorsatec.utils.db.NoSQLMap;

import java.sql.Connection;

/**
 * A MySQL-based {@link NoSQLMap} that upserts its entries into the
 * <code>name</code> and <code>value</code> columns of its table.
 */
public class MysqlNoSQLMap extends NoSQLMap {

    /**
     * Instantiates a new mysql map.
     *
     * @param con
     *            the con
     * @param prefix
     *            the prefix
     */
    public MysqlNoSQLMap(Provider<Connection> con, String prefix) {
        super(con, prefix);
    }

    @Override
    public String put(String key, String value) {
        // Upserts on a duplicate key of the table, replacing only the value column.
        execute("INSERT INTO " + table + " (name,value) VALUES (?,?) ON DUPLICATE KEY update value = VALUES(value)",
                getKey(key), value);
        return value;
    }

}
