/*
 * Tests the random text generators, the CSV writer, filename filters, fixed-position data maps and
 * fixed-width rows. Generated values are random, so the checks use patterns, and the ID test
 * repeats fifty times with a checksum over each result. The file tests write into a
 * TemporaryFolder that JUnit creates before each test and deletes after it.
 */
package com.dorsatec.utils.text;

import static org.junit.Assert.*;

import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.docbook.DocTable;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneratedTextTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void generatorsDrawFromTheWordLists() {
        // Letters for the first name, an optional middle name, then a last part that may itself
        // contain spaces.
        assertTrue(Generators.fullName().generate().matches("[A-Za-z]+ ([A-Za-z]+ )?[A-Za-z ]+"));
        assertTrue(Generators.address().generate().matches("\\d+ .+ \\d+ .+"));
        assertFalse(Generators.company().generate().isEmpty());
        assertTrue(Utils.validateEmail(Generators.emails().generate()));
        // The first argument is checked as the word count: after trimming, splitting on single
        // spaces must give exactly three parts.
        assertTrue(RandomTextGenerator.generate(3, 4).trim().split(" ").length == 3);
        String digits = Generators.digits(3).generate();
        // First digit 1 to 8 and two more digits; the value is the failure message.
        assertTrue(digits, digits.matches("[1-8]\\d\\d"));
    }

    @Test
    public void saIdsAreValid() {
        for (int n = 0; n < 50; n++) {
            String id = Generators.saID().generate();
            // Six digits, four digits, a 0 or 1, an 8 and a check digit, 13 in all.
            assertTrue(id, id.matches("\\d{6}\\d{4}[01]8\\d"));
            int sum = 0;
            // Luhn check from the right: i counts back from the last digit, every second digit is
            // doubled and reduced by 9 above 9 (7 gives 14, then 5), and a valid number sums to a
            // multiple of 10.
            for (int i = 0; i < 13; i++) {
                int d = id.charAt(12 - i) - '0';
                if (i % 2 == 1) {
                    d *= 2;
                    if (d > 9) d -= 9;
                }
                sum += d;
            }
            assertEquals(id, 0, sum % 10);
        }
    }

    @Test
    public void csvGeneratorWritesHeaderAndLines() throws Exception {
        CSVGenerator csv = new CSVGenerator();
        csv.add("name", Generators.firstNames());
        csv.add("id", Generators.fixed("7"));
        File file = new File(tmp.getRoot(), "out/people.csv");
        // One header line and three data lines make four; the out folder does not exist
        // beforehand.
        csv.generate(3, file);
        List<String> lines = FileUtils.readLines(file);
        assertEquals(4, lines.size());
        assertEquals("name,id", lines.get(0));
        assertTrue(lines.get(1).matches("[A-Za-z]+,7"));
        // With a qualifier set, every header and value is wrapped in it, and the second generate
        // replaces the file, since its first line is now the quoted header.
        csv.setQualifier("\"");
        csv.generate(1, file);
        lines = FileUtils.readLines(file);
        assertEquals("\"name\",\"id\"", lines.get(0));
        assertTrue(lines.get(1).matches("\"[A-Za-z]+\",\"7\""));
    }

    @Test
    public void filtersRewriteFilenames() {
        // The result abcdef.pdf is ten characters long and has the extension of original.pdf in
        // place of .txt.
        TextFilter filter = new CompositeFilter(new FilenameFilter(), new MaxFilenameLengthFilter(10),
                new RetainExtensionFilter("original.pdf"));
        assertEquals("abcdef.pdf", filter.filter("abcdefghij.txt"));
        assertEquals("abcdefghij", new MaxFilenameLengthFilter(10).filter("abcdefghijklmnop"));
        assertEquals("a-b", new ReplacementFilter(Utils.toMap("/", "-")).filter("a/b"));
        // With no extension in the reference name, the input comes back unchanged.
        assertEquals("same", new RetainExtensionFilter("noext").filter("same"));
    }

    @Test
    public void dataMapReadsFixedPositions() throws Exception {
        File map = tmp.newFile("map.txt");
        // Lines starting with # are skipped; each entry maps a field name to a database name plus
        // numbers, and results are read back by field name from fieldMap and by database name from
        // dbMap.
        FileUtils.writeStringToFile(map, "# name and total\nname = partner.name, 2, 7, 5, 1\ntotal = invoice.total, 3, 9, 6, 1\n", "UTF-8");
        File text = tmp.newFile("invoice.txt");
        FileUtils.writeStringToFile(text, "INVOICE\nName: Alice   \nTotal:  123.45\n", "UTF-8");
        DataMap.DataMapResult result = new DataMap(map).parse(text);
        assertEquals("Alice", result.fieldMap.get("name"));
        assertEquals("123.45", result.dbMap.get("invoice.total"));
        try {
            // A line without = or numbers makes the constructor throw IllegalArgumentException.
            FileUtils.writeStringToFile(map, "broken\n", "UTF-8");
            new DataMap(map);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void rowsLayOutFixedWidthColumns() {
        // A value longer than its column wraps onto further rows, so abcdefghijkl fills abcde,
        // fghij and kl. Each of the three lines is ten characters: five, one space, four, with 12
        // padded left on the first.
        Row row = new Row(Arrays.asList(Column.padRight(5, 1), Column.padLeft(4, 0)));
        row.addValue("abcdefghijkl");
        row.addValue("12");
        assertEquals("abcde   12\nfghij     \nkl        \n", row.getString());
        assertEquals(3, row.getRowCount());
        // a shorter value that runs out before the last row leaves its column blank
        Row uneven = new Row(Arrays.asList(Column.padRight(5, 1), Column.padLeft(4, 0)));
        uneven.addValue("abcdefghijkl");
        uneven.addValue("123456");
        assertEquals("abcde 1234\nfghij   56\nkl        \n", uneven.getString());

        Row titled = new Row(Arrays.asList(Column.padRight(5, 1), Column.padLeft(4, 0)));
        // Appended text comes out ahead of the values and counts as one of the two rows; calling
        // getString again leaves the count at 2.
        titled.append("Title\n");
        titled.addValue("ab");
        assertEquals("Title\nab    \n", titled.getString());
        assertEquals(2, titled.getRowCount());
        titled.getString();
        assertEquals(2, titled.getRowCount());

        // columnWidths 1 and 3 become the proportional colspec widths 1* and 3*.
        assertEquals("\t<table>\n\t<title>T</title>\n\t<tgroup cols=\"2\">\n\t<colspec colname=\"c0\" colwidth=\"1*\"/>\n"
                + "\t<colspec colname=\"c1\" colwidth=\"3*\"/>\n\t<thead>\n\t\t<row>\n\t\t\t<entry>a</entry>\n\t\t\t<entry>b</entry>\n"
                + "\t\t</row>\n\t</thead>\n\t<tbody>\n\t\t<row>\n\t\t\t<entry>1</entry>\n\t\t\t<entry>2</entry>\n\t\t</row>\n"
                + "\t</tbody>\n\t</tgroup>\n\t</table>\n",
                new DocTable("T", "a", "b").columnWidths(1, 3).row("1", "2").toString());
    }
}
