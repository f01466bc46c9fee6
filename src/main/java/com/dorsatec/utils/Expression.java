/*
 * Holds a compiled Groovy Script class and its optional source text, and runs a new script
 * instance on each call, so one run's variables never carry into the next. Variables come either
 * from a ValueResolver through a read-only VariableResolverBinding or from a map set as script
 * properties. Failures are rethrown as RuntimeException whose message quotes the source line the
 * stack trace points to.
 */
package com.dorsatec.utils;

import groovy.lang.Script;

import java.util.Map;

public class Expression<T> {
    private Class clz;
    private String source;

    public Expression(Class clz) {
        this(clz,null);
    }

    public Expression(Class clz, String source) {
        this.clz = clz;
        this.source = source;
    }

    public T run(ValueResolver resolver) {
        try {
            Script script  = getScript();
            script.setBinding(new ExpressionUtils.VariableResolverBinding(resolver));
            return (T) script.run();
        } catch (Exception e) {
            throw new RuntimeException( getMessage(e), e);
        }
    }

    /**
     * Appends " # <---- " and the exception message to the source line(s) found from the first
     * relevant stack frame.
     */
    private String getMessage(Exception e) {
        return getSourceBy(findFirst(e.getStackTrace()), " # <---- "+e.getMessage());
    }

    private Script getScript() {
        Script script;
        try {
            script = (Script) clz.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return script;
    }

    public T run(Map<String,Object> params) {
        try {
            Script script  = getScript();
            for(String prop : params.keySet()) {
                script.setProperty(prop,params.get(prop));
            }
            return (T) script.run();
        } catch (Exception e) {
            throw new RuntimeException( getMessage(e), e);
        }
    }

    private String getSourceBy( StackTraceElement element, String msg ) {
        if( element == null || source == null )
            return source;

        int line = element.getLineNumber();
        String[] lines = source.split(System.lineSeparator());

        if( lines.length == 1 || line == 1 )
            return lines[0]+msg;
        else if( line > lines.length || line < 1)
            return source;
        else
            return lines[ line-2 ] + System.lineSeparator() + lines[ line-1 ] + msg
                    +" at line number: "+ line;
    }

    /**
     * Prefers a frame whose class name starts with the script class's name; failing that, takes
     * the first frame Errors.isCommon does not match.
     */
    private StackTraceElement findFirst(StackTraceElement[] elements) {
        for( StackTraceElement element : elements ) {
            if( element.getClassName().startsWith(clz.getName()) )
                return element;
        }
        for( StackTraceElement element : elements ) {
            if( ! Errors.isCommon(element) )
                return element;
        }
        return null;
    }

    public String getSource() {
        return source;
    }

    public String toString() {
        if( ! Is.empty( source ) )
            return source;
        return "Expression["+clz.getSimpleName()+"]";
    }

}
