/*
 * SQL Server NoSQLMap whose writes go through a per-table merge procedure. The procedure is built
 * from the mssql-merge.txt resource when a map is created and no procedure of that name exists
 * yet.
 */
package com.dorsatec.utils.db.mssql;

import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Provider;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.db.NoSQLMap;

import java.io.IOException;
import java.sql.Connection;

import org.apache.commons.io.IOUtils;

public class MssqlNoSqlMap extends NoSQLMap {

    public MssqlNoSqlMap(Provider<Connection> con, String prefix) {
        super(con, prefix);
        Connection c = con();
        try {
            // create the merge procedure for this table on first use
            if (SQLUtils.query(c, "SELECT * from sysobjects WHERE name = ?", "sp_merge_" + table).isEmpty()) {
                try {
                    String sql = IOUtils.toString(MssqlNoSqlMap.class.getResourceAsStream("mssql-merge.txt"));
                    // Placeholders in the resource are filled with this map's table name under the
                    // key table.
                    sql = ExpressionUtils.interpolate(sql, Utils.toMap("table", table));
                    SQLUtils.executeStatement(c, sql);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        } finally {
            // the connection goes back to the provider
            SQLUtils.closeQuietly(c);
        }
    }

    @Override
    public String put(String key, String value) {
        // The stored key comes from getKey, and the value passed in is returned unchanged.
        execute("exec sp_merge_" + table + " ?,?", getKey(key), value);
        return value;
    }

}
