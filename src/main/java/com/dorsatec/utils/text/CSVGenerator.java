/*
 * Writes a CSV file of generated data, where each row holds one value from every registered
 * generator in the order they were added. Headers given alongside generators are joined with
 * commas into one header line. The qualifier, empty by default, wraps every header name and value.
 */
package com.dorsatec.utils.text;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CSVGenerator
{
	private List<Generator>	generators	= new ArrayList<Generator>();

	public CSVGenerator()
	{
		super();
	}

	public String getQualifier()
	{
		return qualifier;
	}

	public void setQualifier( String qualifier )
	{
		this.qualifier = qualifier;
	}

	public CSVGenerator(List<Generator> generators)
	{
		super();
		this.generators = generators;
	}


	private String	header;
	private String	qualifier	= "";

	public void add( String header, Generator generator )
	{
		generators.add( generator );
		if (this.header == null)
		{
			this.header = header;
		}
		else
			this.header = this.header + "," + header;
	}

	/**
	 * Adds a data column with no header name, so header and data columns fall out of step if both
	 * add forms are mixed.
	 */
	public void add( Generator generator )
	{
		generators.add( generator );
	}

	public void generate( int lines, File file )
	{
		// Creates the parent directories first. A file with no parent path gives null here and
		// fails.
		file.getParentFile().mkdirs();
		try
		{
			// With qualifier " and headers a and b, the header line becomes "a","b".
			FileWriter writer = new FileWriter( file );
			// Output header
			if (this.header != null)
			{
				// Lines end with "\n" on every platform, and names and values are written inside the
				// qualifier, without escaping.
				writer.append( qualifier + this.header.replace( ",", qualifier + "," + qualifier ) + qualifier ).append( "\n" );
			}

			// Output data
			for (int i = 0; i < lines; i++)
			{
				for (int j = 0; j < generators.size(); j++)
				{
					// Commas go only between values, so each row has one comma fewer than there
					// are generators.
					if (j > 0)
					{
						writer.append( "," );
					}
					writer.append( qualifier ).append( generators.get( j ).generate() ).append( qualifier );
				}
				writer.append( "\n" );
			}
			writer.close();
		}
		catch (IOException e)
		{
			// I/O failures surface as an unchecked RuntimeException.
			throw new RuntimeException( e );
		}
	}

}
