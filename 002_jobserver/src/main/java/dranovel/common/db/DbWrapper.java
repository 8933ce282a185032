package dranovel.common.db;

import java.sql.SQLException;

/**
 * Holds one long-lived connection for a writer thread and replaces it when it breaks.
 */
public class DbWrapper
{
    /** Pause between attempts to reopen a broken connection. */
    private static final long RETRY_WAIT_MS = 2000;

    private final DbManager _oManager;
    private DbConnection _oCurrent = null;

    public DbWrapper(DbManager oManager)
    {
        _oManager = oManager;
    }

    /** The current connection, opened first if there is none. */
    public synchronized DbConnection getCurrentCon() throws SQLException
    {
        if (_oCurrent == null)
            _oCurrent = _oManager.getDbConnection();
        return _oCurrent;
    }

    /**
     * Blocks until the held connection passes the test statement, closing a broken one and opening
     * a new one as often as it takes.
     */
    public synchronized void waitTillValidCon() throws InterruptedException
    {
        while (_oCurrent == null || !_oManager.isValid(_oCurrent.getJdbcConnection()))
        {
            if (_oCurrent != null)
            {
                _oCurrent.close();
                _oCurrent = null;
            }
            try
            {
                _oCurrent = _oManager.getDbConnection();
            }
            catch (SQLException e)
            {
                wait(RETRY_WAIT_MS);
            }
        }
    }
}
