package com.dorsatec.utils.text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * A random valid South African ID number: birth date YYMMDD, a sequence of four digits (below 5000
 * female, from 5000 male), the citizenship digit (0 or 1), the digit 8 and a Luhn check digit.
 */
public class SAIDGenerator implements Generator
{
	private Random	random	= new Random();

	@Override
	public String generate()
	{
		// any day in the hundred years before now
		Date birth = new Date( System.currentTimeMillis() - (long) (random.nextDouble() * 100 * 365.25 * 24 * 3600 * 1000) );
		// Any sequence 0000 to 9999 is allowed, so both sexes come out; the next digit is 0 or 1.
		String id = new SimpleDateFormat( "yyMMdd" ).format( birth )
				+ String.format( "%04d", random.nextInt( 10000 ) )
				+ random.nextInt( 2 ) + "8";
		return id + luhn( id );
	}

	/**
	 * The digit that makes the Luhn sum of number followed by it a multiple of ten.
	 */
	private static int luhn( String number )
	{
		int sum = 0;
		for (int i = 0; i < number.length(); i++)
		{
			// counted from the right, where the check digit will stand, every other digit doubles
			int digit = number.charAt( number.length() - 1 - i ) - '0';
			// i counts from the right of the 12 digits. Even positions stand beside the check
			// digit once it is appended, so they double.
			if (i % 2 == 0)
			{
				digit *= 2;
				if (digit > 9)
					digit -= 9;
			}
			sum += digit;
		}
		// The outer modulo maps a sum that is already a multiple of ten to 0, not 10: a sum of 47
		// gives 3, a sum of 50 gives 0.
		return (10 - sum % 10) % 10;
	}

	@Override
	public String toString()
	{
		// Every call gives a new random number.
		return generate();
	}
}
