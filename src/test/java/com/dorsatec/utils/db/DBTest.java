package com.dorsatec.utils.db;

import static org.junit.Assert.*;

import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.db.hsqldb.HsqlDB;
import com.dorsatec.utils.db.mssql.MSSQLColumn;
import com.dorsatec.utils.db.mssql.MssqlTable;
import com.dorsatec.utils.db.mysql.MySqlDB;
import com.dorsatec.utils.db.postgresql.PostgreSQLDB;
import com.dorsatec.utils.test.Databases;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;

public class DBTest {

    private static void tables(DB db) throws Exception {
        if (db.tableExists(db.getTableName("items"))) {
            db.getTable(db.getTableName("items")).drop();
        }
        db.createTable("items")
                .autoIncrement("id").primaryKey().add()
                .varchar("name", 40).required().add()
                .decimal("price", 10, 2).add()
                .bool("active").add()
                .datetime("made").add()
                .unique("items_name", "name")
                .create();
        String items = db.getTableName("items");
        assertTrue(db.tableExists("items"));
        assertTrue(db.getTableNames().contains(items));
        assertTrue(db.getTables().stream().anyMatch(t -> t.getName().equals(items)));
        Table table = db.getTable(items);
        Column note = table.add("note", "VARCHAR(20)");
        db.execute("INSERT INTO " + items + " (name, price, note) VALUES ('tea', 2.50, 'hot')");
        ResultSet rs = db.executeQueryLimit("SELECT name FROM " + items + " WHERE price > ?", 1, 1);
        assertTrue(rs.next());
        assertEquals("tea", rs.getString(1));
        rs.close();
        assertEquals(6, table.getColumnNames().size());
        note.drop();
        assertEquals(5, table.getColumnNames().size());
        assertFalse(db.isValidColumnName("select"));
        assertTrue(db.isValidColumnName("price"));
    }

    @Test
    public void postgresql() throws Exception {
        DB db = DB.get(Databases.postgresql());
        assertTrue(db instanceof PostgreSQLDB);
        tables(db);

        new Column(db.getTable("items"), "price").renameTo("cost");
        assertTrue(db.getTable("items").getColumnNames().contains("cost"));
        Sequence seq = db.getSequences().stream().filter(s -> s.getTable().equals("items")).findFirst().get();
        assertEquals("items_id_seq", seq.getName());
        assertEquals(1, seq.getIncrement());
        seq.setIncrement(2, 1);
        assertEquals(2, seq.getIncrement());
        seq.setStart(100);
        db.execute("INSERT INTO items (name) VALUES ('jam')");
        assertEquals(100, SQLUtils.<Number>firstResult(Number.class, db.getConnection(), "SELECT id FROM items WHERE name = 'jam'").intValue());

        db.executeScript("CREATE OR REPLACE FUNCTION add_one(x INT) RETURNS INT AS $$\n"
                + "BEGIN\n  RETURN x + 1;\nEND;\n$$\nLANGUAGE plpgsql;\n"
                + "SELECT add_one(1);\n"
                + "CREATE TABLE IF NOT EXISTS after_function (id INT);\n");
        assertTrue(db.tableExists("after_function"));
        assertEquals(3, SQLUtils.<Number>firstResult(Number.class, db.getConnection(), "SELECT add_one(2)").intValue());
        db.getTable("after_function").drop();
        db.execute("DROP FUNCTION add_one(INT)");

        SQLUtils.dropDatabase(db.getConnection(), "dorsatec_created");
        db.create("dorsatec_created");
        assertEquals(1, SQLUtils.query(db.getConnection(), "SELECT 1 FROM pg_database WHERE datname = ?", "dorsatec_created").size());
        SQLUtils.dropDatabase(db.getConnection(), "dorsatec_created");
        db.getTable("items").drop();
        db.close();
    }

    @Test
    public void mariadb() throws Exception {
        DB db = DB.get(Databases.mysql());
        assertTrue(db instanceof MySqlDB);
        tables(db);
        assertTrue(db.getIndexNames().contains("items_name"));
        db.executeScript("CREATE TABLE script_a (id INT);  \nINSERT INTO script_a VALUES (1);\nDROP TABLE script_a;");
        assertFalse(db.tableExists("script_a"));
        db.getTable("items").drop();

        db.recreate("dorsatec_created");
        assertEquals("dorsatec_created", SQLUtils.firstResult(String.class, db.getConnection(), "SELECT DATABASE()"));
        db.drop("dorsatec_created");
        db.close();
    }

