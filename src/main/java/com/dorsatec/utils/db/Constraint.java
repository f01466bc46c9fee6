/*
 * Holds a table and a constraint name, and drops that constraint with ALTER TABLE ... DROP
 * CONSTRAINT through the table's DB.
 */
package com.dorsatec.utils.db;

public class Constraint {

    private Table table;
    private String name;

    public Constraint(Table table, String name) {
        this.table = table;
        this.name = name;
    }

    public void drop(){
        table.getDb().execute("ALTER TABLE "+table.getName()+" DROP CONSTRAINT "+name + ";");
    }

    public Table getTable() {
        return table;
    }

    public String getName() {
        return name;
    }
}
