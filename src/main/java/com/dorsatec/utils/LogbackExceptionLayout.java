/*
 * Logback converter that prints a throwable chain with the innermost cause first. It leaves out
 * stack frames whose class starts with any prefix in COMMON_FRAMES, so logged traces show mainly
 * application frames. Each throwable in the chain gets its header line followed by its filtered
 * frames. The prefix list is a public static array, so a change to it affects every instance.
 */
package com.dorsatec.utils;

import ch.qos.logback.classic.pattern.ExtendedThrowableProxyConverter;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.CoreConstants;

public class LogbackExceptionLayout extends ExtendedThrowableProxyConverter {

    /**
     * Prefixes are matched against frames as "at " + prefix, after any module prefix
     * ("java.base/"); a frame matching any prefix is dropped.
     */
    public static String[] COMMON_FRAMES = new String[]{
            "org.eclipse",
            "org.jboss",
            "sun.",
            "com.sun.",
            "java.lang.reflect",
            "javax.servlet",
            "org.codehaus.groovy",
            "groovy.lang",
            "org.hibernate",
            "com.dorsatec.utils.Reflection",
            "com.dorsatec.kernel.Kernel",
            "com.dorsatec.RepositoryImpl",
            "com.dorsatec.kernel.di",
            "com.dorsatec.kernel.service"
    };

    protected String throwableProxyToString(IThrowableProxy tp){
        StringBuilder buf = new StringBuilder(2048);
        // Recursion reaches the deepest cause first: for A caused by B caused by C, the output is
        // C, then B, then A.
        subjoinRootCauseFirst(tp, buf);
        return buf.toString();
    }

    private void subjoinRootCauseFirst(IThrowableProxy tp, StringBuilder buf){
        if (tp.getCause() != null) {
            subjoinRootCauseFirst(tp.getCause(), buf);
        }
        subjoinRootCause(tp, buf);
    }

    private void subjoinRootCause(IThrowableProxy tp, StringBuilder buf){
        // Writes the header line with the throwable's class name and message before its frames.
        ThrowableProxyUtil.subjoinFirstLineRootCauseFirst(buf, tp);
        buf.append(CoreConstants.LINE_SEPARATOR);
        // Only this throwable's own frames are printed here; suppressed exceptions and any
        // omitted-frames summary do not appear.
        StackTraceElementProxy[] stepArray = tp.getStackTraceElementProxyArray();
        int maxIndex = stepArray.length;
        // print only frames that don't belong to a common framework package
        for (int i = 0; i <maxIndex;  )    {
            String string = stepArray[i].toString();
            // Strips a leading segment up to a slash, so "at java.base/java.lang.Thread.run(...)"
            // is matched as "at java.lang.Thread.run(...)"; the printed line keeps the original
            // text.
            String frame = string.replaceFirst("^at [^ (]*/", "at ");
            // The loop ends either when a prefix matches, which drops the frame, or after every
            // prefix has failed, which prints the frame indented by a tab.
            for ( int j = 0;  ;  j++) {
                if (j< COMMON_FRAMES.length) {
                    if (frame.startsWith("at "+COMMON_FRAMES[j])) {
                        break;
                    }
                }
                else {
                    buf.append('\t');
                    buf.append(string);
                    buf.append(CoreConstants.LINE_SEPARATOR);
                    break;
                }
            }
            i++;
        }
    }
}
