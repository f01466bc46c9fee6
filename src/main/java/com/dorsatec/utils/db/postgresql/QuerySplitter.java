package com.dorsatec.utils.db.postgresql;

import org.apache.commons.lang.StringUtils;

import java.util.Iterator;

/**
 * Splits a script into statements. The iterator is created once, so an instance can be iterated
 * only a single time.
 */
public class QuerySplitter implements Iterable<String> {


    private final Iterator<String> iter;

    public QuerySplitter(String sql) {
        this.iter = new Iter(sql);
    }

    @Override
    public Iterator<String> iterator() {
        return iter;
    }

    private class Iter implements Iterator<String> {
        private String lines[];

        private String nextQuery = null;
        private int line = 0;

        public Iter(String sql) {
            lines = sql.split("\n");
            // The first statement is read ahead so that hasNext can report an empty script as
            // having nothing.
            nextQuery = splitNext();
        }


        @Override
        public boolean hasNext() {
            // An empty string marks the end of input, because splitNext returns "" once all lines
            // have been consumed.
            return nextQuery != null && !nextQuery.equals("");
        }


        // Collects lines up to a line ending in ';', skipping those inside $$-quoted bodies and comment lines.
        private String splitNext() {
            String query = "";
            boolean inDelimiter = false;
            while (line < lines.length) {
                String trimLine = lines[line].trim();
                query += lines[line] + "\n";
                line++;
                // Each $$ opens or closes a body, so a line with an odd count of them flips the
                // state: "AS $$" opens and "$$" or "$$ LANGUAGE plpgsql;" closes.
                if (StringUtils.countMatches(trimLine, "$$") % 2 == 1) {
                    inDelimiter = !inDelimiter;
                }
                // Comment lines never end a statement, even when they end with ';'.
                if (!inDelimiter && !trimLine.startsWith("--")) {
                    if (trimLine.endsWith(";")) {
                        break;
                    }
                }
            }
            return query;
        }

        @Override
        public String next() {
            String query = nextQuery != null ? nextQuery : splitNext();
            if (query.equals("")) {
                // Returns null instead of throwing when called after the input is used up.
                return null;
            }
            nextQuery = splitNext();
            return query;
        }
    }
}
