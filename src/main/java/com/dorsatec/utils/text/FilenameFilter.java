/*
 * Turns text into a file-system-safe name through FileUtils.getSafeFilename and passes null
 * through unchanged.
 */
package com.dorsatec.utils.text;

import com.dorsatec.utils.FileUtils;

public class FilenameFilter implements TextFilter
{
	@Override
	public String filter( String text )
	{
		if (text == null) return text;
		return FileUtils.getSafeFilename( text );
	}
}
