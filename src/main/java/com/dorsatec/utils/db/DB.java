/*
 * Abstract base for database-specific helpers. get(Connection) picks a subclass from the
 * connection's type, and the instance wraps that connection plus one shared Statement. Table,
 * TableBuilder and Column send their DDL back through execute, so plain statements all use that
 * Statement. Subclasses supply table listing, reserved words, the auto-increment type, and backup
 * and restore. The type getters map generic names to dialect names through getType. close releases
 * the shared Statement and then the connection.
 */
package com.dorsatec.utils.db;

import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.db.hsqldb.HsqlDB;
import com.dorsatec.utils.db.mssql.MsSqlDB;
import com.dorsatec.utils.db.mysql.MySqlDB;
import com.dorsatec.utils.db.postgresql.PostgreSQLDB;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DB {

    private Logger log = LoggerFactory.getLogger(DB.class);

    protected Connection con;
    /**
     * Created once in the connection constructor. It stays null when the no-argument constructor
     * is used, so execute and executeQuery need a connection-backed instance.
     */
    private Statement general;

    /**
     * Leaves con and the shared Statement null; getByType builds instances this way.
     */
    public DB() {
    }

    protected DB(Connection con) {
        this.con = con;

        try {
            general = con.createStatement();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Connection getConnection() {
        return con;
    }

    public abstract List<Table> getTables();

    public abstract List<String> getTableNames();

    public abstract List<String> getIndexNames();

    public abstract Table getTable(String name);

    public List<Sequence> getSequences() {
        return Collections.EMPTY_LIST;
    }

    public void execute(String sql) {
        try {
            general.executeUpdate(sql);
        } catch (SQLException e) {
            // The failing SQL text goes into the message, with the SQLException appended as text.
            throw new RuntimeException("\n" + sql + "\n" + e);
        }
    }

    public boolean tableExists(String table) {
        return getTableNames().contains(table);
    }

    public TableBuilder createTable(String name) {
        return new TableBuilder(name, this);
    }


    /**
     * Sends the whole script as a single executeUpdate call, so whether several statements in one
     * string work depends on the driver.
     */
    public void executeScript(String script) {
        execute(script);
    }

    public ResultSet executeQuery(String sql) {
        try {
            return general.executeQuery(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Binds params to the ? placeholders in order, starting at JDBC index 1.
     */
    public ResultSet executeQuery(String sql, Object... params) {

        try {
            PreparedStatement stm = con.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stm.setObject(i + 1, params[i]);
            }
            return stm.executeQuery();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both the fetch size and the row cap are set to limit. For example, limit 50 returns at most
     * 50 rows and hints that they be fetched in one batch.
     */
    public ResultSet executeQueryLimit(String sql, int limit, Object... params) {
        try {
            PreparedStatement stm = con.prepareStatement(sql,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
            for (int i = 0; i < params.length; i++) {
                stm.setObject(i + 1, params[i]);
            }
            stm.setFetchSize(limit);
            stm.setMaxRows(limit);
            ResultSet set = stm.executeQuery();
            // Closing the statement would close the set; it closes when the set is closed.
            stm.closeOnCompletion();
            return set;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Borrows a connection from the DataSource. The returned DB holds it, and its close() closes
     * it.
     */
    public static DB get(DataSource ds) {
        try {
            return get(ds.getConnection());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only "postgresql" is matched ignoring case. "mysql" must be lower case, so "MySQL" throws
     * UnsupportedOperationException.
     */
    public static DB getByType(String type) {
        if ("postgresql".equalsIgnoreCase(type)) {
            return new PostgreSQLDB();
        } else if ("mysql".equals(type)){
            return new MySqlDB();
        }else {
            throw new UnsupportedOperationException(type + " does not support external commands");
        }
    }
    /**
     * Checks MS SQL, then PostgreSQL, then HSQLDB. Anything else, including an unrecognised
     * driver, is treated as MySQL.
     */
    public static DB get(Connection con) {
        if (SQLUtils.isMsSql(con)) {
            return new MsSqlDB(con);
        } else if (SQLUtils.isPostgreSQL(con)) {
            return new PostgreSQLDB(con);
        } else if (SQLUtils.isHSQLDB(con)) {
            return new HsqlDB(con);
        } else {
            return new MySqlDB(con);
        }
    }

    public void close() {
        SQLUtils.closeQuietly(general);
        SQLUtils.closeQuietly(con);
    }

    public void drop(String name) {
        execute("DROP DATABASE " + name + ";");
    }

    public void create(String name) {
        execute("CREATE DATABASE " + name + ";");
        execute("USE " + name + ";");
    }

    /**
     * Drop failures, such as the database not existing yet, are logged so that create still runs.
     * Failures from create propagate.
     */
    public void recreate(String name) {
        try {
            drop(name);
        } catch (Exception e) {
            log.warn("Failed to drop database: " + name + " " + e.getMessage());
        }
        create(name);
    }

    /**
     * The name must start with a letter and contain only letters, digits and underscores, and its
     * lower-cased form must not be a reserved word. For example, "user_id" passes the pattern and
     * "1col" fails it.
     */
    public boolean isValidColumnName(String name) {
        return Pattern.compile("[A-Za-z][A-Za-z0-9_]*").matcher(name).matches() && !getReservedWords().contains(name.toLowerCase());
    }

    public abstract Set<String> getReservedWords();

    public String getTimestamp() {
        return "TIMESTAMP";
    }

    public String getText() {
        return "TEXT";
    }

    public String getInt() {
        return "INT";
    }

    public String getTinyInt() {
        return "TINYINT";
    }


    public String getBlob() {
        return "BLOB";
    }
    public String getBoolean(){return "BOOLEAN";}


    /**
     * Hook for subclasses to adjust table names. TableBuilder passes its table name through it;
     * the base version returns the name unchanged.
     */
    public String getTableName(String name) {
        return name;
    }

    /**
     * Maps the generic type names used by TableBuilder to this dialect. "DATETIME" and "TIMESTAMP"
     * both map to getTimestamp. Unknown names such as "VARCHAR" pass through unchanged. Matching
     * is case-sensitive.
     */
    public String getType(String type) {
        if (type.equals("TIMESTAMP") || type.equals("DATETIME")) {
            return getTimestamp();
        } else if (type.equals("TEXT")) {
            return getText();
        } else if (type.equals("INT")) {
            return getInt();
        } else if (type.equals("TINYINT")) {
            return getTinyInt();
        } else if (type.equals("AUTO_INCREMENT")) {
            return getAutoIncrement();
        } else if (type.equals("BLOB")) {
            return getBlob();

        }else if (type.equals("BOOLEAN")) {
            return getBoolean();
        } else {
            return type;
        }
    }

    public abstract String getAutoIncrement();

    public abstract File backup(String host, String user, String password, String database);

    public abstract void restore(String host, String user, String password, String database, File file);

    /**
     * Opens a DB on the given connection, runs the script and closes it, which also closes the
     * connection. If the script throws, close is not reached.
     */
    public static void executeScript(Connection con, String sql) {
        DB db = DB.get(con);
        db.executeScript(sql);
        db.close();
    }

}
