package com.dorsatec.utils.text;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Appends values to a row and separates them into the right columns provided
 */
public class Row
{
	/**
	 * The columns defined for the row
	 */
	private List<Column>	columns		= new ArrayList<Column>();
	private String			header		= "";
	/**
	 * Set by getString, then combined with newLines in getRowCount.
	 */
	private int				rowCount;
	private int				newLines;

	/**
	 * The values being appended to the row
	 */
	private List<String>	values		= new ArrayList<String>();

	public Row()
	{
	}

	public Row(List<Column> columns)
	{
		// The list is copied, but the Column objects are shared, so recalc changes the caller's
		// columns too.
		this.columns = new ArrayList<Column>( columns );
		recalc();
	}

	public void setColumns( List<Column> columns )
	{
		// Unlike the constructor, this does not recalc, so the totals may be stale.
		this.columns = new ArrayList<Column>( columns );
	}

	public Column getAt( int col )
	{
		return columns.get( col );
	}

	/**
	 * Useful if the columns change and you want to regenerate spacing
	 */
	public void recalc()
	{
		for (int i = 0; i < columns.size(); i++)
		{
			columns.get( i ).total = columns.get( i ).width + columns.get( i ).spacer;
		}
	}

	/**
	 * Clears all the values in the row, but maintains existing columns
	 */
	public void clearValues()
	{
		values.clear();
	}

	/**
	 * Add value to the row. Value will be added in among what is there based on
	 * the current columns
	 */
	public void addValue( String val )
	{
		// Removes backslash-quote pairs and surrounding spaces. A null value throws.
		values.add( strip( val ) );
	}

	public String getString()
	{
		rowCount = calculateRows();
		StringWriter str = new StringWriter();
		str.append( header );
		for (int row = 1; row <= rowCount; row++)
		{
			for (int i = 0; i < columns.size(); i++)
			{
				// Columns without a value produce nothing, not blank padding.
				if (i >= values.size())
				{
					continue;
				}
				int width = columns.get( i ).width;
				int spacer = columns.get( i ).spacer;
				Padding padding = columns.get( i ).padding;

				if (width != 0)
				{ // its not a bad column
					String val = values.get( i );

					val = val != null ? val : ""; // if the value is null, use
													// an empty string

					if (val.length() <= width - 1 || val.contains( "\n" ))
					{ // the value fits in
						if (row > 1)
						{
							val = pad( padding, "", width ); // print an empty
																// line
						}
						else
							val = pad( padding, val, width ); // it's the first
																// row, print
																// the val.
					}
					else
					{ // The value must be split over multiple rows
						// For example, with width 10, a 25-character value gives 0 to 9, then 10
						// to 19, then 20 to 24 padded.
						if (val.length() < width * row)
						{ // Last segment of the value, padded to the width; blank once the value ran out
							val = val.substring( Math.min( width * (row - 1), val.length() ), val.length() );
							val = pad( padding, val, width );
						}
						else
						{ // A full-width segment of the value
							val = val.substring( width * (row - 1), width * row );
						}
					}

					// The spacer follows every segment, even on blank continuation rows.
					str.append( val + pad( padding, "", spacer ) );
				}

			}
			str.append( "\n" );
		}

		return str.toString();
	}

	private String pad( Padding padding, String value, int width )
	{
		if (Padding.LEFT == padding)
		{
			return StringUtils.leftPad( value, width );
		}

		return StringUtils.rightPad( value, width );
	}

	private String strip( String str )
	{
		return str.replaceAll( "\\\\\"", "" ).trim();
	}

	/**
	 * Get the number of rows for the record
	 */
	private int calculateRows()
	{
		int rows = 1;
		newLines = 0;
		for (int i = 0; i < columns.size(); i++)
		{
			if (i >= values.size())
			{
				break;
			}
			String val = values.get( i );

			// Like getString, the fit test and the split use the width; a bad column prints nothing.
			int width = columns.get( i ).width;
			if (val == null || width == 0 || val.length() <= width)
			{
				continue; // Value will fit.
			}

			// Rounding up, for example 12 characters over a width of 5 take 3 rows.
			int count = (val.length() + width - 1) / width;
			newLines = Math.max( newLines, StringUtils.countMatches( val, "\n" ) );
			rows = Math.max( rows, count );
		}
		// A header adds one line for each line break it contains.
		newLines += StringUtils.countMatches( header, "\n" );
		return rows;
	}

	public int getRowCount()
	{
		return rowCount + newLines;
	}

	public void append( String str )
	{
		// Text appended here is printed once, before the first row.
		header += str;
	}
}
