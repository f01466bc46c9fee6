/*
 * Defines the database-specific SQL fragments: statements that switch foreign-key checks and
 * identity inserts per table, identifier and value escaping, and a connection validation query.
 */
package com.dorsatec.utils.sql;

public abstract class Dialect
{
	public abstract String getDisableForeignKeys(String table);
	public abstract String getEnableForeignKeys(String table);
	public abstract String getEnableIdentityInsert(String table);
	public abstract String getDisableIdentityInsert(String table);
	public abstract String escape(String columnName);
	public abstract String escapeValue(String value);
	public abstract String getEscapeChar();
	/**
	 * HsqldbDialect overrides this default.
	 */
	public String getValidationQuery() {return "SELECT 1";};
}
