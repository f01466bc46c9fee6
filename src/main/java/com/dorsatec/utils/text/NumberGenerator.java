/*
 * Produces random whole numbers between min and max, optionally with a prefix and with padding
 * from Utils.padNumber.
 */
package com.dorsatec.utils.text;

import com.dorsatec.utils.Utils;

import java.util.Random;

public class NumberGenerator implements Generator
{
	private Number	min;
	private Number	max;
	private int		padding;
	private String	prefix	= "";
	private Random	random	= new Random();

	public NumberGenerator(Number min, Number max)
	{
		this.min = min;
		this.max = max;
	}

	public NumberGenerator(String prefix, Number min, Number max, int padding)
	{
		this.min = min;
		this.max = max;
		this.prefix = prefix;
		this.padding = padding;
	}

	@Override
	public String generate()
	{
		// A uniform double in [min, max) is truncated by longValue, so min 1 and max 10 yield 1 to
		// 9.
		Double num = min.doubleValue()
				+ (((max.doubleValue() - min.doubleValue()) * random.nextDouble()));
		// A padding of 0, the default from the two-argument constructor, skips padNumber.
		if (padding != 0)
			return prefix + Utils.padNumber( num.longValue(), padding );
		
		return prefix + num.longValue();
	}

	public Number toNumber()
	{
		// Parses the generated text, so it fails unless the prefix and padded form parse as a
		// long.
		return Long.valueOf( generate() );
	}
	
	@Override
	public String toString()
	{
		return generate();
	}
}
