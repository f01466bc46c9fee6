/*
 * PostgreSQL version of NoSQLMap that writes through a database function made for each table. The
 * constructor looks up merge_<table> in pg_proc and creates it only when it is missing, from the
 * postgresql-merge.txt resource with the table name filled in; it then closes the connection it
 * took from the provider. put calls that function.
 */
package com.dorsatec.utils.db.postgresql;

import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Provider;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.db.NoSQLMap;

import java.io.IOException;
import java.sql.Connection;

import org.apache.commons.io.IOUtils;

public class PostgresqlNoSQLMap extends NoSQLMap {


    public PostgresqlNoSQLMap(Provider<Connection> con, String prefix) {
        super(con, prefix);
        Connection c = con.get();
        try {
            if (SQLUtils.query(c, "SELECT * from pg_proc WHERE proname = ?", "merge_" + table).isEmpty()) {
                try {
                    String sql = IOUtils.toString(PostgresqlNoSQLMap.class.getResourceAsStream("postgresql-merge.txt"));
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
        // The function receives the key as returned by getKey, together with the value; put
        // returns the value it was given, not any earlier value.
        query("SELECT merge_"+table+"(?,?)", getKey(key), value);
        return value;
    }
}
