/*
 * SQL Server dialect of DB. It lists tables, indexes and identity columns from the catalog views
 * and wraps each table in an MssqlTable. It runs scripts split on GO; markers and supplies the
 * type names used for generated columns. Backup and restore run as server-side BACKUP and RESTORE
 * statements on a file path.
 */
package com.dorsatec.utils.db.mssql;

import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.db.DB;
import com.dorsatec.utils.db.Table;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MsSqlDB extends DB {

	/**
	 * Only BASE TABLE rows are kept, so views are not returned.
	 */
	private static String TABLES_SQL = "select table_name from information_schema.tables where table_type = 'BASE TABLE'";

	/**
	 * is_ms_shipped = 0 leaves out indexes on tables installed by SQL Server itself.
	 */
	private static String INDEXES_SQL = "SELECT ind.name FROM sys.indexes ind  INNER JOIN sys.tables t ON ind.object_id = t.object_id WHERE  t.is_ms_shipped = 0";

	/**
	 * Type 'U' limits results to user tables; the aliases table_name and column_name are the map
	 * keys read in getIdentityColumns.
	 */
	private static String IDENTITY_LIST = "SELECT A.[name] as [table_name]\n" + //
			"  ,B.[name] as [column_name]\n" + //
			"  ,B.is_identity\n" + //
			"FROM sys.objects A\n" + //
			" INNER JOIN sys.identity_columns B\n" + //
			" ON A.[object_id]=B.[object_id]\n" + //
			"WHERE A.type='U'";

	private static Set<String>  reserved = Utils.loadWordList(MsSqlDB.class, "reserved.txt");

	/**
	 * Instantiates a new mssql.
	 *
	 * @param con
	 *            the con
	 */
	public MsSqlDB(Connection con) {
		super(con);
	}

	@Override
	public List<Table> getTables() {
		List<Table> tables = new ArrayList<Table>();
		for (String name : getTableNames()) {
			tables.add(new MssqlTable(this, name));
		}
		return tables;
	}

	@Override
	public List<String> getTableNames() {
		List<String> tables = new ArrayList<String>();
		ResultSet set = executeQuery(TABLES_SQL);
		try {
			while (set.next()) {
				tables.add(set.getString(1));
			}
			return tables;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<String> getIndexNames() {
		List<String> indexes = new ArrayList<String>();
		ResultSet set = executeQuery(INDEXES_SQL);
		try {
			while (set.next()) {
				indexes.add(set.getString(1));
			}
			return indexes;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void drop(String name) {
		// SQL Server will not drop the database in use, so the session moves to master.
		// Single_user with rollback immediate ends other sessions and rolls back their open
		// transactions, and multi_user then restores normal access before the base drop runs.
		execute("USE MASTER;");
		execute("ALTER database " + name + " set single_user with rollback immediate");
		execute("ALTER database " + name + " set multi_user with rollback immediate");
		super.drop(name);
	}

	@Override
	public void executeScript(String sql) {
		// The split is on the literal text GO;, so "A GO; B" runs "A " and then " B".
		for (String s : sql.split("GO;")) {
			super.execute(s);
		}
	}

	@Override
	public Table getTable(String name) {
		return new MssqlTable(this, name);
	}

	public List<MSSQLColumn> getIdentityColumns() {
		List<MSSQLColumn> list = new ArrayList<MSSQLColumn>();
		for (Map<String, String> row : SQLUtils.query(con, IDENTITY_LIST)) {
			list.add(new MSSQLColumn(getTable(row.get("table_name")), row.get("column_name")));
		}
		return list;
	}

	@Override
	public Set<String> getReservedWords() {
		return reserved;
	}

	@Override
	public String getAutoIncrement() {
		return "NUMERIC(19,0)   IDENTITY   NOT NULL";
	}

	@Override
	public File backup(String hostname, String user, String pass, String db) {
		// The disk path is resolved by the SQL Server process, and WITH FORMAT writes a new media
		// header over any existing one.
		File tmp = Temp.file("bak");
		execute("BACKUP DATABASE " + db + " TO DISK = '" + tmp.getAbsolutePath() + "'\n" + "   WITH FORMAT,\n"
				+ "      MEDIANAME = '" + db + "_backup',\n" + "      NAME = 'Full Backup of " + db + "';");
		return tmp;
	}

	@Override
	public void restore(String hostname, String user, String pass, String db, File backup) {
		execute("RESTORE DATABASE " + db + " FROM DISK = '" + backup.getAbsolutePath() + "'\n");
	}

	@Override
	public String getTimestamp() {
		return "DATETIME";
	}

	@Override
	public String getBlob() {
		return "VARBINARY(MAX)";
	}

	@Override
	public String getBoolean() {
		return "TINYINT";
	}

}
