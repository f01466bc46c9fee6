/*
 * Interpolates ${...} placeholders in strings and evaluates Groovy expressions against a
 * ValueResolver. interpolate tokenizes on $, { and }, and resolves each placeholder by plain
 * variable lookup or, when it holds a space, +, - or (, as a compiled expression. Compiled
 * Expression objects are cached by source text, and GroovyClassLoaders by parent loader, each
 * dropped 24 hours after last access. Scripts read variables through the read-only
 * VariableResolverBinding, and compile errors are reported with the offending source line
 * underlined by formatSourceError.
 */
package com.dorsatec.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.MissingPropertyException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.syntax.SyntaxException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses groovy to compile and evaluate expressions and to interpolate ${...} placeholders
 */
public class ExpressionUtils {

    private static final Logger log = LoggerFactory.getLogger(ExpressionUtils.class);

    /**
     * Forwards every variable and property read to the resolver, except that "Now" in any case
     * returns DateUtils.now(); every write throws, so a script that assigns to an undeclared
     * variable fails.
     */
    public static class VariableResolverBinding extends Binding {
        private ValueResolver resolver;

        public VariableResolverBinding(ValueResolver resolver) {
              this.resolver = resolver;
        }

        public ValueResolver getResolver() {
            return resolver;
        }

        public void setResolver(ValueResolver resolver) {
            this.resolver = resolver;
        }

        public Object getVariable(String name) {
            if( name.equalsIgnoreCase("Now")) {
                return DateUtils.now();
            }

            return resolver.resolveVariable(name);
        }

        public void setVariable(String name, Object value) {
            throw new IllegalStateException("cannot update values in an expression");
        }

        /**
         * Only a MapValueResolver can list its variables; any other resolver throws.
         */
        public Map getVariables(){
            if( resolver instanceof MapValueResolver ) {
                return ((MapValueResolver) resolver).getMap();
            } else {
                throw new IllegalStateException("not implemented");
            }
        }

        @Override
        public Object getProperty(String property) {
            return resolver.resolveVariable(property);
        }

        @Override
        public void setProperty(String property, Object newValue) {
            throw new IllegalStateException("not implemented");
        }
    }

    private ExpressionUtils() {

    }

    /**
     * One GroovyClassLoader is created per parent loader and reused until it goes 24 hours without
     * access.
     */
    private static final LoadingCache<ClassLoader, GroovyClassLoader> classLoaderCache = CacheBuilder.newBuilder()
            .expireAfterAccess(24, TimeUnit.HOURS)
            .build(
                    new CacheLoader<ClassLoader, GroovyClassLoader>() {
                        public GroovyClassLoader load(ClassLoader classLoader) throws Exception {
                            return new GroovyClassLoader(classLoader);
                        }
                    });
    /**
     * Used by the precompile overloads that take no class loader.
     */
    private static GroovyClassLoader DEFAULT = new GroovyClassLoader();

    public static String interpolate(String expr) {
        // Placeholders are resolved from JVM system properties and DateUtils' resolver.
        CompositeListValueResolver resolver = new CompositeListValueResolver(new MapValueResolver(System.getProperties()), DateUtils.getValueResolver());
        return interpolate(expr,resolver);
    }

    public static String interpolate(String expr, Map params) {
        return interpolate(expr, new MapValueResolver(params));
	}

