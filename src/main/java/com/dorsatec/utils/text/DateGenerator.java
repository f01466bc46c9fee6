/*
 * Produces random dates between two bounds, formatted with a pattern that defaults to yyyy-MM-dd.
 * The constructor converts the span to whole days once. Each generate then adds a random day
 * offset to the start.
 */
package com.dorsatec.utils.text;

import com.dorsatec.utils.ConcurrentDateFormat;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Utils;

import java.util.Date;
import java.util.Random;

public class DateGenerator implements Generator
{
	private int					diff;
	private final long			start;

	private ConcurrentDateFormat	format;

	private Random				random	= new Random();

	private static final long	DAY		= 1000 * 60 * 60 * 24;

	public DateGenerator(String min, String max)
	{
		this( DateUtils.getDate( min ), DateUtils.getDate( max ) );
	}


	public DateGenerator(Date min, Date max)
	{
		this( min, max, null );
	}

	public DateGenerator(Date min, Date max, String format)
	{
		this.format = new ConcurrentDateFormat( Utils.def( format, "yyyy-MM-dd" ) );
		start = min.getTime();
		long realDiff = max.getTime() - min.getTime();
		// Long division truncates partial days, so a 36-hour span gives 1.
		diff = Math.round( realDiff / DAY );
	}

	@Override
	public String generate()
	{
		// nextInt(diff) yields 0 to diff - 1, so a three-day span gives offsets 0 to 2 and the max
		// date itself is not produced. diff must be positive or nextInt throws.
		int date = Math.abs( random.nextInt( diff ) );
		Date newDate = new Date( start + date * DAY );
		return format.format( newDate );
	}

	@Override
	public String toString()
	{
		return generate();
	}

}
