/*
 * Drops a table's primary key constraint by name, issuing ALTER TABLE ... DROP CONSTRAINT through
 * the table's DB.
 */
package com.dorsatec.utils.db;

public class PrimaryKey {
    private Table table;
    private Column column;
    private String name;

    public PrimaryKey(Table table, Column column, String name) {
        this.table = table;
        this.column = column;
        this.name = name;
    }

    public void drop() {
        table.getDb().execute("ALTER TABLE "+table.getName()+" DROP CONSTRAINT "+name);
    }

}
