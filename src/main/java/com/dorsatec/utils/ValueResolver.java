/*
 * Single-method contract that maps a variable name to a value of type V.
 */
package com.dorsatec.utils;

public interface ValueResolver<V> {

	V resolveVariable(String val);
}
