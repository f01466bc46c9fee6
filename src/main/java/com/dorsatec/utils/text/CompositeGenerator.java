/*
 * Concatenates the outputs of its child generators in list order, calling each one once per
 * generate. An empty list yields "", and toString returns a fresh generation.
 */
package com.dorsatec.utils.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompositeGenerator implements Generator
{
	private List<Generator>	list	= new ArrayList<Generator>();

	public CompositeGenerator()
	{
	}
	
	public CompositeGenerator(Generator ... list )
	{
		// The varargs form stores a fixed-size list, so add throws UnsupportedOperationException
		// on instances built this way.
		this.list = Arrays.asList( list );
	}
	
	public CompositeGenerator(List<Generator> list)
	{
		this.list = list;
	}

	public void add( Generator generator )
	{
		list.add( generator );
	}

	@Override
	public String generate()
	{
		String str = "";
		for (Generator generator : list)
		{
			str += generator.generate();
		}
		return str;
	}

	@Override
	public String toString()
	{
		return generate();
	}

}
