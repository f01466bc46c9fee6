package com.dorsatec.utils.sql;

/**
 * Names are quoted with double quotes; PostgreSQL needs no identity-insert statement.
 */
public class PostgresqlDialect extends Dialect
{
	@Override
	public String getDisableForeignKeys( String table )
	{
		// This disables the internal triggers that enforce foreign keys as well. It acts on one
		// table only, unlike MySQL.
		return "ALTER TABLE \"" + table + "\" DISABLE TRIGGER ALL;";
	}

	@Override
	public String getEnableForeignKeys( String table )
	{
		return "ALTER TABLE \"" + table + "\" ENABLE TRIGGER ALL;";
	}

	@Override
	public String getEnableIdentityInsert( String table )
	{
		return "";
	}

	@Override
	public String getDisableIdentityInsert( String table )
	{
		return "";
	}

	@Override
	public String escape( String columnName )
	{
		return "\"" + columnName + "\"";
	}

	/**
	 * The result goes inside a single-quoted literal: a single quote is doubled; null stays null.
	 */
	@Override
	public String escapeValue( String value )
	{
		// Backslashes are literal in standard PostgreSQL strings, so only the quote needs
		// doubling.
		return value == null ? null : value.replace( "'", "''" );
	}

	@Override
	public String getEscapeChar()
	{
		return "\"";
	}
}
