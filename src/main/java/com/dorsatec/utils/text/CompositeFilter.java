/*
 * Chains text filters, so each filter receives the previous filter's output and the last result is
 * returned. With no filters the input comes back unchanged.
 */
package com.dorsatec.utils.text;

import java.util.Arrays;
import java.util.List;

public class CompositeFilter implements TextFilter
{

	private List<TextFilter>	filters;

	public CompositeFilter(TextFilter... filters)
	{
		// Arrays.asList gives a fixed-size list backed by the argument array.
		this.filters = Arrays.asList( filters );
	}
	
	public CompositeFilter(List<TextFilter> filters)
	{
		this.filters = filters;
	}
	
	@Override
	public String filter( String text )
	{
		String t = text;
		for (TextFilter filter : filters)
		{
			t = filter.filter( t );
		}
		return t;
	}

}
