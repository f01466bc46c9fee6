package com.dorsatec.utils;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

public class ExpressionsAndErrorsTest {

    @Test
    public void interpolationResolvesVariablesExpressionsAndFormats() {
        // Months count from 0, so this is January 2.
        Date d = new GregorianCalendar(2024, 0, 2, 13, 45).getTime();
        // In ${d:HH:mm} everything after the first colon is a date format. ${x?y} gives y when x
        // is missing.
        assertEquals("Hi Jo, 3, 13:45, none", ExpressionUtils.interpolate(
                "Hi ${name}, ${a + 1}, ${d:HH:mm}, ${missing?none}", Utils.toMap("name", "Jo", "a", 2, "d", d)));
        // An unknown variable is left as written.
        assertEquals("keep ${x}", Utils.interpolate("keep ${x}", Utils.toMap()));
        assertEquals(Arrays.asList("a", "b"), ExpressionUtils.getVariables("${a} and ${b}"));
        assertTrue(Utils.validateExpression("${a}"));
        // A $ not followed by { is plain text.
        assertEquals("Hi Max, you owe 5$", ExpressionUtils.interpolate("Hi ${name}, you owe 5$", Utils.toMap("name", "Max")));
        assertTrue(ExpressionUtils.validate("you owe 5$"));
        // An unclosed ${ is invalid.
        assertFalse(Utils.validateExpression("${a"));
        assertEquals("Dear Jo", new ExpressionTemplate("Dear ${name}").render(Utils.toMap("name", "Jo")));
    }

    @Test
    public void syntaxErrorsAreUnderlined() {
        try {
            ExpressionUtils.compile("a +");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Syntax error in expression"));
            // The source is echoed, then a caret marks the column where parsing failed.
            assertTrue(e.getMessage(), e.getMessage().contains("a +" + System.lineSeparator() + "  ^"));
        }
        // Position 0 underlines the whole source: five carets for the five characters of "x = 1".
        assertEquals("x = 1" + System.lineSeparator() + "^^^^^", ExpressionUtils.formatSourceError("x = 1", 0));
    }

    @Test
    public void errorHelpersFindCausesAndTrimStacks() {
        Exception e = new RuntimeException(new IllegalStateException("inner"));
        assertEquals("inner", Errors.getCause(e, IllegalStateException.class).getMessage());
        // Matches any of the listed types anywhere in the cause chain, and gives null when none is
        // there.
        assertNotNull(Utils.getAnyCause(e, ValidationException.class, IllegalStateException.class));
        assertNull(Utils.getAnyCause(e, ValidationException.class));
        // Takes one printed stack line, leading tab and "at" included.
        StackTraceElement frame = Errors.parseStrackTraceElement("\tat com.x.Y.run(Y.java:42)");
        assertEquals("run", frame.getMethodName());
        assertEquals(42, frame.getLineNumber());
        assertTrue(Errors.sanitize(e).contains("IllegalStateException"));
        // JDK frames print with their module ("java.base/java.lang.reflect...") and are dropped all the same
        assertFalse(Errors.sanitize(e).contains("java.lang.reflect.Method.invoke"));
        assertFalse(new LogbackExceptionLayout().throwableProxyToString(new ch.qos.logback.classic.spi.ThrowableProxy(e))
                .contains("java.lang.reflect.Method.invoke"));
        // A missing message gives the empty string.
        assertEquals("", Utils.getExceptionMsg(Utils.toString(new IllegalStateException())));
        assertEquals("java.lang.IllegalStateException", Utils.getExceptionClass(Utils.toString(new IllegalStateException("boom"))));
        assertEquals("java.lang.IllegalStateException", Errors.getExceptionClass(Utils.toString(new IllegalStateException())));
        // A RuntimeException is returned as it is, not wrapped.
        assertSame(Utils.wrapIfNecessary(e), e);
    }

    @Test
    public void validationRejectsBadInput() {
        ValidationUtils.email("jo@example.com");
        try {
            ValidationUtils.email("not an email");
            fail();
        } catch (ValidationException expected) {
        }
        try {
            ValidationUtils.notNull(null, "required");
            fail();
        } catch (ValidationException expected) {
            assertEquals("required", expected.getMessage());
        }
    }

    @Test
    public void userAgentsAreClassified() {
        String iphone = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X)";
        assertTrue(UserAgent.isBrowser(iphone));
        assertTrue(UserAgent.isMobile(iphone));
        assertFalse(UserAgent.isMobile("Mozilla/5.0 (X11; Linux x86_64)"));
        assertTrue(UserAgent.isScanner("Nessus SOAP"));
        // A null agent is no browser, and does not throw.
        assertFalse(UserAgent.isBrowser((String) null));
    }

    @Test
    public void hostInfoComesFromTheLocalMachine() throws Exception {
        Vmstat vmstat = Vmstat.read();
        // Vmstat.NULL is the sentinel for no reading, so a real reading must not be it.
        assertNotSame(Vmstat.NULL, vmstat);
        assertTrue(vmstat.getCpu() >= 0 && vmstat.getCpu() <= 100);
        assertTrue(vmstat.getFreeMem() > 0);
        assertTrue(Environment.cpuCount() > 0);
        // The fallback text is checked only where /proc/cpuinfo has no model name.
        if (!FileUtils.readFileToString(new java.io.File("/proc/cpuinfo")).contains("model name"))
            assertEquals("Unknown CPU X " + Environment.cpuCount(), Environment.cpuInfo());
        assertFalse(Is.empty(Network.hostname()));
        assertTrue(Environment.systemProperties().contains("java.version"));
    }

    @Test
    public void externalCommandOutputComesBackWhole() {
        // A long output checks that the last lines are not cut off.
        String out = ExecutorUtils.execute(new String[]{"seq", "1", "2000"}, 10000);
        List<String> lines = Arrays.asList(out.trim().split("\n"));
        assertEquals(2000, lines.size());
        assertEquals("2000", lines.get(1999));
        assertTrue(ExecutorUtils.validateCommand(new String[]{"true"}));
        // A missing executable gives false, not an exception.
        assertFalse(ExecutorUtils.validateCommand(new String[]{"no-such-tool"}));
    }

    @Test
    public void unzipBuffersEachEntry() throws Exception {
        java.io.File zip = FileUtils.zip(FileObject.fromText("one", "a.txt"), FileObject.fromText("two", "b.txt"));
        List<FileObject> entries = FileUtils.unzip(new java.io.FileInputStream(zip));
        assertEquals(2, entries.size());
        assertEquals("a.txt", entries.get(0).getFilename());
        assertEquals("one", entries.get(0).getString());
        // a buffer gives a fresh stream every time
        assertEquals("two", entries.get(1).getString());
        assertEquals("two", new String(com.dorsatec.utils.io.IO.getBytes(entries.get(1).getInputStream())));
    }
}
