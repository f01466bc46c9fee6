/*
 * Names one table of a DB and runs DDL on it through that DB's execute. It also lists the table's
 * columns from query metadata.
 */
package com.dorsatec.utils.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Table {
    private Logger log = LoggerFactory.getLogger(Table.class);

    protected DB db;
    protected String name;

    public Table(DB db, String name) {
        this.db = db;
        this.name = name;
    }

    public void drop(){
        log.debug("Dropping table: {}",name);
        db.execute("DROP TABLE "+name+";");
    }

    public DB getDb() {
        return db;
    }

    public String getName() {
        return name;
    }

    public Column add(String column, String type){
        db.execute("ALTER TABLE "+name+" ADD  "+column+" "+type);
        // The returned Column is built from the given name; the schema is not read again.
        return new Column(this,column);
    }

    public List<String> getColumnNames(){
        try {
            // Column names come from the metadata of a SELECT *, in the order the database reports
            // them, indexed from 1.
            ResultSet rs = db.executeQuery("SELECT * FROM "+name);
            ResultSetMetaData metadata = rs.getMetaData();
            List<String> list = new ArrayList<>();
            for (int i = 1; i<=metadata.getColumnCount(); i++){
                list.add(metadata.getColumnName(i));
            }
            return list;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
