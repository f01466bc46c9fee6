/*
 * Produces sequential codes: the prefix followed by a counter formatted by Utils.padNumber with
 * the padding width. The counter starts at 1 and increases after each call, and setCurrent sets
 * the next number used.
 */
package com.dorsatec.utils.text;

import com.dorsatec.utils.Utils;

public class AutoNumberGenerator implements Generator
{
	private String	prefix;
	private int		padding;
	private int		current	= 1;

	public AutoNumberGenerator(String prefix, int padding)
	{
		this.prefix = prefix;
		this.padding = padding;
	}
	
	@Override
	public String generate()
	{
		return prefix + Utils.padNumber( current++, padding );
	}
	
	public void setCurrent( int current )
	{
		this.current = current;
	}
	
}
