/*
 * Builds a CREATE TABLE script fluently. Typed factory methods return a column builder that joins
 * the table only when its add() is called, and fk() works the same way for foreign keys. unique
 * and index queue extra statements. toString renders everything, mapping type names through the
 * DB's getType, and create runs the result as one script. Columns and keys render in add() order.
 */
package com.dorsatec.utils.db;

import com.dorsatec.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TableBuilder {
    private List<TableColumnBuilder> columns = new ArrayList<>();
    private List<ForeignKeyBuilder> foreignKeys = new ArrayList<>();
    /**
     * Extra index statements, run after the CREATE TABLE in the order they were queued.
     */
    private List<String> sqls = new ArrayList<>();
    private String name;
    private DB db;

    public TableBuilder(String name, DB db) {
        // The name passes once through the DB's getTableName hook, and that form is used in both
        // the table and the index statements.
        this.name = db.getTableName(name);
        this.db = db;
    }

    /**
     * The size becomes a length suffix. For example, varchar("code", 10) renders "code
     * VARCHAR(10)" when the dialect passes VARCHAR through unchanged. The factories below pass
     * size 0, which writes no suffix.
     */
    public TableColumnBuilder varchar(String name, int size) {
        return new TableColumnBuilder(name, "VARCHAR", size);
    }

    public TableColumnBuilder text(String name) {
        return new TableColumnBuilder(name, "TEXT", 0);
    }

    public TableColumnBuilder tinyint(String name) {
        return new TableColumnBuilder(name, "TINYINT", 0);
    }

    public TableColumnBuilder bigint(String name) {
        return new TableColumnBuilder(name, "BIGINT", 0);
    }

    public TableColumnBuilder bool(String name) {
        return new TableColumnBuilder(name, "BOOLEAN", 0);
    }

    public TableColumnBuilder smallint(String name) {
        return new TableColumnBuilder(name, "SMALLINT", 0);
    }

    public TableColumnBuilder integer(String name) {
        return new TableColumnBuilder(name, "INT", 0);
    }

    /**
     * Renders as (precision,scale). For example, decimal("price", 10, 2) gives DECIMAL(10,2); with
     * scale 0 only (10) is written.
     */
    public TableColumnBuilder decimal(String name, int precision, int scale) {
        return new TableColumnBuilder(name, "DECIMAL", precision, scale);
    }

    public TableColumnBuilder blob(String name) {
        return new TableColumnBuilder(name, "BLOB", 0);
    }

    public TableColumnBuilder timestamp(String name) {
        return new TableColumnBuilder(name, "TIMESTAMP", 0);
    }

    public TableColumnBuilder datetime(String name) {
        return new TableColumnBuilder(name, "DATETIME", 0);
    }

    /**
     * Uses the pseudo-type "AUTO_INCREMENT", which getType swaps for the dialect's
     * getAutoIncrement. NOT NULL is not appended to it even when required.
     */
    public TableColumnBuilder autoIncrement(String name) {
        return new TableColumnBuilder(name, "AUTO_INCREMENT", 0);
    }

    public ForeignKeyBuilder fk(String id, String column) {
        return new ForeignKeyBuilder(id, column);
    }

    /**
     * Only queued here; the statement runs with the rest of the script when create() is called.
     */
    public TableBuilder unique(String name, String... column) {
        sqls.add("CREATE UNIQUE INDEX " + name + " ON " + this.name + " (" + StringUtils.join(column, ",") + ")");
        return this;
    }

    public TableBuilder index(String name, String... columns) {
        sqls.add("CREATE INDEX " + name + " ON " + this.name + " (" + StringUtils.join(columns, ",") + ")");
        return this;
    }

    public class TableColumnBuilder {

        private String name;
        private String type;
        private int size;
        private int scale;

        private boolean required;
        private boolean primaryKey;

        private TableColumnBuilder(String name, String type, int size) {

            this.name = name;
            this.type = type;
            this.size = size;
            this.scale = 0;
        }

        private TableColumnBuilder(String name, String type, int size, int scale) {

            this.name = name;
            this.type = type;
            this.size = size;
            this.scale = scale;
        }





        /**
         * A column builder that never calls add() is left out of the table.
         */
        public TableBuilder add(){
            columns.add(this);
            return TableBuilder.this;
        }

        public TableColumnBuilder required() {
            this.required = true;
            return this;
        }

        /**
         * Only one primary-key column is kept: if several are marked, the last one added wins.
         */
        public TableColumnBuilder primaryKey() {
            this.primaryKey = true;
            return this;
        }
    }

    public class ForeignKeyBuilder{

        private String id;
        private String column;
        private String referencesTable;
        private String referencesColumn;

        public ForeignKeyBuilder(String id, String column) {
            this.id = id;
            this.column = column;
        }

        public ForeignKeyBuilder references(String table, String column){
            this.referencesTable = table;
            this.referencesColumn = column;
            return this;
        }

        public TableBuilder add(){
            foreignKeys.add(this);
           return TableBuilder.this;
        }

    }

    @Override
    public String toString() {
        String primaryKey = null;
        String sql = "CREATE TABLE " + name + " (\n";

        // Each column renders as its name, mapped type, optional size suffix and optional NOT
        // NULL. A comma follows every column but the last, because constraints carry their own
        // leading comma.
        for (int i = 0; i < columns.size(); i++) {
            TableColumnBuilder col = columns.get(i);

            sql += "\t" + col.name + "\t" + db.getType(col.type);

            if (col.size > 0 && col.scale==0) {
                sql = sql + "(" + col.size + ")";
            } else if (col.size > 0 && col.scale>0) {
                sql = sql + "(" + col.size + "," + col.scale + ")";
            }

            if (col.required && !col.type.equals("AUTO_INCREMENT")) {
                sql += " NOT NULL";
            }

            if (col.primaryKey) {
                primaryKey = col.name;
            }
             if (i < columns.size() - 1) {
                sql = sql + ",";
            }
            sql += "\n";
        }
        // Each foreign key is written with a leading comma after the last column, so there must be
        // at least one column before it.
        for (int i = 0; i< foreignKeys.size(); i++) {
           ForeignKeyBuilder fk = foreignKeys.get(i);
            sql = sql +", CONSTRAINT "+fk.id+" FOREIGN KEY ("+fk.column+") REFERENCES "+fk.referencesTable+" ("+fk.referencesColumn+")";
        }

        // A single-column primary key becomes a trailing constraint; for example, marking id adds
        // ", PRIMARY KEY (id)".
        if (!Utils.isEmpty(primaryKey)) {
            sql += ", PRIMARY KEY (" + primaryKey + ")";
        }

        sql += ");\n";

        // Queued statements are joined with ";\n", and a final ";" is added only when there are
        // any. For example, two indexes give "CREATE INDEX ...;\nCREATE INDEX ...;".
        sql = sql + StringUtils.join(sqls, ";\n") + (sqls.isEmpty() ? "" : ";");
        return sql;
    }


    /**
     * Sends the whole multi-statement script in one executeScript call, so the index statements
     * depend on the driver accepting several statements at once.
     */
    public void create() {
        db.executeScript(toString());
    }

}
