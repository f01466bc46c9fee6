package com.dorsatec.utils.db.mysql;

import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.db.DB;
import com.dorsatec.utils.db.Table;
import com.dorsatec.utils.io.StreamGobbler;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The Class MySqlDB.
 */
public class MySqlDB extends DB {

	/** The Constant reserved. */
	private static Set<String> reserved = Utils.loadWordList(MySqlDB.class, "reserved.txt");

	/**
	 * Instantiates a new mysql db.
	 */
	public MySqlDB() {
		super();
	}

	/**
	 * Instantiates a new mysql db.
	 *
	 * @param con the con
	 */
	public MySqlDB(Connection con) {
		super(con);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorsatec.utils.db.DB#getTables()
	 */
	@Override
	public List<Table> getTables() {
		List<Table> tables = new ArrayList<Table>();
		for (String name : getTableNames()) {
			tables.add(new Table(this, name));
		}
		return tables;
	}

	@Override
	public List<String> getTableNames() {
		List<String> tables = new ArrayList<String>();
		ResultSet set = executeQuery("SHOW TABLES");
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
		ResultSet set = executeQuery(
				" select distinct index_name from information_schema.statistics  WHERE index_name IS NOT NULL");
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
	public Table getTable(String name) {
		return new Table(this, name);
	}

	@Override
	public void executeScript(String script) {
		// Lines are trimmed first so that a statement ending in ";" plus trailing spaces still
		// meets the ";\n" split below.
		String s = "";
		for (String line : script.split("\n")) {
			s += line.trim() + "\n";
		}
		// A last statement with no newline after its semicolon keeps that semicolon.
		for (String sql : s.split(";\n")) {
			if (!Utils.isEmpty(sql)) {
				execute(sql);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorsatec.utils.db.DB#drop(java.lang.String)
	 */
	@Override
	public void drop(String name) {
		// Unlike the parent drop, this issues only one statement and needs no session cleanup.
		execute("DROP DATABASE " + name + ";");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorsatec.utils.db.DB#getReservedWords()
	 */
	@Override
	public Set<String> getReservedWords() {
		return reserved;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorsatec.utils.db.DB#getAutoIncrement()
	 */
	@Override
	public String getAutoIncrement() {
		return "BIGINT   NOT NULL   AUTO_INCREMENT";
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.dorsatec.utils.db.DB#backup(java.lang.String, java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public File backup(String hostname, String user, String pass, String db) {
		File tmp = Temp.file("sql");
		// With no password a harmless flag takes the place of the -p argument, keeping the
		// argument array the same length.
		String passArgument = Utils.isEmpty(pass) ? "--skip-triggers" : "-p" + pass;
		try {
			Process proc = Runtime.getRuntime()
					.exec(new String[] { "mysqldump", "-h", hostname, "-u", user, passArgument, "-r", tmp.getAbsolutePath(), db });
			// A non-zero exit raises an error holding mysqldump's error output.
			String err = StreamGobbler.buffer(proc.getErrorStream(), Utils.prop(3600000, "backup.timeout"));
			if (proc.waitFor() != 0) {
				throw new RuntimeException("Failed to backup db: " + err);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Returns a zip of the dump; restore expects that zip and reads its first entry.
		return FileUtils.zip(new FileObject(tmp));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorsatec.utils.db.DB#restore(java.lang.String, java.lang.String,
	 * java.lang.String, java.lang.String, java.io.File)
	 */
	@Override
	public void restore(String hostname, String user, String pass, String db, File backup) {
		try {
			File f = FileUtils.unzip(new FileInputStream(backup)).get(0).getFile();
			// The dump is fed to mysql's standard input and each value is an argument of its own, so
			// no shell reads them. With no password a harmless flag takes the place of -p.
			Process proc = new ProcessBuilder("mysql", "-h", hostname, "-u", user, Utils.isEmpty(pass) ? "--no-beep" : "-p" + pass, db)
					.redirectInput(f).start();
			// Standard error is read before standard output, each with a two-hour default timeout
			// taken from restore.timeout.
			String err = StreamGobbler.buffer(proc.getErrorStream(), Utils.prop(7200000, "restore.timeout"));
			String out = StreamGobbler.buffer(proc.getInputStream(), Utils.prop(7200000, "restore.timeout"));
			proc.waitFor();
			// A non-zero exit raises an error holding both streams.
			if (proc.exitValue() != 0) {
				throw new RuntimeException(err + " " + out);
			}
		} catch (Exception e) {
			throw Utils.wrapIfNecessary(e);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorsatec.utils.db.DB#getBlob()
	 */
	@Override
	public String getBlob() {
		return "LONGBLOB";
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorsatec.utils.db.DB#getBoolean()
	 */
	@Override
	public String getBoolean() {
		return "TINYINT";
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorsatec.utils.db.DB#getTimestamp()
	 */
	@Override
	public String getTimestamp() {
		return "DATETIME";
	}

}
