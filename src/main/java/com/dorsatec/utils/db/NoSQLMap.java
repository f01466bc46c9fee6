/*
 * Presents rows of a shared name/value table as a Map<String,String>, namespaced by a key prefix
 * so that several maps can share one table. Every operation gets a fresh Connection from the
 * Provider through execute, firstResult or query, and closes it when done. Keys are stored as
 * prefix plus key. Bulk reads and deletes select names with a LIKE pattern built from the escaped
 * prefix, and extractKey strips the prefix off again. The collections returned are snapshots built
 * per call.
 */
package com.dorsatec.utils.db;

import com.dorsatec.utils.Provider;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;

import java.sql.Connection;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NoSQLMap implements Map<String, String> {

    protected String prefix;
    /**
     * Table name used by every query here. It is protected, so subclasses can point the map
     * elsewhere.
     */
    protected String table = "nosql";
    private Provider<Connection> con;

    public NoSQLMap(Provider<Connection> con, String prefix) {
        this.con = con;
        this.prefix = prefix;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean containsKey(Object o) {
        return get(o) != null;
    }

    @Override
    public boolean containsValue(Object o) {
        return false;
    }

    protected Connection con() {
        return con.get();
    }

    @Override
    public String get(Object o) {
        // The lookup uses the prefixed key, so key "a" in a map with prefix "cfg." reads the row
        // named "cfg.a".
        return firstResult(String.class, "SELECT value FROM " + table + " WHERE name = ?", getKey(o));
    }

    /**
     * Tries INSERT first and falls back to UPDATE only on a duplicate-key error. Any other failure
     * is rethrown, and the value just written is returned.
     */
    @Override
    public String put(String key, String value) {
        try {
            execute("INSERT INTO " + table + " (name,value) VALUES (?,?)", getKey(key), value);
            return value;
        } catch (RuntimeException e) {
            // the key already exists, so update it instead
            if (SQLUtils.isDuplicateException(e)) {
                execute("UPDATE " + table + " SET value = ? WHERE name = ?", value, getKey(key));
                return value;
            } else {
                throw e;
            }
        }
    }

    /**
     * Each call takes its own connection and closes it in finally, even when the statement fails.
     */
    protected void execute(String sql, Object... params) {
        Connection con = con();
        try {
            SQLUtils.executeStatement(con, sql, params);
        } finally {
            SQLUtils.closeQuietly(con);
        }
    }

    @Override
    public int size() {
        // Counts rows whose name starts with the prefix.
        return firstResult(Number.class, "SELECT count(*) as _size FROM " + table + " WHERE name LIKE ? ESCAPE '!'", prefixPattern()).intValue();
    }

    /**
     * Used by get and size. The connection is closed once SQLUtils.firstResult returns, so the
     * value must already be read out by then.
     */
    protected <T> T firstResult(Class<? extends T> clazz, String sql, Object... params) {
        Connection con = con();
        try {
            return SQLUtils.firstResult(clazz, con, sql, params);
        } finally {
            SQLUtils.closeQuietly(con);
        }
    }


    /**
     * Rows come back as maps keyed by column name, which the callers below read as "name" and
     * "value".
     */
    protected List<Map> query(String sql, Object... params) {
        Connection con = con();
        try {
            return SQLUtils.query(con, sql, params);
        } finally {
            SQLUtils.closeQuietly(con);
        }
    }


    @Override
    public String remove(Object o) {
        // Reads the old value first so it can be returned. The read and the delete run on separate
        // connections.
        String val = get(o);
        execute("DELETE FROM " + table + " WHERE name = ?", getKey(o));
        return val;
    }

    /**
     * A null key stays null instead of becoming prefix + "null". Any other object contributes its
     * toString.
     */
    protected String getKey(Object o) {
        if (o == null) {
            return null;
        } else {
            return prefix + o.toString();
        }
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> map) {
        // Each entry is a separate put, so a failure part-way leaves the earlier entries written.
        for (String key : map.keySet()) {
            put(key, map.get(key));
        }
    }

    @Override
    public void clear() {
        // With an empty prefix the pattern is just "%", which matches every row in the table.
        execute("DELETE FROM " + table + " WHERE name LIKE ? ESCAPE '!'", prefixPattern());
    }

    @Override
    public Set<String> keySet() {
        Set<String> set = new HashSet<>();
        for (Map<String, Object> entry : query("SELECT name FROM " + table + " WHERE name LIKE ? ESCAPE '!'", prefixPattern())) {
            set.add(extractKey(entry.get("name")));
        }
        return set;
    }

    /**
     * The prefix as a LIKE pattern, with its own wildcards escaped by '!' so that only this map's
     * names match.
     */
    private String prefixPattern() {
        // "!" is escaped first so the escapes added next are not doubled. For example, prefix
        // "a_b%" becomes "a!_b!%%".
        return prefix.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
    }

    private String extractKey(Object o) {
        if (o == null) {
            return null;
        } else {
            // Relies on the LIKE filter so every name begins with the prefix. For example, "cfg.a"
            // with prefix "cfg." yields "a".
            return o.toString().substring(prefix.length(), o.toString().length());
        }
    }

    @Override
    public Collection<String> values() {
        // A Set, so equal values stored under different keys collapse into one element.
        Set<String> set = new HashSet<>();
        for (Map<String, Object> entry : query("SELECT value FROM " + table + " WHERE name LIKE ? ESCAPE '!'", prefixPattern())) {
            set.add(entry.get("value").toString());
        }
        return set;
    }

    @Override
    public Set<Entry<String, String>> entrySet() {

        Set<Entry<String, String>> set = new HashSet<>();
        for (Map<String, Object> entry : query("SELECT name,value FROM " + table + " WHERE name LIKE ? ESCAPE '!'", prefixPattern())) {
            set.add(new NosqlEntry(extractKey(entry.get("name")), entry.get("value").toString()));
        }
        return set;

    }

    private static class NosqlEntry implements Entry<String, String>{

        private String key,value;

        public NosqlEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getValue() {
            return value;
        }
        @Override
        public String setValue(String s) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Above 20 entries only the count is shown. On that path size runs its count query twice.
        if (size()>20){
            return "{"+size()+" items}";
        } else {
            return Utils.toString(this);
        }

    }
}
