/*
 * Wraps one named column of a Table and issues ALTER TABLE statements for it through the table's
 * DB.
 */
package com.dorsatec.utils.db;

import com.dorsatec.utils.db.postgresql.PostgreSQLDB;

public class Column {
    protected String name;
    protected Table table;

    public String getName() {
        return name;
    }

    public Table getTable() {
        return table;
    }

    public Column(Table table, String name) {
        this.table = table;
        this.name = name;
    }

    public void drop() {
        table.getDb().execute("ALTER TABLE "+table.getName()+" DROP COLUMN "+name);
    }

    public void renameTo(String newName) {
        // Renaming is only issued when the table's DB is a PostgreSQLDB. Any other DB type throws
        // UnsupportedOperationException before any SQL runs.
        if (table.getDb() instanceof PostgreSQLDB) {
            table.getDb().execute("ALTER TABLE "+table.getName()+" RENAME COLUMN "+name+" to "+newName);
        } else {
            throw new UnsupportedOperationException();
        }
    }
}