    @Test
    public void mssqlClassesOnHsqldb() throws Exception {
        DB db = DB.get(Databases.hsqldb("mssql", true));
        assertTrue(db instanceof HsqlDB);
        tables(db);
        assertTrue(db.getTable("items") instanceof MssqlTable);
        MSSQLColumn id = new MSSQLColumn(db.getTable("ITEMS"), "ID");
        assertNotNull(id);
        MssqlTable table = (MssqlTable) db.getTable("ITEMS");
        assertFalse(table.getConstraints().isEmpty());
        assertTrue(table.add("extra", "INT") instanceof MSSQLColumn);
        db.executeScript("CREATE TABLE script_b (id INT);\nINSERT INTO script_b VALUES (1);\n");
        assertTrue(db.tableExists("script_b"));
        List<String> top = SQLUtils.getColumns(db.getConnection(), "script_b");
        assertEquals(Arrays.asList("ID"), top);
        table.drop();
        assertFalse(db.tableExists("items"));
        db.close();
    }

    @Test
    public void shieldConnectionStaysOpen() throws Exception {
        DataSource ds = Databases.hsqldb("shield", false);
        try (Connection con = ds.getConnection()) {
            DB.executeScript(new ShieldConnection(con), "CREATE TABLE shielded (id INT);\nINSERT INTO shielded VALUES (1);\n");
            assertFalse(con.isClosed());
            assertEquals(1, SQLUtils.query(con, "SELECT * FROM shielded").size());
        }
    }

    @Test
    public void postgresqlBackupRestoresIntoAnotherDatabase() throws Exception {
        DataSource ds = Databases.postgresql();
        SQLUtils.execute(ds, "DROP TABLE IF EXISTS backed_up");
        SQLUtils.execute(ds, "CREATE TABLE backed_up (id INT, name VARCHAR(10))");
        SQLUtils.execute(ds, "INSERT INTO backed_up VALUES (1, 'one')");
        DB db = DB.get(ds);
        DB target = DB.getByType("postgresql");
        // the user's own password file is kept
        File pgpass = new File(System.getProperty("user.home"), ".pgpass");
        FileUtils.writeStringToFile(pgpass, "elsewhere:5432:*:someone:kept\n", "UTF-8");
        File backup = target.backup("127.0.0.1", Databases.USER, Databases.PASSWORD, Databases.NAME);
        SQLUtils.dropDatabase(db.getConnection(), "dorsatec_restored");
        db.create("dorsatec_restored");
        target.restore("127.0.0.1", Databases.USER, Databases.PASSWORD, "dorsatec_restored", backup);
        assertEquals("elsewhere:5432:*:someone:kept\n", FileUtils.readFileToString(pgpass, "UTF-8"));
        pgpass.delete();
        DataSource restored = SQLUtils.newDataSource("jdbc:postgresql://127.0.0.1:5432/dorsatec_restored", Databases.USER, Databases.PASSWORD);
        assertEquals("one", SQLUtils.firstResult(String.class, restored, "SELECT name FROM backed_up WHERE id = ?", 1));
        SQLUtils.close(restored);
        SQLUtils.dropDatabase(db.getConnection(), "dorsatec_restored");
        db.getTable("backed_up").drop();
        db.close();
    }

    @Test
    public void mariadbBackupRestoresIntoAnotherDatabase() throws Exception {
        DataSource ds = Databases.mysql();
        SQLUtils.execute(ds, "DROP TABLE IF EXISTS backed_up");
        SQLUtils.execute(ds, "CREATE TABLE backed_up (id INT, name VARCHAR(10))");
        SQLUtils.execute(ds, "INSERT INTO backed_up VALUES (1, 'one')");
        DB target = DB.getByType("mysql");
        File backup = target.backup("127.0.0.1", Databases.USER, Databases.PASSWORD, Databases.NAME);
        try {
            target.backup("127.0.0.1", Databases.USER, Databases.PASSWORD, "no_such_db");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no_such_db"));
        }
        // a database name with a space in it
        SQLUtils.execute(ds, "DROP DATABASE IF EXISTS `dorsatec restored`");
        SQLUtils.execute(ds, "CREATE DATABASE `dorsatec restored`");
        try {
            // the given user is used, not root
            target.restore("127.0.0.1", "no_such_user", Databases.PASSWORD, "dorsatec restored", backup);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no_such_user"));
        }
        target.restore("127.0.0.1", Databases.USER, Databases.PASSWORD, "dorsatec restored", backup);
        assertEquals("one", SQLUtils.firstResult(String.class, ds, "SELECT name FROM `dorsatec restored`.backed_up WHERE id = ?", 1));
        SQLUtils.execute(ds, "DROP DATABASE `dorsatec restored`");
        SQLUtils.execute(ds, "DROP TABLE backed_up");
    }
}
