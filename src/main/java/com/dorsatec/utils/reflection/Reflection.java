/*
 * Static entry point to the reflection wrappers. ClassWrapper and MethodWrapper instances are
 * cached per Class and per Method in two concurrent maps, and field and named-method lookups go
 * through the cached ClassWrapper of the owning class. The remaining helpers forward to the
 * same-named static methods of com.dorsatec.utils.Reflection.
 */
package com.dorsatec.utils.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Reflection {

  private static final Map<Class, ClassWrapper> classes = new ConcurrentHashMap<Class, ClassWrapper>();
  private static final Map<Method, MethodWrapper> methods = new ConcurrentHashMap<Method, MethodWrapper>();

  public static ClassWrapper getClazz(Object o) {
    return getClazz(o.getClass());
  }

  /**
   * Builds a ClassWrapper on first request and reuses it afterwards; nothing here removes entries,
   * so every class seen stays referenced by the map.
   */
  public static ClassWrapper getClazz(Class clazz) {
    ClassWrapper wrapper = classes.get(clazz);
    if (wrapper == null) {
      classes.put(clazz, wrapper = new ClassWrapper(clazz));
    }
    return wrapper;
  }

  /**
   * Keyed by Method equality, so two Method objects for the same declared method share one
   * wrapper.
   */
  public static MethodWrapper getMethod(Method m) {
    MethodWrapper wrapper = methods.get(m);
    if (wrapper == null) {
      methods.put(m, wrapper = new MethodWrapperImpl(m));
    }
    return wrapper;
  }

  public static MethodWrapper getMethod(Class clazz, String name) {
    return getClazz(clazz).getMethod(name);
  }

  public static FieldWrapper getField(Field field) {
    // Looks the field up through the class that declares it, so an inherited field resolves
    // against its superclass's wrapper.
    return getClazz(field.getDeclaringClass()).getField(field);
  }

  public static FieldWrapper getField(Class clazz, Class<? extends Annotation> annot) {
    return getClazz(clazz).getField(annot);
  }

  public static List<FieldWrapper> getFields(Class clazz) {
    return getClazz(clazz).getFields();
  }

  public static List<FieldWrapper> getFields(Class clazz, Class<? extends Annotation> annot) {
    return getClazz(clazz).getFields(annot);
  }

  public static <T> T getAnnotation(Class<? extends T> annot, Class clazz) {
    // Returns null when the class carries no such annotation; the cast to T is unchecked.
    if (clazz.getAnnotation(annot) != null) {
      return (T) clazz.getAnnotation(annot);
    }
    return null;
  }

  public static FieldWrapper getField(Class clazz, String name) {
    return getClazz(clazz).getField(name);
  }

  public static void invokeMethods(Object object, Class<? extends Annotation> annot) {
    com.dorsatec.utils.Reflection.invokeMethods(object, annot);
  }

  public static <T> T create(Class<? extends T> clazz, Object... args) {
    return com.dorsatec.utils.Reflection.create(clazz, args);
  }

  public static Class forName(String name) {
    return com.dorsatec.utils.Reflection.forName(name);
  }

  public static Class safeForName(String classPath) {
    return com.dorsatec.utils.Reflection.safeForName(classPath);
  }

}
