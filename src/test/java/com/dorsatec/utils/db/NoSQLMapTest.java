package com.dorsatec.utils.db;

import static org.junit.Assert.*;

import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.db.mysql.MysqlNoSQLMap;
import com.dorsatec.utils.db.postgresql.PostgresqlNoSQLMap;
import com.dorsatec.utils.test.Databases;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;

public class NoSQLMapTest {

    private static com.dorsatec.utils.Provider<Connection> provider(DataSource ds) {
        return () -> SQLUtils.getConnection(ds);
    }

    private static DataSource withTable(DataSource ds) {
        SQLUtils.execute(ds, "DROP TABLE IF EXISTS nosql");
        SQLUtils.execute(ds, "CREATE TABLE nosql (name VARCHAR(255) PRIMARY KEY, value TEXT)");
        return ds;
    }

    private static void behavesAsAMap(Map<String, String> map, Map<String, String> neighbour) {
        assertTrue(map.isEmpty());
        map.put("colour", "red");
        map.put("size", "big");
        neighbour.put("colour", "blue");
        assertEquals("red", map.get("colour"));
        map.put("colour", "green");
        assertEquals("green", map.get("colour"));
        assertEquals(2, map.size());
        assertTrue(map.containsKey("size"));
        assertFalse(map.containsKey(null));
        assertNull(map.get(null));
        assertEquals(Collections.singletonMap("colour", "blue").keySet(), neighbour.keySet());
        assertEquals("big", map.remove("size"));
        assertFalse(map.containsKey("size"));
        assertEquals("colour", map.entrySet().iterator().next().getKey());
        map.clear();
        assertTrue(map.isEmpty());
        assertEquals(1, neighbour.size());
    }

    @Test
    public void genericMapOnPostgresql() {
        DataSource ds = withTable(Databases.postgresql());
        // a wildcard in one map's prefix matches no other map's names
        behavesAsAMap(new NoSQLMap(provider(ds), "a_"), new NoSQLMap(provider(ds), "ab"));
        SQLUtils.close(ds);
    }

    @Test
    public void postgresqlMapUpsertsThroughItsFunction() throws Exception {
        DataSource ds = withTable(Databases.postgresql());
        SQLUtils.execute(ds, "DROP FUNCTION IF EXISTS merge_nosql(TEXT, TEXT)");
        behavesAsAMap(new PostgresqlNoSQLMap(provider(ds), "a."), new PostgresqlNoSQLMap(provider(ds), "b."));
        // the constructor gives its connection back
        java.util.List<Connection> handedOut = new java.util.ArrayList<>();
        new PostgresqlNoSQLMap(() -> {
            handedOut.add(SQLUtils.getConnection(ds));
            return handedOut.get(0);
        }, "c.");
        assertTrue(handedOut.get(0).isClosed());
        SQLUtils.close(ds);
    }

    @Test
    public void mysqlMapUpsertsOnDuplicateKey() {
        DataSource ds = withTable(Databases.mysql());
        behavesAsAMap(new MysqlNoSQLMap(provider(ds), "a_"), new MysqlNoSQLMap(provider(ds), "ab"));
        SQLUtils.close(ds);
    }
}
