/*
 * Wraps a sequence by name, reading it with queries on the DB's connection and restarting it with
 * ALTER SEQUENCE. getValue gives the next number, which setIncrement uses as its restart point.
 */
package com.dorsatec.utils.db;

import com.dorsatec.utils.SQLUtils;

public class Sequence {

    private DB db;
    public String table;
    public String name;
    public String column;
    public Sequence(DB db, String table, String name, String column) {
        this.db = db;
        this.table = table;
        this.name = name;
        this.column = column;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public int getValue(){
        // Reads last_value from the sequence and adds one; for example, last_value 41 gives 42.
        return SQLUtils.firstResult(Number.class,db.getConnection(),"SELECT last_value FROM "+name).intValue()+1;
    }

    public long getIncrement() {
        return SQLUtils.firstResult(Number.class,db.getConnection(),"SELECT increment_by FROM pg_sequences WHERE sequencename = ?", name).intValue();
    }

    /**
     * With step 2, offset 1 keeps the restart value odd and offset 2 keeps it even. For example,
     * next value 42 with offset 1 restarts at 43, so the sequence yields 43, 45 and so on. Other
     * combinations restart at the next value unchanged.
     */
    public void setIncrement(int increment,int offset) {
        long value = getValue();
        if (offset==1 && increment==2 && value%2==0){
            value++;
        } else if (offset==2 && increment==2 && value%2!=0){
            value++;
        }
        String sql = "ALTER SEQUENCE " + name + " INCREMENT BY " + increment + " RESTART WITH " + value;
        db.execute(sql);
    }

    public void setStart(long value) {
        String sql = "ALTER SEQUENCE " + name + " RESTART WITH " + value;
        db.execute(sql);
    }
}
