/*
 * HSQLDB dialect built on the SQL Server one, changing only how scripts are split, the case of
 * table names and the blob type. Names are upper-cased because HSQLDB stores unquoted identifiers
 * that way.
 */
package com.dorsatec.utils.db.hsqldb;

import com.dorsatec.utils.Utils;
import com.dorsatec.utils.db.mssql.MsSqlDB;

import java.sql.Connection;
import java.util.regex.Pattern;

/**
 * The Class HsqlDB.
 */
public class HsqlDB extends MsSqlDB {

    /**
     * The Constant splitter.
     */
    private static final Pattern splitter = Pattern.compile(";\\s*$", Pattern.MULTILINE);

    /**
     * Instantiates a new hsql db.
     *
     * @param con the con
     */
    public HsqlDB(Connection con) {
        super(con);
    }

    @Override
    public void executeScript(String script) {
        // With MULTILINE, $ matches at each line end, so a semicolon followed only by spaces at a
        // line end ends a statement; "a;\nb;" yields "a" and "\nb".
        for (String sql : splitter.split(script)) {
            if (!Utils.isEmpty(sql)) {
                execute(sql);
            }
        }
    }

    @Override
    public String getTableName(String name) {
        return name.toUpperCase();
    }

    @Override
    public boolean tableExists(String table) {
        return super.tableExists(table.toUpperCase());
    }

    @Override
    public String getBlob() {
        return "BLOB";
    }
}
