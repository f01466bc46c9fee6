/*
 * Static JDBC helpers that find out which database a connection talks to, build parameterized
 * INSERT and UPDATE statements from column-to-value maps, run queries into lists of
 * case-insensitive row maps, page through a table in batches, and query a CSV file through a
 * temporary HSQLDB text table. Most DataSource overloads borrow a connection, hand it to the
 * Connection overload and close it in a finally block, so results are fully read before the
 * connection goes away. The builders return an SQL value holding text plus an ordered argument
 * list, which execute(Connection, SQL) binds by position. Checked SQLExceptions are rethrown as
 * RuntimeException.
 */
package com.dorsatec.utils;

import com.dorsatec.utils.db.SQL;
import com.dorsatec.utils.sql.Dialect;
import com.dorsatec.utils.sql.HsqldbDialect;
import com.dorsatec.utils.sql.MssqlDialect;
import com.dorsatec.utils.sql.MysqlDialect;
import com.dorsatec.utils.sql.PostgresqlDialect;
import com.zaxxer.hikari.HikariDataSource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.hsqldb.types.BlobDataID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLUtils {


	/**
	 * Used only by query(Connection, ...) to warn when a parameter cannot be bound.
	 */
	private static Logger log = LoggerFactory.getLogger(SQLUtils.class);
	/**
	 * The class holds only static members, so the private constructor stops instances from being
	 * made.
	 */
	private SQLUtils(){};
	
	/**
	 * The closeQuietly overloads accept null and swallow SQLException, so cleanup in a finally
	 * block cannot replace an exception that is already propagating.
	 */
	public static void closeQuietly(Connection con) {
		if(con!=null){
			try {
				con.close();
			} catch (SQLException e) {}
		}
	}
	
	public static void closeQuietly(Statement stm) {
		try {
			if(stm!=null)stm.close();
		} catch (SQLException e) {}
	}
	
	public static void closeQuietly(ResultSet set) {
		try {
			if(set!=null)set.close();
		} catch (SQLException e) {}
	}
	

	
	/**
	 * Each product check reads getDatabaseProductName afresh and compares it to a fixed name
	 * ignoring case; a metadata failure surfaces as RuntimeException.
	 */
	public static boolean isMySql(Connection con){
		try {
			return "MySQL".equalsIgnoreCase(con.getMetaData().getDatabaseProductName());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static boolean isH2(Connection con){
		try {
			return "H2".equalsIgnoreCase(con.getMetaData().getDatabaseProductName());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static boolean isPostgreSQL(Connection con){
		try {
			return "PostgreSQL".equalsIgnoreCase(con.getMetaData().getDatabaseProductName());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static boolean isMsSql(Connection con){
		try {
			return "Microsoft SQL Server".equalsIgnoreCase(con.getMetaData().getDatabaseProductName());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static boolean isHSQLDB(Connection con){
		try {
			return "HSQL Database Engine".equalsIgnoreCase(con.getMetaData().getDatabaseProductName());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static boolean isDerby(Connection con){
		try {
			return "Apache Derby".equalsIgnoreCase(con.getMetaData().getDatabaseProductName());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The connection is opened only to read metadata and is closed by try-with-resources. HSQLDB
	 * is tested first, and any product not matched, H2 and Derby included, gets PostgresqlDialect.
	 */
	public static Dialect getDialect(DataSource ds){
		try(Connection con = ds.getConnection()){
			if(isHSQLDB(con))return new HsqldbDialect();
			else if(isMySql(con))return new MysqlDialect();
			else if(isMsSql(con))return new MssqlDialect();
			else if(isPostgreSQL(con))return new PostgresqlDialect();
			else return new PostgresqlDialect();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Keeps only the map entries whose key names a real column of the table, ignoring case; other
	 * keys are dropped without error. Example: map {NAME="a", extra=1} on columns [name, id]
	 * inserts just name="a".
	 */
	public static void safeInsert(DataSource ds, String table, Map map) {
		Connection con = null;
		try {
			con = ds.getConnection();
			List<String> columns = getColumns(con, table);
			Map safe = new HashMap();
			// The case-insensitive copy lets a metadata name such as "name" find a caller key
			// spelled "NAME".
			Map insensitive = new CaseInsensitiveMap(map);
			// Only the table's columns that the map holds are inserted, so defaults still apply.
			columns.forEach(col->{
				if (insensitive.containsKey(col)) {
					// The column name from metadata, not the caller's spelling, becomes the key
					// and so the column in the INSERT.
					safe.put(col, insensitive.get(col));
				}
			});
			insert(con, table, safe);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}finally {
			closeQuietly(con);
		}
	}
	
	public static void insert(DataSource ds, String table, Map map ) {
		Connection con = null;
		try {
			con = ds.getConnection();
			insert(con, table, map);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}finally {
			closeQuietly(con);
		}
		
	}

	/**
	 * The returned Hikari pool keeps connections open until it is closed, for example through
	 * close(DataSource).
	 */
	public static HikariDataSource newDataSource(String url){
		HikariDataSource ds = new HikariDataSource();
		ds.setJdbcUrl(url);
		return ds;
	}
	
	public static DataSource newDataSource(String url, String user, String password) {

		HikariDataSource ds = new HikariDataSource();
		ds.setJdbcUrl(url);
		ds.setUsername(user);
		ds.setPassword(password);
		return ds;
	}

	/**
	 * BasicDataSource gets its own close call; any other AutoCloseable source, such as a
	 * HikariDataSource, is closed through the second branch. Any exception surfaces as
	 * RuntimeException.
	 */
	public static void close(DataSource ds) {
		try {
			if(ds instanceof BasicDataSource) {
				((BasicDataSource)ds).close();
			}
			
			if(ds instanceof AutoCloseable) {
				((AutoCloseable)ds).close();
			}
		}catch(Exception e) {
			throw new RuntimeException(e);
		}
		
	}
	
	public static SQL insert(String table, Map map) {
		return insert(table, map, "\"");
	}
	
	/**
	 * Walks the keys once, writing each escaped column name and one "?" while adding the value to
	 * the argument list, so placeholders and arguments stay in the same order, which is the map's
	 * iteration order. Example: {a=1, b="x"} with escape " gives INSERT INTO t ("a", "b") VALUES
	 * (?, ?) with arguments [1, "x"].
	 */
	public static SQL insert(String table, Map map, String escape) {
		Set keys = map.keySet();
        StringBuffer names = new StringBuffer();

        StringBuffer values = new StringBuffer();

        Iterator iter = keys.iterator();
        
        names.append("(");
        values.append("(");
        List list = new ArrayList();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            // Both buffers start with "(", so a length above 1 means a column was already written;
            // the separator goes into both to keep them aligned.
            if (names.length() > 1) {
                names.append(", ");
                values.append(", ");
            }
            names.append(escape).append(key).append(escape);

            values.append("?");
            list.add(map.get(key));
        }
        names.append(")");
        values.append(")");

        StringBuffer sql = new StringBuffer();
        sql = sql.append("INSERT INTO ").append(table).append(" ");
        sql = sql.append(names).append(" VALUES ").append(values);
        
		return new SQL(sql.toString(), list);
	}
	
	 /**
	  * Binds arguments by 1-based position: byte[] as a binary stream with its length, String,
	  * Long and Integer through their typed setters, everything else including null through
	  * setObject. Returns the update count.
	  */
	 public static int execute(Connection con, SQL sql){
	        PreparedStatement stm = null;
	        try {
	            stm = con.prepareStatement(sql.sql);
	            for (int i = 0; i < sql.arguments.size(); i++) {
	            	Object arg = sql.arguments.get(i);
	                if (arg instanceof byte[]) {
	                    byte[] bytes = (byte[]) arg;
	                    stm.setBinaryStream(i + 1, new ByteArrayInputStream(bytes), bytes.length);
	                } else if (arg instanceof String) {
	                    stm.setString(i + 1, (String) arg);
	                }else if (arg instanceof Long) {
	                    stm.setLong(i + 1, (Long) arg);
	                }  else if (arg instanceof Integer) {
	                    stm.setInt(i + 1, (Integer) arg);
	                } else {
	                    stm.setObject(i + 1,  arg);
	                }


	            }
	            return stm.executeUpdate();
	        } catch (SQLException e) {
	            throw new RuntimeException("Failed to insert row: ", e);
	        }finally{

	            closeQuietly(stm);
	        }
	 }
	
    /**
     * The identifier quote comes from the connection: a backtick for MySQL, a double quote for the
     * rest.
     */
    public static int insert(Connection con, String table, Map map) {
    	return execute(con, insert(table, map, getEscapeChar(con)));
    }
    
    
    public static String getEscapeChar(Connection con) {
    	
    	if(isMySql(con)) {
			return "`";
		}else {
			return "\"";
		}
    	
    }

	/**
	 * Runs a one-row select only to read the result-set metadata, with row-limit syntax per
	 * product: LIMIT 0,1 for MySQL, LIMIT 1 for PostgreSQL, TOP 1 otherwise. The table name is
	 * pasted into the SQL text as it is.
	 */
	public static List<String> getColumns(Connection con, String table) throws SQLException {
		Statement stm = con.createStatement();
		ResultSet set = null;
		try{
			if(isMySql(con)){
				set = stm.executeQuery("SELECT * FROM "+table+" LIMIT 0,1");
			}else if(isPostgreSQL(con)){
				set = stm.executeQuery("SELECT * FROM "+table+" LIMIT 1");
			}else {
				set = stm.executeQuery("SELECT TOP 1 * FROM "+table);
			}
			return getColumns(set);
		}finally {
			closeQuietly(stm);
			closeQuietly(set);
		}

	}
	
    /**
     * Metadata columns are numbered from 1; getColumnName gives the underlying column name rather
     * than an alias.
     */
    public static List<String> getColumns(ResultSet set) throws SQLException{
    	List<String> columns = new ArrayList<String>();
		ResultSetMetaData meta = set.getMetaData();
		int count = meta.getColumnCount();
		for(int i=1;i<=count;i++){
			columns.add(meta.getColumnName(i));
		}
		return columns;
    }
    

    
    public static void update(DataSource ds, String table, Map<String,String> map, String clause) {
		Connection con = null;
		try {
			con = ds.getConnection();
			update(con,table,map,clause);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}finally {
			closeQuietly(con);
		}
    }
    
    /**
     * Delegates with safe set to false.
     */
    public static int update(Connection con, String table, Map<String,String> map, String clause) {
    	return update(con,table,map,clause, false);
    }

	/**
	 * Returns the value of the first row's map, or null when no rows come back. The cast is
	 * unchecked and clazz is used only for type inference, so a wrong type fails at the caller's
	 * assignment. With one column the value is that column; with several, the one picked follows
	 * the map's iteration order.
	 */
	public static <T> T firstResult(Class<? extends T> clazz, Connection con, String sql, Object... params) {
		List<Map> rs = query(con, sql,params);
		if(rs.isEmpty())return null;
		return (T)rs.get(0).values().iterator().next();
	}
	
	public static<T> T firstResult(Class<? extends T> clazz, DataSource ds, String sql, Object... params) {
		Connection con = null;
		try {
			con = ds.getConnection();
			return firstResult(clazz, con, sql, params);
		}catch(Exception e) {
			throw new RuntimeException(e);
		}finally {
			closeQuietly(con);
		}
	}
	
	/**
	 * toList reads every row before the connection is closed, so the returned maps stay usable.
	 */
	public static List<Map> query(DataSource ds, String sql, Object... params) {
		Connection con = null;
		try {
			con = ds.getConnection();
			return query(con, sql,params);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}finally {
			closeQuietly(con);
		}
	}
	
	/**
	 * Replaces :name placeholders with ? and collects the matching values in order.
	 */
	public static Pair<String, Object[]> getNamed(String sql, Map params) {
		StringBuffer result = new StringBuffer();
		List<Object> indexedParams = new ArrayList<>();
		  
		// \w+ takes letters, digits and underscores after the colon. Example: "a = :id OR b = :id"
		// with {id=5} gives "a = ? OR b = ?" and [5, 5], one value per occurrence.
		Matcher m = Pattern.compile(":(\\w+)").matcher(sql);
		while (m.find()) {
		    // A missing key throws NullPointerException naming it, while a key present with a null
		    // value passes and binds null.
		    if (!params.containsKey(m.group(1))) 
		        throw new  NullPointerException("Key not found: " + m.group(1));
		    Object param = params.get(m.group(1));
		    
		    indexedParams.add(param);
		    // "?" holds no $ or backslash, so appendReplacement inserts it literally.
		    m.appendReplacement(result, "?");
		}
		m.appendTail(result);
		
		return Pair.of(result.toString(), indexedParams.toArray());
	}
	
    /**
     * A parameter equal to the string "normalizeColumnNames" is a flag, not a value: binding stops
     * there and the later parameters are ignored, so it must come after all real parameters, and
     * column labels are then lowercased. A parameter that fails to bind is only logged and its
     * placeholder stays unset.
     */
    public static List<Map> query(Connection con, String sql, Object... params){
        PreparedStatement stm = null;
        try {
            stm = con.prepareStatement(sql);
            boolean normalizeColumnNames = false;
            for (int i = 0; i < params.length; i++) {
            	if("normalizeColumnNames".equals(params[i])) {
            		normalizeColumnNames = true;
            		break;
            	}
            	try {
	            	if(params[i] instanceof Timestamp) {
	            		stm.setTimestamp(i + 1, (Timestamp)params[i]);
	            	}else if(params[i] instanceof Date) {
	            		stm.setDate(i + 1, (Date)params[i]);
	            	}else{
	            		stm.setObject(i + 1, params[i]);
	            	}
            	}catch(SQLException e) {
            		log.warn("failed to set param: " + i + " = " + params[i]);
            	}
            }
            // The result set is not closed here; closing the statement in finally closes it under
            // JDBC.
            ResultSet rs = stm.executeQuery();
            return toList(rs, normalizeColumnNames);
        } catch (SQLException e) {
            throw new RuntimeException("Failed to execute: " + sql+ " with args "+Utils.toString(params), e);
        }  finally {
            closeQuietly(stm);
        }

    }

    public static List<Map> toList(ResultSet rs) throws SQLException{
    	return toList(rs, false);
    }
	 /**
	  * Each row becomes a CaseInsensitiveMap keyed by column label, so aliases are used and two
	  * columns with the same label leave only the later value. Clob values become String and Blob
	  * values become byte[], so the rows no longer need the open result set.
	  */
	 public static List<Map> toList(ResultSet rs, boolean normalizeColumnNames) throws SQLException{
		ResultSetMetaData meta = rs.getMetaData();
        List<Map> list = new ArrayList<>();

        while(rs.next()){
            CaseInsensitiveMap map = new CaseInsensitiveMap();
            for(int i=1;i<=meta.getColumnCount();i++){
                Object o = rs.getObject(i);
                if(o instanceof Clob){
                    try {
						o = IOUtils.toString(((Clob)o).getCharacterStream());
					} catch (IOException e) {
						throw new SQLException(e);
					}
                }
                if(o instanceof Blob) {
                    try {
						o = IOUtils.toByteArray(((Blob)o).getBinaryStream());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
                }
                // HSQLDB can return its internal BlobDataID, so the value is fetched again through
                // getBlob and read into bytes.
                if(o instanceof BlobDataID){
                    try {
						o = IOUtils.toByteArray(rs.getBlob(i).getBinaryStream());
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
                }
                
                // Lookups are case-insensitive either way; lowercasing changes only the keys seen
                // when iterating a row.
                if(normalizeColumnNames) {
                	map.put(meta.getColumnLabel(i).toLowerCase(), o);
                }else {
                	map.put(meta.getColumnLabel(i), o);
                }
            }
            list.add(map);
        }
        return list;
    }

    /**
     * Runs SQL with no parameters, such as DDL, and returns the update count.
     */
    public static int execute(Connection con, String sql){
        Statement stm = null;

        try {
            stm = con.createStatement();
            
            return stm.executeUpdate(sql);
        } catch (SQLException e) {
            throw new RuntimeException("Failed to execute: " + sql, e);
        } finally {
            closeQuietly(stm);
        }
    }
    
    /**
     * Catches every Exception, so the RuntimeException from execute(Connection, String) arrives
     * wrapped a second time.
     */
    public static int execute(DataSource ds, String sql) {
    	Connection con = null;
    	try {
    		con = ds.getConnection();
    		return execute(con,sql);
    	}catch(Exception e) {
    		throw new RuntimeException(e);
    	}finally {
			closeQuietly(con);
		}
    }
    
    public static void executeStatement(DataSource ds, String sql, Object... params){
    	Connection con = null;
    	try {
    		con = ds.getConnection();
    		executeStatement(con, sql, params);
    	}catch(Exception e) {
    		throw new RuntimeException(e);
    	}finally {
			closeQuietly(con);
		}
    }
    
    /**
     * Binds parameters with the same type rules as execute(Connection, SQL) but discards the
     * update count.
     */
    public static void executeStatement(Connection con, String sql, Object... params){
        PreparedStatement stm = null;

        try {
            stm = con.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                if (params[i] instanceof byte[]) {
                    byte[] bytes = (byte[]) params[i];
                    stm.setBinaryStream(i + 1, new ByteArrayInputStream(bytes), bytes.length);
                } else if (params[i] instanceof String) {
                    stm.setString(i + 1, (String) params[i]);
                }else if (params[i] instanceof Long) {
                    stm.setLong(i + 1, (Long) params[i]);
                }  else if (params[i] instanceof Integer) {
                    stm.setInt(i + 1, (Integer) params[i]);
                } else {
                    stm.setObject(i + 1,  params[i]);
                }
            }
            stm.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to execute: " + sql, e);
        } finally {
            closeQuietly(stm);
        }
    }

    
    public static SQL update(String table, Map<String,String> map, String clause) {
    	return update(table, map, clause, "\"");
    }
    
    /**
     * Builds "UPDATE table SET col = ?" items from the map, skipping null keys, and appends the
     * clause as raw SQL. Example: {name="x", age="3"} and clause "id = 5" give UPDATE t SET "name"
     * = ? , "age" = ?  WHERE id = 5 with ["x", "3"]. When Utils.isEmpty reports the clause empty,
     * no WHERE is added and every row is updated.
     */
    public static SQL update(String table, Map<String,String> map, String clause, String escape) {

		StringBuilder sql = new StringBuilder();

		sql.append("UPDATE ").append(table).append(" SET ");

		Set keys = map.keySet();
        Iterator iter = keys.iterator();

        List list = new ArrayList();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if(key == null){
            	continue;
            }

            // The separator depends on the argument list, not the key position, so a skipped null
            // key leaves no stray comma.
            if(!list.isEmpty()) sql.append(", ");

            sql.append(escape).append(key).append(escape).append(" = ? ");

            list.add(map.get(key));

        }
        if(!Utils.isEmpty(clause))sql.append(" WHERE ").append(clause);

		return new SQL(sql.toString(), list);
    }
    
    /**
     * The escape character comes from the connection; the safe flag is not read.
     */
    public static int update(Connection con, String table, Map<String,String> map, String clause, boolean safe) {
    	return execute(con, update(table, map, clause,  getEscapeChar(con)));
    }

	/**
	 * MySQL drops with IF EXISTS; on other products a failed DROP, such as for a missing database,
	 * is printed and swallowed so the caller carries on.
	 */
	public static void dropDatabase(Connection con, String db) {
		if(isMySql(con)) {
			execute(con, "DROP DATABASE IF EXISTS "+db);
		}else {
			try{
				execute(con, "DROP DATABASE "+db);
			}catch(Exception ignore) {
				ignore.printStackTrace();
			}
		}
	}
	
	/**
	 * The caller owns the returned connection and must close it.
	 */
	public static Connection getConnection(DataSource ds) {
		try {
			return ds.getConnection();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Maps the JDBC isolation constants to display names; TRANSACTION_NONE and any other value
	 * give "None".
	 */
	public static String getIsolationLevel(Connection con) {
		try {
			int level = con.getTransactionIsolation();
			if(level == Connection.TRANSACTION_READ_COMMITTED) {
				return "Read Committed";
			}else if(level == Connection.TRANSACTION_READ_UNCOMMITTED) {
				return "Read Uncommitted";
			}else if(level == Connection.TRANSACTION_REPEATABLE_READ) {
				return "Repeatable Read";
			}else if(level == Connection.TRANSACTION_SERIALIZABLE) {
				return "Serializable";
			}else{
				return "None";
			}
					
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The connection is closed after the callback returns, so the callback must not keep it or
	 * return objects that need it open, such as a ResultSet. Only SQLException is wrapped; other
	 * exceptions pass through.
	 */
	public static <T> T execute(DataSource ds, ConnectionResponseCallback<T> callback) {
		Connection con = null;
		try {
			con = ds.getConnection();
			return callback.executeInConnection(con);
		}catch(SQLException e) {
			throw new RuntimeException(e);
		}finally {
			closeQuietly(con);
		}
	}
	
	public static void execute(DataSource ds, ConnectionCallback callback) {
		Connection con = null;
		try {
			con = ds.getConnection();
			callback.executeInConnection(con);
		}catch(SQLException e) {
			throw new RuntimeException(e);
		}finally {
			closeQuietly(con);
		}
	}

	/**
	 * Reads the column by label and converts it with getString(Object).
	 */
	public static String getString(ResultSet rs, String field) {
		try{
			Object o = rs.getObject(field);
			return getString(o);
		}catch(SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null for null, the full text of a Clob, and toString() for anything else.
	 */
	public static String getString(Object o) {
		try {
			if(o == null)return null;
			
			String val = "";
			if(o instanceof Clob){
				Clob clob = (Clob)o;
				
				val = IOUtils.toString(clob.getCharacterStream());
				
			}else{
				
				val = o.toString();
			}
			return val;
		}catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Replaces each line feed with the two characters backslash and n, searching again from the
	 * start after each change; carriage returns stay. Example: "a" LF "b" becomes a\nb.
	 */
	public static String escapeNewLines(String value) {
		int index = value.indexOf('\n');
		while(index != -1){
			value = value.substring(0, index) + "\\n" + value.substring(index + 1, value.length());
			index = value.indexOf('\n');
		}
		return value;
	}
	
	/**
	 * The statement is scroll-insensitive and read-only; setMaxRows caps the rows returned and the
	 * fetch size hint matches it. A limit of 0 means no row cap under JDBC. The caller must close
	 * the statement.
	 */
	public static PreparedStatement prepareLimitStatement(Connection con, String sql, int limit, Object... params){
        try {
			PreparedStatement stm = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            for (int i = 0; i < params.length; i++) {
            	stm.setObject(i + 1, params[i]);
            }
            stm.setFetchSize(limit);
            stm.setMaxRows(limit);
            
            return stm;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Same as prepareLimitStatement without a row cap; the caller closes the returned statement.
	 */
	public static PreparedStatement prepareStatement(Connection con, String sql, Object... params){
        try {
			PreparedStatement stm = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            for (int i = 0; i < params.length; i++) {
            	stm.setObject(i + 1, params[i]);
            }
        
            return stm;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Substitutes arguments into the "?" places as plain text for logging, with no quoting.
	 * Example: "a=? and b=?" with [1, 2] splits into ["a=", " and b="], since split drops the
	 * trailing empty part, builds "a=1 and b=", then appends the second argument because 2 >= 2,
	 * giving "a=1 and b=2".
	 */
	public static String debug(String query, List args) {
		String s = "";
		String[] parts = query.split("\\?");
		for(int i =0;i<parts.length-1;i++){
			s += parts[i] + args.get(i);
		}
		s += parts[parts.length-1];
		if(args.size() >= parts.length){
			s += args.get(parts.length-1);
		}
		return s; 
	}

	public static void streamQuery(DataSource ds, String table, String indexField, Handler<ResultSet> handler, String... columns) {
		Connection con = null;
		try {
			con = ds.getConnection();
			streamQuery(con, table, indexField, handler, columns);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			SQLUtils.closeQuietly(con);
		}
	}
	
	/**
	 * Pages through the table by key: each batch selects rows whose indexField exceeds the last
	 * value seen, ordered by it, starting above 0, until a batch comes back empty. Example with
	 * batch size 200: ids 1..200, then those above 200, and so on. indexField must be numeric,
	 * unique and among the selected columns, and rows with values at or below 0 are never read.
	 * The batch size comes from Utils.prop with 200 passed as default.
	 */
	public static void streamQuery(Connection con, String table, String indexField, Handler<ResultSet> handler, String... columns) {
		int batchSize = Utils.prop(200, "stream.query.batch.size");
		String sql;
		if(SQLUtils.isMsSql(con)){
			sql = "SELECT TOP "+batchSize+" " + StringUtils.join(columns, ",") + " FROM "+table+" WHERE "+indexField+" > ? ORDER BY "+indexField;
		}else{
			sql = "SELECT " + StringUtils.join(columns, ",") + " FROM "+table+" WHERE "+indexField+" > ? ORDER BY "+indexField+" LIMIT " + batchSize;
		}
		
		try {
			PreparedStatement stm = con.prepareStatement(sql);
			boolean finished;
			long maxId = 0;
			do {
				stm.setLong(1, maxId);
				ResultSet rs = stm.executeQuery();
				finished = true;
				while(rs.next()){
					finished = false;
					// Set on every row, so after the ordered batch it holds the largest value,
					// which the next query starts after.
					maxId = rs.getLong(indexField);
					// The handler gets the live result set on the current row and must not advance
					// or close it.
					handler.handle(rs);
				}
				SQLUtils.closeQuietly(rs);
				
			}while(!finished);
			SQLUtils.closeQuietly(stm);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Finds a SQLException in the cause chain via Utils.getCause and matches its message, ignoring
	 * case, against "duplicate entry" or "duplicate key".
	 */
	public static boolean isDuplicateException(Exception ex) {
		SQLException e = Utils.getCause(ex, SQLException.class);
		if(e == null)return false;
		if(e.getMessage().toLowerCase().contains("duplicate entry"))return true;
		if(e.getMessage().toLowerCase().contains("duplicate key"))return true;
		return false;
	}

	/**
	 * Creates an HSQLDB file database in a temporary directory, declares a text table with one
	 * VARCHAR(1000) column per header field, points it at the CSV while skipping the header, and
	 * runs the given WHERE text against it. textdb.allow_full_path lets the source name a path
	 * outside the database directory, shutdown=true closes the database with its last connection,
	 * and IGNORECASE makes text comparisons case-insensitive.
	 */
	public static List<Map> queryCSV(File file, String where, String delimiter, boolean quoted) {
		
		System.setProperty("textdb.allow_full_path","true");
		File dir = Temp.dir();
		String url = "jdbc:hsqldb:file:" + dir.getPath()+ ";shutdown=true;IGNORECASE=TRUE;";
		String table = "table1";
		Connection con = null;
		String firstLine = "";
		
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			firstLine = reader.readLine();
			reader.close();
			// Pattern.quote makes delimiters such as "|" or "." match literally. Example: header
			// "a|b|c" with "|" gives three columns.
			String[] h = firstLine.split(Pattern.quote(delimiter));
			con = DriverManager.getConnection(url);
			String createTable = "CREATE TEXT TABLE " + table + " ( ";
			for (int i = 0; i < h.length; i++) {
				if (i > 0) {
					createTable += " ,\n ";
				}
				createTable += columnName(h[i]) + " VARCHAR(1000) ";
			}
			createTable += " ); ";
			SQLUtils.execute(con, createTable);
			// HSQLDB spells a semicolon separator \semi, as ; ends a setting
			String args = ";ignore_first=true;fs="+delimiter.replace(";", "\\semi");
			if(quoted)args+=";all_quoted=true";
			// The source string joins the file path and settings, for example
			// path;ignore_first=true;fs=,;all_quoted=true for a quoted comma file.
			SQLUtils.execute(con, "SET TABLE " + table + " SOURCE \"" + file.getPath()+ args+"\"");
			String sql = "SELECT * FROM table1 WHERE "+where;
			return SQLUtils.query(con, sql);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			SQLUtils.closeQuietly(con);
		}

	}

	/**
	 * Accepts a trimmed name that is a plain identifier, meaning a letter or underscore followed
	 * by letters, digits, underscores or $, or a double-quoted name with "" for an embedded quote;
	 * anything else throws. Example: first name fails, "first name" in quotes passes.
	 */
	private static String columnName(String name) {
		String n = name.trim();
		if (n.matches("[\\p{L}_][\\p{L}\\p{N}_$]*") || n.matches("\"([^\"]|\"\")+\"")) {
			return n;
		}
		throw new IllegalArgumentException("Invalid column name: " + name);
	}
}
