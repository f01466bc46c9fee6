package com.dorsatec.utils.sql;

/**
 * Names are quoted with back-ticks; MySQL and MariaDB need no identity-insert statement.
 */
public class MysqlDialect extends Dialect
{
	@Override
	public String getDisableForeignKeys( String table )
	{
		// MySQL turns the checks off for the whole session, not per table, so the table argument
		// is unused.
		return "SET FOREIGN_KEY_CHECKS=0;";
	}

	@Override
	public String getEnableForeignKeys( String table )
	{
		return "SET FOREIGN_KEY_CHECKS=1;";
	}

	@Override
	public String getEnableIdentityInsert( String table )
	{
		// The empty string means no statement is needed before inserting explicit identity values.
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
		return "`" + columnName + "`";
	}

	/**
	 * The result goes inside a single-quoted literal: backslashes and single quotes are escaped
	 * with a backslash; null stays null.
	 */
	@Override
	public String escapeValue( String value )
	{
		return value == null ? null : value.replace( "\\", "\\\\" ).replace( "'", "\\'" );
	}

	@Override
	public String getEscapeChar()
	{
		return "`";
	}
}
