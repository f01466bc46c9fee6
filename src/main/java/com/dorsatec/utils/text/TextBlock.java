/*
 * Extracts a rectangular region from a string: a number of lines starting at a 1-based line, and
 * within each line a column window set by an offset and width.
 */
package com.dorsatec.utils.text;

public class TextBlock {
    private final long line;
    private final long offset;
    private final long chars;
    private final long lines;

    public TextBlock(long line, long offset, long chars, long lines) {
        this.line = line;
        this.offset = offset;
        this.chars = chars;
        this.lines = lines;
    }

    // Returns the part of the text that falls within this block's line range and column range.
    public synchronized String getText(String text) {
        StringBuilder buf = new StringBuilder();
        long curLine = 1;
        long curChar = 0;

        for (char c : text.toCharArray()) {
            if (c == '\n') {
                curLine += 1;
                curChar = 0;
            } else {
                curChar += 1;
            }

            if (curLine == line + lines)
                break;

            if (curLine > line && c == '\n') {
                buf.append('\n');
            }

            // Columns count from 1, since the first character after a newline has curChar 1, so
            // offset=1 and chars=3 keep each line's first three characters.
            if ((curLine >= line) && (curChar >= offset) && (curChar < (offset + chars))) {
                buf.append(c);
            }
        }

        return buf.toString();
    }
}
