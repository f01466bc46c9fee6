/*
 * Callback taking one parameter and returning nothing, run for its effects.
 */
package com.dorsatec.utils;

public interface Executable<T> {
	public void execute(T param);
}
