/*
 * Makes text end in the extension taken from the filename given at construction.
 */
package com.dorsatec.utils.text;

import com.dorsatec.utils.Utils;

import org.apache.commons.io.FilenameUtils;

public class RetainExtensionFilter implements TextFilter
{

	private String	ext;

	public RetainExtensionFilter(String filename)
	{
		// A filename with no dot stores null, which makes filter a pass-through.
		this.ext = filename.contains( "." ) ? FilenameUtils.getExtension( filename ) : null;
	}

	@Override
	public String filter( String text )
	{
		if (Utils.isEmpty( ext ))
		{
			return text;
		}
		// With "report.pdf" given, "draft.txt" becomes "draft.pdf" and "draft" also becomes
		// "draft.pdf".
		return FilenameUtils.removeExtension( text ) + "." + ext;
	}

}
