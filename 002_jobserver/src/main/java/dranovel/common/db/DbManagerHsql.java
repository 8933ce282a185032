/*
 * Names the HSQLDB JDBC driver for DbManager to load; URL, user and password pass unchanged to the
 * base.
 */
package dranovel.common.db;

/** HSQLDB (jdbc:hsqldb:hsql://host:port). */
public class DbManagerHsql extends DbManager
{
    public DbManagerHsql(String stJdbcUrl, String stUser, String stPass)
    {
        super(stJdbcUrl, stUser, stPass);
    }

    protected String getDriverClassName()
    {
        return "org.hsqldb.jdbc.JDBCDriver";
    }
}
