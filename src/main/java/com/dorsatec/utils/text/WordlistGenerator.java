/*
 * Produces random words by picking an entry from a list of lines and passing it through
 * Text.unidecode. The list comes from a file path, a classpath resource or the caller.
 */
package com.dorsatec.utils.text;

import com.dorsatec.utils.io.IO;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

public class WordlistGenerator implements Generator {
    private List<String> list;
    private Random random = new Random();

    public WordlistGenerator(String path) {
        try {
            InputStream is = new FileInputStream(path);
            list = IO.readLines(is);
            IO.close(is);
        } catch (IOException e) {
            // Rethrows as unchecked so the constructor need not declare IOException.
            throw new RuntimeException(e);
        }
    }

    public WordlistGenerator(List<String> list) {
        this.list = list;
    }

    static WordlistGenerator fromFile(String name) {
        InputStream is = WordlistGenerator.class.getResourceAsStream(name);
        return new WordlistGenerator(IO.readLines(is));
    }

    @Override
    public String generate() {
        // Throws IllegalArgumentException on an empty list, since nextInt needs a positive bound.
        int index = random.nextInt(list.size());
        return Text.unidecode(list.get(index));
    }

    @Override
    public String toString() {
        // Each call draws anew, so repeated toString calls may differ.
        return generate();
    }
}
