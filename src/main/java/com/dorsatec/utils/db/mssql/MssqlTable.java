/*
 * SQL Server table that drops its constraints before itself and adds columns with ALTER TABLE,
 * returning them as MSSQLColumn.
 */
package com.dorsatec.utils.db.mssql;

import com.dorsatec.utils.db.Column;
import com.dorsatec.utils.db.Constraint;
import com.dorsatec.utils.db.DB;
import com.dorsatec.utils.db.Table;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class MssqlTable.
 */
public class MssqlTable extends Table {

    /**
     * The placeholder takes the table name; a constraint spanning several columns appears once per
     * column.
     */
    private static String CONSTRAINTS = "SELECT constraint_name FROM information_schema.CONSTRAINT_COLUMN_USAGE where table_name = ?";

    /**
     * Instantiates a new mssql table.
     *
     * @param db   the db
     * @param name the name
     */
    public MssqlTable(DB db, String name) {
        super(db, name);
    }

    @Override
    public void drop() {
        // Each constraint listed for this table is dropped in turn, and only then does the base
        // drop run.
        for (final Constraint cons : getConstraints()) {
            cons.drop();
        }
        super.drop();
    }

    /**
     * Gets the constraints.
     *
     * @return the constraints
     */
    public List<Constraint> getConstraints() {
        List<Constraint> list = new ArrayList<>();
        ResultSet set = db.executeQuery(CONSTRAINTS, name);
        try {
            while (set.next()) {
                list.add(new Constraint(this, set.getString(1)));
            }
            return list;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Column add(String column, String type) {
        // The type text follows the column name as given, for example "ADD  age INT".
        db.execute("ALTER TABLE " + name + " ADD  " + column + " " + type);
        return new MSSQLColumn(this, column);
    }

}
