/*
 * Pairs an object with a Method so the call can run later as a Runnable through Reflection.invoke.
 */
package com.dorsatec.utils;

import java.lang.reflect.Method;

public class DelayedInvocation implements Runnable {
    private Object object;
    private Method method;

    public DelayedInvocation(Object object, Method method) {
        this.object = object;
        this.method = method;
    }

    @Override
    public void run() {
        Reflection.invoke(method, object);
    }

    @Override
    public String toString() {
        return object.toString() + "." + method.getName();
    }
}
