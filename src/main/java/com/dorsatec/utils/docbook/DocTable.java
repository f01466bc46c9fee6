/*
 * Builds a DocBook table as text. row, or else newRow followed by entry calls and endRow in that
 * order, appends markup to body at once. toString wraps body with the title, a tgroup whose cols
 * equals the number of header columns, optional colspec lines and the header row.
 */
package com.dorsatec.utils.docbook;

public class DocTable {
    private String name;
    private String[] columns;
    private String body = "";
    private int rows;
    private Integer[] columnWidths;

    public DocTable(String name, String... columns) {
        this.name = name;
        this.columns = columns;
    }

    public DocTable entry(String entry) {
        body += "\t\t\t<entry>" + entry + "</entry>\n";
        return this;
    }

    public DocTable newRow() {
        // rows counts newRow calls, so getRows reports the rows opened, whether or not endRow
        // followed.
        rows++;
        body += "\t\t<row>\n";
        return this;
    }

    public DocTable endRow() {
        body += "\t\t</row>\n";
        return this;
    }

    public int getRows() {
        return rows;
    }

    public DocTable row(String... entries) {
        newRow();
        for (String entry : entries) {
            entry(entry);
        }
        endRow();
        return this;
    }

    public DocTable columnWidths(Integer... widths) {
        this.columnWidths = widths;
        return this;
    }

    @Override
    public String toString() {
        String head = "\t<table>\n" + "\t<title>" + name + "</title>\n" + "\t<tgroup cols=\"" + columns.length + "\">\n";
        if (columnWidths != null) {
            for (int i = 0; i < columnWidths.length; i++) {
                // Widths are relative: widths 1 and 3 give colwidth 1* and 3* for columns c0 and
                // c1, which is a quarter and three quarters of the table.
                head += "\t<colspec colname=\"c" + i + "\" colwidth=\"" + columnWidths[i] + "*\"/>\n";
            }
        }
        head += "\t<thead>\n" + "\t\t<row>\n";

        for (String col : columns) {
            head += "\t\t\t<entry>" + col + "</entry>\n";
        }


        head += "\t\t</row>\n";
        head += "\t</thead>\n";
        head += "\t<tbody>\n";
        return head + body + "\t</tbody>\n\t</tgroup>\n\t</table>\n";
    }
}
