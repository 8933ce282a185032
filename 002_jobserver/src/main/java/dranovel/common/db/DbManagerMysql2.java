/*
 * Names the MySQL driver in the cj package for DbManager to load; URL, user and password pass
 * unchanged to the base.
 */
package dranovel.common.db;

/** MySQL with Connector/J 8 (jdbc:mysql://host:port/db). */
public class DbManagerMysql2 extends DbManager
{
    public DbManagerMysql2(String stJdbcUrl, String stUser, String stPass)
    {
        super(stJdbcUrl, stUser, stPass);
    }

    protected String getDriverClassName()
    {
        return "com.mysql.cj.jdbc.Driver";
    }
}
