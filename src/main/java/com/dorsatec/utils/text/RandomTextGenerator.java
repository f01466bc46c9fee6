/*
 * Generates filler text of random words from dictionary.txt. The resource is loaded once, when the
 * class initializes, into a static list shared by all instances.
 */
package com.dorsatec.utils.text;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;

public class RandomTextGenerator implements Generator
{
	private static List<String>	wordList	= Collections
													.synchronizedList( new ArrayList<String>() );

	static
	{
		// An IOException leaves the word list empty.
		InputStream is = RandomTextGenerator.class.getResourceAsStream( "dictionary.txt" );
		try
		{
			wordList.addAll( IOUtils.readLines( is ) );
		}
		catch (IOException e)
		{
		}
	}

	private int					minWords;
	private int					maxWords;

	public RandomTextGenerator(int minWords, int maxWords)
	{
		super();
		this.minWords = minWords;
		this.maxWords = maxWords;
	}

	public static String generate( int minWords, int maxWords )
	{
		Random random = new Random();
		// The word count runs from minWords to maxWords - 1, so (5, 8) gives 5 to 7 words.
		// maxWords must exceed minWords or nextInt throws.
		int words = minWords + random.nextInt( maxWords - minWords );
		String text = "";
		for (int i = 0; i < words; i++)
		{
			// nextInt needs a non-empty word list.
			text += wordList.get( random.nextInt( wordList.size() ) ) + " ";
			if (i != 0 && (i % 10 == 0)) text += "\n";
		}
		return text;
	}

	@Override
	public String generate()
	{
		return generate( minWords, maxWords );
	}

	@Override
	public String toString()
	{
		return generate();
	}
}
