/*
 * Stack-trace utilities: trimming framework frames from a printed trace, parsing a frame line back
 * into a StackTraceElement, rendering a throwable as text and searching a cause chain by type.
 * COMMON_FRAMES is the shared prefix list that sanitize and isCommon both match against.
 */
package com.dorsatec.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class Errors {

	/**
	 * Prefixes matched as plain string starts against a frame's class and method text.
	 */
	public static String[] COMMON_FRAMES = new String[]{
		"org.eclipse",
		"org.jboss",
		"sun",
		"java.lang",
		"org.apache",
		"javax.servlet",
		"com.dorsatec.utils.Expression",
		"com.dorsatec.rule.RunScriptRule",
		"com.dorsatec.workflow.OutgoingNode.start",
		"com.dorsatec.workflow.WorkflowNode.end",
		"org.codehaus.groovy",
		"groovy.lang",
		"org.hibernate"
	};

	/**
	 * Returns the printed trace of t with its causes, one line each. Frames starting with a
	 * COMMON_FRAMES prefix are dropped, as is any line containing .doFilter(. Header lines such as
	 * the message and Caused by lines do not start with "at ", so they are kept.
	 */
	public static String sanitize(Throwable t) {
		
		// A mutable copy is needed because the iterator of an Arrays.asList list cannot remove.
		List<String> frames = new ArrayList(Arrays.asList(ExceptionUtils.getStackFrames(t)));
		Iterator<String> iter = frames.iterator();
		while(iter.hasNext()) {
			String frame = iter.next();
			if (frame == null) {
				continue;
			}
			// A module prefix (Java 9+, "at java.base/java.lang...") is skipped before matching.
			String trimmed = frame.trim().replaceFirst("^at [^ (]*/", "at ");
			for (String common : COMMON_FRAMES) {
				// "at java.base/java.lang.Thread.run(Thread.java:829)" becomes "at
				// java.lang.Thread.run(...)", matches java.lang and is removed.
				if (trimmed.startsWith("at " + common) || frame.contains(".doFilter(")) {
					iter.remove();
					break;
				}
			}
		}
		return StringUtils.join(frames, "\n");
	}
	
	public static boolean isCommon(StackTraceElement element) {
		return isCommon(element.getClassName());
	}
	
	/**
	 * Accepts a frame with or without its leading "at ", or a bare class name as passed by the
	 * StackTraceElement overload. Unlike sanitize, it does not strip a module prefix.
	 */
	public static boolean isCommon(String frame) {
		for(String common: COMMON_FRAMES) {
			if (frame.trim().startsWith("at " + common) || frame.trim().startsWith(common) || frame.contains(".doFilter(")) {
				return true;
			}
		}
		return false;
	}

	public static StackTraceElement parseStrackTraceElement(String line) {
		String clazz = line.substring(0, line.indexOf("("));
		String method = clazz.substring(clazz.lastIndexOf(".") + 1, clazz.length());
		clazz = clazz.substring(0, clazz.lastIndexOf("."));
		if(line.contains("(Unknown Source)")) {
			return new StackTraceElement(clazz, method, "Unknown Source", -1);
		} else if(!line.contains(":")) {
			String file = line.substring(line.indexOf("(") + 1, line.lastIndexOf(")"));
			return new StackTraceElement(clazz, method, file, -1);
		} else {
			String file = line.substring(line.indexOf("(") + 1, line.indexOf(":"));
			String lineNo = line.substring(line.indexOf(":") + 1, line.lastIndexOf(")"));
			return new StackTraceElement(clazz, method, file, Integer.valueOf(lineNo));
		}
	}
	
	@Deprecated
	public static String getExceptionClass(String stacktrace) {
		// The first line up to its first colon, so "java.io.IOException: disk full" gives
		// java.io.IOException. A line without a colon is returned whole.
		String line = stacktrace.trim().split("\n")[0].trim();
		return line.contains(":") ? line.substring(0, line.indexOf(":")) : line;
	}
	
	@Deprecated
	public static String getExceptionMsg(String stacktrace) {
		return Debug.getMessageFromStacktace(stacktrace);
	}
	
	/** @deprecated Use Debug.getCurrentStack() **/
	@Deprecated
	public static String getCurrentStack() {
		return Debug.getCurrentStack();
	}
	
	public static String toString(Throwable t) {
		StringWriter string = new StringWriter();
		PrintWriter writer = new PrintWriter(string);
		t.printStackTrace(writer);
		return string.toString();
	}
	
	/**
	 * Walks the cause chain from e, e itself included, and returns the first throwable matching
	 * any listed type. It returns null when nothing matches or causes is empty.
	 */
	public static Throwable getAnyCause(Throwable e, Class<? extends Throwable> ... causes) {
		Throwable wrapped = e;
		while(wrapped != null) {
			for(Class<? extends Throwable> cause : causes) {
				if (cause.isInstance(wrapped)) {
					return wrapped;
				}
			}
			
			// ServletException holds its wrapped exception as the root cause, so that is followed
			// instead of getCause.
			if (wrapped instanceof ServletException) {
				wrapped = ((ServletException) wrapped).getRootCause();
			} else {
				wrapped = wrapped.getCause();
			}
		}
		return null;
	}
	
	/**
	 * Single-type form of getAnyCause, returning the match already cast to T.
	 */
	public static <T> T getCause(Throwable e, Class<T> cause) {
		Throwable wrapped = e;
		while(wrapped != null) {
			if (cause.isInstance(wrapped)) {
				return (T) wrapped;
			}
			if (wrapped instanceof ServletException) {
				wrapped = ((ServletException) wrapped).getRootCause();
			} else {
				wrapped = wrapped.getCause();
			}
		}
		return null;
	}

}
