/*
 * Returns the same string, given at construction, from every generate and toString call.
 */
package com.dorsatec.utils.text;

public class StaticGenerator implements Generator
{
	private String	string;

	public StaticGenerator(String string)
	{
		super();
		this.string = string;
	}

	@Override
	public String generate()
	{
		return string;
	}

	@Override
	public String toString()
	{
		return generate();
	}
}
