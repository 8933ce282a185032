/*
 * Names the Oracle thin driver for DbManager to load; URL, user and password pass unchanged to the
 * base constructor.
 */
package dranovel.common.db;

/** Oracle, SID form (jdbc:oracle:thin:@host:port:sid). */
public class DbManagerOracle extends DbManager
{
    public DbManagerOracle(String stJdbcUrl, String stUser, String stPass)
    {
        super(stJdbcUrl, stUser, stPass);
    }

    protected String getDriverClassName()
    {
        return "oracle.jdbc.OracleDriver";
    }
}
