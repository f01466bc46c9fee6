/*
 * Serializable holder pairing a SQL string with its argument list, with bean-style accessors.
 */
package com.dorsatec.utils.db;

import com.dorsatec.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SQL implements Serializable {
    public String sql;
    /**
     * Starts as an empty list. The two-argument constructor and setArguments replace it with the
     * caller's list object itself.
     */
    public List arguments = new ArrayList();

    public SQL() {

    }

    public SQL( String sql) {
        this.sql = sql;
    }

    public SQL( String sql, List arguments) {
        this.sql = sql;
        this.arguments = arguments;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public List getArguments() {
        return arguments;
    }

    public void setArguments(List arguments) {
        this.arguments = arguments;
    }

    public String toString(){
        // Renders the SQL text and the formatted argument list, separated by one space.
        return this.sql +" "+ Utils.toString(this.arguments);
    }
}
