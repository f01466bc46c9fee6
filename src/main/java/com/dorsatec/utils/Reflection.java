/*
 * Static reflection helpers for loading classes, building objects from text definitions or
 * argument lists, reading and writing fields, finding annotated members and invoking methods. Most
 * lookups start at the given class and walk up through its superclasses, so subclass members come
 * before inherited ones. Checked reflection errors are mostly wrapped in RuntimeException, while a
 * RuntimeException thrown by the invoked code is rethrown unchanged. Higher-level calls build on
 * lower ones: getMethod feeds getAccessor and getSetter, which in turn decide whether
 * getValueByAccessor and setValue go through a method or the raw field. The only static state is
 * the logger and the wrapper-type set built at class initialization.
 */
package com.dorsatec.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"unchecked", "rawtypes"})
public class Reflection {
    private static final Logger log = LoggerFactory.getLogger(Reflection.class);
    // Private constructor: the class has only static members and is not meant to be instantiated.
    private Reflection() {
    }
    // Built once at class initialization and read only by isPrimitive; membership is by exact
    // class, so subclasses of the listed types do not match.
    private static final HashSet<Class<?>> WRAPPER_TYPES = getWrapperTypes();
    // Adds a URL to the system class loader at run time by calling URLClassLoader's addURL
    // reflectively, so classes under that URL become loadable through forName.
    public static void addClassPathURL(URL url) {
        // If the system class loader is not a URLClassLoader, this cast throws ClassCastException
        // before the try block is reached.
        URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Class sysclass = URLClassLoader.class;
        try {
            Method method = sysclass.getDeclaredMethod("addURL", URL.class);
            // addURL is protected, so access checks must be lifted before it can be invoked.
            method.setAccessible(true);
            method.invoke(sysloader, url);
        } catch (Throwable t) {
            throw new RuntimeException("Error, could not add URL to system classloader");
        }
    }

