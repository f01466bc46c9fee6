/*
 * Common interface for objects whose generate returns a string, which may differ on each call.
 */
package com.dorsatec.utils.text;

public interface Generator
{
	public String generate();
}
