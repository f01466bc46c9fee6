package com.dorsatec.utils.csv;

import static org.junit.Assert.*;

import com.dorsatec.utils.Utils;
import com.dorsatec.utils.io.IO;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static List<Map<String, String>> read(CSVIterator csv) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : csv) {
            rows.add(row);
        }
        return rows;
    }

    @Test
    public void writtenFilesReadBackAndAppend() throws Exception {
        File file = new File(tmp.getRoot(), "people.csv");
        CSVWriter writer = new CSVWriter(file, "name", "city");
        writer.setQualifier("\"");
        writer.write(Utils.toMap("name", "Jo, Jr", "city", "Durban"));
        writer.close();
        writer = new CSVWriter(file, true, "name", "city");
        writer.write(Utils.toMap("name", "Sam"));
        writer.close();

        CSVIterator csv = new CSVIterator(new FileReader(file));
        assertEquals(Arrays.asList("name", "city"), Arrays.asList(csv.getHeaders()));
        List<Map<String, String>> rows = read(csv);
        assertEquals(2, rows.size());
        assertEquals("Jo, Jr", rows.get(0).get("name"));
        assertEquals("Sam", rows.get(1).get("name"));
        assertEquals("", rows.get(1).get("city"));
    }

    @Test
    public void otherDelimitersAndInMemoryWriting() throws Exception {
        CSVWriter writer = new CSVWriter(Arrays.asList("a", "b"));
        writer.setDelimiter(";");
        writer.write(Utils.toMap("a", "1", "b", "2"));
        String text = IO.read(writer.save());
        assertEquals("a;b" + System.lineSeparator() + "1;2" + System.lineSeparator(), text);

        CSVIterator csv = new CSVIterator(new InputStreamReader(IO.toStream(text)));
        csv.setDelimiter(";");
        assertEquals("2", read(csv).get(0).get("b"));
        try {
            new CSVIterator(new InputStreamReader(IO.toStream(""))).hasNext();
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
