/*
 * Contract for turning one string into a transformed string.
 */
package com.dorsatec.utils.text;

public interface TextFilter {

	String filter(String text);

}
