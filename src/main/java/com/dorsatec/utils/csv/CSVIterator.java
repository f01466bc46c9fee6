/*
 * Streams the rows of a CSV reader as header-to-value maps, and serves as its own Iterable so a
 * for-each loop can walk it once. Parsing is set up lazily by init on the first hasNext, next or
 * getHeaders call, so the delimiter and qualifier setters must run before that. The first row is
 * read as headers. The iterator then keeps one record read ahead and records in hasNext whether
 * that record exists.
 */
package com.dorsatec.utils.csv;

import com.csvreader.CsvReader;
import com.dorsatec.utils.Utils;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CSVIterator implements Iterator<Map<String, String>>, Iterable<Map<String, String>> {

    private CsvReader csv;
    private String[] headers;
    private boolean hasNext;
    private String delimiter;
    private String qualify;
    private Reader reader;

    public CSVIterator(Reader reader) {
        this.reader = reader;
    }

    public void init() {
        try {
            // This guard makes init idempotent, and setter calls made after the reader exists no
            // longer take effect.
            if (csv != null) {
                return;
            }

            // Only the first character of the delimiter or qualifier is used, so ";;" splits on
            // ';'.
            if (!Utils.isEmpty(delimiter)) {
                csv = new CsvReader(reader, delimiter.charAt(0));
            } else {
                csv = new CsvReader(reader);
            }
            if (!Utils.isEmpty(qualify)) {
                csv.setTextQualifier(qualify.charAt(0));
            }

            // A missing header row, as with empty input, throws instead of yielding no rows.
            if (!csv.readHeaders()) {
                throw new RuntimeException("Invalid header row in CSV");
            }
            headers = csv.getHeaders();
            for (int i = 0; i < headers.length; i++) {
                // Headers are trimmed and passed through Utils.unidecode, so the map keys can
                // differ from the raw header text.
                headers[i] = Utils.unidecode(headers[i].trim());
            }

            // Reads the first data record ahead so hasNext can answer without consuming anything.
            hasNext = csv.readRecord();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean hasNext() {
        init();

        return hasNext;
    }

    public Map<String, String> next() {
        try {
            init();

            Map<String, String> map = new HashMap<>();
            String[] values = csv.getValues();

            // Pairs headers and values by position up to the shorter array. Extra values are
            // dropped and missing ones add no key, so 3 headers with 2 values give 2 entries.
            for (int i = 0; i < headers.length && i < values.length; i++) {
                map.put(headers[i], values[i]);
            }
            hasNext = csv.readRecord();

            return map;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void remove() {
        throw new IllegalStateException("Not implemented");
    }

    public String[] getHeaders() {
        init();

        return headers;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getQualify() {
        return qualify;
    }

    public void setQualify(String qualify) {
        this.qualify = qualify;
    }

    /**
     * Returns this same object, so a second loop continues from where the first one stopped.
     */
    public Iterator<Map<String, String>> iterator() {
        return this;
    }
}
