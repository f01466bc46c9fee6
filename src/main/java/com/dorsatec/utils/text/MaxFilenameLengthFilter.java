package com.dorsatec.utils.text;

import com.dorsatec.utils.Utils;

import org.apache.commons.io.FilenameUtils;

public class MaxFilenameLengthFilter implements TextFilter
{

	private int	maxLength;

	public MaxFilenameLengthFilter(int maxLength)
	{
		this.maxLength = maxLength;
	}

	@Override
	public String filter( String text )
	{
		// Null or empty text is returned unchanged.
		if (Utils.isEmpty( text ))
			return text;
		if (text.length() > maxLength)
		{
			String ext = FilenameUtils.getExtension( text );
			String name = FilenameUtils.removeExtension( text );
			if (ext.isEmpty())
				return name.substring( 0, maxLength );
			// For example, with maxLength 10 and "abcdefghij.txt", the result is "abcdef.txt". The
			// cut assumes that maxLength exceeds the extension's length plus one.
			return name.substring( 0, maxLength - ext.length() - 1 ) + "." + ext;
		}
		return text;
	}

}
