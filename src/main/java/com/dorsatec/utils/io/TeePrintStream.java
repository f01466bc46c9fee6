/*
 * Copies everything printed to a primary destination, a file or any OutputStream, onto a second
 * PrintStream as well, so one print call lands in both places. Only the two write methods add
 * behavior. The print, println, printf, format and append overrides pass straight to PrintStream,
 * whose text path ends in those writes. mirrorSystemOut installs one such stream as both
 * System.out and System.err.
 */
package com.dorsatec.utils.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;

/**
 * PrintStream that sends each byte to its own destination and also mirrors it to a second
 * PrintStream, tee.
 */
public class TeePrintStream extends PrintStream
{
    /**
     * Second destination. It receives bytes after the primary, and this class never flushes or
     * closes it.
     */
    private final PrintStream tee;

    public TeePrintStream(OutputStream out, PrintStream tee) {
        super(out);
        this.tee = tee;
    }

    /**
     * PrintStream opens the file and truncates it if it exists; a path that cannot be opened for
     * writing raises FileNotFoundException.
     */
    public TeePrintStream(File file, PrintStream tee) throws FileNotFoundException {
        super(file);
        this.tee = tee;
    }

    /**
     * Every byte is written to the primary stream, then to tee. PrintStream's print, println,
     * printf, format and append all end in these two write methods, so each reaches tee once.
     */
    @Override
    public void write(int b) {
        super.write(b);
        tee.write(b);
    }

    /**
     * The primary is written first, then tee. PrintStream records a failure of the primary
     * internally instead of throwing, so tee still receives the bytes.
     */
    @Override
    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        tee.write(buf, off, len);
    }

    /**
     * This and the following overrides only delegate. A change to what tee receives belongs in the
     * write methods, because these calls reach them anyway.
     */
    @Override
    public PrintStream append(char c) {
        return super.append(c);
    }

    @Override
    public void print(boolean b) {
        super.print(b);
    }

    @Override
    public void print(char c) {
        super.print(c);
    }

    @Override
    public void print(int i) {
        super.print(i);
    }

    @Override
    public void print(long l) {
        super.print(l);
    }

    @Override
    public void print(float f) {
        super.print(f);
    }

    @Override
    public void print(double d) {
        super.print(d);
    }

    @Override
    public void print(char[] s) {
        super.print(s);
    }

    @Override
    public void print(String s) {
        super.print(s);
    }

    @Override
    public void print(Object obj) {
        super.print(obj);
    }

    @Override
    public void println() {
        super.println();
    }

    @Override
    public void println(boolean x) {
        super.println(x);
    }

    @Override
    public void println(char x) {
        super.println(x);
    }

    @Override
    public void println(int x) {
        super.println(x);
    }

    @Override
    public void println(long x) {
        super.println(x);
    }

    @Override
    public void println(float x) {
        super.println(x);
    }

    @Override
    public void println(double x) {
        super.println(x);
    }

    @Override
    public void println(char[] x) {
        super.println(x);
    }

    @Override
    public void println(String x) {
        super.println(x);
    }

    @Override
    public void println(Object x) {
        super.println(x);
    }

    @Override
    public PrintStream printf(String format, Object... args) {
        return super.printf(format, args);
    }

    @Override
    public PrintStream printf(Locale l, String format, Object... args) {
        return super.printf(l, format, args);
    }

    @Override
    public PrintStream format(String format, Object... args) {
        return super.format(format, args);
    }

    @Override
    public PrintStream format(Locale l, String format, Object... args) {
        return super.format(l, format, args);
    }

    @Override
    public PrintStream append(CharSequence csq) {
        return super.append(csq);
    }

    @Override
    public PrintStream append(CharSequence csq, int start, int end) {
        return super.append(csq, start, end);
    }

    public static void mirrorSystemOut(File file)
    {
        try
        {
            // System.out is read before setOut runs, so tee is the console stream in place before
            // the swap and not this stream; writes therefore cannot loop back into themselves.
            PrintStream console = new TeePrintStream(file, System.out);
            // Standard error shares the same stream, so error output goes to the file and to the
            // old standard output, not to the old standard error.
            System.setErr(console);
            System.setOut(console);
        }
        catch (FileNotFoundException e)
        {
            // A file that cannot be opened becomes an unchecked exception, and at that point
            // neither System stream has been replaced.
            throw new RuntimeException(e);
        }
    }
}
