package dranovel.common.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One JDBC connection, either lent by a DbPoolMgr or opened straight from a DbManager. close()
 * gives a lent connection back to its pool and closes any other; calling it again does nothing.
 */
public class DbConnection
{
    private final Connection _oCon;
    private final DbPoolMgr _oPool;
    private boolean _bClosed = false;

    DbConnection(Connection oCon, DbPoolMgr oPool)
    {
        _oCon = oCon;
        _oPool = oPool;
    }

    public Connection getJdbcConnection()
    {
        return _oCon;
    }

    public synchronized void close()
    {
        if (_bClosed)
            return;
        _bClosed = true;
        if (_oPool != null)
        {
            _oPool.release(_oCon);
        }
        else
        {
            try
            {
                _oCon.close();
            }
            catch (SQLException e)
            {
                // already unusable
            }
        }
    }
}
