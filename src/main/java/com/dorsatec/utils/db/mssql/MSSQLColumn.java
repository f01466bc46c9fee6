/*
 * SQL Server column that finds its primary key constraint through INFORMATION_SCHEMA and renames
 * itself with sp_rename.
 */
package com.dorsatec.utils.db.mssql;

import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.db.Column;
import com.dorsatec.utils.db.PrimaryKey;
import com.dorsatec.utils.db.Table;

public class MSSQLColumn extends Column {

    /**
     * The first placeholder takes the column name and the second the table name; only constraints
     * of type PRIMARY KEY are joined.
     */
    private static String CONSTRAINT_LIST = "SELECT KU.CONSTRAINT_NAME\n" + //
            "FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS AS TC\n" + //
            "  INNER JOIN\n" + //
            " INFORMATION_SCHEMA.KEY_COLUMN_USAGE AS KU\n" + //
            "    ON TC.CONSTRAINT_TYPE = 'PRIMARY KEY' AND\n" + //
            "       TC.CONSTRAINT_NAME = KU.CONSTRAINT_NAME\n" + //
            " WHERE column_name = ? AND KU.table_name  = ? \n" + //
            "ORDER BY KU.TABLE_NAME, KU.ORDINAL_POSITION;";


    public MSSQLColumn(Table table, String name) {
        super(table, name);
    }

    public PrimaryKey getPrimaryKey() {
        String id = SQLUtils
                .firstResult(String.class, table.getDb().getConnection(), CONSTRAINT_LIST, name, table.getName());
        return new PrimaryKey(table, this, id);
    }

    @Override
    public void renameTo(String newName) {
        // sp_rename gets the old name as table.column and the object type COLUMN, so only the
        // column's name changes.
        table.getDb().execute("EXEC sp_rename '" + table.getName() + "." + name + "', '" + newName + "','COLUMN'");
    }
}