    // Returns the first method declared directly on clazz with that name, matching by name only:
    // parameter types, overloads and inherited methods are ignored, and null means no declared
    // method has that name.
    public static Method getMethod(Class clazz, String name) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        return null;
    }

    // Loads classname with Class.forName and calls its no-argument constructor; clazz only fixes
    // the return type, and any failure comes back as a RuntimeException wrapping the cause.
    public static <T> T create(Class<T> clazz, String classname) {
        try {
            return (T) Class.forName(classname).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Same as the three-argument form without a resolver, so "${...}" arguments are converted as
    // plain text.
    public static <T> T construct(Class<T> clazz, String definition) {
        return construct(clazz, definition, null);
    }

    /**
     * Builds an instance from a definition such as "Name(arg1,arg2)". Names without a package
     * are resolved against the package of clazz; "${...}" arguments are evaluated with the resolver.
     */
    public static <T> T construct(Class<T> clazz, String definition, ValueResolver resolver) {
        String name;
        String args;
        // Example: for "Pool(10,${size})" with clazz in package com.x, index is 4, name becomes
        // "com.x.Pool" and args "10,${size}"; a definition without "(" is treated as a bare class
        // name.
        int index = definition.indexOf("(");
        if (index == -1) {
            if (!definition.contains(".")) {
                definition = clazz.getPackage().getName() + "." + definition;
            }
            // Calls the varargs create with no arguments, which selects the public no-argument
            // constructor.
            return (T) Reflection.create(Reflection.forName(definition));
        }
        name = definition.substring(0, index);
        // The last character is dropped on the assumption that the definition ends with ")";
        // arguments cannot contain commas, since the split below breaks on every comma.
        args = definition.substring(index + 1, definition.length() - 1);

        if (!name.contains(".")) {
            name = clazz.getPackage().getName() + "." + name;
        }

        // The empty check is needed because "".split(",") yields one empty string, which would
        // look like a single argument.
        String[] arg = args.isEmpty() ? new String[0] : args.split(",");
        if (arg.length == 0) {
            return (T) Reflection.create(Reflection.forName(name));
        }
        // Takes the first public constructor whose parameter count equals the argument count,
        // without checking types, so among constructors of equal arity the order of
        // getConstructors decides; if none matches, null is returned.
        for (Constructor constructor : Reflection.forName(name).getConstructors()) {
            if (constructor.getParameterTypes().length == arg.length) {
                Object[] converted = new Object[arg.length];
                for (int i = 0; i < arg.length; i++) {
                    if ((resolver != null) && arg[i].startsWith("${")) {
                        // Strips "${" and the final character and evaluates the inner text with
                        // the resolver; the result is passed on as is, not converted to the
                        // parameter type.
                        converted[i] = ExpressionUtils.evaluate(arg[i].substring(2, arg[i].length() - 1), resolver);
                    } else {
                        // ConvertUtils turns the text into the parameter's declared type, e.g.
                        // "10" becomes the int 10 for an int parameter.
                        converted[i] = ConvertUtils.convert(arg[i], constructor.getParameterTypes()[i]);
                    }
                }
                return (T) Reflection.construct(constructor, converted);
            }
        }
        return null;
    }


    // Reads a field whatever its access modifier by lifting access checks temporarily; any read
    // failure yields null, so a null result can also mean the field simply holds null.
    public static Object getValue(Field field, Object object) {
        boolean isAccessible = field.isAccessible();
        field.setAccessible(true);
        Object value;
        try {
            value = field.get(object);
        } catch (Exception e) {
            return null;
        }
        // Restores the previous accessibility flag after a successful read.
        field.setAccessible(isAccessible);
        return value;
    }

    // Prefers a getter named after the field (getX, then isX) on the declaring class and falls
    // back to a direct field read when neither exists.
    public static Object getValueByAccessor(Field field, Object object) {
        Method m = Reflection.getAccessor(field);
        if (m == null) {
            return getValue(field, object);
        }
        return Reflection.invoke(m, object);
    }

    // Writes through a setter named setX on the declaring class when one exists, otherwise sets
    // the field directly; the setter is found by name alone, so its parameter type must accept
    // val.
    public static void setValue(Field field, Object object, Object val) {
        Method setter = getSetter(field);
        if (setter == null) {
            boolean isAccessible = field.isAccessible();
            field.setAccessible(true);
            try {
                field.set(object, val);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Could not set field value " + field + " to " + val);
            } finally {
                // The finally restores the accessibility flag even when set fails.
                field.setAccessible(isAccessible);
            }
        } else {
            Reflection.invoke(setter, object, val);
        }
    }


    // Collects fields carrying annot from clazz and every superclass, private ones included, in
    // subclass-first order.
    public static List<Field> getFields(Class clazz, Class<? extends Annotation> annot) {
        List<Field> fields = new ArrayList<Field>();
        Class currentClazz = clazz;
        while (currentClazz != null) {
            for (Field field : currentClazz.getDeclaredFields()) {
                if (field.getAnnotation(annot) != null) {
                    fields.add(field);
                }
            }
            currentClazz = currentClazz.getSuperclass();
        }
        return fields;
    }

    // Same walk without the annotation filter, so every declared field of the hierarchy is
    // returned, static and synthetic ones included.
    public static List<Field> getFields(Class clazz) {
        List<Field> fields = new ArrayList<Field>();
        Class currentClazz = clazz;
        while (currentClazz != null) {
            fields.addAll(Arrays.asList(currentClazz.getDeclaredFields()));
            currentClazz = currentClazz.getSuperclass();
        }
        return fields;
    }


    // Checks only methods declared on clazz itself, and only annotations placed directly on the
    // method.
    public static List<Method> getMethods(Class clazz, Class<? extends Annotation> annot) {
        List<Method> methods = new ArrayList<Method>();
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getAnnotation(annot) != null) {
                methods.add(method);
            }
        }
        return methods;
    }

    // Unlike getMethods(Class, Class), this covers superclass methods and also matches methods
    // whose annotations are meta-annotated with annot, through hasAnnotation.
    public static List<Method> getMethodsDeep(Class clazz, Class<? extends Annotation> annot) {
        List<Method> methods = new ArrayList<Method>();
        for (Method method : getMethods(clazz)) {
            if (hasAnnotation(method, annot)) {
                methods.add(method);
            }
        }
        return methods;
    }

    public static List<Constructor> getConstructors(Class clazz) {
        return Arrays.asList(clazz.getConstructors());
    }

    // Returns the first field carrying annot, searching clazz before its superclasses; null when
    // none has it.
    public static Field getField(Class clazz, Class<? extends Annotation> annot) {
        Class currentClazz = clazz;
        while (currentClazz != null) {
            for (Field field : currentClazz.getDeclaredFields()) {
                if (field.getAnnotation(annot) != null) {
                    return field;
                }
            }
            currentClazz = currentClazz.getSuperclass();
        }
        return null;
    }

    public static Field getField(Class clazz, String name) {
        return getField(clazz, name, true); // Default is case sensitive
    }
    // Matches by exact name or, with caseSensitive false, ignoring case, e.g. "userid" finds a
    // field named userId; a subclass field wins over a same-named superclass field.
    public static Field getField(Class clazz, String name, boolean caseSensitive) {
        Class currentClazz = clazz;
        while (currentClazz != null) {
            for (Field field : currentClazz.getDeclaredFields()) {
                if ((caseSensitive && field.getName().equals(name)) ||
                    ((!caseSensitive && field.getName().equalsIgnoreCase(name)))) {
                    return field;
                }
            }
            currentClazz = currentClazz.getSuperclass();
        }
        return null;
    }

    // Looks the method up by name among those declared on the object's runtime class, not its
    // superclasses; a name with no match ends in a RuntimeException from the invoke overload
    // below.
    public static Object invoke(String method, Object object, Object... params) {
        Method m = Reflection.getMethod(object.getClass(), method);
        return invoke(m, object, params);
    }

    public static Object invoke(Method method, Object object, Object... params) {
        try {
            // A method without parameters is called with no arguments, so any params passed are
            // ignored rather than causing an argument-count error.
            if ((method.getParameterTypes() == null) || (method.getParameterTypes().length == 0)) {
                return method.invoke(object);
            } else {
                return method.invoke(object, params);
            }
        } catch (InvocationTargetException e) {
            Throwable target = e.getTargetException();
            // A RuntimeException thrown inside the target is rethrown unchanged so callers can
            // catch the original type; checked ones are wrapped below with the method and
            // arguments in the message.
            if (target instanceof RuntimeException) {
                throw (RuntimeException) target;
            }
            String paramString = "";
            try {
                // Rendering the parameters is best effort: if it fails, the message is built
                // without them.
                paramString = " - " + Utils.toString(params);
            } catch (Exception e1) {
            }
            throw new RuntimeException(method + paramString + ":" + target, target);
        } catch (Exception e) {
            // Other failures, such as IllegalAccessException or IllegalArgumentException for wrong
            // argument types, are wrapped with the method and arguments in the message.
            String paramString = "";
            try {
                paramString = " - " + Utils.toString(params);
            } catch (Exception e1) {
            }
            throw new RuntimeException(method + paramString + ":" + e.getMessage(), e);
        }
    }

    // Finds the first method of that name declared on clazz and calls it with no target object, so
    // the method must be static.
    public static Object invokeStatic(Class clazz, String method, Object... params) {
        Method m = Reflection.getMethod(clazz, method);
        return Reflection.invokeStatic(m, params);
    }

    public static Object invokeStatic(Method method, Object... params) {
        try {
            if (method.getParameterTypes().length == 0) {
                // A null argument array is how a parameterless method is called here.
                return method.invoke(null, (Object[]) null);
            } else {
                return method.invoke(null, params);
            }
        } catch (InvocationTargetException e) {
            Throwable target = e.getTargetException();
            if (target instanceof RuntimeException) {
                throw (RuntimeException) target;
            } else {
                String paramString = "";
                try {
                    paramString = " - " + Utils.toString(params);
                } catch (Exception e1) {
                }
                throw new RuntimeException(method + paramString + ":" + target, target);
            }

        } catch (Exception e) {
            // Reflection errors are wrapped without an added message, unlike in invoke.
            throw new RuntimeException(e);
        }
    }

    /**
     * Invokes all methods on the object that are annotated with the specified annotation.
     */
    public static boolean invokeMethods(Object o, Class<? extends Annotation> annot) {
        // A null object invokes nothing and reports false.
        if (o == null) return false;
        Class clazz = o.getClass();
        List<Method> methods = new ArrayList<Method>();
        while (clazz != null) {
            methods.addAll(getMethods(clazz, annot));
            clazz = clazz.getSuperclass();
        }
        for (Method method : methods) {
            Reflection.invoke(method, o);
        }
        // True when at least one annotated method was found and invoked.
        return !methods.isEmpty();
    }

    /**
     * Runs the method annotated with the specified annotation. Only one method should be
     * annotated with the annotation.
     *
     * @param o      the object whose method will be invoked
     * @param annot  run the method(s) annotated with this annotation
     */
    public static Object invokeMethod(Object o, Class<? extends Annotation> annot, Logger logger) {
        // Only methods declared on the runtime class are searched, so an annotated method
        // inherited from a superclass is not found and the call returns null.
        Class clazz = o.getClass();
        List<Method> methods = getMethods(clazz, annot);
        if ((methods != null) && !methods.isEmpty()) {
            // Zero matches return null; two or more are rejected before anything runs.
            if (methods.size() > 1) throw new RuntimeException("More than 1 method with " + annot.getSimpleName() + " on " + o);
            logger.debug("Invoking {}", toString(methods.get(0)));
            return Reflection.invoke(methods.get(0), o);
        }
        return null;
    }

    public static Object invokeMethod(Object o, Class<? extends Annotation> annot) {
        return invokeMethod(o, annot, log);
    }

    // Renders e.g. "Service.start": the simple name of the declaring class plus the method name,
    // without parameters.
    public static String toString(Method m) {
        return m.getDeclaringClass().getSimpleName() + "." + m.getName();
    }

    // Picks a public constructor compatible with the runtime types of params; e.g.
    // create(Foo.class, 5, null) gives types {Integer, null}, which matches Foo(int, String) since
    // Integer unboxes to int and null matches any type.
    public static <T> T create(Class<? extends T> clazz, Object... params) {
        if (clazz == null) throw new IllegalStateException("Clazz parameter cannot be null");
        Constructor constructor = Reflection.getConstructor(clazz, getClassTypes(params));
        // Without a match, the error lists the argument types that were tried.
        if (constructor == null)
            throw new IllegalStateException("No matching constructor found: " + clazz.getName() + ": " + Utils.toString(getClassTypes(params)));
        return (T) construct(constructor, params);
    }

    // Returns the first public constructor whose parameter count equals params.length and whose
    // parameter types accept each non-null entry, autoboxing allowed; null when none fits.
    public static Constructor getConstructor(Class clazz, Class... params) {
        try {
            for (Constructor constructor : clazz.getConstructors()) {
                boolean match = true;
                if ((params != null) || (constructor.getParameterTypes().length == 0)) {
                    if (params.length == constructor.getParameterTypes().length) {
                        for (int i = 0; i < constructor.getParameterTypes().length; i++) {
                            // A null entry in params matches any parameter type, primitives
                            // included.
                            if ((params[i] != null) && !ClassUtils.isAssignable(params[i], constructor.getParameterTypes()[i], true)) {
                                match = false;
                            }
                        }
                        if (match) {
                            return constructor;
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Lists the annotation types on clazz plus, recursively, the annotations found on those
    // annotation types.
    public static List<Class> getAnnotations(Class clazz) {
        List<Class> list = new ArrayList<Class>();
        for (Annotation annot : clazz.getAnnotations()) {
            // Types from java.lang.annotation are skipped; Retention and Documented are annotated
            // with themselves, so following them would recurse without end.
            if (annot.annotationType().getName().startsWith("java.lang.annotation")) continue;
            // The duplicate check only sees types already in this list; a meta-annotation reached
            // through two different annotations can still appear twice.
            if (list.contains(annot.annotationType())) continue;
            list.add(annot.annotationType());
            list.addAll(getAnnotations(annot.annotationType()));
        }
        return list;
    }

    // Same expansion for annotations placed on a method; the nested step uses the Class overload.
    public static List<Class> getAnnotations(Method method) {
        List<Class> list = new ArrayList<Class>();
        for (Annotation annot : method.getAnnotations()) {
            if (annot.annotationType().getName().startsWith("java.lang.annotation")) continue;
            if (list.contains(annot.annotationType())) continue;
            list.add(annot.annotationType());
            list.addAll(getAnnotations(annot.annotationType()));
        }
        return list;
    }

    // True when has is on the method directly or as a meta-annotation of one of its annotations.
    public static boolean hasAnnotation(Method method, Class<? extends Annotation> has) {
        return getAnnotations(method).contains(has);
    }

    // Searches clazz's annotations and their meta-annotations, then recurses into the superclass
    // chain and every implemented interface; a null class, reached above Object or from an
    // interface, ends that branch.
    public static boolean hasAnnotation(Class clazz, Class<? extends Annotation> has) {
        if (clazz == null) return false;
        for (Annotation annot : clazz.getAnnotations()) {
            if (annot.annotationType().getName().startsWith("java.lang.annotation")) continue;
            if (annot.annotationType().equals(has)) return true;
            if (hasAnnotation(annot.annotationType(), has)) return true;
        }
        if (hasAnnotation(clazz.getSuperclass(), has)) return true;
        for (Class interFace : clazz.getInterfaces()) {
            if (hasAnnotation(interFace, has)) return true;
        }
        return false;
    }

    // Returns the first element of list that is an instance of the annotation type, or null.
    public static <T> T getAnnotation(Class<? extends T> annot, Annotation[] list) {
        for (Annotation item : list) {
            if (annot.isInstance(item)) return (T) item;
        }
        return null;
    }

    // Declared methods of clazz followed by those of each superclass up to Object; an overridden
    // method appears once per class that declares it.
    public static List<Method> getMethods(Class clazz) {
        if (clazz == null) return Collections.emptyList();
        List<Method> list = new ArrayList<Method>();
        list.addAll(Arrays.asList(clazz.getDeclaredMethods()));
        list.addAll(getMethods(clazz.getSuperclass()));
        return list;
    }

    public static Class forName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    // Same lookup as forName, but an unknown class comes back as null instead of an exception.
    public static Class safeForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // Returns clazz's annotation of type annot, or null when absent.
    public static <T> T getAnnotation(Class<? extends T> annot, Class clazz) {
        if (clazz.getAnnotation(annot) != null) return (T) clazz.getAnnotation(annot);
        return null;
    }


    // Null arguments map to a null type, which getConstructor treats as a wildcard.
    public static Class[] getClassTypes(Object... args) {
        // A null varargs array gives no types, which selects a no-argument constructor in
        // getConstructor.
        if (args == null) return new Class[0];
        Class[] classes = new Class[args.length];
        for (int i=0; i< args.length; i++) {
            classes[i] = (args[i] == null) ? null : args[i].getClass();
        }
        return classes;
    }

    /**
     * Get all the implemented interface and parent classes for the specified class.
     * This list is deeply recursive.
     */
    public static List<Class> getAllDeepSuper(Class clazz) {
        // A set drops classes reached by more than one path, so the returned order is unspecified.
        Set<Class> list = new HashSet<Class>();
        for (Class clz : getAllSuper(clazz)) {
            list.add(clz);
            list.addAll(getAllDeepSuper(clz));
        }
        return new ArrayList<Class>(list);
    }

    // Direct interfaces of clazz followed by its whole superclass chain ending at Object;
    // interfaces of superclasses are picked up only through getAllDeepSuper's recursion.
    public static List<Class> getAllSuper(Class clazz) {
        List<Class> list = new ArrayList<Class>();
        list.addAll(Arrays.asList(clazz.getInterfaces()));
        Class superClass = clazz.getSuperclass();
        while (superClass != null) {
            list.add(superClass);
            superClass = superClass.getSuperclass();
        }
        return list;
    }
    // Builds the getter name by upper-casing the first letter, e.g. field "active" gives
    // "getActive" then "isActive", searching only the declaring class by name.
    public static Method getAccessor(Field field) {
        String name = field.getName();
        name = name.substring(0, 1).toUpperCase() + name.substring(1, name.length());
        Method m = Reflection.getMethod(field.getDeclaringClass(), "get" + name);
        if (m == null) {
            m = Reflection.getMethod(field.getDeclaringClass(), "is" + name);
        }
        return m;
    }
    // For name "count" returns the first method named "setCount" declared on clazz, whatever its
    // parameters; null when absent.
    public static Method getSetter(Class clazz, String name) {
        name = name.substring(0, 1).toUpperCase() + name.substring(1, name.length());
        return   Reflection.getMethod(clazz, "set" + name);
    }
    public static Method getSetter(Field field) {
        return getSetter(field.getDeclaringClass(), field.getName());
    }

    /**
     * In the case where the target exception in an invocation exception is not a runtime exception we
     * still might need to be able to generate a runtime exception so let's do it.
     */
    public static <T> T construct(Constructor<T> constructor, Object... args) {
        try {
            return constructor.newInstance(args);
        } catch(InvocationTargetException e) {
            if (e.getTargetException() instanceof RuntimeException) {
                throw (RuntimeException) e.getTargetException();
            }
            throw new RuntimeException("Error constructing: " + constructor, e);
        } catch (Exception e) {
            // Runtime exceptions raised by newInstance itself, such as IllegalArgumentException
            // for wrong argument types, pass through unchanged; checked ones like
            // InstantiationException are wrapped with the arguments in the message.
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new RuntimeException("Error constructing: " + constructor + ":" + Utils.toString(args), e);
        }
    }

    // Decides whether a field counts as a data field: three reserved names, names starting with
    // "_", names containing "$" such as the synthetic this$0 of inner classes, and static fields
    // are excluded; access modifiers are not checked.
    public static boolean isPublic(Field field) {
        if ("serialVersionUID".equals(field.getName()) || "default_interceptor".equals(field.getName()) ||
                "handler".equals(field.getName())) return false;
        if (field.getName().startsWith("_")) return false;
        if (field.getName().contains("$")) return false;
        return !Modifier.isStatic(field.getModifiers());
    }

    // True for primitive types and for the listed wrapper classes, which here also include String,
    // Enum and Void.
    public static boolean isPrimitive(Class<?> clazz) {
        return clazz.isPrimitive() || WRAPPER_TYPES.contains(clazz);
    }

    private static HashSet<Class<?>> getWrapperTypes() {
        HashSet<Class<?>> ret = new HashSet<Class<?>>();
        ret.add(String.class);
        ret.add(Enum.class);
        ret.add(Boolean.class);
        ret.add(Character.class);
        ret.add(Byte.class);
        ret.add(Short.class);
        ret.add(Integer.class);
        ret.add(Long.class);
        ret.add(Float.class);
        ret.add(Double.class);
        ret.add(Void.class);
        return ret;
    }

    // Copies map entries onto same-named fields of object, trying an exact name match first and
    // then a case-insensitive one; keys without a matching field are skipped.
    public static void load(Object object, Map<String, ?> fields) {
        Class clz = object.getClass();
        for (String field : fields.keySet()) {
            Field fld = getField(clz, field);
            if (fld == null) fld = getField(clz, field, false);
            if (fld == null) continue;
            // Converts the value to the field's type, e.g. "42" to 42 for an int field, then
            // setValue uses setX when one exists.
            Object v = ConvertUtils.convert(fields.get(field), fld.getType());
            Reflection.setValue(fld, object, v);
        }
    }

    /**
     * Get the name of the callee of the callee.
     */
    public static String getCallee() {
        // Index 0 is getCallee itself and index 1 its caller, so the search starts at the caller's
        // caller.
        StackTraceElement[] trace = new Exception().getStackTrace();
        for (int i = 2; i < trace.length; i++) {
            // Frames whose class name contains "groovy.runtime" or "$" (inner, anonymous or
            // generated classes) are passed over, so the first plainly named class is reported,
            // e.g. "OrderService.save".
            if (trace[i].getClassName().contains("groovy.runtime")) continue;
            if (trace[i].getClassName().contains("$")) continue;
            String clz = trace[i].getClassName();
            clz = clz.substring(clz.lastIndexOf('.') + 1, clz.length());
            return clz + "." + trace[i].getMethodName();
        }
        // Returned when every remaining frame was skipped.
        return "Unknown";
    }
}
