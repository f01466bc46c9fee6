package com.dorsatec.utils.test;

import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;

import javax.sql.DataSource;

/**
 * Data sources for the database tests: PostgreSQL and MariaDB as .ci/services.sh starts them (the
 * test.pg.* and test.mysql.* properties or environment variables point elsewhere), and in-memory
 * HSQLDB, plain or with SQL Server syntax.
 */
public class Databases {

    /**
     * Each value defaults to "dorsatec" unless the named property or environment variable is set.
     */
    public static final String USER = Utils.prop("dorsatec", "test.db.user");
    public static final String PASSWORD = Utils.prop("dorsatec", "test.db.password");
    public static final String NAME = Utils.prop("dorsatec", "test.db.name");

    public static DataSource postgresql() {
        return SQLUtils.newDataSource(Utils.prop("jdbc:postgresql://127.0.0.1:5432/" + NAME, "test.pg.url"), USER, PASSWORD);
    }

    public static DataSource mysql() {
        // useMysqlMetadata makes the MariaDB driver report MySQL in its metadata.
        return SQLUtils.newDataSource(Utils.prop("jdbc:mariadb://127.0.0.1:3306/" + NAME + "?useMysqlMetadata=true", "test.mysql.url"), USER, PASSWORD);
    }

    public static DataSource hsqldb(String name, boolean mssql) {
        // In-memory databases are shared within the JVM by name, so a distinct name gives a
        // separate database. SA with an empty password is HSQLDB's default user.
        return SQLUtils.newDataSource("jdbc:hsqldb:mem:" + name + (mssql ? ";sql.syntax_mss=true" : ""), "SA", "");
    }
}
