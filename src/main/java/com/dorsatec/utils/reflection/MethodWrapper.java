/*
 * A common view of an invocable member, so reflected methods and direct field accessors can be
 * looked up, matched by argument types and invoked alike.
 */
package com.dorsatec.utils.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public interface MethodWrapper {
  public String getName();

  Object invoke(Object object, Object... params);

  Object invokeAsync(Object object, int timeout, Object... params);

  boolean hasAnnotation(Class<? extends Annotation> annotation);

  Method getMethod();

  boolean matches(Class... args);
}
