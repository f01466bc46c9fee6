/*
 * Caches reflection data for one class: its public constructors, plus the declared fields and
 * methods of the class and of each superclass below Object, private members included. Lookups scan
 * these lists in order, subclass members before superclass ones, and return the first match, so an
 * overriding method is found before the one it overrides. create picks a constructor by the
 * runtime types of its arguments, and toMap reads field values through the field wrappers.
 */
package com.dorsatec.utils.reflection;

import com.dorsatec.utils.Utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class ClassWrapper<T> extends Base {
  private Class<?> clazz;
  private List<FieldWrapper> fields = new CopyOnWriteArrayList<>();
  private List<MethodWrapper> methods = new CopyOnWriteArrayList<>();
  private List<ConstructorWrapper<T>> constructors = new CopyOnWriteArrayList<>();

  public ClassWrapper(Class clazz) {
    super(clazz);
    this.clazz = clazz;
    for (Constructor constructor : clazz.getConstructors()) {
      constructors.add(new ConstructorWrapper(constructor));
    }
    Class currentClazz = clazz;
    while (currentClazz != null && currentClazz != Object.class) {
      for (Field field : currentClazz.getDeclaredFields()) {
        fields.add(new FieldWrapper(this, field));
      }
      for (Method method : currentClazz.getDeclaredMethods()) {
        methods.add(new MethodWrapperImpl(method));
      }
      currentClazz = currentClazz.getSuperclass();
    }
  }

  /**
   * Returns the first public constructor whose parameters accept the given types, or null.
   */
  public ConstructorWrapper getConstructor(Class... params) {
    for (ConstructorWrapper wrapper : constructors) {
      if (wrapper.matches(params))
        return wrapper;
    }
    return null;
  }


  public List<FieldWrapper> getFields(Class<? extends Annotation> annot) {
    List<FieldWrapper> fields = new ArrayList<>();
    for (FieldWrapper field : this.fields) {
      if (field.hasAnnotation(annot)) {
        fields.add(field);
      }
    }
    return fields;
  }

  public FieldWrapper getField(Class<? extends Annotation> annot) {
    for (FieldWrapper field : fields) {
      if (field.hasAnnotation(annot)) {
        return field;
      }
    }
    return null;
  }

  /**
   * Matches by identity first, then falls back to a case-insensitive name lookup.
   */
  public FieldWrapper getField(Field field) {
    for (FieldWrapper fld : fields) {
      if (fld.field == field)
        return fld;
    }
    return getField(field.getName());
  }

  public FieldWrapper getField(String field) {
    for (FieldWrapper fld : fields) {
      if (fld.field.getName().equalsIgnoreCase(field))
        return fld;
    }

    // With no real field, a method named set plus the capitalised name, taking any parameters,
    // produces a virtual field; for example "age" is found through setAge.
    MethodWrapper setter = getMethod("set" + FieldWrapper.name(field));
    if (setter != null)
      return new VirtualFieldWrapper(this, field);
    return null;
  }

  /**
   * Returns the internal list, not a copy, so changes by a caller affect later lookups.
   */
  public List<FieldWrapper> getFields() {
    return fields;
  }

  public List<MethodWrapper> getMethods(Class<? extends Annotation> annot) {
    List<MethodWrapper> methods = new ArrayList<>();
    for (MethodWrapper method : this.methods) {
      if (method.hasAnnotation(annot))
        methods.add(method);
    }
    return methods;
  }

  public MethodWrapper getMethod(String name, Class... args) {
    for (MethodWrapper method : methods) {
      if (method.getName().equals(name) && method.matches(args))
        return method;
    }
    return null;
  }

  /**
   * Ignores parameters, so among overloads the first one listed wins.
   */
  public MethodWrapper getMethod(String name) {
    for (MethodWrapper method : methods) {
      if (method.getName().equals(name))
        return method;
    }
    return null;
  }

  /**
   * Invokes every method carrying the annotation, in list order, and reports whether there was at
   * least one.
   */
  public boolean invokeMethods(Object o, Class<? extends Annotation> annot) {
    boolean invoked = false;
    for (MethodWrapper method : methods) {
      if (method.hasAnnotation(annot)) {
        method.invoke(o);
        invoked = true;
      }
    }
    return invoked;
  }

  /**
   * Null means either that no method carries the annotation or that the first such method returned
   * null.
   */
  public Object invokeMethod(Object o, Class<? extends Annotation> annot) {
    for (MethodWrapper method : methods) {
      if (method.hasAnnotation(annot)) {
        return method.invoke(o);
      }
    }
    return null;
  }

  public static String toString(Method m) {
    return m.getDeclaringClass().getSimpleName() + "." + m.getName();
  }

  /**
   * Null arguments match any parameter type, so among overloads the first compatible constructor
   * listed is used. When nothing matches, it throws IllegalStateException naming the class and the
   * argument types.
   */
  public T create(Object... params) {
    Class[] types = getClassTypes(params);
    for (ConstructorWrapper<T> wrapper : constructors) {
      if (wrapper.matches(types))
        return wrapper.create(params);
    }
    throw new IllegalStateException("No matching constructor found: " + clazz.getName() + ": " + Utils.toString(getClassTypes(params)));
  }

  public static Class[] getClassTypes(Object... args) {
    // A null array, as from create((Object[]) null), yields no types and so matches only a
    // no-argument constructor.
    if (args == null)
      return new Class[0];
    Class[] classes = new Class[args.length];
    for (int i = 0; i < args.length; i++) {
      // A null argument has a null type, which ConstructorWrapper.matches takes as any type.
      classes[i] = args[i] == null ? null : args[i].getClass();
    }
    return classes;
  }

  public Class getClazz() {
    return clazz;
  }

  public List<MethodWrapper> getMethods() {
    return methods;
  }

  public List<ConstructorWrapper<T>> getConstructors() {
    return constructors;
  }

  public Map<String, Object> toMap(T instance) {
    return toMap(instance, (f) -> true);
  }

  /**
   * Keys are plain field names. A superclass field that shares its name with a subclass field
   * comes later in the list, so its value replaces the subclass value in the map.
   */
  public Map<String, Object> toMap(T instance, Function<Field, Boolean> predicate) {
    Map<String, Object> map = new HashMap<>();
    getFields().forEach((fld) -> {
      if (predicate.apply(fld.field)) {
        map.put(fld.getName(), fld.get(instance));
      }
    });
    return map;
  }
}