    /**
     * False when "${" opens while an earlier one is still open, or when the text ends with one
     * open: "${a}" is true, "${a" is false, and "${a${b}}" is false at the second "${". A stray
     * "}" is ignored, so "a}" is true.
     */
    public static boolean validate(String expr) {
        StringTokenizer tokenizer = new StringTokenizer(expr, "${}", true);

        String expected = null;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            if ("$".equals(token)) {
                String nextTok = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
                if ("{".equals(nextTok)) {
                    if( expected == null)
                        expected = "}";
                    else
                        return false;
                }
            } else {
                if (expected != null && expected.equals(token)) {
                    expected = null;
                }
            }
        }
        return expected == null;
    }

    /**
     * Compiles on a miss, keyed by the exact expression text.
     */
    private static final LoadingCache<String,Expression> expressionCache = CacheBuilder.newBuilder()
            .expireAfterAccess(24, TimeUnit.HOURS)
            .build(
                    new CacheLoader<String,Expression>() {
                        public Expression load(String s) throws Exception {
                            return compile(s);
                        }
                    });

    public static String interpolate(String string, ValueResolver values) {
        if(values == null) {
            // Without a resolver, every lookup resolves to null, so placeholders stay as written
            // unless they carry a default.
            values = new MapValueResolver(Collections.emptyMap());
        }

        if(Utils.isEmpty(string)) {
            return string;
        }

        StringTokenizer tokenizer = new StringTokenizer(string, "${}", true);

        String str = "";
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            if ("$".equals(token)) {
                String nextTok = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
                if ("{".equals(nextTok)) {
                    // Because $, { and } are delimiters, this body is everything up to the next
                    // one, e.g. "date:yyyy-MM-dd?none".
                    String expr = tokenizer.nextToken();
                    int indexOf = expr.indexOf("?");

                    String format = null;
                    String key = indexOf>-1 ? expr.substring(0,indexOf) : expr;
                    // optional date format after ':'
                    if( key.contains(":")) {
                        if (key.split(":").length > 1) {
                            format = key.substring(key.indexOf(":") + 1);
                        }
                        key = key.substring(0, key.indexOf(":"));
                    }
                    // A default applies only when '?' is not the first character; in the example
                    // above it is "none".
                    String nullValue = indexOf>0 ? expr.substring(indexOf+1,expr.length()) : null;

                    Object val = null;
                    // "a|b|c" tries each alternative in order and keeps the first non-null value.
                    for(String k : key.split("\\|")) {
                        val = _evaluate(k,values);
                        if( val != null) {
                            break;
                        }
                    }

                    if(val == null) {

                        if (indexOf > 0) {
                            str += nullValue;
                        } else {
                            // An unresolved placeholder with no default is written back unchanged,
                            // e.g. "${missing}" stays in the output.
                            str += "${" + expr + "}";
                        }
                    } else {
                        // The format is applied only to a Date or to a string DateUtils accepts as
                        // a date; if formatting throws, a warning is logged and the raw value is
                        // used.
                        if( !Utils.isEmpty(format) && (val instanceof Date || DateUtils.validateDate(val.toString()) )) {
                            try {
                                if ( val instanceof String ) {
                                    val = new SimpleDateFormat(format).format(DateUtils.getDate(val.toString()));
                                } else if ( val instanceof Date ) {
                                    val = new SimpleDateFormat(format).format(val);
                                }
                            } catch (Exception e) {
                                log.warn("Error formatting " + val + " with " + format);
                            }
                        }
                        str +=  val;
                    }

                    // Consumes the token after the body, expected to be '}'; if the string ends
                    // first, nextToken throws NoSuchElementException.
                    tokenizer.nextToken();
                } else {
                    // just a plain $ so output the token
                    str += token + nextTok;
                }
            } else {
                str += token;
            }
        }
        return str;
    }

    /**
     * A space, +, - or ( marks an expression: "a + b" is compiled (cached) and run, while
     * "user.name" is looked up as it stands.
     */
    private static Object _evaluate(String str, ValueResolver resolver) {
        Object val;
        if (StringUtils.containsAny(str, " +-(")) {
            val = expressionCache.getUnchecked(str).run(resolver);
        } else {
            val = resolver.resolveVariable(str);
        }
        return val;
    }

    /**
     * Always compiles (or reuses from the cache) whatever the text, and wraps any failure with the
     * text and the resolver.
     */
    public static Object evaluate(String str, ValueResolver resolver) {
        try {
            return expressionCache.getUnchecked(str).run(resolver);
        } catch(Exception e) {
            throw new RuntimeException("Error evaluating: "+str+" ("+resolver+")",e);
        }
    }

    /**
     * Compiled by the shared DEFAULT loader under the file name "script".
     */
    public static Expression compile(String expr) {
        return new Expression(precompile( new Object(), expr), expr);
    }

    public static Expression compile(String expr, ClassLoader classLoader) {
        return new Expression(precompile( new Object(), expr, classLoader, null), expr);
    }

    public static Expression compile(String expr, ClassLoader classLoader, String filename) {
        return new Expression(precompile( new Object(), expr, classLoader, filename), expr);
    }

    public static Class precompile(Object parent, String expr, ClassLoader classLoader) {
        return precompile( parent, expr, classLoader, "script");
    }

    public static Class precompile(Object parent, String expr, ClassLoader classLoader, String filename) {
        // Compiles with the cached GroovyClassLoader for the given parent, defaulting the file
        // name to "script".
        return precompile( classLoaderCache.getUnchecked(classLoader), expr , filename == null ? "script" : filename);
    }

    public static Class precompile(Object parent, String expr) {
        return precompile( parent, expr,  "script");
    }

    public static Class precompile(Object parent, String expr, String filename) {
        return precompile( DEFAULT, expr,  filename == null ? "script" : filename);
    }

    /**
     * Errors are translated: the first syntax error is reported with its line, its column and the
     * source underlined; a compile failure with no recorded errors is rethrown as is;
     * missing-property and other Groovy runtime errors are wrapped.
     */
    public static Class precompile(GroovyClassLoader classLoader, String expression, String filename) {
        try {
            return classLoader.parseClass(expression, filename);
        } catch (MultipleCompilationErrorsException mcee) {
            int count = mcee.getErrorCollector().getErrorCount();
            if( count > 0 ) {
                SyntaxException se =  mcee.getErrorCollector().getSyntaxError( 0 );
                throw new RuntimeException( "Syntax error in expression at line number: " + se.getLine() + " and column: " + se.getStartColumn() + "." + se.getOriginalMessage()  + System.lineSeparator() +
                    formatSourceError( expression, se.getLine() - 1, se.getStartColumn() ), se );
            } else {
                throw mcee;
            }
        } catch (MissingPropertyException mpe) {
            throw new RuntimeException(  "Property : " + mpe.getProperty() + " not defined in expression. Original message: " + mpe.getMessage(), mpe );
        } catch( GroovyRuntimeException ge ) {
            throw new RuntimeException( ge.getMessage(), ge );
        }

    }

    public static String formatSourceError(String scriptSource, int lineIndex) {
        return formatSourceError(scriptSource,lineIndex,-1);
    }

    /**
     * Inserts a marker line below the error line: for source "x = 1" then "  y = (" with lineIndex
     * 1 and column 7, the indent is 2, the marker is 7 wide, and the caret goes at index min(6, 6)
     * = 6, under "(". With no column, carets run from 2 to 6 under "y = (". A lineIndex beyond the
     * source returns the source unchanged.
     */
    public static String formatSourceError(String scriptSource, int lineIndex, int columnNumber) {
        if ( Is.empty( scriptSource ) )
            return "Source not available";

        List<String> sourceCode = new ArrayList<>( Arrays.asList( scriptSource.split( System.lineSeparator() ) ) );

        if( sourceCode.size() <= lineIndex )
            return scriptSource;

        String errorLine = sourceCode.get( lineIndex );
        int underlineLength = errorLine.trim().length();
        // Counts the leading whitespace, which is where a full underline starts.
        int underlineBeginAt = errorLine.length() - errorLine.replaceAll( "^\\s+", "" ).length();

        char[] underline = new char[ underlineBeginAt + underlineLength ];
        Arrays.fill( underline, ' ' );

        if( columnNumber >= 0 ) {
            // Groovy's columns start at 1; an error after the last character marks the last one.
            int start = Math.min( columnNumber - 1, underline.length - 1 );
            Arrays.fill( underline, start, start+1, '^' );
        } else {
            Arrays.fill( underline, underlineBeginAt, underline.length, '^' );
        }

        sourceCode.add( lineIndex+1, String.valueOf( underline ) );

        return String.join( System.lineSeparator(), sourceCode.toArray( new String[0] ) );
    }

    /**
     * Collects the names that interpolation asks for, in order and with repeats, by answering each
     * with "". As "" is not null, "${a|b}" records only "a". Any exception stops the collection
     * silently and returns what was gathered so far.
     */
    public static List<String> getVariables(String expression) {
	    final List vars = new ArrayList();
        try {
            interpolate(expression, new ValueResolver() {
                @Override
                public Object resolveVariable(String key) {
                    vars.add(key);
                    return "";
                }
            });
        } catch (Exception e) {
        }
        return vars;
    }

    /**
     * Returns "" when the expression compiles, otherwise the error's message.
     */
    public static String validateCompiled(String expr) {
        try {
            compile(expr);
            return "";
        } catch (Throwable e ) {
            return e.getMessage();
        }
    }

    /**
     * A resolver that answers every name with the same value.
     */
    public static ValueResolver singleValue(final Object val) {
        return new ValueResolver() {
            public Object resolveVariable(String key) {
                return val;
            }
        };
    }
}
