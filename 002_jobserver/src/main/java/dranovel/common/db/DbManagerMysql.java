/*
 * Names the MySQL JDBC driver for DbManager to load; URL, user and password pass unchanged to the
 * base.
 */
package dranovel.common.db;

/** MySQL (jdbc:mysql://host:port/db). */
public class DbManagerMysql extends DbManager
{
    public DbManagerMysql(String stJdbcUrl, String stUser, String stPass)
    {
        super(stJdbcUrl, stUser, stPass);
    }

    protected String getDriverClassName()
    {
        return "com.mysql.jdbc.Driver";
    }
}
