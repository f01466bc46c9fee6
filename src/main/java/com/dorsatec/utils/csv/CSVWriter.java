/*
 * Writes maps as CSV rows, in a fixed header order, to a Writer, a file or an in-memory buffer.
 * The header line is written lazily on the first write, or on close if nothing was written, and it
 * is skipped in append mode when the target already has content. save closes the writer and
 * returns its toString as bytes, which holds the CSV text for the StringWriter built by the
 * collection constructor.
 */
package com.dorsatec.utils.csv;

import com.dorsatec.utils.idl.Data;
import com.dorsatec.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

public class CSVWriter implements Data {


    /**
     * The platform line separator ends the header and every row.
     */
    protected static String LINE_SEPARATOR = System.getProperty("line.separator");

    protected final Writer out;

    protected String[] headers;

    /**
     * An empty qualifier means fields are written without any surrounding characters.
     */
    protected String qualifier = "";

    protected String delimiter = ",";

    protected boolean append;

    /**
     * Set once the header decision has been made, so the header is written at most once per
     * writer.
     */
    protected boolean initialized;

    public CSVWriter(Collection<String> headers) {
        this(new StringWriter(), headers.toArray(new String[0]));
    }

    public CSVWriter(File file, String... headers) throws IOException {
        this(new FileWriter(file), headers);
    }

    public CSVWriter(File file, boolean append, String... headers) throws IOException {
        this(new FileWriter(file, append), append, headers);

        // FileWriter has already opened the file, so a file that did not exist is now empty with
        // length zero. Append is then turned off so the header gets written.
        if (!file.exists() || file.length() == 0) {
            this.append = false;
        } else {
            this.append = append;
        }
    }

    public CSVWriter(Writer out, String[] headers) {
        this(out, false, headers);
    }

    public CSVWriter(Writer out, boolean append, String[] headers) {
        this.out = out;
        this.headers = headers;
        this.append = append;
    }

    public InputStream save() {
        try {
            close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The bytes use the platform default charset.
        return new ByteArrayInputStream(out.toString().getBytes());
    }

    private void writeHeader() throws IOException {
        for (int i = 0; i < headers.length; i++) {
            if (i > 0) {
                out.append(delimiter);
            }
            // A header that already starts with the qualifier is written as is, so with qualifier
            // " the header "id" stays unchanged while id becomes "id".
            if (!Utils.isEmpty(qualifier) && !headers[i].startsWith(qualifier)) {
                out.append(qualifier).append(headers[i]).append(qualifier);
            } else {
                out.append(headers[i]);
            }
        }
        out.append(LINE_SEPARATOR);
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public void write(Map<String, String> record) throws IOException {
        // Locks on the writer so that rows from concurrent callers do not interleave, and the
        // initialized flag is checked inside that lock.
        synchronized (out) {
            if (!initialized) {
                if (!append) {
                    writeHeader();
                }
                initialized = true;
            }
            for (int i = 0; i < headers.length; i++) {
                if (i > 0) {
                    out.append(delimiter);
                }
                Object val = record.get(headers[i]);
                // A missing or empty value leaves an empty field between delimiters, written
                // without qualifiers.
                if (!Utils.isEmpty(val)) {
                    out.append(qualifier).append(val.toString()).append(qualifier);
                }
            }
            out.append(LINE_SEPARATOR);
        }
    }

    public void close() throws IOException {
        // Closing before any write still outputs a header-only file unless appending.
        if (!initialized && !append) {
            writeHeader();
        }

        out.close();
    }
}
