package dranovel.common.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opens JDBC connections to one database. Each vendor subclass names its JDBC driver class; the
 * JDBC URL, user and password come from the server settings.
 */
public abstract class DbManager
{
    private final String _stJdbcUrl;
    private final String _stUser;
    private final String _stPass;
    private String _stTestSql = null;

    protected DbManager(String stJdbcUrl, String stUser, String stPass)
    {
        _stJdbcUrl = stJdbcUrl;
        _stUser = stUser;
        _stPass = stPass;
        try
        {
            Class.forName(getDriverClassName());
        }
        catch (ClassNotFoundException e)
        {
            // The driver jar is missing; DriverManager reports it when a connection is asked for.
        }
    }

    /** Class name of the vendor's JDBC driver. */
    protected abstract String getDriverClassName();

    public String getJdbcUrl()
    {
        return _stJdbcUrl;
    }

    /** The statement that proves a connection still works; it should return no rows. */
    public void setTestSql(String stSql)
    {
        _stTestSql = stSql;
    }

    /**
     * A connection straight from the driver, outside any pool. Closing it closes the JDBC
     * connection.
     */
    public DbConnection getDbConnection() throws SQLException
    {
        return new DbConnection(openJdbcConnection(), null);
    }

    Connection openJdbcConnection() throws SQLException
    {
        Connection oCon = DriverManager.getConnection(_stJdbcUrl, _stUser, _stPass);
        oCon.setAutoCommit(true);
        return oCon;
    }

    /** Runs the test statement (or the driver's own check when none is set) on the connection. */
    boolean isValid(Connection oCon)
    {
        try
        {
            if (oCon.isClosed())
                return false;
            if (_stTestSql == null)
                return oCon.isValid(5);
            Statement oStmt = oCon.createStatement();
            try
            {
                oStmt.executeQuery(_stTestSql).close();
            }
            finally
            {
                oStmt.close();
            }
            return true;
        }
        catch (SQLException e)
        {
            return false;
        }
    }
}
