/*
 * Applies each map entry as a regular-expression replacement over the text. The entries run in
 * key-set order, so overlapping patterns give results that depend on the map passed in.
 */
package com.dorsatec.utils.text;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReplacementFilter implements TextFilter
{

	private Map<String, String>	replacements	= new ConcurrentHashMap<String, String>();

	public ReplacementFilter(Map<String, String> replacements)
	{
		this.replacements = replacements;
	}

	@Override
	public String filter( String text )
	{

		for (String regex : replacements.keySet())
		{
			String replace = replacements.get( regex );
			// Values act as replacement strings, so $ and \ in them are group references and
			// escapes.
			text = text.replaceAll( regex, replace );
		}
		
		return text;
	}

}
