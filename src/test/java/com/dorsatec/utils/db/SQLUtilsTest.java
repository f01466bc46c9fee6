package com.dorsatec.utils.db;

import static org.junit.Assert.*;

import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Pair;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.sql.HsqldbDialect;
import com.dorsatec.utils.sql.MysqlDialect;
import com.dorsatec.utils.sql.PostgresqlDialect;
import com.dorsatec.utils.test.Databases;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SQLUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** insert and update quote their column names, so on HSQLDB the keys must be upper case */
    private void crud(DataSource ds, String autoIncrement, boolean upper) throws Exception {
        SQLUtils.execute(ds, "DROP TABLE IF EXISTS people");
        SQLUtils.execute(ds, "CREATE TABLE people (id " + autoIncrement + " PRIMARY KEY, name VARCHAR(50) NOT NULL, city VARCHAR(50) DEFAULT 'none', note VARCHAR(50))");
        SQLUtils.insert(ds, "people", keys(upper, "name", "Ann", "city", "Durban"));
        // column names from the table's metadata meet the caller's keys whatever their case
        SQLUtils.safeInsert(ds, "people", keys(!upper, "name", "Bob", "unknown", "x"));
        try (Connection con = ds.getConnection()) {
            assertEquals(Arrays.asList("id", "name", "city", "note"), lower(SQLUtils.getColumns(con, "people")));
            assertEquals(1, SQLUtils.update(con, "people", keys(upper, "note", "it's"), "name = 'Ann'"));
            try {
                SQLUtils.insert(con, "people", keys(upper, "id", 1, "name", "Dup"));
                fail();
            } catch (RuntimeException e) {
                // HSQLDB words it as a unique constraint violation, which is not recognised
                assertEquals(!upper, SQLUtils.isDuplicateException(e));
            }
        }
        List<Map> rows = SQLUtils.query(ds, "SELECT name, city, note FROM people WHERE note = ? OR name = ? ORDER BY name", "it's", "Bob");
        assertEquals(2, rows.size());
        assertEquals("Durban", rows.get(0).get("CITY"));
        assertEquals("none", rows.get(1).get("city"));
        // a null parameter finds nothing, and the "normalizeColumnNames" marker is not bound
        assertTrue(SQLUtils.query(ds, "SELECT name FROM people WHERE name = ?", (Object) null).isEmpty());
        assertEquals("Ann", SQLUtils.query(ds, "SELECT name FROM people WHERE city = ?", "Durban", "normalizeColumnNames").get(0).get("name"));
        assertEquals(2, SQLUtils.<Number>firstResult(Number.class, ds, "SELECT count(*) FROM people").intValue());

        Pair<String, Object[]> named = SQLUtils.getNamed("SELECT name FROM people WHERE city = :city AND name = :name", Utils.toMap("city", "Durban", "name", "Ann"));
        assertEquals("SELECT name FROM people WHERE city = ? AND name = ?", named.getKey());
        assertEquals("Ann", SQLUtils.firstResult(String.class, ds, named.getKey(), named.getValue()));

        final List<String> streamed = new ArrayList<>();
        System.setProperty("stream.query.batch.size", "1");
        SQLUtils.streamQuery(ds, "people", "id", rs -> streamed.add(rs.getString("name")), "id", "name");
        System.clearProperty("stream.query.batch.size");
        assertEquals(Arrays.asList("Ann", "Bob"), streamed);
        try (Connection con = ds.getConnection()) {
            // the caller's own connection stays open
            SQLUtils.streamQuery(con, "people", "id", rs -> { }, "id");
            assertFalse(con.isClosed());
        }
        Integer count = SQLUtils.execute(ds, (Connection con) -> SQLUtils.query(con, "SELECT id FROM people").size());
        assertEquals(2, count.intValue());
        SQLUtils.execute(ds, "DROP TABLE people");
    }

    private static Map keys(boolean upper, Object... pairs) {
        for (int i = 0; upper && i < pairs.length; i += 2) {
            pairs[i] = pairs[i].toString().toUpperCase();
        }
        return Utils.toMap(pairs);
    }

    private static List<String> lower(List<String> names) {
        List<String> list = new ArrayList<>();
        names.forEach(n -> list.add(n.toLowerCase()));
        return list;
    }

    @Test
    public void postgresql() throws Exception {
        DataSource ds = Databases.postgresql();
        assertTrue(SQLUtils.getDialect(ds) instanceof PostgresqlDialect);
        crud(ds, "SERIAL", false);
        SQLUtils.close(ds);
    }

    @Test
    public void mariadb() throws Exception {
        DataSource ds = Databases.mysql();
        assertTrue(SQLUtils.getDialect(ds) instanceof MysqlDialect);
        crud(ds, "INT AUTO_INCREMENT", false);
        SQLUtils.close(ds);
    }

    @Test
    public void hsqldb() throws Exception {
        DataSource ds = Databases.hsqldb("sqlutils", false);
        assertTrue(SQLUtils.getDialect(ds) instanceof HsqldbDialect);
        crud(ds, "INT GENERATED BY DEFAULT AS IDENTITY (START WITH 1)", true);
        SQLUtils.execute(ds, "CREATE TABLE notes (body CLOB)");
        SQLUtils.execute(ds, "INSERT INTO notes VALUES ('Zo\u00eb')");
        assertEquals("Zo\u00eb", SQLUtils.query(ds, "SELECT body FROM notes").get(0).get("body"));
    }

    @Test
    public void csvFilesAreQueried() throws Exception {
        File csv = new File(tmp.getRoot(), "data.csv");
        FileUtils.writeStringToFile(csv, "name,age\nann,30\nbob,40\n", "UTF-8");
        List<Map> rows = SQLUtils.queryCSV(csv, "age > '35'", ",", false);
        assertEquals(1, rows.size());
        assertEquals("bob", rows.get(0).get("name"));
        for (String delimiter : new String[]{"|", ";"}) {
            FileUtils.writeStringToFile(csv, "name" + delimiter + "age\nann" + delimiter + "30\nbob" + delimiter + "40\n", "UTF-8");
            assertEquals("bob", SQLUtils.queryCSV(csv, "age > '35'", delimiter, false).get(0).get("name"));
        }
    }

    @Test
    public void dialectsQuoteAndEscape() {
        assertEquals("it\\'s a \\\\", new MysqlDialect().escapeValue("it's a \\"));
        assertEquals("it''s", new PostgresqlDialect().escapeValue("it's"));
        assertNull(new PostgresqlDialect().escapeValue(null));
    }
}
