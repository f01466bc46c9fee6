/*
 * Turns a Function or Consumer into one whose every call runs the wrapped code through
 * ExecutorUtils.execute. The Function forms pass a timeout, which defaults to 60*60*1000 from the
 * wrap.async.timeout property.
 */
package com.dorsatec.utils;

import java.util.function.Consumer;
import java.util.function.Function;

public class Wrap {

	public static <T, R> Function <T, R> async(Function <T, R> f){
		return async(f, Utils.prop(60*60*1000, "wrap.async.timeout"));
	}

	public static <T, R> Function <T, R> async(Function <T,R> f, int timeout){
		return o-> ExecutorUtils.execute(()->f.apply(o), timeout);
	}

	public static <T> Consumer <T> async(Consumer <T> f){
		return o-> ExecutorUtils.execute(()->f.accept(o));
	}
}
