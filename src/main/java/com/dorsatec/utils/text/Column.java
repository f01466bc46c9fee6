package com.dorsatec.utils.text;

/**
 * Describe a column segment
 */
public class Column
{
	/**
	 * The total is width plus spacer. It goes stale if either field is changed directly;
	 * Row.recalc refreshes it.
	 */
	public int		width;
	public int		spacer;
	public int		total;
	public Padding	padding	= Padding.RIGHT;

	/**
	 * Left justified with the specified padding
	 */
	public static Column padRight( int width, int spacer )
	{
		return column( Padding.RIGHT, width, spacer );
	}

	/**
	 * Right justified with the specified padding
	 */
	public static Column padLeft( int width, int spacer )
	{
		return column( Padding.LEFT, width, spacer );
	}

	/**
	 * Specifies a column with the given padding
	 */
	public static Column column( Padding padding, int width, int spacer )
	{
		Column col = new Column();
		col.width = width;
		col.spacer = spacer;
		col.total = width + spacer;
		col.padding = padding;
		return col;
	}
}
