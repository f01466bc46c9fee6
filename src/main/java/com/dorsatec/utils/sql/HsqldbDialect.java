/*
 * Reuses the PostgreSQL dialect and replaces only the validation query with a select from a system
 * table.
 */
package com.dorsatec.utils.sql;

public class HsqldbDialect extends PostgresqlDialect {
	@Override public String getValidationQuery() {
		return "SELECT 1 FROM INFORMATION_SCHEMA.SYSTEM_USERS";
	}
}
