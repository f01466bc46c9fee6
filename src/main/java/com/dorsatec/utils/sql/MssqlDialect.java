/*
 * Produces SQL Server statements. Tables and columns are wrapped in double quotes, constraint
 * checks are switched with NOCHECK or CHECK CONSTRAINT ALL, and identity inserts with SET
 * IDENTITY_INSERT.
 */
package com.dorsatec.utils.sql;

import java.io.StringWriter;

public class MssqlDialect extends Dialect
{
	@Override
	public String getDisableForeignKeys( String table )
	{
		return "ALTER TABLE \"" + table + "\" NOCHECK CONSTRAINT ALL;";
	}

	@Override
	public String getEnableForeignKeys( String table )
	{
		return "ALTER TABLE \"" + table + "\" CHECK CONSTRAINT ALL;";
	}

	@Override
	public String getEnableIdentityInsert( String table )
	{
		return "SET IDENTITY_INSERT  \"" + table + "\" ON;";
	}

	@Override
	public String getDisableIdentityInsert( String table )
	{
		return "SET IDENTITY_INSERT  \"" + table + "\" OFF;";
	}

	@Override
	public String escape( String columnName )
	{
		return "\"" + columnName + "\"";
	}

	/**
	 * Returns text meant to sit inside single quotes. Single quotes are doubled, and CR, LF and
	 * tab close the literal, concatenate CHAR(n) and reopen it. For example, it's followed by a
	 * line feed becomes it''s' + CHAR(10) + '. Null yields the bare, unquoted word null.
	 */
	@Override
	public String escapeValue( String value )
	{
		StringWriter out = new StringWriter();

		if (value == null) {return "null";}
		int sz = value.length();
		for (int i = 0; i < sz; i++)
		{
			char ch = value.charAt( i );

			if (ch < 32)
			{
				// Control characters are written as CHAR() concatenations; others are dropped
				switch (ch)
				{
					case '\r':
						out.write( "' + CHAR(13) + '" );
						break;
					case '\n':
						out.write( "' + CHAR(10) + '" );
						break;
					case '\t':
						out.write( "' + CHAR(9) + '" );
						break;
					default:
				}
			}
			else
			{
				switch (ch)
				{
					case '\'':
						out.write( '\'' );
						out.write( '\'' );
						break;
					default:
						out.write( ch );
						break;
				}
			}
		}
		return out.toString();
	}

	@Override
	public String getEscapeChar()
	{
		return "\"";
	}
}
