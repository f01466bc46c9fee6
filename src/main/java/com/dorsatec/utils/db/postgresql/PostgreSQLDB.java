/*
 * PostgreSQL version of the MySqlDB helper. Schema lookups for tables, indexes, foreign keys and
 * serial sequences run fixed catalog queries over the shared connection, and the type getters
 * return PostgreSQL type names. executeScript splits a script with QuerySplitter and runs each
 * statement in turn. backup and restore call pg_dump, psql or pg_restore. Each first writes the
 * password into the libpq password file as a wildcard entry, and in a finally block passes the
 * file's earlier contents to restorePgpass, which writes them back or deletes the file.
 */
package com.dorsatec.utils.db.postgresql;

import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.MimeUtils;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.db.Constraint;
import com.dorsatec.utils.db.Sequence;
import com.dorsatec.utils.db.Table;
import com.dorsatec.utils.db.mysql.MySqlDB;
import com.dorsatec.utils.io.StreamGobbler;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PostgreSQLDB extends MySqlDB {

    /**
     * Lists ordinary tables (relkind 'r') that are visible on the search path, leaving out system
     * schemas; getTableNames reads only the first column.
     */
    public static String LIST_TABLES_SQL = "select c.relname FROM pg_catalog.pg_class c\n"
            + "LEFT JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace\n"
            + "WHERE c.relkind IN ('r','') AND n.nspname NOT IN ('pg_catalog', 'pg_toast')\n"
            + "AND pg_catalog.pg_table_is_visible(c.oid);";

    /**
     * Returns one row for each pairing of a foreign-key column with the column it references;
     * getConstraints uses only constraint_name and table_name.
     */
    public static String LIST_KEYS_SQL = "SELECT\n" +
            "    tc.constraint_name, tc.table_name, kcu.column_name, \n" +
            "    ccu.table_name AS foreign_table_name,\n" +
            "    ccu.column_name AS foreign_column_name \n" +
            "FROM \n" +
            "    information_schema.table_constraints AS tc \n" +
            "    JOIN information_schema.key_column_usage AS kcu ON tc.constraint_name = kcu.constraint_name\n" +
            "    JOIN information_schema.constraint_column_usage AS ccu ON ccu.constraint_name = tc.constraint_name\n" +
            "WHERE constraint_type = 'FOREIGN KEY'";

    /**
     * relkind 'i' marks indexes; no schema filter is applied, so the list spans every schema.
     */
    public static String LIST_INDEXES = "SELECT relname FROM pg_class c, pg_namespace n WHERE c.relnamespace = n.oid\n" +
            " AND relkind = 'i';";

    /**
     * A serial column is recognised by a default that starts with nextval; getSequences takes the
     * sequence name out of that default.
     */
    public static String LIST_SEQUENCES_SQL = "select table_name,column_name,column_default " +
            " from information_schema.columns where column_default LIKE 'nextval%'";

    public PostgreSQLDB(Connection con) {
        super(con);
    }

    public PostgreSQLDB() {
        super();
    }

    @Override
    public List<Sequence> getSequences() {
        List<Sequence> list = new ArrayList<Sequence>();
        for (Map<String, String> row : SQLUtils.query(con, LIST_SEQUENCES_SQL)) {
            String col = row.get("column_default");
            // Takes the text between the first and the last single quote: a default of
            // nextval('users_id_seq'::regclass) gives users_id_seq.
            String seq = col.substring(col.indexOf("'") + 1, col.lastIndexOf("'"));
            list.add(new Sequence(this, row.get("table_name"), seq, row.get("column_name")));
        }
        return list;
    }

    @Override
    public List<String> getIndexNames() {
        List<String> list = new ArrayList<String>();
        for (Map<String, String> row : SQLUtils.query(con, LIST_INDEXES)) {
            list.add(row.get("relname"));
        }
        return list;
    }

    @Override
    public void create(String name) {
        try {
            execute("CREATE DATABASE " + name + ";");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> getTableNames() {
        List<String> tables = new ArrayList<String>();
        ResultSet set = executeQuery(LIST_TABLES_SQL);
        try {
            while (set.next()) {
                tables.add(set.getString(1));
            }
            return tables;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empties the database reached through this connection in dependency order: foreign keys
     * first, so no table is still referenced, then each table with CASCADE, then the sequences
     * that remain in pg_class with relkind 'S'.
     */
    @Override
    public void drop(String db) {
        for (Constraint constraint : getConstraints()) {
            constraint.drop();
        }
        for (String table : getTableNames()) {
            execute("DROP TABLE " + table + " cascade;");
        }
        for (Map<String, String> sequence : SQLUtils.query(con, "select relname as seqname from pg_class where relkind='S'")) {
            execute("DROP SEQUENCE " + sequence.get("seqname"));
        }

    }

    /**
     * Wraps each foreign-key row in a Constraint bound to its Table, so that drop can remove it
     * before the tables go.
     */
    public List<Constraint> getConstraints() {
        List<Constraint> list = new ArrayList<Constraint>();
        ResultSet set = executeQuery(LIST_KEYS_SQL);
        try {
            while (set.next()) {
                list.add(new Constraint(new Table(this, set.getString("table_name")), set.getString("constraint_name")));
            }
            return list;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void executeScript(String script) {
        // Dollar-quote tracking happens inside QuerySplitter.
        for (String query : new QuerySplitter(script)) {
            // A statement whose trimmed text starts with select, in any case, goes to executeQuery
            // and every other one to execute; a statement that follows a comment line in the same
            // chunk counts as not a select.
            if (query.trim().toLowerCase().startsWith("select")) {
                executeQuery(query);
            } else {
                execute(query);
            }
        }
    }

    /**
     * SERIAL makes an integer column whose default draws on its own sequence, which gives
     * auto-numbered keys.
     */
    @Override
    public String getAutoIncrement() {
        return "SERIAL";
    }

    @Override
    public File backup(String hostname, String user, String pass, String db) {
        // A libpq password-file line has the form host:port:database:username:password; the four *
        // fields match every server, port, database and user.
        String pgpass = "*:*:*:*:" + pass;
        File f = null;
        String previous = null;
        try {
            if (!Utils.isWindows()) {
                f = new File(System.getProperty("user.home"), ".pgpass");
            } else {
                // On Windows the file is %APPDATA%\postgresql\pgpass.conf, so APPDATA is read
                // through cmd with a 5000 ms limit and its line breaks are stripped.
                String appData = ExecutorUtils.execute(new String[]{"cmd", "/c", "echo %appdata%"}, 5000).replaceAll("\n", "").trim();
                f = new File(appData + File.separator + "postgresql" + File.separator + "pgpass.conf");
            }
            // Keeps the file's earlier text, or null when the file did not exist, so restorePgpass
            // can undo the write.
            previous = f.exists() ? FileUtils.readFileToString(f) : null;
            FileUtils.write(f, pgpass);
            if (!Utils.isWindows()) {
                // On Unix libpq ignores a .pgpass file that other users can read, so its mode is
                // narrowed, and waited for, before the dump runs.
                Runtime.getRuntime().exec("chmod 0600 " + f.getAbsolutePath()).waitFor();
            }
            // pg_dump -Ft writes a tar-format archive into this temp file, which is zipped
            // afterwards; the timeout comes from Utils.prop with 3600000 ms (one hour) and the key
            // backup.timeout.
            File tmp = Temp.file("tar.zip");
            String output = ExecutorUtils.execute(new String[]{"pg_dump", "-Ft", "-h", hostname, "-f", tmp.getAbsolutePath(), "-U", user, db},
                    Utils.prop(3600000, "backup.timeout"));
            // Any text returned by the dump run is treated as an error message.
            if (!Utils.isEmpty(output)) {
                throw new RuntimeException("Failed to backup db:" + output);
            }

            return FileUtils.zip(tmp);
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            if (f != null) {
                restorePgpass(f, previous);
            }
        }
    }

    /**
     * Puts back the user's own password file as it was, or removes the one written for the run.
     */
    private static void restorePgpass(File f, String previous) {
        try {
            if (previous == null) {
                FileUtils.deleteQuietly(f);
            } else {
                FileUtils.write(f, previous);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void restore(String hostname, String user, String pass, String db, File backup) {
        // A zip holding exactly one entry is unpacked and that entry is restored; the MIME type is
        // then read again from the file that is actually used.
        String mime = MimeUtils.getMimeType(backup);
        if ("application/zip".equals(mime)) {
            List<FileObject> files = FileUtils.unzip(FileUtils.open(backup));
            if (files.size() == 1) {
                backup = files.get(0).getFile();
            }
        }
        mime = MimeUtils.getMimeType(backup);
        String pgpass = "*:*:*:*:" + pass;
        File f = null;
        String previous = null;
        try {
            // Only the first line is checked for the header that starts a MySQL dump, so such a
            // file fails with a ValidationException before psql runs.
            String text = FileUtils.head(backup, 1);
            if (text.startsWith("-- MySQL dump")) {
                throw new ValidationException("Cannot restore mysql dump file to postgresql database");
            }

            // Unlike backup, restore always uses .pgpass in the home directory, and narrows its
            // mode only on Linux.
            File home = new File(System.getProperty("user.home"), ".pgpass");
            previous = home.exists() ? FileUtils.readFileToString(home) : null;
            f = home;
            FileUtils.write(f, pgpass);
            Process proc;
            if (Utils.isLinux()) {
                Runtime.getRuntime().exec("chmod 0600 " + f.getAbsolutePath()).waitFor();
            }
            // Plain SQL scripts go through psql with -w, so it never stops at a password prompt;
            // any other file goes to pg_restore with -c, which drops existing objects before
            // recreating them.
            if ("text/x-sql".equals(mime)) {
                ProcessBuilder builder = new ProcessBuilder("psql", "-h", hostname, "-U", user, "-d", db, "-w", "-f", backup.getAbsolutePath());
                proc = builder.start();
            } else {
                proc = new ProcessBuilder("pg_restore", "-c", "-h", hostname, "-U", user, "-d", db, backup.getAbsolutePath()).start();
            }
            // Standard error is read before standard output, each with Utils.prop(7200000,
            // "restore.timeout"), and the code waits for the exit code only after that.
            String err = StreamGobbler.buffer(proc.getErrorStream(), Utils.prop(7200000, "restore.timeout"));
            String out = StreamGobbler.buffer(proc.getInputStream(), Utils.prop(7200000, "restore.timeout"));
            proc.waitFor();
            if (proc.exitValue() != 0) {
                // A non-zero exit is accepted when pg_restore only reports errors it ignored
                // (older versions say "WARNING:", newer ones "warning:"). Every other failure
                // raises with both outputs.
                if (!err.toLowerCase().contains("warning: errors ignored on restore:")) {
                    throw new RuntimeException(err + " " + out);
                }
            }
        } catch (Exception e) {
            throw Utils.wrapIfNecessary(e);
        } finally {
            // The password file is put back, or removed, on every path once it has been written.
            if (f != null) {
                restorePgpass(f, previous);
            }
        }
    }

    /**
     * PostgreSQL has no TINYINT, so the two-byte SMALLINT is used in its place.
     */
    @Override
    public String getTinyInt() {
        return "SMALLINT";
    }

    /**
     * Binary data uses BYTEA, PostgreSQL's byte-array type.
     */
    @Override
    public String getBlob() {
        return "BYTEA";
    }

    @Override
    public String getBoolean() {
        return "BOOLEAN";
    }

    @Override
    public String getTimestamp() {
        return "TIMESTAMP";
    }
}
