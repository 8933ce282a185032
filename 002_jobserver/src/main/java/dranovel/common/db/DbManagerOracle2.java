/*
 * Names the same Oracle driver as the SID manager; only the URL from the settings differs, passed
 * unchanged to the base.
 */
package dranovel.common.db;

/** Oracle, service name form (jdbc:oracle:thin:@//host:port/service). */
public class DbManagerOracle2 extends DbManager
{
    public DbManagerOracle2(String stJdbcUrl, String stUser, String stPass)
    {
        super(stJdbcUrl, stUser, stPass);
    }

    protected String getDriverClassName()
    {
        return "oracle.jdbc.OracleDriver";
    }
}
