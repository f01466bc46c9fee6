/*
 * Reflection helpers for enum-like types: reading a constant's Gson SerializedName, listing a
 * type's values and parsing a value from text. list and valueOf find static methods through
 * Reflection.getMethod and invoke them with a null receiver.
 */
package com.dorsatec.utils;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class EnumUtils {

	private EnumUtils() {}

	public static String getSerializedName(Enum e) {
		try {
			SerializedName name = e.getClass().getField(e.name()).getAnnotation(SerializedName.class);
			if(name != null) {
				return name.value();
			} else {
				return e.name();
			}
		} catch(NoSuchFieldException e1) {
			throw new RuntimeException(e1);
		}
	}

	/**
	 * Uses a static list() when Reflection.getMethod finds one. Otherwise it calls values() and
	 * wraps the array in a fixed-size list.
	 */
	public static List list(Class<?> clazz){
		try{
			Method list = Reflection.getMethod(clazz, "list");
			if(list != null){
				return (List) list.invoke(null, (Object[]) null);
			} else {
				Method values = Reflection.getMethod(clazz, "values");
				Object vals = values.invoke(null, (Object[]) null);
				return Arrays.asList((Object[])vals);
			}
		} catch (Exception e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Calls the type's static valueOf with the text. Failures, such as no matching constant, come
	 * back wrapped in RuntimeException.
	 */
	public static Object valueOf(Class<?> clazz, String value){
		Method valueOf = Reflection.getMethod(clazz, "valueOf");
		try {
			return valueOf.invoke(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
