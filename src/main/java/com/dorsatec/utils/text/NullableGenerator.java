/*
 * Wraps another generator and returns an empty string instead of its output on a given percentage
 * of calls.
 */
package com.dorsatec.utils.text;

import java.util.Random;

public class NullableGenerator implements Generator
{
	private int				percentage;
	private Generator		generator;
	private Random			random	= new Random();

	public NullableGenerator(int percentage, Generator generator)
	{
		super();
		this.percentage = percentage;
		this.generator = generator;
	}


	@Override
	public String generate()
	{
		// nextInt(100) is 0 to 99, so percentage 10 blanks about one call in ten. A percentage of
		// 0 never blanks, and 100 or more always blanks.
		if (random.nextInt( 100 ) < percentage)
			return "";
		else
		return generator.generate();
	}

}
