/*
 * Selects which side of a value gets padding spaces when a column is filled to its width.
 */
package com.dorsatec.utils.text;

public enum Padding
{
	LEFT, RIGHT
}
