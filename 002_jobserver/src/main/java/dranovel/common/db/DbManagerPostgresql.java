/*
 * Names the PostgreSQL JDBC driver for DbManager to load; URL, user and password pass unchanged to
 * the base.
 */
package dranovel.common.db;

/** PostgreSQL (jdbc:postgresql://host:port/db). */
public class DbManagerPostgresql extends DbManager
{
    public DbManagerPostgresql(String stJdbcUrl, String stUser, String stPass)
    {
        super(stJdbcUrl, stUser, stPass);
    }

    protected String getDriverClassName()
    {
        return "org.postgresql.Driver";
    }
}
