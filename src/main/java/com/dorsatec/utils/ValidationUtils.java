/*
 * Static guard methods that return normally when a check passes and throw ValidationException with
 * a message when it fails. The date checks call DateUtils and compare against DateUtils.now(), and
 * the email check calls Utils.validateEmail.
 */
package com.dorsatec.utils;

import java.util.Date;

public class ValidationUtils {

	private ValidationUtils(){}

	public static void notNull(Object value, String msg){
		// Uses Utils.isEmpty rather than a plain null test, so any value that method treats as
		// empty also fails.
		if (Utils.isEmpty(value)){
			throw new ValidationException(msg);
		}
	}

	public static void validateDate(String value){
		if (!DateUtils.validateDate(value)){
			throw new ValidationException("Invalid date: " + value + ", must specify date in '" + Utils.prop("yyyy-mm-dd", "date.format") + "' format");
		}
	}

	public static void validateDateTime(String value){
		if (!DateUtils.validateDateTime(value)){
			throw new ValidationException("Invalid date: " + value + ", must specify date in '" + Utils.prop("yyyy-mm-dd", "date.format") + "hh:mm' format");
		}
	}
	/**
	 * A null date throws NullPointerException here, not ValidationException.
	 */
	public static void notPast(Date date, String msg){
		if (date.before(DateUtils.now())) {
			throw new ValidationException(msg);
		}
	}

	public static void notFuture(Date date, String msg){
		if (date.after(DateUtils.now())) {
			throw new ValidationException(msg);
		}
	}

	public static void email(String email){
		if(!Utils.validateEmail(email)){
			throw new ValidationException(email + " is not a valid email");
		}
	}
}
