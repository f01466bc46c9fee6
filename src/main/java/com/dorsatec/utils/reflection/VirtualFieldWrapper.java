/*
 * Describes a property known only by name and reached through its setter; its type and generic
 * arguments come from the setter's first parameter.
 */
package com.dorsatec.utils.reflection;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class VirtualFieldWrapper extends FieldWrapper {

  private final String fieldName;

  public VirtualFieldWrapper(ClassWrapper clazz, String field) {
    super(clazz);
    fieldName = field;
  }

  @Override
  public Class[] getGenericType() {
    Type genericType = getSetter().getMethod().getGenericParameterTypes()[0];
    if (genericType instanceof ParameterizedType) {
      ParameterizedType generic = (ParameterizedType) genericType;
      Class[] clz = new Class[generic.getActualTypeArguments().length];
      for (int i = 0; i < clz.length; i++) {
        // Only plain class arguments work: a setter taking List<String> yields [String], while a
        // wildcard or nested generic argument fails this cast.
        clz[i] = (Class) generic.getActualTypeArguments()[i];
      }
      return clz;
    } else {
      throw new IllegalArgumentException(field + " is not generified");
    }
  }

  @Override
  public Class getType() {
    return getSetter().getMethod().getParameterTypes()[0];
  }

  @Override
  protected String _name() {
    return name(fieldName);
  }


}
