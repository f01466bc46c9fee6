/*
 * Factory methods that build generators for test data. Names, streets, suburbs, companies and
 * cities come from word-list files. Numbers, fixed text and random omission are then combined by
 * CompositeGenerator into full names, addresses and e-mail addresses.
 */
package com.dorsatec.utils.text;

import com.dorsatec.utils.Utils;

public class Generators
{
	public static Generator firstNames()
	{
		return WordlistGenerator.fromFile( "names.txt" );
	}

	public static Generator street()
	{
		return WordlistGenerator.fromFile( "street.txt" );
	}

	public static Generator lastNames()
	{
		return WordlistGenerator.fromFile( "surnames.txt" );
	}

	/**
	 * A full name is a first name and a space, then a second first name with a trailing space in
	 * about 10% of calls, then a last name.
	 */
	public static Generator fullName()
	{
		return combine( Generators.firstNames(),
			space(),
			random( 10, combine( firstNames(), space() ) ),
			lastNames() );
	}

	/**
	 * percentage is the chance out of 100 that the result is an empty string instead of the
	 * wrapped output.
	 */
	public static Generator random( int percentage, Generator generator )
	{
		return new NullableGenerator( percentage, generator );
	}

	public static Generator suburb()
	{
		return WordlistGenerator.fromFile( "suburbs.txt" );
	}

	public static Generator company()
	{
		return WordlistGenerator.fromFile( "companies.txt" );
	}

	public static Generator num( Number max )
	{
		// Values run from 1 to max - 1, because NumberGenerator truncates a value below max.
		return new NumberGenerator( 1, max );
	}

	public static Generator num( Number min, Number max )
	{
		return new NumberGenerator( min, max );
	}

	public static Generator digits( int digits )
	{
		// For digits(3), min is 100 and max is 900, giving 100 to 899.
		Double min = Math.pow( 10, digits - 1 );
		return num( min, min * 9 );
	}

	public static Generator fixed( String string )
	{
		return new StaticGenerator( string );
	}

	public static Generator domain()
	{
		return new WordlistGenerator( Utils.toList( "test.com" ) );
	}

	public static Generator space()
	{
		return fixed( " " );
	}

	public static Generator saID()
	{
		return new SAIDGenerator();
	}

	/**
	 * An address is a house number from 1 to 99, street, suburb, a number from 1 to 2999 and city,
	 * all separated by spaces.
	 */
	public static Generator address()
	{
		return combine( num( 100 ),
			space(),
			street(),
			space(),
			suburb(),
			space(),
			num( 3000 ),
			space(),
			city() );
	}

	public static Generator city()
	{
		return WordlistGenerator.fromFile( "cities.txt" );
	}

	/**
	 * An e-mail is a first name directly followed by a number from 1 to 999, "@" and test.com,
	 * with no spaces.
	 */
	public static Generator emails()
	{
		return new CompositeGenerator( Generators.firstNames(),
			Generators.num( 1000 ),
			Generators.fixed( "@" ),
			Generators.domain() );
	}

	public static Generator combine( Generator ... generators )
	{
		return new CompositeGenerator( generators );
	}

	public static Generator title()
	{
		return new WordlistGenerator( Utils.toList( "MR", "MRS", "MISS", "DR", "Prof", "Rev", "Rabbi" ) );
	}
	
}
