package com.dorsatec.utils.text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Uses a data mapping file to associate values in a text file with fields in a
 * database
 */
public class DataMap
{
	/**
	 * Contains the data map entries
	 */
	private final List<DataMapEntry>	entries	= new ArrayList<DataMapEntry>();

	/**
	 * Allows you to access a particular part of a text file by line number and
	 * character range
	 */
	private class DataMapEntry
	{
		/**
		 * Name of the data in the text file (the 'label')
		 */
		private String		fieldName;

		/**
		 * Name of the database address the data belongs to
		 */
		private String		dbName;

		/**
		 * The slice of the text file this entry reads.
		 */
		private TextBlock	block;

		public DataMapEntry( String entry )
		{
			try
			{
				// The name is everything before the first "=". The db name runs from there up to
				// the first ",".
				fieldName = entry.substring( 0, entry.indexOf( "=" ) ).trim();
				dbName = entry.substring( entry.indexOf( "=" ) + 1, entry.indexOf( "," ) )
						.trim();
				// For example, "name = partner.name, 3, 5, 20, 1" gives line 3, offset 5, length
				// 20 and lines 1. A missing field or a non-integer raises an error.
				String[] fields = entry.substring( entry.indexOf( "," ) + 1 ).split( "," );
				long line = Integer.valueOf( fields[0].trim() );
				long offset = Integer.valueOf( fields[1].trim() );
				long length = Integer.valueOf( fields[2].trim() );
				long lines = Integer.valueOf( fields[3].trim() );

				block = new TextBlock( line, offset, length, lines );
			}
			catch (Exception e)
			{
				// The original cause is dropped; only the entry text is reported.
				throw new IllegalArgumentException( "Invalid data map entry: " + entry );
			}
		}

		/**
		 * The name of the data element (ie. 'contact_1')
		 */
		public String getFieldName()
		{
			return fieldName;
		}

		/**
		 * The 'address' in the database (ie. partner.contact_mobile)
		 */
		public String getDbName()
		{
			return dbName;
		}

		public String getValue( String text )
		{
			return block.getText( text );
		}
	}

	/**
	 * Constructs a new data mapper from a data mapping file. Each line has the
	 * form "field name = db name, line, offset, length, lines".
	 * 
	 * Empty lines and lines starting with # are ignored. An invalid line
	 * produces an error naming the offending entry.
	 */
	public DataMap( File datamap )
	{
		if (datamap == null || !datamap.exists())
		{
			throw new IllegalArgumentException( "Must specify a valid file that exists" );
		}

		BufferedReader in = null;
		try
		{
			in = new BufferedReader( new FileReader( datamap ) );
			// ready() ends the loop once no buffered input remains.
			while (in.ready())
			{
				String line = in.readLine();
				// Lines with only whitespace are not skipped, and they fail as invalid entries.
				if (line.length() > 0 && line.charAt( 0 ) != '#')
				{
					entries.add( new DataMapEntry( line ) );
				}
			}
		}
		catch (FileNotFoundException e)
		{
			throw new IllegalStateException( e );
		}
		catch (IOException e)
		{
			throw new IllegalStateException( e );
		}
		finally
		{
			if (in != null) IOUtils.closeQuietly( in ); 
		}
	}

	/**
	 * The result of using a data map to parse a file. Contains a map of db field
	 * values and a map of data fields
	 */
	public class DataMapResult
	{
		public Map<String, String>	dbMap;
		public Map<String, String>	fieldMap;
	}

	/**
	 * Reads the given file and maps the values found in it to both their db
	 * names and their field names.
	 */
	public synchronized DataMapResult parse( File text ) throws IOException
	{
		DataMapResult result = new DataMapResult();
		result.dbMap = new HashMap<String, String>();
		result.fieldMap = new HashMap<String, String>();
		InputStream is = null;
		try
		{
			is = new FileInputStream( text );
			String content = IOUtils.toString( is );
			// The stream is closed here, and the finally block closes it again quietly.
			is.close();

			for (DataMapEntry entry : entries)
			{
				String value = entry.getValue( content );
				result.dbMap.put( entry.getDbName(), value );
				result.fieldMap.put( entry.getFieldName(), value );
			}
			return result;
		}
		finally
		{
			if (is != null)
			{
				IOUtils.closeQuietly( is );
			}
		}
	}
}
