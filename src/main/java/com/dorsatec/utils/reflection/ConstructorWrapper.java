/*
 * Wraps one constructor and keeps its parameter types, so ClassWrapper can choose a constructor by
 * argument types and then call it with only unchecked exceptions escaping.
 */
package com.dorsatec.utils.reflection;

import com.dorsatec.utils.Utils;

import org.apache.commons.lang.ClassUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ConstructorWrapper<T> extends Base {

  private Constructor<T> constructor;
  private Class[] params;

  public ConstructorWrapper(Constructor constructor) {
    super(constructor);
    this.constructor = constructor;
    this.params = constructor.getParameterTypes();
  }

  /**
   * Counts must be equal, and each non-null type must be assignable with autoboxing allowed, so an
   * Integer argument fits an int parameter; a null type accepts any parameter.
   */
  public boolean matches(Class[] params) {
    if ((params == null && this.params.length != 0) || (params.length != this.params.length))
      return false;
    for (int i = 0; i < this.params.length; i++) {
      if (params[i] != null) {
        if (!ClassUtils.isAssignable(params[i], this.params[i], true))
          return false;
      }
    }
    return true;
  }


  /**
   * A RuntimeException thrown by the constructor itself is rethrown unwrapped; checked causes and
   * reflection errors are wrapped, with the constructor named in the message.
   */
  public T create(Object... params) {
    try {
      return constructor.newInstance(params);
    } catch (InvocationTargetException e) {
      if (e.getTargetException() instanceof RuntimeException) {
        throw (RuntimeException) e.getTargetException();
      }
      throw new RuntimeException("Error constructing: " + constructor, e);
    } catch (Exception e) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException("Error constructing: " + constructor + ":" + Utils.toString(params), e);
      }
    }
  }
}
