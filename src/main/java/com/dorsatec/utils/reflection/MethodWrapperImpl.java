/*
 * Wraps one reflective Method so it can be invoked directly, run through ExecutorUtils with a
 * timeout, or checked against argument classes. invokeAsync only defers to invoke. invoke turns
 * every reflective failure into an unchecked exception whose message names the method, the
 * arguments and, where it can, the mismatched types.
 */
package com.dorsatec.utils.reflection;

import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.Utils;

import org.apache.commons.lang.ClassUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MethodWrapperImpl extends Base implements MethodWrapper {

  public Method method;
  /**
   * Parameter types cached at construction; invoke's argument of the same name shadows this field.
   */
  public Class[] params;

  public MethodWrapperImpl(Method method) {
    super(method);
    this.method = method;
    params = method.getParameterTypes();
  }

  @Override
  public String getName() {
    return method.getName();
  }

  @Override
  public Object invoke(Object object, final Object[] params) {
    try {
      // Null arguments or a no-parameter method take the no-argument call. A method that needs
      // arguments then fails with IllegalArgumentException, which the second catch reports.
      if (params == null || this.params.length == 0 || method.getParameterCount() == 0) {
        return method.invoke(object);
      } else {
        return method.invoke(object, params);
      }
    } catch (InvocationTargetException e) {
      Throwable target = e.getTargetException();
      // Unchecked exceptions from the target pass through unwrapped; checked ones are wrapped with
      // the method and its arguments.
      if (target instanceof RuntimeException) {
        throw (RuntimeException) target;
      }
      String paramString = "";
      try {
        paramString = " - " + Utils.toString(params);
      } catch (Exception e1) {
        //ignore
      }
      throw new RuntimeException(method + paramString + ":" + target, target);
    } catch (Exception e) {
      String paramString = "";
      // The diagnostics are built best effort: a failure here, such as a null argument or fewer
      // arguments than parameters, is swallowed and the text built so far is used.
      try {
        paramString = "(" + Utils.toString(params) + ")[" + (params == null ? 0 : params.length) + "]:";
        List<String> paramClasses = new ArrayList<String>();
        for (Object param : params) {
          paramClasses.add(param.getClass().getSimpleName());
        }
        for (int i = 0; i < method.getParameterTypes().length; i++) {
          String expected = method.getParameterTypes()[i].getSimpleName();
          if (!paramClasses.get(i).startsWith(expected)) {
            paramString += " expected " + expected + " but got " + paramClasses.get(i) + " ";
          }
        }
      } catch (Exception e1) {
        //ignore
      }
      throw new RuntimeException(this.toString() + paramString + e.getMessage(), e);
    }
  }

  @Override
  public Object invokeAsync(final Object o, int timeout, final Object... params) {
    return ExecutorUtils.execute(new Callable() {
      @Override
      public Object call() throws Exception {
        return invoke(o, params);
      }

      @Override
      public String toString() {
        return MethodWrapperImpl.this.toString();
      }
    }, timeout);
  }

  @Override
  public Method getMethod() {
    return method;
  }

  @Override
  public boolean matches(Class... args) {
    if (args.length != method.getParameterTypes().length) return false;
    for (int i = 0; i < method.getParameterTypes().length; i++) {
      // Autoboxing counts, so Integer.class matches an int parameter; the number of classes must
      // equal the number of parameters exactly.
      if (!ClassUtils.isAssignable(args[i], method.getParameterTypes()[i], true)) return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return method.getDeclaringClass().getSimpleName() + "." + method.getName();
  }
}
